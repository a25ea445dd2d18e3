package com.quanora.devicecomm.entity;

import java.util.EnumMap;
import java.util.Map;

/**
 * Device entity manager.  This is used to cache entities read from the device.
 * 
 *
 */
public class DeviceEntityManager
{
	public enum CachePolicy
	{
		/** Entities come from cache only. Updates go to cache only */
		CACHE_ONLY,

		/** Entities come from device only. Updates go to device only */
		DEVICE_ONLY,

		/** Entities first search cache, and then device. Updates go to both */
		CACHE_AND_DEVICE
	}

	/**
	 * Keys for both tables. Each key has one entity slot and one accessory slot, so setting a key
	 * replaces the earlier object.
	 */
	public enum Entities
	{
		ETHERNET_XFACE,
		WIFI_XFACE,
		CELL_XFACE,
		DEVICE,
		DEPLOYMENT,
		DEVICE_HOST,
		USER,
		LOCAL_OFFLOAD
	}
	
	// container for cached entities, keyed by entity type.
	private Map entityTable = new EnumMap<Entities, Object>(Entities.class);

	// container for accessory records associated with the cached entities.
	private Map accessoryTable = new EnumMap<Entities, Object>(Entities.class);

	/**
	 * Returns null for a key never set. EnumMap rejects a null key with NullPointerException.
	 */
	public Object getEntity(Entities key)
	{
		return this.entityTable.get(key);
	}

	public void setEntity(Entities key, Object obj)
	{
		this.entityTable.put(key, obj);
	}

	/**
	 * Accessory records hold extra per-entity data, such as the Ethernet setup records. Values are
	 * untyped, so readers cast.
	 */
	public Object getAccessory(Entities key)
	{
		return this.accessoryTable.get(key);
	}

	public void setAccessory(Entities key, Object obj)
	{
		this.accessoryTable.put(key, obj);
	}


}
