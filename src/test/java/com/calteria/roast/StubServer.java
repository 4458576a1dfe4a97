package com.calteria.roast;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

/**
 * Starts stubs/api-server once per test run, on the port the build reserved (stub.port), which is
 * where the api.base.url setting of the tests points. Its version code is 5.
 */
public final class StubServer {
    public static final String BASE = System.getProperty("api.base.url");
    private static Process process;

    private StubServer() {
    }

    public static synchronized void start() throws Exception {
        if (process != null) return;
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        process = new ProcessBuilder(java, "stubs/api-server/ApiServer.java", System.getProperty("stub.port"), "5")
                .redirectErrorStream(true).start();
        BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8));
        String line = out.readLine();
        if (line == null || !line.startsWith("listening")) throw new IllegalStateException("stub server: " + line);
        Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
        Thread drain = new Thread(() -> out.lines().forEach(l -> { }));
        drain.setDaemon(true);
        drain.start();
    }
}
