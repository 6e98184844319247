package com.jalderio.h5;

import android.webkit.JavascriptInterface;

public class NativeSdkMgr {
    @JavascriptInterface
    public void exit() {
        // Bridge calls arrive on a background thread, so the dialog is shown on the UI thread.
        SplashActivity.m_this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                SplashActivity.m_this.dialog_Exit(SplashActivity.m_this);
            }
        });
    }
}
