/*
 * Logs a session checkpoint as the base entry text plus the checkpoint's message; a null
 * checkpoint fails only when the entry is formatted.
 */
package net.ralbevio.netlog.session;

public class CheckPointEntry extends LogEntry {

	private CheckPoint chk;
	
	public CheckPointEntry(Level level, CheckPoint chk, long timestamp) {
		super(level, timestamp);
		this.chk = chk;
	}
	
	public CheckPoint getCheckPoint() {
		return chk;
	}

	@Override
	public String formatText(long delta) {
		return super.formatText(delta) + " " + chk.getMessage();
	}

}
