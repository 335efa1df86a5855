/*
 * Stand-in for the INFOnline audience-measurement SDK (de.infonline.lib), which no registry here
 * serves: it counts nothing and sends nothing, it logs each event it is given.
 */
package de.infonline.lib.iomb;

import de.infonline.lib.iomb.measurements.Measurement;
import io.reactivex.Single;

public final class IOMB {
    private IOMB() {
    }

    public static Single<Measurement> create(Measurement.Setup setup) {
        IOLDebug.log("measurement created: " + setup);
        return Single.just(new Measurement(setup));
    }
}
