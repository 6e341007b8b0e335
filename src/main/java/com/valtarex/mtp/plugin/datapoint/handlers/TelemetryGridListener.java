/*
 * When a telemetry document is added, each entry of its data array becomes two records: a
 * datapoint in the datapoints service and a time-series record in tsddatapoints. After that, the
 * telemetry document is deleted by its id. A failed datapoint create is rethrown and stops the
 * loop before the delete, while an unavailable TSD service only skips the time-series record.
 */
package com.valtarex.mtp.plugin.datapoint.handlers;

import com.valtarex.mtp.commons.json.JsonUtil;
import com.valtarex.mtp.core.generic.handlers.OnEntryAdded;
import com.valtarex.mtp.core.generic.service.DomainService;
import com.valtarex.mtp.core.generic.service.DomainServiceFactory;
import com.valtarex.mtp.core.model.exception.MtpRuntimeException;
import com.valtarex.mtp.plugin.datapoint.common.Constants;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

public class TelemetryGridListener implements OnEntryAdded
{

	private static final Logger LOGGER = LoggerFactory.getLogger(TelemetryGridListener.class);

	private static final String DATAPOINTS_SERVICE = "datapoints";

	private static final String TSD_DATAPOINTS_SERVICE = "tsddatapoints";

	private static final String TELEMETRY_SERVICE = "telemetry";

	@Autowired
	private DomainServiceFactory factory;

	@Override
	public JsonNode onEntryAdded(JsonNode dataIn)
	{
		ArrayNode set = (ArrayNode) dataIn.get(Constants.TM_DATA);
		// Entries are processed in order; a thrown exception leaves later entries unprocessed and
		// the telemetry document in place.
		set.forEach(tm -> process((ObjectNode) tm));

		// Cleans up the processed telemetry document
		removeTelemetryData(dataIn);

		return dataIn;
	}


	private void removeTelemetryData(JsonNode dataIn)
	{
		DomainService service = factory.get(TELEMETRY_SERVICE);
		// The id field name comes from the service rather than a constant, so it follows whatever
		// id property the telemetry service reports.
		service.delete(dataIn.get(service.getIdProperty()).asText());
	}

	private void process(ObjectNode tm)
	{
		createDataPointEntry(tm);
		createTSDEntry(tm);
	}

	private JsonNode createTSDEntry(ObjectNode tm)
	{
		// Creating datapoint out of telemetry data
		ObjectNode tsdDP = JsonUtil.createObjectNode();

		tsdDP.set(Constants.TSD_METRIC, tm.get(Constants.TM_METRIC));
		tsdDP.set(Constants.TSD_TIMESTAMP, tm.get(Constants.TM_TIMESTAMP));
		tsdDP.set(Constants.TSD_VALUE, tm.get(Constants.TM_VALUE));

		// When the entry has a tags object, that same object receives sensorId and becomes the TSD
		// tags; otherwise a new object is used. Tags that are not an object fail this cast.
		ObjectNode tags = (ObjectNode) Optional.ofNullable(tm.get(Constants.TM_TAGS)).orElseGet(JsonUtil::createObjectNode);
		tags.set(Constants.TSD_SENSOR_ID, tm.get(Constants.TM_SENSOR_ID));
		tsdDP.set(Constants.TSD_TAGS, tags);

		publishDatapointsToTSD(tsdDP);
		return tsdDP;
	}


	/**
	 * @param tm The object to write to datapoints.
	 */
	private JsonNode createDataPointEntry(ObjectNode tm)
	{
		// Creating datapoint out of telemetry data
		ObjectNode dp = JsonUtil.createObjectNode();
		dp.put(Constants.DP_TYPE, Constants.DP_TYPE_DATAPOINT);
		// The lookupId becomes cid, the field DatapointCreateHandler copies into _id.
		dp.set(Constants.DP_CORRELATION_ID, tm.get(Constants.TM_LOOKUP_ID));
		dp.set(Constants.DP_DATE, tm.get(Constants.TM_DATE));
		dp.set(Constants.DP_VAL, tm.get(Constants.TM_VALUE));

		publishDatapointsToDatapointsService(dp);
		return dp;
	}


	private void publishDatapointsToDatapointsService(JsonNode dataOut)
	{
		try {
			DomainService service = factory.get(DATAPOINTS_SERVICE);
			service.create(dataOut);
		} catch (MtpRuntimeException e) {
			LOGGER.error("Could not publish to datapoints service.  Service may not be available.", e);
			throw e;
		}
	}

	private void publishDatapointsToTSD(JsonNode tsdDatapoint)
	{
		// Only the service lookup is guarded; an error from create itself propagates to
		// onEntryAdded.
		DomainService service = null;
		try {
			service = factory.get(TSD_DATAPOINTS_SERVICE);
		} catch (Exception e) {
			LOGGER.error("TSD Service Plugin is not available, will not publish datapoint to TSD.", e);
			return;
		}
		service.create(tsdDatapoint);
	}
}
