/*
 * Stand-in for the class of the same name in WebSphere Message Broker's Java plug-in API, which
 * cannot be had here: only the members that AnyQmgrInputNode calls.
 */
package com.ibm.broker.plugin;

import java.util.HashMap;
import java.util.Map;

public class MbInputNode
{
	final Map<String, MbOutputTerminal> terminals = new HashMap<String, MbOutputTerminal>();
	private final Map<String, Object> attributes = new HashMap<String, Object>();

	public MbOutputTerminal createOutputTerminal(String name) throws MbException
	{
		MbOutputTerminal terminal = new MbOutputTerminal();
		terminals.put(name, terminal);
		return terminal;
	}

	public void setAttribute(String name, Object value) throws MbException
	{
		attributes.put(name, value);
	}

	public Object getAttribute(String name) throws MbException
	{
		return attributes.get(name);
	}

	public MbMessage createMessage(byte[] bytes) throws MbException
	{
		return new MbMessage(bytes);
	}

	/** Lets the broker start another input thread: nothing to do in this one-thread stand-in. */
	public void dispatchThread() throws MbException
	{
	}

	public MbBroker getBroker() throws MbException
	{
		return new MbBroker(StandInBroker.brokerName, StandInBroker.queueManagerName);
	}

	public MbExecutionGroup getExecutionGroup() throws MbException
	{
		return new MbExecutionGroup(StandInBroker.executionGroupName);
	}

	public MbMessageFlow getMessageFlow() throws MbException
	{
		return new MbMessageFlow(StandInBroker.messageFlowName);
	}

	/** Called when the node is removed from its flow. */
	public void onDelete()
	{
	}
}
