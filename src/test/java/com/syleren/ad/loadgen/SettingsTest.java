/*
 * Each test starts its own TargetStub on a fresh port and its own LoadGen process with different
 * settings, and @After stops both. Tests with autostart and autostop wait for the process to exit.
 * The others wait for the port and drive the process over HTTP.
 */
package com.syleren.ad.loadgen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import stubs.TargetStub;

/**
 * The jobs that loadgen.properties switches on, each from a start of its own.
 */
public class SettingsTest {

    private TargetStub target;
    private String url;
    private Program program;

    @Before
    public void startTarget() throws Exception {
        int port = Program.freePort();
        this.target = new TargetStub(port);
        this.url = "ad.loadgen.url=http://localhost:" + port + "/";
    }

    @After
    public void stop() {
        if (this.program != null) {
            this.program.stop();
        }
        this.target.stop();
    }

    private int configuredThreads() throws Exception {
        return this.program.json("GET", "/api/loadgen/config", null).get("maxThreads").asInt();
    }

    @Test
    public void autostopRunsAtStartAndEndsTheProcess() throws Exception {
        this.program = new Program(this.url, "ad.loadgen.metrics.disabled=", "ad.loadgen.autostart=true",
                "ad.loadgen.autostop=true", "ad.loadgen.requests=25");
        // The log is the assertion message, so a failed start shows its output.
        assertEquals(this.program.log(), 0, this.program.exitCode());
        assertEquals(25, this.target.requests.get());
    }

    @Test
    public void sessionsOnDiskAreKeptAndReusedAcrossStarts() throws Exception {
        String[] settings = { this.url, "ad.loadgen.metrics.disabled=", "ad.loadgen.autostart=true", "ad.loadgen.autostop=true",
                "ad.loadgen.requests=20", "ad.loadgen.sessions.disk=true" };
        this.program = new Program(settings);
        assertEquals(0, this.program.exitCode());
        int handedOut = this.target.newSessions.get();
        int reused = this.target.knownSessions.get();
        File store = new File(this.program.dir, "sessions.bin");
        // One row of ROW_WIDTH bytes per session the target handed out.
        assertEquals(handedOut * SessionRepositoryFile.ROW_WIDTH, store.length());

        // Same folder, so sessions.bin survives. cleanstart=false keeps it, and newRatio=0 makes
        // every request reuse a stored session.
        this.program = new Program(this.program.dir, settings[0], settings[1], settings[2], settings[3], settings[4], settings[5],
                "ad.loadgen.cleanstart=false", "ad.loadgen.sessions.newRatio=0");
        assertEquals(0, this.program.exitCode());
        // No new sessions: all 20 requests hit known ones, and the file keeps its length.
        assertEquals(handedOut, this.target.newSessions.get());
        assertEquals(reused + 20, this.target.knownSessions.get());
        assertEquals(handedOut * SessionRepositoryFile.ROW_WIDTH, store.length());
    }

    @Test
    public void constantWaitPausesAfterEachRequest() throws Exception {
        this.program = new Program(this.url, "ad.loadgen.metrics.disabled=", "ad.loadgen.ramp.enabled=false",
                "ad.loadgen.threads=1", "ad.loadgen.waittime=300", "ad.loadgen.requests=6").started();
        // Taken before the POST, so the elapsed time includes the whole run.
        long start = System.currentTimeMillis();
        this.program.call("POST", "/api/loadgen/run", null);
        Program.waitUntil(() -> this.target.requests.get() == 6, 20);
        // One pool thread and the caller that runs what the full queue refuses: two waits at least
        assertTrue(System.currentTimeMillis() - start >= 600);
    }

    @Test
    public void periodicWaitAndThreadRampFollowTheirSines() throws Exception {
        this.program = new Program(this.url, "ad.loadgen.metrics.disabled=", "ad.loadgen.wait.periodic=true",
                "ad.loadgen.waittime.min=5", "ad.loadgen.waittime.max=15", "ad.loadgen.ramp.minThreads=3",
                "ad.loadgen.ramp.maxThreads=9", "ad.loadgen.ramp.period=40", "ad.loadgen.datadir=loadgen.properties").started();
        int wait = this.program.metrics().at("/gauges/ad.loadgen.waittime/value").asInt();
        // The gauge shows the current wait, which must lie between the configured min and max.
        assertTrue(wait >= 5 && wait <= 15);
        assertTrue(this.program.log().contains("Data directory is a file. CSV output disabled"));

        // The first tick starts the ramp at its minimum, the second comes a quarter period later
        assertEquals(3, this.configuredThreads());
        Program.waitUntil(() -> this.configuredThreads() != 3, 15);
        // 6 is the midpoint of 3 and 9.
        assertEquals(6, this.configuredThreads());
        // A run resets the ramp, so the third tick is a quarter period from the reset, not half
        this.program.call("POST", "/api/loadgen/run", null);
        Thread.sleep(11000);
        assertEquals(6, this.configuredThreads());
    }
}
