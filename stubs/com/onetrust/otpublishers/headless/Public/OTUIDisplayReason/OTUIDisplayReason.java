/*
 * Stand-in for the OneTrust consent SDK (com.onetrust.otpublishers.headless), which no registry
 * here serves.
 */
package com.onetrust.otpublishers.headless.Public.OTUIDisplayReason;

public final class OTUIDisplayReason {
    private final int responseCode;
    private final String responseMessage;

    public OTUIDisplayReason(int responseCode, String responseMessage) {
        this.responseCode = responseCode;
        this.responseMessage = responseMessage;
    }

    public int getResponseCode() {
        return responseCode;
    }

    public String getResponseMessage() {
        return responseMessage;
    }
}
