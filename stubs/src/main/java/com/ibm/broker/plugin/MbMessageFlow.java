/*
 * Stand-in for the class of the same name in WebSphere Message Broker's Java plug-in API, which
 * cannot be had here: only the members that AnyQmgrInputNode calls.
 */
package com.ibm.broker.plugin;

public class MbMessageFlow
{
	private final String name;

	MbMessageFlow(String name)
	{
		this.name = name;
	}

	public String getName() throws MbException
	{
		return name;
	}
}
