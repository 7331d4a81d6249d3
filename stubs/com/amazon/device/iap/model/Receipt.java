// Stand-in for the Amazon Appstore In-App Purchasing API (not served here): the user owns
// nothing, no product is available and a purchase ends without a receipt.
package com.amazon.device.iap.model;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Date;

public final class Receipt {

    private final String receiptId;
    private final String sku;
    private final Date cancelDate;

    public Receipt(String receiptId, String sku, Date cancelDate) {
        this.receiptId = receiptId;
        this.sku = sku;
        this.cancelDate = cancelDate;
    }

    public String getReceiptId() {
        return receiptId;
    }

    public String getSku() {
        return sku;
    }

    public Date getCancelDate() {
        return cancelDate;
    }

    public boolean isCanceled() {
        return cancelDate != null;
    }

    public JSONObject toJSON() {
        JSONObject json = new JSONObject();
        try {
            json.put("receiptId", receiptId);
            json.put("sku", sku);
            json.put("cancelDate", cancelDate != null ? cancelDate.getTime() : null);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return json;
    }
}
