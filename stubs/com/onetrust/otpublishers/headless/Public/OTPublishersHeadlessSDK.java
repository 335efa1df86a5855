/*
 * Stand-in for the OneTrust consent SDK (com.onetrust.otpublishers.headless), which no registry
 * here serves. It keeps each consent group's status on the device and shows no UI of its own.
 */
package com.onetrust.otpublishers.headless.Public;

import android.content.Context;
import android.content.SharedPreferences;
import androidx.appcompat.app.AppCompatActivity;
import com.onetrust.otpublishers.headless.Public.OTUIDisplayReason.OTUIDisplayReason;
import com.onetrust.otpublishers.headless.Public.Response.OTResponse;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public final class OTPublishersHeadlessSDK {
    private static final List<OTEventListener> listeners = new ArrayList<>();
    private final SharedPreferences consent;

    public OTPublishersHeadlessSDK(Context context) {
        consent = context.getSharedPreferences("OTConsentGroups", Context.MODE_PRIVATE);
    }

    public void startSDK(String domainUrl, String domainId, String languageCode, String storageLocation, OTCallback callback) {
        if (domainUrl == null || domainUrl.isEmpty() || domainId == null || domainId.isEmpty()) {
            callback.onFailure(new OTResponse("OneTrust", 400, "Missing domain URL or identifier"));
        } else {
            callback.onSuccess(new OTResponse("OneTrust", 200, "Started for " + domainId + " (" + languageCode + ")"));
        }
    }

    /** -1 until a choice for the group is stored, then 0 (refused) or 1 (given). */
    public int getConsentStatusForGroupId(String groupId) {
        return consent.getInt(groupId, -1);
    }

    /** The banner shows until a choice for some group is stored on the device. */
    public boolean shouldShowBanner() {
        return consent.getAll().isEmpty();
    }

    /** The stored choices as the script the real SDK injects into web views. */
    public String getOTConsentJSForWebView() {
        StringBuilder groups = new StringBuilder();
        for (Map.Entry<String, ?> group : new TreeMap<>(consent.getAll()).entrySet()) {
            groups.append(groups.length() == 0 ? "" : ",").append(group.getKey()).append(':').append(group.getValue());
        }
        return "window.OneTrustConsent = {groups: \"" + groups + "\"};";
    }

    public void setupUI(AppCompatActivity activity, int uiType) {
        for (OTEventListener listener : new ArrayList<>(listeners)) {
            listener.onShowBanner(new OTUIDisplayReason(200, "Banner shown"));
        }
    }

    public void showPreferenceCenterUI(AppCompatActivity activity) {
        for (OTEventListener listener : new ArrayList<>(listeners)) {
            listener.onShowPreferenceCenter(new OTUIDisplayReason(200, "Preference center shown"));
        }
    }

    public void addEventListener(OTEventListener listener) {
        listeners.add(listener);
    }
}
