/*
 * Overrides the aurora firmware versions facade with fixed answers. Single lookups return null,
 * list lookups return an empty list, and save throws UnsupportedOperationException.
 */
package com.quanora.devicecomm.entity;

import com.quanora.aurora.entity.FirmwareVersions;
import com.quanora.aurora.entity.OnsetEntityEnums;

import java.util.Collections;
import java.util.List;

public class FirmwareVersionsFacade extends com.quanora.aurora.entity.manager.FirmwareVersionsFacade
{

	public FirmwareVersions findById(Integer id)
	{
		return null;
	}

	public List<FirmwareVersions> findAllByProductModule(Integer productId, Integer moduleId)
	{
		// Collections.emptyList is immutable, so callers that add to the result get
		// UnsupportedOperationException.
		return Collections.emptyList();
	}

	public List<FirmwareVersions> findAllByProduct(Integer productId)
	{
		return Collections.emptyList();
	}

	public FirmwareVersions getFirmwareConfiguation(OnsetEntityEnums.COMM_MODULE cm, String fwVersion)
	{
		return null;
	}

	public FirmwareVersions save(FirmwareVersions firmwareVersion)
	{
		throw new UnsupportedOperationException();
	}
}
