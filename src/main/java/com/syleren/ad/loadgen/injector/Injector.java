/*
 * Drives load runs. run() hands the work to a background thread, which submits one task per
 * request to the shared pool and waits on a latch until every task has ended. join() waits for
 * that thread. Each task picks a new or a stored session, sends a GET to the target and times it.
 * Failures go to an error meter, and sessions the target hands out go back to the repository. The
 * task then sleeps for the provider's wait time. init() must run first, because it creates the
 * timer and the meter that every task uses.
 */
package com.syleren.ad.loadgen.injector;

import com.codahale.metrics.Meter;
import com.codahale.metrics.MetricRegistry;
import com.codahale.metrics.Timer;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.syleren.ad.loadgen.SessionInfo;
import com.syleren.ad.loadgen.SessionRepository;
import com.syleren.ad.loadgen.waittime.WaitTimeProvider;

import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ThreadPoolExecutor;

import javax.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * Issues the requests of a run against the target through the thread pool, reusing the sessions
 * the target handed out, and times each one.
 */
@Component
public class Injector {

    private static final Logger log = LoggerFactory.getLogger(Injector.class);

    private static final ObjectMapper mapper = new ObjectMapper();

    /**
     * New sessions use this URL as is; reused ones get "?session=<id>" appended verbatim.
     */
    @Value("${ad.loadgen.url:http://localhost:8080/}")
    private String url;

    /**
     * Read once when a run starts, so setRequests during a run only affects the next run.
     */
    @Value("${ad.loadgen.requests:100}")
    private int requests;

    /**
     * The chance that a request opens a new session without consulting the store: 0.1 gives about
     * one in ten, and 0 reuses whenever the store yields a session.
     */
    @Value("${ad.loadgen.sessions.newRatio:0.1}")
    private double newRatio;

    @Autowired
    private ThreadPoolExecutor executor;

    @Autowired
    private WaitTimeProvider waitTime;

    @Autowired
    private SessionRepository sessions;

    @Autowired
    private MetricRegistry metrics;

    private Timer timer;

    private Meter errors;

    // Each worker thread reads the session store through its own reader
    private final ThreadLocal<RandomAccessFile> readers = ThreadLocal.withInitial(() -> this.sessions.open());

    /**
     * Guarded by this object's monitor. A second run() replaces it, so join() then waits only for
     * the newer run, while the older one keeps going.
     */
    private Thread runner;

    @PostConstruct
    public void init() {
        this.timer = this.metrics.timer("ad.loadgen.requests");
        this.errors = this.metrics.meter("ad.loadgen.errors");
    }

    /**
     * Starts a run of the configured number of requests in the background and returns at once.
     */
    public synchronized void run() {
        // Copied so that the background thread keeps this count even if setRequests changes the
        // field meanwhile.
        final int count = this.requests;
        this.runner = new Thread(() -> this.issue(count), "injector");
        this.runner.start();
    }

    /**
     * Blocks until the last request of the latest run has finished.
     */
    public void join() throws InterruptedException {
        Thread current;
        // Only the read is locked; the join happens outside it, so run() and setMaxThreads are not
        // blocked while a caller waits.
        synchronized (this) {
            current = this.runner;
        }
        if (current != null) {
            current.join();
        }
    }

    /**
     * Core and maximum are kept equal. For example, 4 to 6 raises the maximum first and then the
     * core; 6 to 3 lowers the core first and then the maximum.
     */
    public synchronized void setMaxThreads(int maxThreads) {
        // The core size may never exceed the maximum, so the order depends on the direction
        if (maxThreads > this.executor.getMaximumPoolSize()) {
            this.executor.setMaximumPoolSize(maxThreads);
            this.executor.setCorePoolSize(maxThreads);
        } else {
            this.executor.setCorePoolSize(maxThreads);
            this.executor.setMaximumPoolSize(maxThreads);
        }
    }

    public int getMaxThreads() {
        return this.executor.getMaximumPoolSize();
    }

    public void setRequests(int requests) {
        this.requests = requests;
    }

    /**
     * Counting down in finally means failed requests also release the latch; otherwise await would
     * block forever. A count of 0 makes await return at once.
     */
    private void issue(int count) {
        log.info("Run started: requests={}, url={}", count, this.url);
        final CountDownLatch done = new CountDownLatch(count);
        for (int i = 0; i < count; i++) {
            this.executor.execute(() -> {
                try {
                    this.request();
                } finally {
                    done.countDown();
                }
            });
        }
        try {
            done.await();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        log.info("Run complete: requests={}", count);
    }

    private void request() {
        // Math.random() is below 1, so a newRatio of 1 or more always opens new sessions. A null
        // from the repository falls back to a new session.
        SessionInfo session = Math.random() < this.newRatio ? null : this.sessions.get(this.readers.get());
        if (session == null) {
            session = SessionInfo.NEW_INSTANCE;
        }
        String target = session.newSession() ? this.url : this.url + "?session=" + session.getSessionId();

        // The try-with-resources closes the timer context on success and on failure, so failed
        // requests are timed too.
        try (Timer.Context context = this.timer.time()) {
            HttpURLConnection connection = (HttpURLConnection) new URL(target).openConnection();
            int status = connection.getResponseCode();
            // Error statuses such as 404 for a forgotten session are turned into exceptions so the
            // catch below counts them.
            if (status >= 400) {
                throw new IOException("Status " + status + " from " + target);
            }
            try (InputStream in = connection.getInputStream()) {
                // Only new-session answers are parsed. A missing sessionId or userId field makes
                // get return null, and the resulting NullPointerException is counted as an error.
                if (session.newSession()) {
                    JsonNode body = mapper.readTree(in);
                    this.sessions.submit(body.get("sessionId").asText(), body.get("userId").asInt());
                }
            }
        } catch (Exception e) {
            log.warn("Request failed: {}: {}", target, e.toString());
            this.errors.mark();
        }

        try {
            // The sleep runs after success and failure alike and holds the pool thread, so it
            // paces each thread.
            Thread.sleep(this.waitTime.next());
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

}
