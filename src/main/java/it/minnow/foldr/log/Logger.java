/*
 * Offers Android-style static log methods at verbose, debug, info, warning and error levels, each
 * with and without a Throwable. Every body is empty, so calls write nothing, and TAG serves
 * callers as a shared tag string.
 */
package it.minnow.foldr.log;

public class Logger {
    public static final String TAG = "Foldr";
    public static final String FLURRY_API_KEY = "YOUR_FLURRY_API_KEY";

    public static void v(String tag, String msg, Throwable tr) {
    }
    
    public static void v(String tag, String msg) {
    }
    
    public static void d(String tag, String msg, Throwable tr) {
    }
    
    public static void d(String tag, String msg) {
    }
    
    public static void i(String tag, String msg, Throwable t) {
    }
    
    public static void i(String tag, String msg) {
    }
    
    public static void w(String tag, String msg, Throwable t) {
    }
    
    public static void w(String tag, String msg) {
    }
    
    public static void e(String tag, String msg, Throwable t) {
    }
    
    public static void e(String tag, String msg) {
    }
}
