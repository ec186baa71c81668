/*
 * Stand-in for the app's WebSocket client library (the one the code also calls a.a.a.*,
 * media.helper.core.MediaHelper and thirdparty.media.core.MediaContext): one client connection to
 * a ws:// or wss:// URL, carried by Java-WebSocket. The callback hears of it on the main Looper.
 */
package ws.client.core;

import android.os.Handler;
import android.os.Looper;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.framing.CloseFrame;
import org.java_websocket.handshake.ServerHandshake;

import java.net.URI;
import java.nio.ByteBuffer;

public class SocketConnection {

    private final Handler handler = new Handler(Looper.getMainLooper());
    private SocketApi.ConnectionCallback callback;
    private URI uri;
    private Client client;

    /**
     * Opens the connection in the background; the callback gets onOpen once the handshake is done,
     * or onClose(CANNOT_CONNECT, ...) if it fails.
     */
    public void connect(URI uri, SocketApi.ConnectionCallback callback) throws SocketConnectionException {
        if (isConnected()) {
            throw new SocketConnectionException("already connected");
        }
        if (uri == null || !("ws".equals(uri.getScheme()) || "wss".equals(uri.getScheme()))) {
            throw new SocketConnectionException("unsupported URI: " + uri);
        }
        this.uri = uri;
        this.callback = callback;
        open();
    }

    private void open() {
        client = new Client(uri);
        client.connect();
    }

    public boolean isConnected() {
        return client != null && client.isOpen();
    }

    /**
     * Connects again to the last URI given to connect. Returns false when already connected or
     * when connect was never called.
     */
    public boolean reconnect() {
        if (isConnected() || uri == null) {
            return false;
        }
        open();
        return true;
    }

    public void disconnect() {
        if (client != null) {
            client.close();
        }
    }

    /**
     * Sends a text frame; nothing is sent while the connection is not open.
     */
    public void sendTextMessage(String payload) {
        if (isConnected()) {
            client.send(payload);
        }
    }

    /**
     * The same as sendTextMessage; CameraMessageHandler calls it by this name.
     */
    public void sendMessage(String payload) {
        sendTextMessage(payload);
    }

    /**
     * The same as sendTextMessage; PPLocalCameraHandler calls it by this name.
     */
    public void onSuccess(String payload) {
        sendTextMessage(payload);
    }

    /**
     * The same as isConnected; PPLocalCameraHandler calls it by this name.
     */
    public boolean onReady() {
        return isConnected();
    }

    /**
     * Hands the Java-WebSocket events of one connection attempt on to the callback.
     */
    private class Client extends WebSocketClient {

        private boolean opened = false;

        Client(URI uri) {
            super(uri);
        }

        @Override
        public void onOpen(ServerHandshake handshake) {
            opened = true;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    callback.onOpen();
                }
            });
        }

        @Override
        public void onMessage(final String message) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    callback.onTextMessage(message);
                }
            });
        }

        @Override
        public void onMessage(ByteBuffer bytes) {
            final byte[] payload = new byte[bytes.remaining()];
            bytes.get(payload);
            handler.post(new Runnable() {
                @Override
                public void run() {
                    callback.onBinaryMessage(payload);
                }
            });
        }

        @Override
        public void onClose(int code, final String reason, boolean remote) {
            final SocketApi.ConnectionCallback.CloseReason closeReason;
            if (!opened) {
                closeReason = SocketApi.ConnectionCallback.CloseReason.CANNOT_CONNECT;
            } else if (code == CloseFrame.NORMAL) {
                closeReason = SocketApi.ConnectionCallback.CloseReason.NORMAL;
            } else if (code == CloseFrame.PROTOCOL_ERROR) {
                closeReason = SocketApi.ConnectionCallback.CloseReason.PROTOCOL_ERROR;
            } else {
                closeReason = SocketApi.ConnectionCallback.CloseReason.CONNECTION_LOST;
            }
            handler.post(new Runnable() {
                @Override
                public void run() {
                    callback.onClose(closeReason, reason);
                }
            });
        }

        @Override
        public void onError(Exception ex) {
            // Java-WebSocket follows every error with onClose, which reports it.
        }
    }
}
