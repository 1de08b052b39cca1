/*
 * STAND-IN, not the IBM MQ client (see README): options of a put to the local queue manager.
 */
package com.ibm.mq;

public class MQPutMessageOptions
{
	public int options;
	public String resolvedQueueName;
	public String resolvedQueueManagerName;
}
