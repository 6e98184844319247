/*
 * Shows a splash screen that checks for a network connection and waits for the X5 web engine
 * before opening a full-screen web view on the login URL. The flow is onCreate → CheckNet → (500
 * ms later) InitX5 → CheckX5. CheckX5 polls every 500 ms on m_handler until
 * MainApplication.m_X5Finish is set, then calls initViewElment, initViewData and viewLoadData in
 * that order. The static fields m_this and mBrowser let dialogs, listeners and the JavaScript
 * bridge reach the activity and view, and m_bEnterGame records whether the page reported entering
 * the game. onDestroy cancels pending handler work and destroys the view.
 */
package com.jalderio.h5;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Toast;

import com.example.test_webview_demo.utils.X5WebView;
import com.tencent.smtt.sdk.CookieManager;
import com.tencent.smtt.sdk.QbSdk;
import com.tencent.smtt.sdk.WebView;
import com.tencent.smtt.sdk.WebViewClient;

public class SplashActivity extends Activity {
    /**
     * Static handle to the current activity, used to show toasts from listeners and to finish the
     * screen from the back-key handler.
     */
    public  static SplashActivity m_this;
    /**
     * The single web view, static so that listeners and the bridge can reach it; it is null until
     * the first successful X5 poll and again after onDestroy.
     */
    public static X5WebView mBrowser;
    /**
     * Time in milliseconds of the last back press that showed the exit toast; it starts at 0, so
     * the first press always shows the toast.
     */
    long firstClickBack;
    /**
     * Set to true once the page reports entering the game, either by loading a resource containing
     * H5EnterGame=1 or by calling the JS bridge; while it stays false, the 30 s help dialog
     * appears.
     */
    boolean m_bEnterGame;
    ImageView m_img;
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestFeature must run before setContentView, or the window rejects it.
        getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        Resources res = getResources();
        // The layout is resolved by name at run time; a missing layout gives 0, which
        // setContentView rejects.
        int resId = res.getIdentifier("activity_splash", "layout", getPackageName());


