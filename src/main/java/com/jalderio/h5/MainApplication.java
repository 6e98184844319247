package com.jalderio.h5;

import android.app.Application;

public class MainApplication extends Application {
    // Set once the X5 kernel has finished its init (or SplashActivity gave up on it), so that a
    // later launch in the same process skips the init.
    public static boolean m_X5Finish;
}
