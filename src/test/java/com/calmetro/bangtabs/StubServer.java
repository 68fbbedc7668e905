package com.calmetro.bangtabs;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;

/**
 * Test helper: starts the API stand-in (stubs/api_server.py) on the port of api_base_url once per
 * JVM, or uses one already answering there; a server it started stops when the JVM exits.
 */
public final class StubServer {
    private static Process process;

    public static synchronized void start() throws Exception {
        int port = new URL(RuntimeEnvironment.getApplication().getString(R.string.api_base_url)).getPort();
        if (answers(port)) {
            return;
        }
        new File("target").mkdirs();
        process = new ProcessBuilder("python3", "stubs/api_server.py", String.valueOf(port))
                .redirectErrorStream(true).redirectOutput(new File("target/api_server.log")).start();
        final Process started = process;
        Runtime.getRuntime().addShutdownHook(new Thread(started::destroy));
        long end = System.currentTimeMillis() + 10000;
        while (!answers(port)) {
            assertTrue("the API stand-in did not start, see target/api_server.log",
                    started.isAlive() && System.currentTimeMillis() < end);
            Thread.sleep(50);
        }
    }

    /** Runs the paused main looper until the condition holds (10 s at most). */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    private static boolean answers(int port) {
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress("127.0.0.1", port), 200);
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
