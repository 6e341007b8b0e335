/*
 * Registers the plugin's five handlers as Spring beans under fixed names, one bean per handler.
 * Because they are created as beans, Spring fills their @Autowired service factory and lock
 * service fields, which the handlers need before any callback runs.
 */
package com.valtarex.mtp.plugin.datapoint.config;

import com.valtarex.mtp.plugin.datapoint.handlers.AggregationCommandHandler;
import com.valtarex.mtp.plugin.datapoint.handlers.DatapointCreateHandler;
import com.valtarex.mtp.plugin.datapoint.handlers.DatapointInitializationHandler;
import com.valtarex.mtp.plugin.datapoint.handlers.TelemetryCreateHandler;
import com.valtarex.mtp.plugin.datapoint.handlers.TelemetryGridListener;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class PluginConfiguration
{
	/**
	 * Each method creates a new handler with no arguments; the bean name, not the method name, is
	 * the identifier Spring registers.
	 */
	@Bean(name = "datapointCreateHandler")
	public DatapointCreateHandler getDatapointCreateHandler()
	{
		return new DatapointCreateHandler();
	}

	@Bean(name = "datapointAggregation")
	public AggregationCommandHandler getDatapointAggregationHandler()
	{
		return new AggregationCommandHandler();
	}

	@Bean(name = "dpAggregationInitializer")
	public DatapointInitializationHandler getDatapointAggregationInit()
	{
		return new DatapointInitializationHandler();
	}

	@Bean(name = "telemetryGridListener")
	public TelemetryGridListener getTelemetryGridListener()
	{
		return new TelemetryGridListener();
	}

	@Bean(name = "telemetryCreateHandler")
	public TelemetryCreateHandler getTelemetryCreateHandler()
	{
		return new TelemetryCreateHandler();
	}
}
