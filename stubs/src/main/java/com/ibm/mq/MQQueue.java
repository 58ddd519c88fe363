/*
 * Stand-in for the class of the same name in the IBM MQ classes for Java, which cannot be had here:
 * only the members that AnyQmgrInputNode calls, talking to StandInQueueManager.
 */
package com.ibm.mq;

import java.lang.reflect.Field;

public class MQQueue extends MQManagedObject
{
	MQQueue(MQQueueManager connection, String name)
	{
		this.connection = connection;
		this.name = name;
	}

	/** Gets the next message into the given one: its descriptor and its data, read from the start. */
	public void get(MQMessage message, MQGetMessageOptions options) throws MQException
	{
		MQMessage got = (MQMessage) connection.call("GET", name, options.options);
		try
		{
			for (Field field : MQMD.class.getFields())
				field.set(message, field.get(got));
		}
		catch (IllegalAccessException iae)
		{
			throw new IllegalStateException(iae);
		}
		message.data = got.data;
		message.position = 0;
	}

	public void put(MQMessage message, MQPutMessageOptions options) throws MQException
	{
		connection.call("PUT", name, options.options, message);
	}

	/** The queue manager keeps no handles: nothing to release. */
	public void close() throws MQException
	{
	}
}
