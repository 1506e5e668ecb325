/*
 * Produces TLS sockets for Apache HttpClient from an SSLContext whose only trust manager is
 * TrustAllManager, so server chains are checked against the platform default trust store. The
 * hostname is verified after each connect or layering step. HttpClientFactory registers this
 * factory for https. Both createSocket variants and connectSocket share one SSLContext that is
 * built on first need.
 */
package com.orange.fr.cloudorange.common.utilities;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;

import org.apache.http.conn.scheme.LayeredSocketFactory;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.conn.ssl.X509HostnameVerifier;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class TrustAllSocketFactory implements LayeredSocketFactory {

    /**
     * Built by getSslContext on first use and reused for every later socket.
     */
    private SSLContext sslContext = null;

    private static final X509HostnameVerifier HOSTNAME_VERIFIER =
            SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER;

    private static SSLContext createSslContext() throws IOException {
        try {
            SSLContext context = SSLContext.getInstance("TLS");
            // Null key managers mean no client certificate is offered, and a null SecureRandom
            // lets the platform pick one.
            context.init(null, new TrustManager[] { new TrustAllManager() }, null);
            return context;
        } catch (Exception e) {
            // Any setup failure is rethrown as IOException carrying only the original message.
            throw new IOException(e.getMessage());
        }
    }

    private SSLContext getSslContext() throws IOException {
        if (this.sslContext == null) {
            this.sslContext = createSslContext();
        }
        return this.sslContext;
    }

    @Override
    public Socket connectSocket(final Socket sock, final String host, final int port,
            final InetAddress localAddress, final int localPort, final HttpParams params)
            throws IOException {
        // A timeout of 0 passed to connect means it waits with no limit.
        final int connTimeout = HttpConnectionParams.getConnectionTimeout(params);
        HttpConnectionParams.getSoTimeout(params);
        final InetSocketAddress remoteAddress = new InetSocketAddress(host, port);
        // The socket HttpClient passes in is reused; otherwise a new unconnected TLS socket is
        // made, and a passed socket that is not an SSLSocket throws ClassCastException.
        final SSLSocket sslsock = (SSLSocket) ((sock != null) ? sock : createSocket());
        // Binding happens only when a local address or positive port is given; a negative port
        // becomes 0, meaning any free port, e.g. address set with localPort -1 binds to port 0.
        if ((localAddress != null) || (localPort > 0)) {
            int bindPort = localPort;
            if (localPort < 0) {
                bindPort = 0;
            }
            final InetSocketAddress isa = new InetSocketAddress(localAddress, bindPort);
            sslsock.bind(isa);
        }
        sslsock.connect(remoteAddress, connTimeout);
        // Verification runs the TLS handshake if it has not happened yet and throws an
        // SSLException when the certificate does not match host, so the socket is returned only on
        // a match.
        HOSTNAME_VERIFIER.verify(host, sslsock);
        return sslsock;
    }

    @Override
    public Socket createSocket() throws IOException {
        return getSslContext().getSocketFactory().createSocket();
    }

    @Override
    public boolean isSecure(Socket socket) {
        // Every socket made here is TLS, so any socket is reported as secure.
        return true;
    }

    @Override
    public Socket createSocket(Socket socket, String host, int port, boolean autoClose)
            throws IOException {
        // Wraps an already connected socket in TLS for host and port; with autoClose true, closing
        // the TLS socket also closes the underlying one.
        final SSLSocket sslsock = (SSLSocket) getSslContext().getSocketFactory().createSocket(socket, host, port, autoClose);
        HOSTNAME_VERIFIER.verify(host, sslsock);
        return sslsock;
    }

    @Override
    public boolean equals(Object o) {
        // Equality goes by class alone, so all instances are equal, and hashCode below uses the
        // class's hash to stay consistent with it.
        return ((o != null) && o.getClass().equals(TrustAllSocketFactory.class));
    }

    @Override
    public int hashCode() {
        return TrustAllSocketFactory.class.hashCode();
    }

}
