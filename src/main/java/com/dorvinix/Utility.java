/*
 * Binds native printer-type lookup and PNG conversion, loading their library at class load.
 */
package com.dorvinix;

public class Utility {
    static {
        System.loadLibrary("utility");
    }

    public static native int getPrinterType(String addr, short port);
    public static native byte[] convertPngFile(String filePath, int type, String params);
}
