/*
 * Drives the datapoint plug-in end to end through PluginHost command lines. It covers telemetry
 * intake and its fan-out into datapoints and time-series points, publishing of changed datapoints
 * to a topic, the scheduled aggregation job created at initialization, and the aggregation
 * command. Each test gets a fresh host, whose constructor already runs initialization. Standard
 * output is captured for each test, because the host's data services print each action they
 * execute. Results are read back as JSON, either from what create and run-jobs return or by
 * listing a service's documents one per line.
 */
package com.valtarex.mtp.plugin.datapoint;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.valtarex.mtp.core.generic.handlers.OnBeforeCreate;
import com.valtarex.mtp.core.generic.service.DomainServiceFactory;
import com.valtarex.mtp.core.host.PluginHost;
import com.valtarex.mtp.core.lock.DistributedLockService;
import com.valtarex.mtp.core.model.exception.MtpRuntimeException;
import com.valtarex.mtp.plugin.datapoint.handlers.DatapointCreateHandler;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.http.HttpStatus;

/**
 * Runs the plug-in's jobs through the stand-in host, as a user of the platform would.
 */
class PluginJobsTest
{
	/**
	 * The real output stream is kept here so that restoreOut can put it back after each test has
	 * swapped in its own buffer.
	 */
	private static final PrintStream STDOUT = System.out;

	private static final ObjectMapper MAPPER = new ObjectMapper();

	/**
	 * Creates the topic with _id topic1 named datapoints. Tests that expect publishing run this
	 * first, and publishes() counts actions addressed to topic1.
	 */
	private static final String TOPIC = "create topics {\"_id\":\"topic1\",\"name\":\"datapoints\"}";

	/**
	 * Holds everything the current test printed. publishes() empties it after each count.
	 */
	private final ByteArrayOutputStream printed = new ByteArrayOutputStream();

	private PluginHost host;

	@BeforeEach
	void startHost() throws Exception
	{
		// the topic id is cached in a static field: each test starts without it
		Field topicId = DatapointCreateHandler.class.getDeclaredField("datapointsTopicId");
		// The field is private and static, so access must be opened, and set takes null as its
		// target object.
		topicId.setAccessible(true);
		topicId.set(null, null);
		// Auto-flush makes each println land in the buffer at once. The stream is swapped before
		// the host is built, so output from initialization is captured too.
		System.setOut(new PrintStream(printed, true));
		host = new PluginHost();
	}

	@AfterEach
	void restoreOut()
	{
		System.setOut(STDOUT);
		// Closing the Spring context releases its beans; the next test builds a new context and
		// new in-memory services.
		host.getContext().close();
	}

	private String[] list(String path) throws Exception
	{
		String out = host.execute("list " + path);
		// Splitting an empty string gives one empty element, so empty output is mapped to a
		// zero-length array instead. A service with no documents then lists as 0 rather than 1.
		return out.isEmpty() ? new String[0] : out.split("\n");
	}

	private JsonNode get(String path, String id) throws Exception
	{
		// Picks the first listed line that holds the exact "_id":"<id>" fragment, including the
		// closing quote. When no line matches, the literal "null" parses to a null node, which the
		// relationship test checks with isNull.
		return MAPPER.readTree(host.execute("list " + path).lines().filter(l -> l.contains("\"_id\":\"" + id + "\"")).findFirst().orElse("null"));
	}

	private String telemetry(String... entries)
	{
		StringBuilder data = new StringBuilder();
		for (String entry : entries) {
			// Each entry is "lookupId=value". The value is copied into the JSON unquoted, so it
			// must be a JSON literal such as 80.
			String[] parts = entry.split("=");
			// A comma goes in front of every entry but the first. All entries share the timestamp
			// 1765447200000, which the tests expect to read back as 2025-12-11T10:00:00.000Z.
			data.append(data.length() == 0 ? "" : ",").append("{\"lookupId\":\"").append(parts[0])
					.append("\",\"timestamp\":1765447200000,\"value\":").append(parts[1]).append('}');
		}
		return "create telemetry {\"data\":[" + data + "]}";
	}

