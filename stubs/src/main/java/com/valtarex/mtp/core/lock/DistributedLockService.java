// Stand-in for the MTP platform: an in-process lock per key in place of the cluster-wide one.
package com.valtarex.mtp.core.lock;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

public class DistributedLockService
{
	private final Map<String, Semaphore> locks = new ConcurrentHashMap<>();

	public boolean tryLock(String key, long time, TimeUnit unit)
	{
		try {
			return locks.computeIfAbsent(key, k -> new Semaphore(1)).tryAcquire(time, unit);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			return false;
		}
	}

	public void unlock(String key)
	{
		locks.get(key).release();
	}
}
