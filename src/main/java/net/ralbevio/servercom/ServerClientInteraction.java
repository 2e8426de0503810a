/*
 * Frames requests and responses for HTTP exchanges as an 8-byte big-endian header followed by a
 * body. The header holds a protocol code, then the body size, and each subclass's Protocol defines
 * the body layout. On the client, clientTransact sizes and encodes a request, posts it through
 * ServerInteraction.transact, reads the header and body back and hands them to the Protocol named
 * by the returned code. On the server, serverDecodeRequest and serverEncodeResponse do the reverse
 * over plain streams. Protocol is a non-static inner class, so its encoders read and write the
 * subclass's fields, which is how decoded values reach the caller.
 */
package net.ralbevio.servercom;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.Channels;
import java.nio.channels.ReadableByteChannel;

public abstract class ServerClientInteraction extends ServerInteraction {

    /**
     * Each transaction is headed by a long header of 8 bytes.
     * The long header is broken into two 4 byte header values: protocol and size.
     * The protocol portion is used to identify the transaction.
     * The size portion is used to indicate how many bytes are expected to follow.
     *
     * Transaction start with a request.  The protocol is used to identify
     * the particular command the client would like the server to execute.
     * The protocol is one of enum @link #TransactionType
     *
     */

    private String path;

    /**
     * path is appended to the server URL on every clientTransact.
     */
    public ServerClientInteraction(String server, String path) {
        super(server);
        this.path = path;
    }


    /**
     * Order matters: the request is encoded before transact sends it, and the response channel
     * exists only after transact returns.
     */
    public void clientTransact() throws Exception {
        Protocol p = getProtocol();
        ByteBuffer req = ByteBuffer.allocate(p.getRequestLength());
        p.encodeRequest(req);
        setRequestBuf(req);

        transact(path);

        ReadableByteChannel respChn = getResponseChannel();

        ByteBuffer respHead = ByteBuffer.allocate(8);
        int nRead = 0;
        // Loops because one read may return fewer than 8 bytes; it stops when full or when read
        // returns -1 at end of stream, in which case the flipped header is short and getInt throws
        // BufferUnderflowException.
        while (respHead.hasRemaining() && nRead >= 0) {
            nRead = respChn.read(respHead);
        }
        respHead.order(ByteOrder.BIG_ENDIAN);
        ((Buffer) respHead).flip();
        int protocol = respHead.getInt();
        int size = respHead.getInt();

        ByteBuffer respBody = readBody(respChn, size);
        respChn.close();

        respBody.order(ByteOrder.BIG_ENDIAN);
        ((Buffer) respBody).flip();
        // The decoder is chosen from the code the server sent; an unknown code gives a null type,
        // so the AnalyticsPayload and AppInit protocols then decode nothing.
        Protocol pResp = getProtocol(protocol);
        // should match request protocol... and TransactionType
        pResp.decodeResponse(respBody);
    }

    public TransactionType serverDecodeRequest(InputStream in) throws Exception {
        ReadableByteChannel reqChn = Channels.newChannel(in);

        ByteBuffer reqHead = ByteBuffer.allocate(8);
        int nRead = 0;
        while (reqHead.hasRemaining() && nRead >= 0) {
            nRead = reqChn.read(reqHead);
        }
        reqHead.order(ByteOrder.BIG_ENDIAN);
        ((Buffer) reqHead).flip();
        int protocol = reqHead.getInt();
        int size = reqHead.getInt();

        ByteBuffer reqBody = readBody(reqChn, size);
        reqChn.close();

        reqBody.order(ByteOrder.BIG_ENDIAN);
        ((Buffer) reqBody).flip();
        // The protocol stores the decoded fields on this object, and the returned type is null
        // when the header code is unknown.
        getProtocol(protocol).decodeRequest(reqBody);
        return TransactionType.fromEncoding(protocol);
    }

