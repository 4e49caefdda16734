package com.selbevia.mashinakg.helpers;

import android.content.Context;
import android.webkit.WebView;

/**
 * Shows a 2GIS map with a marker in the given WebView. coords is "latitude,longitude,zoom";
 * apiVersion picks the maps API ("2" loads 2.0); a map that is not interactive does not pan or
 * zoom.
 */
public class BasicMapView {

    public BasicMapView(WebView webView, String coords, Context context, int apiVersion, String provider, boolean interactive) {
        String[] parts = coords.split(",");
        String center = "[" + parts[0] + ", " + parts[1] + "]";
        String options = "center: " + center + ", zoom: " + parts[2]
                + (interactive ? "" : ", dragging: false, touchZoom: false, scrollWheelZoom: false, doubleClickZoom: false, boxZoom: false, zoomControl: false, fullscreenControl: false");
        String html = "<!DOCTYPE html><html><head>"
                + "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1.0\">"
                + "<script src=\"https://maps.api.2gis.ru/" + apiVersion + ".0/loader.js?pkg=full\"></script>"
                + "<style>html, body, #map { width: 100%; height: 100%; margin: 0; padding: 0; }</style>"
                + "</head><body><div id=\"map\"></div><script>"
                + "DG.then(function () { var map = DG.map('map', {" + options + "}); DG.marker(" + center + ").addTo(map); });"
                + "</script></body></html>";
        webView.getSettings().setJavaScriptEnabled(true);
        webView.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null);
    }
}
