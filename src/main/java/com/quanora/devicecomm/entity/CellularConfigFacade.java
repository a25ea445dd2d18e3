/*
 * Reads and writes the cellular configuration kept under the CELL_XFACE key of the context's
 * entity manager. find only consults the cache and returns a copy, so a DEVICE_ONLY policy always
 * yields null. save first writes through CellularConfigSetupTask when the policy is direct, then
 * stores the object in the cache, so a failed device write throws before the cache changes.
 */
package com.quanora.devicecomm.entity;

import com.quanora.devicecomm.DeviceContext;
import com.quanora.devicecomm.device.CellularConfig;
import com.quanora.devicecomm.entity.DeviceEntityManager.Entities;
import com.quanora.devicecomm.task.CellularConfigSetupTask;

import org.apache.log4j.Logger;

/**
 * Facade for CellularConfig entity.
 * 
 *
 */
public class CellularConfigFacade extends AbstractFacade
{

	private static Logger log = Logger.getLogger(CellularConfigFacade.class);

	public CellularConfigFacade(DeviceContext ctx)
	{
		super(ctx);
	}

	public CellularConfig find()
	{
		DeviceEntityManager mgr = getDeviceContext().getEntityManager();
		Entities entityKey = Entities.CELL_XFACE;
		CellularConfig rv = null;

		if (isCaching())
		{
			// check to see if cell config is cached
			CellularConfig cellConfig = (CellularConfig) mgr.getEntity(entityKey);
			if (cellConfig != null)
			{
				log.debug("Found CellularConfig in cache");
				// clone the config to avoid stomping on device state info
				rv =  new CellularConfig(cellConfig);
			}
		}

		return rv;
	}

	public void save(CellularConfig cellConfig)
	{
		DeviceEntityManager mgr = getDeviceContext().getEntityManager();
		Entities entityKey = Entities.CELL_XFACE;

		if (isDirect())
		{
			log.debug("Writing CellConfig to device: " + cellConfig);
			mgr.getAccessory(entityKey);
			try
			{
				CellularConfigSetupTask task = new CellularConfigSetupTask(getDeviceContext());
				task.writeConfig(cellConfig);
			}
			catch (Exception e)
			{
				throw new RuntimeException("Exception saving Cellular Config info", e);
			}
		}

		if (isCaching())
		{
			log.debug("Updating CellConfig in cache: " + cellConfig);
			// Stores the caller's instance itself rather than a copy, so later changes the caller
			// makes to it show in the cache, even though find hands out copies.
			mgr.setEntity(entityKey, cellConfig);
		}
	}
}
