package de.solvolor.tunnelcraft.neoforge;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

/** Keeps a copy of everything printed (the stand-ins print chat, toasts and HUD text). */
final class ConsoleCapture extends OutputStream {
    private final PrintStream console = System.out;
    private final ByteArrayOutputStream copy = new ByteArrayOutputStream();

    static ConsoleCapture install() {
        // The mod's log lines go to the same stream.
        System.setProperty("org.slf4j.simpleLogger.logFile", "System.out");
        ConsoleCapture capture = new ConsoleCapture();
        System.setOut(new PrintStream(capture, true, StandardCharsets.UTF_8));
        return capture;
    }

    @Override
    public synchronized void write(int b) {
        console.write(b);
        copy.write(b);
    }

    @Override
    public synchronized void write(byte[] b, int off, int len) {
        console.write(b, off, len);
        copy.write(b, off, len);
    }

    synchronized String text() {
        return copy.toString(StandardCharsets.UTF_8);
    }

    /** Waits up to 10 s for the text to be printed. */
    boolean waitFor(String expected) throws InterruptedException {
        for (int i = 0; i < 100 && !text().contains(expected); i++) {
            Thread.sleep(100);
        }
        return text().contains(expected);
    }
}
