// Stand-in for the MTP platform: a small host that loads the plug-in's PluginConfiguration in a Spring context,
// binds its handlers to their data services, initializes it, and takes commands on standard input.
package com.valtarex.mtp.core.host;

import com.valtarex.mtp.core.generic.handlers.OnExecuteCommand;
import com.valtarex.mtp.core.generic.handlers.OnPluginInitialization;
import com.valtarex.mtp.core.generic.service.DomainServiceFactory;
import com.valtarex.mtp.core.lock.DistributedLockService;
import com.valtarex.mtp.core.model.exception.MtpRuntimeException;
import com.valtarex.mtp.plugin.datapoint.config.PluginConfiguration;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.StringJoiner;

import org.springframework.context.annotation.AnnotationConfigApplicationContext;

public class PluginHost
{
	private static final String PLUGIN = "{\"name\":\"taf-plugin-datapoint\"}";

	private static final String SCHEDULED_JOBS = "scheduledjobs";

	private static final String COMMAND_PROPERTY = "commandProgrammaticName";

	private static final Map<String, String> COMMANDS = Map.of("taf-plugin-datapoint.aggregation", "datapointAggregation");

	private static final ObjectMapper MAPPER = new ObjectMapper();

	private final AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext();

	private final DomainServiceFactory factory;

	public PluginHost() throws IOException
	{
		context.registerBean(DomainServiceFactory.class);
		context.registerBean(DistributedLockService.class);
		context.register(PluginConfiguration.class);
		context.refresh();
		factory = context.getBean(DomainServiceFactory.class);
		factory.get("telemetry").addHandler(context.getBean("telemetryCreateHandler"));
		factory.get("telemetry").addHandler(context.getBean("telemetryGridListener"));
		factory.get("datapoints").addHandler(context.getBean("datapointCreateHandler"));
		initialize();
	}

	/**
	 * Calls the plug-in's initialization, as the platform does when it loads the plug-in.
	 */
	public JsonNode initialize() throws IOException
	{
		return context.getBean("dpAggregationInitializer", OnPluginInitialization.class).onPluginInitialization(MAPPER.readTree(PLUGIN));
	}

	public AnnotationConfigApplicationContext getContext()
	{
		return context;
	}

	/**
	 * Runs one command line and returns what it prints.
	 */
	public String execute(String line) throws IOException
	{
		String[] words = line.trim().split("\\s+", 3);
		StringJoiner out = new StringJoiner("\n");
		if (words.length == 3 && "create".equals(words[0])) {
			try {
				out.add(factory.get(words[1]).create(MAPPER.readTree(words[2])).toString());
			} catch (MtpRuntimeException e) {
				out.add(e.getMessage());
			}
		} else if (words.length == 2 && "list".equals(words[0])) {
			factory.get(words[1]).getPage(null, null).forEach(document -> out.add(document.toString()));
		} else if ("run-jobs".equals(words[0])) {
			for (JsonNode job : factory.get(SCHEDULED_JOBS).getPage(null, null)) {
				String bean = COMMANDS.get(job.path(COMMAND_PROPERTY).asText());
				out.add(bean == null ? "no command " + job.path(COMMAND_PROPERTY)
						: context.getBean(bean, OnExecuteCommand.class).onExecuteCommand(job).toString());
			}
		} else if (!words[0].isEmpty()) {
			out.add("commands: create <path> <json> | list <path> | run-jobs");
		}
		return out.toString();
	}

	public static void main(String[] args) throws IOException
	{
		PluginHost host = new PluginHost();
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
		for (String line = in.readLine(); line != null; line = in.readLine()) {
			try {
				String out = host.execute(line);
				if (!out.isEmpty()) {
					System.out.println(out);
				}
			} catch (IOException e) {
				System.out.println("error: " + e.getMessage());
			}
		}
		host.getContext().close();
	}
}
