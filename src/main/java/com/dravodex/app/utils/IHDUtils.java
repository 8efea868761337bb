/*
 * Every toast goes through IHDApplication.applicationContext, so messages show whichever screen is
 * in front and are dropped before that context is set. The JSON getters sit on isAbsent and
 * org.json's opt methods, and the numeric ones build on each other: Integer on Long, and Long on
 * Double for fractional text.
 */
package com.dravodex.app.utils;

import android.content.Context;
import android.os.Environment;
import android.util.Base64;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.LayoutAnimationController;
import android.view.animation.TranslateAnimation;
import android.widget.Toast;

import com.dravodex.app.IHDApplication;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import org.json.JSONObject;

/**
 * Static helpers shared by the screens: toasts, lenient JSON getters, screen size, the list
 * animation and object serialization for the preferences.
 *
 * The JSON getters never throw. A key that is missing or holds JSON null counts as absent: the
 * String getter then gives "", the ...Null variant null, the number getters null (or the default
 * passed in).
 */
public class IHDUtils {

	/**
	 * Shows a short toast through the application context. Call it on the UI thread.
	 */
	public static void showMessage(String message) {
		Context context = IHDApplication.applicationContext;
		// Without a context nothing is shown, so early calls are dropped rather than throwing.
		if (context == null || message == null) {
			return;
		}
		Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
	}

	/**
	 * The one message for a failed request or a reply that cannot be read.
	 */
	public static void showNetErrorMessage() {
		showMessage("网络不给力，请稍后再试！");
	}

	private static boolean isAbsent(JSONObject o, String key) {
		// A null object or key counts as a missing key, so the result of optJSONObject can be
		// passed unchecked.
		return o == null || key == null || !o.has(key) || o.isNull(key);
	}

	/**
	 * Never null: a missing key or JSON null gives "".
	 */
	public static String getJsonString(JSONObject o, String key) {
		if (isAbsent(o, key)) {
			return "";
		}
		// optString turns non-strings into text, so 12 becomes "12".
		return o.optString(key, "");
	}

	/**
	 * null for a missing key or JSON null.
	 */
	public static String getJsonStringNull(JSONObject o, String key) {
		if (isAbsent(o, key)) {
			return null;
		}
		return o.optString(key, null);
	}

	/**
	 * null when missing, JSON null or not a number. Any number (or numeric text) becomes a Double.
	 */
	public static Double getJsonDouble(JSONObject o, String key) {
		if (isAbsent(o, key)) {
			return null;
		}
		Object v = o.opt(key);
		if (v instanceof Number) {
			// Covers Integer, Long and Double values from the parser alike.
			return ((Number) v).doubleValue();
		}
		try {
			// Numeric text such as " 3.5 " parses after trimming; a boolean or a nested object
			// gives null.
			return Double.valueOf(String.valueOf(v).trim());
		} catch (NumberFormatException e) {
			return null;
		}
	}

	public static Double getJsonDouble(JSONObject o, String key, Double def) {
		Double v = getJsonDouble(o, key);
		return v == null ? def : v;
	}

	/**
	 * null when missing, JSON null or not a number.
	 */
	public static Long getJsonLong(JSONObject o, String key) {
		if (isAbsent(o, key)) {
			return null;
		}
		Object v = o.opt(key);
		if (v instanceof Number) {
			return ((Number) v).longValue();
		}
		try {
			return Long.valueOf(String.valueOf(v).trim());
		} catch (NumberFormatException e) {
			// Fractional text goes through the Double path and is cut toward zero: "12.7" gives
			// 12, "-1.5" gives -1.
			Double d = getJsonDouble(o, key);
			return d == null ? null : d.longValue();
		}
	}

	public static Long getJsonLong(JSONObject o, String key, Long def) {
		Long v = getJsonLong(o, key);
		return v == null ? def : v;
	}

	/**
	 * 0 when missing: every caller stores the result into an int (a quantity).
	 */
	public static Integer getJsonInteger(JSONObject o, String key) {
		return getJsonInteger(o, key, 0);
	}

	public static Integer getJsonInteger(JSONObject o, String key, Integer def) {
		Long v = getJsonLong(o, key);
		// intValue keeps the low 32 bits, so a value beyond int range wraps; any fraction was
		// already cut by getJsonLong.
		return v == null ? def : Integer.valueOf(v.intValue());
	}

	/**
	 * false when missing; true for JSON true or the text "true".
	 */
	public static boolean getJsonBoolean(JSONObject o, String key) {
		if (isAbsent(o, key)) {
			return false;
		}
		// Other values, such as 1 or "yes", give false.
		return o.optBoolean(key, false);
	}

	/**
	 * Screen width in pixels.
	 */
	public static int getScreenWidth(Context context) {
		return context.getResources().getDisplayMetrics().widthPixels;
	}

	/**
	 * Whether external storage is mounted, which voice recording needs.
	 */
	public static boolean isExistSdcard() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * Rows fade in while sliding down from above, one after another.
	 */
	public static LayoutAnimationController getListAnimation() {
		AnimationSet set = new AnimationSet(true);
		Animation alpha = new AlphaAnimation(0.0f, 1.0f);
		// Both animations last 300 ms, and the set shares one interpolator (the true above).
		alpha.setDuration(300);
		set.addAnimation(alpha);
		// Starts one row height above its place (-1.0 of its own height) and ends in place.
		Animation slide = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f,
				Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, -1.0f,
				Animation.RELATIVE_TO_SELF, 0.0f);
		slide.setDuration(300);
		set.addAnimation(slide);
		// Each row starts 0.3 of the duration, 90 ms, after the one before.
		return new LayoutAnimationController(set, 0.3f);
	}

	/**
	 * Serializes an object into Base64 text, so it can be kept in the preferences.
	 */
	public static String Object2String(Object object) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ObjectOutputStream out = new ObjectOutputStream(bytes);
		try {
			out.writeObject(object);
		} finally {
			// Closing flushes the object stream, so the bytes are complete before toByteArray
			// reads them.
			out.close();
		}
		// NO_WRAP keeps the text on one line.
		return Base64.encodeToString(bytes.toByteArray(), Base64.NO_WRAP);
	}

	/**
	 * Reverses Object2String. Text that is not Base64 is reported as an IOException.
	 */
	public static Object String2Object(String text) throws IOException, ClassNotFoundException {
		byte[] data;
		try {
			// DEFAULT decoding also accepts the NO_WRAP text written by Object2String.
			data = Base64.decode(text, Base64.DEFAULT);
		} catch (IllegalArgumentException e) {
			throw new IOException("not Base64 text", e);
		}
		ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(data));
		try {
			// The class must still exist with a matching serialVersionUID, or reading throws.
			return in.readObject();
		} finally {
			in.close();
		}
	}
}
