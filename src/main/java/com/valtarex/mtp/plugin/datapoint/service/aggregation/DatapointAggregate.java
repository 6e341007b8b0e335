/*
 * Computes one number from a configured aggregation definition and stores it as a new record in
 * the "datapoints" service. calculate first gathers the group objects through getObjects, which
 * can keep only objects that have at least one relation whose target matches a condition. For each
 * object, the configured lookups run through doLookup, which puts the object's field value into a
 * predicate, queries a service and reads "val" from the first hit. The values are reduced by
 * applyFunction, and publishDatapoint then writes the result. Without lookups, the result is
 * simply the number of group objects.
 */
package com.valtarex.mtp.plugin.datapoint.service.aggregation;

import com.valtarex.mtp.core.generic.data.repository.Filter;
import com.valtarex.mtp.core.generic.service.DomainService;
import com.valtarex.mtp.core.generic.service.DomainServiceFactory;
import com.valtarex.mtp.plugin.datapoint.common.DomainServiceUtils;
import com.valtarex.mtp.plugin.datapoint.service.aggregation.exception.AggregationException;
import com.valtarex.mtp.plugin.datapoint.service.aggregation.model.AggegationLookup;
import com.valtarex.mtp.plugin.datapoint.service.aggregation.model.AggregationDefinition;
import com.valtarex.mtp.plugin.datapoint.service.aggregation.model.RelationshipCondition;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.DoubleStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.data.domain.Page;
import org.springframework.expression.ExpressionParser;
import org.springframework.expression.spel.standard.SpelExpressionParser;
import org.springframework.expression.spel.support.SimpleEvaluationContext;

public class DatapointAggregate implements Aggregate {

	private static final Logger LOGGER = LoggerFactory.getLogger(DatapointAggregate.class);
	/**
	 * Placeholder that doParameterReplacement swaps, in predicate text, for the current object's
	 * lookup field value.
	 */
	private static final String LOOKUP_FIELD = "%lookupField%";
	private static final String SERVICE_CONFIGURATION = "serviceConfiguration";
	private static final String RELATION_CONFIGURATION = "relationConfiguration";
	private static final String TARGET_PATH = "targetPath";
	/**
	 * Message key passed to AggregationException when no metadata definition matches a
	 * relationship path.
	 */
	private static final String TAF_PLUGIN_DATAPOINTS_ERROR_AGGREGATION_RELATIONSHIP_CONDITION = "taf-plugin-datapoints.error.aggregation.relationshipCondition";
	/**
	 * Projection for relationship target queries, which only need to know whether any record
	 * matches.
	 */
	private static final String ID_PROPERTY_ONLY = "{_id:1}";
	/**
	 * The trailing Z writes the zone offset, for example +0000.
	 */
	private static final String DATAPOINT_DATE_TIME_PATTERN = "yyyy-MM-dd'T'HH:mm:ssZ";
	private static final String DATAPOINTS_PATH = "datapoints";
	private static final String DATAPOINT_TYPE = "Datapoint";
	/**
	 * Field names of the published record; "val" is also the field read from lookup results.
	 */
	private static final String DATAPOINT_TYPE_ATTRIBUTE = "typ";
	private static final String DATAPOINT_DATETIME_ATTRIBUTE = "dt";
	private static final String DATAPOINT_VALUE = "val";
	private static final String DATAPOINT_CID_ATTRIBUTE = "cid";
	private static final String AVERAGE_GREATER_THAN_ZERO_FORMULA = "averageGreaterThanZero";
	private static final String COUNT_FUNCTION = "count";
	private static final String AVERAGE_FUNCTION = "average";
	private static final String SUM_FUNCTION = "sum";
	private AggregationDefinition aggDefinition;
	private DomainServiceFactory factory;
	
	/**
	 * Only stores its arguments; all querying happens in calculate.
	 */
	public DatapointAggregate(AggregationDefinition definition, DomainServiceFactory factory) {
		aggDefinition = definition;
		this.factory = factory;
	}
	
