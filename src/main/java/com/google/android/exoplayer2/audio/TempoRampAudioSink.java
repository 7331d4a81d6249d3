/*
 * Takes PCM buffers from the audio renderer, runs them through a TempoRampAudioProcessor and
 * appends the result to an open WAV file whose header is filled in only when the file is closed.
 * configure closes any open file, then builds a fresh processor with the current ramp and opens
 * the next numbered file; handleBuffer reopens one the same way when none is open.
 * playToEndOfStream closes the file and publishes the output length summed over the closed files.
 * The reported position is the media time at the end of the last buffer, so the player advances as
 * fast as buffers are consumed.
 */
package com.google.android.exoplayer2.audio;

import android.content.Context;
import android.os.Handler;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Renderer;
import com.google.android.exoplayer2.RenderersFactory;
import com.google.android.exoplayer2.mediacodec.MediaCodecSelector;
import com.google.android.exoplayer2.metadata.MetadataOutput;
import com.google.android.exoplayer2.text.TextOutput;
import com.google.android.exoplayer2.util.MimeTypes;
import com.google.android.exoplayer2.video.VideoRendererEventListener;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.util.Locale;

/**
 * An audio sink that plays nothing: it stretches the decoded 16-bit PCM with a
 * TempoRampAudioProcessor and writes it to WAV files in outputDir (a new file for each format).
 * It is also the renderers factory that gives a player one audio renderer using this sink, so the
 * player decodes as fast as it can.
 */
public class TempoRampAudioSink implements AudioSink, RenderersFactory {

    private final Context context;
    private final File outputDir;
    /**
     * A tempo of 1 leaves the speed unchanged; with durationSec 0 getTempoAt returns startTempo at
     * every time.
     */
    private float startTempo = 1f;
    private float endTempo = 1f;
    private float durationSec;
    private TempoRampAudioProcessor.ProgressListener progressListener;
    private TempoRampAudioProcessor processor;
    private Format inputFormat;
    private RandomAccessFile wavFile;
    private OutputStream wavOutput;
    /**
     * Audio bytes written to the current file after its 44-byte header; closeFile puts this count
     * into the header.
     */
    private long wavDataBytes;
    private int fileCount;
    private float finishedOutputSec;
    private Float outputDuration;
    private long startMediaTimeUs = C.TIME_UNSET;
    /**
     * Media time at the end of the last handled buffer; TIME_UNSET until a buffer arrives after
     * construction or flush.
     */
    private long endMediaTimeUs = C.TIME_UNSET;
    private boolean ended;
    private PlaybackParameters playbackParameters = PlaybackParameters.DEFAULT;
    private boolean skipSilenceEnabled;

    public TempoRampAudioSink(Context context, File outputDir) {
        this.context = context;
        this.outputDir = outputDir;
    }

    /**
     * The tempo goes from startTempo to endTempo over durationSec seconds of input.
     */
    public void setTempoRamp(float startTempo, float endTempo, float durationSec) {
        // The ramp is read only when configure builds a processor, so a change applies from the
        // next file on.
        this.startTempo = startTempo;
        this.endTempo = endTempo;
        this.durationSec = durationSec;
    }

    public void setProgressListener(TempoRampAudioProcessor.ProgressListener progressListener) {
        this.progressListener = progressListener;
        // A processor exists only after configure; it gets the new listener too, so the current
        // file reports progress.
        if (processor != null) {
            processor.setProgressListener(progressListener);
        }
    }

    /**
     * Seconds of stretched audio written, or null until the end of the stream was written.
     */
    public Float getOutputDuration() {
        return outputDuration;
    }

    @Override
    public Renderer[] createRenderers(Handler eventHandler, VideoRendererEventListener videoRendererEventListener,
                                      AudioRendererEventListener audioRendererEventListener, TextOutput textRendererOutput,
                                      MetadataOutput metadataRendererOutput) {
        // A single audio renderer, so this factory gives the player no video, text or metadata
        // renderer.
        return new Renderer[] {
                new MediaCodecAudioRenderer(context, MediaCodecSelector.DEFAULT, eventHandler, audioRendererEventListener, this)
        };
    }

