/*
 * Static helpers for Android apps: AlertDialog layout tweaks, sizing text and compound drawables
 * from a view's measured height, dp and px conversion, package and process queries, click
 * throttling, random strings, a Base64-wrapped XOR encoding and PendingIntent flags. The
 * view-sizing methods defer their work to a pre-draw listener, because a view's height is only
 * known once layout has run. Each listener removes itself under its own condition. The methods
 * keep no shared state; Callback is the only nested type.
 */
package com.mobile.bizo.common;

import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.SystemClock;
import android.util.Base64;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.ViewTreeObserver.OnPreDrawListener;
import android.widget.TextView;

import androidx.core.math.MathUtils;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Random;


public class Util {
	/**
	 * Reports a task's outcome as data plus an exception, so one method covers both success and
	 * failure.
	 */
	public interface Callback<T> {
		public void onFinished(T data, Exception e);
	}
	
	/**
	 * Looks up the platform spacer views by name at run time and makes each one visible if the
	 * dialog's layout has it; getIdentifier returns 0 for an unknown name, so missing spacers are
	 * skipped.
	 */
	public static void fixAlertDialogMaterialSpacings(AlertDialog dialog) {
		{
			int textSpacerNoTitle = dialog.getContext().getResources().getIdentifier("textSpacerNoTitle", "id", "android");
			if(textSpacerNoTitle > 0) {
				View spacer = dialog.findViewById(textSpacerNoTitle);
				if(spacer != null) {
					spacer.setVisibility(View.VISIBLE);
				}
			}
		}
		
		{
			int textSpacerNoButtons = dialog.getContext().getResources().getIdentifier("textSpacerNoButtons", "id", "android");
			if(textSpacerNoButtons > 0) {
				View spacer = dialog.findViewById(textSpacerNoButtons);
				if(spacer != null) {
					spacer.setVisibility(View.VISIBLE);
				}
			}
		}
	}
	
	/**
	 * Finds the button bar through the parent of the first existing button, in the order positive,
	 * negative, neutral, and widens it to MATCH_PARENT just before the next draw. Returns false
	 * and changes nothing when none of the three buttons exists.
	 */
	public static boolean fixAlertDialogButtonsPosition(AlertDialog dialog) {
		View button = null;
		button = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
		View container = null;
		if(button != null) {
			container = (View)button.getParent();
		}
		
		if(container == null) {
			button = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
			if(button != null) {
				container = (View)button.getParent();
			}
		}
		
		if(container == null) {
			button = dialog.getButton(AlertDialog.BUTTON_NEUTRAL);
			if(button != null) {
				container = (View)button.getParent();
			}
		}
		
		if(container != null) {
			final View buttonsContainer = container;
			container.getViewTreeObserver().addOnPreDrawListener(new OnPreDrawListener() {
				@Override
				public boolean onPreDraw() {
					//Resize to full width to allow manage buttons in theirs containers
					LayoutParams params = buttonsContainer.getLayoutParams();
					// While the params are still null the listener stays registered and retries on
					// a later pre-draw.
					if(params != null) {
						params.width = ViewGroup.LayoutParams.MATCH_PARENT;
						buttonsContainer.setLayoutParams(params);
						buttonsContainer.getViewTreeObserver().removeOnPreDrawListener(this);
					}

					return true;
				}
			});
			return true;
		}
		return false;
	}
	
	/**
	 * Null passes through unchanged; the default locale makes the result follow the device
	 * language.
	 */
	public static String toUpperCase(String str) {
		if(str != null) {
			return str.toUpperCase(Locale.getDefault());
		}
		return str;
	}
	
	public static void toUpperCase(TextView view) {
		view.setText(toUpperCase(view.getText() != null ? view.getText().toString() : null));
	}
	
	public static void adjustTextSize(final TextView tv, final float heightMult) {
		adjustTextSize(tv, heightMult, null, null);
	}
	
