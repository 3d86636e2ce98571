/*
 * Boots the load generator. main reads loadgen.properties, turns selected keys into Spring
 * profiles, builds the context from a component scan, then hands control to run on the LoadGen
 * bean. The context creates the beans declared here, and run starts an embedded Jetty server
 * serving static files, the metrics servlet and the Jersey API, optionally running the injector.
 * The static properties field is shared between main and the static placeholder configurer, so it
 * must be filled before refresh.
 */
package com.syleren.ad.loadgen;

import com.codahale.metrics.CsvReporter;
import com.codahale.metrics.JvmAttributeGaugeSet;
import com.codahale.metrics.MetricRegistry;
import com.codahale.metrics.jvm.FileDescriptorRatioGauge;
import com.codahale.metrics.jvm.GarbageCollectorMetricSet;
import com.codahale.metrics.jvm.MemoryUsageGaugeSet;
import com.codahale.metrics.jvm.ThreadStatesGaugeSet;
import com.codahale.metrics.log4j.InstrumentedAppender;
import com.codahale.metrics.servlets.MetricsServlet;
import com.syleren.ad.loadgen.injector.Injector;
import com.syleren.ad.loadgen.web.JerseyServlet;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Properties;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.LogManager;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.util.resource.Resource;
import org.eclipse.jetty.webapp.WebAppContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.support.PropertySourcesPlaceholderConfigurer;

@Configuration
@ComponentScan(value = LoadGen.BASE_PACKAGE)
public class LoadGen implements ApplicationContextAware {
	private static final Logger log = LoggerFactory.getLogger(LoadGen.class);

	public static final String BASE_PACKAGE = "com.syleren.ad.loadgen";

	private ApplicationContext ctx;
	
	private Server server;

	@Value("${ad.loadgen.port:9001}")
	private int port;
	
	@Value("${ad.loadgen.threads:5}")
	private int threads;

	@Value("${ad.loadgen.autostart:false}")
	private boolean autostart;
	
	@Value("${ad.loadgen.autostop:false}")
	private boolean autostop;

	// Use the embedded copy of docroot by default
	@Value("${ad.loadgen.docroot:classpath:docroot}")
	private String docroot;
	
	// For writing metrics to a csv file
	@Value("${ad.loadgen.datadir:}")
	private String metricsDataDir;
	
	// Default is to dump the data every 10s
	@Value("${ad.loadgen.datafreq:10}")
	private int metricsDataFrequency;

	@Autowired
	private Injector injector;

	@Autowired
	private JerseyServlet servlet;
	
	private MetricRegistry metrics;
	
	/**
	 * Static so the static placeholder configurer bean can read it during refresh; main assigns it
	 * before the context is built.
	 */
	private static Properties properties;
	
	public static void main(String[] args) throws Exception {
		log.info("Initialising Spring");
		// Must come before refresh, since buildPropertyPlaceholderConfigurer copies these into the
		// context and every @Value field is resolved from them.
		properties = loadProperties();

		AnnotationConfigApplicationContext ctx = new AnnotationConfigApplicationContext();
		// Only the key's presence matters, so any value, even "false", turns metrics off. With no
		// properties file the profiles are METRICS_ENABLED, WAIT_CONSTANT and SESSIONS_IN_MEMORY.
		if (!properties.containsKey("ad.loadgen.metrics.disabled")) {
			ctx.getEnvironment().addActiveProfile("METRICS_ENABLED");
		}	
		if ("true".equals(properties.getProperty("ad.loadgen.wait.periodic"))) {
			ctx.getEnvironment().addActiveProfile("WAIT_PERIODIC");
		} else {
			ctx.getEnvironment().addActiveProfile("WAIT_CONSTANT");			
		}
		
		// Chooses between SessionRepositoryFile and SessionRepositoryInMemory, which are bound to
		// these two profiles.
		if ("true".equals(properties.getProperty("ad.loadgen.sessions.disk"))) {
			ctx.getEnvironment().addActiveProfile("SESSIONS_ON_DISK");			
		} else {
			ctx.getEnvironment().addActiveProfile("SESSIONS_IN_MEMORY");			
		}
		
		ctx.scan(LoadGen.BASE_PACKAGE);
		// Refresh eagerly creates singleton beans, including buildMetrics, which sets the metrics
		// field that startServer later reads.
		ctx.refresh();
		
		LoadGen loadGen = ctx.getBean(LoadGen.class);
		loadGen.run(properties);
		// Reached only after run returns; closing runs @PreDestroy hooks such as
		// SessionRepositoryFile.shutdown.
		ctx.close();
	}

