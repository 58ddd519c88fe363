/*
 * Stand-in for the class of the same name in the IBM MQ classes for Java, which cannot be had here:
 * only the members that AnyQmgrInputNode calls, talking to StandInQueueManager.
 */
package com.ibm.mq;

public class MQPutMessageOptions
{
	public int options = 0;
	/** The queue whose context the put passes on; the stand-in keeps no context. */
	public MQQueue contextReference = null;
}
