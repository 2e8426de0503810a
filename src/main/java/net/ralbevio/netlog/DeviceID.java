/*
 * Gives the app a persistent 64-bit device ID kept in two places: a text file on external storage
 * and a private shared-preferences entry, where -1 means "not found" in both. getDeviceID reads
 * both stores and lets the external file win, copying its value into preferences. Otherwise it
 * copies the preference value out to the file. Only when neither store holds a value does it
 * create a new ID and write it to both. Each read and write helper swallows its own failures, so a
 * store that cannot be reached simply reads as -1 or stays unwritten.
 */
package net.ralbevio.netlog;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.provider.Settings;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.FileWriter;
import java.util.UUID;

public class DeviceID {
	private static final String prefsGroup = "prefs.e0";
	private static final String prefsId = "dev";
	
	private static final String primaryFileName = "/prefs.e0.conf";
	private static final String secondaryFileName = "/external_sd/prefs.e0.conf";
	
	private static long retrieveDeviceIDExternal() {
		long deviceID = -1;
		String extPath = Environment.getExternalStorageDirectory().getAbsolutePath();
		try {
			FileReader fn = new FileReader(extPath + primaryFileName);
			BufferedReader br = new BufferedReader(fn);
			String devIDStr = br.readLine();
			br.close();
			// A missing first line gives null and non-numeric text fails to parse; both throw, the
			// catch leaves -1, and the secondary path is then tried.
			deviceID = Long.parseLong(devIDStr);
		} catch (Throwable e) {
			deviceID = -1;
		}
		
		if (deviceID == -1) {
			try {
				FileReader fn = new FileReader(extPath + secondaryFileName);
				BufferedReader br = new BufferedReader(fn);
				String devIDStr = br.readLine();
				br.close();
				deviceID = Long.parseLong(devIDStr);
			} catch (Throwable e) {
				deviceID = -1;
			}			
		}
		return deviceID;
	}
	
	private static long retrieveDeviceIDSharedPrefs(Context ctx) {
		// Returns -1 when the key has never been saved.
		return ctx.getSharedPreferences(prefsGroup, Context.MODE_PRIVATE).getLong(prefsId, -1);		
	}
	
	private static void saveDeviceIDExternal(long deviceID) {
		String extPath = Environment.getExternalStorageDirectory().getAbsolutePath();
		boolean success = false;
		
		try {
			FileWriter fn = new FileWriter(extPath + primaryFileName);
			// Written as decimal text on one line so the retrieve path can read it back with
			// readLine and parseLong.
			fn.write(deviceID + "");
			fn.close();
			success = true;
		} catch (Throwable e) {
			success = false;
		}		
		
		/* If cannot write to primary external drive, try secondary */
		if(!success) {
			try {
				FileWriter fn = new FileWriter(extPath + secondaryFileName);
				fn.write(deviceID + "");
				fn.close();
			} catch (Throwable e) {
				/* Write has failed to both write locations */
			}		
		}	
	}
	
	private static void saveDeviceIDSharedPrefs(long deviceID, Context context) {
		SharedPreferences preference = context.getSharedPreferences(prefsGroup, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preference.edit();
		editor.putLong(prefsId, deviceID);
		editor.commit();		
	}

	private static long createDeviceID(Context ctx) {
		long devID = 0xFFFFFFFFFFFFFFFFl;
		
		/* UUID value */
		UUID uu = UUID.randomUUID();
		devID = devID ^ uu.getLeastSignificantBits();
		devID = devID ^ uu.getMostSignificantBits();
		
		/* Android ID */
		String androidId = Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID);
		if(androidId == null) { androidId = ""; }
		// The int hash is sign-extended to long and a copy shifted into the high 32 bits is added,
		// so it mixes into both halves; a hash of 1 gives 0x100000001.
		long hashCode = (long) androidId.hashCode() + ((long) androidId.hashCode() << 32);
		devID = devID ^ hashCode;		
		
		/* Time (in ms) */
		long timeInMillis = System.currentTimeMillis();
		devID = devID ^ timeInMillis;
		
		return devID;
	}
	
	public static long getDeviceID(Context appContext) {
		long devID, externalID, prefsID;

		externalID = retrieveDeviceIDExternal();
		prefsID = retrieveDeviceIDSharedPrefs(appContext);
		
		// The external file takes precedence, and a differing preference value is overwritten with
		// it.
		if(externalID != -1) {
			if(prefsID != externalID) {
				saveDeviceIDSharedPrefs(externalID, appContext);
			}
			devID = externalID;
		} else {
			if(prefsID != -1) {
				saveDeviceIDExternal(prefsID);
				devID = prefsID;
			} else {
				// Reached only when both stores read -1.
				devID = createDeviceID(appContext);
				saveDeviceIDExternal(devID);
				saveDeviceIDSharedPrefs(devID, appContext);
			}
		}
		return devID;
	}
}
