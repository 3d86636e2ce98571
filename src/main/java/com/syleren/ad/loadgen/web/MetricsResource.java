/*
 * Serves metrics stored in the MongoDB collection "metrics" over REST: the list of reporting
 * nodes, the newest document, a shared chart configuration kept in "metrics_config", and
 * time-bucketed averages over a range. A range request is first normalised in place, which fills
 * in a missing end, scale and start. The inner Builder then turns it into a four-stage aggregation
 * pipeline that runs at once. The results are streamed back as JSON together with the normalised
 * request. A scale left as AUTO is resolved from the length of the range before the pipeline is
 * built, because the grouping stage handles only concrete scales.
 */
package com.syleren.ad.loadgen.web;

import com.codahale.metrics.annotation.Timed;
import com.syleren.ad.loadgen.metrics.MetricsEnabled;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.mongodb.AggregationOutput;
import com.mongodb.BasicDBObject;
import com.mongodb.BasicDBObjectBuilder;
import com.mongodb.DB;
import com.mongodb.DBCursor;
import com.mongodb.DBObject;
import com.mongodb.util.JSON;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.StreamingOutput;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Web queries for metrics, backed by MongoDB.
 */
@Component
@Path("/metrics")
@MetricsEnabled
public class MetricsResource {

  private static final Logger log = LoggerFactory.getLogger(MetricsResource.class);

  /**
   * Approximate lengths in milliseconds: a 365-day year, a 30-day month and a 7-day week, computed
   * as long to avoid int overflow.
   */
  public static final long MILLIS_PER_YEAR = 1000L * 60 * 60 * 24 * 365;
  public static final long MILLIS_PER_MONTH = 1000L * 60 * 60 * 24 * 30;
  public static final long MILLIS_PER_WEEK = 1000L * 60 * 60 * 24 * 7;

  /**
   * Time scale.
   */
  private enum Scale {
    AUTO,
    SECONDS,
    MINUTES,
    HOURS,
    DAYS,
    WEEKS,
    MONTHS,
  }

  @Autowired
  private DB db;

  /**
   * Query distinct nodes reporting metrics.
   *
   * @return list of node names
   */
  @GET
  @Path("/nodes")
  public List nodes() {
    // Returns each distinct value of the node field across all metric documents.
    return db.getCollection("metrics")
        .distinct("node");
  }

  @GET
  @Path("/latest")
  public String latest() throws JsonProcessingException {
    log.info("Request for latest metrics");

    // A descending timestamp sort with limit 1 selects the single newest document.
    BasicDBObject sort = new BasicDBObject("timestamp", -1);

    DBCursor cursor = db
        .getCollection("metrics")
        .find()
        .sort(sort)
        .limit(1);

    try {
      if (cursor.hasNext()) {
        log.info("Returning latest metrics");

        ObjectMapper mapper = new ObjectMapper();
        return mapper.writeValueAsString(cursor.next());
      } else {
        // An empty collection yields an empty string rather than JSON null or an error status.
        return "";
      }
    } finally {
      // The cursor is closed on every path, including when serialisation throws.
      cursor.close();
    }
  }

  /**
   * Save metrics chart configuration which can be shared between clients.
   * 
   * @param in
   *          Metrics configuration
   */
  @POST
  @Path("/saved")
  public void save(String in) {
    BasicDBObject o = new BasicDBObject("_id", "savedMetrics");
    // The query is cloned before value is appended, so it matches on _id alone while the written
    // document carries both fields.
    BasicDBObject query = (BasicDBObject) o.clone();

    o.append("value", JSON.parse(in));

    // Upsert true and multi false: the first save inserts the single savedMetrics document and
    // later saves replace it.
    db.getCollection("metrics_config").update(query, o, true, false);
  }

  /**
   * Fetch saved metrics configuration. See {@link #save(String)}.
   * 
   * @return Metrics config
   */
  @GET
  @Path("/saved")
  public String getSaved() {
    BasicDBObject query = new BasicDBObject("_id", "savedMetrics");
    DBObject saved = db.getCollection("metrics_config").findOne(query);

    // The whole stored document is returned, including _id and the value wrapper, or an empty
    // string when nothing was saved.
    return saved == null ? "" : JSON.serialize(saved);
  }

