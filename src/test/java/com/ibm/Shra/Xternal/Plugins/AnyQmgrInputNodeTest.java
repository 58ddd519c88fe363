/*
 * Tests AnyQmgrInputNode by deploying it through StandInBroker.deploy and calling run(null)
 * directly, as an input thread would. Each test then checks three places: what reached the out
 * terminal (received), what is left on queues (queueManager.command("GET ...")), and what the
 * system log wrote to standard error (syslog). startQueueManager builds a fresh
 * StandInQueueManager for every test. Its IN.Q1 has backout threshold 1 and requeue queue
 * BACKOUT.Q, IN.Q2 has threshold 0 and names a requeue queue that is never defined, and DEAD.Q is
 * the dead-letter queue. The fields failDownstream and whileInFlow are shared with take, so a test
 * can steer what the flow does with each propagated message.
 */
package com.ibm.Shra.Xternal.Plugins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.ibm.broker.plugin.MbConfigurationException;
import com.ibm.broker.plugin.MbException;
import com.ibm.broker.plugin.MbMessageAssembly;
import com.ibm.broker.plugin.MbRecoverableException;
import com.ibm.broker.plugin.StandInBroker;
import com.ibm.mq.StandInQueueManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Drives AnyQmgrInputNode as the stand-in broker does, against a stand-in queue manager started on a
 * free loopback port for each test.
 */
public class AnyQmgrInputNodeTest
{
	private static final int MQMD_LENGTH = 364;
	private static final int BACKOUT_COUNT_OFFSET = 96;
	private static final int FORMAT_OFFSET = 32;

	/**
	 * Kept so restoreStandardError can put the real stream back; otherwise later tests would write
	 * into this test's buffer.
	 */
	private final PrintStream standardError = System.err;
	/**
	 * Collects the lines MbService prints, "syslog SEVERITY KEY: text", which the tests search
	 * with contains.
	 */
	private final ByteArrayOutputStream syslog = new ByteArrayOutputStream();
	/**
	 * Copies of the propagated buffers, in propagation order; body and intAt read them by index.
	 */
	private final List<byte[]> received = new ArrayList<byte[]>();
	private boolean failDownstream = false;
	/**
	 * Runs inside take after the message is recorded, so a test can act while run is still inside
	 * propagate.
	 */
	private Runnable whileInFlow = null;
	private StandInQueueManager queueManager;

	@Before
	public void startQueueManager() throws Exception
	{
		// Autoflush makes each println visible to syslog.toString() at once.
		System.setErr(new PrintStream(syslog, true));
		queueManager = new StandInQueueManager("QM1", 0);
		queueManager.command("DEFINE QLOCAL(IN.Q1) BOTHRESH(1) BOQNAME(BACKOUT.Q)");
		queueManager.command("DEFINE QLOCAL(IN.Q2) BOTHRESH(0) BOQNAME(NO.SUCH.Q)");
		queueManager.command("DEFINE QLOCAL(BACKOUT.Q)");
		queueManager.command("DEFINE QLOCAL(DEAD.Q)");
		queueManager.command("ALTER QMGR DEADQ(DEAD.Q)");
	}

	@After
	public void restoreStandardError()
	{
		System.setErr(standardError);
	}

	/** Deploys the node with every property it reads; later properties override earlier ones. */
	private AnyQmgrInputNode deploy(String queues, boolean wired, String... overrides) throws Exception
	{
		// StandInBroker.deploy calls the setters in list order, so appended overrides win:
		// "logLevel=ERROR" calls setLogLevel("DEBUG") and then setLogLevel("ERROR").
		List<String> properties = new ArrayList<String>(Arrays.asList("queueManager=QM1", "host=localhost",
				"port=" + queueManager.getPort(), "channel=SYSTEM.DEF.SVRCONN", "queues=" + queues,
				"transaction=Yes", "domain=BLOB", "logLevel=DEBUG"));
		properties.addAll(Arrays.asList(overrides));
		// A null step leaves out unattached, so isAttached returns false.
		return (AnyQmgrInputNode) StandInBroker.deploy(AnyQmgrInputNode.class.getName(), properties,
				wired ? this::take : null);
	}

	/** The flow downstream of out: keeps each message, or fails when told to. */
	private void take(MbMessageAssembly assembly) throws MbException
	{
		if (failDownstream)
			throw new MbException("Flow", "take", null, null, "downstream failure", null);
		// The clone keeps the bytes as they were propagated, even if the array is changed
		// afterwards.
		received.add(assembly.getMessage().getBuffer().clone());
		if (whileInFlow != null)
			whileInFlow.run();
	}

