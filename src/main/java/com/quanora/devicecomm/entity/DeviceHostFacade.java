/*
 * Reads and writes the host configuration kept under the DEVICE_HOST key. find only checks the
 * cache and hands back a copy, so edits to the result do not reach the cached object until save.
 * save writes through DeviceHostSetupTask first when the policy is direct, then caches the
 * caller's instance, so a failed device write throws before the cache changes.
 */
package com.quanora.devicecomm.entity;

import com.quanora.devicecomm.DeviceContext;
import com.quanora.devicecomm.device.HostConfig;
import com.quanora.devicecomm.entity.DeviceEntityManager.Entities;
import com.quanora.devicecomm.task.DeviceHostSetupTask;

import org.apache.log4j.Logger;

/**
 * Facade for HostConfig entity.
 * 
 *
 */
public class DeviceHostFacade extends AbstractFacade
{

	private static Logger log = Logger.getLogger(DeviceHostFacade.class);


	public DeviceHostFacade(DeviceContext ctx)
	{
		super(ctx);
	}

	public HostConfig find()
	{
		DeviceEntityManager mgr = getDeviceContext().getEntityManager();
		Entities entityKey = Entities.DEVICE_HOST;
		HostConfig rv = null;

		if (isCaching())
		{
			// check to see if host config is cached
			HostConfig deviceHost = (HostConfig)mgr.getEntity(entityKey);
			if (deviceHost != null)
			{
				log.debug("Found device host (HostConfig) in cache");
				// clone the config to avoid stomping on device state info
				rv = new HostConfig(deviceHost);
			}
		}

		return rv;
	}

	public void save(HostConfig deviceHost)
	{
		DeviceEntityManager mgr = getDeviceContext().getEntityManager();
		Entities entityKey = Entities.DEVICE_HOST;

		// Under CACHE_ONLY the device is skipped entirely and only the cache is updated, so the
		// two can diverge until a direct save.
		if (isDirect())
		{
			log.debug("Writing HostConfig to device: " + deviceHost);

			// result is unused
			mgr.getAccessory(entityKey);
			
			// write to device
			try
			{
				DeviceHostSetupTask task = new DeviceHostSetupTask(getDeviceContext());
				task.writeConfig(deviceHost);
			}
			catch (Exception e)
			{
				throw new RuntimeException("Exception saving Device Host info", e);
			}
		}

		if (isCaching())
		{
			log.debug("Updating HostConfig in cache: " + deviceHost);
			mgr.setEntity(entityKey, deviceHost);
		}
	}
}
