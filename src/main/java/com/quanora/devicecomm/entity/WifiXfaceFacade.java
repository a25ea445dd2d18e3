/*
 * Reads and writes the Wi-Fi configuration kept under the WIFI_XFACE key. find only looks in the
 * cache and returns a copy, or null when caching is off or nothing is stored. save writes through
 * WifiSetupTask when the policy is direct, then stores the object when caching, so a failed device
 * write throws before the cache is touched.
 */
package com.quanora.devicecomm.entity;

import com.quanora.devicecomm.DeviceContext;
import com.quanora.devicecomm.device.WifiConfig;
import com.quanora.devicecomm.entity.DeviceEntityManager.Entities;
import com.quanora.devicecomm.task.WifiSetupTask;

import org.apache.log4j.Logger;

/**
 * Facade for WifiConfig entity.
 * 
 *
 */
public class WifiXfaceFacade extends AbstractFacade
{

	private static Logger log = Logger.getLogger(WifiXfaceFacade.class);

	public WifiXfaceFacade(DeviceContext ctx)
	{
		super(ctx);
	}

	public WifiConfig find()
	{
		DeviceEntityManager mgr = getDeviceContext().getEntityManager();
		Entities entityKey = Entities.WIFI_XFACE;
		WifiConfig rv = null;

		if (isCaching())
		{
			// check to see if wifi config is cached
			WifiConfig xface = (WifiConfig) mgr.getEntity(entityKey);
			if (xface != null)
			{
				log.debug("Found Wifi config in cache");
				// clone the config to avoid stomping on device state info
				rv = new WifiConfig(xface);
			}
		}

		return rv;
	}

	public void save(WifiConfig xface)
	{
		DeviceEntityManager mgr = getDeviceContext().getEntityManager();
		Entities entityKey = Entities.WIFI_XFACE;

		if (isDirect())
		{
			log.debug("Writing Wifi config to device");
			try
			{
				WifiSetupTask task = new WifiSetupTask(getDeviceContext());
				task.writeConfig(xface);
			}
			catch (Exception e)
			{
				throw new RuntimeException("Exception saving Wifi info", e);
			}
		}

		if (isCaching())
		{
			// Stores the instance the caller passed, so later changes by the caller show in the
			// cache, although find returns copies.
			mgr.setEntity(entityKey, xface);
		}

	}

}
