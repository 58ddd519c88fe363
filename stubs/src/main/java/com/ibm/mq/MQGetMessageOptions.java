/*
 * Stand-in for the class of the same name in the IBM MQ classes for Java, which cannot be had here:
 * only the members that AnyQmgrInputNode calls, talking to StandInQueueManager.
 */
package com.ibm.mq;

public class MQGetMessageOptions
{
	public int options = MQC.MQGMO_NO_WAIT;
}
