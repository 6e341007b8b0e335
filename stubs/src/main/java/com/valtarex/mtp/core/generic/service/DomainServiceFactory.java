// Stand-in for the MTP platform: gives the in-memory data service of each path, made on first use.
package com.valtarex.mtp.core.generic.service;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class DomainServiceFactory
{
	private final Map<String, DomainService> services = new ConcurrentHashMap<>();

	public DomainService get(String path)
	{
		return services.computeIfAbsent(path, DomainService::new);
	}
}
