/*
 * A log entry whose free-text message follows the base time and level prefix when formatted.
 */
package net.ralbevio.netlog.session;

public class MessageEntry extends LogEntry {

    private String message;

    public MessageEntry(Level lev, String message, long time) {
        super(lev, time);
        this.message = message;
    }

    public String getMessage() {
        return message;
    }

    @Override
    public String formatText(long delta) {
        return super.formatText(delta) + " " + message;
    }
}