	private void put(String queue, String... texts)
	{
		for (String text : texts)
			queueManager.command("PUT " + queue + " " + text);
	}

	private String body(int index)
	{
		byte[] message = received.get(index);
		// Skips the MQMD_LENGTH-byte descriptor and decodes the remaining bytes with the platform
		// charset.
		return new String(message, MQMD_LENGTH, message.length - MQMD_LENGTH);
	}

	private static int intAt(byte[] bytes, int offset)
	{
		// ByteBuffer reads big-endian by default, so the bytes 0,0,0,1 give 1.
		return ByteBuffer.wrap(bytes, offset, 4).getInt();
	}

	@Test
	public void configureFallsBackToTheBrokersQueueManagerKeepsAValidPortAndMapsLogLevels() throws Exception
	{
		AnyQmgrInputNode node = deploy("IN.Q1", true);
		node.setQueueManager(null);
		assertEquals(node.getBroker().getQueueManagerName(), node.getQueueManager());
		// A port that does not parse is expected to keep the earlier valid port and to leave a
		// warning in syslog.
		node.setPort("abc");
		assertEquals(Integer.toString(queueManager.getPort()), node.getPort());
		assertTrue(syslog.toString().contains("WBIMB_WARN"));
		String[] levels = { "NONE", "ERROR", "INFO", "DEBUG" };
		for (int level = 0; level < levels.length; level++)
		{
			node.setLogLevel(levels[level]);
			assertEquals(level, node.nodeAttributes.logLevel);
			assertEquals(levels[level], node.getLogLevel());
		}
	}

	@Test
	public void startRefusesMrmWithoutMessageSetAndAnEmptyQueueListThenReadsNothing() throws Exception
	{
		put("IN.Q1", "waiting");
		AnyQmgrInputNode node = deploy("IN.Q1", true, "domain=MRM");
		node.setMessageSet(null);
		// The MRM domain without a message set must fail as a configuration error, before any get.
		assertThrows(MbConfigurationException.class, () -> node.run(null));
		node.setDomain("BLOB");
		node.setQueues("IN.Q1,NO.SUCH.Q");
		// A list naming an undefined queue, and an empty list, must both fail as recoverable
		// errors.
		assertThrows(MbRecoverableException.class, () -> node.run(null));
		node.setQueues("");
		assertThrows(MbRecoverableException.class, () -> node.run(null));
		node.setQueues("IN.Q1");
		assertEquals(104, node.run(null));
		assertTrue(received.isEmpty());
		// The earlier failed runs must leave "waiting" untouched on IN.Q1.
		assertTrue(queueManager.command("GET IN.Q1").endsWith("data: waiting"));
	}

	@Test
	public void receivePropagatesEachMessageBehindItsMqmdAndCommits() throws Exception
	{
		put("IN.Q1", "first", "second");
		AnyQmgrInputNode node = deploy("IN.Q1", true);
		assertEquals(102, node.run(null));
		assertEquals(102, node.run(null));
		assertEquals(2, received.size());
		byte[] message = received.get(0);
		assertEquals(MQMD_LENGTH + "first".length(), message.length);
		assertEquals("MD  ", new String(message, 0, 4));
		assertEquals("MQSTR   ", new String(message, FORMAT_OFFSET, 8));
		assertEquals(0, intAt(message, BACKOUT_COUNT_OFFSET));
		assertEquals("first", body(0));
		assertEquals("second", body(1));
		// The third run, with IN.Q1 now empty, returns 100 and propagates nothing.
		assertEquals(100, node.run(null));
		// Disconnecting backs out what was not committed
		node.onDelete();
		assertTrue(queueManager.command("GET IN.Q1").startsWith("No message"));
	}

	@Test
	public void turnsTakeFiveMessagesFromAQueueThenTurnToTheNext() throws Exception
	{
		put("IN.Q1", "a1", "a2", "a3", "a4", "a5", "a6");
		put("IN.Q2", "b1", "b2");
		AnyQmgrInputNode node = deploy("IN.Q1,IN.Q2", true);
		// Trace: IN.Q1 holds six messages and IN.Q2 two. The first five runs take a1 to a5, the
		// sixth returns 100, and the seventh takes b1, so a6 waits for a later turn.
		for (int i = 0; i < 5; i++)
			assertEquals(102, node.run(null));
		assertEquals(100, node.run(null));
		assertEquals(102, node.run(null));
		List<String> bodies = new ArrayList<String>();
		for (int i = 0; i < received.size(); i++)
			bodies.add(body(i));
		assertEquals(Arrays.asList("a1", "a2", "a3", "a4", "a5", "b1"), bodies);
	}

