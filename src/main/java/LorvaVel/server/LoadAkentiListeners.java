/*
 * Fills an AkentiManager with listeners described in a text file. Blank lines and lines starting
 * with "#" are skipped. Each block is one opening line followed by "name = value" lines and ends
 * at a line containing "END" or at the end of the file.
 */
package LorvaVel.server;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;

//
// class LoadAkentiListeners
//
// This is the class responsible for reading the listeners options by the user
// from text file. 
// It populates the given AkentiManager with the appropriate listeners.
// This is quite dependent on the syntax of the file
//
class LoadAkentiListeners {
	BufferedReader reader;
	LoadAkentiListeners(String filename) throws IOException {
		reader  = new BufferedReader (new InputStreamReader(
				  new FileInputStream(filename)));
	}
	boolean load(AkentiManager m) throws IOException {
		boolean rv = false;	
		while (true) {
			// The first meaningful line of each block is read and thrown away. For example, a
			// "BEGIN" line is consumed here, not by readSimpleListener.
			if (readLine() == null) {
				// The result is true only when the file ends between blocks. It is false when a
				// block produces no listener.
				rv = true;
				break;
			}
			else {
				AkentiListener l = readSimpleListener();
				if (l==null) {
					break;
				}
				else {
					m.addAkentiListener(l);
				}
			}
		}
		reader.close();
		return(rv);
	}
	private String readLine()  throws IOException {
		String line = null;
		while (true) {
			line = reader.readLine();
			if (line == null) return(null);
			line = line.trim();
			if (!"".equals(line) && !line.startsWith("#")) {
				break;
			}
		}
		return(line);
	}
	private AkentiListener readSimpleListener() throws IOException {
		String line, key=null, success, fail, description;
		AkentiListener l = null;
		success = fail = description = null;
		while (true) {
			line = readLine();
			// Any line containing "END", even inside a value, closes the block. A block without a
			// key yields null, which stops load.
			if (line == null || line.indexOf("END") != -1) {
				if (key != null) {
					l = new AkentiListener(key);
					l.setDescription(description);
					l.setFail(fail);
					l.setSuccess(success);
				}
				break;
			}
			else {
				int index = -1;
				if ((index=line.indexOf("=")) != -1) {
					// Fields are matched by substring in this order, so a line containing both
					// "description" and "key" is taken as the description. "key = CHECK_ACCESS"
					// sets key to "CHECK_ACCESS".
					if (line.indexOf("description") != -1) {
						description = line.substring(index+1).trim();
					}
					else if (line.indexOf("key") != -1) {
						key = line.substring(index+1).trim();
					}
					else if (line.indexOf("success") != -1) {
						success = line.substring(index+1).trim();
					}
					else if (line.indexOf("fail") != -1){
						fail = line.substring(index+1).trim();
					}
				}
				else {
					// A line without "=" ends the block at once and returns null, even if a key
					// was read.
					break;
				}
			}
		}
		return(l);
	}
}
