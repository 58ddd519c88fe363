package com.ibm.Shra.Xternal.Plugins;

import com.ibm.mq.MQC;
import com.ibm.mq.MQException;
import com.ibm.mq.MQGetMessageOptions;
import com.ibm.mq.MQMessage;
import com.ibm.mq.MQPutMessageOptions;
import com.ibm.mq.MQQueue;
import com.ibm.mq.MQQueueManager;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.GregorianCalendar;

/**
	The <code>QueueOps</code> class is the helper class to perform queue operations.
	<p> It contains all the
	methods of performing <code>MQ</code> queue operations such as get the
	message and etc.

	**/
class QueueOps {

	private String className = "queueOps"; // Class Name
	// Instantiate the Log Data
	private static logData ld = null;
	// Input Queue to be used for this input instance
	private MQQueue lq = null;
	// Handle to a message
	MQMessage msgRcvd = null;
	// get message options
	private MQGetMessageOptions gmo = null;
	// Queue Name to listen to
	String queueName = null;
	// Used to keep track of count of message retrieved
	int msgCount = 0;
	// Number of messages to retrieve from the queue in one batch
	int QUEUE_BATCH_SIZE = 5;
	// OS name prefix compared against the running OS name
	private String osVersion = "Windows 2k";
	// OS is Windows is true
	private boolean osWin = false;
	// Backout Threashold and Backout Queune Name
	int backoutThreashold;
	String backoutReQName = null;

	/**
		Constructs the <code>QueueOps<code> object.

		<p><b>Parameters:</b>
		<li>qname - represents the name of the WMQ queue .
		<li>qMgr - represents the queue manager object.
		<p><b>Returns:</b> Noting

		@exception com.ibm.mq.MQException.
		**/
	public QueueOps(String qname, MQQueueManager qMgr) throws MQException {

		// Instantiate the Log Data, if it is not already
	 	ld = logData.getInstance();
		ld.logData_Debug(" { "+ className);

		// check the OS flavor
 		if (osVersion.regionMatches(true, 0, System.getProperty("os.name"), 0, 5)) {
			ld.logData_Debug("  OS found to be windows version ");
			osWin = true;
 		} else {
			ld.logData_Debug("  OS found to be NOT windows version ");
			osWin = false;
		}

		// Queue name as specified by the user
		queueName = qname;
		ld.logData_Debug("  Queue name set to : " + qname);

		int[] selectors = { MQC.MQIA_BACKOUT_THRESHOLD, MQC.MQCA_BACKOUT_REQ_Q_NAME };
		int[] intAttrs = new int[1];
		byte[] charAttrs = new byte[48];

		int openOptions = MQC.MQOO_INPUT_AS_Q_DEF + MQC.MQOO_BROWSE + MQC.MQOO_INQUIRE + MQC.MQOO_SAVE_ALL_CONTEXT;
		lq  = qMgr.accessQueue(qname,  openOptions, null, null, null);
		lq.inquire(selectors, intAttrs, charAttrs);

		backoutThreashold = intAttrs[0];
		backoutReQName = new String(charAttrs);

		ld.logData_Debug("  Backout Threashold of the queue "+backoutThreashold);
		ld.logData_Debug("  Backout ReQueue name is "+backoutReQName);

		// Close the queue handle used for the inquiry
		getDisconnected();

		// Instantiate the message object, should be done only once
		msgRcvd = new MQMessage();
		ld.logData_Debug("  Message object created ");

		// Get the Message options object
		gmo = new MQGetMessageOptions();

		// set the getMessageOptions into the object
		gmo.options = gmo.options + 0 + MQC.MQGMO_FAIL_IF_QUIESCING;

		// Syncpoint behaviour follows the configured transaction mode
		if (NodeAttributes.transaction.equals("Yes")) {
			gmo.options += MQC.MQGMO_SYNCPOINT;
		} else if (NodeAttributes.transaction.equals("No") ) {
			gmo.options += MQC.MQGMO_NO_SYNCPOINT;
		} else if (NodeAttributes.transaction.equals("Automatic")) {
			gmo.options += MQC.MQGMO_SYNCPOINT_IF_PERSISTENT;
		}

		ld.logData_Debug("  Get Message Options set ");
		ld.logData_Debug(" } "+ className);

	}

