/*
 * Stand-in for the INFOnline audience-measurement SDK (de.infonline.lib), which no registry here
 * serves: it counts nothing and sends nothing, it logs each event it is given.
 */
package de.infonline.lib.iomb;

import android.webkit.WebView;

public class IOMBHybridBridge {
    private WebView webView;

    public void configureWebViewForIOMbHybridMeasurement(WebView webView) {
        this.webView = webView;
        IOLDebug.log(getClass().getSimpleName() + " attached to a web view");
    }

    public void destroy() {
        webView = null;
        IOLDebug.log(getClass().getSimpleName() + " destroyed");
    }
}
