/*
 * Mutable bean pairing a name with an Aggregation, read and written through plain getters and
 * setters for Jackson JSON binding.
 */
package com.valtarex.mtp.plugin.datapoint.service.aggregation.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

/**
 * Null fields are left out of serialized JSON, and unrecognized input properties are skipped
 * rather than failing deserialization.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class AggregationDefinition {

	private String name;
	private Aggregation aggregation;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public Aggregation getAggregation() {
		return aggregation;
	}

	public void setAggregation(Aggregation aggregation) {
		this.aggregation = aggregation;
	}
}
