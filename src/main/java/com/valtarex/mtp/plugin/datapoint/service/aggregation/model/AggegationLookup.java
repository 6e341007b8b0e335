/*
 * Mutable bean describing one lookup step of an aggregation: the service to query, a predicate or
 * predicate group, the field to read, a fallback value, and flags that decide how a result is
 * treated. Aggregation holds these in a list.
 */
package com.valtarex.mtp.plugin.datapoint.service.aggregation.model;

public class AggegationLookup {
	private String service;
	private String predicate;
	private String lookupField;
	private String valueIfNull;
	/**
	 * False until it is set.
	 */
	private boolean skipIfFound = false;
	private PredicateGroup predicateGroup;
	/**
	 * Starts as the required flag; the initializer can use the constant declared below because it
	 * is a compile-time constant.
	 */
	private String controlFlag = REQUIRED_CONTROL_FLAG;

	/**
	 * These are the two control-flag values defined here, but the setter stores any string and
	 * does not limit it to them.
	 */
	public final static String REQUIRED_CONTROL_FLAG = "required";
	public final static String SUFFICIENT_CONTROL_FLAG = "sufficient";

	public String getControlFlag() {
		return controlFlag;
	}

	public void setControlFlag(String controlFlag) {
		this.controlFlag = controlFlag;
	}

	public boolean isSkipIfFound() {
		return skipIfFound;
	}

	public void setSkipIfFound(boolean skipIfFound) {
		this.skipIfFound = skipIfFound;
	}

	public String getValueIfNull() {
		return valueIfNull;
	}

	public void setValueIfNull(String valueIfNull) {
		this.valueIfNull = valueIfNull;
	}

	public String getLookupField() {
		return lookupField;
	}

	public void setLookupField(String lookupField) {
		this.lookupField = lookupField;
	}

	public String getService() {
		return service;
	}

	public void setService(String service) {
		this.service = service;
	}

	public String getPredicate() {
		return predicate;
	}

	public void setPredicate(String predicate) {
		this.predicate = predicate;
	}

	public PredicateGroup getPredicateGroup() {
		return predicateGroup;
	}

	public void setPredicateGroup(PredicateGroup predicateGroup) {
		this.predicateGroup = predicateGroup;
	}

}
