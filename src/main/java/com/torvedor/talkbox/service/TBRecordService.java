/*
 * Runs voice recording as a bound service around an AudioRecorder and holds a partial wake lock
 * for the length of each recording. onCreate builds the recorder, wake lock and time formatter,
 * then moves state from INITIALIZING to READY. startRecording moves READY to RECORDING and
 * stopRecording moves it back; both are synchronized, so they cannot interleave. Each recording
 * gets a new RecordSession with an id from a static counter and a temporary file placed by
 * buildFilePath. onDestroy stops any active recording before releasing the recorder.
 */
package com.torvedor.talkbox.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.MediaRecorder;
import android.os.Binder;
import android.os.IBinder;
import android.os.PowerManager;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import unnamed.Account;
import unnamed.AudioConstants;
import unnamed.AudioRecorder;
import unnamed.FileInfo;
import unnamed.Logger;
import unnamed.LocalVoiceSource;
import unnamed.RecordSession;
import unnamed.StorageUtils;
import unnamed.VoiceItem;

public class TBRecordService extends Service {
	
	private enum RecordState {
		INITIALIZING,
		READY, 
		RECORDING
	}

	private RecordState state;
	private AudioRecorder recorder;
	private long recordStartTime;
	private SimpleDateFormat timeFormat;
	private PowerManager.WakeLock wakeLock;
	private RecordSession session;

	/**
	 * The binder.
	 */
	private IBinder binder = new RecordBinder();
	private static int sessionCounter = 1;

	/**
	 * The session field must already hold the given session, because the file key is read from
	 * this.session; startRecording assigns the field first. Example for account id 7: external
	 * root + "/TalkBox/AccountData7/Voices" + folder name + "/temp_" + key + ".ilbc". Without
	 * external storage, the app's files directory takes the place of the root + "/TalkBox" prefix.
	 */
	private String buildFilePath(Account account, VoiceItem voice, RecordSession session) {
		String dir;
		String path;
		if (StorageUtils.isExternalStorageAvailable()) {
			dir = StorageUtils.getExternalRoot() + "/TalkBox/AccountData" + account.getId() + "/Voices" + voice.getFolderName();
			new File(dir).mkdirs();
			session.setLocation(FileInfo.Location.SDCARD);
			path = dir + "/temp_" + this.session.getFileKey() + ".ilbc";
		} else {
			dir = this.getFilesDir().getAbsolutePath() + "/AccountData" + account.getId() + "/Voices" + voice.getFolderName();
			new File(dir).mkdirs();
			session.setLocation(FileInfo.Location.INTERNAL);
			path = dir + "/temp_" + this.session.getFileKey() + ".ilbc";
		}
		return path;
	}
	
	/**
	 * Gets the next session ID.
	 * 
	 * @return the next session ID
	 */
	public static synchronized int nextSessionId() {
		int id = sessionCounter;
		// The modulo keeps the counter from overflowing: after returning Integer.MAX_VALUE - 1,
		// the next id is 0, then 1.
		sessionCounter = (sessionCounter + 1) % Integer.MAX_VALUE;
		return id;
	}
	
	public long getElapsedTime() {
		// stopRecording calls this before state returns to READY, so the logged time is the real
		// duration.
		return (state != RecordState.RECORDING) ? 0 : System.currentTimeMillis() - recordStartTime;
	}
	
	public synchronized boolean startRecording(Account account, VoiceItem voice, boolean isBarcode, boolean shareInFacebook, String name) {
		assert account != null;
		assert voice != null;
		
		boolean returnCode = false;

		Logger.info("start recording");

		// Any state but READY, including an active recording, returns false without touching the
		// session or recorder.
		if (state != RecordState.READY) {
		} else {
			session = new RecordSession();
			session.setAccountId(account.getId());
			session.setSourceId(voice.getSource().getId());
			session.setLocalSource(voice.getSource() instanceof LocalVoiceSource);
			session.setSessionId(nextSessionId());
			session.setName(name);
			session.setDate(new Date());
			session.setKind(FileInfo.Kind.VOICE);

			// The recorder is reset before a new output file is set, because the same instance
			// serves every recording.
			recorder.reset();

			String path = buildFilePath(account, voice, session);
			
			recorder.setOutputFile(path);
			recorder.prepare();
			
			// On a failed prepare, state stays READY and false is returned, but the session field
			// already holds the new session without a path.
			if (recorder.getState() == AudioRecorder.State.ERROR) {
				Logger.warn("Fail to init the AudioRecorder!");
			} else {
				session.setPath(path);
				recorder.start(account, voice, session, isBarcode, shareInFacebook);
				recordStartTime = System.currentTimeMillis();
				state = RecordState.RECORDING;
				// Acquired after the state change; stopRecording and onDestroy release it only
				// while it is held.
				wakeLock.acquire();
				returnCode = true;
			}
		}
		
		return returnCode;
	}

	public synchronized boolean stopRecording() {
		boolean returnCode = false;

		if (state != RecordState.RECORDING) {
			Logger.warn("The audio recording has not been started");
			Logger.warn("State = " + state);
		} else {
			Logger.info("stop recording");
			Logger.info("Total time in recording : " + timeFormat.format(getElapsedTime()));
			recorder.stop();

			state = RecordState.READY;
			if (wakeLock.isHeld())
				wakeLock.release();
			returnCode = true;
		}
		
		return returnCode;
	}

	/**
	 * @return whether the recorder is ready
	 */
	public boolean isReady() {
		return recorder.isReady();
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	@Override
	public void onStart(Intent intent, int startId) {
	}

	@Override
	public void onCreate() {
		state = RecordState.INITIALIZING;
		PowerManager pm = (PowerManager)getSystemService(Context.POWER_SERVICE);
		wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TBRecordService.class.getName());
		recorder = new AudioRecorder(MediaRecorder.AudioSource.MIC, 8000, 2, 2, AudioConstants.RECORD_FORMAT);
		
		timeFormat = new SimpleDateFormat("HH:mm:ss");
		// UTC keeps the local offset out of formatted durations, so 75000 ms prints as 00:01:15.
		timeFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
		
		state = RecordState.READY;
		
		Logger.info("TBRecordService created.");
	}

	@Override
	public void onDestroy() {
		// Stopping first ends the recording and frees the wake lock before the recorder is
		// released.
		if (state == RecordState.RECORDING)
		{
			stopRecording();
		}
		if (wakeLock.isHeld()) {
			wakeLock.release();
		}
		recorder.release();
		Logger.info("TBRecordService destroyed.");
	}

	/**
	 * Binder class.
	 * 
	 * Internal use.
	 */
	public class RecordBinder extends Binder {
		/**
		 * Gets the service.
		 * 
		 * @return the service
		 */
		public TBRecordService getService() {
			return TBRecordService.this;
		}
	}
}
