/*
 * Stand-in for the OneTrust consent SDK (com.onetrust.otpublishers.headless), which no registry
 * here serves. It keeps each consent group's status on the device; its banner and preference
 * centre are plain dialogs over the groups the app reads.
 */
package com.onetrust.otpublishers.headless.Public;

import android.content.Context;
import android.content.SharedPreferences;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import com.onetrust.otpublishers.headless.Public.OTUIDisplayReason.OTUIDisplayReason;
import com.onetrust.otpublishers.headless.Public.Response.OTResponse;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Consumer;

public final class OTPublishersHeadlessSDK {
    /** The groups the app asks for; the first, the necessary cookies, is always given. */
    private static final String[] GROUPS = {"C0001", "C0002", "C0003", "C0004", "C0005"};
    private static final String[] GROUP_NAMES = {"Necessary", "Performance", "Functional", "Targeting", "Social media"};
    /** One listener of each kind: each start hands in a new one, which replaces the last. */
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

    /** The banner: accept all or reject all of the groups. */
    public void setupUI(AppCompatActivity activity, int uiType) {
        activity.runOnUiThread(() -> {
            AlertDialog banner = new AlertDialog.Builder(activity)
                    .setTitle("Your privacy")
                    .setMessage("Cookies: " + String.join(", ", GROUP_NAMES))
                    .setCancelable(false)
                    .setPositiveButton("Accept all", (dialog, which) -> {
                        store(true, true, true, true, true);
                        tell(OTEventListener::onBannerClickedAcceptAll);
                        dismissed(false, "Banner - Allow All");
                    })
                    .setNegativeButton("Reject all", (dialog, which) -> {
                        store(true, false, false, false, false);
                        tell(OTEventListener::onBannerClickedRejectAll);
                        dismissed(false, "Banner - Reject All");
                    })
                    .create();
            banner.setOnShowListener(dialog -> {
                tell(listener -> listener.onShowBanner(new OTUIDisplayReason(200, "Banner shown")));
            });
            banner.show();
        });
    }

    /** The preference centre: one switch a group, the necessary one fixed on. */
    public void showPreferenceCenterUI(AppCompatActivity activity) {
        activity.runOnUiThread(() -> {
            boolean[] given = new boolean[GROUPS.length];
            for (int i = 0; i < GROUPS.length; i++) {
                given[i] = i == 0 || getConsentStatusForGroupId(GROUPS[i]) == 1;
            }
            AlertDialog center = new AlertDialog.Builder(activity)
                    .setTitle("Privacy preferences")
                    .setMultiChoiceItems(GROUP_NAMES, given, (dialog, which, checked) -> given[which] = which == 0 || checked)
                    .setPositiveButton("Confirm my choices", (dialog, which) -> {
                        store(given);
                        tell(OTEventListener::onPreferenceCenterConfirmChoices);
                        dismissed(true, "Preference Center - Confirm");
                    })
                    .setNegativeButton("Reject all", (dialog, which) -> {
                        store(true, false, false, false, false);
                        tell(OTEventListener::onPreferenceCenterRejectAll);
                        dismissed(true, "Preference Center - Reject All");
                    })
                    .create();
            center.setOnShowListener(dialog -> {
                tell(listener -> listener.onShowPreferenceCenter(new OTUIDisplayReason(200, "Preference center shown")));
            });
            center.show();
        });
    }

    public void addEventListener(OTEventListener listener) {
        listeners.removeIf(added -> added.getClass() == listener.getClass());
        listeners.add(listener);
    }

    private static void tell(Consumer<OTEventListener> event) {
        for (OTEventListener listener : new ArrayList<>(listeners)) {
            event.accept(listener);
        }
    }

    private void store(boolean... given) {
        SharedPreferences.Editor editor = consent.edit();
        for (int i = 0; i < GROUPS.length; i++) {
            editor.putInt(GROUPS[i], given[i] ? 1 : 0);
        }
        editor.commit();
    }

    private void dismissed(boolean preferenceCenter, String interaction) {
        if (preferenceCenter) {
            tell(OTEventListener::onHidePreferenceCenter);
        } else {
            tell(OTEventListener::onHideBanner);
        }
        tell(listener -> listener.allSDKViewsDismissed(interaction));
    }
}
