package com.syleren.ad.loadgen.metrics;

import com.codahale.metrics.Counter;
import com.codahale.metrics.Gauge;
import com.codahale.metrics.Histogram;
import com.codahale.metrics.Meter;
import com.codahale.metrics.MetricFilter;
import com.codahale.metrics.MetricRegistry;
import com.codahale.metrics.ScheduledReporter;
import com.codahale.metrics.Timer;
import com.codahale.metrics.json.MetricsModule;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.mongodb.BasicDBObject;
import com.mongodb.DB;
import com.mongodb.WriteConcern;

import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.SortedMap;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Scheduled reporter that inserts one document per poll into a Mongo collection. The document
 * holds the node, a timestamp and every metric kind.
 */
public class MongoDbReporter extends ScheduledReporter {

    private static final Logger log = LoggerFactory.getLogger(MongoDbReporter.class);

    /**
     * Returns a new {@link Builder} for {@link MongoDbReporter}.
     *
     * @param registry the registry to report
     * @return a {@link Builder} instance for a {@link MongoDbReporter}
     */
    public static Builder forRegistry(MetricRegistry registry, DB db, String collection) {
        return new Builder(registry, db, collection);
    }

    /**
     * A builder for {@link MongoDbReporter} instances. Defaults to converting rates to events/second,
     * converting durations to seconds, node "unknown", and not filtering metrics.
     */
    public static class Builder {

        private final MetricRegistry registry;
        private final DB db;
        private String collection;
        private TimeUnit rateUnit;
        private TimeUnit durationUnit;
        private MetricFilter filter;
        private String node;

        public Builder(MetricRegistry registry, DB db, String collection) {
            this.registry = registry;
            this.db = db;
            this.rateUnit = TimeUnit.SECONDS;
            this.durationUnit = TimeUnit.SECONDS;
            this.filter = MetricFilter.ALL;
            this.collection = collection;
            this.node = "unknown";
        }

        /**
         * Convert rates to the given time unit.
         *
         * @param rateUnit a unit of time
         * @return {@code this}
         */
        public Builder convertRatesTo(TimeUnit rateUnit) {
            this.rateUnit = rateUnit;
            return this;
        }

        /**
         * Convert durations to the given time unit.
         *
         * @param durationUnit a unit of time
         * @return {@code this}
         */
        public Builder convertDurationsTo(TimeUnit durationUnit) {
            this.durationUnit = durationUnit;
            return this;
        }

        /**
         * Only report metrics which match the given filter.
         *
         * @param filter a {@link MetricFilter}
         * @return {@code this}
         */
        public Builder filter(MetricFilter filter) {
            this.filter = filter;
            return this;
        }

        public Builder collection(String name) {
            this.collection = name;
            return this;
        }

        public Builder node(String nodeName) {
            this.node = nodeName;
            return this;
        }

        /**
         * Builds a {@link MongoDbReporter} with the given properties, sending metrics using the
         * given {@link DB}.
         *
         * @return a {@link MongoDbReporter}
         */
        public MongoDbReporter build() {
            return new MongoDbReporter(this.registry, this.db, this.node, this.collection, this.rateUnit, this.durationUnit, this.filter);
        }
    }

    private final DB db;
    private final ObjectMapper mapper;
    private final String collection;
    private final String node;

    private MongoDbReporter(MetricRegistry registry, DB db, String node, String collection, TimeUnit rateUnit, TimeUnit durationUnit, MetricFilter filter) {
        // "mongo-reporter" is the name given to the reporter's scheduling thread.
        super(registry, "mongo-reporter", filter, rateUnit, durationUnit);

        this.db = db;
        this.node = node;
        this.collection = collection;
        // With samples off, histograms and timers are serialized as summary statistics without
        // their raw sample values.
        boolean showSamples = false;
        this.mapper = new ObjectMapper().registerModule(new MetricsModule(rateUnit,
        		durationUnit,
        		showSamples));

        log.info("Mongo metrics reporter created: collection={}", collection);
    }

    @Override
    public void report(SortedMap<String, Gauge> gauges, SortedMap<String, Counter> counters,
            SortedMap<String, Histogram> histograms, SortedMap<String, Meter> meters, SortedMap<String, Timer> timers) {

        // Any failure is logged and swallowed, so an unreachable database only loses this poll's
        // document and later polls still run.
        try {
            BasicDBObject doc = new BasicDBObject();
            doc.put("node", this.node);
            doc.put("timestamp", new Date());
            doc.put("gauges", this.mapper.convertValue(this.escapeKeys(gauges), BasicDBObject.class));
            doc.put("counters", this.mapper.convertValue(this.escapeKeys(counters), BasicDBObject.class));
            doc.put("histograms", this.mapper.convertValue(this.escapeKeys(histograms), BasicDBObject.class));
            doc.put("meters", this.mapper.convertValue(this.escapeKeys(meters), BasicDBObject.class));
            doc.put("timers", this.mapper.convertValue(this.escapeKeys(timers), BasicDBObject.class));

            // The insert is unacknowledged, so the reporter never waits on the server and a lost
            // write raises no error here. This overrides the client's write concern.
            this.db.getCollection(this.collection).insert(doc, WriteConcern.UNACKNOWLEDGED);

        } catch (Exception e) {
            log.error("Failed to write metrics to mongo", e);
        }
    }

    /**
     * Mongo field names must not contain '.', which would read as a path into nested fields.
     * "jvm.memory.used" is stored as "jvm#memory#used". The LinkedHashMap keeps the registry's
     * sorted order. Names differing only by '.' versus '#' collapse into one key, and the later
     * entry wins.
     */
    private Map<String, Object> escapeKeys(SortedMap<String, ?> map) {
        LinkedHashMap<String, Object> result = new LinkedHashMap<String, Object>();

        for (Map.Entry<String, ?> entry : map.entrySet()) {
            String key = entry.getKey().replace(".", "#");
            result.put(key, entry.getValue());
        }

        return result;
    }

    /**
     * The empty query matches every document, so this removes all stored metrics from the
     * collection.
     */
    public void clear() {
        this.db.getCollection(this.collection).remove(new BasicDBObject());
    }
}
