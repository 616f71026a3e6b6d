/*
 * Wraps the static InAppBillingService calls in the listener style of a store billing helper.
 * Setup, inventory and consume each post a Runnable to the main looper, so their listener runs
 * later on the UI thread and never inside the call itself. A purchase takes two steps:
 * launchPurchaseFlow starts the buy intent and remembers the request code and listener, and the
 * caller must pass the activity result on to handleActivityResult, which reports it once and then
 * forgets the flow.
 */
package com.ixdavex.mifarehandler.billing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.android.vending.billing.InAppBillingService;
import com.ixdavex.mifarehandler.util.LoggerFactory;

import java.util.List;

import org.apache.log4j.Logger;

/**
 * Talks to the store's billing service. Every listener is called on the UI thread.
 */
public class BillingHelper {
    /**
     * Taken through LoggerFactory, so the first logger made anywhere also sets up the file log.
     */
    private static Logger logger = LoggerFactory.getLogger(BillingHelper.class);

    public interface SetupFinishedListener {
        void onSetupFinished(BillingResult result);
    }

    public interface QueryInventoryListener {
        void onQueryInventoryFinished(BillingResult result, BillingInventory inventory);
    }

    /**
     * Takes the purchase first and the result second, the reverse of PurchaseListener.
     */
    public interface PurchaseFinishedListener {
        void onFinished(BillingPurchase purchase, BillingResult result);
    }

    public interface PurchaseListener {
        void onPurchaseFinished(BillingResult result, BillingPurchase purchase);
    }

    /**
     * Bound to the main looper, so posted work runs on the UI thread whichever thread makes the
     * call.
     */
    private Handler uiHandler = new Handler(Looper.getMainLooper());
    /**
     * Off by default; debug() drops every message until enableDebugLogging(true).
     */
    private boolean debugLogging;
    /**
     * purchaseRequestCode and purchaseListener describe the one purchase flow in progress; a new
     * launch replaces both.
     */
    private int purchaseRequestCode;
    private PurchaseListener purchaseListener;

    /**
     * The key would check the store's signatures; the stand-in store signs nothing.
     */
    public BillingHelper(Context context, String base64PublicKey) {
    }

    public void enableDebugLogging(boolean enable) {
        debugLogging = enable;
    }

    private void debug(String message) {
        if (debugLogging)
            logger.debug(message);
    }

    public void startSetup(final SetupFinishedListener listener) {
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                boolean supported = InAppBillingService.isBillingSupported();
                debug("Billing supported: " + supported);
                listener.onSetupFinished(new BillingResult(supported, supported ? "Setup successful" : "Billing is not supported"));
            }
        });
    }

    /**
     * Only the owned skus from the service go into the inventory; querySkuDetails is not read and
     * skus only appears in the log.
     */
    public void queryInventoryAsync(boolean querySkuDetails, final List<String> skus, final QueryInventoryListener listener) {
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                BillingInventory inventory = new BillingInventory(InAppBillingService.getOwnedSkus());
                debug("Inventory queried for " + skus);
                listener.onQueryInventoryFinished(new BillingResult(true, "Inventory refreshed"), inventory);
            }
        });
    }

    public void consumeAsync(final BillingPurchase purchase, final PurchaseFinishedListener listener) {
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                // The result's success is the service's answer; false makes the message name the
                // sku as not owned.
                boolean consumed = InAppBillingService.consume(purchase.getSku());
                debug("Consumed " + purchase.getSku() + ": " + consumed);
                listener.onFinished(purchase, new BillingResult(consumed, consumed ? "Purchase consumed" : "Purchase not owned: " + purchase.getSku()));
            }
        });
    }

    public void launchPurchaseFlow(Activity activity, String sku, int requestCode, PurchaseListener listener, String extraData) {
        Intent buyIntent = InAppBillingService.getBuyIntent(sku);
        // A null intent means the store refused; the listener is then called at once, on the
        // calling thread, with no purchase, and the flow state is left unchanged.
        if (buyIntent == null) {
            debug("Purchase of " + sku + " refused");
            listener.onPurchaseFinished(new BillingResult(false, "The store refused the purchase of " + sku), null);
            return;
        }
        // Stored before the activity starts so that handleActivityResult can match its result.
        purchaseRequestCode = requestCode;
        purchaseListener = listener;
        activity.startActivityForResult(buyIntent, requestCode);
    }

    /**
     * True only for the result of a purchase flow that this helper started and has not finished.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Returns false without calling any listener when no flow is pending or the code belongs
        // to some other activity request.
        if (purchaseListener == null || requestCode != purchaseRequestCode)
            return false;

        PurchaseListener listener = purchaseListener;
        // Cleared before the listener runs, so a repeated result, or one arriving from inside the
        // listener, returns false.
        purchaseListener = null;
        // A missing intent or a missing sku extra counts as cancelled even when the result code is
        // RESULT_OK.
        String sku = data == null ? null : data.getStringExtra("sku");
        if (resultCode == Activity.RESULT_OK && sku != null)
            listener.onPurchaseFinished(new BillingResult(true, "Purchase successful"), new BillingPurchase(sku));
        else
            listener.onPurchaseFinished(new BillingResult(false, "Purchase cancelled"), null);
        return true;
    }

}