	// Main method
	@Override
	public Number calculate() {
		LOGGER.debug("Calculating {}", aggDefinition.getName());
		Number result = null;
		List<JsonNode> objects = getObjects();
		LOGGER.debug("Group Objects collected {}",objects.size());
		final List<Number> collectedDatapoints = new ArrayList<>();
		// When lookups are configured, each object contributes values; otherwise the object count
		// is the result.
		if(aggDefinition.getAggregation().getLookups() != null) {
			// Values are gathered per object so that lookupFunction can reduce them to one number
			// before they join the overall list.
			objects.forEach(jsonNode -> {
				final List<Number> lookupCollectedDatapoints = new ArrayList<>();
				final List<AggegationLookup> lookups = aggDefinition.getAggregation().getLookups();
				// Lookups run in list order, which matters because a sufficient lookup stops the
				// ones after it. Example: lookups A (sufficient) and B; if A finds 5, B never
				// runs; if A finds nothing, B runs.
				for (final AggegationLookup aggLookup : lookups) {
					final Number value = doLookup(aggLookup, jsonNode);
					LOGGER.debug("Lookup using service {}",aggLookup.getService());
					if(value==null) {
						// A missing value is replaced only when valueIfNull is set; the text is
						// parsed with Double.valueOf, so non-numeric text throws
						// NumberFormatException.
						if(aggLookup.getValueIfNull() != null) {
							lookupCollectedDatapoints.add(Double.valueOf(aggLookup.getValueIfNull()));
						}
					} else {
						// With skipIfFound, a found value is not collected, but it can still end
						// the loop through the control flag.
						if(aggLookup.isSkipIfFound() == false) {
							LOGGER.debug("Result from Lookup {}", value);
							lookupCollectedDatapoints.add(value);
						}
						if(aggLookup.getControlFlag().equals(AggegationLookup.SUFFICIENT_CONTROL_FLAG)) {
							break;
						}
					}
				}
				// If a lookupFunction is set, apply it and add to the result
				final String lookupFunction = aggDefinition.getAggregation().getLookupFunction();
				// An object whose lookups produced nothing still adds 0 here, because
				// applyFunction returns 0 for an empty list. That 0 lowers an average and counts
				// toward count.
				if(lookupFunction != null) {
					collectedDatapoints.add(applyFunction(lookupFunction, lookupCollectedDatapoints));
				} else {
					// Otherwise, add all resulting values to the collected list
					collectedDatapoints.addAll(lookupCollectedDatapoints);
				}
			});
		// The outer function reduces the values from all objects into the published result.
		result = applyFunction(aggDefinition.getAggregation().getFunction(),collectedDatapoints);
		} else {
			// Integer count of the objects kept by getObjects; this value is also published.
			result = objects.size();
			LOGGER.debug("No Lookup configured, so assuming simple objects count {}",result);
		}
		// Publish the datapoint before returning
		publishDatapoint(result);
		LOGGER.debug("Datapoint published {} with value {}",aggDefinition.getAggregation().getDatapointName(),result);
		return result;
	}
	
	/**
	 * Publish the datapoint on the collection "datapoints"
	 * 
	 * @param result
	 */
	private void publishDatapoint(Number result) {
		// Each call creates a new record with type, current timestamp, value as text and the
		// datapoint name as cid.
		DomainService service = factory.get(DATAPOINTS_PATH);
		JsonNodeFactory nodeFactory = JsonNodeFactory.instance;
		SimpleDateFormat format = new SimpleDateFormat(DATAPOINT_DATE_TIME_PATTERN);
		ObjectNode nd = nodeFactory.objectNode();
		nd.put(DATAPOINT_TYPE_ATTRIBUTE, DATAPOINT_TYPE);
		nd.put(DATAPOINT_DATETIME_ATTRIBUTE, format.format(new Date()));
		nd.put(DATAPOINT_VALUE, result.toString());
		nd.put(DATAPOINT_CID_ATTRIBUTE, aggDefinition.getAggregation().getDatapointName());
		service.create(nd);
		
	}

