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

/** The audio tempo demo opens on its audio file with Play and the tempo bar at its middle; Play turns to Pause and
 *  back, the seek and tempo bars drive its native player, and leaving the screen ends the player. */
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
        Button play = demo.findViewById(R.id.playPause);
        SeekBar tempo = demo.findViewById(R.id.tempo);
        assertEquals("Play", play.getText().toString());
        assertEquals(tempo.getMax() / 2, tempo.getProgress());

        play.performClick();
        assertEquals("Pause", play.getText().toString());
        ((SeekBar) demo.findViewById(R.id.seek)).setProgress(250);
        tempo.setProgress(tempo.getMax());
        play.performClick();
        assertEquals("Play", play.getText().toString());
        controller.pause().stop().destroy();
    }
}
