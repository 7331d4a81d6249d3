// Stand-in for the Google Play Billing Library (not served here): connects, owns nothing,
// and a purchase flow ends without a purchase.
package com.android.billingclient.api;

import java.util.List;

public final class SkuDetailsParams {

    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder {

        public Builder setType(String type) {
            return this;
        }

        public Builder setSkusList(List<String> skusList) {
            return this;
        }

        public SkuDetailsParams build() {
            return new SkuDetailsParams();
        }
    }
}