	/**
		Instantiate the WMQ Queue object and open an input queue handle

		<p><b>Parameters:</b>
		<li>qMgr - represents the queue manager object.

		<p><b>Returns:</b> Noting

		@exception com.ibm.mq.MQException.
		**/
	public void getConnected(MQQueueManager qMgr) throws MQException {

		ld.logData_Debug(" { "+ className + ".getConnected ");

		int openOptions = MQC.MQOO_INPUT_AS_Q_DEF  | MQC.MQOO_FAIL_IF_QUIESCING;

		// get the queue connected
		lq  = qMgr.accessQueue(queueName,  openOptions);
		ld.logData_Debug("  Connected to Queue : "+ queueName);
		ld.logData_Debug(" } "+ className + ".getConnected ");

	}

	/**
		Gets the next message from the queue and returns the generated MQMD header
		followed by the message data.

		<p><b>Parameters:</b>
		<li>Nothing

		<p><b>Returns:</b> Array of bytes, or null if no message was read
		<li> the MQMD header followed by the message data

		@exception java.io.IOException
		**/
	public byte[] getMQMessage() throws IOException {
		String methodName = "getMQMessage";

		byte[] msgText = (byte[])null;
		ld.logData_Debug(" { "+ className + "." + methodName );

		try {
			// Clear all the data from the message object
			msgRcvd.clearMessage();
			// Now get message into the message object
			msgRcvd.correlationId = MQC.MQCI_NONE;
			msgRcvd.messageId = MQC.MQMI_NONE;
			lq.get(msgRcvd, gmo);

			int msgLen = msgRcvd.getTotalMessageLength();
			byte[] strData = new byte[msgLen];
			msgRcvd.readFully(strData, 0, msgLen);
			ld.logData_Debug("  Message received from queue : " + queueName+" ' "+new String(strData)+" '");

			byte[] strMQMD = generateMQMD(msgRcvd);
			int length = strData.length + strMQMD.length;

			msgText = new byte[length];
			int i=0, j=0;

			for (i=0; i<strMQMD.length; i++) {
				msgText[i] = strMQMD[i];
			}

			for (j=0; j<strData.length; j++) {
				msgText[i] = strData[j];
				i++;
			}

			ld.logData_Debug("  Message generated ' "+ new String(msgText) +" '");

		} catch (MQException ex) {
			int completionCode = ex.completionCode;
			int reasonCode     = ex.reasonCode;

			if (ex.reasonCode == MQException.MQRC_NO_MSG_AVAILABLE)  {
				ld.logData_Debug("\tIgnore Exception as there are no messages in the Queue ; " + queueName + " , switch to next queue" );
			} else if (ex.reasonCode == MQException.MQRC_CONNECTION_BROKEN ||
						ex.reasonCode == MQException.MQRC_CONNECTION_QUIESCING ||
						ex.reasonCode == MQException.MQRC_Q_MGR_QUIESCING ||
						ex.reasonCode == MQException.MQRC_Q_MGR_STOPPING) {

					ld.logData_Error("\t Fatal error. Queue Manager not available."
								+ " WMQ Exception Occurred, Completion code " + completionCode
								+ " Reason code " + reasonCode);
					ld.logData_Error("\tWMQ Exception Detailed Stack Trace : ", ex);
					OSLogData.syslog(className, methodName, 2, "MQ_ERROR", ld.getExceptionString(ex));
			} else {
				ld.logData_Error("\t Failed to read message. WMQ Exception Occurred, Completion code " + completionCode + " Reason code " + reasonCode);
				ld.logData_Error("\tWMQ Exception Detailed Stack Trace : ", ex);
				OSLogData.syslog(className, methodName, 2, "MQ_ERROR", ld.getExceptionString(ex));
			}
		}

		ld.logData_Debug(" } "+ className + "." + methodName);
		return msgText;
	}

	/**
		 This is used to close the input queue handle.

		<p><b>Parameters:</b>
		<li>Nothing

		<p><b>Returns:</b> Nothing.

		@exception com.ibm.mq.MQException
		**/
	public void getDisconnected() throws MQException {
		// close the queue
		lq.close();
	}

