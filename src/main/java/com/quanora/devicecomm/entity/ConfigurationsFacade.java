/*
 * Overrides the aurora configurations facade with fixed answers that need no database. Lookups by
 * id or deployment and save return null, and getLastEOFCount returns 0. Every update, delete,
 * defaults and map-saving call throws UnsupportedOperationException.
 */
package com.quanora.devicecomm.entity;

import com.quanora.aurora.entity.Configurations;
import com.quanora.aurora.entity.Deployments;
import com.quanora.aurora.entity.Products;

import java.util.HashMap;
import java.util.List;

public class ConfigurationsFacade extends com.quanora.aurora.entity.manager.ConfigurationsFacade
{
	/** The default user id to use */
	public static final int DEFAULT_USER_ID = 1;

	public Configurations findById(Integer id)
	{
		return null;
	}

	public List<Configurations> findByDeploymentId(Integer deploymentId)
	{
		return null;
	}

	public Configurations findActiveByDeployment(Integer deploymentId, Integer configTypeId)
	{
		// Builds a fresh, unsaved Configurations whose value is the string "0" for any deployment
		// and type, so callers that parse the value get zero instead of a null entity.
		Configurations config = new Configurations();
		config.setValue("0");
		return config;
	}

	public int getLastEOFCount(Integer eofConfTypeId, Integer deploymentId)
	{
		return 0;
	}

	public void updateReadoutConfig(Deployments deployment)
	{
		throw new UnsupportedOperationException();
	}

	public void updateLaunchConfig(String serialNumber, boolean isLaunched, boolean needsRelaunch,
			boolean sensorsHaveChanged, int lastLaunchCount)
	{
		throw new UnsupportedOperationException();
	}

	public Configurations save(Configurations configuration)
	{
		return null;
	}

	public void delete(Configurations configuration)
	{
		throw new UnsupportedOperationException();
	}

	public void setDefaultsForNewDevice(int deploymentId, Products product)
	{
		throw new UnsupportedOperationException();
	}

	public void saveConfigurationMap(List<Configurations> dbConfigList, HashMap<Integer, String> configMap, Deployments deployment) throws Exception
	{
		throw new UnsupportedOperationException();
	}
}
