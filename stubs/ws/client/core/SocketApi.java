/*
 * Stand-in for the app's WebSocket client library (the one the code also calls a.a.a.*,
 * media.helper.core.MediaHelper and thirdparty.media.core.MediaContext): the callback a
 * SocketConnection reports to.
 */
package ws.client.core;

public interface SocketApi {

    interface ConnectionCallback {

        /**
         * Why a connection closed.
         */
        enum CloseReason {
            NORMAL, CANNOT_CONNECT, CONNECTION_LOST, PROTOCOL_ERROR
        }

        void onOpen();

        void onClose(CloseReason code, String reason);

        void onTextMessage(String payload);

        void onRawMessage(byte[] payload);

        void onBinaryMessage(byte[] payload);
    }
}
