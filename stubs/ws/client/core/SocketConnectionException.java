/*
 * Stand-in for the app's WebSocket client library: thrown by SocketConnection.connect.
 */
package ws.client.core;

public class SocketConnectionException extends Exception {

    public SocketConnectionException(String message) {
        super(message);
    }
}
