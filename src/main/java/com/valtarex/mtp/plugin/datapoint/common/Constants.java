/*
 * Shared field names for the three JSON shapes the handlers convert between: incoming telemetry
 * entries (TM_), time-series records sent to the TSD service (TSD_) and datapoint documents (DP_),
 * plus the separator used inside a lookup id.
 */
package com.valtarex.mtp.plugin.datapoint.common;

public class Constants
{

	// Telemetry Constants
	public static final String TM_DATA = "data";

	/**
	 * Telemetry entries carry the raw reading here; TelemetryGridListener copies it into both the
	 * datapoint val and the TSD value.
	 */
	public static final String TM_VALUE = "value";

	public static final String TM_LOOKUP_ID = "lookupId";

	public static final String TM_TIMESTAMP = "timestamp";

	public static final String TM_DATE = "date";

	public static final String TM_METRIC = "metric";

	public static final String TM_DEVICE_ID = "deviceId";

	public static final String TM_SENSOR_ID = "sensorId";

	public static final String TM_TAGS = "tags";

	// Common Constants
	public static final String CC = "::";

	// TSD Constants
	public static final String TSD_METRIC = "name";

	/**
	 * Key inside the TSD tags object, not a top-level field of the TSD record.
	 */
	public static final String TSD_SENSOR_ID = "sensorId";

	public static final String TSD_TAGS = "tags";

	public static final String TSD_TIMESTAMP = "timestamp";

	public static final String TSD_VALUE = "value";

	// Datapoint Constants
	public static final String DP_CORRELATION_ID = "cid";

	public static final String DP_VAL = "val";

	public static final String DP_DATE = "dt";

	public static final String DP_TYPE = "typ";

	/**
	 * Fixed value written into typ on every datapoint built from telemetry.
	 */
	public static final String DP_TYPE_DATAPOINT = "Datapoint";
}
