// Stand-in for the Amazon Appstore In-App Purchasing API (not served here): the user owns
// nothing, no product is available and a purchase ends without a receipt.
package com.amazon.device.iap.model;

public final class UserData {

    private final String userId;
    private final String marketplace;

    public UserData(String userId, String marketplace) {
        this.userId = userId;
        this.marketplace = marketplace;
    }

    public String getUserId() {
        return userId;
    }

    public String getMarketplace() {
        return marketplace;
    }
}
