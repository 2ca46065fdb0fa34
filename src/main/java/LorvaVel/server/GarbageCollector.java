/*
 * Wakes every sleepingTime milliseconds and goes through the shared table of applet connections.
 * Any connection whose available() is nonzero, or throws, is removed from the table and closed.
 */
package LorvaVel.server;

import LorvaVel.util.Connection;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

/*
    Clean up of connectionsTable
    - wake up after sleepingTime milliseconds
    - remove connections that report available data or fail, and close them
*/
class GarbageCollector implements Runnable {
    /**
     * The same Hashtable the Monitor uses for connectionsTable, keyed by user id.
     */
    Hashtable table;
    int sleepingTime;
    GarbageCollector(Hashtable table, int sleepingTime) {
        this.table = table;
        this.sleepingTime = sleepingTime;
    }
    public void run() {
    while (true) {
        try {
            Thread.currentThread().sleep(sleepingTime);
        }
        catch (InterruptedException e) {
            // An interrupted sleep is only printed; the sweep still runs and the loop goes on.
            System.err.println(e);
        }
        for (Enumeration e1 = table.keys(); e1.hasMoreElements();) {
            Object key = e1.nextElement();     
            Connection conn = (Connection)table.get(key);
            try {
                if (conn!=null && conn.available()!=0) {
                    System.err.println("Removind a closed connection with key "+key);
                    table.remove(key);
                    conn.close();
                }
            } 
            catch (IOException ex) {
                // A connection whose check fails is dropped too; errors while closing it are
                // ignored.
                table.remove(key);
                try {conn.close();}
                catch (IOException ex2){}
            }
        }
    }
    }
}
