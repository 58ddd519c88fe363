package com.ibm.Shra.Xternal.Plugins;

/********************************************************************************************************************
*																													*
* The properties of AnyQmgrInputNode, held in static fields and so shared by every instance of the node:
* the node's setters write them, MQOps and QueueOps read them.
*																													*
********************************************************************************************************************/
public class NodeAttributes
{
	/** Queue manager to connect to; null until set, then the broker's own */
	public static String queueManager = null;
	/** Host of the queue manager's listener; null leaves MQEnvironment.hostname as it is */
	public static String hostName = null;
	/** Port of the queue manager's listener; -1 leaves MQEnvironment.port as it is */
	public static int port = -1;
	/** Client channel; null leaves MQEnvironment.channel as it is */
	public static String channel = null;
	/** Comma-separated list of the queues to read */
	public static String queues = "";
	/** Message domain of the created messages */
	public static String domain = "BLOB";
	/** Message set, type and format, required when the domain is MRM */
	public static String messageSet = null;
	public static String messageType = null;
	public static String messageFormat = null;
	/** Yes, No or Automatic: gets and puts under syncpoint, outside it, or under it when persistent */
	public static String transaction = "Yes";
	/** 0 NONE, 1 ERROR, 2 INFO, 3 DEBUG */
	public static int logLevel = 1;
}
