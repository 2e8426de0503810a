/*
 * Log severity levels, each with a fixed integer encoding from 20 for FATAL_ERROR to 100 for DEBUG
 * in steps of 20.
 */
package net.ralbevio.netlog.session;

public enum Level {
    FATAL_ERROR(20), ERROR(40), WARNING(60), INFO(80), DEBUG(100);

    private int idx;

    Level(int idx) {
        this.idx = idx;
    }

    public int getEncoding() {
        return idx;
    }

    /**
     * Linear search; an encoding that matches no level, such as 50, returns null.
     */
    public static Level fromEncoding(int encoding) {
        Level l = null;
        for (Level x : values()) {
            if (encoding == x.getEncoding()) {
                l = x;
                break;
            }
        }
        return l;
    }
}
