package com.ericsson.cmsmetrics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.net.HttpURLConnection;
import java.net.URL;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Starts the example web application, as the container does, and reads what reaches Graphite.
 */
public class PrefixedReportTest {

	/** Container of the example web application */
	private static Server server;

	/**
	 * Start the example web application and make one request through it.
	 * 
	 * @throws Exception
	 */
	@BeforeClass
	public static void start() throws Exception {
		server = new Server(0);
		server.setHandler(exampleWebApp());
		server.start();
		int port = ((ServerConnector) server.getConnectors()[0]).getLocalPort();
		HttpURLConnection request = (HttpURLConnection) new URL("http://localhost:" + port + "/missing").openConnection();
		assertEquals(404, request.getResponseCode());
	}

	/**
	 * @return the example web application, loaded from its web.xml
	 */
	private static WebAppContext exampleWebApp() {
		WebAppContext webApp = new WebAppContext("src/example/webapp", "/");
		webApp.setThrowUnavailableOnStartupException(true);
		return webApp;
	}

	/**
	 * Stop the container.
	 * 
	 * @throws Exception
	 */
	@AfterClass
	public static void stop() throws Exception {
		server.stop();
	}

	/**
	 * JVM, request and application metrics reach Graphite under the configured prefix.
	 * 
	 * @throws Exception
	 */
	@Test
	public void reportsEveryMetricUnderThePrefix() throws Exception {
		CMSMetricRegistry.getRegistry().counter("orders").inc();
		String report = GraphiteSocket.firstReport();
		for (String line : new String[] { "cms.heap.used ", "cms.threads.count ", "cms.file.descriptor.ratio ",
				"cms.com.codahale.metrics.servlet.InstrumentedFilter.requests.count 1 ", "cms.orders.count 1 " }) {
			assertTrue(line + "in " + report, ("\n" + report).contains("\n" + line));
		}
		assertTrue(CMSMetricRegistry.getRegistry().getMetrics().containsKey("CMSMetricRecorder"));
	}

	/**
	 * A second start in the same class loader fails on a metric name already taken.
	 */
	@Test
	public void secondStartFailsOnTakenName() {
		WebAppContext second = exampleWebApp();
		second.setServer(server);
		assertTrue(assertThrows(IllegalArgumentException.class, second::start).getMessage().contains("already exists"));
	}
}
