/*
 * Creates SSL sockets from a TLSv1.2 context and makes sure TLSv1.2 is enabled on each one. Every
 * createSocket overload hands off directly to the delegate factory and then passes the result
 * through wrapSocket. The cipher-suite getters return the delegate's lists unchanged.
 */
package com.talrorix.labcentral.labapp.webservice;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * This class handles setting the ciphers and protocols on a client connection to an
 * HTTPS endpoint.  Here we are expecting TLSv1.2.
 */

public class LabSslSocketFactory extends SSLSocketFactory {
    private SSLSocketFactory delegate;

    public LabSslSocketFactory() {
        try {
            SSLContext sslContext = SSLContext.getInstance("TLSv1.2");
            // Null arguments make the context use the platform's default key managers, trust
            // managers and source of randomness.
            sslContext.init(null, null, null);
            delegate = sslContext.getSocketFactory();
        } catch (NoSuchAlgorithmException | KeyManagementException e) {
            e.printStackTrace();
        }
    }

    @Override
    public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException {
        // The cast holds because the delegate comes from an SSLContext, whose socket factory
        // produces SSLSocket instances.
        return wrapSocket((SSLSocket) delegate.createSocket(s, host, port, autoClose));
    }

    @Override
    public String[] getDefaultCipherSuites() {
        return delegate.getDefaultCipherSuites();
    }

    @Override
    public String[] getSupportedCipherSuites() {
        return delegate.getSupportedCipherSuites();
    }

    @Override
    public Socket createSocket(String host, int port) throws IOException {
        return wrapSocket((SSLSocket) delegate.createSocket(host, port));
    }

    @Override
    public Socket createSocket(InetAddress host, int port) throws IOException {
        return wrapSocket((SSLSocket) delegate.createSocket(host, port));
    }

    @Override
    public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
        return wrapSocket((SSLSocket) delegate.createSocket(host, port, localHost, localPort));
    }

    @Override
    public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
        return wrapSocket((SSLSocket) delegate.createSocket(address, port, localAddress, localPort));
    }

    private static Socket wrapSocket(SSLSocket sslSocket) {
        // Adds TLSv1.2 to the enabled protocols only when the socket supports it and it is not
        // already enabled; the others stay enabled. Example: enabled TLSv1 and TLSv1.1, with
        // TLSv1.2 supported, become TLSv1, TLSv1.1, TLSv1.2. If TLSv1.2 is unsupported, the same
        // list is set back unchanged.
        List<String> protocols = new ArrayList<>(Arrays.asList(sslSocket.getEnabledProtocols()));
        if (!protocols.contains("TLSv1.2")
                && Arrays.asList(sslSocket.getSupportedProtocols()).contains("TLSv1.2")) {
            protocols.add("TLSv1.2");
        }
        sslSocket.setEnabledProtocols(protocols.toArray(new String[0]));
        return sslSocket;
    }

}