  /**
   * Query for metrics in range.
   * 
   * @param request
   *          Request parameters
   * @return Requested metrics
   */
  @POST
  @Path("/range")
  @Consumes(MediaType.APPLICATION_JSON)
  @Produces(MediaType.APPLICATION_JSON)
  @Timed(name = "rest.range", absolute = true)
  public Response range(final RangeRequest request) {
    log.info("Request for metrics: node={}, from={}, to={}, scale={}, metrics={}", request.node, request.from, request.to,
        request.scale,
        request.metrics);

    // A null or empty metric list is rejected before any query is built, because the group and
    // project stages are built from this list.
    if (request.metrics == null || request.metrics.size() == 0) {
      throw new IllegalArgumentException("No metrics requested!");
    }

    // normalise mutates the request itself, so the request echoed at the start of the response
    // shows the filled-in from, to and scale.
    normalise(request);

    // The aggregation runs here, before the response is returned; only the iteration over its
    // results is deferred to write().
    AggregationOutput results = new Builder(request).build();

    final Iterator<DBObject> iterator = results.results()
        .iterator();

    StreamingOutput out = new StreamingOutput() {
      @Override
      public void write(OutputStream output) throws IOException, WebApplicationException {
        ObjectMapper mapper = new ObjectMapper();
        // Without this setting, Jackson would close the writer after writing the request object,
        // and the rest of the response could not be written.
        mapper.configure(JsonGenerator.Feature.AUTO_CLOSE_TARGET, false);

        PrintWriter writer = new PrintWriter(output);

        writer.write("{ \"request\": ");
        mapper.writeValue(writer, request);
        writer.write(", \"response\": ");
        writer.write("[");

        int count = 0;

        while (iterator.hasNext()) {
          DBObject next = iterator.next();
          mapper.writeValue(writer, next);

          // A separator is written only when another result follows, so the array has no trailing
          // comma.
          if (iterator.hasNext()) {
            writer.write(",\n");
          }

          count++;
        }

        log.info("Returning {} metrics", count);

        // Closes the array and the outer object, giving {"request": ..., "response": [...]}.
        writer.write("]}");
        writer.flush();
        writer.close();
      }
    };

    return Response.ok(out).build();
  }

  /**
   * Order matters here. to must be set before from is derived from it, and scale must be non-null
   * before autoFrom switches on it; AUTO is resolved last, from the final range. With only metrics
   * given, to is now and from is eight hours earlier, and autoScale maps that 8-hour span to
   * MINUTES.
   */
  private void normalise(RangeRequest request) {
    if (request.to == null) {
      request.to = new Date();
    }

    if (request.scale == null) {
      request.scale = Scale.AUTO;
    }

    if (request.from == null) {
      request.from = autoFrom(request.scale, request.to);
    }

    if (request.scale == Scale.AUTO) {
      request.scale = autoScale(request.from, request.to);
    }

    log.info("Converted request: from={}, to={}, scale={}, metrics={}", request.from, request.to, request.scale,
        request.metrics);
  }

  /**
   * Default windows: 8 minutes for SECONDS, 8 hours for MINUTES and AUTO, 8 days for HOURS, 240
   * days for DAYS, and one 365-day year for WEEKS and MONTHS.
   */
  private Date autoFrom(Scale scale, Date to) {
    switch (scale) {
    case AUTO:
    case MINUTES:
      return new Date(to.getTime() - 1000L * 60 * 60 * 8);
    case SECONDS:
      return new Date(to.getTime() - 1000L * 60 * 8);
    case HOURS:
      return new Date(to.getTime() - 1000L * 60 * 60 * 24 * 8);
    case DAYS:
      return new Date(to.getTime() - 1000L * 60 * 60 * 24 * 240);
    default:
      return new Date(to.getTime() - MILLIS_PER_YEAR);
    }
  }

  private Scale autoScale(Date from, Date to) {
    // Thresholds are checked from largest to smallest: over 270 days gives MONTHS, over 63 days
    // WEEKS, over 9 days DAYS, over 9 hours HOURS, over 9 minutes MINUTES, and anything else
    // SECONDS. A one-day range is over 9 hours but not over 9 days, so it gives HOURS.
    long delta = to.getTime() - from.getTime();

    if (delta > 1000L * 60 * 60 * 24 * 270) {
      return Scale.MONTHS;
    } else if (delta > 1000L * 60 * 60 * 24 * 63) {
      return Scale.WEEKS;
    } else if (delta > 1000L * 60 * 60 * 24 * 9) {
      return Scale.DAYS;
    } else if (delta > 1000L * 60 * 60 * 9) {
      return Scale.HOURS;
    } else if (delta > 1000L * 60 * 9) {
      return Scale.MINUTES;
    } else {
      return Scale.SECONDS;
    }
  }

  /**
   * Request body bound by Jackson from JSON; every field but metrics may be omitted and is filled
   * in by normalise().
   */
  public static class RangeRequest {

