/*
 * STAND-IN, not the IBM MQ client (see README): the header fields of a message of the local
 * queue manager. They are stored one to a line at the top of the message file.
 */
package com.ibm.mq;

public class MQMD
{
	public byte[] messageId = MQC.MQMI_NONE;
	public byte[] correlationId = MQC.MQMI_NONE;
	public String replyToQueueName = "";
	public String replyToQueueManagerName = "";
	public String userId = "";
	public int messageType = MQC.MQMT_DATAGRAM;
	public String format = "";
	public int characterSet = 1208;
	public int persistence = 0;
}
