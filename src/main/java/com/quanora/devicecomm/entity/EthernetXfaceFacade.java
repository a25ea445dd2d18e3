package com.quanora.devicecomm.entity;

import com.quanora.devicecomm.DeviceContext;
import com.quanora.devicecomm.device.EthernetConfig;
import com.quanora.devicecomm.entity.DeviceEntityManager.Entities;
import com.quanora.devicecomm.task.xpicosetup.LantronixSetupRecord;
import com.quanora.devicecomm.task.xpicosetup.XpicoSetupTask;

import org.apache.log4j.Logger;

/**
 * Facade for EthernetConfig entity.
 * 
 *
 */
public class EthernetXfaceFacade extends AbstractFacade
{

	private static Logger log = Logger.getLogger(EthernetXfaceFacade.class);


	public EthernetXfaceFacade(DeviceContext ctx)
	{
		super(ctx);
	}
	/**
	 * Unlike the other facades, this falls back to the device on a cache miss. With CACHE_ONLY a
	 * miss returns null, and with DEVICE_ONLY the device is read on every call. The result is
	 * always a copy or null.
	 */
	public EthernetConfig find()
	{
		DeviceEntityManager mgr = getDeviceContext().getEntityManager();
		Entities entityKey = Entities.ETHERNET_XFACE;
		EthernetConfig xface = null;

		// check to see if ethernet config is cached
		if (isCaching())
		{
			xface = (EthernetConfig)mgr.getEntity(entityKey);
			if (xface != null)
			{
				log.debug("Found Ethernet config in cache: " + xface);
			}
		}


		// Reached on a cache miss, or every time when caching is off.
		if (xface == null && isDirect())
		{
			log.debug("Reading Ethernet config from device");
			// read xface info off device
			XpicoSetupTask task = new XpicoSetupTask(getDeviceContext());
			xface = readFromDevice(task);
			if (xface != null)
			{
				LantronixSetupRecord[] setupRecords = task.getSetupRecords();
				// Setup records are kept even under DEVICE_ONLY, so a later save can reuse them.
				mgr.setAccessory(entityKey, setupRecords);
				if (isCaching())
				{
					log.debug("Updating Ethernet config in cache: " + xface);
					mgr.setEntity(entityKey, xface);
				}
			}
		}

		// return a copy so that we don't stomp on the internal state
		if (xface != null)
		{
			// The copy keeps callers from changing the cached object or the one just read.
			EthernetConfig copy = new EthernetConfig(xface);
			log.debug("Created editable copy: " + copy);
			return copy;
		}

		return xface;
	}

	/**
	 * Save the given data to the remote device and save it locally in the xface cache.
	 *
	 * @param xface
	 */
	public void save(EthernetConfig xface)
	{
		DeviceEntityManager mgr = getDeviceContext().getEntityManager();
		Entities entityKey = Entities.ETHERNET_XFACE;

		if (isDirect())
		{
			log.debug("Writing Ethernet config to device: " + xface);
			// These are the records stored by an earlier find or save, or null if neither has run
			// yet.
			XpicoSetupTask task = new XpicoSetupTask(getDeviceContext(),
					(LantronixSetupRecord[])mgr.getAccessory(entityKey));

			// Throws RuntimeException on failure, so neither the accessory records nor the cache
			// are updated.
			writeToDevice(task, xface);

			// Save off the setup records so we can glean necessary
			// device dependent information that was queried and set
			// from the setup records. This information isn't exposed
			// in the ethernet configuration.
			LantronixSetupRecord[] setupRecords = task.getSetupRecords();
			mgr.setAccessory(entityKey, setupRecords);
		}

		if (isCaching())
		{
			log.debug("Updating Ethernet config in cache: " + xface);
			// Stores the caller's object itself; find hands out a copy on the way back.
			mgr.setEntity(entityKey, xface);
		}
	}
	
	/**
	 * Either returns a non-null config or throws. endSetup is called on both the success and
	 * failure paths so the session can be opened again.
	 */
	private EthernetConfig readFromDevice(XpicoSetupTask xpicoTask)
	{
		EthernetConfig eth = null;

		try
		{
			log.info("Reading Ethernet config via XpicoSetupTask");
			if (xpicoTask.startSetup())
			{
				eth = new EthernetConfig();
				xpicoTask.readEthernetConfig(eth);
				xpicoTask.endSetup();
			}
			else
			{
				// Thrown inside the try, so a refused start also goes through the endSetup cleanup
				// below.
				throw new RuntimeException("Cannot start XpicoSetupTask");
			}
		}
		catch (Exception e)
		{
			log.error("Exception retrieving Ethernet info", e);
			// Attempt to close the XPico object cleanly so
			// the task can run again.
			if (xpicoTask != null)
			{
				try
				{
					xpicoTask.endSetup();
				}
				catch (Exception ex)
				{
					log.error("Exception ending xPico session", ex);
				}
			}
			// Only the log keeps the underlying exception; the one thrown has no cause.
			throw new RuntimeException("Can't retrieve Ethernet info.");
		}
		
		return eth;
	}

	private void writeToDevice(XpicoSetupTask xpicoTask, EthernetConfig eth)
	{
		// Checked only when assertions are enabled with -ea.
		assert (eth != null);
		try
		{
			log.info("Writing Ethernet config via XpicoSetupTask: " + eth);
			if (xpicoTask.startSetup())
			{
				xpicoTask.writeEthernetConfig(eth);
				xpicoTask.endSetup();
			}
			else
			{
				// Thrown inside the try, so a refused start also goes through the endSetup cleanup
				// below.
				throw new RuntimeException("Cannot start XpicoSetupTask");
			}
		}
		catch (Exception e)
		{
			log.error("Exception saving Ethernet info", e);
			// Make an attempt to close the xpico connection
			// so the task can run again.
			if (xpicoTask != null)
			{
				try
				{
					xpicoTask.endSetup();
				}
				catch (Exception ex)
				{
					log.error("Exception ending xPico session", ex);
				}
			}
			throw new RuntimeException("Can't save Ethernet info.");
		}
	}
}
