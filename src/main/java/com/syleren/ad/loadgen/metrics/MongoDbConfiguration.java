/*
 * Builds the metricsDb bean when metrics are enabled. It connects a MongoClient to the configured
 * hosts and opens the metrics database, authenticating if a username is set. It then starts a
 * MongoDbReporter that writes the registry to the "metrics" collection every pollingFrequency
 * seconds. The client and reporter are kept in fields so shutdown() can stop and close them when
 * the context closes.
 */
package com.syleren.ad.loadgen.metrics;

import com.codahale.metrics.MetricRegistry;
import com.mongodb.DB;
import com.mongodb.MongoClient;
import com.mongodb.MongoClientOptions;
import com.mongodb.ServerAddress;
import com.mongodb.WriteConcern;

import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
@MetricsEnabled
public class MongoDbConfiguration {

    private static final Logger log = LoggerFactory.getLogger(MongoDbConfiguration.class);

    /**
     * Sentinel that matches the default of ad.mongo.writeconcern.default, so init() can tell when
     * no write concern was configured.
     */
    private static final String UNDEFINED_WRITECONCERN = "__UNDEFINED";

    /**
     * Empty by default, and buildMetricsDb rejects an empty value, so this property must be set
     * whenever this configuration is active.
     */
    @Value("${ad.node:}")
    protected String nodeName;

    @Value("${ad.metrics.frequency:60}")
    private long pollingFrequency;

    @Value("${ad.mongo.metrics.dbname:admetrics}")
    private String metricsDatabaseName;

    /**
     * Each entry is either "host" or "host:port"; createAddresses applies defaultPort to entries
     * without a port.
     */
    @Value("${ad.mongo.hosts:localhost:27017}")
    private String[] hosts;

    @Value("${ad.mongo.defaultPort:27017}")
    private int defaultPort;

    @Value("${ad.mongo.username:}")
    private String username;

    @Value("${ad.mongo.password:}")
    private char[] password;

    /**
     * Null after init() when the property is unset; getMongoClient then leaves the driver's
     * default write concern in place.
     */
    @Value("${ad.mongo.writeconcern.default:__UNDEFINED}")
    private WriteConcern writeConcern;

    @Autowired
    protected MetricRegistry metrics;

    private MongoDbReporter mongoReporter;

    private MongoClient mongoClient;

    @PostConstruct
    public void init() {
        // With the property unset, Spring builds a WriteConcern from the sentinel string, so its w
        // string equals UNDEFINED_WRITECONCERN.
        if (UNDEFINED_WRITECONCERN.equals(this.writeConcern.getWString())) {
            this.writeConcern = null;
        }
    }

    @PreDestroy
    public void shutdown() {
        if (this.mongoReporter != null) {
            this.mongoReporter.stop();
        }
        if (this.mongoClient != null) {
            this.mongoClient.close();
        }
    }

    @Bean(name = "metricsDb")
    public DB buildMetricsDb() throws UnknownHostException {
        // Fails before any connection is opened, because the reporter stamps every document with
        // this node name.
        if (StringUtils.isEmpty(this.nodeName)) {
            throw new IllegalArgumentException("Host name must be set via ad.node if metrics are enabled");
        }
        this.mongoClient = this.getMongoClient();
        DB db = this.getDb(this.mongoClient, this.metricsDatabaseName);
        log.info("Connected to metrics database: {}", this.metricsDatabaseName);
        // The reporter is built here so it writes through this bean's database handle. shutdown()
        // stops it and closes the client when the context closes.
        this.mongoReporter = MongoDbReporter.forRegistry(this.metrics, db, "metrics").node(nodeName).build();
        // Schedules report() every pollingFrequency seconds; the default of 60 gives one document
        // per minute.
        this.mongoReporter.start(this.pollingFrequency, TimeUnit.SECONDS);
        log.info("Mongo metrics reporter started: frequence={} seconds", this.pollingFrequency);

        return db;
    }

    private MongoClient getMongoClient() throws UnknownHostException {
        MongoClientOptions.Builder builder = MongoClientOptions.builder();
        if (this.writeConcern != null) {
            builder.writeConcern(this.writeConcern);
        }
        return new MongoClient(this.createAddresses(), builder.build());
    }

    private DB getDb(MongoClient mongoClient, String dbname) {
        DB db = mongoClient.getDB(dbname);
        // Authentication is skipped when the username is empty (the default) or the handle is
        // already authenticated.
        if (!db.isAuthenticated() && this.username.length() > 0) {
            db.authenticate(this.username, this.password);
        }

        return db;
    }

    private List<ServerAddress> createAddresses() throws UnknownHostException {
        List<ServerAddress> result = new ArrayList<>(this.hosts.length);
        for (String spec : this.hosts) {
            // For example, "db1:27018" gives ServerAddress("db1", 27018) and "db2" gives
            // ServerAddress("db2", 27017) with the default port; a non-numeric port throws
            // NumberFormatException.
            String[] parts = spec.split(":");
            if (parts.length > 1) {
                result.add(new ServerAddress(parts[0], Integer.parseInt(parts[1])));
            } else {
                result.add(new ServerAddress(spec, this.defaultPort));
            }
        }
        return result;
    }
}
