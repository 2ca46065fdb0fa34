/*
 * Integer status codes for logged events, with display names indexed by those codes.
 */
package LorvaVel.util;

public interface AkentiEventConstants {

    public final static int OK      = 0;
    public final static int PENDING = 1;
    public final static int SUCCESS = 2;
    public final static int FAILURE = 3;
    public final static int DENIED  = 4;

    /**
     * Array order must match the codes above; PENDING displays as Start.
     */
    public final static String[] STATUS = { "OK", "Start", 
                                            "Success", "Failure", "Denied" };

}
