/*
 * Stand-in for the INFOnline audience-measurement SDK (de.infonline.lib), which no registry here
 * serves: it counts nothing and sends nothing, it logs each event it is given.
 */
package de.infonline.lib.iomb.measurements.iombat;

import de.infonline.lib.iomb.measurements.Measurement;

public final class IOMBATSetup extends Measurement.Setup {
    public IOMBATSetup(String baseUrl, String offerIdentifier) {
        super(baseUrl, offerIdentifier);
    }
}
