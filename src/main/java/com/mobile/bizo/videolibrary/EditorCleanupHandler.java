/*
 * Keeps a timed alarm alive while an editor process runs. Each MSG_CLEANUP on the main looper
 * re-arms an alarm that will start EditorCleanService with the editor's pid 3.5 seconds later,
 * then queues itself again after one second. As long as the main thread keeps handling messages,
 * the alarm is pushed back before it can fire; if the loop stops, the last alarm fires and the
 * service runs. scheduleCleanup starts the cycle, and cancelCleanup stops both the message loop
 * and the pending alarm.
 */
package com.mobile.bizo.videolibrary;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.mobile.bizo.common.Util;

public class EditorCleanupHandler extends Handler {
    private static final int MSG_CLEANUP = 0;
    //interval between alarm refreshes
    private static final long CHECK_INTERVAL_MS = 1000;
    //the alarm fires 3500ms after the last refresh
    private static final long ALARM_DELAY_MS = CHECK_INTERVAL_MS + 2500;

    protected Context context;
    protected int editorPid;

    public EditorCleanupHandler(Context context, int editorPid) {
        // Bound to the main looper, so the refresh loop runs on the main thread whichever thread
        // creates the handler.
        super(Looper.getMainLooper());
        this.context = context;
        this.editorPid = editorPid; 
    }

    protected PendingIntent createCleanupIntent(Context context) {
        Intent intent = new Intent(context, EditorCleanService.class);
        intent.putExtra("editorPid", editorPid);
        // The fixed request code and target let cancel match the PendingIntent that handleMessage
        // sets; FLAG_UPDATE_CURRENT refreshes the pid extra on an existing intent.
        return PendingIntent.getService(context, 78523, intent, PendingIntent.FLAG_UPDATE_CURRENT | Util.getPendingIntentMutabilityFlag(false));
    }
    
    public void scheduleCleanup() {
        // Clears any earlier loop first, so repeated calls don't run two refresh chains.
        cancelCleanup();
        
        //call first cleanup check
        sendEmptyMessage(MSG_CLEANUP);
    }
    
    public void cancelCleanup() {
        removeMessages(MSG_CLEANUP);
        
        //remove alarm
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        am.cancel(createCleanupIntent(context));
    }
    
    @Override
    public void handleMessage(Message msg) {
        if(msg.what != MSG_CLEANUP)
            return;
        
        //reset alarm...
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // set replaces an earlier alarm with the same PendingIntent, so each refresh moves the
        // single deadline rather than adding another alarm.
        am.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + ALARM_DELAY_MS, createCleanupIntent(context));
        
        //check for cleanup again in CHECK_INTERVAL_MS
        sendEmptyMessageDelayed(MSG_CLEANUP, CHECK_INTERVAL_MS);
    }
}
