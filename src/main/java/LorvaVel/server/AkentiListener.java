package LorvaVel.server;

import LorvaVel.util.AkentiEvent;
import LorvaVel.util.BufferedConnection;

import java.io.IOException;

//
// class AkentiListener
//
// This is where the listening for events take place
// Modifications related to syntax changes in Akenti 
// Should not affect any of the operations here
//
class AkentiListener {
	protected String key;
	protected String description;
	protected String success;
	protected String fail;

	public AkentiListener(String key) {
		this.key = key;
		fail = null; success = null; description = null;
	}
	public void setDescription(String description) {
		this.description = description;
	}
	public void setSuccess(String success) {
		this.success = success;
	}
	public void setFail(String fail) {
		this.fail = fail; 
	}
	public Object listen(AkentiEventParser parser,BufferedConnection conn,StringBuffer log) throws IOException {
		parser.setKey(key);
		AkentiEvent event = parser.parseEvent(conn,log);
		event.setDescription(description);
		event.setSuccess(success);
		event.setFail(fail);
		return(event);
	}

	public String toString() {
		String str = new String("");
		str += "key = " + key;
		if (this.description != null)
		   str += "\n"+"description = "+this.description;
		if (this.success != null)
		   str += "\n"+"success = "+this.success;
		if (this.fail != null)
		   str += "\n"+"fail = "+this.fail;
		return(str);
	}
}
