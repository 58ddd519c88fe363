/*
 * Stand-in for the class of the same name in WebSphere Message Broker's Java plug-in API, which
 * cannot be had here: only the members that AnyQmgrInputNode calls.
 */
package com.ibm.broker.plugin;

public class MbBroker
{
	private final String name;
	private final String queueManagerName;

	MbBroker(String name, String queueManagerName)
	{
		this.name = name;
		this.queueManagerName = queueManagerName;
	}

	public String getName() throws MbException
	{
		return name;
	}

	/** The broker's own queue manager. */
	public String getQueueManagerName() throws MbException
	{
		return queueManagerName;
	}
}
