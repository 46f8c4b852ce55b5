package org.apache.shenyu;

import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * Starts the backend stand-in (stubs/backend/backend.py) once per test run, on a free port,
 * and points the HSF stand-in at it.
 */
public final class BackendStandIn {

    private static String url;

    private BackendStandIn() {
    }

    /**
     * The backend stand-in's base URL, starting it on first use.
     *
     * @return the URL, e.g. http://127.0.0.1:40123
     */
    public static synchronized String url() {
        // Synchronized with this check, so the backend process starts at most once per JVM.
        if (url == null) {
            // Port 0 picks a free port; the socket is closed again so the script can bind it.
            try (ServerSocket socket = new ServerSocket(0)) {
                int port = socket.getLocalPort();
                socket.close();
                Process process = new ProcessBuilder("python3", "stubs/backend/backend.py", "--port", String.valueOf(port))
                        .redirectErrorStream(true).redirectOutput(new File("target/backend-stand-in.log")).start();
                // The process is killed when the JVM exits.
                Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
                // Up to 100 connection tries 100 ms apart, about 10 seconds in all.
                for (int i = 0; i < 100 && url == null; i++) {
                    try (Socket ignored = new Socket("127.0.0.1", port)) {
                        url = "http://127.0.0.1:" + port;
                    } catch (java.io.IOException e) {
                        Thread.sleep(100);
                    }
                }
            } catch (Exception e) {
                throw new IllegalStateException("backend stand-in did not start", e);
            }
            // Set only after the backend answers, so the HSF side reads a reachable URL.
            System.setProperty("hsf.stub.url", url);
        }
        return url;
    }
}
