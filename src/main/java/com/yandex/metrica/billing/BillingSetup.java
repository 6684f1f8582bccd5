/*
 * Holds per-connection setup for one BillingClient, created alongside each
 * BillingConnectionListener.
 */
package com.yandex.metrica.billing;

import android.os.Handler;
import android.os.Looper;

import com.android.billingclient.api.BillingClient;

import java.util.HashSet;

public class BillingSetup {
    public BillingSetup(final BillingClient billingClient) {
        new Handler(Looper.getMainLooper());
        new HashSet<>();
    }
}
