/*
 * Stand-in for the INFOnline audience-measurement SDK (de.infonline.lib), which no registry here
 * serves: it counts nothing and sends nothing, it logs each event it is given.
 */
package de.infonline.lib.iomb.measurements;

import de.infonline.lib.iomb.IOLDebug;
import de.infonline.lib.iomb.IOLViewEvent;

public class Measurement {
    public abstract static class Setup {
        private final String baseUrl;
        private final String offerIdentifier;

        protected Setup(String baseUrl, String offerIdentifier) {
            this.baseUrl = baseUrl;
            this.offerIdentifier = offerIdentifier;
        }

        @Override
        public String toString() {
            return getClass().getSimpleName() + "(" + baseUrl + ", " + offerIdentifier + ")";
        }
    }

    private final Setup setup;

    public Measurement(Setup setup) {
        this.setup = setup;
    }

    public void logEvent(IOLViewEvent event) {
        IOLDebug.log(setup + " " + event);
    }
}
