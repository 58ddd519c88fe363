/*
 * Stand-in for the class of the same name in the IBM MQ classes for Java, which cannot be had here:
 * only the members that AnyQmgrInputNode calls, talking to StandInQueueManager.
 */
package com.ibm.mq;

import java.io.Serializable;
import java.util.GregorianCalendar;

/** The message descriptor, with IBM MQ's defaults. */
public class MQMD implements Serializable
{
	public int report = 0;
	public int messageType = 8;
	public int expiry = -1;
	public int feedback = 0;
	public int encoding = 273;
	public int characterSet = 0;
	public String format = "        ";
	public int priority = -1;
	public int persistence = 2;
	public byte[] messageId = new byte[24];
	public byte[] correlationId = new byte[24];
	public int backoutCount = 0;
	public String replyToQueueName = "";
	public String replyToQueueManagerName = "";
	public String userId = "";
	public byte[] accountingToken = new byte[32];
	public String applicationIdData = "";
	public int putApplicationType = 0;
	public String putApplicationName = "";
	public GregorianCalendar putDateTime = null;
	public String applicationOriginData = "";
	public byte[] groupId = new byte[24];
	public int messageSequenceNumber = 1;
	public int offset = 0;
	public int messageFlags = 0;
	public int originalLength = -1;

	public int getVersion()
	{
		return 2;
	}
}
