/*
 * Stand-in for the class of the same name in WebSphere Message Broker's Java plug-in API, which
 * cannot be had here: only the members that AnyQmgrInputNode calls.
 */
package com.ibm.broker.plugin;

public class MbMessage
{
	private byte[] buffer;

	MbMessage(byte[] buffer)
	{
		this.buffer = buffer;
	}

	/** The stand-in parses nothing: the bytes stay as they were created. */
	public void finalizeMessage(int options) throws MbException
	{
	}

	public void clearMessage() throws MbException
	{
		buffer = null;
	}

	public byte[] getBuffer() throws MbException
	{
		return buffer;
	}
}