    @JsonProperty
    public String node;
    @JsonProperty
    public Date from;
    @JsonProperty
    public Date to;
    @JsonProperty
    public Scale scale;
    @JsonProperty
    public List<String> metrics;

  }

  /**
   * Builds aggregation query. Constructs a pipeline of [$match,$group,$project,$sort].
   */
  private class Builder {

    /**
     * Holds the normalised request; build() relies on scale being concrete and metrics being
     * non-empty.
     */
    private final RangeRequest r;

    public Builder(RangeRequest rangeRequest) {
      this.r = rangeRequest;
    }

    public AggregationOutput build() {
      DBObject match = match();
      DBObject group = group();
      DBObject project = project();
      DBObject sort = sort();

      // Stages run in this order: records are filtered by node and time, then grouped and
      // averaged, then reshaped, then ordered.
      log.trace("[{}\n,\n{}\n,\n{}\n,\n{}]", match, group, project, sort);

      return db
          .getCollection("metrics")
          .aggregate(match, group, project, sort);
    }

    /**
     * Create match stage. This restricts records to a particular node and date range.
     */
    private DBObject match() {
      BasicDBObjectBuilder builder = new BasicDBObjectBuilder();
      BasicDBObjectBuilder match = builder.push("$match");

      // Without a node, documents from every node in the range are averaged together.
      if (r.node != null) {
        match.add("node", r.node);
      }

      // The window excludes from and includes to.
      match
          .push("timestamp")
          .append("$gt", r.from)
          .append("$lte", r.to);

      DBObject dbObject = builder.get();
      // Each stage document must hold exactly its one operator key.
      assert dbObject.keySet().size() == 1;

      return dbObject;
    }

    /**
     * Create group stage. This always groups by year, then falls through from the requested scale
     * down to month. Scale must be SECONDS, MINUTES, HOURS, DAYS, WEEKS, or MONTHS.
     */
    private DBObject group() {
      BasicDBObjectBuilder builder = new BasicDBObjectBuilder();
      builder
          .push("$group")
          .push("_id")
          .push("year")
          .append("$year", "$timestamp")
          .pop();

      // Cases fall through without break, so a scale adds its own time field plus every coarser
      // one. SECONDS groups by second, minute, hour, day, week, month and year, while MONTHS
      // groups by month and year only. AUTO reaches default and would group by year alone.
      switch (r.scale) {
      case SECONDS:
        builder.push("second").append("$second", "$timestamp").pop();
      case MINUTES:
        builder.push("minute").append("$minute", "$timestamp").pop();
      case HOURS:
        builder.push("hour").append("$hour", "$timestamp").pop();
      case DAYS:
        builder.push("day").append("$dayOfMonth", "$timestamp").pop();
      case WEEKS:
        builder.push("week").append("$week", "$timestamp").pop();
      case MONTHS:
        builder.push("month").append("$month", "$timestamp").pop();
        break;
      default:
        break;
      }

      // Closes the _id sub-document before the accumulator fields are added at the $group level.
      builder.pop();

      int n = 0;

      // Averages are stored under positional names field0, field1 and so on; project() uses the
      // same counter and list order to map them back to their metric names.
      for (String metric : r.metrics) {
        builder.push("field" + n++);
        builder.append("$avg", "$" + metric);
        builder.pop();
      }

      // Closes $group so that get() returns the whole stage.
      builder.pop();

      DBObject dbObject = builder.get();
      assert dbObject.keySet().size() == 1;

      return dbObject;
    }

    /**
     * Create projection stage. This re-projects the aggregated records into the desired structure.
     */
    private DBObject project() {
      BasicDBObjectBuilder builder = new BasicDBObjectBuilder();
      builder.push("$project");
      // Drops the generated _id and exposes the group key as t, for example t = {year, month, day,
      // hour} at HOURS.
      builder.append("_id", 0);
      builder.append("t", "$_id");

      int n = 0;

      for (String metric : r.metrics) {
        builder.append(metric, "$field" + n++);
      }

      DBObject dbObject = builder.get();
      assert dbObject.keySet().size() == 1;

      return dbObject;
    }

    /**
     * Create sort stage. This orders the results by time, from year down to second.
     */
    private DBObject sort() {
      BasicDBObjectBuilder builder = new BasicDBObjectBuilder();
      builder.push("$sort");

      // Sorts ascending on the year, month, day, hour, minute and second of t. A part absent at a
      // coarser scale, such as t.second at MINUTES, is equally missing in every record and so does
      // not change the order.
      for (String s : "year,month,day,hour,minute,second".split(",")) {
        builder.append("t." + s, 1);
      }

      return builder.get();
    }

  }
}