    @Override
    public void setListener(Listener listener) {
    }

    @Override
    public boolean supportsFormat(Format format) {
        return getFormatSupport(format) != SINK_FORMAT_UNSUPPORTED;
    }

    @Override
    public int getFormatSupport(Format format) {
        // Only raw 16-bit PCM is accepted, since the processor and the WAV header both assume two
        // bytes per sample.
        return MimeTypes.AUDIO_RAW.equals(format.sampleMimeType) && format.pcmEncoding == C.ENCODING_PCM_16BIT
                ? SINK_FORMAT_SUPPORTED_DIRECTLY : SINK_FORMAT_UNSUPPORTED;
    }

    @Override
    public long getCurrentPositionUs(boolean sourceEnded) {
        // Reporting the end of the last written buffer makes the player treat everything handed
        // over as already played.
        return endMediaTimeUs == C.TIME_UNSET ? CURRENT_POSITION_NOT_SET : endMediaTimeUs;
    }

    @Override
    public void configure(Format inputFormat, int specifiedBufferSize, int[] outputChannels) throws ConfigurationException {
        try {
            // Must come before the processor and inputFormat are replaced: closeFile finishes the
            // old file with the old processor and writes its header with the old format.
            closeFile();
            processor = new TempoRampAudioProcessor(inputFormat.sampleRate, inputFormat.channelCount, startTempo, endTempo, durationSec);
            processor.setProgressListener(progressListener);
            this.inputFormat = inputFormat;
            outputDir.mkdirs();
            // fileCount++ numbers the files stretched_000.wav, stretched_001.wav and so on;
            // Locale.US keeps the digits ASCII.
            openFile(new File(outputDir, String.format(Locale.US, "stretched_%03d.wav", fileCount++)));
        } catch (Exception e) {
            throw new ConfigurationException(e, inputFormat);
        }
    }

    @Override
    public void play() {
    }

    @Override
    public void handleDiscontinuity() {
    }

    @Override
    public boolean handleBuffer(ByteBuffer buffer, long presentationTimeUs, int encodedAccessUnitCount) throws WriteException {
        if (startMediaTimeUs == C.TIME_UNSET) {
            startMediaTimeUs = presentationTimeUs;
        }
        // No open file after playToEndOfStream or reset: configure with the last format starts the
        // next numbered file.
        if (wavOutput == null) {
            try {
                configure(inputFormat, 0, null);
            } catch (ConfigurationException e) {
                throw new WriteException(0, inputFormat, false);
            }
        }
        // Counted before process, which consumes the whole buffer; e.g. 4096 bytes of stereo are
        // 4096 / 4 = 1024 frames.
        int frames = buffer.remaining() / (inputFormat.channelCount * 2);
        try {
            processor.process(buffer, wavOutput);
        } catch (IOException e) {
            throw new WriteException(0, inputFormat, false);
        }
        // At 44100 Hz those 1024 frames add 1024 * 1000000 / 44100 = 23219 microseconds;
        // MICROS_PER_SECOND is a long, so the product is computed in long arithmetic.
        endMediaTimeUs = presentationTimeUs + frames * C.MICROS_PER_SECOND / inputFormat.sampleRate;
        // The whole buffer is always consumed, so the renderer never has to hand it over again.
        return true;
    }

    @Override
    public void playToEndOfStream() throws WriteException {
        // Later calls return at once, so outputDuration is set only once until flush clears ended.
        if (ended) {
            return;
        }
        try {
            closeFile();
        } catch (IOException e) {
            throw new WriteException(0, inputFormat, false);
        }
        // Covers every file closed by this sink, not just the last one.
        outputDuration = finishedOutputSec;
        ended = true;
    }

    @Override
    public boolean isEnded() {
        return ended;
    }

    @Override
    public boolean hasPendingData() {
        return false;
    }

