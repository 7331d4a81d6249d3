/*
 * Implements an invite loop over Firebase Dynamic Links and Cloud Messaging, keeping its state in
 * a private SharedPreferences file. The inviting device builds a short link whose query carries
 * its own messaging token and shares it through createShareIntent. On the invited device,
 * parseLink reads that token from the incoming link, records the invitation and the sender token,
 * and sends a confirmation request to a server on a background thread. When a device later gets a
 * message with invitationUsed set to yes, handleUsedMessage records the confirmation once and
 * shows a notification. The device's own token is loaded from preferences at construction and
 * refreshed asynchronously.
 */
package com.mobile.bizo.social;


import android.app.AlertDialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.dynamiclinks.DynamicLink;
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks;
import com.google.firebase.dynamiclinks.PendingDynamicLinkData;
import com.google.firebase.dynamiclinks.ShortDynamicLink;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.RemoteMessage;
import com.mobile.bizo.common.AppLibraryApp;
import com.mobile.bizo.common.HashHelper;
import com.mobile.bizo.common.Log;
import com.mobile.bizo.common.NetHelper;
import com.mobile.bizo.common.Util;

import org.acra.ACRA;

/**
 * FCM invites implementation.
 */
public class InvitesHelper {
    protected static final String QUERY_PARAM = "invitedbyfcm";

    protected static final String PREFS_NAME = "InvitesPreferences";
    protected static final String PREF_INVITATION_RECEIVED = "invitationReceived";
    /**
     * Flags are stored as this fixed int instead of a boolean; any other stored value, including
     * the default 0, reads as not received.
     */
    protected static final int RECEIVED_MARKER = 239101417;

    protected static final String PREF_CONFIRMATION_RECEIVED = "invitationUsedConfirmationReceived";
    protected static final int CONFIRMED_MARKER = 539103418;

    protected static final String PREF_SENDER_TOKEN = "invitationSenderFCMToken";

    protected static final String PAYLOAD_USED_KEY = "invitationUsed";
    protected static final String YES_VALUE = "yes";


    protected static final String PREF_FCM_TOKEN = "fcmTokenSave";

    /**
     * Token of this device. It is null until loaded or fetched, and a failed refresh resets it to
     * null, which makes isInvitedByFcm false.
     */
    protected String fcmToken;

    /**
     * The token from preferences is usable at once; the refresh replaces it later, from a Firebase
     * callback.
     */
    public InvitesHelper(Context context) {
        // Restore token for later use
        fcmToken = loadFcmToken(context);

        // Refresh token
        refreshFcmToken(context);
    }

    /**
     * When FirebaseMessaging throws IllegalStateException, the error is logged and the current
     * token is kept. On success the new token is saved; on failure the field becomes null, but the
     * stored value stays.
     */
    public void refreshFcmToken(final Context context) {
        try {
            FirebaseMessaging.getInstance().getToken().addOnCompleteListener(new OnCompleteListener<String>() {
                @Override
                public void onComplete(Task<String> task) {
                    if (task.isSuccessful()) {
                        fcmToken = task.getResult();
                        // Save token for later use
                        saveFcmToken(context, fcmToken);
                    } else {
                        fcmToken = null;
                        Log.e("InvitesHelper", "updateFCMToken failed", task.getException());
                    }
                }
            });
        } catch (IllegalStateException e) {
            Log.e("InvitesHelper", "updateFCMToken failed", e);
        }
    }

