/*
 * Opens a TLS client connection to a host and port and offers blocking connect, read, write and
 * disconnect calls; each is marked @Keep so it stays under its own name. Connect runs the
 * handshake in an AsyncTask and waits for it to finish. ReadBytes and SendBytes each start a
 * worker thread, then wait on the shared transfer object until that thread has done the stream I/O
 * and notified it. The socket and stream fields are the shared state: a read or write only
 * proceeds while its stream is non-null, and Disconnect clears these fields from a separate
 * thread.
 */
package com.e1c.mobile;

import android.annotation.SuppressLint;
import android.os.AsyncTask;

import androidx.annotation.Keep;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

public class SimpleSSLSocket
{
    public SSLSocket socket;
    public OutputStream output;
    public InputStream input;
    /**
     * The single hand-off slot between a caller and its worker thread. The caller stores the array
     * and the requested count, and the worker replaces count with its result. The monitor of this
     * object orders the two sides.
     */
    public final TransferBuffer transfer = new TransferBuffer();
    public String host;
    public int port;

    @SuppressWarnings("unused")
    @Keep
    public SimpleSSLSocket()
    {
        super();
    }

    @SuppressWarnings("unused")
    @Keep
    public boolean Connect(final String host, final int port)
    {
        this.host = host;
        this.port = port;
        try
        {
            final ConnectTask connectTask = new ConnectTask();
            connectTask.execute();
            // get() blocks until doInBackground returns. Exceptions inside the task are caught
            // there, so success is judged only by whether both streams were set.
            connectTask.get();

            return (output != null) && (input != null);
        } catch (final Exception e) {
            return false;
        }
    }

    @SuppressWarnings("unused")
    @Keep
    public void Disconnect()
    {
        // Closing runs on a new thread and Disconnect returns at once, so isReadable and
        // isWritable can still report true for a short time after this call.
        final CloseThread closeThread = new CloseThread();
        closeThread.start();
    }

    @SuppressWarnings("unused")
    @Keep
    public int ReadBytes(final byte[] bytes, final int count)
    {
        if(!isReadable())
        {
            return -1;
        }

        // the worker thread does the I/O and notifies the transfer buffer when done
        synchronized (transfer)
        {
            // The caller holds the monitor while it starts the thread, so the reader blocks on its
            // own synchronized block until wait() below releases the monitor. This order means
            // notify cannot run before this thread is waiting.
            transfer.count = count;
            transfer.data = bytes;

            final ReadThread readThread = new ReadThread();
            readThread.start();
            try
            {
                transfer.wait();
            } catch (final InterruptedException e)
            {
            }

            // Holds the return value of input.read: the number of bytes read, or -1 at end of
            // stream or when the read threw.
            return transfer.count;
        }
    }

    @SuppressWarnings("unused")
    @Keep
    public int SendBytes(final byte[] bytes, final int count)
    {
        if(!isWritable())
        {
            return -1;
        }

        synchronized (transfer)
        {
            transfer.count = count;
            transfer.data = bytes.clone();

            final WriteThread writeThread = new WriteThread();
            writeThread.start();
            try
            {
                transfer.wait();
            } catch (final InterruptedException e)
            {
            }

            // After a successful write, count is left unchanged, so the result equals the
            // requested count. An IOException in the writer turns it into -1.
            return transfer.count;
        }
    }

    @SuppressWarnings("unused")
    @Keep
    public boolean isReadable()
    {
        return input != null;
    }

    @SuppressWarnings("unused")
    @Keep
    public boolean isWritable()
    {
        return output != null;
    }

    public class TransferBuffer
    {
        public byte[] data;
        public int count;
    }

    @SuppressLint("StaticFieldLeak")
    public class ConnectTask extends AsyncTask<Void, Void, Void>
    {
        @Override
        protected Void doInBackground(final Void... params)
        {
            try
            {
                // Passing null for all three arguments makes the context use the platform's
                // default key managers, trust managers and random source, so startHandshake checks
                // the certificate chain against the default trust store.
                SSLContext context = SSLContext.getInstance("TLS");
                context.init(null, // KeyManagers
                        null, // TrustManagers
                        null); // SecureRandom
                SSLSocketFactory factory = context.getSocketFactory();

                final Socket plainSocket = new Socket(host, port);
                // autoClose true: closing the TLS socket also closes plainSocket.
                socket = (SSLSocket)factory.createSocket(plainSocket,
                        host, port, true/*autoClose*/);
                socket.startHandshake();
                // The handshake does not match the certificate against host, so the default HTTPS
                // hostname verifier is applied to the session. On a mismatch the sockets are
                // closed and socket is cleared. The outer catch then logs the exception, both
                // streams stay null, and Connect returns false.
                if (!HttpsURLConnection.getDefaultHostnameVerifier().verify(host, socket.getSession()))
                {
                    try
                    {
                        socket.close();
                        plainSocket.close();
                    } catch (final IOException closeException)
                    {
                    }
                    socket = null;
                    throw new SSLPeerUnverifiedException("Host name verification failed for " + host);
                }
                // The streams are set only after verification passes, and Connect treats non-null
                // streams as success.
                output = socket.getOutputStream();
                input = socket.getInputStream();
            } catch (final Exception e)
            {
                e.printStackTrace();
            }
            return null;
        }
    }

    public class ReadThread extends Thread
    {
        @Override
        public void run()
        {
            super.run();

            synchronized (transfer)
            {
                final int count = transfer.count;
                // Preset to -1 so that a read which throws reports -1 to ReadBytes, because the
                // catch leaves the value alone.
                transfer.count = -1;
                try
                {
                    transfer.count = input.read(transfer.data, 0, count);
                } catch (final IOException e)
                {
                }

                // Wakes the caller waiting in ReadBytes. It resumes only once this block releases
                // the monitor.
                transfer.notify();
            }
        }
    }

    public class CloseThread extends Thread
    {
        @Override
        public void run()
        {
            super.run();

            // Each resource is closed and set to null in turn, and close errors are ignored.
            // Setting output and input to null is what makes isWritable and isReadable report
            // false.
            if(output != null)
            {
                try
                {
                    output.close();
                } catch (final IOException e)
                {
                }
                output = null;
            }

            if(input != null)
            {
                try
                {
                    input.close();
                } catch (final IOException e)
                {
                }
                input = null;
            }

            if(socket != null)
            {
                try
                {
                    // Because the socket was created with autoClose, this close also closes the
                    // underlying plain socket.
                    socket.close();
                } catch (final IOException e)
                {
                }

                socket = null;
            }
        }
    }

    public class WriteThread extends Thread
    {
        @Override
        public void run()
        {
            super.run();

            synchronized (transfer)
            {
                try
                {
                    // Writes the first transfer.count bytes of the copy that SendBytes made.
                    output.write(transfer.data, 0, transfer.count);
                } catch (final IOException e)
                {
                    transfer.count = -1;
                }

                transfer.notify();
            }
        }
    }
}
