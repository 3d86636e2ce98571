/*
 * Runs one LoadGen process and one TargetStub for the whole class: metrics storage off, ramp off,
 * four threads. Each test drives the process through its HTTP API. Tests share both processes and
 * never reset counters, so each one compares against values read before its own run.
 * restSetsMaxThreadsAndShowsConfig resizes the pool and puts it back to 4.
 * requestForSessionTargetForgotCountsAsError swaps in a fresh stub that knows no sessions, and
 * later tests use that stub.
 */
package com.syleren.ad.loadgen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import stubs.TargetStub;

/**
 * One start with metrics disabled and the ramp off, driven through its web surface.
 */
public class LoadGenTest {

    private static int targetPort;
    private static TargetStub target;
    private static Program program;

    @BeforeClass
    public static void start() throws Exception {
        targetPort = Program.freePort();
        target = new TargetStub(targetPort);
        // The relative data folder resolves inside the program's working folder, where
        // csvFilesOfTheRegistryAreWritten looks for CSV files.
        program = new Program("ad.loadgen.metrics.disabled=", "ad.loadgen.ramp.enabled=false", "ad.loadgen.threads=4",
                "ad.loadgen.url=http://localhost:" + targetPort + "/", "ad.loadgen.datadir=data", "ad.loadgen.datafreq=1")
                .started();
    }

    @AfterClass
    public static void stop() {
        program.stop();
        target.stop();
    }

    private static void runAndWait(int requests) throws Exception {
        // Captured so the wait polls the stub current at the start, even though another test may
        // reassign the field.
        TargetStub seen = target;
        int before = seen.requests.get();
        program.call("POST", "/api/loadgen/requestCount", String.valueOf(requests));
        assertEquals(204, program.call("POST", "/api/loadgen/run", null).status);
        // Waits on the target's count, not on the run's end. Example: before = 40 and requests =
        // 10 wait for 50.
        Program.waitUntil(() -> seen.requests.get() == before + requests, 30);
    }

    @Test
    public void consolePageIsServedAtRoot() throws Exception {
        Program.Answer page = program.call("GET", "/", null);
        assertEquals(200, page.status);
        // Only checks that these strings appear somewhere in the page.
        for (String call : new String[] { "api/loadgen/config", "maxThreads", "requestCount", "'run'" }) {
            assertTrue(call, page.body.contains(call));
        }
    }

    @Test
    public void restSetsMaxThreadsAndShowsConfig() throws Exception {
        // 4 comes from ad.loadgen.threads, since the ramp is off and does not change it.
        assertEquals(4, program.json("GET", "/api/loadgen/config", null).get("maxThreads").asInt());
        assertEquals(204, program.call("POST", "/api/loadgen/maxThreads", "3").status);
        assertEquals(3, program.json("GET", "/api/loadgen/config", null).get("maxThreads").asInt());
        program.call("POST", "/api/loadgen/maxThreads", "4");
    }

    @Test
    public void runIssuesRequestsWithNewAndReusedSessions() throws Exception {
        int known = target.knownSessions.get();
        runAndWait(40);
        assertTrue(target.newSessions.get() > 0);
        assertTrue(target.knownSessions.get() > known);
        // The target counts a request on arrival, before the injector closes its timer, so the
        // count may lag and is polled.
        Program.waitUntil(() -> program.metrics().at("/timers/ad.loadgen.requests/count").asInt() >= 40, 10);
    }

    @Test
    public void requestForSessionTargetForgotCountsAsError() throws Exception {
        runAndWait(10);
        target.stop();
        // Same port, but the new stub has no sessions, so reused sessions are answered with 404.
        target = new TargetStub(targetPort);
        runAndWait(30);
        assertTrue(target.unknownSessions.get() > 0);
        // Every 404 is one error mark; equality holds only if no earlier request failed.
        assertEquals(target.unknownSessions.get(), program.metrics().at("/meters/ad.loadgen.errors/count").asInt());
    }

    @Test
    public void metricsServletShowsJvmGaugesAndLogMeters() throws Exception {
        assertTrue(program.metrics().at("/gauges/loadjvm.memory.heap.used/value").asLong() > 0);
        assertTrue(program.metrics().at("/gauges/loadjvm.fd.usage/value").isNumber());
        assertTrue(program.metrics().at("/meters/org.apache.log4j.Appender.info/count").asInt() > 0);
    }

    @Test
    public void csvFilesOfTheRegistryAreWritten() throws Exception {
        runAndWait(5);
        File csv = new File(program.dir, "data/ad.loadgen.requests.csv");
        Program.waitUntil(csv::isFile, 10);
        assertTrue(new File(program.dir, "data/loadjvm.memory.heap.used.csv").isFile());
    }

    @Test
    public void metricsApiIsAbsentWhenDisabled() throws Exception {
        assertEquals(404, program.call("GET", "/api/metrics/nodes", null).status);
    }
}
