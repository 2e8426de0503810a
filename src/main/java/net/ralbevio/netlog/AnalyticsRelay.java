package net.ralbevio.netlog;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import java.nio.Buffer;
import java.nio.ByteBuffer;

import net.ralbevio.netlog.session.SessionRecord;
import net.ralbevio.servercom.AnalyticsPayload;

/**
 * AnalyticsRelay is a service to handle sending the session record to the
 * server.  The encoded record and the server are passed in the starting intent,
 * and the service stops itself once the record has been sent.
 * 
 *
 */
public class AnalyticsRelay extends Service {

	/*
	 * Standard Service method
	 */
	
	@Override
	public IBinder onBind(Intent intent) {
		/* No binding */
		return null;
	}
	
	/*
	 * Standard Service method
	 */
	
	@Override
	public void onCreate() {
	}

	/*
	 * Standard Service method
	 */
	
	@Override
	public void onDestroy() {
	}

	/*
	 * Standard Service method
	 */
	
	@Override
	public void onStart(final Intent intent, int startId) {
		// Reading the extras and sending run on a separate thread, off the thread that calls
		// onStart.
		Runnable r = new Runnable() {
			public void run() {
				try {
					byte[] analytics = intent.getExtras().getByteArray("analytics");
					ByteBuffer buffer = ByteBuffer.wrap(analytics);
					// sendPayload flips the buffer, so the position must sit at the end first. For
					// a 40-byte array the flip gives position 0 and limit 40. Without this line,
					// wrap leaves the position at 0 and the flip yields an empty buffer.
					buffer.position(analytics.length);
					String server = intent.getExtras().getString("server");
					sendPayload(buffer, server);
					// Reached only if nothing above threw.
					AnalyticsRelay.this.stopSelf();
				} catch (Throwable thr) {
					Log.e("AnalyticsRelay", "Error while processing intent", thr);
				}
			}
		};
		
		Thread th = new Thread(r);
		th.start();
	}
	
	/**
	 * Sends binary content to server in a SessionRecord object, using an
	 * AnalyticsPayload object.
	 * 
	 * @param buffer holds the encoded record, positioned at its end
	 * @param server is the server to which data is sent.
	 */
	public static void sendPayload(ByteBuffer buffer, String server) {
		AnalyticsPayload ap = new AnalyticsPayload(server);

		// Precondition: the position marks the end of the encoded data. After the flip, position
		// is 0 and limit is the old position.
		buffer.flip();

		// Failures are only logged, so callers get no signal that the send failed.
		try {
			ap.setSessionRecord(new SessionRecord(buffer));
			ap.clientTransact();
		} catch (Exception ex) {
			Log.e("AnalyticsRelay", "Unable to encode/send session record.  ", ex);
		}		
	}

	
}
