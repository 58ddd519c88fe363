package com.ibm.Shra.Xternal.Plugins;

import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

/********************************************************************************************************************
*																													*
* Writes the plug-in's trace to its log file, AnyQmgrInputNode.log in the working directory.
* One instance is shared by the node, MQOps and QueueOps; each line carries the time, the level,
* the thread's name and the text.
*																													*
********************************************************************************************************************/
public class logData
{
	private final static String LOG_FILE = "AnyQmgrInputNode.log";
	private final static String[] LEVELS = { "NONE", "ERROR", "INFO", "DEBUG" };

	private static logData instance = null;

	private PrintWriter out = null;
	private int level = 1;
	private final SimpleDateFormat timeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");

	private logData()
	{
		try
		{
			out = new PrintWriter(new FileWriter(LOG_FILE, true), true);
		}
		catch (IOException ioe)
		{
			System.err.println("Cannot open " + LOG_FILE + ": " + ioe);
		}
	}

	/**
	 * Returns the shared instance, opening the log file if it is not open
	 * 
	 * @return the shared logData
	 */
	public static synchronized logData getInstance()
	{
		if (instance == null)
			instance = new logData();
		return instance;
	}

	/**
	 * Closes the log file; the next getInstance opens it again, and this instance writes nothing more
	 */
	public synchronized void closeInstance()
	{
		if (out != null)
			out.close();
		out = null;
		synchronized (logData.class)
		{
			if (instance == this)
				instance = null;
		}
	}

	/**
	 * Sets the level: NONE, ERROR, INFO or DEBUG; null or another word leaves the level as it is
	 * 
	 * @param levelName
	 */
	public synchronized void setlogDataLevel(String levelName)
	{
		for (int i = 0; i < LEVELS.length; i++)
		{
			if (LEVELS[i].equals(levelName))
				level = i;
		}
	}

	public void logData_Error(String text)
	{
		write(1, text);
	}

	public void logData_Error(String text, Throwable t)
	{
		write(1, text + getExceptionString(t));
	}

	public void logData_Info(String text)
	{
		write(2, text);
	}

	public void logData_Debug(String text)
	{
		write(3, text);
	}

	/**
	 * @param t
	 * @return the stack trace of t as text
	 */
	public String getExceptionString(Throwable t)
	{
		StringWriter trace = new StringWriter();
		t.printStackTrace(new PrintWriter(trace));
		return trace.toString();
	}

	private synchronized void write(int lineLevel, String text)
	{
		if (out == null || lineLevel > level)
			return;
		out.println(timeFormat.format(new Date()) + " " + LEVELS[lineLevel]
				+ " [" + Thread.currentThread().getName() + "] " + text);
	}
}