    /**
     * Writes the header and body to out but neither flushes nor closes it.
     */
    public void serverEncodeResponse(OutputStream out, TransactionType type)
            throws Exception {

        Protocol p = getProtocol(type.getEncoding());
        ByteBuffer respBuf = ByteBuffer.allocate(p.getResponseLength());
        p.encodeResponse(respBuf);
        // Copies only the bytes encodeResponse wrote, counted by the buffer's position before the
        // flip.
        byte[] tmp = new byte[respBuf.position()];
        ((Buffer) respBuf).flip();
        respBuf.get(tmp);
        out.write(tmp);
    }

    /**
     * Reads size bytes unless the stream ends first, returning the buffer unflipped with its
     * position at the count read; a size of 0 returns an empty buffer without reading.
     */
    private static ByteBuffer readBody(ReadableByteChannel chn, int size)
            throws IOException {
        if (size < 0) {
            throw new IOException("Invalid body size: " + size);
        }
        // Starts at no more than 8192 bytes and grows only as data arrives, so a large header size
        // does not by itself allocate that much; size 20000 grows 8192 to 16384 to 20000.
        ByteBuffer body = ByteBuffer.allocate(Math.min(size, 8192));
        int nRead = 0;
        while (body.position() < size && nRead >= 0) {
            if (!body.hasRemaining()) {
                // Doubling in long arithmetic keeps 2 * capacity from overflowing int before it is
                // capped at size.
                int cap = (int) Math.min(size, 2L * body.capacity());
                ByteBuffer bigger = ByteBuffer.allocate(cap);
                ((Buffer) body).flip();
                // After the flip, put copies everything read so far into the larger buffer, and
                // reading continues after it.
                bigger.put(body);
                body = bigger;
            }
            nRead = chn.read(body);
        }
        return body;
    }

    public abstract Protocol getProtocol();
    public abstract Protocol getProtocol(int encoding);


    /**
     * Holds both the request and the response layout of one transaction, so the client and server
     * sides share one definition.
     */
    public abstract class Protocol {

        protected TransactionType type;

        public Protocol(int encoding) {
            // type is null when the encoding matches no TransactionType, which makes the type
            // checks in the subclasses fail.
            this.type = TransactionType.fromEncoding(encoding);
        }

        public abstract void encodeRequest(ByteBuffer b) throws Exception;
        public abstract void decodeRequest(ByteBuffer b) throws Exception;
        public abstract int getRequestLength();

        public abstract void encodeResponse(ByteBuffer b) throws Exception;
        public abstract void decodeResponse(ByteBuffer b) throws Exception;
        public abstract int getResponseLength();

        /**
         *
         * @param str may be null
         * @param b
         */

        public void encodeString(String str, ByteBuffer b) {
            // null is sent as length -1 with no bytes; decodeString maps -1 back to null and 0 to
            // an empty string. getBytes uses the platform default charset, so both ends must share
            // it for non-ASCII text.
            if (str == null) {
                b.putInt(-1);
            } else {
                byte[] strBytes = str.getBytes();
                b.putInt(strBytes.length);
                b.put(strBytes);
            }
        }

        public String decodeString(ByteBuffer b) {
            int len = b.getInt();
            String s;
            if (len < 0) {
                s = null;
            } else if (len == 0) {
                s = "";
            } else {
                byte[] strBytes = new byte[len];
                b.get(strBytes);
                s = new String(strBytes);
            }
            return s;
        }

        public int lengthString(String str) {
            // Counts the 4-byte length prefix plus the encoded bytes, matching encodeString: null
            // gives 4 and "abc" gives 7.
            return (str == null) ? 4 : str.getBytes().length + 4;
        }
    }

    /**
     * Codes carried in the first header int; 1 and 2 are the only values recognised.
     */
    public enum TransactionType {
        ANALYTICS(1), APP_INIT(2);
        private int idx;

        TransactionType(int idx) {
            this.idx = idx;
        }

        public int getEncoding() {
            return idx;
        }

        public static TransactionType fromEncoding(int encoding) {
            TransactionType l = null;
            for (TransactionType x : values()) {
                if (encoding == x.getEncoding()) {
                    l = x;
                    break;
                }
            }
            return l;
        }
    }
}
