/*
 * Reads the device record and its device state, both stored under the DEVICE key of the entity
 * manager: the record in the entity table and the state in the accessory table. Both lookups
 * return the cached instance itself and return null when the policy excludes caching, and save
 * always throws.
 */
package com.quanora.devicecomm.entity;

import com.quanora.aurora.entity.Devices;
import com.quanora.devicecomm.DeviceContext;
import com.quanora.devicecomm.device.DeviceState;
import com.quanora.devicecomm.entity.DeviceEntityManager.Entities;

import org.apache.log4j.Logger;

/**
 * Facade for Devices entity.
 * 
 *
 */
public class DeviceFacade extends AbstractFacade
{

	private static Logger log = Logger.getLogger(DeviceFacade.class);


	public DeviceFacade(DeviceContext ctx)
	{
		super(ctx);
	}
	
	public Devices find()
	{
		DeviceEntityManager mgr = getDeviceContext().getEntityManager();
		Entities entityKey = Entities.DEVICE;
		Devices device = null;

		if (isCaching())
		{
			// check to see if device is cached
			device = (Devices)mgr.getEntity(entityKey);
			if (device != null)
			{
				log.debug("Found device in cache");
			}
		}

		return device;
	}

	public DeviceState findAccessory()
	{
		DeviceEntityManager mgr = getDeviceContext().getEntityManager();
		Entities entityKey = Entities.DEVICE;
		DeviceState deviceState = null;

		// Device state is held as the accessory of the DEVICE entry, so it is present only after
		// some caller has stored it there with setAccessory.
		if (isCaching())
		{
			// check to see if device state is cached
			deviceState = (DeviceState)mgr.getAccessory(entityKey);
			if (deviceState != null)
			{
				log.debug("Found deviceState in cache");
			}
		}

		return deviceState;
	}
	public void save(Devices device)
	{
		throw new UnsupportedOperationException("Can't save device");
	}
}
