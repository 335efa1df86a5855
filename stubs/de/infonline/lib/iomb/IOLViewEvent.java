/*
 * Stand-in for the INFOnline audience-measurement SDK (de.infonline.lib), which no registry here
 * serves: it counts nothing and sends nothing, it logs each event it is given.
 */
package de.infonline.lib.iomb;

import java.util.Map;

public final class IOLViewEvent {
    public enum IOLViewEventType { Appeared, Refreshed, Disappeared }

    private final IOLViewEventType type;
    private final String category;
    private final String comment;
    private final Map<String, String> customParams;

    public IOLViewEvent(IOLViewEventType type, String category, String comment, Map<String, String> customParams) {
        this.type = type;
        this.category = category;
        this.comment = comment;
        this.customParams = customParams;
    }

    @Override
    public String toString() {
        return "view " + type + " " + category + " " + comment + " " + customParams;
    }
}
