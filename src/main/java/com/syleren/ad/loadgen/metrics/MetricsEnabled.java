package com.syleren.ad.loadgen.metrics;

import org.springframework.context.annotation.Profile;

/**
 * Beans carrying this annotation exist only while the METRICS_ENABLED Spring profile is active.
 */
@Profile("METRICS_ENABLED")
public @interface MetricsEnabled {

}
