/*
 * Stores the application as a static Context before it initialises Realm and starts the download
 * queue, so code those two steps run can already call getContext.
 */
package com.norroto;

import android.app.Application;
import android.content.Context;

import com.norroto.managers.DownloadQueue;

import io.realm.Realm;

public class NorrotoApplication extends Application {

    private static Context context;

    public static Context getContext() {
        return context;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        context = this;
        Realm.init(this);
        DownloadQueue.start();
    }
}
