/*
 * Handles Firebase Cloud Messaging events. Each message's data map goes to
 * PushNotificationService.handleMessage with this service as context. Each new non-empty token is
 * stored in the notifications preferences under deviceid.
 */
package com.e1c.mobile;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public class PushNotificationReceiverFirebase extends FirebaseMessagingService {

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        PushNotificationService.handleMessage(this, remoteMessage.getData());
    }

    @Override
    public void onNewToken(String token) {

        SharedPreferences sharedPref = getSharedPreferences("notifications", Context.MODE_PRIVATE);
        // An empty token leaves the stored one unchanged, and commit writes synchronously.
        if (!token.isEmpty()) {
            SharedPreferences.Editor editor = sharedPref.edit();
            editor.putString("deviceid", token);
            editor.commit();
        }

    }
}
