package com.jalderio.h5;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.mimetra.sdk.html5apk.SDKConfig;

import java.util.Locale;

public class WebviewUtils {
    // The SDKConfig fields sent with the login URL, each under its name in lower case.
    static final String[] CONFIG_KEYS = {"PT_CODE", "PLAT_FORM", "AD_TYPE", "GAME_ID", "GAME_KEY",
            "AD_PARAM", "REFERER", "REFERERR_TYPE", "REFERER_PARAMS"};
    static int m_screenWidth;
    static int m_screenHeight;
    static String m_model;
    static String m_osVersion;
    static String m_deviceId;

    public static void initPhoneInfo(Context context, WindowManager windowManager) {
        DisplayMetrics dm = new DisplayMetrics();
        windowManager.getDefaultDisplay().getMetrics(dm);
        m_screenWidth = dm.widthPixels;
        m_screenHeight = dm.heightPixels;
        m_model = Build.MODEL;
        m_osVersion = Build.VERSION.RELEASE;
        m_deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * SDKGAME_URL, read at call time, with the SDKConfig values and the phone info added as
     * URL-encoded parameters. A missing value goes as an empty one.
     */
    public static String getLoginURL() {
        StringBuilder url = new StringBuilder(SDKConfig.SDKGAME_URL);
        for (String key : CONFIG_KEYS) {
            addParam(url, key.toLowerCase(Locale.ROOT), GetValue(key));
        }
        addParam(url, "model", m_model);
        addParam(url, "os_version", m_osVersion);
        addParam(url, "device_id", m_deviceId);
        addParam(url, "screen_width", String.valueOf(m_screenWidth));
        addParam(url, "screen_height", String.valueOf(m_screenHeight));
        return url.toString();
    }

    private static void addParam(StringBuilder url, String name, String value) {
        url.append(url.indexOf("?") < 0 ? '?' : '&').append(name).append('=').append(Uri.encode(value == null ? "" : value));
    }

    /** SDKConfig's public static field of that name as a String, or "" when there is none. */
    public static String GetValue(String key) {
        try {
            Object value = SDKConfig.class.getField(key).get(null);
            return value == null ? "" : value.toString();
        } catch (Exception e) {
            return "";
        }
    }
}
