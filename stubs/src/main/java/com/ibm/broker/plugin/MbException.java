/*
 * Stand-in for the class of the same name in WebSphere Message Broker's Java plug-in API, which
 * cannot be had here: only the members that AnyQmgrInputNode calls.
 */
package com.ibm.broker.plugin;

public class MbException extends Exception
{
	private final String traceText;

	public MbException(String className, String methodName, String messageSource, String key, String traceText, Object[] inserts)
	{
		super(traceText);
		this.traceText = traceText;
	}

	public String getTraceText()
	{
		return traceText;
	}

	/** The stand-in nests no exceptions. */
	public MbException[] getNestedExceptions()
	{
		return new MbException[0];
	}
}
