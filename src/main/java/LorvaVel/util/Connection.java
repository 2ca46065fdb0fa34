package LorvaVel.util;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;

/**
 * Stream-oriented connection using TCP.
 */
public class Connection {

    private DataInputStream in;
    private DataOutputStream out;
    private Socket socket;

    /**
     * Create a connection.
     *
     * @param socket  socket for connection
     */
    public Connection(Socket socket) throws IOException {
        this.socket = socket;
        in = new DataInputStream(socket.getInputStream());
        out = new DataOutputStream(socket.getOutputStream());
    }

    /**
     * Read a length-prefixed string from the connection.
     *
     * @return string read from connection
     * @exception IOException error reading from connection
     */
    public String read() throws IOException {
        int strlen  = in.readInt();
        if (strlen < 0) {
            throw new IOException("Invalid message length: " + strlen);
        }
        ByteArrayOutputStream buff =
            new ByteArrayOutputStream(Math.min(strlen, 8192));
        byte[] tmpBuff = new byte[8192];
        int remaining = strlen;
        while (remaining > 0) {
            int n = Math.min(remaining, tmpBuff.length);
            in.readFully(tmpBuff, 0, n);
            buff.write(tmpBuff, 0, n);
            remaining -= n;
        }
        return new String(buff.toByteArray());
    }

    /** 
     * Write a length-prefixed string to the connection.
     *
     * @param obj string to be written to connection
     * @exception IOException error writing to connection
     */
    public void write(String obj) throws IOException {
       out.writeInt(obj.length());
       out.writeBytes(obj);
    }

    /**
     * Close the connection.
     *
     * @exception IOException  unable to close connection
     */
    public void close() throws IOException {
        socket.close();
    }

    /**
     * Returns number of bytes available for read.
     */
    public int available() throws IOException {
        return in.available();
    }

}
