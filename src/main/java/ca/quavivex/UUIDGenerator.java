package ca.quavivex;

import java.util.UUID;

/**
 * Gives a new unique id on each call.
 */
public class UUIDGenerator
{
	public static String getUUID()
	{
		return UUID.randomUUID().toString();
	}
}
