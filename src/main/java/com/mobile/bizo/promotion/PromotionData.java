package com.mobile.bizo.promotion;

import java.util.Date;

/**
 * A promotion of a discounted item: its id, SKU, end date and whether it is switched on.
 */
public class PromotionData {
    protected final String id;
    protected final String sku;
    protected final boolean active;
    protected final Date endDate;

    public PromotionData(String id, String sku, boolean active, Date endDate) {
        this.id = id;
        this.sku = sku;
        this.active = active;
        this.endDate = endDate;
    }

    public String getId() {
        return id;
    }

    public String getSku() {
        return sku;
    }

    public boolean isActive() {
        return active;
    }

    public Date getEndDate() {
        return endDate;
    }
}
