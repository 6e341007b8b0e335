/*
 * Collects every entity a domain service returns for a filter by requesting pages of 100 in order,
 * starting at page 0 and stopping at the total page count reported by the first page.
 */
package com.valtarex.mtp.plugin.datapoint.common;

import com.valtarex.mtp.core.generic.data.repository.Filter;
import com.valtarex.mtp.core.generic.service.DomainService;
import com.fasterxml.jackson.databind.JsonNode;

import java.util.ArrayList;
import java.util.List;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;

public class DomainServiceUtils
{
	private static final int FETCH_PAGE_SIZE = 100;

	private DomainServiceUtils()
	{
	}

	public static List<JsonNode> getAllEntities(DomainService service, Filter filter)
	{
		List<JsonNode> objects = new ArrayList<>();

		// First page
		Page<JsonNode> page = service.getPage(new PageRequest(0, FETCH_PAGE_SIZE), filter);
		objects.addAll(page.getContent());

		// Subsequent Pages
		for (int i = 1; i < page.getTotalPages(); i++) {
			Page<JsonNode> dpPage = service.getPage(new PageRequest(i, FETCH_PAGE_SIZE), filter);
			objects.addAll(dpPage.getContent());
		}

		return objects;
	}
}
