/*
 * Starts the in-memory MongoDB server from MongoStub, a TargetStub and one LoadGen process with
 * metrics on, named node n1. setup runs 30 requests and waits for a poll after them. The tests
 * then check the stored documents and the metrics REST API: nodes, latest values, saved
 * configuration and range queries. The last test starts a second process against the same database
 * without ad.node and expects it to exit with an error.
 */
package com.syleren.ad.loadgen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.mongodb.BasicDBObject;
import com.mongodb.DBCollection;
import com.mongodb.MongoClient;

import de.bwaldvogel.mongo.MongoServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import stubs.MongoStub;
import stubs.TargetStub;

/**
 * A start with metrics on (the default), storing into the MongoDB stand-in.
 */
public class MongoMetricsTest {

    /**
     * Dots inside a metric name are stored as '#', so the timer ad.loadgen.requests is kept under
     * timers.ad#loadgen#requests.
     */
    private static final String REQUESTS = "timers.ad#loadgen#requests.count";

    private static int mongoPort;
    private static MongoServer mongo;
    private static TargetStub target;
    private static Program program;

    @BeforeClass
    public static void start() throws Exception {
        mongoPort = Program.freePort();
        mongo = MongoStub.start(mongoPort);
        int targetPort = Program.freePort();
        target = new TargetStub(targetPort);
        program = new Program("ad.node=n1", "ad.metrics.frequency=1", "ad.mongo.hosts=localhost:" + mongoPort,
                "ad.loadgen.url=http://localhost:" + targetPort + "/", "ad.loadgen.requests=30").started();
        program.call("POST", "/api/loadgen/run", null);
        // Waits for the target to see all 30 requests; the sleep then lets the reporter store a
        // poll that includes them.
        Program.waitUntil(() -> target.requests.get() == 30, 20);
        // Wait for a poll after the run
        Thread.sleep(2500);
    }

    @AfterClass
    public static void stop() {
        program.stop();
        target.stop();
        mongo.shutdownNow();
    }

    private static JsonNode range(String request) throws Exception {
        return program.json("POST", "/api/metrics/range", request);
    }

    @Test
    public void reporterStoresOneDocumentPerPollTaggedWithNode() throws Exception {
        MongoClient client = new MongoClient("localhost", mongoPort);
        try {
            DBCollection metrics = client.getDB("admetrics").getCollection("metrics");
            // At least two polls are stored, and every document in the collection carries node n1.
            assertTrue(metrics.count(new BasicDBObject("node", "n1")) >= 2);
            assertEquals(metrics.count(), metrics.count(new BasicDBObject("node", "n1")));
        } finally {
            client.close();
        }
        assertEquals("[\"n1\"]", program.json("GET", "/api/metrics/nodes", null).toString());
        JsonNode latest = program.json("GET", "/api/metrics/latest", null);
        // 30 because this class starts exactly one run of 30 requests.
        assertEquals(30, latest.at("/timers/ad#loadgen#requests/count").asInt());
    }

    @Test
    public void savedConfigurationRoundTrips() throws Exception {
        assertEquals(204, program.call("POST", "/api/metrics/saved", "{\"charts\": [\"" + REQUESTS + "\"]}").status);
        assertEquals(REQUESTS, program.json("GET", "/api/metrics/saved", null).at("/value/charts/0").asText());
    }

    @Test
    public void rangeAveragesPerSecondOfTheNode() throws Exception {
        long to = System.currentTimeMillis();
        // A 60-second window in seconds scale. Each row holds t and one averaged value per
        // requested metric.
        JsonNode answer = range("{\"node\": \"n1\", \"from\": " + (to - 60000) + ", \"to\": " + to
                + ", \"scale\": \"SECONDS\", \"metrics\": [\"" + REQUESTS + "\", \"gauges.loadjvm#memory#heap#used.value\"]}");
        JsonNode rows = answer.get("response");
        assertTrue(rows.size() >= 2);
        JsonNode last = rows.get(rows.size() - 1);
        assertTrue(last.at("/t/second").isInt());
        // The timer count is cumulative and reached 30 before the later polls, so the last second
        // averages exactly 30.
        assertEquals(30.0, last.get(REQUESTS).asDouble(), 0.0);
        assertTrue(last.get("gauges.loadjvm#memory#heap#used.value").asDouble() > 0);
    }

    @Test
    public void rangeDefaultsAndScaleChoice() throws Exception {
        // With no from, to or scale, the answer echoes an eight-hour window ending now and picks
        // MINUTES.
        JsonNode auto = range("{\"metrics\": [\"" + REQUESTS + "\"]}").get("request");
        assertEquals("MINUTES", auto.get("scale").asText());
        assertEquals(8 * 60 * 60 * 1000L, auto.get("to").asLong() - auto.get("from").asLong());

        long to = System.currentTimeMillis();
        // The scale follows the window length: 30 days gives DAYS and 60 seconds gives SECONDS.
        assertEquals("DAYS", range("{\"from\": " + (to - 30L * 24 * 60 * 60 * 1000) + ", \"metrics\": [\"" + REQUESTS + "\"]}")
                .at("/request/scale").asText());
        assertEquals("SECONDS", range("{\"from\": " + (to - 60000) + ", \"metrics\": [\"" + REQUESTS + "\"]}")
                .at("/request/scale").asText());

        JsonNode months = range("{\"scale\": \"MONTHS\", \"metrics\": [\"" + REQUESTS + "\"]}").get("response");
        assertEquals(1, months.size());
        // In MONTHS scale, t holds two fields, month among them.
        assertEquals(2, months.get(0).get("t").size());
        assertTrue(months.get(0).at("/t/month").isInt());
    }

    @Test
    public void rangeWithoutMetricsIsRefused() throws Exception {
        Program.Answer answer = program.call("POST", "/api/metrics/range", "{\"metrics\": []}");
        // An empty metrics list is refused with 500 and the message in the body.
        assertEquals(500, answer.status);
        assertTrue(answer.body.contains("No metrics requested!"));
    }

    @Test
    public void startWithoutNodeStopsWithItsMessage() throws Exception {
        // Never started(); exitCode waits up to 60 seconds for the process to end.
        Program unnamed = new Program("ad.mongo.hosts=localhost:" + mongoPort);
        assertNotEquals(0, unnamed.exitCode());
        assertTrue(unnamed.log().contains("Host name must be set via ad.node if metrics are enabled"));
    }
}
