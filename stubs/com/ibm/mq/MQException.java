/*
 * STAND-IN, not the IBM MQ client (see README): the error of the local queue manager, with its
 * reason code.
 */
package com.ibm.mq;

public class MQException extends Exception
{
	public static final int MQRC_NO_MSG_AVAILABLE = 2033;
	public static final int MQRC_OPTIONS_ERROR = 2046;
	public static final int MQRC_Q_MGR_NOT_AVAILABLE = 2059;
	public static final int MQRC_TRUNCATED_MSG_ACCEPTED = 2079;
	public static final int MQRC_UNKNOWN_OBJECT_NAME = 2085;
	public static final int MQRC_RESOURCE_PROBLEM = 2102;

	public int reasonCode;

	public MQException( int reasonCode )
	{
		super( "MQ reason code " + reasonCode );
		this.reasonCode = reasonCode;
	}
}
