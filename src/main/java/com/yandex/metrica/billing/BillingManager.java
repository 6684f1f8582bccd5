/*
 * Starts Google Play billing connections for a BillingMonitor and serves as the BillingEnvironment
 * that connection listeners read shared dependencies from. A caller sets a BillingInfoListener,
 * then calls startBillingConnection, which builds a new BillingClient on the UI executor and
 * connects it with a BillingConnectionListener carrying this manager, both executors and a fresh
 * BillingSetup.
 */
package com.yandex.metrica.billing;

import android.content.Context;

import com.android.billingclient.api.BillingClient;
import com.yandex.metrica.impl.ob.BillingEnvironment;
import com.yandex.metrica.impl.ob.BillingInfoListener;
import com.yandex.metrica.impl.ob.BillingInfoProvider;
import com.yandex.metrica.impl.ob.BillingMonitor;
import com.yandex.metrica.impl.ob.PurchaseHistoryProvider;
import com.yandex.metrica.impl.ob.UtilsProvider;
import com.yandex.metrica.task.TaskRunnable;

import java.util.concurrent.Executor;

public class BillingManager implements BillingMonitor, BillingEnvironment {

    public final BillingInfoProvider billingInfoProvider;

    public final Executor workerExecutor;
    public final Executor uiExecutor;
    public final UtilsProvider utilsProvider;
    /**
     * Replaced through the synchronized setter; startBillingConnection copies it once, so a later
     * change does not affect a connection already queued.
     */
    public BillingInfoListener billingInfoListener;

    public final Context context;
    public final PurchaseHistoryProvider purchaseHistoryProvider;

    public BillingManager(final Context context,
                          final Executor workerExecutor,
                          final Executor uiExecutor,
                          final UtilsProvider utilsProvider,
                          final BillingInfoProvider billingInfoProvider,
                          final PurchaseHistoryProvider purchaseHistoryProvider) {
        this.context = context;
        this.workerExecutor = workerExecutor;
        this.uiExecutor = uiExecutor;
        this.utilsProvider = utilsProvider;
        this.billingInfoProvider = billingInfoProvider;
        this.purchaseHistoryProvider = purchaseHistoryProvider;
    }

    @Override
    public synchronized void setBillingInfoListener(final BillingInfoListener billingInfoListener) {
        this.billingInfoListener = billingInfoListener;
    }

    @Override
    public void startBillingConnection() throws Throwable {
        final BillingInfoListener listener = this.billingInfoListener;
        // Without a listener the call does nothing, so setBillingInfoListener must come first.
        if (listener != null) {
            uiExecutor.execute(new TaskRunnable() {
                @Override
                public void runTask() {
                    // Each call builds and connects a new client; pending purchases are enabled
                    // and purchase updates go to a PurchaseUpdateListener.
                    final BillingClient billingClient = BillingClient.newBuilder(context)
                            .setListener(new PurchaseUpdateListener())
                            .enablePendingPurchases()
                            .build();
                    billingClient.startConnection(new BillingConnectionListener(listener,
                            workerExecutor,
                            uiExecutor,
                            billingClient,
                            BillingManager.this,
                            new BillingSetup(billingClient)));
                }
            });
        }
    }

    /**
     * The getters hand the constructor's dependencies to code that sees this manager only as a
     * BillingEnvironment.
     */
    @Override
    public Executor getUiExecutor() {
        return uiExecutor;
    }

    @Override
    public PurchaseHistoryProvider getPurchaseHistoryProvider() {
        return purchaseHistoryProvider;
    }

    @Override
    public UtilsProvider getUtilsProvider() {
        return utilsProvider;
    }

    @Override
    public BillingInfoProvider getBillingInfoProvider() {
        return billingInfoProvider;
    }

    @Override
    public Executor getWorkerExecutor() {
        return workerExecutor;
    }
}