	private void run(Properties properties) throws Exception {
		
		LoadGen.properties = properties;
		
		startServer();
		log.info("Embedded Jetty server started");
		// With autostart and autostop, run starts the injector, waits for it, then stops. With
		// autostart alone, it starts the injector and blocks in server.join below. With autostop
		// alone, it skips the join and stops the server at once.
		if (this.autostart) {
			log.info("Starting injector, threads={}", threads);
			injector.run();
			if (this.autostop) {
				log.info("Waiting for injector to complete before shutdown", threads);
				injector.join();
				log.info("Shutting down", threads);
				stopServer();
				return;
			}
		}
		
		if (!autostop) {
			// Blocks until the Jetty server is stopped by something else.
			server.join();
		}
        
		stopServer();
    }
	
	private void stopServer() throws Exception {
		log.info("Stopping embedded Jetty server");
        if (server!=null) {
        	server.stop();
        }
        log.info("Jetty stopped");
	}

	private void startServer() throws Exception {
        
        // Create a basic jetty server object that will listen on the configured port.  Note that if you set this to port 0
        // then a randomly available port will be assigned that you can either look in the logs for the port,
        // or programmatically obtain it for use in test cases.
        this.server = new Server(this.port);
        
        // The Spring-built servlet is wrapped as is; the init parameters turn on Jersey's POJO
        // JSON mapping and formatted output.
        ServletHolder jerseyHolder = new ServletHolder("jersey", servlet);
        jerseyHolder.setInitParameter("com.sun.jersey.api.json.POJOMappingFeature", "true");
    	jerseyHolder.setInitParameter("com.sun.jersey.config.feature.Formatted", "true");
    	
        ServletHolder metricsHolder = new ServletHolder("metrics", new MetricsServlet(metrics));
        
        WebAppContext webAppContext = new WebAppContext();
        webAppContext.setContextPath("/");
        
        webAppContext.setAttribute("org.eclipse.jetty.server.webapp.ContainerIncludeJarPattern",".*");   
        webAppContext.setAttribute("org.eclipse.jetty.server.webapp.WebInfIncludeJarPattern", ".*");
        webAppContext.setWelcomeFiles(new String[]{"index.html"});
        webAppContext.setParentLoaderPriority(false);
        
        // Disables memory-mapped buffers and the static file cache in Jetty's default servlet.
        webAppContext.getInitParams().put("org.eclipse.jetty.servlet.Default.useFileMappedBuffer", "false");
        webAppContext.getInitParams().put("org.eclipse.jetty.servlet.Default.maxCachedFiles", "0");

        // Jetty wants to know where the static files live
        if (docroot.startsWith("classpath:")) {
        	webAppContext.setBaseResource(Resource.newClassPathResource(docroot.substring(10)));
        } else {
        	webAppContext.setResourceBase(docroot);
        }

        webAppContext.addServlet(metricsHolder, "/metrics/*");
        webAppContext.addServlet(jerseyHolder, "/api/*");
        
        // Add META-INF/resources directories found next to class directories on the classpath
        ArrayList <Resource> list = new ArrayList<Resource> ();
        
        // Walks up the class loader chain until a loader is not a URLClassLoader. For each file
        // URL ending in "classes/", it resolves META-INF/resources inside that directory and keeps
        // it if it is a directory, so target/classes/ gives target/classes/META-INF/resources.
        for (ClassLoader loader = getClass().getClassLoader(); 
             loader != null && loader instanceof URLClassLoader; 
              loader = loader.getParent()) {

          URL[] urls = ((URLClassLoader)loader).getURLs();
          for (URL url : urls) {
            if (url.getProtocol().equals("file"))
            {
              String path = url.getPath();
              if (path.endsWith("classes/"))
              {
                url = new URL(url, "META-INF/resources");
                File file = new File(url.toURI());
                if (file.isDirectory()) {
                  list.add(Resource.newResource(url));
                }
              }
            }
          }
        }
        // Jetty's web app configuration reads this attribute to serve files from these directories
        // too.
        webAppContext.setAttribute("org.eclipse.jetty.resources", list);
        
        server.setHandler(webAppContext);
        
        server.start();
    }
	
