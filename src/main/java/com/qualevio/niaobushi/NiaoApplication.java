package com.qualevio.niaobushi;

import android.app.Application;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

/**
 * Sets up Universal Image Loader once for the process, so any screen, also one opened first from
 * a link or a notification, can load images.
 */
public class NiaoApplication extends Application {

	@Override
	public void onCreate() {
		super.onCreate();
		// Runs before any activity's onCreate, so ImageLoader.getInstance() is initialised
		// wherever displayImage is later called.
		ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
	}
}
