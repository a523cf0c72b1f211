package com.ericsson.cmsmetrics.metrics;

import com.codahale.metrics.Metric;
import com.codahale.metrics.graphite.Graphite;

/**
 * Metric registered as "CMSMetricRecorder", holding the Graphite connection that it shares
 * with the Graphite reporter, and the metrics name prefix.
 */
public class CMSMetricRecorder implements Metric {

	/** Graphite connection shared with the reporter */
	private final Graphite graphite;

	/** Prefix of the metric names sent to Graphite */
	private final String prefixCMSMetricsName;

	/**
	 * CMSMetricRecorder constructor.
	 * 
	 * @param graphite
	 * @param prefixCMSMetricsName
	 */
	public CMSMetricRecorder(Graphite graphite, String prefixCMSMetricsName) {
		this.graphite = graphite;
		this.prefixCMSMetricsName = prefixCMSMetricsName;
	}
}
