/*
 * STAND-IN, not the IBM MQ client: the constants of the local file-based queue manager in
 * stubs/com/ibm/mq (see README). Only the names the project uses are here.
 */
package com.ibm.mq;

public interface MQC
{
	int MQOO_INPUT_AS_Q_DEF = 1;
	int MQOO_INPUT_EXCLUSIVE = 4;
	int MQOO_BROWSE = 8;
	int MQOO_OUTPUT = 16;
	int MQOO_INQUIRE = 32;
	int MQOO_SET_IDENTITY_CONTEXT = 1024;
	int MQOO_ALTERNATE_USER_AUTHORITY = 4096;

	int MQPMO_SYNCPOINT = 2;
	int MQPMO_SET_IDENTITY_CONTEXT = 1024;

	int MQGMO_WAIT = 1;
	int MQGMO_SYNCPOINT = 2;
	int MQMO_MATCH_CORREL_ID = 2;
	int MQWI_UNLIMITED = -1;

	int MQMT_REQUEST = 1;
	int MQMT_REPLY = 2;
	int MQMT_DATAGRAM = 8;
	int MQPER_PERSISTENT = 1;
	String MQFMT_STRING = "MQSTR";
	byte[] MQMI_NONE = new byte[ 24 ];

	String TRANSPORT_PROPERTY = "transport";
	String TRANSPORT_MQSERIES = "MQSeries";
}
