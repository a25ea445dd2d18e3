/*
 * Gives read-only access to the deployment cached under the DEPLOYMENT key. find returns the
 * cached object itself, not a copy, and only when the policy caches, while save always throws.
 */
package com.quanora.devicecomm.entity;

import com.quanora.aurora.entity.Deployments;
import com.quanora.devicecomm.DeviceContext;
import com.quanora.devicecomm.entity.DeviceEntityManager.Entities;

import org.apache.log4j.Logger;

/**
 * Facade for Deployments entity.
 * 
 *
 */
public class DeploymentsFacade extends AbstractFacade
{

	private static Logger log = Logger.getLogger(DeploymentsFacade.class);

	public DeploymentsFacade(DeviceContext ctx)
	{
		super(ctx);
	}

	public Deployments find()
	{
		DeviceEntityManager mgr = getDeviceContext().getEntityManager();
		Entities entityKey = Entities.DEPLOYMENT;
		Deployments deployment = null;

		// Under DEVICE_ONLY nothing is read from the device here, so the result is null.
		if (isCaching())
		{
			// check to see if deployment is cached
			deployment = (Deployments) mgr.getEntity(entityKey);
			if (deployment != null)
			{
				log.debug("Found deployment in cache");
			}
		}

		return deployment;
	}

	public void save(Deployments deployment)
	{
		throw new UnsupportedOperationException("Can't save deployment");
	}

}