        setContentView(resId);
        m_this =this;
        m_bEnterGame = false;
        CheckNet();
        // After 30 s, shows the help dialog unless the game has been entered by then; onDestroy
        // removes this callback if the screen closes first.
        m_handler.postDelayed(new Runnable() {
                                      @Override
                                      public void run() {
                                          if (!m_bEnterGame) {
                                              dialog_StartTips(SplashActivity.this);
                                          }
                                      }
                                  },
                30000);
        WebviewUtils.initPhoneInfo(getApplicationContext(), getWindowManager());
    }

    /**
     * 无法进入游戏时的提示对话框
     */
    private void dialog_StartTips( Context context) {
        // Says that if the game can't be entered, the user should contact support. Confirming
        // opens a chat URI through ACTION_VIEW.
        AlertDialog.Builder builder = new AlertDialog.Builder(context,AlertDialog.THEME_HOLO_LIGHT);
        builder.setMessage("如无法进入游戏 \n请联系客服QQ:123456789");
        builder.setTitle("提示");
        builder.setCancelable(true);
        builder.setPositiveButton("确认",new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                try {
                    String url = "mqqwpa://im/chat?chat_type=wpa&uin=123456789&version=1";
                    dialog.dismiss();
                    Intent intent_qq=new Intent();
                    intent_qq.setAction(Intent.ACTION_VIEW);
                    intent_qq.setData(Uri.parse(url));
                    startActivity(intent_qq);
                }catch (Exception e){
                    Toast.makeText(m_this, "没有检测到QQ", Toast.LENGTH_SHORT).show();
                    System.out.println("--------Exception:" + e.getMessage());
                }
            }
        });

        AlertDialog alert = builder.create();
        alert.show();
    }
    /**
     * 退出确认对话框
     */
    public void dialog_Exit(Context context) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage("确定要退出吗?");
        builder.setTitle("提示");
        builder.setIcon(android.R.drawable.ic_dialog_alert);
        builder.setPositiveButton("确认",new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                    // Confirming first steps back through the page history and ends the whole
                    // process only when there is no history left.
                    if (mBrowser.canGoBack()) {
                        mBrowser.goBack();
                    } else {
                        android.os.Process.killProcess(android.os.Process.myPid());
                    }
            }
        });

        builder.setNegativeButton("取消",new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            long secondClickBack = System.currentTimeMillis();
            // A second press within 2000 ms of the toast finishes the screen. For example, presses
            // at t and t+1500 exit, while presses at t and t+2500 each show the toast.
            if (secondClickBack - firstClickBack > 2 * 1000) {
                Toast.makeText(this, "再按一次退出", Toast.LENGTH_SHORT).show();
                firstClickBack = secondClickBack;
            } else {
                m_this.finish();
            }
            // Returning true consumes every back press, so the web view never handles it.
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    protected void onDestroy() {
        // Drops the pending help dialog, X5 start and X5 poll, which would otherwise run on the
        // closed screen.
        m_handler.removeCallbacksAndMessages(null);
        if (mBrowser != null) {
            // Loads an empty page and clears history before destroy so the view holds no page
            // content when it is released.
            mBrowser.loadDataWithBaseURL(null, "", "text/html", "utf-8", null);
            mBrowser.clearHistory();
            mBrowser.destroy();
            // Clears the static reference so that later code sees null instead of a destroyed
            // view.
            mBrowser = null;
        }
        super.onDestroy();
    }

    public boolean isOpenNetwork() {
        ConnectivityManager connManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, the result is false; otherwise the network must be both
        // available and connected.
        if (connManager.getActiveNetworkInfo() != null) {
            return connManager.getActiveNetworkInfo().isAvailable() && connManager.getActiveNetworkInfo().isConnected();
        } else {
            return false;
        }
    }

    private void initViewElment(){
        // Sizes the view to the full display in pixels. addContentView places it on top of the
        // splash layout, which stays underneath.
        FrameLayout.LayoutParams mLayoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT);
        mLayoutParams.gravity = Gravity.CENTER;
        DisplayMetrics dm = getResources().getDisplayMetrics();
        int width = dm.widthPixels;
        int height = dm.heightPixels;
        mLayoutParams.height = height;
        mLayoutParams.width = width;
        mBrowser = new X5WebView(this, null);

        mBrowser.setHorizontalScrollBarEnabled(false);
        mBrowser.setVerticalScrollBarEnabled(false);
        // indexOf returns -1 when the substring is absent and 0 when the URL starts with it, so
        // both cases take this branch.
        if(WebviewUtils.getLoginURL().indexOf("h5applog")<=0) {
            if ("1".equals(WebviewUtils.GetValue("TRANSPARENT"))) {
                // ARGB color with alpha 0x70 (112 of 255, about 44 % opaque black), which lets the
                // splash layout show through.
                mBrowser.setBackgroundColor(0x70000000);
            }
        }
        mBrowser.setLayoutParams(mLayoutParams);
        addContentView(mBrowser, mLayoutParams);


    }

    private void initViewData() {
        mBrowser.getSettings().setJavaScriptEnabled(true);
        // JavaScript must be enabled before the bridges are registered and the URL is loaded, or
        // the page can't call them.
        mBrowser.addJavascriptInterface(new NativeSdkMgr(), "NativeSdkMgr");
        mBrowser.addJavascriptInterface(new JSCallNative(), "JsCallNative");
        Log.d("initViewData", "-----viewLoadData:gameView will load url-" + WebviewUtils.getLoginURL());
        mBrowser.loadUrl(WebviewUtils.getLoginURL());
    }

    private void viewLoadData() {
        if (mBrowser != null) {
            mBrowser.setWebViewClient(new WebViewClient() {
                // Opens payment, mail and phone URIs in an external app. open is set before
                // startActivity, so a matching URL still returns true, and the view does not load
                // it even if the launch throws. Other URLs return false and load in the view.
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    boolean open=false;
                    try{
                        //处理支付宝\微信跳转url
                        if(  url.startsWith("weixin://wap/pay?")
                                         || url.startsWith("alipays://")
                                        || url.startsWith("mailto://")
                                        || url.startsWith("tel://")){
                            open=true;
                            System.out.println("--------url:"+url);
                            Intent intent=new Intent();
                            intent.setAction(Intent.ACTION_VIEW);
                            intent.setData(Uri.parse(url));
                            startActivity(intent);
                        }
                    } catch (Exception e){
                        System.out.println("--------Exception:"+e.getMessage());
                    }
                    return open;
                }

                public void onPageFinished(WebView webView, String url) {
                    CookieManager cookieManager = CookieManager.getInstance();
                    cookieManager.getCookie(url);
                    super.onPageFinished(webView, url);
                }

                @Override
                public void onPageStarted(WebView webView, String url, Bitmap bitmap) {
                    super.onPageStarted(webView, url, bitmap);
                }

                @Override
                public void onLoadResource(WebView webView, String url) {
                    try {
                        // indexOf(...) > 0 ignores a match at index 0, so a URL must contain the
                        // substring after its first character to count.
                        if(url.indexOf("res1.game-res.example")>0){
                            mBrowser.setAlpha(1.0f);
                        }
                        // This marker resource is the page's signal that the game has started; it
                        // stops the 30 s help dialog and makes the view fully opaque.
                        if (url.indexOf("H5EnterGame=1") > 0) {
                            m_bEnterGame = true;
                            mBrowser.setAlpha(1.0f);
                            System.out.println("--------url:"+url);
                        }
                    } catch (Exception e) {
                        System.out.println("--------Exception:"+e.getMessage());
                    }
                }
            });
        }
    }

    void CheckNet()
    {
        // While offline, the dialog can't be dismissed without retrying. Each press of OK runs
        // CheckNet again, which shows a new dialog if the network is still down.
        if (!isOpenNetwork()) {
            AlertDialog.Builder normalDialog = new AlertDialog.Builder(this);

            normalDialog.setTitle("提示");
            normalDialog.setMessage("找不到网络，不能启动游戏");
            normalDialog.setCancelable(false);
            normalDialog.setPositiveButton("确定",
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            CheckNet();
                        }
                    });
            // 显示
            normalDialog.show();
        }
        else{
            // The 500 ms delay is queued on m_handler, so onDestroy can cancel it.
            m_handler.postDelayed(new Runnable() {
                                          @Override
                                          public void run() {
                                              InitX5();
                                          }
                                      },
                    500);
        }
    }

    void InitX5(){
        // Resets the poll clock and the progress dialog so that every timeout in CheckX5 is
        // measured from this call.
        m_X5StartTime = System.currentTimeMillis();
        m_x5LoadingDLg =null;
        // The first poll fires 500 ms later, after initX5Environment below has been started. If
        // m_X5Finish is already true, initialization is skipped and that first poll builds the
        // view.
        CheckX5();
        if(MainApplication.m_X5Finish == false) {
            QbSdk.PreInitCallback cb = new QbSdk.PreInitCallback() {
                public void onViewInitFinished(boolean x5Loaded) {
                    //x5内核初始化完成的回调，为true表示x5内核加载成功，否则表示x5内核加载失败，会自动切换到系统内核。
                    Log.d("app", "X5 onViewInitFinished is " + x5Loaded);
                    // Set for either result; if X5 fails to load, the SDK falls back to the system
                    // engine, so the view can be built either way.
                    MainApplication.m_X5Finish = true;
                }
                @Override
                public void onCoreInitFinished() {
                    Log.d("", "onCoreInitFinished");
                }
            };
            QbSdk.initX5Environment(getApplicationContext(),cb);
        }
    }
    /**
     * Main-thread handler that runs the startup delays and the X5 polls; onDestroy clears
     * everything queued on it.
     */
    Handler m_handler = new Handler();
    ProgressDialog m_x5LoadingDLg;
    long m_X5StartTime;
    /**
     * Polls every 500 ms. When X5 is ready, the view is built exactly once and polling stops;
     * otherwise the poll updates the progress dialog, checks the timeouts and schedules itself
     * again.
     */
    void CheckX5() {
        m_handler.postDelayed(new Runnable() {
                                  @Override
                                  public void run() {
                                      long curTime = System.currentTimeMillis();
                                      if(MainApplication.m_X5Finish){
                                          Log.d("SplashActivity","x5 check init ok" );
                                          if(m_x5LoadingDLg != null) {
                                              // Fills the bar to its maximum of 20 and dismisses
                                              // it about a second later on a separate thread, so
                                              // the full bar is seen briefly.
                                              m_x5LoadingDLg.setProgress(20);
                                              new Thread(){
                                                  @Override
                                                  public void run() {
                                                      super.run();
                                                      try {
                                                          Thread.sleep(1000);
                                                          m_x5LoadingDLg.dismiss();
                                                          m_x5LoadingDLg = null;
                                                      } catch (InterruptedException e) {
                                                          e.printStackTrace();
                                                      }
                                                  }
                                              }.start();
                                          }
                                          initViewElment();
                                          initViewData();
                                          viewLoadData();
                                      } else {
                                          if(m_x5LoadingDLg != null) {
                                              m_x5LoadingDLg.incrementProgressBy(1);
                                          }
                                          // The progress dialog appears only at the first poll
                                          // after 2 s (about 2.5 s) and starts at 4 of 20. Each
                                          // later poll adds 1, so the bar reaches about 19 by the
                                          // 10 s mark.
                                          if(m_x5LoadingDLg == null && (curTime - m_X5StartTime > 2000)) {
                                              m_x5LoadingDLg = new ProgressDialog(SplashActivity.this);
                                              m_x5LoadingDLg.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                                              m_x5LoadingDLg.setMax(20);
                                              m_x5LoadingDLg.setMessage("奋力加载中，请耐心等待...");
                                              m_x5LoadingDLg.setCancelable(false);
                                              m_x5LoadingDLg.show();
                                              m_x5LoadingDLg.setProgress(4);
                                          }

                                          // 10s 无法加载，就切到系统内核
                                          if(curTime - m_X5StartTime > 10 * 1000) {
                                              MainApplication.m_X5Finish = true;
                                          }
                                          // 10分钟还是无法加载，就重启App
                                          if(curTime - m_X5StartTime > 10*60*1000) {
                                              RestartApp();
                                          } else {
                                              CheckX5();
                                          }
                                      }
                                  }
                              },
                500);
    }

    void RestartApp() {
        // Schedules the launch intent 50 ms ahead with an alarm, then kills the process, so the
        // app comes back as a fresh process.
        Intent intent = getBaseContext().getPackageManager().getLaunchIntentForPackage(getBaseContext().getPackageName());
        PendingIntent restartIntent = PendingIntent.getActivity(getApplicationContext(), 0, intent, PendingIntent.FLAG_ONE_SHOT);
        AlarmManager mgr = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
        mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 50, restartIntent); // 50毫秒后重启App
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    /**
     * Registered with the page as "JsCallNative"; its methods are called from JavaScript.
     */
    public class JSCallNative {
        @JavascriptInterface
        public void setTransparent(final boolean transparent) {
            // Any call from the page counts as entering the game, which suppresses the 30 s help
            // dialog. true means 70% opacity, false means fully opaque. The page calls on a
            // bridge thread, so the view is changed on the UI thread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    m_bEnterGame = true;
                    if (!transparent) {
                        mBrowser.setAlpha(1.0f);
                        mBrowser.setBackgroundColor(0x70000000);
                    } else {
                        mBrowser.setAlpha(0.7f);
                        mBrowser.setBackgroundColor(0x70000000);
                    }
                }
            });
        }
    }
}
