/*
 * Meta-annotation that loads an annotated bean only when the METRICS_ENABLED Spring profile is
 * active.
 */
package com.syleren.ad.loadgen.metrics;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

import org.springframework.context.annotation.Profile;

@Profile("METRICS_ENABLED")
@Retention(RetentionPolicy.RUNTIME)
public @interface MetricsEnabled {

}
