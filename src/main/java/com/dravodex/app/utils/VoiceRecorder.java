/*
 * One recorder at a time: startRecording builds and starts a MediaRecorder and begins posting
 * levels, and stopRecording or discardRecording end it through stopRecorder, which stops the
 * posts, releases the recorder and clears it. A null recorder is the only sign that nothing is
 * recording; the level poster runs on the handler's thread and checks isRecording on each run.
 */
package com.dravodex.app.utils;

import android.content.Context;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.SystemClock;

import java.io.File;
import java.io.IOException;

/**
 * Records a voice message from the microphone into an AMR file in PathUtil's voice folder. While
 * it records, it posts the microphone level (0 to 13, msg.what) to the handler ten times a second.
 */
public class VoiceRecorder {

	private static final String EXTENSION = ".amr";
	/** Highest level posted; the screens hold 14 frames (0..13). */
	private static final int MAX_LEVEL = 13;
	private static final int LEVEL_INTERVAL_MS = 100;

	private final Handler micImageHandler;
	private MediaRecorder recorder;
	private boolean isRecording = false;
	private long startTime;
	private String voiceFilePath = null;
	private File file;

	/**
	 * Reposts itself every 100 ms until stopRecorder removes it or isRecording is false.
	 */
	private final Runnable levelPoster = new Runnable() {
		@Override
		public void run() {
			if (!isRecording || recorder == null) {
				return;
			}
			int level = 0;
			try {
				// Scales the peak since the last call onto 0..13 with integer division: 16384
				// gives 16384*13/32767 = 6.
				level = recorder.getMaxAmplitude() * MAX_LEVEL / 0x7FFF;
			} catch (RuntimeException e) {
				level = 0;
			}
			// Clamping also covers a failed read, which posts level 0.
			if (level < 0) {
				level = 0;
			} else if (level > MAX_LEVEL) {
				level = MAX_LEVEL;
			}
			// The level travels as msg.what with no payload.
			micImageHandler.sendEmptyMessage(level);
			micImageHandler.postDelayed(this, LEVEL_INTERVAL_MS);
		}
	};

	public VoiceRecorder(Handler micImageHandler) {
		this.micImageHandler = micImageHandler;
	}

	/**
	 * Starts a new recording; a recording still running is thrown away first. The first argument
	 * (a user name in older versions) is not used. Throws when the recorder cannot start.
	 *
	 * @return the path of the file being recorded
	 */
	public String startRecording(String appKey, Context context) throws IOException {
		discardRecording();
		// The millisecond timestamp gives each recording a new file name.
		voiceFilePath = PathUtil.getInstance().getVoicePath() + "voice" + System.currentTimeMillis() + EXTENSION;
		file = new File(voiceFilePath);
		File dir = file.getParentFile();
		if (dir != null && !dir.exists()) {
			// PathUtil may not have created the folder, so it is made here too.
			dir.mkdirs();
		}
		try {
			recorder = new MediaRecorder();
			recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
			recorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
			recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
			recorder.setAudioChannels(1);
			recorder.setAudioSamplingRate(8000);
			recorder.setAudioEncodingBitRate(64);
			recorder.setOutputFile(file.getAbsolutePath());
			recorder.prepare();
			recorder.start();
		} catch (IOException e) {
			// Cleans up the half-built recorder and any file it made before rethrowing, so a
			// failed start leaves recorder null.
			discardRecording();
			throw e;
		} catch (RuntimeException e) {
			discardRecording();
			throw e;
		}
		// Set only once start succeeded; elapsedRealtime is used so clock changes do not alter the
		// length.
		isRecording = true;
		startTime = SystemClock.elapsedRealtime();
		micImageHandler.post(levelPoster);
		return voiceFilePath;
	}

	/**
	 * Stops and keeps the recording.
	 *
	 * @return its length in whole seconds; 0 or less means too short or failed, and then the file
	 *         is deleted
	 */
	public int stopRecording() {
		if (recorder == null) {
			return -1;
		}
		// A failed stop or an empty file means nothing usable was captured, so -1 is returned.
		boolean stopped = stopRecorder();
		if (!stopped || file == null || !file.isFile() || file.length() == 0) {
			deleteFile();
			return -1;
		}
		// Whole seconds, cut down: 1.9 s gives 1 and 0.8 s gives 0, whose file is deleted though 0
		// is still returned.
		int seconds = (int) ((SystemClock.elapsedRealtime() - startTime) / 1000);
		if (seconds <= 0) {
			deleteFile();
		}
		return seconds;
	}

	/**
	 * Stops a running recording and deletes its file. Does nothing when nothing is recording.
	 */
	public void discardRecording() {
		if (recorder != null) {
			stopRecorder();
			deleteFile();
		}
	}

	/**
	 * The file of the last recording.
	 */
	public String getVoiceFilePath() {
		return voiceFilePath;
	}

	private boolean stopRecorder() {
		isRecording = false;
		// Stopping the poster first keeps it from reading the amplitude of a stopped or released
		// recorder.
		micImageHandler.removeCallbacks(levelPoster);
		boolean stopped = true;
		try {
			recorder.stop();
		} catch (RuntimeException e) {
			// stop() fails when no audio was captured, e.g. right after start
			stopped = false;
		}
		try {
			recorder.release();
		} catch (RuntimeException e) {
			e.printStackTrace();
		}
		// Clearing it marks that nothing is recording, so a second stop returns -1 and a discard
		// does nothing.
		recorder = null;
		return stopped;
	}

	private void deleteFile() {
		if (file != null && file.exists()) {
			file.delete();
		}
	}
}
