package net.ralbevio.netlog;

import com.google.ads.Ad;
import com.google.ads.AdListener;
import com.google.ads.AdRequest;

import net.ralbevio.netlog.session.AdEventType;

/**
 * AdEventHandler listens for ad events and logs them into the Net Log.  It is registered
 * as the AdListener of an ad view in the application.
 *
 */
public class AdEventHandler implements AdListener {
	
	/**
	 * pubID is the Google publisher id of the publishing entity whose ads are being
	 * displayed in the ad view that this AdEventHandler instance is registered with.
	 */
	
	private String pubID;

	/**
	 * Constructs the AdEventHandler with a specified publisher ID associated with
	 * all logged messages for the object's lifetime.
	 * 
	 * @param pub the publisher's Google ID
	 */
	public AdEventHandler(String pub) {
		// Every event logged through this instance carries this publisher id.
		pubID = pub;
	}
	
	/**
	 * Logs an AdEvent into the session record.
	 * 
	 * @param type is the AdEvent type
	 */
	private void logEvent(AdEventType type) {
		// Goes to the logger's current record, so after a clear or restore, events land in the new
		// record.
		NetLog.getLogger().logAd(type, pubID);
	}

	/*
	 *  Standard AdListener interface method
	 */
	
	@Override
	public void onDismissScreen(Ad ad) {
		logEvent(AdEventType.DISMISS_AD);
	}

	/*
	 *  Standard AdListener interface method
	 */
	
	@Override
	public void onFailedToReceiveAd(Ad ad, AdRequest.ErrorCode err) {
		AdEventType type;
		// Each branch assigns type. The default branch covers INTERNAL_ERROR and any other code
		// the SDK reports.
		switch(err) {
		case INVALID_REQUEST:
			type = AdEventType.RECV_ERR_INVALID_REQ;
			break;
		case NO_FILL:
			type = AdEventType.RECV_ERR_NO_FILL;
			break;
		case NETWORK_ERROR:
			type = AdEventType.RECV_ERR_NETWORK;
			break;
		default:
			type = AdEventType.RECV_ERR_INTERNAL;
			break;
		}
		logEvent(type);
	}

	/*
	 *  Standard AdListener interface method
	 */
	
	@Override
	public void onLeaveApplication(Ad ad) {
		logEvent(AdEventType.LEAVE_APP);
	}

	/*
	 *  Standard AdListener interface method
	 */
	
	@Override
	public void onPresentScreen(Ad ad) {
		logEvent(AdEventType.PRESENT_AD);
	}

	/*
	 *  Standard AdListener interface method
	 */

	@Override
	public void onReceiveAd(Ad ad) {
		logEvent(AdEventType.RECEIVE_AD);
	}
	
}
