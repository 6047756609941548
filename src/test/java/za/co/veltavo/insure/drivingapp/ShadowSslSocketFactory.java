package za.co.veltavo.insure.drivingapp;

import android.net.SSLCertificateSocketFactory;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;

import javax.net.ssl.SSLSocketFactory;

/**
 * Robolectric has no working SSLCertificateSocketFactory: the framework's casts each socket to a
 * platform class that Robolectric's Conscrypt does not make. This shadow makes the sockets with the
 * default SSL socket factory, as the framework's delegate would.
 */
@Implements(SSLCertificateSocketFactory.class)
public class ShadowSslSocketFactory {
    private static SSLSocketFactory delegate() {
        return (SSLSocketFactory) SSLSocketFactory.getDefault();
    }

    @Implementation
    protected Socket createSocket(Socket k, String host, int port, boolean close) throws IOException {
        return delegate().createSocket(k, host, port, close);
    }

    @Implementation
    protected Socket createSocket() throws IOException {
        return delegate().createSocket();
    }

    @Implementation
    protected Socket createSocket(InetAddress addr, int port, InetAddress localAddr, int localPort) throws IOException {
        return delegate().createSocket(addr, port, localAddr, localPort);
    }

    @Implementation
    protected Socket createSocket(InetAddress addr, int port) throws IOException {
        return delegate().createSocket(addr, port);
    }

    @Implementation
    protected Socket createSocket(String host, int port, InetAddress localAddr, int localPort) throws IOException {
        return delegate().createSocket(host, port, localAddr, localPort);
    }

    @Implementation
    protected Socket createSocket(String host, int port) throws IOException {
        return delegate().createSocket(host, port);
    }
}
