/*
 * Stand-in for the class of the same name in WebSphere Message Broker's Java plug-in API, which
 * cannot be had here: only the members that AnyQmgrInputNode calls.
 */
package com.ibm.broker.plugin;

public class MbMessageAssembly
{
	private final MbMessage message;

	public MbMessageAssembly(MbMessageAssembly assembly, MbMessage message) throws MbException
	{
		this.message = message;
	}

	public MbMessage getMessage() throws MbException
	{
		return message;
	}
}
