/*
 * Holds fixed string settings for the build: platform and game identifiers, referral values and
 * the start page address.
 */
package com.mimetra.sdk.html5apk;

public class SDKConfig {
    public static final String PT_CODE = "h5zy";
    public static final String PLAT_FORM = "h5zy";
    public static final String AD_TYPE = "";

    public static final String GAME_ID = "475";
    public static final String GAME_KEY = "dtsh5";
    public static final String AD_PARAM = "38897yuanhua";
    public static final String REFERER = "h5_dtsh5gwwd";
    public static final String REFERERR_TYPE = "h504";
    public static final String REFERER_PARAMS = "wjqtg";
    public static final String TRANSPARENT = "";


 /**
  * The only non-final member, so this start URL can be reassigned at runtime.
  */
 public static String SDKGAME_URL="https://h5.game-portal.example/h5apphaslog.html?tj_version=2";
}
