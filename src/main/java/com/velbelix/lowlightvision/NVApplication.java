/*
 * Starts Crashlytics and Answers through Fabric, keeps a static reference to itself for
 * getAppContext, and loads GalleryStore once when the process starts. It registers itself for
 * activity lifecycle callbacks so that isForeground reports whether some activity is currently
 * between resume and pause.
 */
package com.velbelix.lowlightvision;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.answers.Answers;

import io.fabric.sdk.android.Fabric;

import com.velbelix.lowlightvision.util.GalleryStore;

public class NVApplication extends Application implements Application.ActivityLifecycleCallbacks {
    /**
     * Action name of the local broadcast sent by the gallery and viewer screens on each resume.
     */
    public static String showAdAction = "showAd";
	private static NVApplication instance;
    /**
     * Set true on any activity's resume and false on any pause.
     */
    private static boolean foreground;

    public static Context getAppContext() {
		return instance;
	}

    public static boolean isForeground() {
        return foreground;
    }

    @Override
    public void onActivityPaused(Activity activity) {
        foreground = false;
    }

    @Override
    public void onActivityResumed(Activity activity) {
        foreground = true;
    }

    @Override
	public void onActivityCreated(Activity activity, Bundle bundle) {

	}

	@Override
	public void onActivityStarted(Activity activity) {

	}


	@Override
	public void onActivityStopped(Activity activity) {

	}

	@Override
	public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {

	}

	@Override
	public void onActivityDestroyed(Activity activity) {

	}


	@Override
	public void onCreate() {
		super.onCreate();
		Fabric.with(this, new Crashlytics(), new Answers());
		// getAppContext returns null until this assignment has run.
		instance = this;
		GalleryStore.getInstance().reload();
		registerActivityLifecycleCallbacks (this);
	}



}
