/*
 * Subclasses read imageLoader as a plain field, filled when each screen object is constructed, so
 * the loader must be configured before any screen exists.
 */
package com.dravodex.app;

import android.app.Activity;

import com.nostra13.universalimageloader.core.ImageLoader;

/**
 * Common base of the app's screens. It only hands its subclasses the shared image loader, which
 * IHDApplication.onCreate has already configured.
 */
public class BaseActivity extends Activity {

	protected ImageLoader imageLoader = ImageLoader.getInstance();

}
