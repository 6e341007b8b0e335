/*
 * Validates and fills in each telemetry entry in the data array before a telemetry document is
 * created. An entry is kept only if its lookupId has the form device::component::metric. Missing
 * date, deviceId, sensorId and metric fields are then derived from the timestamp and the lookupId
 * parts. Bad entries are dropped, and the create is rejected with 400 when none remain.
 */
package com.valtarex.mtp.plugin.datapoint.handlers;

import com.valtarex.mtp.core.generic.handlers.OnBeforeCreate;
import com.valtarex.mtp.core.generic.service.DomainServiceFactory;
import com.valtarex.mtp.core.model.exception.MtpRuntimeException;
import com.valtarex.mtp.plugin.datapoint.common.Constants;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.fasterxml.jackson.databind.node.TextNode;

import java.util.Optional;

import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.ISODateTimeFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;

public class TelemetryCreateHandler implements OnBeforeCreate
{

	private static final String INVALID_LOOKUPID = "taf-plugin-datapoint.datapoints.invalid.lookupid";

	private static final Logger LOGGER = LoggerFactory.getLogger(TelemetryCreateHandler.class);

	@Autowired
	private DomainServiceFactory factory;

	@Override
	public JsonNode onBeforeCreate(JsonNode dataIn)
	{
		ArrayNode set = (ArrayNode) dataIn.get(Constants.TM_DATA);

		// to clear malformed data
		for(int idx = set.size()-1; idx > -1; idx--){
		    ObjectNode tm = (ObjectNode) set.get(idx);
		    
			if (!standarize(tm)) {
				LOGGER.error("Rejecting telemetry data with malformed id {}", dataIn);
				set.remove(idx);
			}
		}


		// This also rejects a document whose data array was empty to begin with.
		if(set.size() == 0){
			throw new MtpRuntimeException(null, HttpStatus.BAD_REQUEST, INVALID_LOOKUPID);
		}
		
		return dataIn;
	}

	private boolean standarize(ObjectNode tm)
	{
		// For dev1::temp::c the fields set when absent are deviceId dev1, sensorId dev1::temp and
		// metric c; a rejected entry is returned before any field is written.
		String[] lookupIdParts = splitLookupId(tm.path(Constants.TM_LOOKUP_ID).asText());

		if (lookupIdParts.length == 0) {
			return false;
		}

		// date is required
		if (!tm.has(Constants.TM_DATE)) {
			// timestamp is read as epoch milliseconds and printed as ISO-8601 in UTC, so 0 becomes
			// 1970-01-01T00:00:00.000Z.
			tm.put(Constants.TM_DATE, getDPDate(tm));
		}

		// deviceid is required
		setIfMissing(tm, Constants.TM_DEVICE_ID, lookupIdParts[0]);
		
		// sensorid is required, add deviceid in front of it if missing
		setIfMissing(tm, Constants.TM_SENSOR_ID, lookupIdParts[0] + Constants.CC + lookupIdParts[1]);

		// metric is required
		setIfMissing(tm, Constants.TM_METRIC, lookupIdParts[2]);

		return true;
	}


	private String[] splitLookupId(String lookupId)
	{
		// id needs to be in the format device::component::metric
		if (!lookupId.matches("^([^:]+)::([^:]+)::([^:]+)$")) {
			// an empty result marks the id as malformed
			return new String[] {};
		}

		// The regex above has already ensured three colon-free parts, so splitting on :: yields
		// exactly those parts.
		String[] lookupIdParts = lookupId.split(Constants.CC);

		if (lookupIdParts.length != 3) {
			LOGGER.error("Invalid lookupId. {} It does not follow the expected format 'deviceid::componentid::metric'", lookupId);
		}

		return lookupIdParts;
	}

	private void setIfMissing(ObjectNode tm, String field, String value)
	{
		// An existing field, even one holding JSON null, is kept; only an absent field is set to
		// the given text.
		tm.set(field, Optional.ofNullable(tm.get(field)).orElse(TextNode.valueOf(value)));
	}

	private String getDPDate(JsonNode dataIn)
	{
		return convertToDateFormat(dataIn.get(Constants.TM_TIMESTAMP).asText());
	}

	private String convertToDateFormat(String timeStr)
	{
		long time = Long.parseLong(timeStr);
		DateTimeFormatter fmt = ISODateTimeFormat.dateTime().withZoneUTC();
		return fmt.print(time);
	}

}
