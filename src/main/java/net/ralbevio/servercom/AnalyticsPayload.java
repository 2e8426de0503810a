/*
 * Sends a SessionRecord to the server's analytics path using the binary framing of
 * ServerClientInteraction. The inner AnalyticsProtocol reads and writes the enclosing object's
 * sessionRecord field directly. As a result, clientTransact encodes the current record, and
 * serverDecodeRequest replaces it with the one received. Requests carry the 8-byte header followed
 * by the record's encoding; responses are the header alone with an empty body.
 */
package net.ralbevio.servercom;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import net.ralbevio.netlog.session.SessionRecord;

public class AnalyticsPayload extends ServerClientInteraction {

    private static final String PATH = "analytics";

    private SessionRecord sessionRecord;

    public AnalyticsPayload(String server) {
        super(server, PATH);
        sessionRecord = new SessionRecord();
    }

    public void setSessionRecord(SessionRecord sessionRecord) {
        this.sessionRecord = sessionRecord;
    }

    public SessionRecord getSessionRecord() {
        return sessionRecord;
    }

    /**
     * Each method acts only when the type decoded from the constructor's encoding is ANALYTICS;
     * any other encoding writes and reads nothing and reports a length of 8.
     */
    public class AnalyticsProtocol extends ServerClientInteraction.Protocol {

        public AnalyticsProtocol() {
            super(ServerClientInteraction.TransactionType.ANALYTICS.getEncoding());
        }

        public AnalyticsProtocol(int encoding) {
            super(encoding);
        }

        public void encodeRequest(ByteBuffer b) throws Exception {
            if (type == ServerClientInteraction.TransactionType.ANALYTICS) {
                b.order(ByteOrder.BIG_ENDIAN);
                b.putInt(ServerClientInteraction.TransactionType.ANALYTICS.getEncoding());
                // The size field counts only the body, so the 8 header bytes are removed;
                // getEncodedLength must match what encode writes, since the buffer is allocated
                // from getRequestLength.
                b.putInt(getRequestLength() - 8);
                sessionRecord.encode(b);
            }
        }
        public void decodeRequest(ByteBuffer b) throws Exception {
            if (type == ServerClientInteraction.TransactionType.ANALYTICS) {
                b.order(ByteOrder.BIG_ENDIAN);
                // Replaces rather than fills the current record, so a record set earlier through
                // setSessionRecord is dropped from this object.
                sessionRecord = new SessionRecord(b);
            }
        }
        public int getRequestLength() {
            int len = 8;
            if (type == ServerClientInteraction.TransactionType.ANALYTICS) {
                len += sessionRecord.getEncodedLength();
            }
            return len;
        }

        /**
         * no response body for this.
         */
        public void encodeResponse(ByteBuffer b) throws Exception {
            if (type == ServerClientInteraction.TransactionType.ANALYTICS) {
                b.order(ByteOrder.BIG_ENDIAN);
                b.putInt(ServerClientInteraction.TransactionType.ANALYTICS.getEncoding());
                // With no body this always writes a size of 0.
                b.putInt(getResponseLength() - 8);
            }
        }
        public void decodeResponse(ByteBuffer b) throws Exception {
            if (type == ServerClientInteraction.TransactionType.ANALYTICS) {
                b.order(ByteOrder.BIG_ENDIAN);
            }
        }
        /**
         * The ANALYTICS branch adds nothing, so the response is the 8-byte header only.
         */
        public int getResponseLength() {
            int len = 8;
            if (type == ServerClientInteraction.TransactionType.ANALYTICS) {
                len += 0;
            }
            return len;
        }
    }

    /**
     * Each call makes a new protocol, but every one of them works on this object's sessionRecord.
     */
    @Override
    public Protocol getProtocol() {
        return new AnalyticsProtocol();
    }

    @Override
    public Protocol getProtocol(int encoding) {
        return new AnalyticsProtocol(encoding);
    }
}
