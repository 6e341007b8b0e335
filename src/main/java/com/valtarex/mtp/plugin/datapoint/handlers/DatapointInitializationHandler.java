/*
 * Ensures that a scheduled job running the datapoint aggregation command exists when the plugin
 * initializes. Under a distributed lock it queries the scheduledjobs service for jobs with that
 * command name. If none are found, it creates one from a JSON template on the classpath. Every
 * path returns the plugin node unchanged, and a node that cannot get the lock skips the check.
 */
package com.valtarex.mtp.plugin.datapoint.handlers;

import com.valtarex.mtp.core.generic.data.repository.Filter;
import com.valtarex.mtp.core.generic.handlers.OnPluginInitialization;
import com.valtarex.mtp.core.generic.service.DomainService;
import com.valtarex.mtp.core.generic.service.DomainServiceFactory;
import com.valtarex.mtp.core.lock.DistributedLockService;
import com.valtarex.mtp.core.model.exception.MtpRuntimeException;
import com.fasterxml.jackson.databind.JsonNode;
import com.github.fge.jackson.JsonLoader;

import java.io.IOException;
import java.net.URL;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;

public class DatapointInitializationHandler implements OnPluginInitialization
{

	@Autowired
	private DomainServiceFactory domainServiceFactory;

	@Autowired
	private DistributedLockService lockService;

	private static final Logger LOGGER = LoggerFactory.getLogger(DatapointInitializationHandler.class);

	private static final String SCHEDULED_JOB_REL_FILE_PATH = "initialization/datapoint-aggregation-scheduled-job.json";

	private static final String AGG_INIT_LOCK = "agg-init-key";

	private static final String DATAPOINT_AGGREGATION_COMMAND = "taf-plugin-datapoint.aggregation";

	private static final String COMMAND_AGGREGATION_FILTER = "{\"commandProgrammaticName\":\"" + DATAPOINT_AGGREGATION_COMMAND + "\"}";

	private static final String SCHEDULED_JOBS_SERVICE = "scheduledjobs";


	@Override
	public JsonNode onPluginInitialization(JsonNode plugin)
	{
		// The lock keeps several nodes starting together from each seeing no job and each creating
		// one; returning before the try block means unlock is only called by the holder.
		if (!lockService.tryLock(AGG_INIT_LOCK, 10, TimeUnit.SECONDS)) {
			LOGGER.warn("Attempt to acquire lock for scheduler service failed.  Another node may be checking the service to see if a datapoint aggregation exists.");
			return plugin;
		}

		try {
			DomainService scheduledJobsService = domainServiceFactory.get(SCHEDULED_JOBS_SERVICE);

			Filter queryFilter = new Filter();
			queryFilter.setQuery(COMMAND_AGGREGATION_FILTER);

			// A page size of 2 is enough because only the total element count is used.
			Page<JsonNode> page = scheduledJobsService.getPage(new PageRequest(0, 2), queryFilter);

			if (page.getTotalElements() > 0) {
				LOGGER.info("Scheduled Job datapoint aggregation is already created.  Skipping...");
				return plugin;
			}

			LOGGER.info("No existing scheduled jobs for datapoint aggregation exist.  Creating a new one...");

			URL defaultTemplate = getClass().getClassLoader().getResource(SCHEDULED_JOB_REL_FILE_PATH);
			JsonNode scheduledJob = JsonLoader.fromURL(defaultTemplate);

			scheduledJobsService.create(scheduledJob);
		} catch (IOException | MtpRuntimeException e) {
			LOGGER.error("Attempt to create datapoint aggregation scheduled Job failed.", e);

		} finally {
			lockService.unlock(AGG_INIT_LOCK);
		}

		return plugin;
	}
}