	private long publishes()
	{
		// Counts the publish actions that the topics service printed for topic1, then resets the
		// buffer, so each call counts only what happened since the previous one.
		long count = printed.toString().lines().filter(l -> l.startsWith("action topics topic1 publish ")).count();
		printed.reset();
		return count;
	}

	// Telemetry intake, fan-out and change of value

	@Test
	void telemetryIntakeCompletesGoodEntriesAndDropsMalformedOnes() throws Exception
	{
		// "bad::id" has only two parts and is dropped, so two of the three entries are stored.
		JsonNode stored = MAPPER.readTree(host.execute(telemetry("dev1::battery::level=80", "bad::id=1", "dev2::temp::celsius=21")));

		assertEquals(2, stored.path("data").size());
		JsonNode entry = stored.path("data").get(0);
		assertEquals("dev1", entry.path("deviceId").asText());
		// The lookupId dev1::battery::level splits into the device dev1, the sensor made of the
		// first two parts, and the metric level.
		assertEquals("dev1::battery", entry.path("sensorId").asText());
		assertEquals("level", entry.path("metric").asText());
		assertEquals("2025-12-11T10:00:00.000Z", entry.path("date").asText());

		// an entry with no lookupId is dropped; one with a date needs no timestamp
		stored = MAPPER.readTree(host.execute("create telemetry {\"data\":[{\"value\":5},"
				+ "{\"lookupId\":\"dev3::door::open\",\"date\":\"2026-12-11T09:00:00.000Z\",\"value\":1}]}"));
		// The entry without a lookupId is dropped. The entry that has a date but no timestamp is
		// kept, and its date is stored unchanged.
		assertEquals(1, stored.path("data").size());
		assertEquals("2026-12-11T09:00:00.000Z", stored.path("data").get(0).path("date").asText());
	}

	@Test
	void telemetryWithOnlyMalformedEntriesIsRefused() throws Exception
	{
		// One lookupId has a single part and the other has four, so no entry is usable. The whole
		// request is refused, and nothing is stored in telemetry or datapoints.
		assertEquals("400 BAD_REQUEST taf-plugin-datapoint.datapoints.invalid.lookupid", host.execute(telemetry("bad=1", "a::b::c::d=2")));
		assertEquals(0, list("telemetry").length);
		assertEquals(0, list("datapoints").length);
	}

	@Test
	void telemetryFansOutToDatapointsAndTimeSeriesThenIsDeleted() throws Exception
	{
		host.execute(telemetry("dev1::battery::level=80", "dev2::temp::celsius=21"));

		assertEquals(2, list("datapoints").length);
		// Each datapoint is stored under its full lookupId as _id, with its type, value and date
		// in short fields.
		JsonNode datapoint = get("datapoints", "dev1::battery::level");
		assertEquals("Datapoint", datapoint.path("typ").asText());
		assertEquals(80, datapoint.path("val").asInt());
		assertEquals("2025-12-11T10:00:00.000Z", datapoint.path("dt").asText());
		String[] points = list("tsddatapoints");
		assertEquals(2, points.length);
		// The in-memory service lists documents in insertion order, so index 1 is the second
		// telemetry entry, dev2.
		JsonNode point = MAPPER.readTree(points[1]);
		assertEquals("celsius", point.path("name").asText());
		assertEquals("dev2::temp", point.path("tags").path("sensorId").asText());
		// Once fanned out, the telemetry document itself is removed.
		assertEquals(0, list("telemetry").length);
	}

	@Test
	void telemetryIsKeptWhenTheDatapointsServiceRefusesAReading() throws Exception
	{
		// Every datapoint creation now fails with 503. The host turns the exception into its
		// message as the command's output.
		host.getContext().getBean(DomainServiceFactory.class).get("datapoints").addHandler((OnBeforeCreate) dataIn -> {
			throw new MtpRuntimeException(null, HttpStatus.SERVICE_UNAVAILABLE, "datapoints.unavailable");
		});

		assertEquals("503 SERVICE_UNAVAILABLE datapoints.unavailable", host.execute(telemetry("dev1::battery::level=80")));
		// The telemetry document survives when one of its readings cannot be stored.
		assertEquals(1, list("telemetry").length);
	}

