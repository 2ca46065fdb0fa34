package LorvaVel.server;

import LorvaVel.util.AkentiEvent;
import LorvaVel.util.BufferedConnection;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

//
// class AkentiManager
//
// This class is responsible for monitoring Akenti events
// and pass them to the appropriate listeners. 
//
class AkentiManager extends AkentiListener {
	protected Hashtable table;
	AkentiManager(String key) {
		super(key);
		table = new Hashtable();
	}
	public Object listen(AkentiEventParser parser, BufferedConnection conn, StringBuffer log) throws IOException {
		String line,key;
		AkentiEvent event = null;
		AkentiListener listener;
		conn.mark();
		line = conn.read(); // unparsed event
		key = AkentiEventParser.parseKey(line); // get the type of event
		if (key == null || (listener=(AkentiListener)table.get(key)) == null) {
			// no listener for this event, put it in the log
			log.append(line);
		}
		else {
			conn.reset();
			event = (AkentiEvent)listener.listen(parser,conn,log);
		}
		return(event);
	}
	public void addAkentiListener(AkentiListener listener) {
		table.put(listener.key,listener);
	}
	public AkentiListener getAkentiListener(Object key) {
		return (AkentiListener)(table.get(key));
	}
	public String toString() {
		Enumeration e = table.elements();
		String str = "\t\tBEGIN  MANAGER\n";
		while (e.hasMoreElements()) {
			str += "\t"+(e.nextElement()).toString()+"\n";
		}
		return(str+"\t\tEND  MANAGER\n");
	}
}
