/*
 * Connects a java_websocket client to a native object identified by nativeWebSocket. Native code
 * calls connect, send and close, and the library's open, message, error and close callbacks are
 * forwarded to native static methods. stateLock guards the handle, so once close zeroes it,
 * callbacks no longer reach native code. For wss links, a TLS socket built from the platform's
 * default trust managers is installed before connecting.
 */
package com.e1c.mobile;

import androidx.annotation.Keep;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.exceptions.NotSendableException;
import org.java_websocket.exceptions.WebsocketNotConnectedException;
import org.java_websocket.handshake.ServerHandshake;

import java.net.Socket;
import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.channels.NotYetConnectedException;
import java.security.KeyStore;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

public class WebSocketClientConnection extends WebSocketClient {

  /**
   * Handle of the native peer; close sets it to 0.
   */
  public long nativeWebSocket;

  /**
   * Guards the write of nativeWebSocket in close against its reads in the callbacks.
   */
  public final Object stateLock = new Object();

  @Keep
  private WebSocketClientConnection( URI serverUri, long nativeWebSocket) {
    super( serverUri );
    this.nativeWebSocket = nativeWebSocket;
  }

  @Keep
  public static WebSocketClientConnection connect( String link, long nativeWebSocket ) {
    try {
      WebSocketClientConnection socketClientConnection = new WebSocketClientConnection( new URI( link ), nativeWebSocket );
      // A timeout of 0 turns off the library's connection-lost checking.
      socketClientConnection.setConnectionLostTimeout(0);
      if (link.startsWith("wss")) {
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // A null KeyStore initializes the factory with the system default trust store.
        tmf.init((KeyStore) null);
        TrustManager[] trustManagers = tmf.getTrustManagers();
        SSLContext sslContext = SSLContext.getInstance("TLS");
        sslContext.init(null, trustManagers, null);
        Socket socket = sslContext.getSocketFactory().createSocket();

        // Only these two protocol versions are enabled on the socket.
        String[] enabledProtocols = new String[]{"TLSv1.1", "TLSv1.2"};
        ((SSLSocket) socket).setEnabledProtocols(enabledProtocols);
        socket.setTcpNoDelay(false);


        socketClientConnection.setSocket(socket);
      }
      // connect starts the connection and returns without waiting for the handshake; onOpen
      // reports when it completes.
      socketClientConnection.connect();
      return socketClientConnection;
    } catch( Exception e ) {
      // Any setup failure, such as a malformed URI or TLS setup error, is printed and returns null
      // to the caller.
      e.printStackTrace();
      return null;
    }
  }

  @Keep
  public void close() {
    // The handle is zeroed under the lock before closing, so the resulting onClose and any later
    // callback skip the native side.
    synchronized( stateLock ) {
      nativeWebSocket = 0;
    }
    // The library close runs only if the connection is not already closed.
    if( !isClosed() ) {
      super.close();
    }
  }

  @Override
  @Keep
  public void send( byte[] message ) {
    // A send before connecting is reported as a close; a send on a closed socket or an unsendable
    // frame is reported as an error.
    try {
      super.send( message );
    } catch( NotYetConnectedException e ) {
      NativeOnWebSocketClose( nativeWebSocket, e.getMessage() );
    } catch( WebsocketNotConnectedException | NotSendableException e ) {
      NativeOnWebSocketError( nativeWebSocket, e.getMessage() );
    }
  }

  @Override
  @Keep
  public void send( String message ) {
    try {
      super.send( message );
    } catch( NotYetConnectedException e ) {
      NativeOnWebSocketClose( nativeWebSocket, e.getMessage() );
    } catch( WebsocketNotConnectedException | NotSendableException e ) {
      NativeOnWebSocketError( nativeWebSocket, e.getMessage() );
    }
  }

  public static native void NativeOnWebSocketClose( long nativeWebSocket, String message );
  public static native void NativeOnWebSocketError( long nativeWebSocket, String error );
  public static native void NativeOnWebSocketOnBinaryMessageEvent( long nativeWebSocket, byte[] message );
  public static native void NativeOnWebSocketOnMessageEvent( long nativeWebSocket, String message );
  public static native void NativeOnWebSocketOnOpenEvent( long nativeWebSocket );

  @Override
  public void onClose(int code, String reason, boolean remote) {
    synchronized( stateLock ) {
      if( nativeWebSocket != 0 ) {
        NativeOnWebSocketClose( nativeWebSocket, reason );
      }
    }
  }

  @Override
  public void onMessage( String message ) {
    synchronized( stateLock ) {
      if( nativeWebSocket != 0 ) {
        NativeOnWebSocketOnMessageEvent( nativeWebSocket, message );
      }
    }
  }

  @Override
  public void onError( Exception error ) {
    synchronized( stateLock ) {
      if( nativeWebSocket != 0 ) {
        NativeOnWebSocketError( nativeWebSocket, error.getMessage() );
      }
    }
  }

  @Override
  public void onMessage( ByteBuffer byteBuffer) {
    synchronized( stateLock ) {
      if( nativeWebSocket != 0 ) {
        // The buffer's entire backing array is passed to native code.
        NativeOnWebSocketOnBinaryMessageEvent( nativeWebSocket, byteBuffer.array() );
      }
    }
  }

  @Override
  public void onOpen( ServerHandshake openData ) {
    synchronized( stateLock ) {
      if( nativeWebSocket != 0 ) {
        NativeOnWebSocketOnOpenEvent( nativeWebSocket );
      }
    }
  }
}
