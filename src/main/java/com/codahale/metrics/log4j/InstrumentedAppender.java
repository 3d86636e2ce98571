/*
 * Log4j appender that counts logging events in Dropwizard meters rather than writing them
 * anywhere. The constructors fix the registry and a default name. activateOptions then creates
 * seven meters under that name, and append marks the overall meter plus the one for the event's
 * level. activateOptions must run before the first event, because append uses the meter fields
 * directly.
 */
package com.codahale.metrics.log4j;

import com.codahale.metrics.Meter;
import com.codahale.metrics.MetricRegistry;
import com.codahale.metrics.SharedMetricRegistries;

import org.apache.log4j.Appender;
import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Level;
import org.apache.log4j.spi.LoggingEvent;

public class InstrumentedAppender extends AppenderSkeleton {
    private final MetricRegistry registry;

    private Meter all;
    private Meter trace;
    private Meter debug;
    private Meter info;
    private Meter warn;
    private Meter error;
    private Meter fatal;

    /**
     * Create a new instrumented appender using the given registry name.
     *
     * @param registryName the name of the metric registry to use
     */
    public InstrumentedAppender(String registryName) {
        // Looks up or creates the process-wide shared registry of this name, so appenders built
        // with the same name report into one registry.
        this(SharedMetricRegistries.getOrCreate(registryName));
    }

    /**
     * Create a new instrumented appender using the given registry.
     *
     * @param registry the metric registry to use
     */
    public InstrumentedAppender(MetricRegistry registry) {
        this.registry = registry;
        // The default name is the Appender interface's class name; calling setName before
        // activateOptions changes the prefix of every meter.
        setName(MetricRegistry.name(Appender.class));
    }

    @Override
    public void activateOptions() {
        // registry.meter returns an existing meter of the same name, so appenders sharing a name
        // share counts; the default name gives "org.apache.log4j.Appender.all".
        all = registry.meter(MetricRegistry.name(getName(), "all"));
        trace = registry.meter(MetricRegistry.name(getName(), "trace"));
        debug = registry.meter(MetricRegistry.name(getName(), "debug"));
        info = registry.meter(MetricRegistry.name(getName(), "info"));
        warn = registry.meter(MetricRegistry.name(getName(), "warn"));
        error = registry.meter(MetricRegistry.name(getName(), "error"));
        fatal = registry.meter(MetricRegistry.name(getName(), "fatal"));
    }

    @Override
    protected void append(LoggingEvent event) {
        all.mark();
        // Levels other than the six standard ones fall to the default branch and are counted only
        // in all.
        switch (event.getLevel().toInt()) {
        case Level.TRACE_INT:
            trace.mark();
            break;
        case Level.DEBUG_INT:
            debug.mark();
            break;
        case Level.INFO_INT:
            info.mark();
            break;
        case Level.WARN_INT:
            warn.mark();
            break;
        case Level.ERROR_INT:
            error.mark();
            break;
        case Level.FATAL_INT:
            fatal.mark();
            break;
        default:
            break;
        }
    }

    @Override
    public void close() {
    }

    @Override
    public boolean requiresLayout() {
        return false;
    }
}
