// Stand-in for the cloud server: the streaming host. One port answers both the session calls (plain
// HTTP, handed on to the cloud stand-in's own port) and the WebSockets of a camera
// (/streaming/camera) and its viewers (/streaming/viewer), carried by Java-WebSocket. The first
// text a socket sends joins the session its sessionId names; after that a camera's texts go to the
// session's viewers and a viewer's texts to its camera. A camera hears how many viewers it has
// ({"viewers": n}); viewers hear when their camera comes (cameraStatus 7) and goes (6).
package server;

import com.alibaba.fastjson.JSONObject;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class StreamingRelay
{
    /** One session: its camera's socket and its viewers' sockets. */
    private static class Session
    {
        WebSocket camera;
        final List<WebSocket> viewers = new ArrayList<>();
    }

    /** What a socket is: a camera or a viewer, and the session it joined (null until it sends). */
    private static class Peer
    {
        boolean camera;
        String sessionId;
    }

    private final int httpPort;
    private final Map<String, Session> sessions = new HashMap<>();
    private final Sockets sockets;
    private final ServerSocket front;

    StreamingRelay(int httpPort) throws IOException
    {
        this.httpPort = httpPort;
        sockets = new Sockets();
        front = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
    }

    void start()
    {
        sockets.start();
        try
        {
            if (!sockets.started.await(10, TimeUnit.SECONDS))
            {
                throw new IllegalStateException("The WebSocket server did not start");
            }
        } catch (InterruptedException e)
        {
            throw new IllegalStateException(e);
        }
        Thread accept = new Thread(() -> {
            while (!front.isClosed())
            {
                try
                {
                    Socket client = front.accept();
                    Thread t = new Thread(() -> pass(client));
                    t.setDaemon(true);
                    t.start();
                } catch (IOException e)
                {
                    return;
                }
            }
        });
        accept.setDaemon(true);
        accept.start();
    }

    void stop()
    {
        try
        {
            front.close();
            sockets.stop(1000);
        } catch (IOException | InterruptedException e)
        {
            // Stopping anyway.
        }
    }

    public int getPort()
    {
        return front.getLocalPort();
    }

    /** How many cameras are connected. */
    public synchronized int cameras()
    {
        int n = 0;
        for (Session session : sessions.values())
        {
            if (session.camera != null)
            {
                n++;
            }
        }
        return n;
    }

    /** Hands a connection on to the WebSocket server when it asks for an upgrade, else to the HTTP port. */
    private void pass(Socket client)
    {
        try
        {
            InputStream in = client.getInputStream();
            ByteArrayOutputStream head = new ByteArrayOutputStream();
            int b;
            while ((b = in.read()) != -1)
            {
                head.write(b);
                byte[] h = head.toByteArray();
                int n = h.length;
                if (n >= 4 && h[n - 4] == '\r' && h[n - 3] == '\n' && h[n - 2] == '\r' && h[n - 1] == '\n')
                {
                    break;
                }
            }
            boolean upgrade = head.toString(StandardCharsets.ISO_8859_1.name()).toLowerCase().contains("upgrade: websocket");
            Socket backend = new Socket("127.0.0.1", upgrade ? sockets.getPort() : httpPort);
            backend.getOutputStream().write(head.toByteArray());
            Thread back = new Thread(() -> pump(backend, client));
            back.setDaemon(true);
            back.start();
            pump(client, backend);
        } catch (IOException e)
        {
            close(client);
        }
    }

    private static void pump(Socket from, Socket to)
    {
        try
        {
            InputStream in = from.getInputStream();
            OutputStream out = to.getOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1)
            {
                out.write(buffer, 0, n);
                out.flush();
            }
        } catch (IOException e)
        {
            // One side closed.
        }
        close(from);
        close(to);
    }

    private static void close(Socket socket)
    {
        try
        {
            socket.close();
        } catch (IOException e)
        {
            // Closed already.
        }
    }

    private static void send(WebSocket to, String text)
    {
        if (to != null && to.isOpen())
        {
            to.send(text);
        }
    }

    private static String viewers(Session session)
    {
        return new JSONObject().fluentPut("viewers", session.viewers.size()).toJSONString();
    }

    private synchronized void received(WebSocket conn, String text)
    {
        Peer peer = conn.getAttachment();
        if (peer.sessionId == null)
        {
            String sessionId = JSONObject.parseObject(text).getString("sessionId");
            if (sessionId == null)
            {
                return;
            }
            peer.sessionId = sessionId;
            Session session = sessions.computeIfAbsent(sessionId, k -> new Session());
            if (peer.camera)
            {
                session.camera = conn;
                for (WebSocket viewer : session.viewers)
                {
                    send(viewer, "{\"cameraStatus\":7}");
                }
            } else
            {
                session.viewers.add(conn);
            }
            send(session.camera, viewers(session));
            return;
        }
        Session session = sessions.get(peer.sessionId);
        if (peer.camera)
        {
            for (WebSocket viewer : session.viewers)
            {
                send(viewer, text);
            }
        } else
        {
            send(session.camera, text);
        }
    }

    private synchronized void closed(WebSocket conn)
    {
        Peer peer = conn.getAttachment();
        Session session = peer == null || peer.sessionId == null ? null : sessions.get(peer.sessionId);
        if (session == null)
        {
            return;
        }
        if (peer.camera && session.camera == conn)
        {
            session.camera = null;
            for (WebSocket viewer : session.viewers)
            {
                send(viewer, "{\"cameraStatus\":6}");
            }
        } else if (!peer.camera)
        {
            session.viewers.remove(conn);
            send(session.camera, viewers(session));
        }
    }

    private class Sockets extends WebSocketServer
    {
        final CountDownLatch started = new CountDownLatch(1);

        Sockets()
        {
            super(new InetSocketAddress("127.0.0.1", 0));
            setReuseAddr(true);
        }

        @Override
        public void onOpen(WebSocket conn, ClientHandshake handshake)
        {
            Peer peer = new Peer();
            peer.camera = handshake.getResourceDescriptor().startsWith("/streaming/camera");
            conn.setAttachment(peer);
        }

        @Override
        public void onClose(WebSocket conn, int code, String reason, boolean remote)
        {
            closed(conn);
        }

        @Override
        public void onMessage(WebSocket conn, String message)
        {
            received(conn, message);
        }

        @Override
        public void onError(WebSocket conn, Exception ex)
        {
            // The connection closes and onClose reports it.
        }

        @Override
        public void onStart()
        {
            started.countDown();
        }
    }
}
