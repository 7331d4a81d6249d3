/*
 * Builds ffmpeg command lines as string lists and runs them as child processes of a binary stored
 * in the app's native library folder. Each media method (encoding, concatenation, audio
 * extraction, conversion, frame extraction, probing) assembles its arguments and passes them to
 * executeChecked, which calls executeCommand and maps the exit code to an FFmpegResult.
 * executeCommand reads the process's error stream on a second thread, forwarding each line to an
 * optional LogListener and collecting it as the run's output. While a process runs, its pid is
 * kept both in the static runningPids set and as a "pid_" key in the ffmpeg_preferences store.
 * getVideoInfo and createProgressParser turn that text output back into numbers with regular
 * expressions.
 */
package com.mobile.bizo.videolibrary;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FFmpegManager
{
	/**
	 * When true, executeCommand returns exit code -1 with a fixed message and never starts a
	 * process, so every operation reports failure.
	 */
	public static boolean DISABLED = false;

	protected static final String VERSION_KEY = "version";
	protected static final String NAME_KEY = "name";
	/**
	 * Prefix for preference keys that record running pids, e.g. pid 1234 is stored as "pid_1234";
	 * getSavedPids and clearSavedPids find entries by this prefix.
	 */
	protected static final String PID_KEY_PREFIX = "pid_";

	/**
	 * Rotations written into ffmpeg "transpose=N" filters; the numbers follow the transpose
	 * filter's direction numbering, and NONE (-1) is never written because every caller skips
	 * NONE.
	 */
	public static enum Transpose
	{
		// @formatter:off
		NONE(-1),
		CCLOCK_FLIP(0),
		CLOCK(1),
		CCLOCK(2),
		CLOCK_FLIP(3);
		// @formatter:on

		public final int value;

		private Transpose(int value)
		{
			this.value = value;
		}
	}

	/**
	 * Colour effects shown in the UI by name and icon; the filter text is inserted verbatim into
	 * the -filter_complex graph built by encodeImageSequenceFull, and NONE's empty string is
	 * skipped there.
	 */
	public static enum Filter
	{
		// @formatter:off
		NONE(R.string.filter_none, R.drawable.filter_none, ""),
		GRAYSCALE(R.string.filter_grayscale, R.drawable.filter_grayscale, "hue=s=0"), 
		SEPIA(R.string.filter_sepia, R.drawable.filter_sepia, "colorchannelmixer=.393:.769:.189:0:.349:.686:.168:0:.272:.534:.131:0"),
		INVERT(R.string.filter_invert, R.drawable.filter_invert, "lutrgb=r=negval:g=negval:b=negval"),
		/**
		 * Some entries chain several filters through labelled pads and ";", so their text must
		 * stay a complete graph fragment for the comma-joined chain around it to parse.
		 */
		BLACK_AND_WHITE(R.string.filter_black_and_white, R.drawable.filter_black_and_white, "lutyuv=y=0.8*val[darken];[darken]colorchannelmixer=1.3:1.3:1.3:0:1.3:1.3:1.3:0:1.3:1.3:1.3:0"),
		POLAROID(R.string.filter_polaroid, R.drawable.filter_polaroid, "lutyuv=u=(val-maxval/2)*2+maxval/2:v=(val-maxval/2)*2+maxval/2"),
		NEG_LUM(R.string.filter_neg_lum, R.drawable.filter_neg_lum, "lutyuv=y=negval"),
		XRAY(R.string.filter_xray, R.drawable.filter_xray, "lutrgb=r=negval:g=negval:b=negval[invert];[invert]colorchannelmixer=.3:.59:.11:0:.345:.68:.13:0:.36:.7:.13:0"),
		THERMAL(R.string.filter_thermal, R.drawable.filter_thermal, "hue=s=0[gray];[gray]lutrgb=r='st(0,gte(val,0.5*maxval));st(1,ld(0)*maxval);st(2,maxval);st(3,(val/maxval-ld(0)*0.5)/0.5);ld(1)*(1.0-ld(3))+ld(2)*ld(3)':g='st(0,gte(val,0.5*maxval));st(1,ld(0)*maxval);st(2,(1.0-ld(0))*maxval);st(3,(val/maxval-ld(0)*0.5)/0.5);ld(1)*(1.0-ld(3))+ld(2)*ld(3)':b='st(0,gte(val,0.5*maxval));st(1,(1.0-ld(0))*maxval);st(2,minval);st(3,(val/maxval-ld(0)*0.5)/0.5);ld(1)*(1.0-ld(3))+ld(2)*ld(3)'"),
		INFRARED(R.string.filter_infrared, R.drawable.filter_infrared, "hue=s=0[gray];[gray]curves=r='0.4/0 0.6/1':g='.25/1 .75/.5 .9/0 1/1':b='0/1 .25/0 .75/0 1/1'"),
		INFRARED2(R.string.filter_infrared2, R.drawable.filter_infrared2, "hue=s=0,lutrgb=r='st(0, 1.25*val/maxval);st(1, clip((ld(0) - 0.5) / (0.8 - 0.5), 0.0, 1.0));clip(ld(1)*ld(1)*(3.0 - 2*ld(1)), 0.0, 1.0)*maxval':g='st(0, 1.25*val/maxval);st(1, gt(ld(0), 0.7));st(2, clip((ld(0) - ld(1)) / (0.7 - ld(1)), 0.0, 1.0));clip(ld(2)*ld(2)*(3.0 - 2*ld(2)), 0.0, 1.0)*maxval':b='st(0, 1.25*val/maxval);st(1, clip((ld(0) - 1.0) / (0.0 - 1.0), 0.0, 1.0));clip(ld(1)*ld(1)*(3.0 - 2*ld(1))*if(lte(ld(0), 0.3), ld(0)/0.3, 1.0), 0.0, 1.0)*maxval'"),
		NIGHT_VISION(R.string.filter_night_vision, R.drawable.filter_night_vision, "hue=s=0[gray];[gray]lutrgb=r=0:g=2*val:b=0"),
		VINTAGE(R.string.filter_vintage, R.drawable.filter_vintage, "curves=r='0/0.11 .42/.51 1/0.95':g='0/0 0.50/0.48 1/1':b='0/0.22 .49/.44 1/0.8'"),
		SOLARIZATION(R.string.filter_solarization, R.drawable.filter_solarization, "lutrgb=r='if(lt(val,maxval),maxval-val,val)':g='if(lt(val,0.92*maxval),maxval-val,val)':b='if(lt(val,0.1*maxval),maxval-val,val)'"),
		BLUR(R.string.filter_blur, R.drawable.filter_blur, "gblur=sigma=4.0"),
		POSTERIZATION(R.string.filter_posterization, R.drawable.filter_posterization, "lutrgb=r='st(0,0.5);st(1,6.0);pow(floor(pow(1.0*val/maxval, ld(0))*ld(1))/ld(1), 1.0/0.6)*maxval':g='st(0,0.5);st(1,6.0);pow(floor(pow(1.0*val/maxval, ld(0))*ld(1))/ld(1), 1.0/0.6)*maxval':b='st(0,0.5);st(1,6.0);pow(floor(pow(1.0*val/maxval, ld(0))*ld(1))/ld(1), 1.0/0.6)*maxval'"),
		_70s(R.string.filter_70s, R.drawable.filter_70s, "split=2[c0][c1];[c1]hue=s=0[c1gray],[c0][c1gray]lut2=c0='clip(1.5*x*abs(cos(y/255.0)),0.0,255.0)':c1='clip(1.5*x*abs(sin(y/255.0)),0.0,255.0)':c2='clip(1.5*x*abs(atan(y) * sin(y/255.0)),0.0,255.0)'"),
		BLEACH(R.string.filter_bleach, R.drawable.filter_bleach, "split=2[c0][c1];[c1]hue=s=0[c1gray],[c0][c1gray]lut2=c0='st(0, clip(10.0*y/255.0 - 5.0, 0.0, 1.0));st(1, 1.5);st(0, (2.0 * x/255.0 * y/255.0)*(1.0-ld(0)) + (1.0 - (2.0 * (1.0 - x/255.0) * (1.0 - y/255.0)))*ld(0));clip(x*(1.0-ld(1)) + ld(0)*255.0*ld(1),0.0,255.0)':c1='st(0, clip(10.0*y/255.0 - 5.0, 0.0, 1.0));st(1, 1.5);st(0, (2.0 * x/255.0 * y/255.0)*(1.0-ld(0)) + (1.0 - (2.0 * (1.0 - x/255.0) * (1.0 - y/255.0)))*ld(0));clip(x*(1.0-ld(1)) + ld(0)*255.0*ld(1),0.0,255.0)':c2='st(0, clip(10.0*y/255.0 - 5.0, 0.0, 1.0));st(1, 1.5);st(0, (2.0 * x/255.0 * y/255.0)*(1.0-ld(0)) + (1.0 - (2.0 * (1.0 - x/255.0) * (1.0 - y/255.0)))*ld(0));clip(x*(1.0-ld(1)) + ld(0)*255.0*ld(1),0.0,255.0)'"),
		VIGNETTE(R.string.filter_vignette, R.drawable.filter_vignette, "vignette=0.25*PI"),
		EMBOSS(R.string.filter_emboss, R.drawable.filter_emboss, "convolution='-2 -1 0 -1 1 1 0 1 2:-2 -1 0 -1 1 1 0 1 2:-2 -1 0 -1 1 1 0 1 2:-2 -1 0 -1 1 1 0 1 2'"),
		LAPLACE(R.string.filter_laplace, R.drawable.filter_laplace, "convolution=1 1 1 1 1 1 1 1 1 1 1 1 -24 1 1 1 1 1 1 1 1 1 1 1 1:1 1 1 1 1 1 1 1 1 1 1 1 -24 1 1 1 1 1 1 1 1 1 1 1 1:1 1 1 1 1 1 1 1 1 1 1 1 -24 1 1 1 1 1 1 1 1 1 1 1 1:1 1 1 1 1 1 1 1 1 1 1 1 -24 1 1 1 1 1 1 1 1 1 1 1 1:1.25:1.25:1.25:1:0:128:128:0");
		// @formatter:on

		protected int nameResId;
		protected int iconResId;
		/**
		 * Raw ffmpeg filtergraph text; it may contain quotes, labels and semicolons and is passed
		 * as one argument, so no shell quoting applies.
		 */
		public final String filter;

		private Filter(int nameResId, int iconResId, String filter)
		{
			this.nameResId = nameResId;
			this.iconResId = iconResId;
			this.filter = filter;
		}

		public int getIconResId()
		{
			return iconResId;
		}

		public int getNameResId()
		{
			return nameResId;
		}

		public String getLocalizedName(Context ctx)
		{
			return ctx.getString(nameResId);
		}
	}

	/**
	 * A second input file drawn over the main stream; encodeImageSequenceFull adds its path as
	 * another -i and places it with "overlay=X:Y".
	 */
	public static class OverlayInput
	{
		public final String path;
		public final int overlayX;
		public final int overlayY;

		public OverlayInput(String path, int overlayX, int overlayY)
		{
			this.path = path;
			this.overlayX = overlayX;
			this.overlayY = overlayY;
		}
	}

	protected static enum Architecture
	{
		/**
		 * Each constant is built with empty arrays, so every list it exposes is empty.
		 */
		ARM(new Integer[] {}, new Integer[] {}), X86(new Integer[] {}, new Integer[] {}), MIPS(new Integer[] {}, new Integer[] {}), UNKNOWN(new Integer[] {}, new Integer[] {});

		public final List<Integer> ffmpegResIds;
		public final List<Integer> ffmpegPieResIds;
		public final List<String> ffmpegAssetPaths;

		private Architecture(Integer[] ffmpegResIds, Integer[] ffmpegPieResIds)
		{
			this(ffmpegResIds, ffmpegPieResIds, new String[] {});
		}

		private Architecture(Integer[] ffmpegResIds, Integer[] ffmpegPieResIds, String[] ffmpegAssetPaths)
		{
			// Arrays.asList gives fixed-size lists backed by the arrays, so callers cannot add or
			// remove elements.
			this.ffmpegResIds = Arrays.asList(ffmpegResIds);
			this.ffmpegPieResIds = Arrays.asList(ffmpegPieResIds);
			this.ffmpegAssetPaths = Arrays.asList(ffmpegAssetPaths);
		}
	}

	/**
	 * Outcome of an operation; executeChecked sets SUCCESS or OPERATION_ERROR from the exit code,
	 * and getVideoInfo may raise it to SUCCESS after parsing.
	 */
	public enum FFmpegResult
	{
		INSTALL_ERROR, ARCHITECTURE_NOT_SUPPORTED, OPERATION_ERROR, SUCCESS
	}

	public interface LogListener
	{
		public void onLogLine(String logLine);
	}

	/**
	 * Holds one run of the binary: the argument list, the collected error-stream text, the wall
	 * time in seconds and the exit code, plus an optional outcome and parsed payload.
	 */
	public static class ExecutionResult<T>
	{
		public final List<String> command;
		public final String output;
		public final float runningTime;
		public final int exitCode;
		private FFmpegResult result;
		private T data;

		public ExecutionResult(List<String> command, String output, float runningTime, int exitCode)
		{
			// The outcome stays null here until a caller such as executeChecked sets it.
			this(command, output, runningTime, exitCode, null);
		}

		public ExecutionResult(List<String> command, String output, float runningTime, int exitCode, FFmpegResult result)
		{
			this.command = command;
			this.output = output;
			this.runningTime = runningTime;
			this.exitCode = exitCode;
			this.result = result;
		}

		public T getData()
		{
			return data;
		}

		public FFmpegResult getResult()
		{
			return result;
		}

		public void setData(T data)
		{
			this.data = data;
		}

		public void setResult(FFmpegResult result)
		{
			this.result = result;
		}

		@Override
		public String toString()
		{
			// The log text goes last because it can span many lines.
			StringBuilder sb = new StringBuilder("{");

			sb.append("command=").append(Arrays.toString(command.toArray())).append(" ; ");
			sb.append("runningTime=").append(runningTime).append(" ; ");
			sb.append("exitCode=").append(exitCode).append(" ; ");
			sb.append("result=").append(result).append(" ; ");
			sb.append("data=").append(data).append(" ; ");
			sb.append("log=").append(output).append("}");

			return sb.toString();
		}
	}

	/**
	 * Values parsed from ffmpeg's probe text; boxed fields stay null when their line was not
	 * found, while rotation falls back to 0.
	 */
	public static class VideoInfo
	{
		public final Point resolution;
		public final int rotation;
		public final Float duration;
		public final Float fps;
		public final Float startTime;
		public final boolean hasAudio;

		public VideoInfo(Point resolution, int rotation, Float duration, Float fps, Float startTime, boolean hasAudio)
		{
			this.resolution = resolution;
			this.rotation = rotation;
			this.duration = duration;
			this.fps = fps;
			this.startTime = startTime;
			this.hasAudio = hasAudio;
		}

		@Override
		public String toString()
		{
			StringBuilder sb = new StringBuilder("{");

			sb.append("resolution=").append(resolution).append(" ; ");
			sb.append("rotation=").append(rotation).append(" ; ");
			sb.append("duration=").append(duration).append(" ; ");
			sb.append("fps=").append(fps).append(" ; ");
			sb.append("startTime=").append(startTime).append(" ; ");
			sb.append("hasAudio=").append(hasAudio).append(" ; ");
			sb.append("}");

			return sb.toString();
		}
	}

	/**
	 * previousSeconds is the time given in the previous call, 0 on the first one.
	 */
	public static interface ProgressListener
	{
		public void onProgress(float progressSeconds, float previousSeconds);
	}

	public static final String PREFS_NAME = "ffmpeg_preferences";
	/**
	 * Pids of processes started by executeCommand in this app process; a synchronized set because
	 * several commands may run on different threads at once.
	 */
	public static Set<Integer> runningPids = Collections.synchronizedSet(new HashSet<Integer>());

	// /// Public methods
	// ////////////////////////////////////////////////////////////////////////////

	public static FFmpegResult checkInstallation(Context ctx)
	{
		// Forces a real run of the binary with -version, unlike the check inside executeChecked.
		return resolveInstallResult(ctx, true);
	}

	private static FFmpegResult resolveInstallResult(Context ctx, boolean force)
	{
		// With force false no check is done and SUCCESS is returned, which is the path
		// executeChecked takes before each command.
		if(force)
			return isBinaryWorking(ctx) ? FFmpegResult.SUCCESS : FFmpegResult.INSTALL_ERROR;

		return FFmpegResult.SUCCESS;
	}

	public static boolean isBinaryPresent(Context ctx)
	{
		File binary = getBinaryFile(ctx);
		// File.length returns 0 for a missing file, so both a missing and an empty binary count as
		// absent.
		return binary.length() != 0;
	}

	public static boolean isBinaryWorking(Context ctx)
	{
		// Passing true runs only "-version"; false would encode a short black test clip instead
		// (see runBinaryCheck).
		return runBinaryCheck(ctx, true);
	}

	public static Architecture detectArchitecture()
	{
		// Only prefixes of os.arch are compared, so for instance "armv7l" gives ARM and "i686"
		// gives X86; any other value gives UNKNOWN.
		String arch = System.getProperty("os.arch").toLowerCase(Locale.US);

		Log.i("FFmpegManager", "os.arch=" + arch);

		if(arch.startsWith("arm"))
			return Architecture.ARM;

		if(arch.startsWith("i686") || arch.startsWith("x86") || arch.startsWith("i386"))
			return Architecture.X86;

		if(arch.startsWith("mips"))
			return Architecture.MIPS;

		return Architecture.UNKNOWN;
	}

	public static boolean supportsNoAutorotate(Context ctx)
	{
		// Runs "-noautorotate -version": a binary that rejects the option exits with a nonzero
		// code, so exit code 0 means it can be passed to extractFrames and trimAndTranscodeVideo.
		List<String> command = new LinkedList<String>();
		command.add(getBinaryFile(ctx).getAbsolutePath());
		command.add("-noautorotate");
		command.add("-version");

		// Calls executeCommand directly, skipping the install check in executeChecked.
		ExecutionResult result = executeCommand(ctx, command, null);

		return result.exitCode == 0;
	}

	// /// Media manipulation methods
	// ////////////////////////////////////////////////
	// ///// Encoding
	// ////////////////////////////////////////////////////////////////////

	public static ExecutionResult encodeImageSequence(Context ctx, String imagesPathPattern, int startNumber, Float framerate, String destinationPath, float streamFps, int bitrate, LogListener logListener)
	{
		// Each overload fills in the next parameter with a neutral value (no filter, no overlay,
		// no transpose) until encodeImageSequenceFull builds the command.
		return encodeImageSequenceWithFilter(ctx, imagesPathPattern, startNumber, framerate, destinationPath, streamFps, bitrate, null, logListener);
	}

	public static ExecutionResult encodeImageSequenceWithFilter(Context ctx, String imagesPathPattern, int startNumber, Float framerate, String destinationPath, float streamFps, int bitrate, Filter filter, LogListener logListener)
	{
		return encodeImageSequenceWithOverlay(ctx, imagesPathPattern, startNumber, framerate, destinationPath, streamFps, bitrate, filter, null, logListener);
	}

	public static ExecutionResult encodeImageSequenceWithOverlay(Context ctx, String imagesPathPattern, int startNumber, Float framerate, String destinationPath, float streamFps, int bitrate, Filter filter, OverlayInput overlayInput, LogListener logListener)
	{
		return encodeImageSequenceFull(ctx, imagesPathPattern, startNumber, framerate, destinationPath, Transpose.NONE, Transpose.NONE, streamFps, bitrate, filter, overlayInput, logListener);
	}

	public static ExecutionResult encodeImageSequenceFull(Context ctx, String imagesPathPattern, int startNumber, Float framerate, String destinationPath, Transpose transposeBefore, Transpose transposeAfter, float streamFps, int bitrate, Filter filter, OverlayInput overlayInput, LogListener logListener)
	{
		// Encodes a numbered image sequence into an mpeg4 video, optionally passing it through one
		// colour filter, one overlay and up to two transposes, all in a single -filter_complex
		// chain.
		List<String> command = new LinkedList<String>();

		command.add(getBinaryFile(ctx).getAbsolutePath());

		command.add("-y");
		command.add("-threads");
		// "-threads 1" limits ffmpeg to one worker thread.
		command.add("1");

		command.add("-start_number");
		// Index of the first image matched by the pattern, so a sequence numbered from 5 needs
		// startNumber 5.
		command.add(String.valueOf(startNumber));

		if(framerate != null)
		{
			command.add("-framerate");
			command.add(_f(framerate));
		}

		command.add("-i");
		command.add(imagesPathPattern);

		if(overlayInput != null)
		{
			command.add("-i");
			command.add(overlayInput.path);
		}

		boolean hasFilter = filter != null && filter != Filter.NONE;
		boolean hasOverlay = overlayInput != null;
		boolean hasTranspose = transposeBefore != Transpose.NONE || transposeAfter != Transpose.NONE;

		if(hasFilter || hasOverlay || hasTranspose)
		{
			// Each piece is followed by a comma, e.g. GRAYSCALE with an overlay at (10, 20) builds
			// "hue=s=0,overlay=10:20," and the trailing comma is removed below.
			StringBuilder filtersBuilder = new StringBuilder();

			if(hasFilter)
			{
				filtersBuilder.append(filter.filter).append(",");
			}

			if(hasOverlay)
			{
				filtersBuilder.append(String.format(Locale.US, "overlay=%d:%d", overlayInput.overlayX, overlayInput.overlayY)).append(",");
			}

			if(hasTranspose)
			{
				if(transposeBefore != Transpose.NONE && transposeAfter != Transpose.NONE)
				{
					// Two transposes are applied in order; for example CLOCK then CLOCK gives
					// "transpose=1,transpose=1", a half turn.
					filtersBuilder.append(String.format(Locale.US, "transpose=%d,transpose=%d,", transposeBefore.value, transposeAfter.value));
				}
				else
				{
					filtersBuilder.append(String.format(Locale.US, "transpose=%d,", (transposeBefore != Transpose.NONE ? transposeBefore.value : transposeAfter.value)));
				}
			}

			// Assuming at least one filter option present
			filtersBuilder.deleteCharAt(filtersBuilder.length() - 1);
			command.add("-filter_complex");
			command.add(filtersBuilder.toString());
		}

		command.add("-c:v");
		command.add("mpeg4");

		command.add("-r");
		// Output frame rate, e.g. 30f becomes "30.0000".
		command.add(_f(streamFps));

		command.add("-b:v");
		// The int bitrate is formatted by _f as a float, so 1200 becomes "1200.0000k".
		command.add(_f(bitrate) + "k");
		command.add(destinationPath);

		// Output format is chosen by ffmpeg from the destination file name.
		return executeChecked(ctx, command, logListener);
	}

	public static ExecutionResult encodeImageSequenceDefault(Context ctx, String imagesPathPattern, int startNumber, String destinationPath, float streamFps, int bitrate, LogListener logListener)
	{
		// Passing a null framerate leaves out the -framerate option.
		return encodeImageSequence(ctx, imagesPathPattern, startNumber, null, destinationPath, streamFps, bitrate, logListener);
	}

	// ///// Concatenation
	// ///////////////////////////////////////////////////////////////////

	public static ExecutionResult mixAudioTracks(Context ctx, File audio1, File audio2, String video, LogListener logListener)
	{
		// Mixes the two audio inputs with the amix filter into one output; no codec options are
		// given, so ffmpeg picks defaults for the output's format.
		List<String> command = new LinkedList<String>();

		command.add(getBinaryFile(ctx).getAbsolutePath());

		command.add("-y");
		command.add("-i");
		command.add(audio1.getAbsolutePath());
		command.add("-i");
		command.add(audio2.getAbsolutePath());

		command.add("-filter_complex");
		command.add("amix");

		command.add(video);

		return executeChecked(ctx, command, logListener);
	}

	public static ExecutionResult concatMedia(Context ctx, File concatListFile, String destinationFile, LogListener logListener)
	{
		// Delegates through concatWithAudioFile with no audio, which ends in
		// concatWithOptionalAudio with rotation 0 and no -shortest.
		return concatWithAudioFile(ctx, concatListFile, null, destinationFile, logListener);
	}

	public static ExecutionResult concatFileList(Context ctx, File concatListFile, String destinationFile, LogListener logListener)
	{
		// Joins the files listed in a concat-demuxer list file into one output without any codec
		// options.
		List<String> command = new LinkedList<String>();

		command.add(getBinaryFile(ctx).getAbsolutePath());

		command.add("-y");
		command.add("-loglevel");
		// With "-loglevel error" only errors reach the output text, so a progress parser gets no
		// progress lines from this run.
		command.add("error");
		command.add("-safe");
		// "-safe 0" lets the concat list name absolute or unusual paths; it and "-f concat" are
		// input options and must precede the list's -i.
		command.add("0");

		command.add("-f");
		command.add("concat");
		command.add("-i");
		command.add(concatListFile.getAbsolutePath());
		command.add(destinationFile);

		return executeChecked(ctx, command, logListener);
	}

	public static ExecutionResult concatWithAudio(Context ctx, File concatListFile, File audioFile, int rotation, String destinationFile, LogListener logListener)
	{
		// Passes forceStopAtShorterStream as false, so the output runs to the end of its longest
		// stream.
		return concatWithAudioCopy(ctx, concatListFile, audioFile, rotation, false, destinationFile, logListener);
	}

	public static ExecutionResult concatWithAudioCopy(Context ctx, File concatListFile, File audioFile, int rotation, boolean forceStopAtShorterStream, String destinationFile, LogListener logListener)
	{
		List<String> command = new LinkedList<String>();

		command.add(getBinaryFile(ctx).getAbsolutePath());

		command.add("-y");
		command.add("-safe");
		command.add("0");

		command.add("-f");
		command.add("concat");
		command.add("-i");
		command.add(concatListFile.getAbsolutePath());

		if(audioFile != null)
		{
			command.add("-i");
			command.add(audioFile.getAbsolutePath());

			command.add("-strict");
			command.add("-2");
			command.add("-c:a");

			command.add("aac");
			command.add("-b:a");
			command.add("92k");
		}

		command.add("-c:v");
		command.add("copy");

		if(rotation != 0)
		{
			// Writes the rotate tag on the first video stream only, e.g. rotation 90 gives
			// "rotate=90"; 0 leaves the tag out.
			command.add("-metadata:s:v:0");
			command.add(String.format(Locale.US, "rotate=%d", rotation));
		}

		if(forceStopAtShorterStream)
		{
			// -shortest ends the output when its shortest stream ends, e.g. a 10 s video with a 7
			// s track gives a 7 s file.
			command.add("-shortest");
		}

		command.add(destinationFile);

		return executeChecked(ctx, command, logListener);
	}

	public static ExecutionResult concatWithOptionalAudio(Context ctx, File concatListFile, File audioFile, int rotation, boolean forceStopAtShorterStream, String destinationFile, LogListener logListener)
	{
		boolean hasAudio = audioFile != null;

		List<String> command = new LinkedList<String>();

		command.add(getBinaryFile(ctx).getAbsolutePath());

		command.add("-y");

		// Here the audio file is input 0 and the concat list is input 1, which the -map indices
		// below depend on.
		if(hasAudio)
		{
			command.add("-i");
			command.add(audioFile.getAbsolutePath());
		}

		// These input options apply to the following -i, so they must stay after the audio input
		// and before the list.
		command.add("-safe");
		command.add("0");

		command.add("-f");
		command.add("concat");
		command.add("-i");
		command.add(concatListFile.getAbsolutePath());

		if(hasAudio)
		{
			// Takes audio only from input 0 and video only from input 1; without audio there is no
			// mapping and ffmpeg's default stream selection applies.
			command.add("-map");
			command.add("0:a");
			command.add("-map");
			command.add("1:v");
		}

		command.add("-c:v");
		command.add("copy");
		// Both streams are copied, so the audio file's codec must already suit the output
		// container.
		command.add("-c:a");
		command.add("copy");

		command.add("-strict");
		command.add("-2");

		if(rotation != 0)
		{
			command.add("-metadata:s:v:0");
			command.add(String.format(Locale.US, "rotate=%d", rotation));
		}

		if(forceStopAtShorterStream)
		{
			command.add("-shortest");
		}

		command.add(destinationFile);

		return executeChecked(ctx, command, logListener);
	}

	public static ExecutionResult concatWithAudioFile(Context ctx, File concatListFile, File audioFile, String destinationFile, LogListener logListener)
	{
		// Passes forceStopAtShorterStream as false.
		return concatWithAudioFlag(ctx, concatListFile, audioFile, false, destinationFile, logListener);
	}

	public static ExecutionResult concatWithAudioFlag(Context ctx, File concatListFile, File audioFile, boolean forceStopAtShorterStream, String destinationFile, LogListener logListener)
	{
		// Rotation 0 means no rotate metadata is written.
		return concatWithOptionalAudio(ctx, concatListFile, audioFile, 0, forceStopAtShorterStream, destinationFile, logListener);
	}

	// ///// Audio extraction
	// ///////////////////////////////////////////////////////////////

	public static ExecutionResult trimAudio(Context ctx, String sourceFile, Float start, Float length, Float audioBitrateK, String audioCodec, String destinationFile, LogListener logListener)
	{
		// Cuts an audio segment: -ss before -i seeks in the input, -t after -i limits the output
		// length, and a null start, length, codec or bitrate leaves that option out.
		List<String> command = new LinkedList<String>();

		command.add(getBinaryFile(ctx).getAbsolutePath());

		command.add("-y");

		if(start != null)
		{
			command.add("-ss");
			command.add(_f(start));
		}

		command.add("-i");
		command.add(sourceFile);

		if(length != null)
		{
			command.add("-t");
			command.add(_f(length));
		}

		if(audioCodec != null)
		{
			command.add("-c:a");
			command.add(audioCodec);
		}

		if(audioBitrateK != null)
		{
			command.add("-b:a");
			// e.g. 92f becomes "92.0000k".
			command.add(_f(audioBitrateK) + "k");
		}

		command.add("-strict");
		command.add("-2");

		command.add(destinationFile);

		return executeChecked(ctx, command, logListener);
	}

	public static ExecutionResult extractAacAudio(Context ctx, String sourceFile, Float start, Float length, String destinationFile, LogListener logListener)
	{
		// AAC at 92 kb/s; the destination name decides the container.
		return trimAudio(ctx, sourceFile, start, length, 92f, "aac", destinationFile, logListener);
	}

	public static ExecutionResult extractAc3Audio(Context ctx, String sourceFile, Float start, Float length, String destinationFile, LogListener logListener)
	{
		// AC-3 at 160 kb/s.
		return trimAudio(ctx, sourceFile, start, length, 160f, "ac3", destinationFile, logListener);
	}

	// ///// Video conversion
	// ///////////////////////////////////////////////////////////////

	public static ExecutionResult convertVideo(Context ctx, String sourceFile, String destinationFile, Point targetResolution, Transpose transposeBefore, Transpose transposeAfter, float streamFps, int bitrate, LogListener logListener)
	{
		// Re-encodes a whole video to mpeg4 at a fixed size, frame rate and bitrate;
		// targetResolution is read without a null check, so it must be given.
		List<String> command = new LinkedList<String>();

		command.add(getBinaryFile(ctx).getAbsolutePath());

		command.add("-y");

		command.add("-i");
		command.add(sourceFile);

		if(transposeBefore != Transpose.NONE || transposeAfter != Transpose.NONE)
		{
			command.add("-vf");
			// Same transpose rules as encodeImageSequenceFull, but as a plain -vf chain with no
			// trailing comma to strip.
			if(transposeBefore != Transpose.NONE && transposeAfter != Transpose.NONE)
			{
				command.add(String.format(Locale.US, "transpose=%d,transpose=%d", transposeBefore.value, transposeAfter.value));
			}
			else
			{
				command.add(String.format(Locale.US, "transpose=%d", (transposeBefore != Transpose.NONE ? transposeBefore.value : transposeAfter.value)));
			}
		}

		command.add("-c:v");
		command.add("mpeg4");

		command.add("-s");
		// e.g. a 1280x720 point gives "-s 1280x720".
		command.add(String.format(Locale.US, "%dx%d", targetResolution.x, targetResolution.y));

		command.add("-r");
		command.add(_f(streamFps));

		command.add("-b:v");
		command.add(_f(bitrate) + "k");

		command.add("-strict");
		command.add("-2");

		command.add(destinationFile);

		return executeChecked(ctx, command, logListener);
	}

	// ///// Frame extraction and trimming
	// ///////////////////////////////////////////////////////////////

	/**
	 * Extracts single frames from a video
	 * 
	 * @param startTime
	 *            The time since which the frames will be extracted
	 * @param duration
	 *            The duration of the clip from which the frames will be extracted
	 * @param fps
	 *            The frames per second to extract
	 * @param framesPattern
	 *            The pattern of the target frames that can include token <code>%d</code>
	 */
	public static ExecutionResult extractFrames(Context ctx, String sourceFile, float startTime, float duration, float fps, int scaleX, int scaleY, File destinationFolder, String framesPattern, boolean supportsNoAutorotate, LogListener logListener)
	{
		// Frames are written as images named by framesPattern inside destinationFolder, one per
		// 1/fps seconds of the clip.
		List<String> command = new LinkedList<String>();

		command.add(getBinaryFile(ctx).getAbsolutePath());

		command.add("-y");

		if(supportsNoAutorotate)
			command.add("-noautorotate");

		command.add("-threads");
		command.add("1");

		command.add("-ss");
		// -ss before -i seeks in the input, so the -t that follows counts from startTime.
		command.add(_f(startTime));

		command.add("-i");
		command.add(sourceFile);

		command.add("-t");
		command.add(_f(duration));

		command.add("-r");
		command.add(_f(fps));

		command.add("-q:v");
		// "-q:v 4" sets a fixed quality scale for the image encoder rather than a bitrate.
		command.add("4");

		// -1 for both sides means no scaling; with only one side -1 the scale filter derives it
		// from the aspect ratio, e.g. 320 and -1 on a 1920x1080 source gives 320x180.
		if(scaleX != -1 || scaleY != -1)
		{
			command.add("-vf");
			command.add(String.format(Locale.US, "scale=%d:%d", scaleX, scaleY));
			command.add("-sws_flags");
			command.add("bilinear");
		}

		// A "%d" in the pattern is replaced by the frame number, so each frame gets its own file.
		command.add(new File(destinationFolder, framesPattern).getAbsolutePath());

		return executeChecked(ctx, command, logListener);
	}

	public static ExecutionResult trimAndTranscodeVideo(Context ctx, String sourceFile, String destinationFile, float startTime, float duration, Transpose transposeBefore, Transpose transposeAfter, float streamFps, int bitrate, Point scale, String additionalVideoFilters, boolean supportsNoAutorotate, LogListener logListener)
	{
		// Cuts a segment, optionally scales, transposes and applies extra filters, and re-encodes
		// video to mpeg4 with no audio in the output.
		List<String> command = new LinkedList<String>();

		command.add(getBinaryFile(ctx).getAbsolutePath());

		command.add("-y");

		if(supportsNoAutorotate)
			command.add("-noautorotate");

		command.add("-ss");
		command.add(_f(startTime));

		command.add("-i");
		command.add(sourceFile);

		command.add("-t");
		command.add(_f(duration));

		// Every added piece ends with a comma so the next piece can follow directly.
		StringBuilder filters = new StringBuilder();

		if(scale != null)
		{
			filters.append(String.format(Locale.US, "scale=%d:%d,", scale.x, scale.y));
		}

		if(transposeBefore != Transpose.NONE || transposeAfter != Transpose.NONE)
		{
			if(transposeBefore != Transpose.NONE && transposeAfter != Transpose.NONE)
			{
				filters.append(String.format(Locale.US, "transpose=%d,transpose=%d,", transposeBefore.value, transposeAfter.value));
			}
			else
			{
				filters.append(String.format(Locale.US, "transpose=%d,", (transposeBefore != Transpose.NONE ? transposeBefore.value : transposeAfter.value)));
			}
		}

		// Extra filters go after the last comma, so nothing needs stripping; otherwise the
		// trailing comma is removed, e.g. "scale=640:360,transpose=1," becomes
		// "scale=640:360,transpose=1".
		if(additionalVideoFilters != null && additionalVideoFilters.length() > 0)
		{
			filters.append(additionalVideoFilters);
		}
		else if(filters.length() > 0)
		{
			filters.deleteCharAt(filters.length() - 1);
		}

		// Add "-vf" command only if there are some actual filters
		if(filters.length() > 0)
		{
			command.add("-vf");
			command.add(filters.toString());
		}

		// Writes a rotate tag of 0 so players do not rotate frames a second time after the
		// transpose filters.
		command.add("-metadata:s:v");
		command.add("rotate=0");

		command.add("-c:v");
		command.add("mpeg4");

		command.add("-r");
		command.add(_f(streamFps));

		command.add("-b:v");
		command.add(_f(bitrate) + "k");

		command.add("-sws_flags");
		command.add("bilinear");

		command.add("-c:a");
		command.add("copy");
		// -an leaves the output without an audio stream.
		command.add("-an");
		command.add("-strict");
		command.add("-2");

		command.add(destinationFile);

		return executeChecked(ctx, command, logListener);
	}

	/**
	 * Probes a file by running the binary with only an input, then parses the text it prints about
	 * the input.
	 */
	public static ExecutionResult<VideoInfo> getVideoInfo(Context ctx, String sourceFile)
	{
		List<String> command = new LinkedList<String>();

		command.add(getBinaryFile(ctx).getAbsolutePath());

		command.add("-hide_banner");

		command.add("-i");
		command.add(sourceFile);

		// This run has no output file, so its exit code is not used to judge success; success is
		// set below from whether a VideoInfo was produced.
		ExecutionResult result = executeChecked(ctx, command, null);

		if(result.output != null)
		{
			// Examples of strings we are looking for:
			// Stream #0:0(eng): Video
			// Stream #0:1(eng): Audio
			// Stream #0:0[0x1](und): Video (newer ffmpeg adds the stream id)

			Pattern videoStreamPattern = Pattern.compile("\\s*Stream #\\d+:\\d+(\\[\\w+\\])?(\\(\\w+\\)\\s*)*:\\s*Video");
			Pattern audioStreamPattern = Pattern.compile("\\s*Stream #\\d+:\\d+(\\[\\w+\\])?(\\(\\w+\\)\\s*)*:\\s*Audio");

			// Example of strings to parse:
			// Video: mpeg4 (Simple Profile) (mp4v / 0x7634706D), yuv420p, 1920x1080 [SAR 1:1 DAR 16:9], q=2-31, 25279 kb/s, 29.97 fps, 29.97 tbn, 29.97 tbc (default)
			// Video: mpeg4, yuv420p, 1920x1080, q=2-31, 200 kb/s, 30 tbr, 24k tbn, 30 tbc (default)
			// Video: mpeg4, yuv420p, 160x90, 4568 kb/s, 25 tbr, 25 tbn, 25 tbc (default)

			Pattern resolutionPattern = Pattern.compile(",\\s*(\\d+)x(\\d+)\\s*");
			// Matches ", 29.97 fps" giving 29.97; lines with only "tbr" leave fps null.
			Pattern fpsPattern = Pattern.compile(",\\s*(\\d*\\.?\\d*)\\s*fps");

			Pattern rotationPattern = Pattern.compile("\\s*rotate\\s*:\\s*(\\-?\\d+)");
			// The fraction is optional, and the trailing comma stops a partial match on "N/A".
			Pattern videoDurationPattern = Pattern.compile("\\s*Duration:\\s*(\\d+):(\\d+):(\\d+)(\\.\\d+)?,");
			// The fraction group is required, so "start: 0" without decimals is not matched and
			// startTime stays null.
			Pattern streamStartPattern = Pattern.compile("\\s*start:\\s*(-)?([0-9]+(\\.[0-9]+))");

			try
			{
				Float duration = null;
				Float fps = null;
				Float startTime = null;
				Point resolution = null;
				Integer rotation = null;
				boolean videoStreamAlreadyScanned = false;
				boolean hasAudio = false;

				// Log will have multiple lines, so process the line by line
				for(String logLine : result.output.split("\\r?\\n"))
				{
					if(duration == null)
					{
						Matcher matcher = videoDurationPattern.matcher(logLine);
						if(matcher.find())
						{
							// Hours, minutes and seconds are combined into seconds plus the
							// fraction, e.g. "Duration: 00:01:02.50," gives 60*(60*0+1)+2+0.50 =
							// 62.5.
							duration = 60 * (60 * Integer.parseInt(matcher.group(1)) + Integer.parseInt(matcher.group(2))) + Integer.parseInt(matcher.group(3)) + (matcher.group(4) != null ? Float.parseFloat(matcher.group(4)) : 0f);

							// The start value sits on the same line as the duration, so it is read
							// only once the duration was found.
							matcher = streamStartPattern.matcher(logLine);
							if(matcher.find())
							{
								boolean positive = matcher.group(1) == null;
								// e.g. "start: -0.023220" gives group 1 "-" and group 2
								// "0.023220", so startTime is -0.02322.
								startTime = (positive ? 1 : -1) * Float.parseFloat(matcher.group(2));
							}
							// Skips the stream checks for this line, since the duration line holds
							// no stream.
							continue;
						}
					}

					// Only the first video stream line is read; later video streams do not
					// overwrite its size or fps.
					if(!videoStreamAlreadyScanned)
					{
						if(videoStreamPattern.matcher(logLine).find())
						{
							Matcher matcher = resolutionPattern.matcher(logLine);
							if(matcher.find())
							{
								int x = Integer.parseInt(matcher.group(1));
								int y = Integer.parseInt(matcher.group(2));

								resolution = new Point(x, y);
							}

							matcher = fpsPattern.matcher(logLine);
							if(matcher.find())
							{
								fps = Float.parseFloat(matcher.group(1));
							}

							videoStreamAlreadyScanned = true;
							continue;
						}
					}

					// The first rotate tag found wins; files without one get rotation 0 below.
					if(rotation == null)
					{
						Matcher matcher = rotationPattern.matcher(logLine);
						if(matcher.find())
						{
							rotation = Integer.parseInt(matcher.group(1));
							continue;
						}
					}

					if(!hasAudio)
					{
						if(audioStreamPattern.matcher(logLine).find())
						{
							hasAudio = true;
						}
					}
				}

				// Reached whenever parsing throws nothing, so a VideoInfo is stored even if no
				// pattern matched and all its fields are null.
				result.setData(new VideoInfo(resolution, (rotation != null ? rotation : 0), duration, fps, startTime, hasAudio));
			}
			catch(Exception e)
			{
				// A parse failure leaves data null, so the SUCCESS override below is skipped.
				Log.e("FFmpegManager", "extractVideoInfo exception", e);
			}
		}

		// Overrides the exit-code result from executeChecked once data exists.
		if(result.data != null)
		{
			result.result = FFmpegResult.SUCCESS;
		}

		return result;
	}

	public static ExecutionResult removeAudioTrack(Context ctx, String sourceFile, String destinationFile, LogListener logListener)
	{
		// Copies the video stream unchanged and drops audio with -an.
		List<String> command = new LinkedList<String>();

		command.add(getBinaryFile(ctx).getAbsolutePath());

		command.add("-y");

		command.add("-i");
		command.add(sourceFile);

		command.add("-c:v");
		command.add("copy");

		command.add("-an");
		command.add("-strict");
		command.add("-2");

		command.add(destinationFile);

		return executeChecked(ctx, command, logListener);
	}

	public static ExecutionResult copyAudioStream(Context ctx, String sourceFile, String destinationFile, LogListener logListener)
	{
		// Copies the audio stream unchanged and drops video with -vn.
		List<String> command = new LinkedList<String>();

		command.add(getBinaryFile(ctx).getAbsolutePath());

		command.add("-y");

		command.add("-i");
		command.add(sourceFile);

		command.add("-c:a");
		command.add("copy");

		command.add("-vn");
		command.add("-strict");
		command.add("-2");

		command.add(destinationFile);

		return executeChecked(ctx, command, logListener);
	}

	public static ExecutionResult extractAudioClipDefault(Context ctx, String sourceFile, float start, float length, String destinationFile, LogListener logListener)
	{
		// A sample rate of 0 keeps the source rate.
		return extractAudioClip(ctx, sourceFile, start, length, destinationFile, 0, logListener);
	}

	public static ExecutionResult extractAudioClip(Context ctx, String sourceFile, float start, float length, String destinationFile, int sampleRate, LogListener logListener)
	{
		// Channels 0 keeps the source channel count.
		return extractAudioRaw(ctx, sourceFile, start, length, destinationFile, sampleRate, 0, logListener);
	}

	/**
	 * Both -ss and -t come before -i here, so both act on the input; null values leave the option
	 * out.
	 */
	public static ExecutionResult extractAudioRaw(Context ctx, String source, Float start, Float length, String destination, int sampleRate, int channels, LogListener logListener)
	{
		List<String> command = new LinkedList<String>();

		command.add(getBinaryFile(ctx).getAbsolutePath());

		command.add("-y");

		if(start != null)
		{
			command.add("-ss");
			command.add(_f(start));
		}

		if(length != null)
		{
			command.add("-t");
			command.add(_f(length));
		}

		command.add("-i");
		command.add(source);

		command.add("-vn");

		// A sampleRate or channels of 0 or less omits -ar or -ac.
		if(sampleRate > 0)
		{
			command.add("-ar");
			command.add(String.valueOf(sampleRate));
		}

		if(channels > 0)
		{
			command.add("-ac");
			command.add(String.valueOf(channels));
		}

		command.add("-strict");
		command.add("-2");

		command.add(destination);

		return executeChecked(ctx, command, logListener);
	}

	// /// Helper methods
	// ////////////////////////////////////////////////////////////////////////////
	protected static boolean isAvailable(Context ctx)
	{
		return true;
	}

	protected static File getBinaryFile(Context ctx)
	{
		// The binary is expected as "libffmpeg.so" in the app's native library folder; every
		// command uses its absolute path as the first argument.
		return new File(ctx.getApplicationInfo().nativeLibraryDir, "libffmpeg.so");
	}

	protected static int getBundledVersion(Context ctx)
	{
		return 0;
	}

	public static String getSavedName(Context ctx)
	{
		// Returns "None" if no name was stored.
		return getPreferences(ctx).getString(NAME_KEY, "None");
	}

	protected static int getSavedVersion(Context ctx)
	{
		return getPreferences(ctx).getInt(VERSION_KEY, 0);
	}

	protected static SharedPreferences getPreferences(Context ctx)
	{
		return ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}

	/**
	 * Copies a raw resource to outFile and marks it executable; it returns false on any exception
	 * while opening or copying, and setExecutable is reached only after a full copy.
	 */
	protected static boolean copyRawResource(Context ctx, int rawResource, File outFile)
	{
		InputStream in = null;
		OutputStream out = null;
		try
		{
			in = ctx.getResources().openRawResource(rawResource);
			out = new FileOutputStream(outFile);
			copyStream(in, out);
		}
		catch(Exception e)
		{
			return false;
		}
		finally
		{
			// If opening failed, in or out is still null and close throws, which the empty catch
			// absorbs.
			try
			{
				in.close();
			}
			catch(Exception e)
			{
				// Ignore
			}
			try
			{
				out.close();
			}
			catch(Exception e)
			{
				// Ignore
			}
		}
		outFile.setExecutable(true);
		return true;
	}

	/**
	 * Copies in 10 KB chunks until read returns -1 at end of stream; the caller closes both
	 * streams.
	 */
	protected static void copyStream(InputStream input, OutputStream output) throws IOException
	{
		byte[] buffer = new byte[10 * 1024];
		int read;

		while((read = input.read(buffer)) > 0)
		{
			output.write(buffer, 0, read);
		}
	}

	protected static void saveName(Context ctx, String name)
	{
		// apply writes to disk in the background, unlike the pid methods, which use commit.
		getPreferences(ctx).edit().putString(NAME_KEY, name).apply();
	}

	protected static void saveVersion(Context ctx, int version)
	{
		getPreferences(ctx).edit().putInt(VERSION_KEY, version).apply();

	}

	protected static String _f(float f)
	{
		// Always four decimals with a dot, whatever the device locale, e.g. 2.5f becomes "2.5000".
		return String.format(Locale.US, "%.4f", f);
	}

	private static String stackTraceToString(Throwable ex)
	{
		StringWriter sw = new StringWriter();
		ex.printStackTrace(new PrintWriter(sw));
		String res = sw.toString();

		return res;
	}

	/**
	 * Records the pid both in memory and in preferences; commit writes synchronously, so the entry
	 * is stored before the process is waited on.
	 */
	protected static void savePid(Context ctx, int pid)
	{
		runningPids.add(pid);
		getPreferences(ctx).edit().putBoolean(PID_KEY_PREFIX + pid, true).commit();
	}

	/**
	 * Called in executeCommand's finally block even when the pid was not found; removing a missing
	 * key changes nothing.
	 */
	protected static void removeSavedPid(Context ctx, int pid)
	{
		runningPids.remove(pid);
		getPreferences(ctx).edit().remove(PID_KEY_PREFIX + pid).commit();
	}

	/**
	 * Reads pids back from preference keys, e.g. "pid_1234" gives 1234; keys whose suffix is not a
	 * number are logged and skipped.
	 */
	public static Set<Integer> getSavedPids(Context ctx)
	{
		Set<Integer> pids = new HashSet<Integer>();

		for(String key : getPreferences(ctx).getAll().keySet())
		{
			if(key.startsWith(PID_KEY_PREFIX))
			{
				try
				{
					Integer pid = Integer.parseInt(key.substring(PID_KEY_PREFIX.length()));
					pids.add(pid);
				}
				catch(NumberFormatException e)
				{
					Log.e("FFmpegManager", "parsing saved pid failed, key=" + key);
				}
			}
		}

		return pids;
	}

	/**
	 * Clears the in-memory set too; the key set is copied before looping so the live preference
	 * map is not iterated while edits are being built.
	 */
	public static void clearSavedPids(Context ctx)
	{
		runningPids.clear();

		SharedPreferences.Editor editor = getPreferences(ctx).edit();

		for(String key : new HashSet<String>(getPreferences(ctx).getAll().keySet()))
		{
			if(key.startsWith(PID_KEY_PREFIX))
				editor.remove(key);
		}

		editor.commit();
	}

	/**
	 * Reads the pid through reflection on a field named "pid" of the process's runtime class; any
	 * failure, such as no such field, gives -1.
	 */
	private static synchronized long getProcessPid(Process process)
	{
		long pid = -1;

		try
		{
			Field f = process.getClass().getDeclaredField("pid");
			f.setAccessible(true);
			// Field.getLong widens an int field, so this works whether the field is int or long.
			pid = f.getLong(process);
			f.setAccessible(false);
		}
		catch(Exception e)
		{
			pid = -1;
		}

		return pid;
	}

	/**
	 * Starts the command, waits for it and returns its exit code, the collected error-stream text
	 * and the elapsed seconds; a failed start gives exit code 31 with the stack trace as output.
	 */
	protected static ExecutionResult executeCommand(Context ctx, List<String> command, final LogListener logListener)
	{
		if(DISABLED)
		{
			return new ExecutionResult(command, "FFmpegManager disabled", 0f, -1);
		}

		final long startNs = System.nanoTime();

		final StringBuilder output = new StringBuilder();

		ProcessBuilder pb = new ProcessBuilder(command);
		final Process process;

		try
		{
			process = pb.start();
		}
		catch(IOException ioe)
		{
			Log.e("FFmpegManager", "IOException starting process", ioe);
			return new ExecutionResult(command, stackTraceToString(ioe), 0f, 31);
		}

		// Exit value reported if waiting for the process is interrupted
		int exitValue = 15;
		// The pid is only stored when it is positive; -1 from a failed lookup is not saved.
		int pid = (int) getProcessPid(process);

		if(pid > 0)
			savePid(ctx, pid);

		// Listen to output
		//
		Thread errorThread = new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				// ffmpeg writes its log and progress to the error stream, so this thread is what
				// feeds the LogListener and the output text; standard output is not read.
				BufferedReader reader = new BufferedReader(new InputStreamReader(process.getErrorStream()));
				String line;
				try
				{
					while((line = reader.readLine()) != null)
					{
						if(logListener != null)
							logListener.onLogLine(line);

						// output is shared with the calling thread; the join below makes all
						// appended lines visible before it is read.
						output.append(line).append("\n");
					}
				}
				catch(IOException e)
				{
					Log.e("FFmpegManager", "Exception while reading from error stream: ", e);
				}
				finally
				{
					try
					{
						reader.close();
					}
					catch(IOException e)
					{
						// Ignore
					}
				}
			}
		});

		errorThread.start();

		try
		{
			// waitFor returns when the process exits, and join then waits until the last log line
			// has been read.
			exitValue = process.waitFor();

			errorThread.join();
		}
		catch(InterruptedException ie)
		{
			Log.e("FFmpegManager", "Process interrupted!", ie);
		}
		finally
		{
			// Runs whether or not the wait was interrupted, so the pid entry never outlives this
			// call.
			removeSavedPid(ctx, pid);
			process.destroy();
		}

		// Nanoseconds to seconds, e.g. 2,500,000,000 ns gives 2.5.
		final float runningTime = (System.nanoTime() - startNs) / 1000000000f;

		return new ExecutionResult(command, output.toString(), runningTime, exitValue);
	}

	protected static boolean runBinaryCheck(Context ctx, boolean version)
	{
		File binary = getBinaryFile(ctx);
		// A missing or empty binary fails without starting a process.
		if(!isBinaryPresent(ctx))
		{
			return false;
		}

		List<String> command = new LinkedList<String>();
		command.add(binary.getAbsolutePath());
		if(version)
		{
			command.add("-version");
		}
		else
		{
			// Instead of only printing the version, this encodes a 0.5 s black test clip to
			// workingCheck.mp4 in the app's files folder, which exercises decoding and encoding.
			command.add("-y");
			command.add("-t");
			command.add("0.5");
			// "-f lavfi -i color=c=black:s=176x144" - generate a black video in 176x144 resolution
			command.add("-f");
			command.add("lavfi");
			command.add("-i");
			command.add("color=c=black:s=176x144");
			command.add("-pix_fmt");
			command.add("yuv420p");
			File destinationFile = new File(ctx.getFilesDir(), "workingCheck.mp4");
			command.add(destinationFile.getAbsolutePath());
		}

		ExecutionResult result = executeCommand(ctx, command, null);
		// Only exit code 0 counts as working.
		return result.exitCode == 0;
	}

	protected static ExecutionResult executeChecked(Context ctx, List<String> command, LogListener logListener)
	{
		// With force false this always yields SUCCESS, so the command is then run.
		FFmpegResult check = resolveInstallResult(ctx, false);
		if(check != FFmpegResult.SUCCESS)
		{
			return new ExecutionResult(command, "", 0f, 1, check);
		}

		ExecutionResult result = executeCommand(ctx, command, logListener);
		// Any nonzero exit code, including 31, 15 and -1 from executeCommand, becomes
		// OPERATION_ERROR.
		result.setResult(result.exitCode == 0 ? FFmpegResult.SUCCESS : FFmpegResult.OPERATION_ERROR);

		return result;
	}

	public static LogListener createProgressParser(final ProgressListener progressListener)
	{
		// Turns ffmpeg progress lines into seconds for a ProgressListener; the returned listener
		// keeps the last time it reported, so use a new one per run.
		return new LogListener()
		{
			private float lastTime = 0;

			@Override
			public void onLogLine(String line)
			{
				// Progress lines begin with "frame=" when video is encoded and with "size=" for
				// audio-only output.
				if(line.startsWith("frame") || line.startsWith("size"))
				{
					// Needs whitespace on both sides and exactly two decimals, e.g. "
					// time=01:02:03.45 " gives 3600*1 + 60*2 + 3 + 45/100 = 3723.45 seconds.
					Matcher matcher = Pattern.compile("\\stime\\s*\\=\\s*(\\d+):(\\d\\d):(\\d\\d)\\.(\\d\\d)\\s").matcher(line);
					if(matcher.find())
					{
						float curTime = 0;
						curTime += 3600 * Integer.parseInt(matcher.group(1));
						curTime += 60 * Integer.parseInt(matcher.group(2));
						curTime += Integer.parseInt(matcher.group(3));
						curTime += Integer.parseInt(matcher.group(4)) / 100f;

						progressListener.onProgress(curTime, lastTime);

						lastTime = curTime;
					}
				}
			}
		};
	}
}