	/**
	 * Sets the text size in pixels to the view height times heightMult, clamped to
	 * minSize..maxSize, where null bounds mean 0 and Integer.MAX_VALUE. Example: height 120 px,
	 * heightMult 0.5 and maxSize 48 give min(60, 48) = 48 px.
	 */
	public static void adjustTextSize(final TextView tv, final float heightMult, final Float minSize, final Float maxSize) {
		final float minSizeFloat = minSize != null ? minSize : 0;
		final float maxSizeFloat = maxSize != null ? maxSize : Integer.MAX_VALUE;
		
		tv.getViewTreeObserver().addOnPreDrawListener(new OnPreDrawListener() {
			@Override
			public boolean onPreDraw() {
				int h = tv.getHeight();
				tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, MathUtils.clamp(h * heightMult, minSizeFloat, maxSizeFloat));
				// While the height is still 0 the size is clamped to minSize and the listener
				// stays, so the real size is applied on the first pre-draw after layout.
				if(h > 0) {
					tv.getViewTreeObserver().removeOnPreDrawListener(this);
				}
				return true;
			}
		});
	}
	
	/**
	 * Scales every compound drawable to a height of view height times heightMult, keeping its
	 * intrinsic aspect ratio, and sets the drawable padding to that height times
	 * paddingHeightMult.
	 */
	public static void adjustCompoundDrawablesSize(final TextView tv, final float heightMult, final float paddingHeightMult) {
		tv.getViewTreeObserver().addOnPreDrawListener(new OnPreDrawListener() {
			@Override
			public boolean onPreDraw() {
				int size = (int)(tv.getHeight() * heightMult);
				Drawable[] drawables = tv.getCompoundDrawables();
				
				if(drawables != null) {
					for(Drawable drawable : drawables) {
						if(drawable != null) {
							int drawableWidth = size;
							if(drawable.getIntrinsicHeight() > 0) {
								// Example: view height 80 and heightMult 0.5 give size 40, so a
								// 48x24 drawable becomes 80x40. A drawable with no intrinsic
								// height stays square.
								drawableWidth = (int)(size * (drawable.getIntrinsicWidth() / (float)drawable.getIntrinsicHeight()));
							}
							drawable.setBounds(0, 0, drawableWidth, size);
						}
					}
					// setCompoundDrawables draws with the bounds set above; the four slots are
					// left, top, right and bottom.
					tv.setCompoundDrawables(
							drawables.length > 0 ? drawables[0] : null, 
							drawables.length > 1 ? drawables[1] : null,
									drawables.length > 2 ? drawables[2] : null,
											drawables.length > 3 ? drawables[3] : null);
				}
				tv.setCompoundDrawablePadding((int)(size * paddingHeightMult));
				// Unlike adjustTextSize, this listener is removed after its first pass even if the
				// height was still 0.
				tv.getViewTreeObserver().removeOnPreDrawListener(this);
				return true;
			}
		});
	}
	
	/**
	 * Change of base; x = 0 gives negative infinity and a negative x gives NaN.
	 */
	public static double log2(double x) {
		return Math.log(x) / Math.log(2);
	}
	
	/**
	 * density is the px per dp, e.g. 2.0 on an xhdpi screen, so 20 px becomes 10 dp.
	 */
	public static float dpFromPx(Context context, float px) {
		return px / context.getResources().getDisplayMetrics().density;
	}
	
	public static float pxFromDp(Context context, float dp) {
		return dp * context.getResources().getDisplayMetrics().density;
	}

	/**
	 * Returns -1 when the package manager cannot find this package.
	 */
	public static int getAppVersionCode(Context context) {
		PackageInfo info = null;
		try {
			info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
		} catch(PackageManager.NameNotFoundException e) {
			return -1;
		}
		return info.versionCode;
	}
	
	public static String getAppName(Context context) {
		ApplicationInfo applicationInfo = context.getApplicationInfo();
    	int stringId = applicationInfo.labelRes;
    	// A labelRes of 0 means the label was given as a literal string, so nonLocalizedLabel is
    	// used instead.
    	return stringId == 0 ? applicationInfo.nonLocalizedLabel.toString() : context.getString(stringId);
	}
	
	@TargetApi(16)
    public static boolean isAppInForeground() {
    	RunningAppProcessInfo myProcess = new RunningAppProcessInfo();
    	// getMyMemoryState fills the passed object with this process's state; both foreground and
    	// visible importance count as in the foreground.
    	ActivityManager.getMyMemoryState(myProcess);
    	return myProcess.importance == RunningAppProcessInfo.IMPORTANCE_FOREGROUND || myProcess.importance == RunningAppProcessInfo.IMPORTANCE_VISIBLE;
    }
	
	public static boolean isAppInstalled(Context context, String appPackageName) {
	    try {
	        context.getPackageManager().getPackageInfo(appPackageName, 0);
	        return true;
	    } catch (PackageManager.NameNotFoundException ex) {
	        return false;
	    }
	}
	
	public static boolean isAppInstalledFromGooglePlay(Context context) {
	    // Only these two installer names count; no recorded installer yields false.
	    ArrayList<String> validInstallers = new ArrayList<String>(Arrays.asList("com.android.vending","com.google.android.feedback"));
	    String installerPkgName = context.getPackageManager().getInstallerPackageName(context.getPackageName());
	    return (installerPkgName != null && validInstallers.contains(installerPkgName));
	}
	
	public static boolean isCurrentOrientationLandscape(Context context) {
		boolean landscape = false;
		try {
			landscape = context.getResources().getBoolean(R.bool.is_landscape);
		} catch(Resources.NotFoundException e) {
			//In case of no landscape config value
			return false;
		}
		return landscape;
	}
	
	/**
	 * Both orientation checks return false when the resource is missing, so in that case they are
	 * not opposites.
	 */
	public static boolean isCurrentOrientationPortrait(Context context) {
		boolean landscape = false;
		try {
			landscape = context.getResources().getBoolean(R.bool.is_landscape);
		} catch(Resources.NotFoundException e) {
			//In case of no landscape config value
			return false;
		}
		return !landscape;
	}	
	
	public static void setOnMultiClickProtectedListener(final View v, final View.OnClickListener l) {
		setOnMultiClickProtectedListener(v, l, 500);
	}

	/**
	 * A click reaches l only if at least minimumGapMillis have passed since the last forwarded
	 * click. lastClick starts at 0 and elapsedRealtime counts from boot, so the first click
	 * passes; with a 500 ms gap, a click 300 ms after a forwarded one is dropped.
	 */
	public static void setOnMultiClickProtectedListener(final View v, final View.OnClickListener l, final int minimumGapMillis) {
		v.setOnClickListener(new View.OnClickListener() {

			long lastClick;
			
			@Override
			public void onClick(View v) {
				if(SystemClock.elapsedRealtime() - lastClick >= minimumGapMillis) {
					if(l != null) {
						l.onClick(v);
						// The time is taken after l returns, so the gap counts from the end of the
						// previous handler; with l null nothing is forwarded or recorded.
						lastClick = SystemClock.elapsedRealtime();
					}
				}
			}
		});
	}
	
	/**
	 * Matches this process's pid against the running process list; returns null if the service or
	 * the list is unavailable or no entry matches.
	 */
	public static String getProcessName(Context context) {
		int pid = android.os.Process.myPid();
		ActivityManager manager = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
		if(manager != null) {
			List<ActivityManager.RunningAppProcessInfo> processes = manager.getRunningAppProcesses();
			if(processes != null) {
				for(ActivityManager.RunningAppProcessInfo processInfo : processes) {
					if(processInfo.pid == pid) {
						return processInfo.processName;
					}
				}
			}
		}
		return null;
	}
	
	public static boolean isMainProcess(Context context) {
		String processName = getProcessName(context);
		String packageName = context.getPackageName();
		// Calling equals on the package name keeps a null process name from throwing; null counts
		// as not the main process.
		return packageName.equals(processName);
	}
	
	public static String stackTraceToString(Throwable e) {
    	if(e == null) {
    		// A null throwable yields an empty string rather than an exception.
    		return "";
    	}
		
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw);
		e.printStackTrace(pw);
		
		return sw.toString();
	}

	/**
	 * Draws length characters uniformly from the 62 ASCII letters and digits; a length of 0 or
	 * less gives an empty string.
	 */
	public static String getRandomString(int length) {
		char[] chars = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789".toCharArray();
		StringBuilder sb = new StringBuilder();
		Random random = new Random();
		for(int i = 0; i < length; i++) {
			sb.append(chars[random.nextInt(chars.length)]);
		}
		return sb.toString();
	}

	/** Encodes raw bytes to a Base64 String. */
	private static String base64Encode(byte[] bytes) {
	  return new String(Base64.encode(bytes, Base64.DEFAULT));
	}

	/** Decodes a Base64 encoded String to its raw bytes. */
	private static byte[] base64Decode(String name) {
	  return Base64.decode(name, Base64.DEFAULT);
	}

	/**
	 * Byte i is XORed with key[i % key.length], so the key repeats over the input. An empty key
	 * makes the modulo throw ArithmeticException; an empty input returns an empty array.
	 */
	private static byte[] xorWithKey(byte[] bytes, byte[] key) {
	  byte[] out = new byte[bytes.length];
	  for (int i = 0; i < bytes.length; i++) {
	    out[i] = (byte) (bytes[i] ^ key[i % key.length]);
	  }
	  return out;
	}
	
	/**
	 * XORs the default-charset bytes of data with the key, then Base64-encodes with line breaks;
	 * decodeXOR undoes these steps in reverse order, so the same key restores the text.
	 */
	public static String encodeXOR(String data, String key) {
		return new String(Base64.encode(xorWithKey(data.getBytes(), key.getBytes()), Base64.DEFAULT));
	}

	public static String decodeXOR(String data, String key) {
		return new String(xorWithKey(base64Decode(data), key.getBytes()));
	}
	
    /**
     * Returns only the mutability flag, to be ORed into other PendingIntent flags: API 31 and up
     * gives FLAG_MUTABLE or FLAG_IMMUTABLE; on 23 to 30, which have no FLAG_MUTABLE, mutable gives
     * 0; below 23 the result is always 0.
     */
    public static int getPendingIntentMutabilityFlag(boolean mutable) {
        int flags = 0;
        if (Build.VERSION.SDK_INT >= 31) {
            flags |= mutable ? PendingIntent.FLAG_MUTABLE : PendingIntent.FLAG_IMMUTABLE;
        } else if (Build.VERSION.SDK_INT >= 23) {
            flags |= mutable ? 0 : PendingIntent.FLAG_IMMUTABLE;
        }

        return flags;
    }
}
