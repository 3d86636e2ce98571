package com.syleren.ad.loadgen.config;

import org.springframework.context.annotation.Profile;

@Profile("METRICS_ENABLED")
public @interface MetricsEnabled {

}
