package com.zallatix.crossexample;

import android.app.Application;
import android.content.Intent;
import android.widget.Button;
import android.widget.SeekBar;

import com.mobile.bizo.fastmotion.Host;
import com.mobile.bizo.fastmotion.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The audio tempo demo drives its native player: play/pause, seek and tempo; without a file it still starts. */
@RunWith(RobolectricTestRunner.class)
public class AudioTempoDemoTest {

    @Test
    public void playsSeeksAndChangesTempo() throws Exception {
        Application app = Host.prepare();
        File audio = new File(app.getFilesDir(), "extractedAudio.m4a");
        Files.write(audio.toPath(), new byte[4096]);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class,
                new Intent(app, MainActivity.class).putExtra("source_audio_filepath", audio.getPath())).setup();
        MainActivity demo = controller.get();
        assertTrue(AudioTempoState.get(), AudioTempoState.get().endsWith("length=4096 path=" + audio.getPath()));

        Button play = demo.findViewById(R.id.playPause);
        play.performClick();
        ((SeekBar) demo.findViewById(R.id.seek)).setProgress(250);
        ((SeekBar) demo.findViewById(R.id.tempo)).setProgress(1000);
        assertEquals("Pause", play.getText().toString());
        assertTrue(AudioTempoState.get(), AudioTempoState.get().startsWith("created=1 playing=1 position=0.250 tempo=8.000"));

        controller.pause();
        assertTrue(AudioTempoState.get().startsWith("created=1 playing=0"));
        controller.stop().destroy();
        assertTrue(AudioTempoState.get().startsWith("created=0"));
    }

    @Test
    public void startsWithoutAFile() throws Exception {
        Host.prepare();
        Robolectric.buildActivity(MainActivity.class).setup();
        assertTrue(AudioTempoState.get(), AudioTempoState.get().matches("created=1 playing=0 position=0.000 tempo=1.000 .* length=0 path="));
    }
}
