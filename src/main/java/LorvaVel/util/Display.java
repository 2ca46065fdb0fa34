/*
 * Writes each object's string form to standard output or a file, with writes and target switches
 * synchronized.
 */
package LorvaVel.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class Display {

    OutputStream out;

    public Display() {
        out = System.out;
    }

    public Display(File file) throws IOException {
        out = new FileOutputStream(file);
    }

    synchronized public void setDisplay(File file) throws IOException {
        // Closes the previous file but never standard output.
        if (out != System.out) out.close();
        out = new FileOutputStream(file);
    }

    synchronized public void write(Object obj) {
        String s = obj.toString();
        try {
            out.write(s.getBytes());
        } catch (IOException e) {
            // Write errors are printed to standard output instead.
            System.out.println(obj);
            System.out.println(e);
        }
    }

}
