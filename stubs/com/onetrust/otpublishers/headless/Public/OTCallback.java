/*
 * Stand-in for the OneTrust consent SDK (com.onetrust.otpublishers.headless), which no registry
 * here serves. It keeps each consent group's status on the device and shows no UI of its own.
 */
package com.onetrust.otpublishers.headless.Public;

import com.onetrust.otpublishers.headless.Public.Response.OTResponse;

public interface OTCallback {
    void onSuccess(OTResponse response);

    void onFailure(OTResponse response);
}
