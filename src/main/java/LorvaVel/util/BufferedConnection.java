package LorvaVel.util;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.math.BigInteger;
import java.net.Socket;

/**
 * Stream-oriented connection using TCP.
 */
public class BufferedConnection {

    private BufferedInputStream reader;
    private Socket socket;

    /**
     * Create a connection.
     *
     * @param socket  socket for connection
     */
    public BufferedConnection(Socket socket) throws IOException {
        this.socket = socket;
        reader = new BufferedInputStream(socket.getInputStream(), 8192);
    }

    /**
     * Return socket used for the connection.
     */
    public Socket getSocket() {
        return socket;
    }

    /**
     * Mark the current position in the stream.
     */
    public void mark() throws IOException {
        reader.mark(1000);
    }

    /**
     * Reset the stream to the previously marked position.
     */
    public void reset() throws IOException {
        reader.reset();
    }

    /**
     * Read a length-prefixed string from the connection.
     *
     * @return string read from connection
     * @exception IOException error reading from connection
     */
    public String read() throws IOException {
        //
        // read length of message
        //
        byte[] b = new byte[4];
        int bytesRead = 0;
        bytesRead = reader.read(b, bytesRead, (4 - bytesRead));
        if (bytesRead == -1) {
            throw new EOFException();
        }
        while (bytesRead != 4) {
            int delta = 4 - bytesRead;
            int newBytes = reader.read(b, bytesRead, delta);
            if (newBytes == -1) {
                throw new EOFException();
            }
            bytesRead += newBytes;
        }
        long longLen = new BigInteger(b).longValue();
        if (longLen < 0 || longLen > Integer.MAX_VALUE) {
            throw new IOException("Invalid message length: " + longLen);
        }
        //
        // read message
        //
        ByteArrayOutputStream buff =
            new ByteArrayOutputStream((int) Math.min(longLen, 8192));
        b = new byte[8192];
        long remaining = longLen;
        while (remaining > 0) {
            int delta = (int) Math.min(remaining, b.length);
            int newBytes = reader.read(b, 0, delta);
            if (newBytes == -1) {
                throw new EOFException();
            }
            buff.write(b, 0, newBytes);
            remaining -= newBytes;
        }
        return new String(buff.toByteArray());
    }

    /**
     * Close the connection.
     *
     * @exception IOException  unable to close connection
     */
    public void close() throws IOException {
        reader.close();
    }

}
