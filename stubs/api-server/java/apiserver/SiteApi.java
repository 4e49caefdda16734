// Plain stand-in for the web site (BuildConfig.SITE_URL and SITE_MOBILE_URL) that the app shows in WebViews: every page is one HTML page naming the page it stands for.
package apiserver;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;

final class SiteApi {

    private SiteApi() {}

    /** Answers a site path (chat, calculators, lead and leasing forms, statistics, print ...) with the stand-in page. */
    static void page(HttpExchange ex) throws IOException {
        URI uri = ex.getRequestURI();
        String page = uri.getPath() + (uri.getQuery() == null ? "" : "?" + uri.getQuery());
        String html = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>Site page</title></head><body><p>Stand-in for the site page "
                + page.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;") + "</p></body></html>";
        byte[] bytes = html.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
        ex.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}
