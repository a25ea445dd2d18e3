/*
 * Answers user lookups from one static user shared by every instance. Lookups by id or username
 * return it only on an equal match, lookups by reset or activation code return null, and save
 * throws.
 */
package com.quanora.devicecomm.entity;

import com.quanora.aurora.entity.Users;

/**
 * UsersFacade provides a minimal user implementation, holding a single
 * user entity without any authentication.
 * 
 *
 */
public class UsersFacade extends com.quanora.aurora.entity.manager.UsersFacade
{

	/**
	 * Null until setUserSingleton is called, and in that state every lookup returns null.
	 */
	private static Users userSingleton;

	public static Users getUserSingleton()
	{
		return userSingleton;
	}

	public static void setUserSingleton(Users user)
	{
		UsersFacade.userSingleton = user;
	}

	public Users findById(Integer id)
	{
		if (userSingleton != null && userSingleton.getId().equals(id))
		{
			return userSingleton;
		}
		else
		{
			return null;
		}
	}

	public Users findByUserName(String userName)
	{
		if (userSingleton != null && userSingleton.getUsername().equals(userName))
		{
			return userSingleton;
		}
		else
		{
			return null;
		}
	}

	public Users findByResetCode(String passwordResetCode)
	{
		return null;
	}

	public Users findByActivationCode(String activationCode)
	{
		return null;
	}

	public Users save(Users user)
	{
		throw new UnsupportedOperationException();
	}

}
