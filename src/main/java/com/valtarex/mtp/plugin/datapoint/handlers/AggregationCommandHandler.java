/*
 * Runs every stored datapoint aggregation when the command executes and reports each outcome. It
 * pages through all entities of the datapointaggregations service, maps each to an
 * AggregationDefinition and computes it with a DatapointAggregate built on the same service
 * factory. It collects one entry per definition in a calculatedAggregations array. A failure in
 * one definition is recorded in its entry and does not stop the rest.
 */
package com.valtarex.mtp.plugin.datapoint.handlers;

import com.valtarex.mtp.commons.json.JsonUtil;
import com.valtarex.mtp.core.generic.data.repository.Filter;
import com.valtarex.mtp.core.generic.handlers.OnExecuteCommand;
import com.valtarex.mtp.core.generic.service.DomainService;
import com.valtarex.mtp.core.generic.service.DomainServiceFactory;
import com.valtarex.mtp.plugin.datapoint.common.DomainServiceUtils;
import com.valtarex.mtp.plugin.datapoint.service.aggregation.Aggregate;
import com.valtarex.mtp.plugin.datapoint.service.aggregation.DatapointAggregate;
import com.valtarex.mtp.plugin.datapoint.service.aggregation.model.AggregationDefinition;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Execute calculations for all Datapoint Aggregations
 */
public class AggregationCommandHandler implements OnExecuteCommand
{
	private static final Logger LOGGER = LoggerFactory.getLogger(AggregationCommandHandler.class);

	private static final String CALCULATED_AGGREGATIONS_ARRAY = "calculatedAggregations";

	private static final String DATAPOINT_AGGREGATIONS_PATH = "datapointaggregations";

	@Autowired
	private DomainServiceFactory factory;

	@Override
	public ObjectNode onExecuteCommand(JsonNode jobData)
	{
		ObjectNode jobResult = JsonNodeFactory.instance.objectNode();

		// putArray attaches the array to jobResult, so entries added later in the loop appear in
		// the returned object.
		ArrayNode resultArrayNode = jobResult.putArray(CALCULATED_AGGREGATIONS_ARRAY);

		DomainService service = factory.get(DATAPOINT_AGGREGATIONS_PATH);

		List<JsonNode> jsonNodes = DomainServiceUtils.getAllEntities(service, new Filter());

		for (JsonNode node : jsonNodes) {
			try {
				AggregationDefinition aggregationDefinition = JsonUtil.toValueType(node, AggregationDefinition.class);
				Aggregate dpAggregate = new DatapointAggregate(aggregationDefinition, factory);
				Number result = dpAggregate.calculate();
				LOGGER.debug("Calculation result for {} " + result, aggregationDefinition.getName());

				ObjectNode newNode = JsonUtil.createObjectNode();
				// Each entry is a one-key object mapping the aggregation name to the result as
				// text, so a definition named n yielding 4 gives {"n":"4"}.
				newNode.put(aggregationDefinition.getName(), result.toString());
				resultArrayNode.add(newNode);
			} catch (Exception e) {
				// The name is read from the raw JSON because the definition may not have been
				// parsed; a missing name becomes an empty key, and the exception message takes the
				// place of the result.
				String calculationName = node.path("name").asText();
				ObjectNode newNode = JsonUtil.createObjectNode();
				newNode.put(calculationName, e.getMessage());
				resultArrayNode.add(newNode);

				LOGGER.error("Failed Calculation {}", calculationName, e);
			}
		}

		return jobResult;
	}
}
