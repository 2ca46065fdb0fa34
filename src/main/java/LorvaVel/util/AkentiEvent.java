package LorvaVel.util;

import java.io.Serializable;
import java.util.Enumeration;
import java.util.Hashtable;

public class AkentiEvent implements AkentiEventConstants, Serializable {

    // The phase of the connection that generated this event.
    public int phase;

    // A unique identifier representing the named phase.
    public String key;

    // Information appropriate for the event being logged.
    public String description;
    public String success;
    public String fail; 

    // Any message attached to the event.
    public String message;   

    // A profile of the event.  The status selects which of the
    // description, success or fail texts is logged.
    public String level;
    public Hashtable  table = new Hashtable();  
    public int status = OK;


    public AkentiEvent() {
    }        

    public AkentiEvent(String key) {
        this.key = key;
    }


    public void setStatus(int status) {
        this.status = status;
    }

    public void setDescription(String s) {
        description = s;
    }

    public void setFail(String s) {
        fail = s;
    }

    public void setSuccess(String s) {
        success = s;
    }

    /**
     * Return a String representing this event object
     * for logging.
     */
    public String toString() {
        StringBuffer strBuff = new StringBuffer();
        Object resource = table.get("Resource");

        strBuff.append(status +  "##" + phase + "##" 
                       + resource + "##" +  key + "\n\n");

        if (description != null 
            && status != SUCCESS && status != FAILURE 
            && status != DENIED) {
            strBuff.append(description + "\n"); 
        } else if (success != null && status == SUCCESS) {
            strBuff.append(success + "\n");
        } else if (fail != null && (status == FAILURE || status == DENIED)) {
            strBuff.append(fail + "\n");
        }

        if (message != null) {
            strBuff.append(message + "\n");
        }

        Enumeration keys = table.keys();
        Enumeration elements = table.elements();

        while (keys.hasMoreElements()) {
            strBuff.append(keys.nextElement() + " = ");
            strBuff.append(elements.nextElement() + "\n");
        }

        return strBuff.toString();
    }

}
