/*
 * STAND-IN, not the IBM MQ client (see README): options of a get from the local queue manager.
 */
package com.ibm.mq;

public class MQGetMessageOptions
{
	public int options;
	// milliseconds, or MQC.MQWI_UNLIMITED; used with MQC.MQGMO_WAIT
	public int waitInterval;
	public int matchOptions;
}
