/*
 * Stand-in for the class of the same name in WebSphere Message Broker's Java plug-in API, which
 * cannot be had here: only the members that AnyQmgrInputNode calls.
 */
package com.ibm.broker.plugin;

public interface MbInputNodeInterface
{
	/** Called again and again by the broker's input thread. */
	int run(MbMessageAssembly assembly) throws MbException;
}
