package com.mobile.bizo.common;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.List;

public class NetHelper {
    public static boolean isOnline(Context context) {
        return isOnline(context, false);
    }

    /**
     * With precisionCheck the network must be connected; without it, "connecting" also counts. No
     * active network gives false.
     */
    public static boolean isOnline(Context context, boolean precisionCheck) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        if (info != null) {
            return precisionCheck ? info.isConnected() : info.isConnectedOrConnecting();
        }
        return false;
    }

    public static boolean showPage(Context context, String pageUrl) {
        Uri webpage = Uri.parse(pageUrl);
        Intent intent = new Intent(Intent.ACTION_VIEW, webpage);

        // Starts only if some activity resolves the URL. Also returns false when the start is
        // refused with SecurityException.
        List<ResolveInfo> resolved = context.getPackageManager().queryIntentActivities(intent, 0);
        if (resolved.size() > 0) {
            try {
                context.startActivity(intent);
                return true;
            } catch (SecurityException e) {
                Log.e("NetHelper", "showPage exception", e);
            }
        }

        return false;
    }

    public static String getOpenFacebookAddress(Context context, String title) {
        try {
            // getPackageInfo throws when the app is not installed, which selects the web address.
            context.getPackageManager().getPackageInfo("com.facebook.katana", 0);
            return "fb://page/" + title;
        } catch (Exception e) {
            return "https://www.facebook.com/" + title;
        }
    }

    public static String getOpenInstagramProfileAddress(Context context, String profileName) {
        try {
            context.getPackageManager().getPackageInfo("com.instagram.android", 0);
            return "https://instagram.com/_u/" + profileName;
        } catch (Exception e) {
            return "https://instagram.com/" + profileName;
        }
    }

    public static String connectForAnswer(String url) throws IOException {
        // The default of 5000 ms applies to both connect and read.
        return connectForAnswer(url, 5000);
    }

    public static String connectForAnswer(String url, int timeout) throws IOException {
        StringBuffer answer = new StringBuffer();
        BufferedReader br = null;
        try {
            URL server = new URL(url);
            URLConnection conn = server.openConnection();
            conn.setConnectTimeout(timeout);
            conn.setReadTimeout(timeout);
            conn.connect();

            br = new BufferedReader(new InputStreamReader(conn.getInputStream()));
            String str = "";
            boolean afterFirstLine = false;
            // Lines are joined with "\n" between them and none at the end, so "\r\n" endings come
            // back as "\n".
            while ((str = br.readLine()) != null) {
                // Jesli to nie pierwsza linia dopisujemy \n
                if (afterFirstLine) {
                    answer.append("\n");
                } else {
                    afterFirstLine = true;
                }

                answer.append(str);
            }
        } finally {
            try {
                // br is still null if the connection failed. That error is swallowed so the
                // original IOException propagates.
                br.close();
            } catch (Throwable t) {
            }
        }

        return answer.toString();
    }

    /**
     * Downloads a file from a @param uri to @param file path. If @param file is a directory then 
     * falls back to default file name. Returns a file where downloaded data is saved.
     */
    public static File download(Context context, Uri uri, File file) throws IOException {
        return download(context, uri, file, null);
    }

    /**
     * Downloads a file from a @param uri to @param file path. If @param file is a directory then 
     * falls back to default file name. Returns a file where downloaded data is saved.
     */
    public static File download(Context context, Uri uri, File file, DownloadCancelListener cancelListener) throws IOException {
        return download(context, uri, file, cancelListener, null);
    }

    /**
     * Downloads a file from a @param uri to @param file path. If @param file is a directory then 
     * falls back to default file name. Returns a file where downloaded data is saved.
     */
    public static File download(Context context, Uri uri, File file, DownloadCancelListener cancelListener, DownloadProgressCallback progressCallback) throws IOException {
        File outputFile = file;
        // A directory target takes its file name from the URI's last path segment.
        if (file.isDirectory()) {
            // fall back to default file name
            outputFile = new File(file, uri.getLastPathSegment());
        }

        InputStream input = null;
        OutputStream output = null;
        try {
            URL url = new URL(uri.toString());

            URLConnection connection = url.openConnection();
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(5000);
            
            connection.connect();
            // getting file length
            long fileLength = connection.getContentLength();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                fileLength = connection.getContentLengthLong();
            } else if (fileLength == -1) {
                // Lie to callee about file length if we are not able to get it
                fileLength = Integer.MAX_VALUE;
            }

            // input stream to read file - with 8k buffer
            input = new BufferedInputStream(connection.getInputStream());
            // Output stream to write file
            output = new FileOutputStream(outputFile);

            byte data[] = new byte[10240];
            long total = 0;
            int count;
            while ((count = input.read(data)) != -1) {
                // Call progressCallback before downloading new chunk
                if(progressCallback != null) {
                    progressCallback.onProgress(uri, file, total, fileLength);
                }

                total += count;
                // writing data to file
                output.write(data, 0, count);

                // The size is capped at Integer.MAX_VALUE to fit the int parameter. Cancelling
                // throws, which deletes the partial file below.
                if (cancelListener != null && cancelListener.cancel(uri, file, (int) Math.min(Integer.MAX_VALUE, total))) {
                    throw new IOException("Downloading cancelled");
                }
            }

            // Send final progress callback
            if(progressCallback != null) {
                progressCallback.onProgress(uri, file, total, fileLength);
            }

            // flushing output
            output.flush();
            return outputFile;
        } catch (Throwable t) {
            // Any failure, including cancellation, deletes the partial output before rethrowing.
            outputFile.delete();
            throw t;
        } finally {
            try {
                // Either stream may still be null here; close errors are ignored.
                input.close();
            } catch (Throwable t) {
            }

            try {
                output.close();
            } catch (Throwable t) {
            }
        }
    }
    
    /**
     * Return true to abort. It is checked after each chunk has been written.
     */
    public interface DownloadCancelListener {
        boolean cancel(Uri downloadedUri, File file, int downloadedSize);
    }

    public interface DownloadProgressCallback {
        /**
         * totalSize can be -1, or Integer.MAX_VALUE below Android N, when the server gives no
         * length.
         */
        void onProgress(Uri downloadedUri, File file, long downloadedSize, long totalSize);
    }
}
