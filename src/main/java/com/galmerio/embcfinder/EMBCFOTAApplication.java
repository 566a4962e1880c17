/*
 * Application class that passes the beacon library's content provider authority, read from a
 * string resource, to EMContentProvider.Constants, and installs MultiDex.
 */
package com.galmerio.embcfinder;

import android.app.Application;
import android.content.Context;
import android.content.res.Resources;
import android.support.multidex.MultiDex;

import com.galmerio.embeaconlib.database.EMContentProvider;

// Sets the content provider authority of the beacon library from resources

public class EMBCFOTAApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        String authority = getResources().getString(R.string.embeaconlibContentProvider);
        EMContentProvider.Constants.setConstants(authority);
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        Resources resources = getResources();
        // attachBaseContext runs before onCreate, so the authority is set as early as resources
        // exist; the null check skips that when they do not, and onCreate sets it again.
        if(resources != null){
            String authority = getResources().getString(R.string.embeaconlibContentProvider);
            EMContentProvider.Constants.setConstants(authority);
        }

        // MultiDex needs the base context, so it is installed only after attaching it.
        MultiDex.install(this);
    }
}