    @Override
    public void setPlaybackParameters(PlaybackParameters playbackParameters) {
        this.playbackParameters = playbackParameters;
    }

    @Override
    public PlaybackParameters getPlaybackParameters() {
        return playbackParameters;
    }

    @Override
    public void setSkipSilenceEnabled(boolean skipSilenceEnabled) {
        this.skipSilenceEnabled = skipSilenceEnabled;
    }

    @Override
    public boolean getSkipSilenceEnabled() {
        return skipSilenceEnabled;
    }

    @Override
    public void setAudioAttributes(AudioAttributes audioAttributes) {
    }

    @Override
    public void setAudioSessionId(int audioSessionId) {
    }

    @Override
    public void setAuxEffectInfo(AuxEffectInfo auxEffectInfo) {
    }

    @Override
    public void enableTunnelingV21() {
    }

    @Override
    public void disableTunneling() {
    }

    @Override
    public void setVolume(float volume) {
    }

    @Override
    public void pause() {
    }

    @Override
    public void flush() {
        // Clears the position so it reads as not set until the next buffer, and lets
        // playToEndOfStream run again; the open file and the processor's current segment are kept.
        startMediaTimeUs = C.TIME_UNSET;
        endMediaTimeUs = C.TIME_UNSET;
        ended = false;
    }

    @Override
    public void experimentalFlushWithoutAudioTrackRelease() {
        flush();
    }

    @Override
    public void reset() {
        // Closing here makes the next handleBuffer open a new numbered file.
        flush();
        try {
            closeFile();
        } catch (IOException e) {
            // The file stays as written so far.
        }
    }

    private void openFile(File file) throws IOException {
        wavFile = new RandomAccessFile(file, "rw");
        // Truncates a file left with the same name, so no old data follows the new audio.
        wavFile.setLength(0);
        // Placeholder for the 44-byte header, overwritten by closeFile once the data size is
        // known.
        wavFile.write(new byte[44]);
        wavDataBytes = 0;
        // Counts every byte passed through, giving wavDataBytes for the header.
        wavOutput = new OutputStream() {
            @Override
            public void write(int b) throws IOException {
                wavFile.write(b);
                wavDataBytes++;
            }

            @Override
            public void write(byte[] b, int off, int len) throws IOException {
                wavFile.write(b, off, len);
                wavDataBytes += len;
            }
        };
    }

    /**
     * Writes the rest of the stretched audio and the WAV header, then closes the file.
     */
    private void closeFile() throws IOException {
        if (wavFile == null) {
            return;
        }
        // Writes the processor's last partial segment before the size is read for the header.
        processor.finish(wavOutput);
        finishedOutputSec += processor.getOutputSec();
        int channels = inputFormat.channelCount;
        int sampleRate = inputFormat.sampleRate;
        ByteBuffer header = ByteBuffer.allocate(44).order(java.nio.ByteOrder.LITTLE_ENDIAN);
        // The RIFF size counts the file after its first 8 bytes: the 36 header bytes that follow
        // plus the data.
        header.put(new byte[] {'R', 'I', 'F', 'F'}).putInt((int) (36 + wavDataBytes)).put(new byte[] {'W', 'A', 'V', 'E'});
        // PCM format chunk: e.g. stereo at 44100 Hz gives a byte rate of 44100 * 2 * 2 = 176400
        // and a block align of 4.
        header.put(new byte[] {'f', 'm', 't', ' '}).putInt(16).putShort((short) 1).putShort((short) channels)
                .putInt(sampleRate).putInt(sampleRate * channels * 2).putShort((short) (channels * 2)).putShort((short) 16);
        header.put(new byte[] {'d', 'a', 't', 'a'}).putInt((int) wavDataBytes);
        wavFile.seek(0);
        wavFile.write(header.array());
        wavFile.close();
        // Null fields make a second closeFile do nothing and tell handleBuffer to open a new file.
        wavFile = null;
        wavOutput = null;
    }
}
