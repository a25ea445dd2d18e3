/*
 * Holds the device context and cache policy that the entity facades share. Subclasses call
 * isCaching and isDirect to decide whether a lookup or a save touches the entity manager's
 * in-memory tables, the device, or both.
 */
package com.quanora.devicecomm.entity;

import com.quanora.devicecomm.DeviceContext;
import com.quanora.devicecomm.entity.DeviceEntityManager.CachePolicy;

import org.apache.log4j.Logger;

public class AbstractFacade
{

	private static Logger log = Logger.getLogger(AbstractFacade.class);

	private DeviceContext deviceCtx;

	private CachePolicy cachePolicy;

	/**
	 * Leaves the device context null, so setDeviceContext must run before any subclass method that
	 * reads the entity manager.
	 */
	AbstractFacade()
	{
		this.cachePolicy = CachePolicy.CACHE_AND_DEVICE;
	}

	AbstractFacade(DeviceContext ctx)
	{
		this.deviceCtx = ctx;
		this.cachePolicy = CachePolicy.CACHE_AND_DEVICE;
	}

	public CachePolicy getCachePolicy()
	{
		return this.cachePolicy;
	}

	public void setCachePolicy(CachePolicy policy)
	{
		this.cachePolicy = policy;
	}

	/**
	 * True for CACHE_ONLY and CACHE_AND_DEVICE, while isDirect covers DEVICE_ONLY and
	 * CACHE_AND_DEVICE, so the default policy makes both true.
	 */
	public boolean isCaching()
	{
		return this.cachePolicy == CachePolicy.CACHE_AND_DEVICE
				|| this.cachePolicy == CachePolicy.CACHE_ONLY;
	}

	public boolean isDirect()
	{
		return this.cachePolicy == CachePolicy.CACHE_AND_DEVICE
				|| this.cachePolicy == CachePolicy.DEVICE_ONLY;
	}

	public DeviceContext getDeviceContext()
	{
		return deviceCtx;
	}

	public void setDeviceContext(DeviceContext ctx)
	{
		this.deviceCtx = ctx;
	}

}
