/*
 * Stand-in for the class of the same name in the IBM MQ classes for Java, which cannot be had here:
 * only the members that AnyQmgrInputNode calls, talking to StandInQueueManager.
 */
package com.ibm.mq;

import java.util.Hashtable;

public class MQEnvironment
{
	/** Host of the queue manager's listener; null: this machine. */
	public static String hostname = null;
	public static int port = 1414;
	public static String channel = null;
	public static Hashtable<String, Object> properties = new Hashtable<String, Object>();
}
