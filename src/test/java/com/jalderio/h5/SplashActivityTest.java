/*
 * Drives SplashActivity under Robolectric from the launcher intent and checks each start path: the
 * full-screen splash, the offline dialog, the X5 init poll with its fallback and restart, the
 * login URL, the page bridges and link handling, the help dialog, back-key exit and teardown. Time
 * moves only through idle(), which advances the main looper's clock, so the 10 s fallback and the
 * 30 s help prompt arrive without real waiting. setUp resets the static state the tests share.
 */
package com.jalderio.h5;

import static android.view.WindowManager.LayoutParams.FLAG_FULLSCREEN;
import static android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Looper;
import android.os.Process;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.mimetra.sdk.html5apk.SDKConfig;
import com.tencent.smtt.sdk.QbSdk;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.jalderio.h5")
public class SplashActivityTest {
    @Before
    public void setUp() {
        // A later launch in the same process: X5 init is skipped and the first poll builds the view.
        MainApplication.m_X5Finish = true;
        // Static, so it is cleared here for the null checks below to see only the view this test's
        // launch builds.
        SplashActivity.mBrowser = null;
    }

    static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    static SplashActivity startGame() throws Exception {
        // The cast expects the launcher entry to be SplashActivity; a second of idle lets the
        // first poll build the game view.
        SplashActivity activity = (SplashActivity) Launch.launch().get();
        idle(1000);
        return activity;
    }

    static WebView systemView() {
        // The cast expects the browser to wrap a platform WebView here, which is what
        // ShadowWebView can read.
        return (WebView) SplashActivity.mBrowser.getView();
    }

    static ShadowWebView web() {
        return shadowOf(systemView());
    }

    static void clickPositive(AlertDialog dialog) {
        // The dialog delivers the click through a main-looper message, so idle(0) runs the
        // listener before callers check its effect.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(0);
    }

    /** Runs a bridge call on its own thread, as the page does, then lets the UI thread run. */
    static void callFromPage(Runnable call) throws Exception {
        // An exception on the page thread never reaches JUnit, so the handler stores it here and
        // the last line fails the test with it.
        Throwable[] thrown = new Throwable[1];
        Thread page = new Thread(call);
        page.setUncaughtExceptionHandler((t, e) -> thrown[0] = e);
        page.start();
        // Joining first ensures anything the call posted with runOnUiThread is already queued
        // before idle(0) runs it.
        page.join();
        idle(0);
        assertNull(thrown[0]);
    }

    @Test
    public void launchShowsSplashLayoutFullScreen() throws Exception {
        Activity activity = Launch.launch().get();
        assertTrue(activity instanceof SplashActivity);
        assertTrue(activity.getApplication() instanceof MainApplication);
        int flags = activity.getWindow().getAttributes().flags;
        assertEquals(FLAG_FULLSCREEN | FLAG_KEEP_SCREEN_ON, flags & (FLAG_FULLSCREEN | FLAG_KEEP_SCREEN_ON));
        assertTrue(activity.getWindow().hasFeature(Window.FEATURE_NO_TITLE));
        ViewGroup content = activity.findViewById(android.R.id.content);
        assertTrue(content.getChildAt(0) instanceof FrameLayout);
    }

    @Test
    public void offlineDialogChecksAgainOnOk() throws Exception {
        Launch.setOnline(false);
        Launch.launch();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("找不到网络，不能启动游戏", shadowOf(dialog).getMessage());
        assertFalse(shadowOf(dialog).isCancelable());
        // OK while still offline checks again and shows a fresh dialog, hence assertNotSame.
        clickPositive(dialog);
        AlertDialog again = ShadowAlertDialog.getLatestAlertDialog();
        assertNotSame(dialog, again);
        Launch.setOnline(true);
        // Once online, OK shows nothing new, and a second of idle lets the poll build the view.
        clickPositive(again);
        assertSame(again, ShadowAlertDialog.getLatestAlertDialog());
        idle(1000);
        assertNotNull(SplashActivity.mBrowser);
    }

