/*
 * Plays an audio file through a native tempo player and lets the user toggle playback, seek and
 * change tempo. The AudioTempo library is loaded once, and onCreate builds the player from the
 * device's output sample rate and buffer size plus a file path taken from the launching intent.
 * The seek and tempo bars get listeners that hold this activity. The isPlaying flag mirrors the
 * native play state and the button label. onPause forces a pause, and onDestroy releases the
 * player.
 */
package com.zallatix.crossexample;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.SeekBar;

import androidx.appcompat.app.AppCompatActivity;

import com.mobile.bizo.common.LinearProgressFloatConverter;
import com.mobile.bizo.fastmotion.R;

import java.io.File;

public class MainActivity extends AppCompatActivity {

    static {
        // Runs once, when the class is initialized, so the native methods are linked before
        // onCreate calls any of them.
        System.loadLibrary("AudioTempo");
    }
    boolean isPlaying = false;

    public void ZallatixExample_PlayPause(View view) {
        // Flips the flag first, so the native call and the label both use the new state.
        isPlaying = !isPlaying;
        playPause(isPlaying);
        Button b = (Button) findViewById(R.id.playPause);
        if (b != null) b.setText(isPlaying ? "Pause" : "Play");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);

        // Get the device's sample rate and buffer size.
        String samplerateString = null, buffersizeString = null;
        AudioManager audioManager = (AudioManager) this.getSystemService(Context.AUDIO_SERVICE);
        samplerateString = audioManager.getProperty(AudioManager.PROPERTY_OUTPUT_SAMPLE_RATE);
        buffersizeString = audioManager.getProperty(AudioManager.PROPERTY_OUTPUT_FRAMES_PER_BUFFER);
        // The properties can be null, so fixed defaults keep the parseInt calls below from
        // failing.
        if (samplerateString == null) samplerateString = "44100";
        if (buffersizeString == null) buffersizeString = "512";

        Intent intent = getIntent();
        String filePath = intent.getStringExtra("source_audio_filepath");
        // With no extra, the path is empty and File("").length() is 0, so the player gets a zero
        // length.
        if (filePath == null)
            filePath = "";
        File f = new File(filePath);

        // Create the Zallatix audioplayer
        AudioTempoPlayer(Integer.parseInt(samplerateString), Integer.parseInt(buffersizeString), filePath, 0, (int) f.length());

        // Seek processing handler.
        SeekBar seekBar = (SeekBar)findViewById(R.id.seek);
        seekBar.setOnSeekBarChangeListener(new SeekBarListener(this));
        SeekBar tempoBar = (SeekBar)findViewById(R.id.tempo);
        // Starts the tempo bar at its midpoint before the listener is attached.
        tempoBar.setProgress(tempoBar.getMax()/2);
        LinearProgressFloatConverter converter = new LinearProgressFloatConverter(0.125f, 1f, 8f);
        tempoBar.setOnSeekBarChangeListener(new TempoSeekListener(this, converter));
    }

    @Override
    protected void onDestroy() {
        destroyPlayer();
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        // Resets the flag so that the next tap after resuming starts playback and shows Pause.
        isPlaying = false;
        playPause(false);
        Button b = (Button) findViewById(R.id.playPause);
        if (b != null) b.setText("Play");
        super.onPause();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    private native void AudioTempoPlayer(int samplerate, int buffersize, String path, int fileOffset, int fileLength);
    private native void destroyPlayer();

    private native void playPause(boolean play);
    final native void seek(double where);
    final native void setTempo(double tempoStretch);

}
