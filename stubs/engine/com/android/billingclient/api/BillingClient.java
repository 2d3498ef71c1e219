// Stand-in for the Play billing library (its service is not rebuilt here): only what the game calls.
// It answers on the main thread after the call returns, as the service does, and answers unpaid:
// a launched purchase flow ends USER_CANCELED, and the owned purchases are only those that a
// test's own addOwnedPurchase call put there.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class BillingClient {

    public @interface SkuType {
        String INAPP = "inapp";
    }

    public @interface BillingResponseCode {
        int OK = 0;
        int USER_CANCELED = 1;
        int ITEM_NOT_OWNED = 8;
    }

    private static final String TAG = "BillingClient";
    private static final List<Purchase> OWNED = new ArrayList<>();

    private final Handler mMain = new Handler(Looper.getMainLooper());
    private final PurchasesUpdatedListener mListener;
    private boolean mReady;

    private BillingClient(PurchasesUpdatedListener listener) {
        mListener = listener;
    }

    public static Builder newBuilder(Context context) {
        // The context goes unused here; the library uses it to reach the store.
        return new Builder();
    }

    /** For tests only: a purchase that the store account owns from now on. */
    public static void addOwnedPurchase(Purchase purchase) {
        synchronized (OWNED) {
            OWNED.add(purchase);
        }
    }

    public void startConnection(final BillingClientStateListener listener) {
        mMain.post(() -> {
            mReady = true;
            listener.onBillingSetupFinished(result(BillingResponseCode.OK));
        });
    }

    public boolean isReady() {
        return mReady;
    }

    public void endConnection() {
        mReady = false;
        Log.i(TAG, "connection ended");
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, final SkuDetailsResponseListener listener) {
        final List<SkuDetails> details = new ArrayList<>();
        // One detail per requested id, even ids the store lacks; the library answers only for
        // products it knows.
        for (String sku : params.mSkus) {
            details.add(new SkuDetails(sku));
        }
        mMain.post(() -> listener.onSkuDetailsResponse(result(BillingResponseCode.OK), details));
    }

    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        Log.i(TAG, "purchase flow for " + params.mSkuDetails.getSku() + " with " + params.mObfuscatedAccountId);
        mMain.post(() -> mListener.onPurchasesUpdated(result(BillingResponseCode.USER_CANCELED), null));
        return result(BillingResponseCode.OK);
    }

    /**
     * skuType is ignored here; the library returns only purchases of the asked type.
     */
    public void queryPurchasesAsync(String skuType, final PurchasesResponseListener listener) {
        final List<Purchase> owned;
        synchronized (OWNED) {
            owned = new ArrayList<>(OWNED);
        }
        mMain.post(() -> listener.onQueryPurchasesResponse(result(BillingResponseCode.OK), owned));
    }

    public void consumeAsync(final ConsumeParams params, final ConsumeResponseListener listener) {
        mMain.post(() -> {
            boolean owned;
            synchronized (OWNED) {
                owned = OWNED.removeIf(p -> p.getPurchaseToken().equals(params.mPurchaseToken));
            }
            int code = owned ? BillingResponseCode.OK : BillingResponseCode.ITEM_NOT_OWNED;
            listener.onConsumeResponse(result(code), params.mPurchaseToken);
        });
    }

    private static BillingResult result(int code) {
        return BillingResult.newBuilder().setResponseCode(code).build();
    }

    public static class Builder {
        private PurchasesUpdatedListener mListener;

        public Builder setListener(PurchasesUpdatedListener listener) {
            mListener = listener;
            return this;
        }

        public Builder enablePendingPurchases() {
            return this;
        }

        /**
         * No checks; the library's build throws without a listener or enablePendingPurchases.
         */
        public BillingClient build() {
            return new BillingClient(mListener);
        }
    }
}
