/*
 * Stand-in for the INFOnline audience-measurement SDK (de.infonline.lib), which no registry here
 * serves: it counts nothing and sends nothing, it logs each event it is given.
 */
package de.infonline.lib.iomb;

import android.webkit.WebView;

public final class IOMbOEWAHybridBridge extends IOMBHybridBridge {
    public void configureWebViewForIOMbOEWAHybridMeasurement(WebView webView) {
        configureWebViewForIOMbHybridMeasurement(webView);
    }
}
