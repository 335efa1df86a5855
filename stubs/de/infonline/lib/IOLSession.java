/*
 * Stand-in for the INFOnline audience-measurement SDK (de.infonline.lib), which no registry here
 * serves: it counts nothing and sends nothing, it logs each event it is given.
 */
package de.infonline.lib;

import android.app.Application;
import android.content.Context;
import android.util.Log;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

public final class IOLSession {
    private static final Map<IOLSessionType, IOLSession> sessions = new EnumMap<>(IOLSessionType.class);
    private static boolean debugMode;
    private final IOLSessionType type;
    private final List<IOLViewEvent> events = new ArrayList<>();
    private String offerIdentifier;
    private IOLSessionPrivacySetting privacySetting;
    private boolean started;

    private IOLSession(IOLSessionType type) {
        this.type = type;
    }

    public static void init(Application application) {
    }

    public static void setDebugModeEnabled(boolean enabled) {
        debugMode = enabled;
    }

    public static synchronized IOLSession getSessionForType(IOLSessionType type) {
        IOLSession session = sessions.get(type);
        if (session == null) {
            session = new IOLSession(type);
            sessions.put(type, session);
        }
        return session;
    }

    public void initIOLSession(Context context, String offerIdentifier, boolean debug, IOLSessionPrivacySetting privacySetting) {
        this.offerIdentifier = offerIdentifier;
        this.privacySetting = privacySetting;
    }

    public void startSession() {
        started = offerIdentifier != null;
    }

    /** The consent string the session carries; the stand-in is given none. */
    public String getConsent() {
        return null;
    }

    public void logEvent(IOLViewEvent event) {
        if (started) {
            events.add(event);
        }
    }

    /**
     * The queued events go only to the Android log, one line each, and the queue is then cleared,
     * whereas the real SDK transmits logged events for measurement when this is called.
     */
    public void sendLoggedEvents() {
        for (IOLViewEvent event : events) {
            Log.i("IOLSession", type + " " + offerIdentifier + " " + privacySetting + " " + event);
        }
        events.clear();
    }
}
