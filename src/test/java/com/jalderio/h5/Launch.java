package com.jalderio.h5;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

/**
 * The start: Robolectric as the host, the app launched from its manifest's launcher entry as a
 * phone would. The main looper runs for -Dseconds (default 40) and what the screen shows is
 * printed. -Dnetwork=offline starts it without a network; the default is a mobile network.
 * Not part of the test run: mvn -q test -Dtest=Launch -Dseconds=40 -Dnetwork=offline
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.jalderio.h5")
public class Launch {
    /** Builds the launcher entry's activity from the launch intent, as Android does. */
    static ActivityController<? extends Activity> launch() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(type, intent).setup();
    }

    static void setOnline(boolean online) {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(online ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED) : null);
    }

    @Test
    public void run() throws Exception {
        setOnline(!"offline".equals(System.getProperty("network")));
        launch();
        int dialogs = 0, toasts = 0;
        String url = null;
        for (long ms = 0; ms <= Integer.getInteger("seconds", 40) * 1000L; ms += 100) {
            List<Dialog> shown = ShadowDialog.getShownDialogs();
            for (; dialogs < shown.size(); dialogs++) {
                Dialog dialog = shown.get(dialogs);
                CharSequence message = dialog instanceof AlertDialog ? ((ShadowAlertDialog) shadowOf(dialog)).getMessage() : null;
                System.out.println(ms + " ms dialog: " + shadowOf(dialog).getTitle() + " / " + message);
            }
            for (; toasts < ShadowToast.shownToastCount(); toasts++) {
                System.out.println(ms + " ms toast: " + ShadowToast.getTextOfLatestToast());
            }
            if (url == null && SplashActivity.mBrowser != null && SplashActivity.mBrowser.getUrl() != null) {
                url = SplashActivity.mBrowser.getUrl();
                System.out.println(ms + " ms game view: " + url);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }
}