    public void createInviteLink(final String baseUrl, final String dynamicLinksDomainUriPrefix, String androidPackageName, int androidMinPackageVersionCode, OnCompleteListener<ShortDynamicLink> onCompleteListener) {
        Uri link = Uri.parse(baseUrl);
        Uri.Builder builder = link.buildUpon();

        // Without a token of its own, the device still adds the parameter with an empty value, so
        // every link carries invitedbyfcm.
        String q = isInvitedByFcm() ? fcmToken : "";
        builder.appendQueryParameter(QUERY_PARAM, q);
        link = builder.build();

        DynamicLink.Builder dynamicLinkBuilder = FirebaseDynamicLinks.getInstance().createDynamicLink();
        dynamicLinkBuilder.setLink(link);

        dynamicLinkBuilder.setDomainUriPrefix(dynamicLinksDomainUriPrefix);

        DynamicLink.AndroidParameters.Builder androidDynamicBuilder = new DynamicLink.AndroidParameters.Builder(androidPackageName);
        androidDynamicBuilder.setMinimumVersion(androidMinPackageVersionCode);
        dynamicLinkBuilder.setAndroidParameters(androidDynamicBuilder.build());

        // The long link is assembled locally first; the second builder only asks the service to
        // shorten it, and the listener receives either the short link or the error.
        DynamicLink dynamicLink = dynamicLinkBuilder.buildDynamicLink();
        Uri dynamicLinkUri = dynamicLink.getUri();

        DynamicLink.Builder builder2 = FirebaseDynamicLinks.getInstance().createDynamicLink();
        builder2.setLongLink(dynamicLinkUri);

        builder2.buildShortDynamicLink().addOnCompleteListener(onCompleteListener);
    }

