/*
 * REST endpoints under /loadgen that let a client tune and start a load run. They set the
 * injector's thread limit and request count, report its current thread limit, and trigger a run.
 * Each endpoint reads or writes state held by Spring-injected beans, so values set by one request
 * stay in effect for later runs.
 */
package com.syleren.ad.loadgen.web;

import com.codahale.metrics.MetricRegistry;
import com.syleren.ad.loadgen.LoadGen;
import com.syleren.ad.loadgen.injector.Injector;
import com.syleren.ad.loadgen.waittime.ThreadRampController;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Loadgen web resource
 */
@Component
@Path("/loadgen")
public class LoadGenResource {

  private static final Logger log = LoggerFactory.getLogger(LoadGenResource.class);

  @Autowired
  private ThreadRampController rampController;

  @Autowired
  private LoadGen loadGen;

  @Autowired
  private Injector injector;

  @Autowired
  private MetricRegistry metrics;

  /**
   * Set maximum number of execution threads.
   *
   * @param maxThreads
   *          Thread limit
   */
  @POST
  @Path("/maxThreads")
  public void setMaxThreads(int maxThreads) {
    // The value is passed on unchecked, so a zero or negative limit reaches the injector as given.
    injector.setMaxThreads(maxThreads);

    log.info("Reset injector max threads: {}", maxThreads);
  }

  @GET
  @Path("/config")
  public Map<String, Object> getConfig() {
    // Insertion-ordered map, so the JSON keys come out in the order they are added; it currently
    // holds only maxThreads.
    LinkedHashMap<String, Object> result = new LinkedHashMap<>();
    result.put("maxThreads", injector.getMaxThreads());
    return result;
  }

  /**
   * Set number of requests to be issued.
   *
   * @param requestCount
   *          Request count
   */
  @POST
  @Path("/requestCount")
  public void setRequestCount(int requestCount) {
    // Like setMaxThreads, this only stores the count on the injector; nothing is sent until the
    // run endpoint is called.
    injector.setRequests(requestCount);
  }

  /**
   * Reset the thread ramp and run the content injector.
   */
  @POST
  @Path("/run")
  public void run() throws Exception {
    // The ramp is reset before the injector runs, not after; any exception from run() propagates
    // out of the request.
    rampController.reset();

    injector.run();
  }

}
