/*
 * Mutable bean for one aggregation definition that Jackson binds from JSON: a target datapoint
 * name, a group, the names of a function and a lookup function, and a list of lookups. Jackson
 * skips unknown JSON properties when reading and leaves out null fields when writing.
 */
package com.valtarex.mtp.plugin.datapoint.service.aggregation.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.List;

@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class Aggregation {

	private String datapointName;
	private Group group;
	private String function;
	private String lookupFunction;
	/**
	 * Null until it is set; the class gives no empty-list default, so callers must handle null.
	 */
	private List<AggegationLookup> lookups;

	public Group getGroup() {
		return group;
	}

	public void setGroup(Group group) {
		this.group = group;
	}

	public String getLookupFunction() {
		return lookupFunction;
	}

	public void setLookupFunction(String lookupFunction) {
		this.lookupFunction = lookupFunction;
	}

	public String getFunction() {
		return function;
	}

	public void setFunction(String function) {
		this.function = function;
	}

	public String getDatapointName() {
		return datapointName;
	}

	public void setDatapointName(String datapointName) {
		this.datapointName = datapointName;
	}

	public List<AggegationLookup> getLookups() {
		return lookups;
	}

	public void setLookup(List<AggegationLookup> lookups) {
		this.lookups = lookups;
	}
}
