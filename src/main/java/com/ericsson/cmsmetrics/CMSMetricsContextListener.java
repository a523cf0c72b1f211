/*
 * Sets up metrics for a web application when its servlet context starts and stops reporting when
 * the context is destroyed. Initialization reads the metric-name prefix and the JVM-metrics switch
 * from context init parameters, runs the parent listener, then adds JVM gauges to the registry
 * shared through CMSMetricRegistry. It then loads Graphite settings from metrics.properties on the
 * class path and starts a periodic reporter that sends every registered metric under the prefix.
 * The reporter is kept in a field so that contextDestroyed can stop the one that
 * contextInitialized started.
 */
package com.ericsson.cmsmetrics;

import com.codahale.metrics.Metric;
import com.codahale.metrics.MetricFilter;
import com.codahale.metrics.MetricRegistry;
import com.codahale.metrics.graphite.Graphite;
import com.codahale.metrics.graphite.GraphiteReporter;
import com.codahale.metrics.jvm.BufferPoolMetricSet;
import com.codahale.metrics.jvm.ClassLoadingGaugeSet;
import com.codahale.metrics.jvm.FileDescriptorRatioGauge;
import com.codahale.metrics.jvm.GarbageCollectorMetricSet;
import com.codahale.metrics.jvm.MemoryUsageGaugeSet;
import com.codahale.metrics.jvm.ThreadStatesGaugeSet;
import com.codahale.metrics.servlet.InstrumentedFilterContextListener;
import com.ericsson.cmsmetrics.metrics.CMSMetricRecorder;

import java.io.IOException;
import java.io.InputStream;
import java.lang.management.ManagementFactory;
import java.net.InetSocketAddress;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import javax.servlet.ServletContextEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Custom Metrics Context listener extends InstrumentedFilterContextListener
 *
 */
public class CMSMetricsContextListener extends InstrumentedFilterContextListener {

	/** LOGGER reference */
	private static final Logger LOGGER = LoggerFactory.getLogger(CMSMetricsContextListener.class);
	
	/** CMS metrics name param to identify servlet */
	private static String CMS_METRICS_NAME_PARAM = "cms-metricsname-prefix";
	
	/** JVM metrics name param to identify jvm metrics enable/ disable */
	private static String JVM_METRICS_REQUIRED = "jvm.metrics.required";
	
	/** Graphite reporter started with the context, stopped when it is destroyed */
	private GraphiteReporter graphiteReporter;
	
	/** {@inheritDoc} */
	public MetricRegistry getMetricRegistry() {
		// Each call returns the same process-wide registry, so the parent listener and this class
		// read and write one set of metrics.
		return CMSMetricRegistry.getRegistry();
	}
	
	/** {@inheritDoc} */
	@Override
	public void contextInitialized(ServletContextEvent sce) {
		
		// Identify CMS Servlet Name to append with Metrics
		String prefixCMSMetricsName = sce.getServletContext().getInitParameter(CMS_METRICS_NAME_PARAM);
		
		// A blank value counts as absent: "  " trims to length 0, so the context's display name
		// becomes the prefix.
		if (prefixCMSMetricsName == null || prefixCMSMetricsName.trim().length() == 0) {
		
			// Fall back to the servlet context name as metrics prefix
			prefixCMSMetricsName = sce.getServletContext().getServletContextName();
		}
		
		// CMS JVM Metrics Configuration
		
		String jvmMetricsRequired = sce.getServletContext().getInitParameter(JVM_METRICS_REQUIRED);
					
		// The parent listener obtains its registry through getMetricRegistry and publishes it as a
		// context attribute for the instrumented servlet filter.
		super.contextInitialized(sce);
		
		MetricRegistry metricRegistry = getMetricRegistry();
		
		// Only an absent parameter enables JVM metrics. Any value, even "true", skips them.
		if(jvmMetricsRequired == null){
			registerJVMMetrics(metricRegistry);
			LOGGER.info("JVM Metrics Collection Configured Successfully...");
		} else {
			LOGGER.info("JVM Metrics Collection Not Configured...");
		}
		
		reportToGraphitePort(metricRegistry, prefixCMSMetricsName);
		
		LOGGER.info("CMS Graphite Reporting Configured Successfully...");
		LOGGER.info("CMSMetricsContextListener is initialized successfully...");
	}
	
	/** {@inheritDoc} */
	@Override
	public void contextDestroyed(ServletContextEvent sce) {
		
		// Stop the reporter's thread and close its Graphite connection, so that nothing keeps the
		// application's class loader.
		if (graphiteReporter != null) {
			graphiteReporter.stop();
		}
		super.contextDestroyed(sce);
	}
	
