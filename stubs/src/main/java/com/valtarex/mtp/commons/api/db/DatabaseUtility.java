// Stand-in for the MTP platform: data service helpers.
package com.valtarex.mtp.commons.api.db;

import com.valtarex.mtp.core.generic.data.repository.Filter;
import com.valtarex.mtp.core.generic.service.DomainService;
import com.valtarex.mtp.core.generic.service.DomainServiceFactory;
import com.fasterxml.jackson.databind.JsonNode;

import java.util.List;

import org.springframework.data.domain.PageRequest;

public class DatabaseUtility
{
	private DatabaseUtility()
	{
	}

	public static String getFirstItemIdOnServiceByFilter(Filter filter, String servicePath, DomainServiceFactory factory)
	{
		DomainService service = factory.get(servicePath);
		List<JsonNode> content = service.getPage(PageRequest.of(0, 1), filter).getContent();
		return content.isEmpty() ? null : content.get(0).path(service.getIdProperty()).asText();
	}
}
