/*
 * Continues a chained SMS send: when an SMS_SENT broadcast reports success, it passes the number
 * list, the text and the next recipient index to TelephonyToolsImpl.sendSmsChunk.
 */
package com.e1c.mobile;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class SmsSentReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (getResultCode() == Activity.RESULT_OK
            && "SMS_SENT".equals(intent.getAction())) {
            TelephonyToolsImpl.sendSmsChunk(intent.getStringArrayExtra("SMS_NUMBERS"),
                intent.getStringExtra("SMS_TEXT"), intent.getIntExtra("SMS_INDEX", 0));
        }
    }
}
