/*
 * Stand-in for the OneTrust consent SDK (com.onetrust.otpublishers.headless), which no registry
 * here serves.
 */
package com.onetrust.otpublishers.headless.Public;

import com.onetrust.otpublishers.headless.Public.Response.OTResponse;

public interface OTCallback {
    void onSuccess(OTResponse response);

    void onFailure(OTResponse response);
}
