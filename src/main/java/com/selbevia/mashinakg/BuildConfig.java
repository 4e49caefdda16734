package com.selbevia.mashinakg;

public final class BuildConfig {
  public static final boolean DEBUG = false;

  public static final String APPLICATION_ID = "com.selbevia.mashinakg";

  public static final String BUILD_TYPE = "release";

  public static final String FLAVOR = "prod";

  public static final int VERSION_CODE = 195;

  public static final String VERSION_NAME = "2.7.5";

  public static final int NET_TRACKER_SITE_ID = 0;

  public static final String SITE_MOBILE_URL = System.getProperty("site.mobile.url", "https://m.carsite.example");

  public static final String SITE_URL = System.getProperty("site.url", "https://www.carsite.example");

  public static final String API_SERVER_URL = System.getProperty("api.server.url", "https://api1.carsite.example/v1");

  public static final String API_SERVER_URL2 = System.getProperty("api.server.url2", "https://api2.carsite.example/v1");

  public static final String NET_TRACKER_URL = "http://www.net.kg/img.php?";

  public static final String MBANK_OAUTH_URL = System.getProperty("mbank.oauth.url", "https://api.carsite.example/api/mbank-proxy/v1/");
}
