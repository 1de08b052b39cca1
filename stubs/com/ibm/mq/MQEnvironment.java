/*
 * STAND-IN, not the IBM MQ client (see README). The connection settings are kept but choose
 * nothing: every queue manager of the stand-in is a local folder.
 */
package com.ibm.mq;

import java.util.Hashtable;

public class MQEnvironment
{
	public static String hostname;
	public static int port;
	public static String channel;
	public static Hashtable<Object, Object> properties = new Hashtable<Object, Object>();

	public static MQPoolToken addConnectionPoolToken()
	{
		return new MQPoolToken();
	}

	public static void removeConnectionPoolToken( MQPoolToken token )
	{
	}
}
