package com.ericsson.cmsmetrics;

import com.codahale.metrics.MetricRegistry;

/**
 * 
 *         Registry class to provide the singleton reference to MetricRegistry
 *         instance
 */
public final class CMSMetricRegistry {

	/**
	 * CMSMetricRegistry constructor.
	 */
	private CMSMetricRegistry() {

	}

	/** Singleton reference for MetricRegistry instance. */
	private static volatile MetricRegistry INSTANCE = null;

	/**
	 * @return MetricRegistry
	 */
	public static MetricRegistry getRegistry() {
		// The second null check under the lock stops racing first callers from each creating a
		// registry.
		if (INSTANCE == null) {
			synchronized (CMSMetricRegistry.class) {
				if (INSTANCE == null) {
					INSTANCE = new MetricRegistry();
				}
			}
		}
		return INSTANCE;
	}
}
