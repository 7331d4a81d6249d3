/*
 * Editor task that makes each part by trimming and transcoding a slice of the input video with
 * FFmpeg, then joins the parts with a separate audio file. It also sets this task's own progress
 * weights and its disk-space estimate.
 */
package com.mobile.bizo.videolibrary;

import android.app.Activity;
import android.graphics.Point;
import android.util.Log;

import java.io.File;

public class VideoEditorTask extends EditorTask {

    protected static final float JOIN_TIME_PADDING = 0.08f;

    public VideoEditorTask(Activity activity, File outputFile, int bitrate, int width, int height, Point maxSize, int margin) {
        super(activity, outputFile, bitrate, width, height, maxSize, margin);
    }

    @Override
    protected void encodePart(int index, float duration, float progressRange, float startProgress, float frameDesync,
                              Point realSize, float realDuration) {
        // Each part covers progressRange of the real duration plus 0.08 s padding, starting at
        // duration × realDuration: with 0.5 and 10 s, that is 5.08 s.
        float allTimeForFFMPEGToJoin = progressRange * realDuration + JOIN_TIME_PADDING;
        logger.putCustomData("allTimeToJoin" + index, allTimeForFFMPEGToJoin);
        File videoFile = new File(partFilePath(index, 0));

        FFmpegManager.ExecutionResult er = FFmpegManager.trimAndTranscodeVideo(activity, inputFile.getAbsolutePath(), videoFile.getAbsolutePath(),
                duration * realDuration, allTimeForFFMPEGToJoin, FFmpegManager.Transpose.NONE, FFmpegManager.Transpose.NONE, getFrameRateValue(),
                getBitrate(), realSize, null, FFmpegManager.supportsNoAutorotate(activity), createPartProgressCallback(index, allTimeForFFMPEGToJoin));

        Log.e("time", "makeVideoTime=" + er.runningTime * 1000f);
        Log.i("makeVideo", "makeVideoResult=" + er.getResult());
        logger.putCustomData("makeVideo" + index + "_" + 0, er);
        // On success the part is recorded as one frame; on failure the result becomes
        // FFMPEG_ERROR, the output is checked for disk-space and exit-code-9 cases, and an
        // exception stops the run.
        if (er.getResult() == FFmpegManager.FFmpegResult.SUCCESS) {
            partFrameCounts.put(index, 1);
        } else {
            Log.e("makeVideo", "makeVideo error, log=" + er.output);
            result = EditorTask.Result.FFMPEG_ERROR;
            checkNoSpaceError(er.output);
            handleExitCode9(er);
            throw new MakeVideoException(er.exitCode);
        }
    }

    @Override
    protected void calculateProgressWeights(float duration, boolean hasLogo) {
        // No weight goes to video. For 10 s with a logo the raw parts are 2, 12.75 and 2.25 (sum
        // 17), so audio gets 75%, extra 11.8% and frames 13.2% of the progress left after the
        // reserve.
        float secondBonus = hasLogo ? 2 : 0;
        float audioPart = 1.2750001f * duration;
        float framePart = duration * 0.22500001f;
        float weightSum = secondBonus + audioPart + framePart;
        videoWeight = 0;
        float reserve = reserveProgress;
        audioWeight = (1.0f - reserve) * (audioPart / weightSum);
        extraMovieWeight = (1.0f - reserve) * (secondBonus / weightSum);
        frameWeight = (1.0f - reserve) * (framePart / weightSum);
    }

    @Override
    protected FFmpegManager.ExecutionResult runConcat(File input, File audioFile, File outputFile, int margin) {
        FFmpegManager.ExecutionResult er = FFmpegManager.concatWithAudioFile(activity, input, audioFile, outputFile.getAbsolutePath(), null);

        return er;
    }

    @Override
    protected File audioTempFile() {
        // Same folder as the base temp audio file, but named audio.mp4.
        return new File(super.audioTempFile().getParentFile(), "audio.mp4");
    }

    @Override
    protected long estimateRequiredSpace(float duration, boolean hasLogo) {
        // Estimate is duration × (bitrate + 200) × 128 bytes, plus 2 MB with a logo, then 15%
        // extra: 10 s at 1000 gives 1536000 + 2097152 = 3633152, times 1.15 ≈ 4178124.
        return (long) (((long) (duration * (getBitrate() + 200) * 1024f / 8) + (hasLogo ? (1*1024*1024*2L) : 0L)) * 1.15f);
    }

}
