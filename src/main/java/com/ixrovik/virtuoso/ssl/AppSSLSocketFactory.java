/*
 * Forwards both cipher-suite queries and all five createSocket overloads to one default
 * SSLSocketFactory kept in a field. It adds no settings of its own, so every socket and suite list
 * it returns is the default factory's. Use it wherever a custom SSLSocketFactory instance must be
 * passed in.
 */
package com.ixrovik.virtuoso.ssl;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;

import javax.net.ssl.SSLSocketFactory;

/**
 * {@link AppSSLSocketFactory}
 * The socket factory of the app's HTTPS connections; it opens the platform's default TLS sockets.
 */
public class AppSSLSocketFactory extends SSLSocketFactory {

    /**
     * Taken once per instance. The cast is needed because SSLSocketFactory.getDefault() is
     * declared to return a plain SocketFactory.
     */
    private final SSLSocketFactory factory = (SSLSocketFactory) SSLSocketFactory.getDefault();

    @Override
    public String[] getDefaultCipherSuites() {
        return factory.getDefaultCipherSuites();
    }

    @Override
    public String[] getSupportedCipherSuites() {
        return factory.getSupportedCipherSuites();
    }

    @Override
    public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException {
        // Layers TLS over the already-connected socket s. With autoClose true, closing the
        // returned socket also closes s.
        return factory.createSocket(s, host, port, autoClose);
    }

    @Override
    public Socket createSocket(String host, int port) throws IOException {
        return factory.createSocket(host, port);
    }

    @Override
    public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
        return factory.createSocket(host, port, localHost, localPort);
    }

    @Override
    public Socket createSocket(InetAddress host, int port) throws IOException {
        return factory.createSocket(host, port);
    }

    @Override
    public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
        return factory.createSocket(address, port, localAddress, localPort);
    }
}
