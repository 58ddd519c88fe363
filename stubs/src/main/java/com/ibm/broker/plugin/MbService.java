/*
 * Stand-in for the class of the same name in WebSphere Message Broker's Java plug-in API, which
 * cannot be had here: only the members that AnyQmgrInputNode calls.
 */
package com.ibm.broker.plugin;

import java.text.MessageFormat;
import java.util.ResourceBundle;

/** The broker's system log: in this stand-in, one line on standard error for each event. */
public class MbService
{
	public static void logInformation(String className, String methodName, String resourceBundleName, String key, String traceText, Object[] inserts)
	{
		log("INFORMATION", resourceBundleName, key, inserts);
	}

	public static void logWarning(String className, String methodName, String resourceBundleName, String key, String traceText, Object[] inserts)
	{
		log("WARNING", resourceBundleName, key, inserts);
	}

	public static void logError(String className, String methodName, String resourceBundleName, String key, String traceText, Object[] inserts)
	{
		log("ERROR", resourceBundleName, key, inserts);
	}

	private static void log(String severity, String resourceBundleName, String key, Object[] inserts)
	{
		String text = MessageFormat.format(ResourceBundle.getBundle(resourceBundleName).getString(key), inserts);
		System.err.println("syslog " + severity + " " + key + ": " + text);
	}
}