	@Test
	public void backoutRequeuesPastTheThresholdAndDeadLettersWhereTheRequeueQueueIsUnknown() throws Exception
	{
		// An exception downstream is rethrown, and the message comes back one backout higher
		put("IN.Q1", "m");
		AnyQmgrInputNode wired = deploy("IN.Q1", true);
		failDownstream = true;
		// take throws, run rethrows, and the message must come back with backout count 1.
		assertThrows(MbException.class, () -> wired.run(null));
		failDownstream = false;
		assertEquals(102, wired.run(null));
		assertEquals(1, intAt(received.get(0), BACKOUT_COUNT_OFFSET));

		// Out unwired: backed out while within IN.Q1's threshold of 1, then moved to BACKOUT.Q
		put("IN.Q1", "p");
		AnyQmgrInputNode unwired = deploy("IN.Q1", false);
		// The test expects the first two runs to back "p" out, with nothing yet on BACKOUT.Q; only
		// the third run must find it on BACKOUT.Q.
		assertEquals(103, unwired.run(null));
		assertEquals(103, unwired.run(null));
		assertTrue(queueManager.command("GET BACKOUT.Q").startsWith("No message"));
		assertEquals(103, unwired.run(null));
		assertTrue(queueManager.command("GET BACKOUT.Q").endsWith("data: p"));
		assertTrue(queueManager.command("GET IN.Q1").startsWith("No message"));

		// IN.Q2's requeue queue is unknown: the dead-letter queue, behind a DLH carrying 2085
		put("IN.Q2", "d");
		AnyQmgrInputNode deadLettering = deploy("IN.Q2", false);
		assertEquals(103, deadLettering.run(null));
		assertEquals(103, deadLettering.run(null));
		// A second, wired node reads DEAD.Q. Its message lands at index 1, because index 0 is "m"
		// from the first node.
		assertEquals(102, deploy("DEAD.Q", true).run(null));
		byte[] message = received.get(1);
		assertEquals("MQDEAD  ", new String(message, FORMAT_OFFSET, 8));
		assertEquals("DLH ", new String(message, MQMD_LENGTH, 4));
		// The test expects the reason code 2085 at this offset of the dead-letter header.
		assertEquals(2085, intAt(message, MQMD_LENGTH + 8));
		// The DLH keeps the message's own format
		assertEquals("MQSTR   ", new String(message, MQMD_LENGTH + 116, 8));
		assertEquals("d", new String(message, MQMD_LENGTH + 172, message.length - MQMD_LENGTH - 172));
	}

	@Test
	public void aRequeuePutRefusedForAnotherReasonBacksTheMessageOutToItsQueue() throws Exception
	{
		// A requeue queue with puts disabled makes the requeue put fail.
		queueManager.command("DEFINE QLOCAL(SHUT.Q) PUT(DISABLED)");
		queueManager.command("DEFINE QLOCAL(IN.Q3) BOQNAME(SHUT.Q)");
		put("IN.Q3", "kept");
		AnyQmgrInputNode node = deploy("IN.Q3", false);
		assertEquals(103, node.run(null));
		assertEquals(103, node.run(null));
		// After two runs the message must still be on IN.Q3, with backout count 2.
		assertEquals("Backout count 2, format MQSTR, data: kept", queueManager.command("GET IN.Q3"));
	}

	@Test
	public void transactionAutomaticPutsAMessageBackedOutPastTheThresholdOnTheDeadLetterQueue() throws Exception
	{
		put("IN.Q2", "auto");
		assertEquals(103, deploy("IN.Q2", false).run(null));
		// The same message passes through two nodes. The second, with transaction Automatic, must
		// put it on DEAD.Q.
		assertEquals(103, deploy("IN.Q2", false, "transaction=Automatic").run(null));
		assertTrue(queueManager.command("GET DEAD.Q").endsWith("auto"));
	}