    @Test
    public void x5InitPollShowsProgressFallsBackAndRestarts() throws Exception {
        MainApplication.m_X5Finish = false;
        Launch.launch();
        idle(500);
        assertTrue(QbSdk.getIsInitX5Environment());
        // At 3 s on the looper clock, with init still pending, the progress dialog is showing.
        idle(2500);
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertEquals("奋力加载中，请耐心等待...", shadowOf(progress).getMessage());
        // The SDK's callback reaches the main looper in real time, with the clock still short of 10 s.
        for (int i = 0; i < 300 && !MainApplication.m_X5Finish; i++) {
            // Up to 300 rounds of 100 ms, about 30 s of real time; idle() with no duration runs
            // only messages already due, so the looper clock stays short of 10 s.
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(MainApplication.m_X5Finish);
        idle(500);
        assertNotNull(SplashActivity.mBrowser);

        // The SDK calls back once a process: a second start falls back to the system kernel at 10 s.
        MainApplication.m_X5Finish = false;
        SplashActivity.mBrowser = null;
        Launch.launch();
        // No second callback comes, so at 10 s no view exists yet; 1.5 s more lets a later poll
        // build it.
        idle(10000);
        assertNull(SplashActivity.mBrowser);
        idle(1500);
        assertNotNull(SplashActivity.mBrowser);

        MainApplication.m_X5Finish = false;
        SplashActivity activity = (SplashActivity) Launch.launch().get();
        idle(500);
        // Moving the start time back 660000 ms, 11 minutes, makes the next poll give up on init:
        // the test expects the process killed and an alarm left to relaunch SplashActivity.
        activity.m_X5StartTime -= 11 * 60 * 1000;
        idle(500);
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
        AlarmManager alarms = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).getNextScheduledAlarm();
        assertEquals(SplashActivity.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void gamePageLoadsLoginUrlWithBridges() throws Exception {
        startGame();
        String url = web().getLastLoadedUrl();
        // The join is '&' even for pt_code because the shipped SDKGAME_URL already holds a '?';
        // ad_type= is a value GetValue returned as an empty string.
        assertTrue(url.startsWith(SDKConfig.SDKGAME_URL + "&pt_code=h5zy&plat_form=h5zy&ad_type=&game_id=475"));
        assertTrue(url.contains("&referer_params=wjqtg&model=robolectric&"));
        // 320 by 470 are the display metrics Robolectric reports here, and the screen size goes
        // last.
        assertTrue(url.endsWith("&screen_width=320&screen_height=470"));
        assertTrue(systemView().getSettings().getJavaScriptEnabled());
        assertNotNull(web().getJavascriptInterface("NativeSdkMgr"));
    }

    @Test
    public void noTintWithShippedConfig() throws Exception {
        startGame();
        assertEquals(0, web().getBackgroundColor());
    }

    @Test
    public void loginUrlJoinsAndEncodes() throws Exception {
        String base = SDKConfig.SDKGAME_URL;
        try {
            // A base without '?' gets '?' before pt_code and '&' after it.
            SDKConfig.SDKGAME_URL = "https://h5.game-portal.example/start";
            // Set before startGame, as the phone info is read at startup; Uri.encode turns the
            // space into %20 and the slash into %2F.
            org.robolectric.shadows.ShadowBuild.setModel("Pixel 7/Pro");
            startGame();
            String url = web().getLastLoadedUrl();
            assertTrue(url.startsWith("https://h5.game-portal.example/start?pt_code=h5zy&"));
            // device_id= shows an absent ANDROID_ID sent as an empty value.
            assertTrue(url.contains("&model=Pixel%207%2FPro&os_version=15&device_id=&"));
        } finally {
            SDKConfig.SDKGAME_URL = base;
        }
        // A key with no SDKConfig field throws inside GetValue, which catches it and returns an
        // empty string.
        assertEquals("", WebviewUtils.GetValue("NO_SUCH_KEY"));
    }

    @Test
    public void appLinksLeaveTheViewOthersLoadInPlace() throws Exception {
        SplashActivity activity = startGame();
        WebViewClient client = web().getWebViewClient();
        // Each app-scheme link must return true, leaving the view, and start an activity whose
        // data is the link itself.
        for (String url : new String[] {"weixin://wap/pay?id=1", "alipays://pay", "mailto://a@b.example", "tel://123"}) {
            assertTrue(url, client.shouldOverrideUrlLoading(systemView(), url));
            assertEquals(url, shadowOf(activity).getNextStartedActivity().getDataString());
        }
        // From here unresolvable intents throw, as with no app for the scheme; the client must
        // still return true without crashing.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        assertTrue(client.shouldOverrideUrlLoading(systemView(), "tel://456"));
        // An https link returns false, so the view loads it itself.
        assertFalse(client.shouldOverrideUrlLoading(systemView(), "https://h5.game-portal.example/next"));
    }

    @Test
    public void resourceHookMakesViewOpaqueAndMarksGameEntered() throws Exception {
        startGame();
        WebViewClient client = web().getWebViewClient();
        // Alpha is lowered first so each onLoadResource call must itself restore it to 1.
        SplashActivity.mBrowser.setAlpha(0.5f);
        client.onLoadResource(systemView(), "https://res1.game-res.example/a.png");
        assertEquals(1.0f, SplashActivity.mBrowser.getAlpha(), 0);
        SplashActivity.mBrowser.setAlpha(0.5f);
        client.onLoadResource(systemView(), "https://h5.game-portal.example/enter?H5EnterGame=1");
        assertEquals(1.0f, SplashActivity.mBrowser.getAlpha(), 0);
        // For 30 s after the game-entry URL no dialog appears, so the help prompt stays away once
        // the game is entered.
        idle(30000);
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void setTransparentFromPage() throws Exception {
        SplashActivity activity = startGame();
        SplashActivity.JSCallNative bridge = (SplashActivity.JSCallNative) web().getJavascriptInterface("JsCallNative");
        callFromPage(() -> bridge.setTransparent(true));
        assertTrue(activity.m_bEnterGame);
        assertEquals(0.7f, SplashActivity.mBrowser.getAlpha(), 0.001);
        // 0x70000000 is black at alpha 0x70, 112 of 255, about 44% opaque.
        assertEquals(0x70000000, web().getBackgroundColor());
        // Called directly on the test thread, which Robolectric runs as the main thread, so alpha
        // is back at 1 with no idling.
        bridge.setTransparent(false);
        assertEquals(1.0f, SplashActivity.mBrowser.getAlpha(), 0);
    }

    @Test
    public void helpDialogAfter30sOpensQqOrToasts() throws Exception {
        SplashActivity activity = (SplashActivity) Launch.launch().get();
        // A second activity gives two help dialogs at 30 s, one for each branch of the OK button.
        Launch.launch();
        idle(30000);
        assertEquals(2, ShadowDialog.getShownDialogs().size());
        AlertDialog first = (AlertDialog) ShadowDialog.getShownDialogs().get(0);
        assertTrue(shadowOf(first).getMessage().toString().contains("QQ:123456789"));
        // With the chat scheme resolvable, the first dialog's OK starts an activity for it.
        clickPositive(first);
        assertTrue(shadowOf(activity).getNextStartedActivity().getDataString().startsWith("mqqwpa://im/chat?"));
        // Unresolvable intents now throw, so the second dialog's OK must fall back to a toast.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        clickPositive((AlertDialog) ShadowDialog.getShownDialogs().get(1));
        assertEquals("没有检测到QQ", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void backTwiceWithin2sFinishes() throws Exception {
        ActivityController<? extends Activity> controller = Launch.launch();
        SplashActivity activity = (SplashActivity) controller.get();
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        idle(3000); // Robolectric's clock starts near 0 ms, a phone's at the date
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, back));
        assertEquals("再按一次退出", ShadowToast.getTextOfLatestToast());
        // 2.5 s is outside the 2 s window, so this press counts as a new first one: another toast,
        // no finish.
        idle(2500);
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertEquals(2, ShadowToast.shownToastCount());
        assertFalse(activity.isFinishing());
        // 1.5 s later falls inside the window and finishes the activity.
        idle(1500);
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertTrue(activity.isFinishing());
        controller.destroy();
        // After destroy, the 30 s help dialog must not appear for the closed screen.
        idle(30000);
        assertNull(ShadowDialog.getLatestDialog());
    }

    /** The page calls NativeSdkMgr.exit() on a bridge thread; returns the dialog it shows. */
    static AlertDialog exitFromPage() throws Exception {
        callFromPage(((NativeSdkMgr) web().getJavascriptInterface("NativeSdkMgr"))::exit);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void exitBridgeDialogGoesBackOrEndsProcess() throws Exception {
        startGame();
        AlertDialog dialog = exitFromPage();
        assertEquals("确定要退出吗?", shadowOf(dialog).getMessage());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle(0);
        assertFalse(dialog.isShowing());

        // With history, OK goes back one page and leaves the process alive.
        web().setCanGoBack(true);
        clickPositive(exitFromPage());
        assertEquals(1, web().getGoBackInvocations());
        assertFalse(ShadowProcess.wasKilled(Process.myPid()));

        web().setCanGoBack(false);
        clickPositive(exitFromPage());
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    @Test
    public void destroyBlanksAndDropsTheView() throws Exception {
        ActivityController<? extends Activity> controller = Launch.launch();
        idle(1000);
        ShadowWebView view = web();
        // Destroy must blank the view with empty data, clear its history, destroy it and drop the
        // static reference.
        controller.destroy();
        assertEquals("", view.getLastLoadDataWithBaseURL().data);
        assertTrue(view.wasClearHistoryCalled());
        assertTrue(view.wasDestroyCalled());
        assertNull(SplashActivity.mBrowser);

        // Closed before the first poll: no view is built for the closed screen.
        Launch.launch().destroy();
        // The second of idle covers the time when the first poll would have run.
        idle(1000);
        assertNull(SplashActivity.mBrowser);
    }
}
