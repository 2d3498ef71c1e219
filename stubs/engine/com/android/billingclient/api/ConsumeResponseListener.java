// Stand-in for the Play billing library (its service is not rebuilt here): only what the game calls.
package com.android.billingclient.api;

public interface ConsumeResponseListener {
    void onConsumeResponse(BillingResult billingResult, String purchaseToken);
}
