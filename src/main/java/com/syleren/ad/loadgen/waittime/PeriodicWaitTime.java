/*
 * Wait-time provider whose value follows a sine wave. next() maps the time elapsed since
 * construction onto a cycle of period seconds and scales the result between min and max. The value
 * is also registered as the ad.loadgen.waittime gauge. Each gauge read calls next(), so it
 * recomputes and stores the current value.
 */
package com.syleren.ad.loadgen.waittime;

import com.codahale.metrics.Gauge;
import com.codahale.metrics.MetricRegistry;
import com.syleren.ad.loadgen.config.PeriodicWaitTimeEnabled;

import javax.annotation.PostConstruct;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
@PeriodicWaitTimeEnabled
public class PeriodicWaitTime implements WaitTimeProvider {

    @Value("${ad.loadgen.waittime.period:300}")  // default period is 5 minutes
    private int period;

    @Value("${ad.loadgen.waittime.max:20}")
    private int max;

    @Value("${ad.loadgen.waittime.min:0}")
    private int min;

    @Autowired
    private MetricRegistry metrics;

    /**
     * Reference time in milliseconds; the wave's phase is measured from here.
     */
    private long start;

    private int value;

    public PeriodicWaitTime() {
        this.start = System.currentTimeMillis();
        this.value = 0;
    }

    @PostConstruct
    public void init() {
        this.metrics.register("ad.loadgen.waittime", new Gauge<Integer>() {

            @Override
            public Integer getValue() {
                return next();
            }});
    }

    @Override
    public int next() {
        long delta = System.currentTimeMillis() - this.start;
        // With period 300, min 0 and max 20: at delta 0, sin is 0 and v is 0.5, giving 10; at
        // 75000 ms the angle is π/2, v is 1, giving 20; at 225000 ms v is 0, giving 0.
        double v = (Math.sin((delta * 2L * Math.PI) / (this.period * 1000)) / 2) + 0.5D;
        this.value = (int) Math.round((v * (this.max - this.min)) + this.min);

        return this.value;
    }

}
