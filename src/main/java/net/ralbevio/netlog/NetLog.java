package net.ralbevio.netlog;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.lang.Thread.UncaughtExceptionHandler;
import java.nio.ByteBuffer;

import net.ralbevio.netlog.session.AdEventType;
import net.ralbevio.netlog.session.CheckPoint;
import net.ralbevio.netlog.session.Level;
import net.ralbevio.netlog.session.SessionRecord;

/**
 * NetLog collects log entries into an in-memory session record and sends the
 * record to the analytics server when the session ends.
 *
 */
public class NetLog {

	/**
	 * NetLog is implemented as a Java singleton pattern.
	 */
	private static NetLog singleton = null;

	/**
	 * sr is the instance of the in-memory session record.
	 */
	private SessionRecord sr;
	private String server;
	private Context appContext;

	/**
	 * Default analytics server.
	 */
	public static final String DEFAULT_SERVER = "analytics-server.example";

	/**
	 * Retrieves an instance of the singleton NetLog object.  If one does
	 * not exist, it will be constructed here.
	 * 
	 * @return the singleton instance of the session recorder
	 */
	public static synchronized NetLog getLogger() {
		// Lazy creation. The synchronized method keeps concurrent first calls from making two
		// instances.
		if(singleton == null) {
			singleton = new NetLog();
		}
		return singleton;
	}
	
	/**
	 * Returns the singleton in-memory session record.
	 * 
	 * @return the current session record.
	 */
	public static SessionRecord getRecord() {
		// Callers holding the returned record keep writing to it even after it is cleared or
		// restored.
		return getLogger().getSessionRecord();
	}

	/**
	 * Constructor is declared private for the sake of the singleton object.
	 */
	private NetLog() {
		sr = new SessionRecord();
		server = DEFAULT_SERVER;
		appContext = null;
	}

	/**
	 * Removes all log entries from the session record, and resets e0 server
	 * value to default.
	 */
	public void clearSessionRecord() {
		// A fresh object replaces the record. Holders of the old one still see it unchanged.
		sr = new SessionRecord();
		server = DEFAULT_SERVER;
	}

	/**
	 * Restores a previous state of the session record.
	 * 
	 * @param sr is the session record to make into the current one.
	 */
	public void restoreSession(SessionRecord sr) {
		// Replaces the record as a whole. The server setting is left as it is.
		this.sr = sr;
	}

	/**
	 * Accesses the in-memory session record.
	 * 
	 * @return the session record.
	 */
	public SessionRecord getSessionRecord() {
		return sr;
	}

	/**
	 * Points to a different server for logging.
	 * 
	 * @param newServer the server to send session records to
	 */
	public void setServer(String newServer) {
		server = newServer;
	}
	
	public void logInfo(String s) {
		sr.add(Level.INFO, s, System.currentTimeMillis());
	}
	
	public void logInfo(CheckPoint cp) {
		sr.add(Level.INFO, cp, System.currentTimeMillis());		
	}
	
	public void logWarning(CheckPoint cp) {
		sr.add(Level.WARNING, cp, System.currentTimeMillis());
	}
	
	public void logError(CheckPoint cp) {
		sr.add(Level.ERROR, cp, System.currentTimeMillis());
	}

	public void logAd(AdEventType type, String pubID) {
		sr.add(type, pubID, System.currentTimeMillis());
	}
	
	/**
	 * Ends logging (must be called after the app context is set).  Encodes the
	 * session record and hands it to the AnalyticsRelay service, which sends it
	 * to the server.
	 */
	public void endSession() {
		// Logged before encoding so that the encoded record includes the END_SESSION entry.
		logInfo(CheckPoint.END_SESSION);
		
		// Exact size: encode fills the whole array.
		byte[] bytes = new byte[sr.getEncodedLength()];
		ByteBuffer sb = ByteBuffer.wrap(bytes);

		try {
			sr.encode(sb);
		} catch (Exception ex) {
			Log.e("NetLog", "Error while encoding session record.  ", ex);
			return;
		}

		// Requires setAppContext first. appContext is dereferenced here and in startService.
		Intent intent = new Intent(appContext, AnalyticsRelay.class);
		// bytes backs sb, so it holds the encoded record. AnalyticsRelay rewraps it and moves the
		// position to its end.
		intent.putExtra("analytics", bytes);
		intent.putExtra("server", server);
		appContext.startService(intent);
		// A record stored when a screen was put away is part of this one, so it is not sent again.
		appContext.deleteFile(LoggedActivity.SR_FILE_NAME);
	}
	
	/**
	 * Sends on the calling thread and does not go through the AnalyticsRelay service.
	 */
	private void endSessionAndSend() {
		logInfo(CheckPoint.END_SESSION);
		
		byte[] bytes = new byte[sr.getEncodedLength()];
		ByteBuffer sb = ByteBuffer.wrap(bytes);
	
		try {
			sr.encode(sb);
		} catch (Exception ex) {
			Log.e("NetLog", "Error while encoding session record. ", ex);
			return;
		}
		
		// sb is positioned at the end of the encoding, as sendPayload requires.
		AnalyticsRelay.sendPayload(sb, server);
	}
	
	public void setAppContext(Context ctx) {
		appContext = ctx;
	}

	/**
	 * Wraps the default handler and the given thread's handler so that uncaught
	 * exceptions are logged and the session record is sent.
	 */
	public void setThreadExceptionHandlers(Thread main) {
		// Wraps the process-wide default handler, keeping the previous one for chaining. A Main
		// started again in the same process finds it wrapped already.
		UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
		if(!(previous instanceof UncaughtExceptionLogger)) {
			UncaughtExceptionLogger wrapper = new UncaughtExceptionLogger(previous);
			Thread.setDefaultUncaughtExceptionHandler(wrapper);
		}
		// A thread's own handler takes precedence over the default, so main's handler is wrapped
		// separately. Without one, main answers with its thread group, which hands on to the
		// default handler wrapped above, so that crash is logged there once.
		previous = main.getUncaughtExceptionHandler();
		if(!(previous instanceof UncaughtExceptionLogger) && previous != main.getThreadGroup()) {
			UncaughtExceptionLogger wrapper = new UncaughtExceptionLogger(previous);  
			main.setUncaughtExceptionHandler(wrapper);
		}
	}
	
	private class UncaughtExceptionLogger implements UncaughtExceptionHandler {
		
		private UncaughtExceptionHandler oldHandler;
		
		public UncaughtExceptionLogger(UncaughtExceptionHandler h) {
			oldHandler = h;
		}
		
		public void uncaughtException(Thread thread, Throwable ex) {
			try {
				// The throwable is added to the record before it is encoded, so the sent record
				// contains it.
				sr.add(Level.FATAL_ERROR, ex, System.currentTimeMillis());
				endSessionAndSend();
				// Any later crash starts from an empty record.
				clearSessionRecord();
			} catch (Throwable throwable) {
				Log.e("NetLog", "Error while handling uncaught exception.  ", throwable);
			}
			// Outside the try, so the previous handler still runs even when logging or sending
			// fails.
			if(oldHandler != null) {
				oldHandler.uncaughtException(thread, ex);
			}
		}
		
	}
	
}
