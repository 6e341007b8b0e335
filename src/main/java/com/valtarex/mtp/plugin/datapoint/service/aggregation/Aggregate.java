package com.valtarex.mtp.plugin.datapoint.service.aggregation;

/**
 * Yields one aggregated number per call; implementations may also record it elsewhere.
 */
public interface Aggregate {
	
	// Returns the resulting aggregation
	public Number calculate();
	
}
