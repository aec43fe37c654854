/*
 * Gates log calls by level: each method returns its argument only when the fixed _LOGLEVEL is at
 * or above that method's level, and false otherwise.
 */
package com.valvotec;

public class DebugTools {
    public  static final int ERROR   = 0;
    public  static final int WARN    = 1;
    public  static final int INFO    = 2;
    public  static final int DEBUG   = 3;
    public  static final int VERBOSE = 4;

    /**
     * At VERBOSE, every method passes its argument straight through.
     */
    private static final int _LOGLEVEL = VERBOSE;
	
    public static boolean Verbose(boolean d) {
        return _LOGLEVEL>=VERBOSE ? d : false ;
    }
    public static boolean Debug(boolean d) {
        return _LOGLEVEL>=DEBUG ? d : false ;
    }
    public static boolean Info(boolean d) {
        return _LOGLEVEL>=INFO ? d : false ;
    }
    public static boolean Warn(boolean d) {
        return _LOGLEVEL>=WARN ? d : false ;
    }
    public static boolean Error(boolean d) {
        return _LOGLEVEL>=ERROR ? d : false ;
    }

}
