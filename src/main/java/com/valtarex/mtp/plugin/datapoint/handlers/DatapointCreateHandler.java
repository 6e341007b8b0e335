/*
 * Keeps one datapoint document per correlation id and publishes changes of value to the topic
 * named datapoints. Before a create, the cid becomes the document id, and a cov flag is set by
 * comparing the incoming val with the document already stored under that id. After a create or
 * update, the document is sent to the topic's publish action unless cov is false. The topic id is
 * looked up once and then cached in a static field shared by every instance.
 */
package com.valtarex.mtp.plugin.datapoint.handlers;

import com.valtarex.mtp.commons.api.db.DatabaseUtility;
import com.valtarex.mtp.core.generic.data.repository.Filter;
import com.valtarex.mtp.core.generic.handlers.OnAfterCreate;
import com.valtarex.mtp.core.generic.handlers.OnAfterUpdate;
import com.valtarex.mtp.core.generic.handlers.OnBeforeCreate;
import com.valtarex.mtp.core.generic.service.DomainService;
import com.valtarex.mtp.core.generic.service.DomainServiceFactory;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.BooleanNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

public class DatapointCreateHandler implements OnBeforeCreate, OnAfterCreate, OnAfterUpdate
{
	private static final String DATAPOINT_VAL = "val";

	private static final Logger LOGGER = LoggerFactory.getLogger(DatapointCreateHandler.class);

	private static final String CORRELATION_ID = "cid";

	private static final String DATAPOINT_ID = "_id";

	private static final String DATAPOINT_COV = "cov";

	private static final String DATAPOINT_TOPIC_FILTER = "{'name':'datapoints'}";

	private static final String TOPICS_SERVICE = "topics";

	private static final String PUBLISH_ACTION = "publish";

	private static final String PATH = "datapoints";

	/**
	 * Stays null until a lookup finds the topic, so a missing topic is searched for again on each
	 * publish.
	 */
	private static String datapointsTopicId = null;

	@Autowired
	private DomainServiceFactory factory;

	@Override
	public JsonNode onBeforeCreate(final JsonNode dataIn)
	{
		// Using cid as _id means a later datapoint with the same cid addresses the stored one,
		// which is what isCov compares against; a missing cid fails here with a
		// NullPointerException.
		String id = dataIn.get(CORRELATION_ID).asText();
		((ObjectNode) dataIn).put(DATAPOINT_ID, id);
		((ObjectNode) dataIn).set(DATAPOINT_COV, BooleanNode.valueOf(isCov(id, dataIn)));
		return dataIn;
	}

	@Override
	public JsonNode onAfterCreate(final JsonNode datapoint)
	{
		publishDatapoint(datapoint);
		return datapoint;
	}


	private boolean isCov(String id, JsonNode datapoint)
	{
		DomainService service = factory.get(PATH);
		JsonNode previous = service.getById(id, null);

		if (previous == null) {
			return true;
		}
		// Values compare as text, so a numeric 5 and 5.0 count as a change, while a val missing on
		// both sides counts as no change.
		String previousValue = previous.path(DATAPOINT_VAL).asText("");
		String newValue = datapoint.path(DATAPOINT_VAL).asText("");
		// If previous val is not equal to new value, this is a change of value
		return !newValue.equals(previousValue);
	}

	@Override
	public JsonNode onAfterUpdate(final JsonNode datapoint)
	{
		publishDatapoint(datapoint);

		return datapoint;
	}

	private void publishDatapoint(JsonNode datapoint)
	{
		// A missing cov flag defaults to true, so documents saved without it are still published;
		// only an explicit false is skipped.
		if (!datapoint.path(DATAPOINT_COV).asBoolean(true)) {
			LOGGER.debug("Will not publish DP to topic becasue it is not a COV: {}", datapoint);
			return;
		}
		
		// Publish datapoint to topics
		String dpTopicId = getDatapointsTopicId();

		if (dpTopicId != null) {
			LOGGER.debug("Publishing 'datapoints' with provided information: {}", datapoint);
			DomainService topicsService = factory.get(TOPICS_SERVICE);
			topicsService.executeAction(dpTopicId, PUBLISH_ACTION, datapoint);
		} else {
			LOGGER.warn("Topic with name datapoint does not exist!  Will not publish to topic.");
		}
	}

	private String getDatapointsTopicId()
	{
		if (datapointsTopicId == null) {
			Filter filter = new Filter();
			filter.setQuery(DATAPOINT_TOPIC_FILTER);
			datapointsTopicId = DatabaseUtility.getFirstItemIdOnServiceByFilter(filter, TOPICS_SERVICE, factory);
		}
		return datapointsTopicId;
	}
}
