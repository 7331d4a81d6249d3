package com.mobile.bizo.common;

import org.acra.ACRA;

/**
 * Attaches custom data to ACRA crash reports (keys get the prefix) and sends silent reports.
 */
public class AcraLogger {
    protected final String keyPrefix;
    protected int maxCustomDataLength = Integer.MAX_VALUE;
    protected int customDataTruncateLength = Integer.MAX_VALUE;

    public AcraLogger(String keyPrefix) {
        this.keyPrefix = keyPrefix;
    }

    /**
     * Values longer than maxLength are cut to their first truncateLength characters.
     */
    public void setMaxCustomDataLength(int maxLength, int truncateLength) {
        this.maxCustomDataLength = maxLength;
        this.customDataTruncateLength = truncateLength;
    }

    protected String toCustomDataValue(Object value) {
        String text = String.valueOf(value);
        if (text.length() > maxCustomDataLength) {
            text = text.substring(0, Math.min(text.length(), customDataTruncateLength));
        }
        return text;
    }

    public void putCustomData(String key, Object value) {
        ACRA.getErrorReporter().putCustomData(keyPrefix + key, toCustomDataValue(value));
    }

    public void sendReport(Throwable throwable) {
        ACRA.getErrorReporter().handleSilentException(throwable);
    }
}
