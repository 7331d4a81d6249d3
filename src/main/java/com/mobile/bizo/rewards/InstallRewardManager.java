/*
 * Sends the user to the store page of a target app as a reward task and then watches for that app
 * to appear on the device. The target, a package name plus a reward id, is either passed in or
 * parsed from a remote config value, which is read at once and again after a fetch. startInstall
 * opens the store listing and starts a main-thread loop that rechecks every 500 ms until the
 * package is installed. When it is, the loop calls onFailure with a null exception and clears the
 * in-progress flag. pause, resume, release, saveState and restore tie that loop and flag to the
 * host's lifecycle.
 */
package com.mobile.bizo.rewards;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.text.TextUtils;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.mobile.bizo.common.Util;

import java.io.Serializable;

public class InstallRewardManager {
    protected Context context;
    protected RewardTarget target;
    /**
     * Receives errors as onFailure(exception) and install completion as onFailure(null); it may be
     * null, and every call site checks for that.
     */
    protected InstallCallback callback;
    protected String configKey;

    protected Handler handler;
    /**
     * Set just before the store is opened, and cleared when the launch fails or the package is
     * detected; the polling loop keeps going only while it is true, and it is the only state kept
     * by Save.
     */
    protected boolean installationInited;

    public interface InstallCallback {
        void onFailure(Exception exception);
    }

    public InstallRewardManager(Context context, String configKey, InstallCallback callback) {
        this.context = context;
        this.configKey = configKey;
        this.callback = callback;

        fetchConfig();
    }

    public InstallRewardManager(Context context, RewardTarget target, InstallCallback callback) {
        this.context = context;
        this.target = target;
        this.callback = callback;
    }

    /**
     * Returns null when the config string is empty or has no usable package part, as
     * RewardTarget.parse decides.
     */
    protected RewardTarget fetchTarget(String key) {
        String config = FirebaseRemoteConfig.getInstance().getString(key);
        return RewardTarget.parse(config);
    }

    public String getRewardId() {
        return target != null ? target.rewardId : null;
    }

    public void startInstall() {
        // With no target, or with its package already installed, the failure goes to the callback
        // instead of being thrown.
        if (!canInstall()) {
            if (callback != null) {
                callback.onFailure(new RuntimeException("Installation not possible"));
            }
            return;
        }

        // Set before the activity starts so that the first check, which startPolling posts right
        // away, sees an install in progress.
        installationInited = true;

        Uri uri = Uri.parse("market://details?id=" + target.packageName);
        Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
        try {
            context.startActivity(goToMarket);
            startPolling();
        } catch (ActivityNotFoundException exception) {
            // No activity handled the market URI, so the flag is undone, which keeps isInstalling
            // false, and the exception is reported.
            installationInited = false;
            if (callback != null) {
                callback.onFailure(exception);
            }
        }
    }

    public boolean isInstalling() {
        return installationInited;
    }

    public boolean canInstall() {
        return target != null && !Util.isAppInstalled(context, target.packageName);
    }

    /**
     * The context is dropped here, so resume, restore and startInstall must not be called
     * afterwards, because startPolling reads the context.
     */
    public void release() {
        stopPolling();
        context = null;
        handler = null;
        callback = null;
    }

    public void resume() {
        startPolling();
    }

    public void pause() {
        stopPolling();
    }

    /**
     * A null save is ignored; otherwise polling restarts, and it continues only if the saved flag
     * was true and a target is set.
     */
    public void restore(Save save) {
        if (save != null) {
            installationInited = save.installationInited;
            startPolling();
        }
    }

    public Save saveState() {
        return new Save(installationInited);
    }

    /**
     * Each call creates a new main-looper Handler and posts one check immediately.
     */
    protected void startPolling() {
        handler = new Handler(context.getMainLooper());
        Runnable r = new Runnable() {
            @Override
            public void run() {
                RewardTarget target = InstallRewardManager.this.target;
                // With no target or no install in progress, the runnable returns without
                // reposting, which ends the loop.
                if (target != null && installationInited) {
                    if (Util.isAppInstalled(context, target.packageName)) {
                        if (callback != null) {
                            // Success is reported as onFailure with a null exception, and the flag
                            // is then cleared so that later checks stop.
                            callback.onFailure(null);
                        }

                        installationInited = false;
                    } else {
                        // Rechecks after 500 ms until the package shows up or pause/release
                        // removes the pending post.
                        handler.postDelayed(this, 500);
                    }
                }
            }
        };

        handler.post(r);
    }

    protected void stopPolling() {
        if (handler != null) {
            // Passing null removes every pending post on this handler, including the delayed
            // recheck.
            handler.removeCallbacksAndMessages(null);
        }
    }

    public void fetchConfig() {
        if (!TextUtils.isEmpty(configKey)) {
            // The cached value is read at once so target is usable immediately. It is read again
            // once the task returned by fetchAndActivate() completes, whether that task succeeded or not.
            target = fetchTarget(configKey);
            FirebaseRemoteConfig.getInstance().fetchAndActivate().addOnCompleteListener(new OnCompleteListener<Boolean>() {
                @Override
                public void onComplete(Task<Boolean> task) {
                    target = fetchTarget(configKey);
                }
            });
        }
    }

    /**
     * Holds only the in-progress flag; the target is not saved and has to come from the
     * constructor again.
     */
    public static class Save implements Serializable {
        public final boolean installationInited;

        public Save(boolean installationInited) {
            this.installationInited = installationInited;
        }
    }
}
