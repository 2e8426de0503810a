/*
 * Lists ad event kinds, each with a fixed integer encoding that fromEncoding maps back to its
 * constant, returning null when no constant matches.
 */
package net.ralbevio.netlog.session;

public enum AdEventType {

	RECEIVE_AD(0),
	PRESENT_AD(1),
	LEAVE_APP(2),
	DISMISS_AD(3),
	RECV_ERR_INTERNAL(4),
	RECV_ERR_INVALID_REQ(5),
	RECV_ERR_NO_FILL(6),
	RECV_ERR_NETWORK(7);
	
	private int idx;
	
	private AdEventType(int idx) {
		this.idx = idx;
	}
	
	public int getEncoding() {
		return idx;
	}
	
	public static AdEventType fromEncoding(int idx) {
		for (AdEventType s : AdEventType.values()) {
			if (idx == s.getEncoding()) {
				return s;
			}
		}
		return null;
	}
	
}
