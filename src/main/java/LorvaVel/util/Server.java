/*
 * Keeps a port and connection backlog for a listening socket that only init opens; before init the
 * socket is null and toString returns null, and run has an empty body.
 */
package LorvaVel.util;

import java.io.IOException;
import java.net.ServerSocket;

public class Server implements Runnable {

    protected int port;
    protected int qLength;
    protected ServerSocket serverSocket;
    protected String name = "NONAME";

    public Server(int port, int qLength) {
        this.port = port;
        this.qLength = qLength;
    }
 
    public void init() throws IOException {
        // qLength becomes the socket backlog, the queue limit for pending connections.
        serverSocket = new ServerSocket(port, qLength);
    }

    public ServerSocket getServerSocket() {
        return serverSocket;
    }

    public int getPortNumber() {
        return port;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getQueueLength() {
        return qLength;
    }

    public String toString() {
        String s = null;
        if (serverSocket != null) {
            s = (new StringBuffer()).append(name)
                .append(" is listening at port ").append(port).toString();
        }
        return s;
    }

    public void run() {
    }

}