    /**
     * The message is the base text followed by a variant chosen by isInvitedByFcm. The cancel
     * button and a cancel-dismiss both run onCancel, and either runnable may be null.
     */
    public AlertDialog buildInviteDialog(Context context, boolean isInvitedByFcm, final Runnable onConfirm, final Runnable onCancel) {
        String invitationInfo = context.getString(R.string.inviteDialogMessage) + " " + context.getString(isInvitedByFcm ? R.string.inviteDialogMessageInvited : R.string.inviteDialogMessageDefault);

        return new AlertDialog.Builder(context)
                .setTitle(R.string.inviteDialogTitle)
                .setMessage(invitationInfo)
                .setPositiveButton(R.string.inviteDialogConfirm, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (onConfirm != null) {
                            onConfirm.run();
                        }
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (onCancel != null) {
                            onCancel.run();
                        }
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (onCancel != null) {
                            onCancel.run();
                        }
                    }
                })
                .create();
    }

    /**
     * The subject becomes the app name followed by the subject string, and the text becomes the
     * share text, a space, a newline and the link; the send intent is wrapped in a chooser.
     */
    public Intent createShareIntent(Context context, Uri dynamicLinkUri) {
        String appName = Util.getAppName(context);
        appName += " " + context.getString(R.string.inviteShareSubject);

        final String subject = appName;
        String shareUrl = dynamicLinkUri.toString();
        final String text = context.getString(R.string.inviteShareText) + " \n" + shareUrl;

        final Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, text);

        return Intent.createChooser(intent, context.getString(R.string.inviteShareChooserTitle));
    }

    protected String loadFcmToken(Context context) {
        return getPrefs(context).getString(PREF_FCM_TOKEN, null);
    }

    /**
     * Token of the device that invited this one, as saved by parseLink; null if none was recorded.
     */
    public String getSenderToken(Context context) {
        return getPrefs(context).getString(PREF_SENDER_TOKEN, null);
    }


    // Below methods protected for customization if needed

    protected Intent getLaunchIntent(Context context) {
        // PackageManager returns null when the package has no launcher activity.
        return context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
    }

    protected int getNotifyIconRes(Context context) {
        return R.drawable.inviteNotificationIcon;
    }

    protected String getNotifyTitle(Context context) {
        return context.getString(R.string.inviteNotificationTitle);
    }

    protected String getNotifyText(Context context) {
        return context.getString(R.string.inviteNotificationText);
    }

    protected String getInviteUrl() {
        return "https://" + AppLibraryApp.HOMECLOUD_IP + "/cgi/InvitesFCM/message.py";
    }

    protected SharedPreferences getPrefs(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    // Public API
    public boolean handleUsedMessage(Context context, RemoteMessage remoteMessage) {
        // Check if message contains proper payload.
        if (remoteMessage.getData().size() > 0 && YES_VALUE.equalsIgnoreCase(remoteMessage.getData().get(PAYLOAD_USED_KEY))) {
            // Any message with invitationUsed equal to yes, in any letter case, counts as handled,
            // even when the confirmation was recorded earlier and confirmIfNeeded does nothing.
            confirmIfNeeded(context);
            return true;
        } else {
            return false;
        }
    }

    // Public API
    public boolean isInvitedByFcm() {
        // Tells only whether this device's own token is known.
        return fcmToken != null;
    }

    // Public API
    public boolean wasInvitationReceived(Context context) {
        return getPrefs(context).getInt(PREF_INVITATION_RECEIVED, 0) == RECEIVED_MARKER;
    }

    // Public API
    public boolean wasConfirmationReceived(Context context) {
        return getPrefs(context).getInt(PREF_CONFIRMATION_RECEIVED, 0) == CONFIRMED_MARKER;
    }

    // Sends the invitation confirmation for the sender's token to the server.
    protected void sendConfirmation(final Context context, final String senderToken) {
        // The request runs on a new thread so that the network call stays off the calling thread;
        // failures are only logged and reported, and they are neither retried nor returned.
        final String packageName = context.getApplicationInfo().packageName;
        new Thread(new Runnable() {
            @Override
            public void run() {
                String url = InvitesHelper.this.getInviteUrl();
                String secret = "SALT_PLACEHOLDER_1" + packageName + "SALT_PLACEHOLDER_2" + senderToken + "SALT_PLACEHOLDER_3";
                // The hash is MD5 over the package name and the sender token joined with fixed
                // strings, and it is sent alongside both values.
                String hash = HashHelper.calculateMD5(secret);

                Uri uri = Uri.parse(url).buildUpon().appendQueryParameter("package", packageName).appendQueryParameter("token", senderToken).appendQueryParameter("hash", hash).build();

                try {
                    String url1 = uri.toString();
                    String connectResult = NetHelper.connectForAnswer(url1, 15000);
                    // Any reply not starting with "ok" becomes an exception, so it takes the same
                    // log and silent ACRA report path as network errors.
                    if (!connectResult.startsWith("ok")) {
                        throw new RuntimeException("FCM Invitation Error: " + connectResult);
                    }
                } catch (Exception e) {
                    Log.e("InvitesHelper", "fcm send invite confirmation failed", e);
                    ACRA.getErrorReporter().handleSilentException(e);
                }
            }
        }).start();
    }

    protected void confirmIfNeeded(Context context) {
        if (!wasConfirmationReceived(context) && canConfirm(context)) {
            // The flag is written before the notification, so a repeated message shows it only
            // once; canConfirm returns true in this class, so only the stored flag gates this
            // unless a subclass overrides it.
            setConfirmationReceived(context, true);

            showNotification(context, getLaunchIntent(context), getNotifyIconRes(context), getNotifyText(context), getNotifyTitle(context), getNotifyChannelId(context), getNotifyId(context));
        }
    }

    protected boolean canConfirm(Context context) {
        return true;
    }

    //Parse invitation url and send confirmation to server.
    public boolean parseLink(final Context context, Intent intent) {
        try {
            // true means only that the lookup was started, not that a link was found; if the call
            // throws IllegalStateException, the method returns false.
            FirebaseDynamicLinks.getInstance().getDynamicLink(intent).addOnSuccessListener(new OnSuccessListener<PendingDynamicLinkData>() {
                @Override
                public void onSuccess(PendingDynamicLinkData pendingDynamicLinkData) {
                    // Get deep link from result (may be null if no link is found)
                    Uri deepLink = null;

                    if (pendingDynamicLinkData != null) {
                        deepLink = pendingDynamicLinkData.getLink();
                    }

                    // getBooleanQueryParameter treats an absent parameter as false and any value
                    // other than false or 0 as true, so links built with an empty token still
                    // pass.
                    if (deepLink != null && deepLink.getBooleanQueryParameter(QUERY_PARAM, false)) {
                        // extract invitation parameter
                        String senderFcmToken = deepLink.getQueryParameter(QUERY_PARAM);
                        // Links carrying this device's own token are skipped, so opening one's own
                        // invite records nothing.
                        if (senderFcmToken == null || !senderFcmToken.equals(fcmToken)) {
                            // This device was invited by sender and should send confirmation back to him.
                            setInvitationReceived(context, true);
                            saveSenderToken(context, senderFcmToken);
                            // Sent for every matching link that is opened, because the invitation
                            // flag is not checked first.
                            sendConfirmation(context, senderFcmToken);
                        }
                    }
                }
            });
            return true;
        } catch (IllegalStateException e) {
            Log.e("InvitesHelper", "parseLink failed", e);
            return false;
        }
    }

    protected void saveFcmToken(Context context, String fcmToken) {
        // commit writes synchronously, so the value is on disk before the method returns; the
        // other setters below do the same.
        getPrefs(context).edit().putString(PREF_FCM_TOKEN, fcmToken).commit();
    }

    public void setInvitationReceived(Context context, boolean value) {
        // false stores 0, which wasInvitationReceived reads as not received.
        getPrefs(context).edit().putInt(PREF_INVITATION_RECEIVED, value ? RECEIVED_MARKER : 0).commit();
    }

    public void saveSenderToken(Context context, String senderToken) {
        getPrefs(context).edit().putString(PREF_SENDER_TOKEN, senderToken).commit();
    }

    public void setConfirmationReceived(Context context, boolean value) {
        getPrefs(context).edit().putInt(PREF_CONFIRMATION_RECEIVED, value ? CONFIRMED_MARKER : 0).commit();
    }

    public void showNotification(Context context, Intent intent, int iconId, String text, String title, String notificationChannelId, int notificationId) {
        // Turns the launch intent into a launcher-style start that clears any existing task of the
        // app.
        intent.setAction(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

        // The request code is notificationId, and FLAG_UPDATE_CURRENT makes a later call with the
        // same id update the extras of the existing PendingIntent.
        int flags = Util.getPendingIntentMutabilityFlag(true) | PendingIntent.FLAG_UPDATE_CURRENT;
        PendingIntent pi = PendingIntent.getActivity(context, notificationId, intent, flags);

        final int appIconId = context.getApplicationInfo().icon;
        final int sdkVersion = Build.VERSION.SDK_INT;

        // The builder starts without a channel; on API 26 and up the channel is set below, and
        // older versions have no channels.
        NotificationCompat.Builder notifyBuilder = new NotificationCompat.Builder(context, (String) null);

        notifyBuilder.setSmallIcon(iconId);

        notifyBuilder.setContentTitle(title);
        notifyBuilder.setContentText(text);
        notifyBuilder.setContentIntent(pi);
        notifyBuilder.setAutoCancel(true);
        notifyBuilder.setPriority(1);
        notifyBuilder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), appIconId));

        final NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        if (sdkVersion >= 26) {
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            // The channel id also serves as the user-visible name; creating a channel that already
            // exists does not fail, so this runs on every call.
            NotificationChannel channel = new NotificationChannel(notificationChannelId, notificationChannelId, importance);
            notifyBuilder.setChannelId(notificationChannelId);

            mNotificationManager.createNotificationChannel(channel);
        }

        // Posting with the same id replaces the earlier notification, so all notifications from
        // confirmIfNeeded share the slot returned by getNotifyId.
        mNotificationManager.notify(notificationId, notifyBuilder.build());
    }

    protected String getNotifyChannelId(Context context) {
        // showNotification uses this value as both the channel id and the channel name.
        return "INVITATIONS";
    }

    protected int getNotifyId(Context context) {
        return 1442;
    }
}
