package com.syleren.ad.loadgen.config;

import com.mongodb.DB;
import com.mongodb.MongoClient;
import com.mongodb.MongoClientOptions;
import com.mongodb.ServerAddress;
import com.mongodb.WriteConcern;

import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

import javax.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
@MetricsEnabled
public class MongoDbConfiguration {

    private static final Logger log = LoggerFactory.getLogger(MongoDbConfiguration.class);

    private static final String UNDEFINED_WRITECONCERN = "__UNDEFINED";

    @Value("${ad.mongo.metrics.dbname:admetrics}")
    private String metricsDatabaseName;

    @Value("${ad.mongo.hosts:localhost:27017}")
    private String[] hosts;

    @Value("${ad.mongo.defaultPort:27017}")
    private int defaultPort;

    @Value("${ad.mongo.username:}")
    private String username;

    @Value("${ad.mongo.password:}")
    private char[] password;

    @Value("${ad.mongo.writeconcern.default:__UNDEFINED}")
    private WriteConcern writeConcern;

    @PostConstruct
    public void init() {
        // When not defined in the config, actual value is "__UNDEFINED"
        if (UNDEFINED_WRITECONCERN.equals(writeConcern.getWString())) {
            writeConcern = null;
        }
    }

    @Bean(name = "metricsDb")
    public DB buildMetricsDb() throws UnknownHostException {
        MongoClient mongoClient = getMongoClient();
        DB db = getDb(mongoClient, metricsDatabaseName);

        log.info("Connected to metrics database: {}", metricsDatabaseName);

        return db;
    }

    private MongoClient getMongoClient() throws UnknownHostException {
        MongoClientOptions.Builder builder = MongoClientOptions.builder();
        if (writeConcern != null) {
            builder.writeConcern(writeConcern);
        }
        MongoClientOptions options = builder.build();

        List<ServerAddress> seeds = createAddresses();
        MongoClient client = new MongoClient(seeds, options);

        return client;
    }

    private DB getDb(MongoClient mongoClient, String dbname) {
        DB db = mongoClient.getDB(dbname);
        if (!db.isAuthenticated() && username.length() > 0) {
            db.authenticate(username, password);
        }
        return db;
    }

    private List<ServerAddress> createAddresses() throws UnknownHostException {
        List<ServerAddress> result = new ArrayList<>(hosts.length);

        for (String spec : hosts) {
            String[] parts = spec.split(":");
            if (parts.length > 1) {
                String host = parts[0];
                int port = Integer.parseInt(parts[1]);
                result.add(new ServerAddress(host, port));
            } else {
                result.add(new ServerAddress(spec, defaultPort));
            }
        }

        return result;
    }
}
