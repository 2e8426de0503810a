/*
 * Performs one HTTP exchange: it posts a prepared request buffer to a path on the configured
 * server and exposes the reply as a byte channel for a subclass to read.
 */
package net.ralbevio.servercom;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.ReadableByteChannel;

public class ServerInteraction {

    private String server;

    /**
     * reqBody is sent from index 0 up to its position, so it must be left unflipped after writing;
     * respChannel is null until transact runs.
     */
    private ByteBuffer reqBody;
    private ReadableByteChannel respChannel;

    public ServerInteraction(String serverAndPort) {
        server = serverAndPort;
        reqBody = ByteBuffer.allocate(0);
        respChannel = null;
    }

    public void setRequestBuf(ByteBuffer b) {
        reqBody = b;
    }

    public ReadableByteChannel getResponseChannel() {
        return respChannel;
    }

    public void transact(String path) throws IOException {
        String urlString = "http://" + server + "/" + path;
        URL url = new URL(urlString);
        URLConnection conn = url.openConnection();
        // Enabling output lets the body be written; for an HTTP URL this makes the request a POST.
        conn.setDoOutput(true);
        OutputStream out = conn.getOutputStream();
        byte[] outBytes = new byte[reqBody.position()];
        ((Buffer) reqBody).flip();
        reqBody.get(outBytes);
        out.write(outBytes);
        out.flush();
        out.close();
        InputStream in = conn.getInputStream();
        // The channel is left open for the caller to read and close.
        respChannel = Channels.newChannel(in);
    }
}
