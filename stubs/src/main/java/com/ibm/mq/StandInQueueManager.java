/*
 * Stand-in for an IBM MQ queue manager, which cannot be had here: local FIFO queues served on a
 * loopback port to the stand-in MQ classes, with units of work, backout counts, backout thresholds
 * and requeue queue names, a dead-letter queue name and MQ's reason codes. Its standard input takes
 * MQSC-like commands, one a line:
 *   DEFINE QLOCAL(name) [BOTHRESH(n)] [BOQNAME(name)] [MAXDEPTH(n)] [PUT(DISABLED)]
 *   ALTER QMGR DEADQ(name)
 *   PUT name text
 *   GET name
 *
 * java com.ibm.mq.StandInQueueManager NAME [PORT [CHANNEL ...]]
 */
package com.ibm.mq;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StandInQueueManager
{
	private static final Pattern ATTRIBUTE = Pattern.compile("(\\w+)\\(([^)]*)\\)");
	private static final int CCSID = 819;

	/** A local queue. */
	private static class Queue
	{
		final LinkedList<MQMessage> messages = new LinkedList<MQMessage>();
		int backoutThreshold = 0;
		String backoutQueueName = "";
		int maxDepth = 5000;
		int uncommittedPuts = 0;
		boolean putInhibited = false;
	}

	/** A message got or put in a connection's unit of work, with its queue. */
	private static class Change
	{
		final Queue queue;
		final MQMessage message;

		Change(Queue queue, MQMessage message)
		{
			this.queue = queue;
			this.message = message;
		}
	}

	private final String name;
	private final Set<String> channels;
	private final Map<String, Queue> queues = new HashMap<String, Queue>();
	private final ServerSocket server;
	private String deadLetterQueueName = "";
	private long messageCount = 0;

	/** Listens on the port of this machine's loopback address (0: a free one) for clients asking for this queue manager over one of the channels. */
	public StandInQueueManager(String name, int port, String... channels) throws IOException
	{
		this.name = name;
		this.channels = new HashSet<String>(Arrays.asList(channels.length == 0 ? new String[] { "SYSTEM.DEF.SVRCONN" } : channels));
		server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		daemon(this::accept);
	}

	public int getPort()
	{
		return server.getLocalPort();
	}

	private static void daemon(Runnable task)
	{
		Thread thread = new Thread(task);
		thread.setDaemon(true);
		thread.start();
	}

	private void accept()
	{
		try
		{
			while (true)
			{
				Socket socket = server.accept();
				daemon(() -> serve(socket));
			}
		}
		catch (IOException ioe)
		{
			System.err.println("Queue manager " + name + " stopped listening: " + ioe);
		}
	}

	/** Answers one client's requests; a dropped connection backs out its unit of work. */
	private void serve(Socket socket)
	{
		List<Change> gets = new ArrayList<Change>();
		List<Change> puts = new ArrayList<Change>();
		try (Socket s = socket)
		{
			ObjectOutputStream out = new ObjectOutputStream(new BufferedOutputStream(s.getOutputStream()));
			out.flush();
			ObjectInputStream in = new ObjectInputStream(s.getInputStream());
			while (true)
			{
				Object[] request = (Object[]) in.readObject();
				Object[] reply;
				try
				{
					reply = new Object[] { 0, handle(request, gets, puts) };
				}
				catch (MQException mqe)
				{
					reply = new Object[] { mqe.reasonCode, null };
				}
				out.writeObject(reply);
				out.reset();
				out.flush();
			}
		}
		catch (IOException | ClassNotFoundException e)
		{
			backout(gets, puts);
		}
	}

	private synchronized Object handle(Object[] request, List<Change> gets, List<Change> puts) throws MQException
	{
		switch ((String) request[0])
		{
			case "CONNECT":
				if (!name.equals(request[1]))
					throw new MQException(2, 2058);	// MQRC_Q_MGR_NAME_ERROR
				if (!channels.contains(request[2]))
					throw new MQException(2, 2540);	// MQRC_UNKNOWN_CHANNEL_NAME
				return null;
			case "OPEN":
				queue((String) request[1]);
				return null;
			case "INQUIRE":
				return inquire((String) request[1], (int[]) request[2]);
			case "GET":
				return get(queue((String) request[1]), (Integer) request[2], gets);
			case "PUT":
				put(queue((String) request[1]), (Integer) request[2], (MQMessage) request[3], puts);
				return null;
			case "COMMIT":
				for (Change put : puts)
				{
					put.queue.uncommittedPuts--;
					put.queue.messages.add(put.message);
				}
				gets.clear();
				puts.clear();
				return null;
			default:	// BACKOUT, DISCONNECT
				backout(gets, puts);
				return null;
		}
	}

	/** Puts each message got back at the head of its queue, one backout higher, and drops the puts. */
	private synchronized void backout(List<Change> gets, List<Change> puts)
	{
		for (int i = gets.size() - 1; i >= 0; i--)
		{
			gets.get(i).message.backoutCount++;
			gets.get(i).queue.messages.addFirst(gets.get(i).message);
		}
		for (Change put : puts)
			put.queue.uncommittedPuts--;
		gets.clear();
		puts.clear();
	}

	private Queue queue(String queueName) throws MQException
	{
		Queue queue = queues.get(queueName.trim());
		if (queue == null)
			throw new MQException(2, 2085);	// MQRC_UNKNOWN_OBJECT_NAME
		return queue;
	}

	private Object[] inquire(String queueName, int[] selectors) throws MQException
	{
		Queue queue = queueName == null ? null : queue(queueName);
		Object[] values = new Object[selectors.length];
		for (int i = 0; i < selectors.length; i++)
		{
			// MQIA_CODED_CHAR_SET_ID and MQCA_DEAD_LETTER_Q_NAME are the queue manager's, the others a queue's
			boolean ofQueueManager = selectors[i] == 2 || selectors[i] == 2006;
			if (ofQueueManager != (queue == null))
				throw new MQException(2, 2068);	// MQRC_SELECTOR_NOT_FOR_TYPE
			if (selectors[i] == 2)
				values[i] = CCSID;
			else if (selectors[i] == 2006)
				values[i] = deadLetterQueueName;
			else if (selectors[i] == MQC.MQIA_BACKOUT_THRESHOLD)
				values[i] = queue.backoutThreshold;
			else if (selectors[i] == MQC.MQCA_BACKOUT_REQ_Q_NAME)
				values[i] = queue.backoutQueueName;
			else
				throw new MQException(2, 2067);	// MQRC_SELECTOR_ERROR
		}
		return values;
	}

	/** Inside the unit of work as the options say: SYNCPOINT, or SYNCPOINT_IF_PERSISTENT for a persistent message. */
	private static boolean inUnitOfWork(int options, MQMD message)
	{
		return (options & MQC.MQGMO_SYNCPOINT) != 0
				|| (options & MQC.MQGMO_SYNCPOINT_IF_PERSISTENT) != 0 && message.persistence == 1;
	}

	private MQMessage get(Queue queue, int options, List<Change> gets) throws MQException
	{
		MQMessage message = queue.messages.poll();
		if (message == null)
			throw new MQException(2, 2033);	// MQRC_NO_MSG_AVAILABLE
		if (inUnitOfWork(options, message))
			gets.add(new Change(queue, message));
		return message;
	}

	private void put(Queue queue, int options, MQMessage message, List<Change> puts) throws MQException
	{
		if ((options & 4096) != 0)
			throw new MQException(2, 2046);	// MQRC_OPTIONS_ERROR: MQPMO_ALTERNATE_USER_AUTHORITY is for MQPUT1 alone
		if (queue.putInhibited)
			throw new MQException(2, 2051);	// MQRC_PUT_INHIBITED
		if (queue.messages.size() + queue.uncommittedPuts >= queue.maxDepth)
			throw new MQException(2, 2053);	// MQRC_Q_FULL
		message.putDateTime = new GregorianCalendar();
		if (Arrays.equals(message.messageId, MQC.MQMI_NONE))
		{
			message.messageId = Arrays.copyOf(("AMQ " + name).getBytes(), MQC.MQ_MSG_ID_LENGTH);
			ByteBuffer.wrap(message.messageId).putLong(16, ++messageCount);
		}
		message.backoutCount = 0;
		if (inUnitOfWork(options, message))
		{
			queue.uncommittedPuts++;
			puts.add(new Change(queue, message));
		}
		else
		{
			queue.messages.add(message);
		}
	}

	/** Carries out one command line and returns its answer. */
	public synchronized String command(String line)
	{
		Map<String, String> attributes = new HashMap<String, String>();
		Matcher matcher = ATTRIBUTE.matcher(line);
		while (matcher.find())
			attributes.put(matcher.group(1).toUpperCase(), matcher.group(2).trim());
		String[] words = line.trim().split("\\s+", 3);
		try
		{
			switch (words[0].toUpperCase())
			{
				case "DEFINE":
					Queue queue = new Queue();
					if (attributes.containsKey("BOTHRESH"))
						queue.backoutThreshold = Integer.parseInt(attributes.get("BOTHRESH"));
					if (attributes.containsKey("BOQNAME"))
						queue.backoutQueueName = attributes.get("BOQNAME");
					if (attributes.containsKey("MAXDEPTH"))
						queue.maxDepth = Integer.parseInt(attributes.get("MAXDEPTH"));
					queue.putInhibited = "DISABLED".equalsIgnoreCase(attributes.get("PUT"));
					queues.put(attributes.get("QLOCAL"), queue);
					return "Queue " + attributes.get("QLOCAL") + " defined.";
				case "ALTER":
					deadLetterQueueName = attributes.get("DEADQ");
					return "Dead-letter queue is " + deadLetterQueueName + ".";
				case "PUT":
					MQMessage message = new MQMessage();
					message.format = "MQSTR   ";
					message.write(words[2].getBytes());
					put(queue(words[1]), 0, message, null);
					return "Message put on " + words[1] + ".";
				case "GET":
					Queue source = queue(words[1]);
					if (source.messages.isEmpty())
						return "No message on " + words[1] + ".";
					MQMessage got = get(source, 0, null);
					StringBuilder text = new StringBuilder();
					for (byte b : got.data)
						text.append(b >= 32 && b < 127 ? (char) b : '.');
					return "Backout count " + got.backoutCount + ", format " + got.format.trim() + ", data: " + text;
				default:
					return "Unknown command: " + line;
			}
		}
		catch (Exception e)
		{
			return "Failed: " + e;
		}
	}

	public static void main(String[] args) throws Exception
	{
		MQException.log = null;
		StandInQueueManager queueManager = new StandInQueueManager(args[0], args.length > 1 ? Integer.parseInt(args[1]) : 1414,
				Arrays.copyOfRange(args, Math.min(2, args.length), args.length));
		System.out.println("Queue manager " + args[0] + " listening on port " + queueManager.getPort());
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		for (String line = in.readLine(); line != null; line = in.readLine())
		{
			if (!line.trim().isEmpty())
				System.out.println(queueManager.command(line));
		}
		// Standard input closed: go on serving clients until stopped
		Thread.sleep(Long.MAX_VALUE);
	}
}
