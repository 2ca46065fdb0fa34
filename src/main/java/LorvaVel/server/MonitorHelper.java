package LorvaVel.server;

import LorvaVel.util.AkentiEvent;
import LorvaVel.util.BufferedConnection;
import LorvaVel.util.Connection;

import java.io.EOFException;
import java.io.IOException;

//
// class MonitorHelper
//
// This is the actual monitor
// Monitors when Akenti sends an event and call the listening mechanism
//
class MonitorHelper implements Runnable {
	// unmatched log data is handed to the display in pieces of this size
	private static final int LOG_FLUSH_SIZE = 64 * 1024;
	Object connection;
	String key;
	public void run() {
		Connection c =null;
		BufferedConnection cBuffer = null;
		StringBuffer log = null;
		try {
			if (connection instanceof Connection) {// it is an applet connection!
				c = (Connection)connection;
				key = AkentiEventParser.getUserId(c.read());
				if (key == null) throw new IOException("applet connection without UID");
				System.err.println("APPLET CONNECTION WITH KEY = "+key);
				Connection prevConn = (Connection)(Monitor.connectionsTable.put(key,c));
				// close previous connection
				if (prevConn != null) {
					prevConn.close();
					prevConn =null;
				}
			}
			else {
				cBuffer = (BufferedConnection)connection;
				cBuffer.mark();
				String line = cBuffer.read();
				cBuffer.reset();
				key = AkentiEventParser.getUserId(line);
				System.err.println("LOG CONNECTION WITH KEY = "+key);
				c = (key == null) ? null : (Connection)(Monitor.connectionsTable.get(key));
				if (c == null) {// see if you find its match!
					log = new StringBuffer();
					log.append("\n\n ******************************************************\n");
					while (true) {
						log.append(cBuffer.read());
						if (log.length() >= LOG_FLUSH_SIZE) {
							Monitor.display.write(log);
							log = new StringBuffer();
						}
					}
				}
				else {
					// an applet is already registered with this key
					System.err.println("found matching pair with key "+key);
					startMainListener(cBuffer,c);
				}
			}
		}
		catch (IOException e) {
			if (log != null) {
				log.append("\nIN MONITOR:ERROR:"+e.toString());
				Monitor.display.write(log);
			}
			try {
				if (c != null) c.close();
				if (cBuffer == null) return;
				cBuffer.close();
			}
			catch (IOException ex1) {
				/* nothing */
			}
		}
	}
	void startMainListener(BufferedConnection cBuffer, Connection c) {
		AkentiEvent event;
		AkentiEventParser parser = new AkentiEventParser();
		int uid = Monitor.getUniqueId();
		StringBuffer log = new StringBuffer();
		log.append("\n\n ******************************************************\n");
		try {
			while (true) {
				try {
					event = (AkentiEvent)(Monitor.manager.listen(parser,cBuffer,log));
					if (event != null) {
						// by itself not MT safe
						// synchronize for the connection
						synchronized(c) {
							c.write(""+uid+"##"+event.toString());
						}
					}
				}
				catch (EOFException e1) {
					try {
						synchronized(c) {
							c.write(""+(-uid)+"##");
						}
						System.err.println("Server Finished Processing a connection");
					}
					catch (IOException ex1) {
						System.err.println("Server unable to inform applet with eof message");
					}
					break;
				}
				catch (IOException e2) {
					e2.printStackTrace();
					log.append("\nIN MONITOR:ERROR:"+e2.toString());
					break;
				}
			}
		}
		finally {
			Monitor.display.write(log);
			try {
				while (true) cBuffer.read();
			}
			catch (IOException ex) {
				try { cBuffer.close(); }
				catch (IOException ex1) { /* nothing*/ }
			}
		}
	}
}