	@Bean JerseyServlet buildServlet(ConfigurableApplicationContext context) {
		return new JerseyServlet(context);
	}	

	@Bean
	public ThreadPoolExecutor buildExecutor() {
		return createThreadPoolExecutor(this.threads);
	}
	/**
	 * Fixed-size pool with a bounded queue. With threads=5, five tasks run and five wait, and any
	 * further submission runs in the submitting thread, throttling it rather than throwing.
	 */
	private ThreadPoolExecutor createThreadPoolExecutor(int maxThreads) {
		BlockingQueue<Runnable> blockingQueue = new ArrayBlockingQueue<Runnable>(maxThreads);
		RejectedExecutionHandler rejectedExecutionHandler = new ThreadPoolExecutor.CallerRunsPolicy();
		return new ThreadPoolExecutor(maxThreads, maxThreads, 0L, TimeUnit.MILLISECONDS, blockingQueue, rejectedExecutionHandler);
	}
	
	@Bean
	public static PropertySourcesPlaceholderConfigurer buildPropertyPlaceholderConfigurer() {
		PropertySourcesPlaceholderConfigurer configurer = new PropertySourcesPlaceholderConfigurer();
		configurer.setProperties(properties);
		return configurer;
	}
	
	private static Properties loadProperties() {
		Properties properties = new Properties();
		try (InputStream in = new FileInputStream("loadgen.properties")) {
			properties.load(in);
		} catch (FileNotFoundException e) {
			log.warn("Could not load properties file loadgen.properties");						
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
		return properties;
	}
	
	/**
	 * Besides returning the registry, stores it in the metrics field for the metrics servlet built
	 * in startServer.
	 */
	@Bean
	public MetricRegistry buildMetrics() {
		
		metrics = new MetricRegistry();
	    // Attached to the com.syleren logger, so log events from loggers under that name are
	    // metered per level.
	    final InstrumentedAppender appender = new InstrumentedAppender(metrics);
	    appender.activateOptions();
	    LogManager.getLogger("com.syleren").addAppender(appender);
	    
	    metrics.register("loadjvm.gc", new GarbageCollectorMetricSet());
	    metrics.register("loadjvm.memory", new MemoryUsageGaugeSet());
	    metrics.register("loadjvm.thread-states", new ThreadStatesGaugeSet());
	    metrics.register("loadjvm.fd.usage", new FileDescriptorRatioGauge());
	    metrics.register("loadjvm.vm", new JvmAttributeGaugeSet());
	    
	    // Log data
	    if (metricsDataDir!=null && metricsDataDir.length()>0) {
	    	
	    	File datadir = new File(metricsDataDir);
	    	if (datadir.isFile()) {
	    		log.warn("Data directory is a file. CSV output disabled");
	    	} else {
	    		if (!datadir.exists()) {
	    			datadir.mkdirs();
	    		}
	    	
	    		final CsvReporter reporter = CsvReporter.forRegistry(metrics)
	    			      .formatFor(Locale.UK)
	    			      .convertRatesTo(TimeUnit.SECONDS)
	    			      .convertDurationsTo(TimeUnit.MILLISECONDS)
	    			      .build(datadir);

	    		reporter.start(metricsDataFrequency, TimeUnit.SECONDS);
	    	}
	    }
	    
	    return metrics;
	}

	@Override
	public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
		this.ctx = applicationContext;
	}
}
