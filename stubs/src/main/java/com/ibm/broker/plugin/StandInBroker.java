/*
 * Stand-in for the broker's part of WebSphere Message Broker, which cannot be had here: deploys an
 * input node class as the broker does from a message flow and calls its run method again and again,
 * as the broker's input thread does.
 *
 * java com.ibm.broker.plugin.StandInBroker [--broker=NAME] [--group=NAME] [--flow=NAME] [--qmgr=NAME]
 *     [--unwired] NODE_CLASS [property=value ...]
 */
package com.ibm.broker.plugin;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class StandInBroker
{
	static String brokerName = "BROKER";
	static String queueManagerName = "BROKER.QM";
	static String executionGroupName = "default";
	static String messageFlowName = "flow";

	private static volatile boolean running = true;

	/**
	 * Creates the node, calls its setter for each name=value property (queues=IN.Q calls
	 * setQueues("IN.Q")) and wires its out terminal to the step; a null step leaves it unwired.
	 */
	public static MbInputNode deploy(String nodeClass, List<String> properties, MbOutputTerminal.Step out) throws Exception
	{
		Class<?> type = Class.forName(nodeClass);
		MbInputNode node = (MbInputNode) type.newInstance();
		System.out.println("Deployed " + type.getMethod("getNodeName").invoke(null));
		for (String property : properties)
		{
			String[] pair = property.split("=", 2);
			String setter = "set" + Character.toUpperCase(pair[0].charAt(0)) + pair[0].substring(1);
			type.getMethod(setter, String.class).invoke(node, pair[1]);
		}
		node.terminals.get("out").step = out;
		return node;
	}

	public static void main(String[] args) throws Exception
	{
		Map<String, String> options = new HashMap<String, String>();
		int i = 0;
		for (; args[i].startsWith("--"); i++)
		{
			String[] pair = args[i].split("=", 2);
			options.put(pair[0], pair.length > 1 ? pair[1] : "");
		}
		brokerName = options.getOrDefault("--broker", brokerName);
		executionGroupName = options.getOrDefault("--group", executionGroupName);
		messageFlowName = options.getOrDefault("--flow", messageFlowName);
		queueManagerName = options.getOrDefault("--qmgr", queueManagerName);

		MbOutputTerminal.Step print = StandInBroker::print;
		MbInputNode node = deploy(args[i], Arrays.asList(args).subList(i + 1, args.length),
				options.containsKey("--unwired") ? null : print);

		// Stopped, the run loop ends and the node is deleted before the broker exits
		final Thread inputThread = Thread.currentThread();
		Runtime.getRuntime().addShutdownHook(new Thread(() -> {
			running = false;
			try
			{
				inputThread.join();
			}
			catch (InterruptedException ie)
			{
			}
		}));
		while (running)
		{
			try
			{
				// The stand-in has no input assembly to hand in
				((MbInputNodeInterface) node).run(null);
			}
			catch (Exception e)
			{
				System.out.println("run threw " + e);
			}
		}
		node.onDelete();
	}

	/** The flow of the stand-in: prints each propagated message, '.' standing for bytes that aren't printable. */
	private static void print(MbMessageAssembly assembly) throws MbException
	{
		byte[] bytes = assembly.getMessage().getBuffer();
		StringBuilder text = new StringBuilder();
		for (byte b : bytes)
			text.append(b >= 32 && b < 127 ? (char) b : '.');
		System.out.println("Message of " + bytes.length + " bytes: " + text);
	}
}
