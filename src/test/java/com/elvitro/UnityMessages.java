package com.elvitro;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

/**
 * Collects what the app sends to Unity: the UnityPlayer stand-in prints each message.
 */
public class UnityMessages {

    private static final PrintStream sOut = System.out;
    private static final ByteArrayOutputStream sPrinted = new ByteArrayOutputStream();

    /**
     * Starts collecting anew; printing to the console goes on.
     */
    public static void start() {
        sPrinted.reset();
        System.setOut(new PrintStream(sPrinted, true) {
            @Override
            public void write(byte[] buf, int off, int len) {
                super.write(buf, off, len);
                sOut.write(buf, off, len);
            }
        });
    }

    public static String sent() {
        return sPrinted.toString();
    }
}
