/*
 * Every 10 seconds, if ramping is enabled, sets the injector's maximum thread count from a sine
 * wave that cycles over ad.loadgen.ramp.period seconds and swings between minThreads and
 * maxThreads. The cycle is measured from start, which is set at construction and again by reset().
 */
package com.syleren.ad.loadgen.waittime;

import com.syleren.ad.loadgen.injector.Injector;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Configuration;
import org.springframework.scheduling.annotation.EnableScheduling;
import org.springframework.scheduling.annotation.Scheduled;

@Configuration
@EnableScheduling
public class ThreadRampController {

    private static final Logger log = LoggerFactory.getLogger(ThreadRampController.class);

    @Autowired
    private Injector injector;

    @Value("${ad.loadgen.ramp.enabled:true}")
    private boolean enabled;

    @Value("${ad.loadgen.ramp.period:3600}")
    private int period;    // seconds: default value 1 hour

    @Value("${ad.loadgen.ramp.maxThreads:200}")
    private int maxThreads;   // 100%

    @Value("${ad.loadgen.ramp.minThreads:10}")
    private int minThreads;   // 0%

    /**
     * Milliseconds timestamp marking the beginning of the ramp cycle.
     */
    private long start;


    public ThreadRampController() {
        this.reset();
    }

    /**
     * Restarts the cycle, so the next tick returns the thread limit to its minimum.
     */
    public void reset() {
        this.start = System.currentTimeMillis();
    }

    /**
     * fixedDelay counts 10 seconds from the end of one tick to the start of the next.
     */
    @Scheduled(fixedDelay=10000)
    public void tick() {
        log.trace("Tick");
        // When disabled, the injector keeps whatever limit it last had.
        if (!this.enabled) {
            return;
        }
        long delta = System.currentTimeMillis() - this.start;
        double angle = ( delta * 2L * Math.PI) / (this.period * 1000);
        // Shifting by π/2 starts the wave at its lowest point. At delta 0, sin(-π/2) is -1, so v
        // is 0 and the limit is 10 threads. After half the default period (1800 s) the angle is π,
        // v is 1, and the limit is 200 threads.
        double v = (Math.sin(angle - 0.5 * Math.PI) / 2) + 0.5D;
        int value = (int) Math.round(v * (this.maxThreads - this.minThreads) + this.minThreads);

        this.injector.setMaxThreads(value);
        log.trace("Reset injector max threads: {}", value);
    }

}