	/**
		Builds an MQMD header from the fields of the given message.

		**/
	private byte[] generateMQMD(MQMessage mqmsg) {
		String methodName = "generateMQMD";

		ld.logData_Debug("  { "+ className + "." + methodName );

		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream dataBuffer = new DataOutputStream(baos);

		try {
			dataBuffer.writeBytes("MD  ");
			if (osWin) {
				dataBuffer.writeInt(reverseInt(mqmsg.getVersion()));
			} else {
				dataBuffer.writeInt(mqmsg.getVersion());
			}
			if (osWin) {
				dataBuffer.writeInt(reverseInt(mqmsg.report));
			} else {
				dataBuffer.writeInt(mqmsg.report);
			}

			if (osWin) {
				dataBuffer.writeInt(reverseInt(mqmsg.messageType));
			} else {
				dataBuffer.writeInt(mqmsg.messageType);
			}

			if (osWin) {
				dataBuffer.writeInt(reverseInt(mqmsg.expiry));
			} else {
				dataBuffer.writeInt(mqmsg.expiry);
			}

			if (osWin) {
				dataBuffer.writeInt(reverseInt(mqmsg.feedback));
			} else {
				dataBuffer.writeInt(mqmsg.feedback);
			}

			if (osWin) {
				dataBuffer.writeInt(reverseInt(mqmsg.encoding));
			} else {
				dataBuffer.writeInt(mqmsg.encoding);
			}

			if (osWin) {
				dataBuffer.writeInt(reverseInt(mqmsg.characterSet));
			} else {
				dataBuffer.writeInt(mqmsg.characterSet);
			}

			dataBuffer.writeBytes(setStringToSize(mqmsg.format, 8));

			if (osWin) {
				dataBuffer.writeInt(reverseInt(mqmsg.priority));
			} else {
				dataBuffer.writeInt(mqmsg.priority);
			}

			if (osWin) {
				dataBuffer.writeInt(reverseInt(mqmsg.persistence));
			} else {
				dataBuffer.writeInt(mqmsg.persistence);
			}

			dataBuffer.write(mqmsg.messageId, 0, 24);
			dataBuffer.write(mqmsg.correlationId, 0, 24);

			if (osWin) {
				dataBuffer.writeInt(reverseInt(mqmsg.backoutCount));
			} else {
				dataBuffer.writeInt(mqmsg.backoutCount);
			}

			dataBuffer.writeBytes(setStringToSize(mqmsg.replyToQueueName, 48));
			dataBuffer.writeBytes(setStringToSize(mqmsg.replyToQueueManagerName, 48));
			dataBuffer.writeBytes(setStringToSize(mqmsg.userId, 12));

			dataBuffer.write(mqmsg.accountingToken, 0, 32);
			dataBuffer.writeBytes(setStringToSize(mqmsg.applicationIdData, 32));

			if (osWin) {
				dataBuffer.writeInt(reverseInt(mqmsg.putApplicationType));
			} else {
				dataBuffer.writeInt(mqmsg.putApplicationType);
			}

			dataBuffer.writeBytes(setStringToSize(mqmsg.putApplicationName, 28));
			dataBuffer.writeBytes(setStringToSize(getDateTimeString(mqmsg.putDateTime), 16));
			dataBuffer.writeBytes(setStringToSize(mqmsg.applicationOriginData, 4));
			dataBuffer.write(mqmsg.groupId, 0, 24);

			if (osWin) {
				dataBuffer.writeInt(reverseInt(mqmsg.messageSequenceNumber));
			} else {
				dataBuffer.writeInt(mqmsg.messageSequenceNumber);
			}

			if (osWin) {
				dataBuffer.writeInt(reverseInt(mqmsg.offset));
			} else {
				dataBuffer.writeInt(mqmsg.offset);
			}

			if (osWin) {
				dataBuffer.writeInt(reverseInt(mqmsg.messageFlags));
			} else {
				dataBuffer.writeInt(mqmsg.messageFlags);
			}

			if (osWin) {
				dataBuffer.writeInt(reverseInt(mqmsg.originalLength));
			} else {
				dataBuffer.writeInt(mqmsg.originalLength);
			}

			baos.close();
		} catch (Exception e) {
			ld.logData_Error("\tWMQ Exception Occurred while building the MQMD header ", e);
			OSLogData.syslog(className, methodName, 2, "INTERNAL_UNKNOWN_ERROR", ld.getExceptionString(e));
		}

		ld.logData_Debug("   Required Header Generated ");
		ld.logData_Debug("  } "+ className + "." + methodName );
		return baos.toByteArray();
	}

