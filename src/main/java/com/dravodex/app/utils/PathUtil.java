/*
 * A lazily created singleton holds the folder once it is resolved; getVoicePath resolves it on
 * first use from the application context when initDirs was not called.
 */
package com.dravodex.app.utils;

import android.content.Context;

import com.dravodex.app.IHDApplication;

import java.io.File;

/**
 * Where the app keeps its voice files: a "voice" folder in the app's external files directory, or
 * in its internal files directory when no external storage is there.
 */
public class PathUtil {

	private static PathUtil instance;
	private File voiceDir;

	private PathUtil() {
	}

	public static synchronized PathUtil getInstance() {
		if (instance == null) {
			instance = new PathUtil();
		}
		return instance;
	}

	/**
	 * Creates the voice folder. Never throws; without storage the folder is simply not created.
	 */
	public void initDirs(Context context) {
		File base = null;
		try {
			// getExternalFilesDir gives null when storage is unavailable; an exception is handled
			// the same way.
			base = context.getExternalFilesDir(null);
		} catch (RuntimeException e) {
			base = null;
		}
		if (base == null) {
			base = context.getFilesDir();
		}
		File dir = new File(base, "voice");
		try {
			if (!dir.exists()) {
				dir.mkdirs();
			}
		} catch (SecurityException e) {
			e.printStackTrace();
		}
		// Set even when mkdirs fails; VoiceRecorder creates the parent again before recording.
		voiceDir = dir;
	}

	/**
	 * The voice folder, ending with a separator, so that a file name can be appended.
	 */
	public String getVoicePath() {
		if (voiceDir == null) {
			if (IHDApplication.applicationContext != null) {
				initDirs(IHDApplication.applicationContext);
			} else {
				// Without an application context the path points into the JVM temp folder and is
				// not created here.
				voiceDir = new File(System.getProperty("java.io.tmpdir"), "voice");
			}
		}
		return voiceDir.getAbsolutePath() + File.separator;
	}

	/**
	 * Deletes a recorded file. A null path or a missing file is ignored.
	 */
	public static boolean deleteVoiceFile(String path) {
		if (path == null || path.length() == 0) {
			return false;
		}
		File file = new File(path);
		// Only a regular file is deleted; a directory path gives false.
		return file.isFile() && file.delete();
	}
}
