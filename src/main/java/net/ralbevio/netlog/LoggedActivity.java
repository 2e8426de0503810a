package net.ralbevio.netlog;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

import net.ralbevio.netlog.session.CheckPoint;
import net.ralbevio.netlog.session.Level;
import net.ralbevio.netlog.session.SessionRecord;

/**
 * LoggedActivity is, like its name suggests, the main activity containing useful
 * functionality for interfacing into the NetLog framework.
 *
 */
public class LoggedActivity extends Activity {
	/*
	 * A save flag put into the instance state when the session record is stored.
	 */
	
	private static final String LOG_KEY = "sr";
	
	/*
	 * Filename to use on internal filesystem for e0 files
	 */
	
	static final String SR_FILE_NAME = "e0.session";
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// A non-null bundle means the activity is being recreated. The record stored by
		// onSaveInstanceState is restored, not sent.
		if(savedInstanceState != null) {
			/* 
			 * Hot reboot detected, so set session context to the retrieved session
			 * context
			 */			
			NetLog.getLogger().logInfo(CheckPoint.SR_RESTORE);
			SessionRecord sr = retrieveSessionRecord();
			// Null means no readable file, and the logger then keeps its current record.
			if(sr != null) {
				NetLog.getLogger().restoreSession(sr);
				// Restored, so it is neither restored again by another screen nor sent at a cold start.
				deleteSessionRecord();
			}
			
		} else {
			// final so that the Runnable below can capture it. The thread keeps this reference
			// even after the logger is cleared.
			final SessionRecord sr = retrieveSessionRecord();
			/* 
			 * Cold reboot detected: send any stored session record.
			 */
			if(sr != null) {
				NetLog.getLogger().logInfo(CheckPoint.SR_SENT_AFTER_STORED);
				Runnable r = new Runnable() {
					public void run() {
						// Finalize session
						sr.add(Level.INFO, CheckPoint.END_SESSION, System.currentTimeMillis());
		
						// The buffer is sized exactly to the encoding. encode leaves the position
						// at the end, which sendPayload's flip relies on.
						byte[] bytes = new byte[sr.getEncodedLength()];
						ByteBuffer sb = ByteBuffer.wrap(bytes);
		
						try {
							sr.encode(sb);
						} catch (Exception ex) {
							Log.e("NetLog", "Error while encoding session record. ", ex);
							return;
						}
						
						// Send session record to internet.
		
						AnalyticsRelay.sendPayload(sb, NetLog.DEFAULT_SERVER);
		
						// Runs once sendPayload returns, whether or not the send succeeded.
						deleteSessionRecord();
					}
				};
				
				// Encoding and sending run off the thread that calls onCreate.
				Thread th = new Thread(r);
				th.start();				
			}
		}

		// endSession dereferences appContext, so it must be set before any session ends.
		NetLog.getLogger().setAppContext(getApplicationContext());
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		NetLog.getLogger().logInfo(CheckPoint.SR_STORE);
		// onCreate only checks whether the bundle is null. This flag keeps the bundle from being
		// empty.
		outState.putBoolean(LOG_KEY, true);
		/* Write session record to permanent storage */
		saveSessionRecord(NetLog.getLogger().getSessionRecord());
	}

	/**
	 * Deletes the session record file, if it exists.
	 * 
	 */
	private void deleteSessionRecord() {
		try {
			deleteFile(SR_FILE_NAME);
		} catch (Throwable thr) {
			NetLog.getRecord().add(Level.ERROR, thr, System.currentTimeMillis());
		}
	}
	
	/**
	 * Returns the persisted session record from non-volatile storage if one
	 * exists, otherwise returns null (Java). A value of null is returned under 
	 * any kind of failure.
	 * 
	 * @return the persisted SessionRecord 
	 */
	private SessionRecord retrieveSessionRecord() {
		SessionRecord sr = null;

		try {
			FileInputStream fis = openFileInput(SR_FILE_NAME);
			FileChannel fc = fis.getChannel();
			// Sized to the whole file, so the record is read in one buffer.
			ByteBuffer inFileBuf = ByteBuffer.allocate((int) fc.size());

			// A single read may fill only part of the buffer.
			while(inFileBuf.hasRemaining()) {
				fc.read(inFileBuf);
			}

			fc.close();
			
			// The decoder then sees bytes 0 to the file length.
			inFileBuf.flip();

			sr = new SessionRecord(inFileBuf);
		} catch (FileNotFoundException ex) {
			/* No need to do anything here */
		} catch (Throwable thr) {
			// An unreadable file is deleted so that later starts do not fail on it again.
			NetLog.getRecord().add(Level.ERROR, thr, System.currentTimeMillis());
			deleteSessionRecord();
			sr = null;
		}
		
		return sr;
	}
	
	/**
	 * Persists the in-memory session record into non-volatile storage.
	 * 
	 * @param sr is the in-memory SessionRecord object to persist
	 */
	private void saveSessionRecord(SessionRecord sr) {
		/* Attempt to serialize SessionRecord data */

		byte[] srBytes = new byte[sr.getEncodedLength()];
		ByteBuffer encoder = ByteBuffer.wrap(srBytes);

		try {
			sr.encode(encoder);
		} catch (Exception ex) {
			NetLog.getRecord().add(Level.ERROR, ex, System.currentTimeMillis());
			return;
		}
		
		/* Attempt to write serialized data to file */
		
		try {				
			// Sets position 0 and limit to the encoded length before writing.
			encoder.flip();
			// Any existing file is overwritten, not appended to.
			try (FileOutputStream fos = openFileOutput(SR_FILE_NAME, MODE_PRIVATE)) {
				FileChannel ofc = fos.getChannel();
		
				// FileChannel.write may write fewer bytes than remain.
				while(encoder.hasRemaining()) {
					ofc.write(encoder);
				}
			}
		} catch (Throwable thr) {
			NetLog.getRecord().add(Level.ERROR, thr, System.currentTimeMillis());
			// A partly written file is removed so that it is never read back as a record.
			deleteSessionRecord();
		}		
	}

}
