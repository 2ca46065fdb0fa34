/*
 * Reads a whitespace-separated configuration file and returns the value that follows each
 * requested keyword, in the same order as the keywords.
 */
package LorvaVel.server;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.StringTokenizer;

// Reads keyword/value pairs from a configuration file
public class ConfigSetup
{
    /**
     * retVal[i] holds the value for params[i], or null if the keyword never appears. A later
     * occurrence overwrites an earlier one. A missing file or a read error ends the process
     * instead of throwing.
     */
    public static String[] ReadConfig(String configFile,String params[])
        throws Exception {
        File f = new File(configFile);
        if(! f.exists()) {
            System.err.println("Unable to find configuration file: " + f);
            System.exit(1);
        }
        String retVal[] = new String[params.length];
        try (FileInputStream fpInput = new FileInputStream(f)) {

        BufferedReader br = new BufferedReader(new InputStreamReader(fpInput));
        String line = null;
        while ((line = br.readLine()) != null)
        {
            // check for a comment
            if(line.startsWith("#")) continue;

            // A keyword is recognised anywhere on a line and its value is the next token. With
            // params[3] = "MonitorPort", the line "MonitorPort 8080" sets retVal[3] to "8080".
            StringTokenizer lineTok = new StringTokenizer(line);

            while (lineTok.hasMoreElements())
            {

                String token = lineTok.nextToken();
                token.trim();
                for(int i=0;i<params.length;i++) {
                if(token.compareTo(params[i]) == 0) {
                    if(lineTok.hasMoreElements()) {

                    retVal[i] = lineTok.nextToken();
                    }
                    else {
                        // Thrown when a keyword is the last token on its line.
                        throw new Exception( "Value missing for keyword : "+
                        params[i]);
                    }
                }
                }
            }
        }

        }
        catch (IOException e)
        {
            System.out.println("Unable to read parameters");
            System.exit(1);
        }

    return retVal;
    }
}
