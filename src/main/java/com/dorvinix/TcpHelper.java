/*
 * Keeps one TCP connection to a printer address and writes byte buffers to it, while a background
 * thread drains and discards whatever the peer sends back. connect replaces any current socket and
 * then starts the reader. close shuts both directions, closes the socket and waits for the reader
 * to end. send writes a whole buffer and reports its length. All of these share the socket and
 * subthread fields.
 */
package com.dorvinix;

import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;

public class TcpHelper
{
    private static final String TAG = TcpHelper.class.getSimpleName();

    /**
     * Reader thread that exits at once if no socket is connected. Otherwise it blocks on reads of
     * up to 10240 bytes until read returns -1 at end of stream or throws, which happens once close
     * shuts input or closes the socket.
     */
    class RcvThread extends Thread
    {
        @Override
        public void run()
        {
            if (isConnected())
            {
                InputStream is;
                try
                {
                    is = socket.getInputStream();
                } catch (IOException e)
                {
                    e.printStackTrace();
                    return;
                }
                byte[] buf = new byte[10240];
                // received data is read and discarded until the stream ends
                while (true)
                {
                    try
                    {
                        int cnt = is.read(buf);
                        if (cnt < 0)
                            break;
                    } catch (IOException e)
                    {
                        e.printStackTrace();
                        break;
                    }
                }
            }
        }
    }

    private Socket socket;
    private RcvThread subthread;

    public TcpHelper()
    {
    }

    /**
     * Any previous connection is closed first. Returns false after logging when the Socket
     * constructor throws, for example on a refused port, and in that case no reader is started.
     */
    public boolean connect(InetAddress addr, int port)
    {
        if (isConnected())
        {
            close();
        }
        try
        {
            socket = new Socket(addr, port);
        } catch (Exception e)
        {
            e.printStackTrace();
            return false;
        }
        // The reader is started only after the socket field is set, because run checks it through
        // isConnected and reads from it.
        subthread = new RcvThread();
        subthread.start();
        Log.v(TAG, String.format("connected to %s:%d", addr.getHostAddress(),
                port));
        return true;
    }

    public boolean isConnected()
    {
        return socket == null ? false : socket.isConnected();
    }

    public void close()
    {
        if (isConnected())
        {
            try
            {
                // Input is shut first so the reader's blocking read returns -1, which lets the
                // join below finish instead of waiting on the peer.
                socket.shutdownInput();
                socket.shutdownOutput();
                socket.close();
                if (subthread != null)
                {
                    subthread.join();
                }
            } catch (Exception e)
            {
                e.printStackTrace();
                // a reset connection can't be shut down, but the socket is still to be closed
                try
                {
                    socket.close();
                } catch (IOException e1)
                {
                    e1.printStackTrace();
                }
            }
            Log.v(TAG, "closed");
        }
    }

    /**
     * Returns buf.length when the write succeeds, for example 512 for a 512-byte buffer. Returns 0
     * when not connected, when buf is null or empty, or when the write throws.
     */
    public int send(byte[] buf)
    {
        if (!isConnected() || buf == null || buf.length == 0)
        {
            return 0;
        }
        int tryingCount = 0;
        boolean hasSent = false;
        while (true)
        {
            try
            {
                OutputStream os = socket.getOutputStream();
                os.write(buf);
                hasSent = true;
            } catch (IOException e)
            {
                e.printStackTrace();
                return 0;
            }
            if (hasSent)
            {
                Log.v(TAG, String.format("sent %d bytes", buf.length));
                return buf.length;
            }
            else
            {
                if (tryingCount >= 1)
                {
                    Log.w(TAG, "failed to send, give up");
                    close();
                    return 0;
                }
                Log.w(TAG, "try to reconnect");
                InetAddress addr = socket.getInetAddress();
                int port = socket.getPort();
                close();
                connect(addr, port);
            }
            tryingCount++;
        }
    }
}
