/*
 * Builds ffmpeg command lines as string lists and runs each one through the inherited
 * executeChecked, returning its ExecutionResult. buildSpeedCommand re-encodes a clip with a speed
 * that ramps linearly from minSpeed to maxSpeed across the clip. buildTrimCommand cuts and pads an
 * audio-only segment. buildAudioExtractCommand pulls out audio with its tempo changed by the
 * atempo chain from buildAtempoChain. Every list starts with the binary path from getBinaryFile
 * and ends with the output path.
 */
package com.mobile.bizo.fastmotion;

import android.content.Context;
import android.graphics.Point;

import com.mobile.bizo.videolibrary.FFmpegManager;

import java.util.LinkedList;
import java.util.Locale;

public class FFmpegSpeedCommands extends FFmpegManager {
	private static final float MIN_TEMPO = 1f / 32f;
	private static final float MAX_TEMPO = 32f;
	
	private static final float ATEMPO_MAX = 2f;
	private static final float ATEMPO_MIN = 0.5f;
	
	public static ExecutionResult buildSpeedCommand(Context context,
			String inputFile, String outputFile,
			float fromTime, float duration,
			Transpose autorotateTranspose, Transpose metadataTranspose,
			float outputFPS,
			int outputBitrate, 
			Point resize,
			float minSpeed, float maxSpeed,
			boolean ignoreAutoRotation,
			Filter filter,
			OverlayInput overlay,
			LogListener logListener) {
		
		LinkedList<String> cmd = new LinkedList<String>();
		
		cmd.add(getBinaryFile(context).getAbsolutePath());
		cmd.add("-y");

		if(ignoreAutoRotation) {
			cmd.add("-noautorotate");
		}

		// Placed before -i, -ss and -t are input options, so decoding is limited to the window
		// that starts at fromTime and lasts duration seconds.
		cmd.add("-ss"); cmd.add(_f(fromTime));
		cmd.add("-t"); cmd.add(_f(duration));

		cmd.add("-i");
		cmd.add(inputFile);

		// The overlay becomes the second input, and the overlay filter at the end of the chain
		// draws it over the processed video.
		if(overlay != null) {
			cmd.add("-i");
			cmd.add(overlay.path);
		}

		StringBuilder filters = new StringBuilder();

		if(resize != null) {
			filters.append(String.format(Locale.US, "scale=%d:%d,", resize.x, resize.y));
		}

		// When both rotations are set, they are applied one after the other with autorotate first.
		// When only one is set, its value is used alone.
		if(autorotateTranspose != Transpose.NONE || metadataTranspose != Transpose.NONE) {
			if(autorotateTranspose == Transpose.NONE || metadataTranspose == Transpose.NONE) {
				filters.append(String.format(Locale.US, "transpose=%d,", 
						autorotateTranspose != Transpose.NONE ? autorotateTranspose.value : metadataTranspose.value));
			} else {
				filters.append(String.format(Locale.US, "transpose=%d,transpose=%d,", autorotateTranspose.value, metadataTranspose.value));
			}
		}

		// Frames are blended up or down to outputFPS before retiming. settb then fixes a 1/90000
		// time base for the setpts arithmetic.
		filters.append(String.format(Locale.US, "minterpolate=fps=%s:mi_mode=blend,", _f(outputFPS)));
				
		filters.append(String.format(Locale.US, "settb=1/90000,"));		
		
		// Each output timestamp is the previous one plus the input gap divided by the speed at
		// time T. That speed grows linearly from minSpeed at T = 0 to maxSpeed at T = duration,
		// and the first frame, with no previous output, starts at 0. Example: minSpeed 1, maxSpeed
		// 3 and duration 10 give speed 2 at T = 5, so a 0.04 s input gap becomes 0.02 s.
		filters.append(String.format(Locale.US, 
				"setpts='if(isnan(PREV_OUTPTS), 0, PREV_OUTPTS + (PTS-PREV_INPTS)/(%s + T/%s*%s))'",
				_f(minSpeed), _f(duration), _f(maxSpeed - minSpeed)));
		
		if(filter != null && filter != Filter.NONE) {
			filters.append(",").append(filter.filter);
		}

		if(overlay != null) {
			filters.append(",").append(String.format(Locale.US, "overlay=%d:%d", overlay.overlayX, overlay.overlayY));
		}		

		if(filters.length() > 0) {
			cmd.add("-filter_complex");
			cmd.add(filters.toString());
		}
		
		// Rotation is already applied by the transpose filters, so the stream rotation tag is
		// reset to 0 to keep players from rotating the video again.
		cmd.add("-metadata:s:v");
		cmd.add("rotate=0");
		cmd.add("-c:v");
		cmd.add("mpeg4");
		cmd.add("-r");
		cmd.add(_f(outputFPS));
		cmd.add("-b:v");
		cmd.add(_f(outputBitrate) + "k");
		cmd.add("-sws_flags"); 
		cmd.add("bilinear");
		cmd.add("-c:a");
		cmd.add("copy");
		cmd.add("-an");
		cmd.add("-strict");
		cmd.add("-2");
		cmd.add(outputFile);
		
		return executeChecked(context, cmd, logListener);
	}
	
