/*
 * Initialises ActiveAndroid, which Model tables such as Station need, and the shared Universal
 * Image Loader with its default configuration, once at process start.
 */
package com.norlano.totalcarcare;

import android.app.Application;

import com.activeandroid.ActiveAndroid;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

public class TotalCarCareApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        ActiveAndroid.initialize(this);
        ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
    }
}
