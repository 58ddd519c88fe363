/*
 * Stand-in for the class of the same name in WebSphere Message Broker's Java plug-in API, which
 * cannot be had here: only the members that AnyQmgrInputNode calls.
 */
package com.ibm.broker.plugin;

public class MbOutputTerminal
{
	/** What the flow does with a propagated message: the step that StandInBroker wires to the terminal. */
	public interface Step
	{
		void take(MbMessageAssembly assembly) throws MbException;
	}

	Step step = null;

	public boolean isAttached() throws MbException
	{
		return step != null;
	}

	public void propagate(MbMessageAssembly assembly) throws MbException
	{
		step.take(assembly);
	}
}
