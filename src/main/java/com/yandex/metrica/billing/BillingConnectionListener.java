/*
 * Receives connection state callbacks from a BillingClient, keeping the worker and UI executors
 * and the billing environment it is built with; neither callback acts on them.
 */
package com.yandex.metrica.billing;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.yandex.metrica.impl.ob.BillingEnvironment;
import com.yandex.metrica.impl.ob.BillingInfoListener;

import java.util.concurrent.Executor;

public class BillingConnectionListener implements BillingClientStateListener {

    /**
     * Executors and environment taken from the BillingManager that creates this listener for each
     * connection.
     */
    public final Executor workerExecutor;
    public final Executor uiExecutor;
    public final BillingEnvironment billingEnvironment;
    public BillingConnectionListener(final BillingInfoListener billingInfoListener,
                              final Executor workerExecutor,
                              final Executor uiExecutor,
                              final BillingClient billingClient,
                              final BillingEnvironment billingEnvironment,
                              final BillingSetup billingSetup) {
        this.workerExecutor = workerExecutor;
        this.uiExecutor = uiExecutor;
        this.billingEnvironment = billingEnvironment;
    }

    @Override
    public void onBillingSetupFinished(BillingResult billingResult) {
    }

    @Override
    public void onBillingServiceDisconnected() {
    }

}
