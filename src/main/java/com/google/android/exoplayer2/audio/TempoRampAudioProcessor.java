package com.google.android.exoplayer2.audio;

import com.google.android.exoplayer2.C;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;

/**
 * Changes the tempo of 16-bit PCM audio without changing its pitch. The tempo moves linearly from
 * startTempo to endTempo over durationSec of input. The input is cut into short segments and each
 * one is stretched by a SonicAudioProcessor at the tempo of its middle.
 */
public class TempoRampAudioProcessor {

    public interface ProgressListener {
        /**
         * outputSec is the stretched audio written so far, inputSec the input consumed so far.
         */
        void onProgress(float outputSec, float inputSec);
    }

    private static final float SEGMENT_SEC = 0.25f;

    private final float startTempo;
    private final float endTempo;
    private final float durationSec;
    private final int sampleRate;
    private final int bytesPerFrame;
    private final int segmentFrames;
    private final SonicAudioProcessor sonic;
    private ProgressListener progressListener;
    private long inputFrames;
    private long outputBytes;
    private int framesInSegment;
    private byte[] copyBuffer = new byte[4096];

    public TempoRampAudioProcessor(int sampleRate, int channelCount, float startTempo, float endTempo, float durationSec)
            throws AudioProcessor.UnhandledAudioFormatException {
        this.sampleRate = sampleRate;
        this.startTempo = startTempo;
        this.endTempo = endTempo;
        this.durationSec = durationSec;
        this.bytesPerFrame = channelCount * 2;
        this.segmentFrames = Math.max(1, (int) (sampleRate * SEGMENT_SEC));
        sonic = new SonicAudioProcessor();
        sonic.configure(new AudioProcessor.AudioFormat(sampleRate, channelCount, C.ENCODING_PCM_16BIT));
    }

    public void setProgressListener(ProgressListener progressListener) {
        this.progressListener = progressListener;
    }

    /**
     * Tempo at the given input time; e.g. a ramp from 1 to 2 over 4 s gives 1.5 at 2 s.
     */
    public float getTempoAt(float inputSec) {
        float fraction = durationSec > 0 ? Math.max(0f, Math.min(1f, inputSec / durationSec)) : 0f;
        return startTempo + (endTempo - startTempo) * fraction;
    }

    /**
     * Consumes all of input and writes the stretched samples ready so far to out.
     */
    public void process(ByteBuffer input, OutputStream out) throws IOException {
        while (input.remaining() >= bytesPerFrame) {
            if (framesInSegment == 0) {
                sonic.setSpeed(getTempoAt(getInputSec() + SEGMENT_SEC / 2));
                sonic.flush();
            }
            int frames = Math.min(segmentFrames - framesInSegment, input.remaining() / bytesPerFrame);
            ByteBuffer chunk = input.slice();
            chunk.order(input.order());
            chunk.limit(frames * bytesPerFrame);
            input.position(input.position() + frames * bytesPerFrame);
            if (sonic.isActive()) {
                sonic.queueInput(chunk);
                write(sonic.getOutput(), out);
            } else {
                write(chunk, out);
            }
            framesInSegment += frames;
            inputFrames += frames;
            if (framesInSegment >= segmentFrames) {
                finishSegment(out);
            }
        }
        // An incomplete frame can't be stretched; it is dropped.
        input.position(input.limit());
        if (progressListener != null) {
            progressListener.onProgress(getOutputSec(), getInputSec());
        }
    }

    /**
     * Writes what is left of the current segment. Call once at the end of the input.
     */
    public void finish(OutputStream out) throws IOException {
        if (framesInSegment > 0) {
            finishSegment(out);
        }
        if (progressListener != null) {
            progressListener.onProgress(getOutputSec(), getInputSec());
        }
    }

    public float getInputSec() {
        return inputFrames / (float) sampleRate;
    }

    public float getOutputSec() {
        return outputBytes / (float) bytesPerFrame / sampleRate;
    }

    private void finishSegment(OutputStream out) throws IOException {
        if (sonic.isActive()) {
            sonic.queueEndOfStream();
            while (!sonic.isEnded()) {
                ByteBuffer output = sonic.getOutput();
                if (!output.hasRemaining()) {
                    break;
                }
                write(output, out);
            }
        }
        framesInSegment = 0;
    }

    private void write(ByteBuffer buffer, OutputStream out) throws IOException {
        while (buffer.hasRemaining()) {
            int length = Math.min(copyBuffer.length, buffer.remaining());
            buffer.get(copyBuffer, 0, length);
            out.write(copyBuffer, 0, length);
            outputBytes += length;
        }
    }
}
