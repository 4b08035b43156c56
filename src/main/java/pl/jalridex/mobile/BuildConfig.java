package pl.jalridex.mobile;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "pl.jalridex.mobile";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "";
  public static final int    VERSION_CODE = 74;
  public static final String VERSION_NAME = "2.8.0";
  public static final boolean IS_PAYMENT = true;
  public static final boolean IS_PAY_PER_AD = false;
  public static final boolean IS_INAPP_PURCHASE = true;
  public static final String IN_APP_PRODUCTS = "1gb,4gb,7gb,10gb,20gb,50gb";
  public static final String GCM_SENDER_ID = "YOUR_GCM_SENDER_ID";
  public static final String FB_APP_ID = "";
  public static final String AD_UNIT_ID = "YOUR_AD_UNIT_ID";
  public static final String AD_UNIT_ID_INTERSTITIAL = "";
  public static final String URL_PAYMENTS_INFO = "http://files.example/action/transfer/info";
}
