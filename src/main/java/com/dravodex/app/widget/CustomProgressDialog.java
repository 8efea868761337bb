/*
 * Builds a centred dialog from a fixed layout and ties the frame animation, set as the loading
 * image's background, to the dialog's start and stop, so it runs only while the dialog shows.
 * setMessage returns the dialog so it can be chained after createDialog.
 */
package com.dravodex.app.widget;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.TextView;

import com.dravodex.app.R;

/**
 * The app's wait dialog: a spinning image (the progress_round frames) above a short label. The
 * label can be changed while the dialog shows.
 */
public class CustomProgressDialog extends Dialog {

	public CustomProgressDialog(Context context, int theme) {
		super(context, theme);
	}

	/**
	 * A new dialog each call.
	 */
	public static CustomProgressDialog createDialog(Context context) {
		CustomProgressDialog dialog = new CustomProgressDialog(context, R.style.CustomProgressDialog);
		dialog.setContentView(R.layout.progressdialog_custom);
		// Changes the window attributes in place, before the dialog is shown.
		dialog.getWindow().getAttributes().gravity = Gravity.CENTER;
		return dialog;
	}

	@Override
	protected void onStart() {
		super.onStart();
		AnimationDrawable animation = getAnimation();
		// getAnimation gives null when the layout has no such image or its background is not an
		// animation; the dialog then shows without spinning.
		if (animation != null) {
			animation.start();
		}
	}

	@Override
	protected void onStop() {
		AnimationDrawable animation = getAnimation();
		if (animation != null) {
			animation.stop();
		}
		super.onStop();
	}

	/**
	 * Sets the label; an empty message hides it.
	 */
	public CustomProgressDialog setMessage(String message) {
		TextView text = (TextView) findViewById(R.id.id_tv_loadingmsg);
		// If the layout has no label, the message is dropped and the dialog is still returned.
		if (text != null) {
			text.setText(message);
			text.setVisibility(message == null || message.length() == 0 ? TextView.GONE : TextView.VISIBLE);
		}
		return this;
	}

	private AnimationDrawable getAnimation() {
		ImageView image = (ImageView) findViewById(R.id.loadingImageView);
		if (image == null) {
			return null;
		}
		Drawable background = image.getBackground();
		return background instanceof AnimationDrawable ? (AnimationDrawable) background : null;
	}
}
