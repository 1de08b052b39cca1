/*
 * STAND-IN, not the IBM MQ client (see README): a connection pool token, which the local queue
 * manager does not need.
 */
package com.ibm.mq;

public class MQPoolToken
{
}
