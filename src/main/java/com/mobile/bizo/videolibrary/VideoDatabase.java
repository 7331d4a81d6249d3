/*
 * Manages the local SQLite store of video metadata, which ships prebuilt as videos.db in the
 * assets instead of being built by SQL here, so onCreate and onUpgrade do nothing. updateDatabase
 * reads the schema version from the Global table. It then keeps the file, migrates it by saving
 * rows and the last-update stamp before overwriting it with the asset copy, or replaces it
 * outright. After that it opens the connection field that every query and update method uses, so
 * it must run before them. The public query and write methods are synchronized on the instance and
 * share that one connection.
 */
package com.mobile.bizo.videolibrary;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import com.mobile.bizo.common.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class VideoDatabase extends SQLiteOpenHelper {
    private static final String databaseName = "videos.db";
    private static final int databaseVersion = 3;
    
    private final Context context;
    /**
     * Stays null until ensureDatabaseOpen runs, so a query before updateDatabase throws a
     * NullPointerException.
     */
    private SQLiteDatabase database;
    
    private static String databasePath;
    
    private static final int copyBufferSize = 10240;
    
    public VideoDatabase(Context context) {
        // The helper version is fixed at 1 and never compared to databaseVersion; schema changes
        // are detected through Global.DBVersion instead.
        super(context, databaseName, null, 1);
        this.context = context;
        databasePath = getDatabaseFilePath(context);
    }
    
    private void copyDatabaseFromAssets(String destPath) throws IOException {
        InputStream inputStream = null;
        OutputStream outputStream = null;
        
        try {
            // Open the db
            getReadableDatabase();
            
            // Opening the helper database first makes SQLiteOpenHelper create the file and its
            // directory, so FileOutputStream can write to destPath; the created file is then
            // overwritten.
            inputStream = context.getAssets().open(databaseName);
            outputStream = new FileOutputStream(destPath);
            // Transfer bytes from the input file to the output file
            byte[] buffer = new byte[copyBufferSize];
            
            int length;
            // FileOutputStream truncated any existing file, so after this loop the file holds
            // exactly the asset's bytes.
            while ((length = inputStream.read(buffer)) > 0) {
                outputStream.write(buffer, 0, length);
            }
            outputStream.flush();
        } finally {
            // Close the streams
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                }
            }
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (IOException e) {
                }
            }
        }
    }
    
    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
    }
    
    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int i, int i2) {
    }
    
    public static String getDatabaseFilePath(Context context) {
        return context.getDatabasePath(databaseName).getAbsolutePath();
    }
    
    private boolean ensureDatabaseOpen() {
        // Reuses an open connection; otherwise opens databasePath read-write, and openDatabase
        // throws SQLiteException if that fails.
        if (isDatabaseOpen()) return true;
        
        database = SQLiteDatabase.openDatabase(databasePath, null, SQLiteDatabase.OPEN_READWRITE);
        return database != null;
    }
    
    private Integer readDatabaseVersion() {
        File file = context.getDatabasePath(databaseName);
        // Returns null, which updateDatabase treats as an old database, when the file is missing,
        // cannot be opened, or has no readable Global table.
        if (!file.exists()) return null;
        
        SQLiteDatabase tempDatabase = null;
        try {
            // A separate short-lived connection, closed in the finally block, so the check leaves
            // no handle on a file that may be overwritten next.
            tempDatabase = SQLiteDatabase.openDatabase(databasePath, null, SQLiteDatabase.OPEN_READWRITE);
        } catch (SQLiteException ex) {
            return null;
        }
        
        Integer result = null;
        Cursor versionCursor = null;
        try {
            versionCursor = tempDatabase.rawQuery("SELECT * FROM Global", null);
            
            versionCursor.moveToFirst();
            result = versionCursor.getInt(versionCursor.getColumnIndex("DBVersion"));
            
        } catch (SQLiteException exc) {
            Log.e("UsersContentDB", "old version exc", exc);
            result = null;
        } finally {
            if (versionCursor != null) {
                versionCursor.close();
            }
            tempDatabase.close();
        }
        
        return result;
    }
    
    @Override
    public void onConfigure(SQLiteDatabase db) {
        super.onConfigure(db);
        // Applies to connections opened through the helper, such as getReadableDatabase; with
        // write-ahead logging off their data lives in the main file, with no -wal side file next
        // to the one the asset copy overwrites.
        db.disableWriteAheadLogging();
    }
    
    public synchronized void setLastUpdate(String data) {
        // No WHERE clause, so every Global row gets the new value.
        String updateText = "UPDATE Global SET LastUpdate=?";
        
        String[] args = new String[] {
            data
        };
        database.execSQL(updateText, args);
    }
    
    public synchronized String getLastUpdate() {
        Cursor cursor = database.rawQuery("SELECT LastUpdate FROM Global", null);
        
        // Returns the first row's value, or null when Global is empty or the column holds NULL.
        if (cursor.moveToFirst()) {
            String update = cursor.getString(cursor.getColumnIndex("LastUpdate"));
            cursor.close();
            return update;
        } else {
            cursor.close();
            return null;
        }
    }
    
    @Override
    public synchronized void close() {
        // Closes this class's own connection first, then any connection the helper opened, such as
        // the one from copyDatabaseFromAssets.
        if (isDatabaseOpen()) database.close();
        super.close();
    }
    
    /**
     * Each integer flag column becomes true only when greater than zero, so NULL, which getInt
     * reads as 0, gives false.
     */
    protected synchronized List<VideoInfo> queryVideos(String query, String[] args) {
        
        Cursor queryRes = database.rawQuery(query, args);
        
        List<VideoInfo> result = new ArrayList<VideoInfo>(queryRes.getCount());
        
        queryRes.moveToFirst();
        for (int i = 0; i < queryRes.getCount(); i++) {
            boolean trick = false;
            // Trick is optional: getColumnIndex returns -1 when the result has no such column, and
            // trick then stays false.
            int trickIndex = queryRes.getColumnIndex("Trick");
            if (trickIndex >= 0) {
                int trickValue = queryRes.getInt(trickIndex);
                trick = trickValue > 0;
            }
            
            VideoInfo model = new VideoInfo(queryRes.getString(queryRes.getColumnIndex("VideoId")),
                    queryRes.getString(queryRes.getColumnIndex("ChannelId")), queryRes.getString(queryRes.getColumnIndex("Title")),
                    queryRes.getString(queryRes.getColumnIndex("ThumbLink")), queryRes.getInt(queryRes.getColumnIndex("LikesCount")),
                    queryRes.getInt(queryRes.getColumnIndex("Important")) > 0, queryRes.getString(queryRes.getColumnIndex("PublishDatetime")),
                    queryRes.getInt(queryRes.getColumnIndex("Blocked")) > 0, queryRes.getInt(queryRes.getColumnIndex("Reported")) > 0,
                    queryRes.getInt(queryRes.getColumnIndex("ReportSended")) > 0, queryRes.getInt(queryRes.getColumnIndex("Liked")) > 0,
                    queryRes.getInt(queryRes.getColumnIndex("LikeSended")) > 0, queryRes.getInt(queryRes.getColumnIndex("Deleted")) > 0,
                    queryRes.getInt(queryRes.getColumnIndex("Paid")) > 0, trick);
            result.add(model);
            queryRes.moveToNext();
        }
        
        queryRes.close();
        return result;
    }
    
    /**
     * All rows go in one transaction: if any insert throws, endTransaction rolls everything back
     * and the exception propagates, so the method returns true or throws, never false.
     */
    public synchronized boolean insertVideos(List<VideoInfo> videos) {
        boolean successful = false;
        
        database.beginTransaction();
        try {
            for (VideoInfo video : videos) {
                // The four subselects are evaluated before the write and carry over the stored
                // Reported, ReportSended, Liked and LikeSended of the row with the same VideoId;
                // for an unknown VideoId they yield NULL, which later reads treat as false.
                String insertText = "INSERT OR REPLACE INTO Videos (VideoId, ChannelId, Title, ThumbLink, LikesCount, Important, PublishDatetime, Blocked, "
                        + "Reported, ReportSended, Liked, LikeSended, Deleted, Paid, Trick) VALUES (?,?,?,?,?,?,?,?,(SELECT Reported FROM Videos WHERE VideoId=?),"
                        + "(SELECT ReportSended FROM Videos WHERE VideoId=?),(SELECT Liked FROM Videos WHERE VideoId=?),"
                        + "(SELECT LikeSended FROM Videos WHERE VideoId=?),?, ?, ?)";
                
                // Arguments follow placeholder order: eight column values, the VideoId four times
                // for the subselects, then Deleted, Paid and Trick; isFeatured fills Important,
                // isMarked fills Paid, and booleans go in as 1 or 0.
                String[] args = new String[] {
                        video.getPath(), video.getChannelId(), video.getTitle(), video.getThumbLink(), String.valueOf(video.getLikesCount()),
                        String.valueOf(video.isFeatured() ? 1 : 0), video.getPublishDatetime(), String.valueOf(video.isBlocked() ? 1 : 0), video.getPath(),
                        video.getPath(), video.getPath(), video.getPath(), String.valueOf(video.isDeleted() ? 1 : 0),
                        String.valueOf(video.isMarked() ? 1 : 0), String.valueOf(video.isTrick() ? 1 : 0)
                };
                
                database.execSQL(insertText, args);
            }
            
            successful = true;
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
        
        return successful;
    }
    
    protected boolean readFlag(String flagRow, String vidId) throws SQLiteException {
        // The column name is spliced into the SQL text because placeholders cannot bind
        // identifiers; this class passes only literal column names.
        String query = "SELECT " + flagRow + " FROM Videos WHERE VideoId=?";
        
        SQLiteDatabase db = database;
        
        String[] args = new String[] {
            String.valueOf(vidId)
        };
        
        Cursor cursor = db.rawQuery(query, args);
        
        boolean moved = cursor.moveToFirst();
        if (!moved) {
            cursor.close();
            // A missing VideoId raises SQLiteException instead of returning false.
            throw new SQLiteException("Is " + flagRow + " enabled: VideoId=" + vidId + " not found in db");
        }
        
        int isFlagIndex = cursor.getColumnIndex(flagRow);
        // Only a stored value of exactly 1 counts as set; NULL reads as 0.
        boolean isFlagOn = cursor.getInt(isFlagIndex) == 1;
        cursor.close();
        
        return isFlagOn;
    }
    
    /**
     * An unknown VideoId changes nothing and raises no error.
     */
    protected void updateBooleanColumn(String columnName, String vidId, boolean value) throws RuntimeException {
        String query = "UPDATE Videos SET " + columnName + "=? WHERE VideoId=?";
        
        SQLiteDatabase db = database;
        
        String[] args = new String[] {
                String.valueOf(value ? 1 : 0), String.valueOf(vidId)
        };
        db.execSQL(query, args);
    }
    
    public synchronized void setReported(String vidId, boolean reported) {
        updateBooleanColumn("Reported", vidId, reported);
    }
    
    public synchronized void setReportSended(String vidId, boolean send) {
        updateBooleanColumn("ReportSended", vidId, send);
    }
    
    public synchronized boolean isReported(String vidId) {
        return readFlag("Reported", vidId);
    }
    
    public synchronized boolean isReportSended(String vidId) {
        return readFlag("ReportSended", vidId);
    }
    
    public synchronized List<VideoInfo> getUnsentReports() {
        // A NULL ReportSended does not match =0, so such rows are left out.
        String where = "Reported=? AND ReportSended=?";
        
        String query = "SELECT * FROM Videos WHERE " + where;
        
        String[] args = new String[] {
                String.valueOf(1), String.valueOf(0)
        };
        
        return queryVideos(query, args);
    }
    
    /**
     * The two booleans are upper bounds for Blocked and Deleted: false allows only 0, true also
     * allows 1; e.g. (false, false) counts rows with Important=1, Blocked=0 and Deleted=0.
     */
    public synchronized int countImportantVideos(boolean true_, boolean false_) {
        String where = "Important=? AND Blocked<=? AND Deleted<=?";
        
        String query = "SELECT Count(*) as impVidsCount FROM Videos WHERE " + where;
        
        String[] args = new String[] {
                String.valueOf(1), String.valueOf(true_ ? 1 : 0), String.valueOf(false_ ? 1 : 0)
        };
        
        int result = 0;
        Cursor queryRes = database.rawQuery(query, args);
        if (queryRes.moveToFirst()) {
            result = queryRes.getInt(queryRes.getColumnIndex("impVidsCount"));
        }
        queryRes.close();
        return result;
    }
    
    public synchronized List<VideoInfo> getImportantVideos(boolean true_, boolean false_) {
        String where = "Important=1 AND Blocked<=? AND Deleted<=?";
        
        String query = "SELECT * FROM Videos WHERE " + where;
        
        String[] args = new String[] {
                String.valueOf(true_ ? 1 : 0), String.valueOf(false_ ? 1 : 0)
        };
        
        return queryVideos(query, args);
    }
    
    public synchronized List<VideoInfo> getVisibleVideos(boolean true_, boolean false_) {
        String where = "Blocked<=? AND Deleted<=?";
        String query = "SELECT * FROM Videos WHERE " + where;
        
        String[] args = new String[] {
                String.valueOf(true_ ? 1 : 0), String.valueOf(false_ ? 1 : 0)
        };
        
        return queryVideos(query, args);
    }
    
    public boolean isDatabaseOpen() {
        return database != null && database.isOpen();
    }
    
    public synchronized boolean isLiked(String vidId) {
        return readFlag("Liked", vidId);
    }
    
    public synchronized boolean isLikeSended(String vidId) {
        return readFlag("LikeSended", vidId);
    }
    
    public synchronized List<VideoInfo> getUnsentLikes() {
        String where = "Liked=? AND LikeSended=?";
        
        String query = "SELECT * FROM Videos WHERE " + where;
        
        String[] args = new String[] {
                String.valueOf(1), String.valueOf(0)
        };
        
        return queryVideos(query, args);
    }
    
    public synchronized void setLiked(String vidId, boolean liked) {
        updateBooleanColumn("Liked", vidId, liked);
    }
    
    public synchronized void setLikeSended(String vidId, boolean send) {
        updateBooleanColumn("LikeSended", vidId, send);
    }
    
    public synchronized void incrementLikesCount(String vidId) {
        // Incremented in SQL, with no read-modify-write; an unknown VideoId updates nothing.
        String updateText = "UPDATE Videos SET LikesCount=LikesCount+1 WHERE VideoId=?";
        
        String[] args = new String[] {
            vidId
        };
        database.execSQL(updateText, args);
    }
    
    public synchronized void updateDatabase() throws IOException {
        // No readable version replaces the file with the asset copy, a version below
        // databaseVersion migrates, and anything else keeps the file; every path ends by opening
        // the database.
        Integer version = readDatabaseVersion();
        boolean oldDatabase = version == null;
        boolean outdatedVersion = version != null && version < databaseVersion;
        
        if (outdatedVersion) {
            // Backup old data and create new table
            try {
                boolean isOpen = ensureDatabaseOpen();
                if (!isOpen) throw new RuntimeException("Old db not opened");
                
                // Passing true for both flags allows Blocked and Deleted up to 1, so rows with 0/1
                // flags are all saved.
                List<VideoInfo> data = getVisibleVideos(true, true);
                
                String lastUpdate = getLastUpdate();
                
                // Drops both connections so none points at the file about to be overwritten.
                close();
                
                copyDatabaseFromAssets(databasePath);
                
                // The saved rows go back through insertVideos, whose subselects take the four
                // local flags from the freshly copied file, not from the saved data.
                isOpen = ensureDatabaseOpen();
                
                if (!isOpen) throw new RuntimeException("New db not opened");
                
                // Import old data to new table
                insertVideos(data);
                
                setLastUpdate(lastUpdate);
            } catch (Throwable e) {
                Log.w("UsersContentDB", "Update failed", e);
                // Any failure during migration falls back to a plain asset copy, and the saved
                // rows are dropped.
                oldDatabase = true;
            } finally {
                close();
            }
        }
        
        if (oldDatabase) {
            // Replace db with newest database
            copyDatabaseFromAssets(databasePath);
        }
        
        ensureDatabaseOpen();
    }
}
