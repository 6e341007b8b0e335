/*
 * Plain mutable holder for a condition's name and predicate, both kept as strings that the setters
 * store without any checks.
 */
package com.valtarex.mtp.plugin.datapoint.service.aggregation.model;

public class RelationshipCondition {
	private String name;

	private String predicate;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getPredicate() {
		return predicate;
	}

	public void setPredicate(String predicate) {
		this.predicate = predicate;
	}

}
