// Stand-in for the MTP platform: an in-memory collection of JSON documents that runs the handlers bound to its path.
package com.valtarex.mtp.core.generic.service;

import com.valtarex.mtp.core.generic.data.repository.Filter;
import com.valtarex.mtp.core.generic.handlers.OnAfterCreate;
import com.valtarex.mtp.core.generic.handlers.OnAfterUpdate;
import com.valtarex.mtp.core.generic.handlers.OnBeforeCreate;
import com.valtarex.mtp.core.generic.handlers.OnEntryAdded;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.jayway.jsonpath.Configuration;
import com.jayway.jsonpath.JsonPath;
import com.jayway.jsonpath.spi.json.JacksonJsonNodeJsonProvider;
import com.jayway.jsonpath.spi.mapper.JacksonMappingProvider;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageImpl;
import org.springframework.data.domain.Pageable;

public class DomainService
{
	private static final String ID_PROPERTY = "_id";

	private static final String AND = "$and";

	private static final ObjectMapper QUERY_MAPPER = new ObjectMapper()
			.configure(JsonParser.Feature.ALLOW_SINGLE_QUOTES, true)
			.configure(JsonParser.Feature.ALLOW_UNQUOTED_FIELD_NAMES, true);

	private static final Configuration JSON_PATH = Configuration.builder()
			.jsonProvider(new JacksonJsonNodeJsonProvider())
			.mappingProvider(new JacksonMappingProvider())
			.build();

	private final String path;

	private final Map<String, JsonNode> documents = new LinkedHashMap<>();

	private final List<Object> handlers = new ArrayList<>();

	public DomainService(String path)
	{
		this.path = path;
	}

	public void addHandler(Object handler)
	{
		handlers.add(handler);
	}

	public String getPath()
	{
		return path;
	}

	public String getIdProperty()
	{
		return ID_PROPERTY;
	}

	public synchronized JsonNode getById(String id, String propertyNames)
	{
		return documents.get(id);
	}

	public synchronized Page<JsonNode> getPage(Pageable pageable, Filter filter)
	{
		List<JsonNode> found = find(filter);
		if (pageable == null) {
			return new PageImpl<>(found);
		}
		int from = (int) Math.min(pageable.getOffset(), found.size());
		int to = Math.min(from + pageable.getPageSize(), found.size());
		return new PageImpl<>(found.subList(from, to), pageable, found.size());
	}

	public JsonNode create(JsonNode document)
	{
		JsonNode stored = document;
		for (Object handler : handlers) {
			if (handler instanceof OnBeforeCreate) {
				stored = ((OnBeforeCreate) handler).onBeforeCreate(stored);
			}
		}
		if (!stored.hasNonNull(ID_PROPERTY)) {
			((ObjectNode) stored).put(ID_PROPERTY, UUID.randomUUID().toString());
		}
		boolean replaced;
		synchronized (this) {
			replaced = documents.put(stored.get(ID_PROPERTY).asText(), stored) != null;
		}
		for (Object handler : handlers) {
			if (!replaced && handler instanceof OnAfterCreate) {
				((OnAfterCreate) handler).onAfterCreate(stored);
			}
			if (replaced && handler instanceof OnAfterUpdate) {
				((OnAfterUpdate) handler).onAfterUpdate(stored);
			}
		}
		for (Object handler : handlers) {
			if (handler instanceof OnEntryAdded) {
				((OnEntryAdded) handler).onEntryAdded(stored);
			}
		}
		return stored;
	}

	public synchronized void delete(String id)
	{
		documents.remove(id);
	}

	public JsonNode executeAction(String id, String action, JsonNode payload)
	{
		System.out.println("action " + path + " " + id + " " + action + " " + payload);
		return payload;
	}

	private List<JsonNode> find(Filter filter)
	{
		if (filter != null && filter.getJsonPathQuery() != null) {
			ArrayNode all = QUERY_MAPPER.createArrayNode().addAll(documents.values());
			ArrayNode found = JsonPath.using(JSON_PATH).parse(all).read(filter.getJsonPathQuery());
			List<JsonNode> result = new ArrayList<>();
			found.forEach(result::add);
			return result;
		}
		JsonNode query = parseQuery(filter == null ? null : filter.getQuery());
		List<JsonNode> result = new ArrayList<>();
		for (JsonNode document : documents.values()) {
			if (matches(document, query)) {
				result.add(document);
			}
		}
		return result;
	}

	private static JsonNode parseQuery(String query)
	{
		try {
			return query == null || query.isBlank() ? QUERY_MAPPER.createObjectNode() : QUERY_MAPPER.readTree(query);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	private static boolean matches(JsonNode document, JsonNode query)
	{
		for (Map.Entry<String, JsonNode> condition : (Iterable<Map.Entry<String, JsonNode>>) query::fields) {
			if (AND.equals(condition.getKey())) {
				for (JsonNode part : condition.getValue()) {
					if (!matches(document, part)) {
						return false;
					}
				}
			} else if (!condition.getValue().equals(document.at("/" + condition.getKey().replace('.', '/')))) {
				return false;
			}
		}
		return true;
	}
}
