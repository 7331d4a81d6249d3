/*
 * Static helpers that read device facts: total RAM through ActivityManager, this process's heap
 * limit, the CPU core count from sysfs, the screen size with the long side first, and the free
 * bytes on a filesystem path.
 */
package com.mobile.bizo.videolibrary;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Point;
import android.os.StatFs;

import java.io.File;
import java.io.FileFilter;
import java.util.regex.Pattern;

public class DeviceUtils {
    public static boolean isAvailable()
    {
        return true;
    }
	
	public static long getTotalMemory(Context context)
	{
	    ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
	    ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
	    am.getMemoryInfo(mi);
	    // totalMem is the device's total RAM in bytes, not the memory available to this app.
	    return mi.totalMem;
	}
	
	/**
	 * The largest heap this process may grow to, in bytes.
	 */
	public static long getMaxHeapSize()
	{
	    return Runtime.getRuntime().maxMemory();
	}
	
	public static int getCpuCoreCount()
	{
	    class CpuDirFilter implements FileFilter
	    {
	        @Override
	        public boolean accept(File pathname)
	        {
	            // Matches entries such as cpu0 or cpu7 but not cpufreq or cpuidle, which sit in
	            // the same directory.
	            return Pattern.matches("cpu[0-9]+", pathname.getName());
	        }
	    }

	    try
	    {
	        File dir = new File("/sys/devices/system/cpu/");
	        File[] files = dir.listFiles(new CpuDirFilter());
	        // listFiles returns null if the directory can't be read; the resulting
	        // NullPointerException is caught and the method returns -1.
	        return files.length;
	    }
	    catch(Exception e)
	    {
	        return -1;
	    }
	}
	
	/**
	 * Returns the screen size with the longer side as x.
	 */
	public static Point getScreenSize(Context context)
	{
		int screenWidth = context.getResources().getDisplayMetrics().widthPixels;
		int screenHeight = context.getResources().getDisplayMetrics().heightPixels;
		
		// A 1080x2340 portrait display gives (2340, 1080), the same result as in landscape.
		return new Point(Math.max(screenWidth, screenHeight), Math.min(screenWidth, screenHeight));
	}
	
	/**
	 * Requires API 18 or newer.
	 */
	@SuppressLint("NewApi")
	public static long getAvailableBytes3(File path) {
	    // Free bytes that this app can use on the filesystem holding the path.
	    StatFs stat = new StatFs(path.getPath());
	    return stat.getAvailableBytes();
	}
}
