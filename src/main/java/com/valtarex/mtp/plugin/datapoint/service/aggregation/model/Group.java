/*
 * Holds the service, predicate and relationship condition that together pick what an aggregation
 * groups over, with plain accessors and no validation.
 */
package com.valtarex.mtp.plugin.datapoint.service.aggregation.model;

public class Group {
	private String service;

	private String predicate;

	/**
	 * Null unless it is set; the class applies no default.
	 */
	private RelationshipCondition relationshipCondition;

	public RelationshipCondition getRelationshipCondition() {
		return relationshipCondition;
	}

	public void setRelationshipCondition(RelationshipCondition relationshipCondition) {
		this.relationshipCondition = relationshipCondition;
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

}