	public static ExecutionResult buildTrimCommand(Context context, 
			String inputFilePath, float startTime, float duration, String outputFilePath,
			int outputSampleRate,
			LogListener logListener) {
		LinkedList<String> cmd = new LinkedList<String>();

		cmd.add(getBinaryFile(context).getAbsolutePath());
		cmd.add("-y"); // overwrite output files without asking
		
		// The seek comes before -i while -t comes after it, so duration limits the output. apad
		// pads the audio with silence so that a source ending early still fills the whole
		// duration.
		cmd.add("-ss"); cmd.add(_f(startTime));
		
		cmd.add("-i");
		cmd.add(inputFilePath);
		
		cmd.add("-t"); cmd.add(_f(duration));
		
		cmd.add("-filter_complex"); cmd.add("[0:a]apad");
		
		cmd.add("-vn"); // disable video
		cmd.add("-ar"); cmd.add("" + outputSampleRate);

		cmd.add("-strict"); cmd.add("-2");

		cmd.add(outputFilePath);
		
		return executeChecked(context, cmd, logListener);
	}
	
	public static ExecutionResult buildAudioExtractCommand(Context context,
			String inputFilePath, Float startTime, Float duration, float speed, String outputFilePath, LogListener logListener) {
		LinkedList<String> cmd = new LinkedList<String>();

		cmd.add(getBinaryFile(context).getAbsolutePath());
		cmd.add("-y"); // overwrite output files without asking
		
		// Either bound may be null, to extract from the start or up to the end of the input.
		if(startTime != null) {
			cmd.add("-ss"); cmd.add(_f(startTime));
		}

		if(duration != null) {
			cmd.add("-t"); cmd.add(_f(duration));
		}
		
		cmd.add("-i");
		cmd.add(inputFilePath);
		
		cmd.add("-vn"); // disable video
		cmd.add("-filter:a"); cmd.add(buildAtempoChain(speed));
		cmd.add("-b:a"); cmd.add("64k");
		
		cmd.add("-strict"); cmd.add("-2");

		cmd.add(outputFilePath);
		
		return executeChecked(context, cmd, logListener);
	}
	
	// chains atempo filters, since a single atempo only accepts factors between 0.5 and 2
	private static String buildAtempoChain(float speed) {
		// Clamping to 1/32..32 bounds the loop to at most six passes: 32 gives five factors of 2
		// and then a neutral 1.
		speed = Math.min(MAX_TEMPO, Math.max(MIN_TEMPO, speed));
		StringBuilder builder = new StringBuilder();
		float factor;
		// Each pass takes as much as one atempo allows and divides it out of the remaining speed.
		// The loop ends after the first factor strictly inside 0.5..2. Example: 5 gives 2, 2,
		// 1.25, while exactly 2 gives 2 followed by a neutral 1.
		do {
			factor = Math.min(ATEMPO_MAX, Math.max(ATEMPO_MIN, speed));
			speed /= factor;
			
			builder.append("atempo=").append(_f(factor)).append(",");			
		} while(factor <= ATEMPO_MIN || factor >= ATEMPO_MAX);
		
		// The loop always runs at least once, so there is always a trailing comma to drop.
		builder.deleteCharAt(builder.length() - 1);
		return builder.toString();
	}
}