	/**
	 * Gets a list of numeric values and applies a specified function. Current implementation allows
	 * count,average and sum. The special function averageGreaterThanZero returns the average of all
	 * values greater than 0.
	 *  
	 * 
	 * @param function
	 * @param collectedDatapoints
	 * @return
	 */
	private Number applyFunction(String function, List<Number> collectedDatapoints) {
		// Example with [2, 0, -1, 4]: count gives 4, sum 5.0, average 1.25, averageGreaterThanZero
		// keeps [2, 4] and gives 3.0.
		Number calculationResult = null;
		if(AVERAGE_GREATER_THAN_ZERO_FORMULA.equals(function)) {
			// Simply remove zero or negative values before calculating the function
			final List<Number> adjustedDatapoints = new ArrayList<Number>();
			for (Number datapoint: collectedDatapoints) {
				if(datapoint.doubleValue()>0) {
					adjustedDatapoints.add(datapoint);
				}
			} 
			collectedDatapoints = adjustedDatapoints;
		}
		// If there are no elements on the collected elements, simply return zero
		if(collectedDatapoints.isEmpty()) {
			LOGGER.debug("No datapoints greater than zero found, {} returning 0",function);
			return 0;
		}
		// A DoubleStream can be consumed only once; the function names differ, so at most one
		// branch below runs a terminal operation.
		final DoubleStream doubleStream = collectedDatapoints.stream().mapToDouble(Number::doubleValue);
		if(COUNT_FUNCTION.equals(function)) {
			// count returns a long, so this result is a Long, not a Double.
			calculationResult = doubleStream.count();
		} 
		if(AVERAGE_FUNCTION.equals(function) || AVERAGE_GREATER_THAN_ZERO_FORMULA.equals(function)) {
			if (LOGGER.isDebugEnabled()&&collectedDatapoints != null) {
				LOGGER.debug("Calculating function {} among {}", function, Arrays.toString(collectedDatapoints.toArray()));
			}
			// The list is non-empty at this point, so the average is present.
			calculationResult = doubleStream.average().getAsDouble();
		}
		if(SUM_FUNCTION.equals(function)) {
			calculationResult = doubleStream.sum();
		}
		LOGGER.debug("Result after applying function {} is {}",function, calculationResult);
		return calculationResult;
	}
	
