package com.ibm.Shra.Xternal.Plugins;

/********************************************************************************************************************
*																													*
* The properties of one AnyQmgrInputNode: the node's setters write them, and the node hands them to
* its MQOps and QueueOps, which read them.
*																													*
********************************************************************************************************************/
public class NodeAttributes
{
	/** Queue manager to connect to; null until set, then the broker's own */
	public String queueManager = null;
	/** Host of the queue manager's listener; null leaves MQEnvironment.hostname as it is */
	public String hostName = null;
	/** Port of the queue manager's listener; -1 leaves MQEnvironment.port as it is */
	public int port = -1;
	/** Client channel; null leaves MQEnvironment.channel as it is */
	public String channel = null;
	/** Comma-separated list of the queues to read */
	public String queues = "";
	/** Message domain of the created messages */
	public String domain = "BLOB";
	/** Message set, type and format, required when the domain is MRM */
	public String messageSet = null;
	public String messageType = null;
	public String messageFormat = null;
	/** Yes, No or Automatic: gets and puts under syncpoint, outside it, or under it when persistent */
	public String transaction = "Yes";
	/** 0 NONE, 1 ERROR, 2 INFO, 3 DEBUG */
	public int logLevel = 1;
}