	@Test
	public void transactionNoGetsOutsideTheUnitOfWorkSoABackoutReturnsNothing() throws Exception
	{
		put("IN.Q1", "gone");
		// With transaction No the get is not backed out, so the message is gone even though no
		// flow is wired.
		assertEquals(103, deploy("IN.Q1", false, "transaction=No").run(null));
		assertTrue(queueManager.command("GET IN.Q1").startsWith("No message"));
	}

	@Test
	public void twoNodesEachReadTheQueuesOfTheirOwnProperties() throws Exception
	{
		put("IN.Q1", "one");
		put("IN.Q2", "two");
		AnyQmgrInputNode first = deploy("IN.Q1", true);
		AnyQmgrInputNode second = deploy("IN.Q2", true);
		assertEquals(102, first.run(null));
		assertEquals(102, second.run(null));
		assertEquals("one", body(0));
		assertEquals("two", body(1));
	}

	@Test
	public void aSecondInputThreadWaitsForTheFirstSoEachMessageKeepsItsOwnOutcome() throws Exception
	{
		put("IN.Q1", "propagated", "failed");
		AnyQmgrInputNode node = deploy("IN.Q1", true);
		// The second thread swallows MbException, since its message is meant to fail.
		Thread second = new Thread(() -> {
			try
			{
				node.run(null);
			}
			catch (MbException mbe)
			{
			}
		});
		// While the first message is in the flow, a second thread runs the node, and its message fails
		whileInFlow = () -> {
			// Set after the first message is recorded, so only the second thread's message fails
			// downstream.
			failDownstream = true;
			second.start();
			try
			{
				// The one-second bound keeps the first run from waiting forever while the second
				// thread is held back.
				second.join(1000);
			}
			catch (InterruptedException ie)
			{
			}
		};
		assertEquals(102, node.run(null));
		// Waits for the second thread's run to end before the queue is inspected.
		second.join();
		// One message is expected back with backout count 1; the next GET must find IN.Q1 empty.
		assertEquals("Backout count 1, format MQSTR, data: failed", queueManager.command("GET IN.Q1"));
		assertTrue(queueManager.command("GET IN.Q1").startsWith("No message"));
	}

	@Test
	public void deleteReleasesTheNodeAndALaterRunStartsItAgain() throws Exception
	{
		put("IN.Q1", "x");
		AnyQmgrInputNode node = deploy("IN.Q1", true);
		assertEquals(102, node.run(null));
		node.onDelete();
		// onDelete must report NODE_DELETED through the system log.
		assertTrue(syslog.toString().contains("NODE_DELETED: AnyQmgrInputNode deleted (AnyQmgrInputNode.onDelete)."));
		put("IN.Q1", "y");
		assertEquals(102, node.run(null));
		assertEquals("y", body(1));
		// split gives one part more than there are occurrences, so "aXbXc".split("X") gives 3
		// parts for 2 occurrences. Two NODE_INITIALIZED lines mean the node started once before
		// onDelete and once after it.
		assertEquals(2, syslog.toString().split("NODE_INITIALIZED").length - 1);
	}

	@Test
	public void logAtErrorHoldsTheReasonCodeAndNoDebugLinesAndSyslogCarriesTheCatalogText() throws Exception
	{
		// Closing the shared logData first means the next getInstance opens a new file after the
		// delete, so the file holds only this test's lines.
		logData.getInstance().closeInstance();
		File logFile = new File("AnyQmgrInputNode.log");
		logFile.delete();
		AnyQmgrInputNode node = deploy("IN.Q1", true, "channel=NO.SUCH.CHANNEL", "logLevel=ERROR");
		// The bad channel must make run fail recoverably, with the reason code in the log file.
		assertThrows(MbRecoverableException.class, () -> node.run(null));
		String log = new String(Files.readAllBytes(logFile.toPath()));
		assertTrue(log.contains("ERROR"));
		assertTrue(log.contains("Reason code 2540"));
		assertFalse(log.contains(" { "));
		assertTrue(syslog.toString().contains("syslog ERROR MQ_ERROR: WebSphere MQ error in MQOps.init."));
		// The next run starts the node, once the channel is right
		put("IN.Q1", "late");
		node.setChannel("SYSTEM.DEF.SVRCONN");
		// A corrected channel lets the next run start the node and propagate "late".
		assertEquals(102, node.run(null));
		assertTrue(syslog.toString().contains("syslog INFORMATION NODE_INITIALIZED: AnyQmgrInputNode initialized (AnyQmgrInputNode.run)."));
	}
}
