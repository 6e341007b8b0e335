// Stand-in for the MTP platform: JSON helpers on Jackson.
package com.valtarex.mtp.commons.json;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

public class JsonUtil
{
	private static final ObjectMapper MAPPER = new ObjectMapper();

	private JsonUtil()
	{
	}

	public static <T> T toValueType(JsonNode node, Class<T> type) throws JsonProcessingException
	{
		return MAPPER.treeToValue(node, type);
	}

	public static ObjectNode createObjectNode()
	{
		return MAPPER.createObjectNode();
	}
}
