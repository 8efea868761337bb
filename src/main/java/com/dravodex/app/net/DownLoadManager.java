/*
 * getFileFromServer does all the work on the calling thread and blocks until the file is complete;
 * the dialog, when given, also supplies the Context used to choose the folder. Every failure
 * surfaces as the thrown exception and leaves no file behind.
 */
package com.dravodex.app.net;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads the update package. Runs on a worker thread; the progress dialog shows the bytes read.
 */
public class DownLoadManager {

	/**
	 * Applied both to connecting and to each read, so a stalled transfer fails after 20 seconds
	 * without data.
	 */
	private static final int TIMEOUT_MS = 20000;

	/**
	 * GETs url into a file in external storage (where the package installer can read it), falling
	 * back to the app's files folder. Throws on any failure: a bad URL, a status other than 200,
	 * or a broken transfer; a partly written file is then deleted.
	 */
	public static File getFileFromServer(String url, ProgressDialog pd) throws Exception {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setConnectTimeout(TIMEOUT_MS);
		conn.setReadTimeout(TIMEOUT_MS);
		conn.setRequestMethod("GET");
		File file = null;
		try {
			int status = conn.getResponseCode();
			if (status != HttpURLConnection.HTTP_OK) {
				throw new IOException("download failed, HTTP " + status + ": " + url);
			}
			int length = conn.getContentLength();
			// getContentLength is -1 when the server sends no length; the bar's maximum is then
			// left as it was.
			if (pd != null && length > 0) {
				pd.setMax(length);
			}
			// An existing file of the same name is overwritten.
			file = new File(getDownloadDir(pd), fileName(url));
			InputStream in = conn.getInputStream();
			OutputStream out = new FileOutputStream(file);
			try {
				byte[] buffer = new byte[8192];
				int total = 0;
				int n;
				while ((n = in.read(buffer)) != -1) {
					out.write(buffer, 0, n);
					total += n;
					if (pd != null) {
						pd.setProgress(total);
					}
				}
				// Checked only when the length was known: 4096 of 10000 bytes read before the
				// stream ended throws.
				if (length > 0 && total != length) {
					throw new IOException("download incomplete: " + total + " of " + length + " bytes");
				}
			} finally {
				out.close();
				in.close();
			}
			return file;
		} catch (Exception e) {
			// This also covers a failure inside the copy, after the inner finally has closed the
			// streams.
			if (file != null) {
				file.delete();
			}
			throw e;
		} finally {
			conn.disconnect();
		}
	}

	private static File getDownloadDir(ProgressDialog pd) throws IOException {
		File dir = null;
		Context context = pd == null ? null : pd.getContext();
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			// With a dialog the app's own external folder is used; without one, the storage root.
			dir = context == null ? Environment.getExternalStorageDirectory() : context.getExternalFilesDir(null);
		}
		if (dir == null && context != null) {
			dir = context.getFilesDir();
		}
		if (dir == null) {
			throw new IOException("no storage for the download");
		}
		if (!dir.exists() && !dir.mkdirs()) {
			throw new IOException("cannot create " + dir);
		}
		return dir;
	}

	/**
	 * The last path segment when it names an .apk, else "update.apk".
	 */
	private static String fileName(String url) {
		String path = url;
		int q = path.indexOf('?');
		if (q >= 0) {
			path = path.substring(0, q);
		}
		String name = path.substring(path.lastIndexOf('/') + 1);
		// ".../app.apk?v=2" gives "app.apk"; a bare ".apk" or a name not ending in .apk gives
		// "update.apk".
		if (!name.toLowerCase().endsWith(".apk") || name.length() <= 4) {
			name = "update.apk";
		}
		return name;
	}
}
