package com.e1c.mobile;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.collection.ArrayMap;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public class PushNotificationReceiverFirebase extends FirebaseMessagingService {

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        // c caches the data map. It is built once from the bundle and keeps only string values.
        // Transport keys (google., gcm., from, message_type, collapse_key) are left out, so the
        // handler sees app data only.
        if (remoteMessage.c == null) {
            Bundle bundle = remoteMessage.b;
            ArrayMap<String, String> result = new ArrayMap<>();
            for (String key : bundle.keySet()) {
                Object value = bundle.get(key);
                if (value instanceof String) {
                    String valueStr = (String) value;
                    if (key.startsWith("google.")
                            || key.startsWith("gcm.")
                            || key.equals("from")
                            || key.equals("message_type")
                            || key.equals("collapse_key")) {
                        continue;
                    }
                    result.put(key, valueStr);
                }
            }
            remoteMessage.c = result;
        }

        PushNotificationService.handleMessage(this, remoteMessage.c);
    }

    @Override
    public void i(String token) {

        SharedPreferences sharedPref = getSharedPreferences("notifications", Context.MODE_PRIVATE);
        // An empty token is ignored and the stored deviceid is kept. commit() writes
        // synchronously.
        if (!token.isEmpty()) {
            SharedPreferences.Editor editor = sharedPref.edit();
            editor.putString("deviceid", token);
            editor.commit();
        }

    }
}
