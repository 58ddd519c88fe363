/*
 * Stand-in for the class of the same name in WebSphere Message Broker's Java plug-in API, which
 * cannot be had here: only the members that AnyQmgrInputNode calls.
 */
package com.ibm.broker.plugin;

public class MbRecoverableException extends MbException
{
	public MbRecoverableException(String className, String methodName, String messageSource, String key, String traceText, Object[] inserts)
	{
		super(className, methodName, messageSource, key, traceText, inserts);
	}
}