	/**
	 * Executes a lookup configured for a given object
	 * 
	 * @param aggegationLookup
	 * @param node
	 * @return
	 */
	@SuppressWarnings("unchecked")
	private Number doLookup(AggegationLookup aggegationLookup, JsonNode node) {
		Number datapointValue = null;
		// Each lookup names the service it queries.
		DomainService service = factory.get(aggegationLookup.getService());
		Filter filter = new Filter();
		if(aggegationLookup.getPredicateGroup() != null) {			
			LOGGER.debug("Predicate Group was specified");
			// Each predicate is keyed by a name; its found value is stored under that name and
			// becomes a formula variable.
			final Map<String,String> predicates = aggegationLookup.getPredicateGroup().getPredicates();
			final Map<String,Number> foundValues = new HashMap<String,Number>();
			for (final Iterator<String> predicatesIterator = predicates.keySet().iterator(); predicatesIterator.hasNext();) {
				final String key = predicatesIterator.next();
				final String newPredicate = doParameterReplacement(predicates.get(key),node,aggegationLookup.getLookupField());
				filter.setJsonPathQuery(newPredicate);
				LOGGER.debug("Executing predicate {} using {} service",newPredicate,aggegationLookup.getService());
				// Only the first record of the first page is used.
				final Page<JsonNode> page = service.getPage(null, filter);
				if(!page.getContent().isEmpty()) {
					JsonNode jsonNode = page.getContent().get(0);
					Number value = getNumericValue(jsonNode,DATAPOINT_VALUE);
					LOGGER.debug("Value Found {}", value);
					foundValues.put(key,value);
				} else {
					LOGGER.debug("Value Not Found");
					// A formula needs every variable, so one missing predicate makes the whole
					// lookup return null. Without a formula, the missing key is simply absent from
					// foundValues.
					if(aggegationLookup.getPredicateGroup().getFormula() != null) {
						LOGGER.debug("Datapoint {} required for calculation not found, using predicate {}, skiping calculation",
								key,
								newPredicate);
						return null;
					}
				}
			}
			// If there is a formula, calculate it using the found values
			if(aggegationLookup.getPredicateGroup().getFormula() != null) {
				// Read-only binding with instance methods; found values are referenced as
				// variables. Example: keys a=10 and b=4 with formula "#a - #b" give 6.0.
				final SimpleEvaluationContext context = SimpleEvaluationContext.forReadOnlyDataBinding()
						.withInstanceMethods()
						.build();
				foundValues.forEach(context::setVariable);
				final ExpressionParser parser = new SpelExpressionParser();
				LOGGER.debug("Resolving Lookup Formula {} using params {}",aggegationLookup.getPredicateGroup().getFormula(),foundValues);
				datapointValue = parser.parseExpression(aggegationLookup.getPredicateGroup().getFormula()).getValue(context,Double.class);
				
			}
			// If there is a function, calculate the function
			if(aggegationLookup.getPredicateGroup().getFunction() != null) {
				// Only apply the function if some values were found on the lookups
				if(!foundValues.isEmpty()) {
					// HashMap order is unspecified, which does not matter for count, sum or
					// average.
					final List<Number> values = new ArrayList(foundValues.values());
					datapointValue = applyFunction(
							aggegationLookup.getPredicateGroup().getFunction(),
							values);
				}
			}
		} else {
			LOGGER.debug("Simple Predicate was specified");
			// Same substitution as the group case, but a single predicate is run and its value is
			// returned directly.
			final String newPredicate = doParameterReplacement(aggegationLookup.getPredicate(),node,aggegationLookup.getLookupField());
			filter.setJsonPathQuery(newPredicate);
			LOGGER.debug("Executing simple predicate {} using {} service",newPredicate,aggegationLookup.getService());
			final Page<JsonNode> page = service.getPage(null, filter);
			if(!page.getContent().isEmpty()) {
				JsonNode jsonNode = page.getContent().get(0);
				datapointValue = getNumericValue(jsonNode,DATAPOINT_VALUE);
				LOGGER.debug("Value Found {}", datapointValue);
			} else {
				LOGGER.debug("Value Not Found");
			}
			
		}
		return datapointValue;
	}
	
	private Number getNumericValue(JsonNode jsonNode, String fieldname) {
		// Jackson's path and asDouble give 0.0 for a missing or non-numeric field, so a found
		// record without "val" contributes 0 rather than null.
		return jsonNode.path(fieldname).asDouble();
	}

	/**
	 * Replaces the lookup field with the actual value on the tested object
	 * 
	 * @param text
	 * @param sourceDoc
	 * @param fieldName
	 * @return
	 */
	private String doParameterReplacement(String text, JsonNode sourceDoc, String fieldName) {
		// String.replace swaps every placeholder. Example: "{cid:'%lookupField%'}" with the field
		// value X1 becomes "{cid:'X1'}".
		final String value = sourceDoc.path(fieldName).asText();
		return text.replace(LOOKUP_FIELD, value);
	}