	/**
		Pads the string with blanks up to the given length; null gives all blanks.

		**/
	private String setStringToSize(String s, int length) {
		String retVal = s;
		int i;

		if (s == null) {
			retVal = "";
			for (i=0; i<length; i++) {
				retVal = retVal + " ";
			}
			return retVal;
		}
		for (i=s.length(); i<length; i++) {
			retVal = retVal + " ";
		}
		return retVal;
	}

	/**
		Reverses the byte order of an int.

		**/
	private int reverseInt(int v) {
		return (v >>> 24) | (v << 24) |
			   (v << 8) & 0x00ff0000 | (v >> 8) & 0x0000ff00;
	}

	/**
		Formats the calendar as yyyyMMddHHmmss followed by hundredths of a second.

		**/
	private String getDateTimeString(GregorianCalendar gc) {

		StringBuffer sb = new StringBuffer();
		sb.append(gc.get(GregorianCalendar.YEAR));
		int month = gc.get(GregorianCalendar.MONTH) + 1;
		if ( month < 10) sb.append('0');
		sb.append(month );
		int day = gc.get(GregorianCalendar.DAY_OF_MONTH);
		if ( day  < 10) sb.append('0');
		sb.append(day );
		int hour = gc.get(GregorianCalendar.HOUR_OF_DAY);
		if ( hour < 10) sb.append('0');
		sb.append(hour );
		int minutes = gc.get(GregorianCalendar.MINUTE);
		if ( minutes < 10) sb.append('0');
		sb.append(minutes );
		int seconds = gc.get(GregorianCalendar.SECOND);
		if ( seconds < 10) sb.append('0');
		sb.append(seconds );
		int millisecs = gc.get(GregorianCalendar.MILLISECOND);
		millisecs /= 10;
		if ( millisecs < 10) sb.append('0');
		sb.append(millisecs);

		return new String(sb.toString());

	}

	/**
		Puts the received message into the backout requeue queue.

		<p><b>Parameters:</b>
		<li>qMgr - represents the queue manager object.

		<p><b>Returns:</b> Nothing.

		@exception com.ibm.mq.MQException
		**/
	void putMessageInBackoutQueue(MQQueueManager qMgr) throws MQException {

		String methodName = "putMessageInBackoutQueue";

		ld.logData_Debug("  { "+ className + "." + methodName );

		// Open the queue for write access
		int openPutOptions = MQC.MQOO_FAIL_IF_QUIESCING | MQC.MQOO_OUTPUT;
		MQQueue myPutQueue = qMgr.accessQueue(backoutReQName,  openPutOptions, null, null, null );
		MQPutMessageOptions pmo = new MQPutMessageOptions();

		// Set these options according to your transaction requirements
		if (NodeAttributes.transaction.equals("Yes")) {
			pmo.options += MQC.MQPMO_SYNCPOINT;          // SYNCPOINT
		} else if (NodeAttributes.transaction.equals("No")) {
			pmo.options += MQC.MQPMO_NO_SYNCPOINT;       // NO SYNCPOINT
		} else if (NodeAttributes.transaction.equals("Automatic")) {
			pmo.options += 4096; // Automatic
		}

		pmo.contextReference = lq;

		// Write the Message to the queue
		myPutQueue.put(msgRcvd, pmo);
		myPutQueue.close();
		ld.logData_Info("Message put in Backout Queue Successful");
		ld.logData_Debug("  } "+ className + "." + methodName );

	}

