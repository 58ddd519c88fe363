/*
 * Stand-in for the class of the same name in the IBM MQ classes for Java, which cannot be had here:
 * only the members that AnyQmgrInputNode calls, talking to StandInQueueManager.
 */
package com.ibm.mq;

import java.io.PrintStream;

public class MQException extends Exception
{
	/** Where each exception raised is also written, while it is not null. */
	public static PrintStream log = System.err;

	public int completionCode;
	public int reasonCode;

	public MQException(int completionCode, int reasonCode)
	{
		super("MQJE001: Completion Code '" + completionCode + "', Reason '" + reasonCode + "'.");
		this.completionCode = completionCode;
		this.reasonCode = reasonCode;
		if (log != null)
			log.println(getMessage());
	}
}
