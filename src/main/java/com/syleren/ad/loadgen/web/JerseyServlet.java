/*
 * Jersey servlet container whose resources and their dependencies come from a Spring application
 * context given at construction, not from servlet init parameters. Jersey first asks
 * getDefaultResourceConfig for a resource configuration, then calls initiate, which hands that
 * configuration and the context to Spring's component provider factory.
 */
package com.syleren.ad.loadgen.web;

import com.sun.jersey.api.core.DefaultResourceConfig;
import com.sun.jersey.api.core.ResourceConfig;
import com.sun.jersey.spi.container.WebApplication;
import com.sun.jersey.spi.container.servlet.ServletContainer;
import com.sun.jersey.spi.container.servlet.WebConfig;
import com.sun.jersey.spi.spring.container.SpringComponentProviderFactory;

import java.util.Map;

import javax.servlet.ServletException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ConfigurableApplicationContext;

public class JerseyServlet extends ServletContainer {

  private static final Logger log = LoggerFactory.getLogger(JerseyServlet.class);

  private final ConfigurableApplicationContext ctx;

  public JerseyServlet(ConfigurableApplicationContext ctx) {
    this.ctx = ctx;
  }

  @Override
  protected void initiate(ResourceConfig rc, WebApplication wa) {
    try {
      // Any runtime failure during setup is logged here and then rethrown, so the container still
      // sees the failure.
      wa.initiate(rc, new SpringComponentProviderFactory(rc, ctx));
    } catch (RuntimeException e) {
      log.error("Exception occurred initialising jersey servlet", e);
      throw e;
    }
  }

  @Override
  protected ResourceConfig getDefaultResourceConfig(Map<String, Object> props, WebConfig wc)
      throws ServletException {
    // Starts from an empty default configuration and ignores the supplied properties and web
    // config.
    return new DefaultResourceConfig();
  }

}