	@Test
	void datapointIsPublishedOnlyWhenItsValueChanges() throws Exception
	{
		host.execute(TOPIC);
		host.execute(telemetry("dev1::battery::level=80", "dev2::temp::celsius=21"));
		assertEquals(2, publishes());

		// The same two values sent again: no publish, and the datapoint records cov as false.
		host.execute(telemetry("dev1::battery::level=80", "dev2::temp::celsius=21"));
		assertEquals(0, publishes());
		assertEquals(false, get("datapoints", "dev1::battery::level").path("cov").asBoolean());

		// Only dev1 changes, from 80 to 79, so exactly one publish follows.
		host.execute(telemetry("dev1::battery::level=79"));
		assertEquals(1, publishes());
	}

	@Test
	void datapointWithoutTopicIsStoredAndNotPublished() throws Exception
	{
		host.execute(telemetry("dev1::battery::level=80"));

		// With no topic created, no action of any kind is printed, yet the datapoint is still
		// stored.
		assertEquals(0, printed.toString().lines().filter(l -> l.startsWith("action ")).count());
		assertEquals(1, list("datapoints").length);
	}

	// Plug-in initialization

	@Test
	void initializationCreatesTheScheduledJobOnce() throws Exception
	{
		// The constructor's initialization already made the job.
		String[] jobs = list("scheduledjobs");
		assertEquals(1, jobs.length);
		// The job names the aggregation command by commandProgrammaticName; run-jobs maps that
		// name to a command bean.
		assertEquals("taf-plugin-datapoint.aggregation", MAPPER.readTree(jobs[0]).path("commandProgrammaticName").asText());

		// A second initialization must find the existing job and add none.
		host.initialize();
		assertEquals(1, list("scheduledjobs").length);
	}

	@Test
	void initializationCreatesNoJobWithoutTheLock() throws Exception
	{
		// Removes the constructor's job, so initialization would have to create it again.
		host.getContext().getBean(DomainServiceFactory.class).get("scheduledjobs").delete(MAPPER.readTree(list("scheduledjobs")[0]).path("_id").asText());
		DistributedLockService lock = host.getContext().getBean(DistributedLockService.class);
		// Holds the initializer's lock key with no wait and never releases it, so the
		// initialization below cannot take it.
		assertTrue(lock.tryLock("agg-init-key", 0, TimeUnit.SECONDS));

		host.initialize();
		assertEquals(0, list("scheduledjobs").length);
	}

	// Aggregation command

	private JsonNode runJobs() throws Exception
	{
		// run-jobs prints one line per scheduled job. The reduce keeps the last line, and
		// orElseThrow fails the test if no job ran.
		return MAPPER.readTree(host.execute("run-jobs").lines().reduce((a, b) -> b).orElseThrow());
	}

	private void devicesWithDatapoints() throws Exception
	{
		// Two sensors and one gateway. Only d1 and d2 match the group predicate type sensor.
		host.execute("create devices {\"_id\":\"d1\",\"type\":\"sensor\",\"lookupId\":\"dev1\"}");
		host.execute("create devices {\"_id\":\"d2\",\"type\":\"sensor\",\"lookupId\":\"dev2\"}");
		host.execute("create devices {\"_id\":\"d3\",\"type\":\"gateway\",\"lookupId\":\"dev3\"}");
		// dev1 gets battery 80 and temp 20, dev2 gets battery 60 only, and dev3 gets nothing.
		host.execute(telemetry("dev1::battery::level=80", "dev2::battery::level=60", "dev1::temp::celsius=20"));
	}

	private void aggregation(String name, String aggregation) throws Exception
	{
		// The caller's text is inserted inside the group object. "}" closes the group and is
		// followed by aggregation-level fields such as function and lookups. Text that starts with
		// "," adds group fields instead and must end by closing the group. The result is stored as
		// datapoint agg::<name>.
		host.execute("create datapointaggregations {\"name\":\"" + name + "\",\"aggregation\":{\"datapointName\":\"agg::" + name
				+ "\",\"group\":{\"service\":\"devices\",\"predicate\":\"{type:'sensor'}\"" + aggregation + "}}");
	}

