package com.mobile.bizo.videolibrary;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.mobile.bizo.social.AppFirebaseMessagingService;

public class MyFirebaseMessagingService extends FirebaseMessagingService {
    private static final String TAG = "MyFirebaseMsgService";

    /**
     * Called when message is received.
     *
     * @param remoteMessage Object representing the message received from Firebase Cloud Messaging.
     */
	@Override
	public void onMessageReceived(RemoteMessage remoteMessage) {
		// The cast assumes the application class is VideoLibraryApp; any other Application
		// subclass throws ClassCastException here.
		AppFirebaseMessagingService.MessagingCallback messageHandler = ((VideoLibraryApp)getApplication()).getFirebaseMessagingCallback();
		// With no handler registered, the incoming message is dropped without any processing.
		if(messageHandler != null) {
			messageHandler.handled(remoteMessage);
		}
	}


}
