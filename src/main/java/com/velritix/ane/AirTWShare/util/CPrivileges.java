/*
 * Treats an int as a set of privilege flag bits, testing, setting and clearing them with bitwise
 * operations.
 */
package com.velritix.ane.AirTWShare.util;

public class CPrivileges
{
	public CPrivileges()
	{}
	
	public static int REQUEST		= 0x01;
	public static int POST			= 0x01 << 1;
	public static int UPGRADE		= 0x01 << 2;
	
	public static boolean hasPrivilege(int data, int privilege)
	{
		// True only if every bit of privilege is set in data.
		return (data & privilege) == privilege;
	}
	
	public static int addPrivilege(int data, int privilege)
	{
		return data |= privilege;
	}
	
	public static int removePrivilege(int data, int privilege)
	{
		// Clears just the given bits; e.g. data 0b111 with POST (0b010) gives 0b101.
		return ~privilege & data;
	}
}
