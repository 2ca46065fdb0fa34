/*
 * Turns the text lines of Akenti events read from a BufferedConnection into AkentiEvent objects.
 * parseEvent reads one line and strips a monitoring level word and a status word from it. It then
 * reads the rest as semicolon-separated name=value pairs, as a free-text message, or as a binary
 * value spread over the following lines. A parser keeps a phase across calls, so one instance
 * should handle one connection's events in order. The static helpers pull the event key, user id
 * and remote program field out of a raw line.
 */
package LorvaVel.server;

import LorvaVel.util.AkentiEvent;
import LorvaVel.util.AkentiEventConstants;
import LorvaVel.util.BufferedConnection;

import java.io.IOException;
import java.util.StringTokenizer;

//
// class AkentiEventParser
//
// This is where the parsing of the Akenti events takes place
// Modifications that are related to Akenti code should be done in here 
//
class AkentiEventParser implements AkentiEventConstants {
	final static int MONITOR = 0;
	final static int DEBUG = 1;
	/**
	 * Indexed by MONITOR and DEBUG; setMonitoringLevel tries the entries in this order and stops
	 * at the first one found.
	 */
	final static String[] LEVEL = {"Monitor","Debug1"};
	final static String TERMINATOR = "NL.EVNT";
	final static String equal = ".EQ.";
	final static String UID ="UID";
	final static String REMOTE = "PROG";
	/**
	 * Event key set by the listener before each parseEvent call; it is used both to build the
	 * event and to pick the phase.
	 */
	String key;
	/**
	 * Last phase set by a matching key and status; events that match no rule inherit it.
	 */
	int phase;
	public AkentiEventParser () {
	}
	public void setKey(String key) {
		this.key = key;
	}
	public AkentiEvent parseEvent (BufferedConnection conn, StringBuffer log) throws IOException {
		String tkn, binVal, line;
		AkentiEvent event = new AkentiEvent(key);
		line = conn.read();
		log.append(line+"\n");
		// The level is stripped first, then the status, so the status search only sees the text
		// after the level word.
		tkn = setStatus(event,setMonitoringLevel(event,line)).trim();
		StringTokenizer stk = new StringTokenizer(tkn,";");
		// An even token count, including zero, means name=value pairs. An odd count is a message
		// unless it is a single token ending in "=". For example, "a=1;b=2" gives two table
		// entries, "x;y;z" becomes the message, and "cert=" starts a binary value.
		switch (stk.countTokens()%2) {
		case 1:
			if (stk.countTokens() != 1 || !tkn.endsWith("=")) {
				event.message = tkn;
				break;
			}
			else { // the value is binary, terminates with a special string
				tkn = stk.nextToken();
				// Drops the trailing "=" so that "cert=" stores its value under "cert".
				tkn = tkn.substring(0,(tkn.length()-1));
				binVal = "";
				while(true) {
					System.out.println("BEGIN MARK");
					// Each line is marked before it is read so the terminator line can be pushed
					// back.
					conn.mark();
					System.out.println("READING");
					line = conn.read();
					// The terminator line starts the next event, so reset returns it to the
					// connection for the next listen call.
					if (line.indexOf(TERMINATOR) != -1) { // leave the terminator line for the next event
						conn.reset();
						event.table.put(tkn,binVal);
						break;
					}
					log.append(line+"\n");
					// Lines are joined with a leading tab and no newline, so the stored value is
					// one long string.
					binVal += "\t"+line;
				}
				break;
			}
		default:
			while (stk.hasMoreElements()) {
				tkn = stk.nextToken();
				parseToken(event,tkn);
			}
		}
		// Checked in order, only the first matching rule applies. A PENDING VERIFY_ALL_POLICIES
		// event gives phase 1, a PENDING SATISFY_POLICY event gives phase 2, and a non-PENDING
		// CHECK_ACCESS event gives phase 3.
		if (key.equals("VERIFY_ALL_POLICIES") && event.status==PENDING) {
				phase = 1;
				event.phase = 1;
		}
		else if (key.equals("SATISFY_POLICY") && event.status==PENDING) {
				phase = 2;
				event.phase = 2;
		}
		else if (key.equals("CHECK_ACCESS") && event.status!=PENDING) {
				phase = 3;
				event.phase = 3;
		}
		else {event.phase = phase;} // keep the current phase
		return(event);
	}
	private String setMonitoringLevel(AkentiEvent event, String tkn) {
		int i,index;
		// If no level word is found, the line comes back with one space appended and event.level
		// is left unset.
		String t = tkn + " ";
		for (i=0;i<LEVEL.length;i++) {
			if ((index = t.indexOf(LEVEL[i])) == -1) {
				continue;
			}
			else {
				t = t.substring(index+LEVEL[i].length());
				event.level = LEVEL[i];
				break;
			}
		}
		return(t);
	}
	private String setStatus(AkentiEvent event, String tkn) {
		int i,index;
		String t = tkn + " ";
		// Starts at index 1, so STATUS[0] is never matched. The matched index is stored as
		// event.status.
		for (i=1;i<STATUS.length;i++) {
			if ((index = t.indexOf(STATUS[i])) == -1) {
				continue;
			}
			else {
				// The +1 also skips the character after the status word. The space appended above
				// keeps this in range when the word ends the line.
				t = t.substring(index+STATUS[i].length()+1);
				event.status = i;
				break;
			}
		}
		return(t);
	}
	private void parseToken(AkentiEvent event, String tkn) {
		int index = 0;
		tkn = tkn + " ";
		String variable,value;
		// Tokens without "=" are ignored. Name and value are split at the first "=" and both are
		// trimmed.
		if ((index = tkn.indexOf("=")) == -1) {
			return;
		}
		else {
			variable = tkn.substring(0,index).trim();
			value = tkn.substring(index+1).trim();
			event.table.put(variable,value);
		}
	}
	/**
	 * Returns the word after "NL.EVNT" and one separator, up to the next space. For "... NL.EVNT
	 * CHECK_ACCESS x" this gives "CHECK_ACCESS". It returns null when the marker is absent.
	 */
	static String parseKey(String line) {
		return(parse(TERMINATOR,line));
	} 		
	static String getUserId(String line) {
		// First , find UID.EQ.[UID]
		String uid;
		int index = line.indexOf(UID);
		if (index != -1) {
			// Skips "UID" and one separator character, then keeps the whole rest of the line. "a
			// UID u1" gives "u1".
			uid = line.substring(index+UID.length()+1);
		}
		else {
			uid = null;
		}
		return((uid == null) ? null : uid.trim());
	}
	static String getRemoteIpAddress(String line) {
		return(parse(REMOTE,line));
	}
	private static String parse(String marker,String line) {
		int index = line.indexOf(marker);
		String key=null; 
		// The appended space means indexOf(' ') also finds an end when the wanted word is last on
		// the line.
		String l = line + " ";
		if (index != -1) {
			key = l.substring(index+marker.length()+1);
			key = key.substring(0,key.indexOf(' '));
		}
		return(key);
	}
}
