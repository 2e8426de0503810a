/*
 * Exchanges start-up information with a fixed default server at the appinit path. The client sends
 * the app name and version. The server answers with an IP address, current version, ticker text,
 * log server, server time and a force-update flag. AppInitProtocol reads and writes these outer
 * fields directly, so a caller sets appName and appVersion, runs clientTransact, then reads the
 * decoded reply through the getters. Each string travels as a 4-byte length plus its bytes, with
 * -1 marking null.
 */
package net.ralbevio.servercom;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class AppInit extends ServerClientInteraction {

    private static final String SERVER = "balancer.example";
    private static final String PATH = "appinit";

    /**
     * A fresh object encodes empty strings, a serverTime of -1 and no forced update, with
     * logServer set to the default server; appVersion stays null, so it is sent with length -1
     * unless setAppVersion is called.
     */
    public AppInit() {
        super(SERVER, PATH);
        setAppName("");
        setIpAddress("");
        setCurVersion("");
        setTickerText("");
        setLogServer(SERVER);
        setServerTime(-1);
        setForceUpdate(false);
    }

    private String appName, ipAddress, curVersion, tickerText, logServer;
    private long serverTime;
    private boolean forceUpdate;
    private String appVersion;

    public void setAppName(String appName) {
        this.appName = appName;
    }
    public String getAppName() {
        return appName;
    }

    public void setIpAddress(String ipAddress) {
        this.ipAddress = ipAddress;
    }
    public String getIpAddress() {
        return ipAddress;
    }

    public void setCurVersion(String curVersion) {
        this.curVersion = curVersion;
    }
    public String getCurVersion() {
        return curVersion;
    }

    public void setTickerText(String tickerText) {
        this.tickerText = tickerText;
    }
    public String getTickerText() {
        return tickerText;
    }

    public void setLogServer(String logServer) {
        this.logServer = logServer;
    }
    public String getLogServer() {
        return logServer;
    }

    public void setServerTime(long serverTime) {
        this.serverTime = serverTime;
    }
    public long getServerTime() {
        return serverTime;
    }

    public void setForceUpdate(boolean forceUpdate) {
        this.forceUpdate = forceUpdate;
    }
    public boolean isForceUpdate() {
        return forceUpdate;
    }

    public void setAppVersion(String appVersion) {
        this.appVersion = appVersion;
    }
    public String getAppVersion() {
        return appVersion;
    }

    public class AppInitProtocol extends ServerClientInteraction.Protocol {

        public AppInitProtocol() {
            super(ServerClientInteraction.TransactionType.APP_INIT.getEncoding());
        }

        public AppInitProtocol(int encoding) {
            super(encoding);
        }
        public void encodeRequest(ByteBuffer b) throws Exception {
            if (type == ServerClientInteraction.TransactionType.APP_INIT) {
                b.order(ByteOrder.BIG_ENDIAN);
                b.putInt(ServerClientInteraction.TransactionType.APP_INIT.getEncoding());
                // The size excludes the header; with appName "abc" and a null appVersion the body
                // is 7 + 4 = 11 bytes.
                b.putInt(getRequestLength() - 8);
                encodeString(appName, b);
                encodeString(appVersion, b);
            }
        }
        public void decodeRequest(ByteBuffer b) throws Exception {
            if (type == ServerClientInteraction.TransactionType.APP_INIT) {
                b.order(ByteOrder.BIG_ENDIAN);
                // Fields must be read in exactly the order encodeRequest wrote them, since the
                // strings are only length-prefixed and carry no tags.
                appName = decodeString(b);
                appVersion = decodeString(b);
            }
        }
        /**
         * Must mirror encodeRequest byte for byte, because clientTransact allocates the request
         * buffer from this value and a shortfall throws BufferOverflowException.
         */
        public int getRequestLength() {
            int len = 8;
            if (type == ServerClientInteraction.TransactionType.APP_INIT) {
                len += lengthString(appName);
                len += lengthString(appVersion);
            }
            return len;
        }
        public void encodeResponse(ByteBuffer b) throws Exception {
            if (type == ServerClientInteraction.TransactionType.APP_INIT) {
                b.order(ByteOrder.BIG_ENDIAN);
                b.putInt(ServerClientInteraction.TransactionType.APP_INIT.getEncoding());
                b.putInt(getResponseLength() - 8);
                encodeString(ipAddress, b);
                encodeString(curVersion, b);
                encodeString(tickerText, b);
                encodeString(logServer, b);
                // The long takes 8 big-endian bytes and the flag a single byte of 1 or 0, matching
                // the 8 and 1 counted in getResponseLength.
                b.putLong(serverTime);
                b.put((byte) (forceUpdate ? 1 : 0));
            }
        }
        public void decodeResponse(ByteBuffer b) throws Exception {
            if (type == ServerClientInteraction.TransactionType.APP_INIT) {
                b.order(ByteOrder.BIG_ENDIAN);
                ipAddress = decodeString(b);
                curVersion = decodeString(b);
                tickerText = decodeString(b);
                logServer = decodeString(b);
                serverTime = b.getLong();
                // Any nonzero byte decodes as true, not only 1.
                forceUpdate = b.get() != 0;
            }
        }
        /**
         * With all four strings empty this gives 8 + 4*4 + 8 + 1 = 33 bytes, so the size field
         * written would be 25.
         */
        public int getResponseLength() {
            int len = 8;
            if (type == ServerClientInteraction.TransactionType.APP_INIT) {
                len += lengthString(ipAddress);
                len += lengthString(curVersion);
                len += lengthString(tickerText);
                len += lengthString(logServer);
                len += 8; // long
                len += 1; // boolean
            }
            return len;
        }
    }

    /**
     * Each call returns a new protocol bound to this object, so decoded values land in its fields.
     */
    @Override
    public Protocol getProtocol() {
        return new AppInitProtocol();
    }

    @Override
    public Protocol getProtocol(int encoding) {
        return new AppInitProtocol(encoding);
    }
}
