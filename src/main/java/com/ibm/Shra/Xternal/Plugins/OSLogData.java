package com.ibm.Shra.Xternal.Plugins;

import com.ibm.broker.plugin.MbService;

/********************************************************************************************************************
*																													*
* Reports the node's events to the broker's system log, with the texts of the IA97 message catalog.
*																													*
********************************************************************************************************************/
public class OSLogData
{
	private final static String MESSAGE_SOURCE = "com.ibm.Shra.Xternal.Plugins.IA97";

	/**
	 * Writes an event to the system log
	 * 
	 * @param className class that reports the event
	 * @param methodName method that reports the event
	 * @param severity 0 information, 1 warning, 2 error
	 * @param key the event's key in the message catalog
	 * @param detail trace text, such as an exception's stack trace; may be null
	 */
	public static void syslog(String className, String methodName, int severity, String key, String detail)
	{
		Object[] inserts = { className, methodName, detail };

		if (severity == 0)
			MbService.logInformation(className, methodName, MESSAGE_SOURCE, key, detail, inserts);
		else if (severity == 1)
			MbService.logWarning(className, methodName, MESSAGE_SOURCE, key, detail, inserts);
		else
			MbService.logError(className, methodName, MESSAGE_SOURCE, key, detail, inserts);
	}
}