	/**
	 * Fetch the list of objects configured on the group
	 * 
	 * @return
	 */
	private List<JsonNode> getObjects() {
		final List<JsonNode> resultList = new ArrayList<JsonNode>();
		final DomainService service = factory.get(aggDefinition.getAggregation().getGroup().getService());
		final Filter filter = new Filter();
		// The group predicate is set as a plain query, whereas lookups use setJsonPathQuery.
		filter.setQuery(aggDefinition.getAggregation().getGroup().getPredicate());
		LOGGER.debug("Executing predicate {} using {} service",filter.getQuery(),aggDefinition.getAggregation().getGroup().getService());
		final List<JsonNode> objectsList = DomainServiceUtils.getAllEntities(service, filter);
		final RelationshipCondition relationshipCondition = aggDefinition.getAggregation().getGroup().getRelationshipCondition();
		
		// With a relationship condition, an object is kept only if some relation from it points to
		// a target matching the condition's predicate.
		if(relationshipCondition != null) {
			// If the group configuration is based on a relationship, add to the result list only objects which
			// have relations with the condition
			final DomainService relService = factory.get(relationshipCondition.getName());
			// Resolved once, before the loop; it throws if the relationship has no metadata
			// definition.
			final String relationshipTargetPath = getRelationshipTargetPath(relationshipCondition.getName());
			for (final JsonNode jsonNode : objectsList) {
				final Filter relFilter = new Filter();
				// Finds the relation records whose sourceId is this object's _id.
				relFilter.setQuery("{ sourceId: '" + jsonNode.path("_id").asText() + "'}");
				LOGGER.debug("Resolving Relationship Condition {}",relationshipCondition.getName());
				final List<JsonNode> relNodes = DomainServiceUtils.getAllEntities(relService, relFilter);
				LOGGER.debug("Relationships Found {}",relNodes.size());
				for (final JsonNode relNode : relNodes) {
					final DomainService targetRelService = factory.get(relationshipTargetPath);
					final Filter targetFilter = new Filter();
					// Example: target T1 and predicate {status:'open'} give "{$and: [{ _id:
					// 'T1'},{status:'open'}]}".
					targetFilter.setQuery(createAndPredicate(
							new String[] {
									"{ _id: '"+relNode.path("targetId").asText()+"'}",
									relationshipCondition.getPredicate()
							}
					));
					targetFilter.setPropertyNames(ID_PROPERTY_ONLY);
					LOGGER.debug("Executing Predicate in Relationship Target {} using service {} and returning only {}",
							targetFilter.getQuery(),
							targetRelService.getPath(),
							targetFilter.getPropertyNames());
					final List<JsonNode> targetNodes = DomainServiceUtils.getAllEntities(targetRelService, targetFilter);
					// One matching target is enough; the break keeps the object from being added
					// once per matching relation.
					if(!targetNodes.isEmpty()) {
						resultList.add(jsonNode);
						break;
					}
				}				
			}
		} else {
			// Without a condition, every fetched object is kept.
			resultList.addAll(objectsList);
		}
		return resultList;
	}

	private String getRelationshipTargetPath(String relationshipPath) {
		DomainService service = factory.get("metadatadefinitions");
		Filter filter = new Filter();
		// Finds the metadata definition whose service path equals the relationship name and reads
		// its relation target path from the first match.
		filter.setQuery("{'serviceConfiguration.path':'"+ relationshipPath + "'}");
		final Page<JsonNode> page = service.getPage(null, filter);
		final List<JsonNode> content = page.getContent();
		if (!content.isEmpty()) {
			JsonNode jsonNode = content.get(0);
			return jsonNode.path(SERVICE_CONFIGURATION).path(RELATION_CONFIGURATION).path(TARGET_PATH).asText();
		} else {
			// Without a definition, the target service cannot be known, so the aggregation fails
			// with the relationship path in the message.
			throw new AggregationException(null, TAF_PLUGIN_DATAPOINTS_ERROR_AGGREGATION_RELATIONSHIP_CONDITION, relationshipPath);
		}

	}

	/**
	 * Helper to create an AND predicate out of two simple predicates
	 * 
	 * @param strings
	 * @return
	 */
	private String createAndPredicate(String[] strings) {
		// Joins the predicates with commas inside a $and array.
		return "{$and: ["+Arrays.stream(strings).collect(Collectors.joining(","))+"]}";
	}

	
}
