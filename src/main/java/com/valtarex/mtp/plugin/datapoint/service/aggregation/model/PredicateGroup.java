/*
 * Bundles a function name, a map of string predicates and a formula string for a lookup's
 * predicate group, storing each as given.
 */
package com.valtarex.mtp.plugin.datapoint.service.aggregation.model;

import java.util.Map;

public class PredicateGroup {
	private String function;
	private Map<String, String> predicates;
	private String formula;

	public String getFunction() {
		return function;
	}

	public void setFunction(String function) {
		this.function = function;
	}

	/**
	 * Returns the map the field holds, without copying it.
	 */
	public Map getPredicates() {
		return predicates;
	}

	public void setPredicates(Map predicates) {
		this.predicates = predicates;
	}

	public String getFormula() {
		return formula;
	}

	public void setFormula(String formula) {
		this.formula = formula;
	}

}
