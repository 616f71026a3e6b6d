/*
 * Initialises LicenseManager with the application context when the process starts, before any
 * activity is created.
 */
package com.ixdavex.mifarehandler;

import android.app.Application;

import com.ixdavex.mifarehandler.util.LicenseManager;

public class MifareHandlerApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        LicenseManager.init(this);
    }
}
