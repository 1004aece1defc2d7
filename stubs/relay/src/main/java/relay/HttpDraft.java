// Stands in for the outside TunnelCraft relay's HTTP side (shared/relay-protocol.md §6): GET /health,
// GET /speedtest/download?size=N and POST /speedtest/upload on the relay's one port. Java-WebSocket
// tries this draft after RFC 6455, so it takes every request that is not a WebSocket upgrade
// (including the JDK client's h2c upgrade offers) and answers it as plain HTTP/1.1.
package relay;

import org.java_websocket.WebSocket;
import org.java_websocket.WebSocketImpl;
import org.java_websocket.drafts.Draft;
import org.java_websocket.enums.CloseHandshakeType;
import org.java_websocket.enums.HandshakeState;
import org.java_websocket.enums.Opcode;
import org.java_websocket.exceptions.IncompleteHandshakeException;
import org.java_websocket.exceptions.InvalidHandshakeException;
import org.java_websocket.framing.BinaryFrame;
import org.java_websocket.framing.Framedata;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.handshake.ClientHandshakeBuilder;
import org.java_websocket.handshake.HandshakeBuilder;
import org.java_websocket.handshake.HandshakeImpl1Client;
import org.java_websocket.handshake.Handshakedata;
import org.java_websocket.handshake.ServerHandshake;
import org.java_websocket.handshake.ServerHandshakeBuilder;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.List;

final class HttpDraft extends Draft {
    private static final int MAX_DOWNLOAD = 16 * 1024 * 1024;

    private String method = "GET";
    private String target = "/";
    private long bodyLength;
    private long bodyRead;
    private boolean answered;

    @Override
    public Handshakedata translateHandshake(ByteBuffer buf) throws InvalidHandshakeException {
        String line = readStringLine(buf);
        if (line == null) {
            throw new IncompleteHandshakeException();
        }
        String[] requestLine = line.split(" ", 3);
        if (requestLine.length != 3 || !requestLine[2].startsWith("HTTP/1.")) {
            throw new InvalidHandshakeException("not an HTTP/1.x request");
        }
        HandshakeImpl1Client request = new HandshakeImpl1Client();
        request.setResourceDescriptor(requestLine[1]);
        for (line = readStringLine(buf); line != null && !line.isEmpty(); line = readStringLine(buf)) {
            int colon = line.indexOf(':');
            if (colon <= 0) {
                throw new InvalidHandshakeException("not an http header");
            }
            request.put(line.substring(0, colon).trim(), line.substring(colon + 1).trim());
        }
        if (line == null) {
            throw new IncompleteHandshakeException();
        }
        method = requestLine[0];
        target = requestLine[1];
        try {
            String length = request.getFieldValue("Content-Length");
            bodyLength = length.isEmpty() ? 0 : Long.parseLong(length);
        } catch (NumberFormatException ex) {
            throw new InvalidHandshakeException("bad Content-Length");
        }
        return request;
    }

    @Override
    public HandshakeState acceptHandshakeAsServer(ClientHandshake request) {
        return "websocket".equalsIgnoreCase(request.getFieldValue("Upgrade")) ? HandshakeState.NOT_MATCHED : HandshakeState.MATCHED;
    }

    /** Nothing is written when the request head is in: the answer follows once the body is read. */
    @Override
    public List<ByteBuffer> createHandshake(Handshakedata handshakedata, boolean withcontent) {
        return List.of();
    }

    /** Request body bytes are counted and dropped; one marker frame says the body is complete. */
    @Override
    public List<Framedata> translateFrame(ByteBuffer buffer) {
        bodyRead += buffer.remaining();
        buffer.position(buffer.limit());
        return !answered && bodyRead >= bodyLength ? List.of(new BinaryFrame()) : List.of();
    }

    @Override
    public void processFrame(WebSocketImpl conn, Framedata frame) {
        answer(conn);
    }

    /** Called when the request head is in and again when its body is; answers once, then closes. */
    void answer(WebSocket conn) {
        if (answered || bodyRead < bodyLength) {
            return;
        }
        answered = true;
        int query = target.indexOf('?');
        String path = query < 0 ? target : target.substring(0, query);
        byte[] body;
        String status = "200 OK";
        if ("GET".equals(method) && "/health".equals(path)) {
            body = "ok".getBytes(StandardCharsets.US_ASCII);
        } else if ("GET".equals(method) && "/speedtest/download".equals(path)) {
            body = new byte[Math.max(0, Math.min(MAX_DOWNLOAD, sizeParameter(query < 0 ? "" : target.substring(query + 1))))];
        } else if ("POST".equals(method) && "/speedtest/upload".equals(path)) {
            body = ("received " + bodyRead).getBytes(StandardCharsets.US_ASCII);
        } else {
            status = "404 Not Found";
            body = "not found".getBytes(StandardCharsets.US_ASCII);
        }
        byte[] head = ("HTTP/1.1 " + status + "\r\nContent-Type: application/octet-stream\r\nContent-Length: "
                + body.length + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII);
        ByteBuffer response = ByteBuffer.allocate(head.length + body.length).put(head).put(body);
        conn.send(response.flip());
        conn.close();
    }

    private static int sizeParameter(String query) {
        for (String pair : query.split("&")) {
            if (pair.startsWith("size=")) {
                try {
                    return Integer.parseInt(pair.substring(5));
                } catch (NumberFormatException ex) {
                    return 0;
                }
            }
        }
        return 0;
    }

    /** Raw bytes go out as they are; control frames (a keepalive ping) write nothing on HTTP. */
    @Override
    public ByteBuffer createBinaryFrame(Framedata framedata) {
        return framedata.getOpcode() == Opcode.BINARY ? framedata.getPayloadData() : ByteBuffer.allocate(0);
    }

    @Override
    public List<Framedata> createFrames(ByteBuffer binary, boolean mask) {
        BinaryFrame frame = new BinaryFrame();
        frame.setPayload(binary);
        return List.of(frame);
    }

    @Override
    public List<Framedata> createFrames(String text, boolean mask) {
        return createFrames(ByteBuffer.wrap(text.getBytes(StandardCharsets.UTF_8)), mask);
    }

    @Override
    public HandshakeState acceptHandshakeAsClient(ClientHandshake request, ServerHandshake response) {
        return HandshakeState.NOT_MATCHED;
    }

    @Override
    public ClientHandshakeBuilder postProcessHandshakeRequestAsClient(ClientHandshakeBuilder request) {
        return request;
    }

    @Override
    public HandshakeBuilder postProcessHandshakeResponseAsServer(ClientHandshake request, ServerHandshakeBuilder response) {
        return response;
    }

    @Override
    public CloseHandshakeType getCloseHandshakeType() {
        return CloseHandshakeType.NONE;
    }

    @Override
    public void reset() {
    }

    @Override
    public Draft copyInstance() {
        return new HttpDraft();
    }
}