	@Test
	void aggregationCommandCountsAndAveragesAndPublishesItsDatapoints() throws Exception
	{
		devicesWithDatapoints();
		aggregation("count", "}");
		aggregation("battery", "},\"function\":\"average\",\"lookups\":[{\"service\":\"datapoints\",\"lookupField\":\"lookupId\","
				+ "\"predicate\":\"$[?(@.cid == '%lookupField%::battery::level')]\"}]");

		// count is the 2 sensors. %lookupField% becomes each device's lookupId, so the average is
		// (80 + 60) / 2 = 70.0.
		assertEquals("{\"calculatedAggregations\":[{\"count\":\"2\"},{\"battery\":\"70.0\"}]}", runJobs().toString());
		assertEquals("2", get("datapoints", "agg::count").path("val").asText());
		assertEquals("70.0", get("datapoints", "agg::battery").path("val").asText());
	}

	@Test
	void predicateGroupFormulaSkipsObjectsWithAMissingValue() throws Exception
	{
		devicesWithDatapoints();
		// The %s slot takes an optional valueIfNull field. %% is doubled so that String.format
		// leaves a single %.
		String group = "},\"function\":\"sum\",\"lookups\":[{\"service\":\"datapoints\",\"lookupField\":\"lookupId\",%s\"predicateGroup\":{"
				+ "\"formula\":\"#battery + #temp\",\"predicates\":{\"battery\":\"$[?(@.cid == '%%lookupField%%::battery::level')]\","
				+ "\"temp\":\"$[?(@.cid == '%%lookupField%%::temp::celsius')]\"}}}]";
		aggregation("skipped", String.format(group, ""));
		aggregation("defaulted", String.format(group, "\"valueIfNull\":\"5\","));

		// d1 gives 80 + 20 = 100, and d2 has no temp. Without a default d2 is skipped, giving
		// 100.0. With valueIfNull 5, d2 contributes 5 in place of its formula, giving 100 + 5 =
		// 105.0.
		assertEquals("{\"calculatedAggregations\":[{\"skipped\":\"100.0\"},{\"defaulted\":\"105.0\"}]}", runJobs().toString());
	}

	@Test
	void relationshipConditionKeepsObjectsWhoseTargetMatchesAndNeedsAMetadataDefinition() throws Exception
	{
		devicesWithDatapoints();
		host.execute("create locations {\"_id\":\"l1\",\"region\":\"north\"}");
		host.execute("create locations {\"_id\":\"l2\",\"region\":\"south\"}");
		host.execute("create devicelocations {\"sourceId\":\"d1\",\"targetId\":\"l1\"}");
		host.execute("create devicelocations {\"sourceId\":\"d2\",\"targetId\":\"l2\"}");
		// Only devicelocations has a definition, which names locations as the target service.
		host.execute("create metadatadefinitions {\"serviceConfiguration\":{\"path\":\"devicelocations\","
				+ "\"relationConfiguration\":{\"targetPath\":\"locations\"}}}");
		aggregation("north", ",\"relationshipCondition\":{\"name\":\"devicelocations\",\"predicate\":\"{region:'north'}\"}}");
		aggregation("owned", ",\"relationshipCondition\":{\"name\":\"deviceowners\",\"predicate\":\"{name:'ann'}\"}}");

		JsonNode results = runJobs().path("calculatedAggregations");
		// Only d1 links to a north location, so the count is 1.
		assertEquals("1", results.get(0).path("north").asText());
		// deviceowners has no metadata definition, so its result is an error text, and no
		// datapoint is stored for it.
		assertTrue(results.get(1).path("owned").asText().contains("taf-plugin-datapoints.error.aggregation.relationshipCondition"));
		assertTrue(get("datapoints", "agg::owned").isNull());
	}
}