	/**
		Prefixes the received message with a dead letter header and puts it into
		the given dead letter queue.

		<p><b>Parameters:</b>
		<li>qMgr - represents the queue manager object.
		<li>deadLetterQueueName - represents the Dead Letter Queue Name
		<li>reasonCode - reason code written into the dead letter header

		<p><b>Returns:</b> Nothing.

		@exception com.ibm.mq.MQException
		@exception java.io.IOException
		**/
	void putMessageInDeadLetterQueue(MQQueueManager qMgr, String deadLetterQueueName, int reasonCode) throws MQException , IOException {

		String methodName = "putMessageInDeadLetterQueue";

		ld.logData_Debug("  { "+ className + "." + methodName );

		msgRcvd.format = "MQDEAD  ";
		msgRcvd.seek(0);

		int msgLen = msgRcvd.getTotalMessageLength();
		byte[] strData = new byte[msgLen];
		msgRcvd.readFully(strData, 0, msgLen);
		msgRcvd.seek(0);

		byte[] strMQDLH = generateMQDLH(msgRcvd, reasonCode);
		msgRcvd.write(strMQDLH);
		msgRcvd.write(strData);
		strData = (byte[])null;

		// Open the queue for write access
		int openPutOptions = MQC.MQOO_FAIL_IF_QUIESCING | MQC.MQOO_OUTPUT;
		MQQueue myPutQueue = qMgr.accessQueue(deadLetterQueueName,  openPutOptions, null, null, null );
		MQPutMessageOptions pmo = new MQPutMessageOptions();

		// Set these options according to your transaction requirements
		if (NodeAttributes.transaction.equals("Yes")) {
			pmo.options += MQC.MQPMO_SYNCPOINT;          // SYNCPOINT
		} else if (NodeAttributes.transaction.equals("No")) {
			pmo.options += MQC.MQPMO_NO_SYNCPOINT;       // NO SYNCPOINT
		} else if (NodeAttributes.transaction.equals("Automatic")) {
			pmo.options += 4096; // Automatic
		}

		pmo.contextReference = lq;

		// Write the Message to the queue
		myPutQueue.put(msgRcvd, pmo);
		myPutQueue.close();
		ld.logData_Info("Message put in Dead Letter Queue Successful");
		ld.logData_Debug("  } "+ className + "." + methodName );

	}

	/**
		Builds a dead letter header for the given message and reason code.

		**/
	private byte[] generateMQDLH(MQMessage mqmsg, int reasonCode) {

		String methodName = "generateMQDLH";

		ld.logData_Debug("  { "+ className + "." + methodName );

		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream dataBuffer = new DataOutputStream(baos);

		try {
			dataBuffer.writeBytes("DLH ");

			if (osWin) {
				dataBuffer.writeInt(reverseInt(1));
			} else {
				dataBuffer.writeInt(1);
			}

			if (osWin) {
				dataBuffer.writeInt(reverseInt(reasonCode));
			} else {
				dataBuffer.writeInt(reasonCode);
			}

			dataBuffer.writeBytes(setStringToSize(backoutReQName, 48));
			dataBuffer.writeBytes(setStringToSize(NodeAttributes.queueManager, 48));

			if (osWin) {
				dataBuffer.writeInt(reverseInt(mqmsg.encoding));
			} else {
				dataBuffer.writeInt(mqmsg.encoding);
			}

			if (osWin) {
				dataBuffer.writeInt(reverseInt(mqmsg.characterSet));
			} else {
				dataBuffer.writeInt(mqmsg.characterSet);
			}

			dataBuffer.writeBytes(setStringToSize(mqmsg.format, 8));

			if (osWin) {
				dataBuffer.writeInt(reverseInt(65536));
			} else {
				dataBuffer.writeInt(mqmsg.putApplicationType);
			}

			dataBuffer.writeBytes(setStringToSize("AnyQMgrInputNode   ", 28));
			dataBuffer.writeBytes(setStringToSize(getDateTimeString(new GregorianCalendar()), 16));

			baos.close();
		} catch (Exception e) {
			ld.logData_Error("\tWMQ Exception Occurred while building the MQDLH header ", e);
			OSLogData.syslog(className, methodName, 2, "INTERNAL_UNKNOWN_ERROR", ld.getExceptionString(e));
		}

		ld.logData_Debug("   Required Dead Letter Header Generated ");
		ld.logData_Debug("  } "+ className + "." + methodName );

		return baos.toByteArray();
	}
} // end of queueOps class