	/**
	 * Register JVM predefined Metrics
	 * 
	 * @param metricRegistry
	 */
	private void registerJVMMetrics(MetricRegistry metricRegistry){
		
		// Buffer pool figures come from the platform MBean server's buffer pool beans.
		BufferPoolMetricSet bufferPoolMetricSet = new BufferPoolMetricSet(ManagementFactory.getPlatformMBeanServer());
		ClassLoadingGaugeSet classLoadingGaugeSet = new ClassLoadingGaugeSet();
		FileDescriptorRatioGauge fileDescriptorRatioGauge = new FileDescriptorRatioGauge();
		GarbageCollectorMetricSet garbageCollectorMetricSet = new GarbageCollectorMetricSet();
		MemoryUsageGaugeSet memoryUsageGaugeSet = new MemoryUsageGaugeSet();
		ThreadStatesGaugeSet threadStatesGaugeSet = new ThreadStatesGaugeSet();
		
		// Each key gets a group prefix, so a key "k" is registered as "bufferpool.k". register
		// throws IllegalArgumentException if that name is already in the shared registry.
		for(Map.Entry<String, Metric> entry : bufferPoolMetricSet.getMetrics().entrySet()){
			metricRegistry.register("bufferpool" + "." + entry.getKey(),entry.getValue());
		}
		
		for(Map.Entry<String, Metric> entry : classLoadingGaugeSet.getMetrics().entrySet()){
			metricRegistry.register("classes" + "." + entry.getKey(),entry.getValue());
		}
		
		// registerAll keeps each set's own metric names and adds no group prefix.
		metricRegistry.registerAll(garbageCollectorMetricSet);
		metricRegistry.registerAll(memoryUsageGaugeSet);
		
		for(Map.Entry<String, Metric> entry : threadStatesGaugeSet.getMetrics().entrySet()){
			metricRegistry.register("threads" + "." + entry.getKey(),entry.getValue());
		}

		metricRegistry.register("file.descriptor.ratio", fileDescriptorRatioGauge);

	}
	
	/**
	 * Set Reporting to Graphite instance port
	 * 
	 * @param metricRegistry
	 * @param prefixCMSMetricsName
	 */
	private void reportToGraphitePort(MetricRegistry metricRegistry, String prefixCMSMetricsName) {
		
		// A missing key makes getProperty return null, and parseInt or parseLong then throws
		// NumberFormatException, which aborts context initialization.
		Properties props = loadMetricsProperties();
		String graphiteHost = props.getProperty("graphite.host");
		int graphitePort = Integer.parseInt(props.getProperty("graphite.port"));
		long graphiteInterval = Long.parseLong(props.getProperty("graphite.minutes.interval"));
		
		Graphite graphite = new Graphite(new InetSocketAddress(graphiteHost, graphitePort));
		
		CMSMetricRecorder cmsMetricRecorder = new CMSMetricRecorder(graphite, prefixCMSMetricsName);
		// The recorder is registered under a fixed name. Because the registry is a singleton, a
		// second registration in the same class loader throws on the duplicate name.
		metricRegistry.register("CMSMetricRecorder", cmsMetricRecorder);
		
		// The reporter is built after the recorder is registered, and MetricFilter.ALL includes
		// the recorder too. Rates are reported per second and durations in milliseconds.
		graphiteReporter = GraphiteReporter.forRegistry(metricRegistry)
				.prefixedWith(prefixCMSMetricsName)
				.convertRatesTo(TimeUnit.SECONDS)
				.convertDurationsTo(TimeUnit.MILLISECONDS).filter(MetricFilter.ALL)
				.build(graphite);
		 
		// The first report comes one full interval after start. A setting of 5 means sends at 5,
		// 10, 15 minutes and so on.
		graphiteReporter.start(graphiteInterval, TimeUnit.MINUTES);
	}
	
	/**
	 * Load Metrics deployment properties 
	 * 
	 * @return the loaded properties
	 */
	private Properties loadMetricsProperties(){

		Properties prop = new Properties();
		InputStream input = null;

		try {

			// The file is resolved through this class's own class loader, so it must be on the web
			// application's class path.
			input = CMSMetricsContextListener.class.getClassLoader().getResourceAsStream("metrics.properties");
			if (input == null) {
				throw new IllegalStateException("metrics.properties is not on the class path");
			}
			
			// load a properties file
			prop.load(input);

		} catch (IOException ex) {
			// A read failure is only printed, so the caller gets partially filled or empty
			// properties and then fails while parsing the port.
			ex.printStackTrace();
		} finally {
			if (input != null) {
				try {
					input.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return prop;
	}
}
