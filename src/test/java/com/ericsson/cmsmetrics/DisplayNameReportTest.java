package com.ericsson.cmsmetrics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.junit.Test;

/**
 * Starts a web application with a blank prefix and the JVM metrics turned off.
 */
public class DisplayNameReportTest {

	/**
	 * Only the application's metric reaches Graphite, named after the context's display name, and
	 * the reporter's thread ends with the context.
	 * 
	 * @throws Exception
	 */
	@Test
	public void reportsUnderDisplayNameWithoutJvmMetrics() throws Exception {
		Server server = new Server(0);
		ServletContextHandler context = new ServletContextHandler();
		context.setDisplayName("shop");
		context.setInitParameter("cms-metricsname-prefix", " ");
		context.setInitParameter("jvm.metrics.required", "false");
		context.addEventListener(new CMSMetricsContextListener());
		server.setHandler(context);
		server.start();
		try {
			CMSMetricRegistry.getRegistry().counter("orders").inc();
			String report = GraphiteSocket.firstReport();
			assertEquals("shop.orders.count 1", report.substring(0, report.lastIndexOf(' ')));
		} finally {
			server.stop();
		}
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			if (thread.getName().startsWith("metrics-graphite-reporter")) {
				thread.join(5000);
				assertFalse(thread.getName(), thread.isAlive());
			}
		}
	}
}
