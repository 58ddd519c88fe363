/*
 * Stand-in for the class of the same name in the IBM MQ classes for Java, which cannot be had here:
 * only the members that AnyQmgrInputNode calls, talking to StandInQueueManager.
 */
package com.ibm.mq;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.Socket;

/** A client connection: MQEnvironment's hostname and port, asking for the queue manager by name over MQEnvironment's channel. */
public class MQQueueManager extends MQManagedObject
{
	private Socket socket;
	private ObjectOutputStream out;
	private ObjectInputStream in;

	public MQQueueManager(String queueManagerName) throws MQException
	{
		connection = this;
		try
		{
			socket = new Socket(MQEnvironment.hostname, MQEnvironment.port);
			out = new ObjectOutputStream(new BufferedOutputStream(socket.getOutputStream()));
			out.flush();
			in = new ObjectInputStream(socket.getInputStream());
		}
		catch (IOException ioe)
		{
			// MQRC_Q_MGR_NOT_AVAILABLE
			throw new MQException(2, 2059);
		}
		try
		{
			call("CONNECT", queueManagerName, MQEnvironment.channel);
		}
		catch (MQException mqe)
		{
			disconnect();
			throw mqe;
		}
	}

	/** Sends a request to the queue manager and returns its answer, or throws the reason code it answers with. */
	synchronized Object call(Object... request) throws MQException
	{
		Object[] reply;
		try
		{
			out.writeObject(request);
			out.reset();
			out.flush();
			reply = (Object[]) in.readObject();
		}
		catch (IOException | ClassNotFoundException e)
		{
			// MQRC_CONNECTION_BROKEN
			throw new MQException(2, 2009);
		}
		if ((Integer) reply[0] != 0)
			throw new MQException(2, (Integer) reply[0]);
		return reply[1];
	}

	public MQQueue accessQueue(String queueName, int openOptions) throws MQException
	{
		call("OPEN", queueName);
		return new MQQueue(this, queueName);
	}

	public MQQueue accessQueue(String queueName, int openOptions, String queueManagerName, String dynamicQueueName, String alternateUserId) throws MQException
	{
		return accessQueue(queueName, openOptions);
	}

	public void commit() throws MQException
	{
		call("COMMIT");
	}

	public void backout() throws MQException
	{
		call("BACKOUT");
	}

	/** Ends the connection; the queue manager backs out what it has not committed. */
	public void disconnect() throws MQException
	{
		try
		{
			call("DISCONNECT");
		}
		finally
		{
			try
			{
				socket.close();
			}
			catch (IOException ioe)
			{
			}
		}
	}
}
