/*
 * Launches LoadGen in a separate JVM whose working folder is a fresh temporary one or a given one.
 * The constructor writes loadgen.properties with a free port and the settings there, and sends all
 * output to out.log. Callers then either wait for the port with started() and talk HTTP through
 * call, json and metrics, or wait for the exit with exitCode(). waitUntil polls any condition
 * every 100 ms until a deadline.
 */
package com.syleren.ad.loadgen;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.IOUtils;

/**
 * Starts LoadGen.main as its users do: a JVM of its own, in a fresh working folder holding the
 * given loadgen.properties.
 */
public class Program {

    /**
     * Holds loadgen.properties, out.log and any relative paths the program writes, such as data or
     * sessions.bin.
     */
    public final File dir;
    public final int port;
    private final Process process;

    public Program(String... settings) throws IOException {
        this(Files.createTempDirectory("loadgen").toFile(), settings);
    }

    /**
     * Reusing a folder lets a second start see the files of the first, as in the sessions test;
     * loadgen.properties is rewritten.
     */
    public Program(File dir, String... settings) throws IOException {
        this.dir = dir;
        this.port = freePort();
        Properties properties = new Properties();
        // Set before the settings, so a setting for ad.loadgen.port would override it in the file
        // while this.port keeps the chosen value.
        properties.setProperty("ad.loadgen.port", String.valueOf(this.port));
        for (String setting : settings) {
            String[] pair = setting.split("=", 2);
            properties.setProperty(pair[0], pair[1]);
        }
        try (OutputStream out = new FileOutputStream(new File(this.dir, "loadgen.properties"))) {
            properties.store(out, null);
        }
        // Uses the test's class path and working folder dir, and merges stderr into out.log so
        // log() shows both streams.
        this.process = new ProcessBuilder("java", "--add-opens", "jdk.management/com.sun.management.internal=ALL-UNNAMED",
                "-cp", System.getProperty("java.class.path"), LoadGen.class.getName())
                .directory(this.dir).redirectErrorStream(true).redirectOutput(new File(this.dir, "out.log")).start();
    }

    /** Waits until Jetty answers on the port. */
    public Program started() throws Exception {
        // A connect succeeds only once something listens on the port; after 60 seconds waitUntil
        // throws an AssertionError.
        waitUntil(() -> {
            try (Socket socket = new Socket("localhost", this.port)) {
                return true;
            } catch (IOException e) {
                return false;
            }
        }, 60);
        return this;
    }

    /** Waits for the process to end and gives its exit code. */
    public int exitCode() throws InterruptedException {
        if (!this.process.waitFor(60, TimeUnit.SECONDS)) {
            // The log is attached so a hung start can be diagnosed.
            throw new AssertionError("Program did not end:\n" + this.log());
        }
        return this.process.exitValue();
    }

    public void stop() {
        // Kills without a graceful shutdown.
        this.process.destroyForcibly();
    }

    public String log() {
        try {
            return new String(Files.readAllBytes(new File(this.dir, "out.log").toPath()), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    public static class Answer {
        public int status;
        public String body;
    }

    /** Sends a request with Accept and Content-Type application/json. */
    public Answer call(String method, String path, String body) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL("http://localhost:" + this.port + path).openConnection();
        connection.setRequestMethod(method);
        connection.setRequestProperty("Accept", "application/json");
        if (body != null) {
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            // A null body sends nothing, which is how run is started.
            connection.getOutputStream().write(body.getBytes(StandardCharsets.UTF_8));
        }
        Answer answer = new Answer();
        answer.status = connection.getResponseCode();
        // For statuses of 400 and above getInputStream throws, so the error stream is used; it can
        // be null, which gives "".
        InputStream in = answer.status < 400 ? connection.getInputStream() : connection.getErrorStream();
        answer.body = in == null ? "" : IOUtils.toString(in, StandardCharsets.UTF_8);
        return answer;
    }

    public JsonNode json(String method, String path, String body) throws IOException {
        Answer answer = this.call(method, path, body);
        // Error statuses become assertion failures carrying the body; use call() to inspect them
        // instead.
        if (answer.status >= 400) {
            throw new AssertionError(method + " " + path + " answered " + answer.status + ": " + answer.body);
        }
        return new ObjectMapper().readTree(answer.body);
    }

    public JsonNode metrics() throws IOException {
        return this.json("GET", "/metrics", null);
    }

    public static int freePort() throws IOException {
        // Port 0 lets the OS choose. The socket closes on return, so the port is free only until
        // someone else binds it.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    public interface Condition {
        boolean holds() throws Exception;
    }

    public static void waitUntil(Condition condition, int seconds) throws Exception {
        // 1000L keeps the product in long arithmetic.
        long end = System.currentTimeMillis() + seconds * 1000L;
        // The condition is checked before the deadline, so a true condition returns without
        // sleeping; its exceptions propagate.
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("Timed out after " + seconds + " s");
            }
            Thread.sleep(100);
        }
    }
}
