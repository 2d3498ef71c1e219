// Stand-in for the Play billing library (its service is not rebuilt here): only what the game calls.
package com.android.billingclient.api;

public class ConsumeParams {
    String mPurchaseToken;

    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder {
        private final ConsumeParams mParams = new ConsumeParams();

        /**
         * No token check; the library's build throws.
         */
        public Builder setPurchaseToken(String purchaseToken) {
            mParams.mPurchaseToken = purchaseToken;
            return this;
        }

        public ConsumeParams build() {
            return mParams;
        }
    }
}
