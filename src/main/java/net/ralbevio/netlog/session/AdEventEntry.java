/*
 * Logs an ad event at a level derived from its type, and formats it as the base text plus the type
 * and publisher ID.
 */
package net.ralbevio.netlog.session;

public class AdEventEntry extends LogEntry {

	private AdEventType type;
	private String pubID;
	
	public AdEventEntry(long timestamp, AdEventType type, String pubID) {
		super(Level.INFO, timestamp);
		
		// Types not listed here, such as a received or dismissed ad, keep INFO; a null type throws
		// NullPointerException.
		switch(type) {
		case RECV_ERR_INTERNAL:
		case RECV_ERR_INVALID_REQ:
			setLevel(Level.ERROR);
			break;
			
		case RECV_ERR_NETWORK:
		case RECV_ERR_NO_FILL:
			setLevel(Level.WARNING);
			break;
		}
		setType(type);
		setPubID(pubID);
	}

	@Override
	public String formatText(long delta) {
		return super.formatText(delta) + " Ad Event: type=" + getType()
			+ " pubID=" + getPubID();
	}

	public void setPubID(String pubID) {
		this.pubID = pubID;
	}

	public String getPubID() {
		return pubID;
	}

	public void setType(AdEventType type) {
		this.type = type;
	}

	public AdEventType getType() {
		return type;
	}
	
}
