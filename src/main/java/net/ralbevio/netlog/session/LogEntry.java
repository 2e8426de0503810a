/*
 * Base log record holding a severity level and a timestamp, formatted as a relative-time prefix
 * that subclasses extend.
 */
package net.ralbevio.netlog.session;

public class LogEntry {

    protected Level level;
    protected long time;

    public LogEntry(Level lev, long time) {
        level = lev;
        this.time = time;
    }

    public void setLevel(Level lev) {
        level = lev;
    }

    public Level getLevel() {
        return level;
    }

    public long getTime() {
        return time;
    }

    public String formatText(long delta) {
        // The subtraction runs before concatenation, so time 1500 with delta 1000 yields
        // "500(INFO)".
        return time - delta + "(" + level.toString() + ")";
    }
}
