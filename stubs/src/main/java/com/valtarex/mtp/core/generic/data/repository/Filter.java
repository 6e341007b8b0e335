// Stand-in for the MTP platform: a query on a data service (Mongo-style JSON text or JSONPath).
package com.valtarex.mtp.core.generic.data.repository;

public class Filter
{
	private String query;

	private String jsonPathQuery;

	private String propertyNames;

	public String getQuery()
	{
		return query;
	}

	public void setQuery(String query)
	{
		this.query = query;
	}

	public String getJsonPathQuery()
	{
		return jsonPathQuery;
	}

	public void setJsonPathQuery(String jsonPathQuery)
	{
		this.jsonPathQuery = jsonPathQuery;
	}

	public String getPropertyNames()
	{
		return propertyNames;
	}

	public void setPropertyNames(String propertyNames)
	{
		this.propertyNames = propertyNames;
	}
}
