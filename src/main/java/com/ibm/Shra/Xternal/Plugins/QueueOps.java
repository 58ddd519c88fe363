package com.ibm.Shra.Xternal.Plugins;

import com.ibm.mq.MQC;
import com.ibm.mq.MQException;
import com.ibm.mq.MQGetMessageOptions;
import com.ibm.mq.MQMD;
import com.ibm.mq.MQMessage;
import com.ibm.mq.MQPutMessageOptions;
import com.ibm.mq.MQQueue;
import com.ibm.mq.MQQueueManager;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.GregorianCalendar;

/** Certain functionality as coded here.
    1) Logging
	2) Error handling with WMQ Errors
	3) Setting Get Message Options.
    The <code>QueueOps</code> class is the helper class to perform queue operations.
    It contains all the methods of performing <code>MQ</code> queue operations such as
    getting the message and etc.
 */
class QueueOps{
	/**Class name as a String*/
	private String className = "queueOps";
	/**Handle to the logData object*/
	private static logData logger = null;
	/**Properties of the node that reads the queue*/
	private NodeAttributes nodeAttributes = null;
	/**Handle to the target queue*/
	private MQQueue inputQueue = null;
	/**Message object*/
	MQMessage msgRcvd = null;
	/**Handle to the GetMessageOptions object*/
	private MQGetMessageOptions getOptions = null;
	
	/**Name of the queue from which the message to be received*/
	String queueName = null;
	/**Message count, used to keep track of count of message retrieved*/
	int msgCount = 0;
	/**Queue batch size, the number of messages to retrieve from the queue in one batch*/
	int QUEUE_BATCH_SIZE = 5;
	/**Name compared against the os.name property to detect Windows*/
	private String osVersion = "Windows 2k";
	/**True, if running under Windows; header integers are then written byte-reversed*/
	private boolean osWin = false;
	
	/**Holds value of Backout Threashold value*/
	int backoutThreashold; 
	/**Holds value of Backout Re-Queue queue name, if any*/
	String backoutReQName = null;
	
	/**Initializes message options object and Logging object.
	   Constructs the <code>QueueOps</code> object.
	   @param qname represents the name of the WMQ queue
	   @param qMgr represents the queue manager object
	   @param nodeAttributes represents the properties of the node
	   @exception com.ibm.mq.MQException
	 */
	public QueueOps(String qname, MQQueueManager qMgr, NodeAttributes nodeAttributes) throws MQException{
		this.nodeAttributes = nodeAttributes;
		// Instantiate the Log Data, if it is not already
		logger = logData.getInstance();
		logger.logData_Debug(" { "+className);
		// check the OS flavor
		if (osVersion.regionMatches(true, 0, System.getProperty("os.name"), 0, 5) ){
			logger.logData_Debug("  OS found to be windows version ");
			osWin = true;
		}
		else{
			logger.logData_Debug("  OS found to be NOT windows version ");
			osWin = false;
		}
		// Queue name as specified by the user
		queueName = qname;
		logger.logData_Debug("  Queue name set to : "+ qname);
		
		int[] selectors = {MQC.MQIA_BACKOUT_THRESHOLD, MQC.MQCA_BACKOUT_REQ_Q_NAME};
		int[] intAttrs = new int[1];
		byte[]charAttrs = new byte[MQC.MQ_Q_NAME_LENGTH];
		int openOptions = MQC.MQOO_INQUIRE | MQC.MQOO_INPUT_AS_Q_DEF | MQC.MQOO_BROWSE | MQC.MQOO_SAVE_ALL_CONTEXT;
		inputQueue = qMgr.accessQueue(qname,openOptions,null,null,null);
		inputQueue.inquire(selectors, intAttrs, charAttrs);
		backoutThreashold  = intAttrs[0];
		backoutReQName = new String( charAttrs);
		logger.logData_Debug("  Backout Threashold of the queue "+ backoutThreashold);
		logger.logData_Debug("  Backout ReQueue name is "+ backoutReQName);
		// Close the queue handle used for the inquiry
		getDisconnected();
		
		// Instantiate the message object, should be done only once
		msgRcvd = new MQMessage();
		logger.logData_Debug("  Message object created ");
		
		/* Set up Get Message Options*/
		getOptions= new MQGetMessageOptions();
		// set the getMessageOptions into the object
		getOptions.options = getOptions.options + MQC.MQGMO_NO_WAIT + MQC.MQGMO_FAIL_IF_QUIESCING;
		/* Optionally set up transactional settings from the SHRA configuration entry */
		// Syncpoint behaviour follows the configured transaction mode
		if ( nodeAttributes.transaction.equals("Yes") ){
			getOptions.options += MQC.MQGMO_SYNCPOINT;
		}
		else if ( nodeAttributes.transaction.equals("No") ){
			getOptions.options += MQC.MQGMO_NO_SYNCPOINT;
		}
		else if ( nodeAttributes.transaction.equals("Automatic") ){
			getOptions.options += MQC.MQGMO_SYNCPOINT_IF_PERSISTENT ;
		}
		logger.logData_Debug("  Get Message Options set ");
		logger.logData_Debug(" } "+className);
	}
	
	/**Connects to the input queue to read the message.
	   Instantiates the WMQ Queue object and opens an input queue handle.
	   @param qMgr represents the queue manager object
	   @exception com.ibm.mq.MQException
	 */
	public void getConnected(MQQueueManager qMgr) throws MQException{
		logger.logData_Debug(" { "+className+".getConnected ");
		// Connect to the queue to which messages are expected to be delivered.
		int openOptions = MQC.MQOO_INPUT_AS_Q_DEF | MQC.MQOO_FAIL_IF_QUIESCING ;
		// get the queue connected
		inputQueue = qMgr.accessQueue(queueName,openOptions);
		logger.logData_Debug("  Connected to Queue : "+queueName);
		logger.logData_Debug(" } "+className+".getConnected ");
	}
	
	/**Gets a message from the queue.
	   Gets the next message from the queue and returns the generated MQMD header
	   followed by the message data.
	   @return array of bytes, the MQMD header followed by the message data, or null if no message was read
	   @exception java.io.IOException
	 */
	public byte[] getMQMessage() throws IOException{
		String methodName = "getMQMessage"; 
		byte[] strData = null;
		byte[] msgText = null;
		logger.logData_Debug(" { "+className+"."+methodName);
		try {
			// Get message from the queue
			// -----------------------------------------------------------------------------------------------
			// Clear all the data from the message object
			msgRcvd.clearMessage();
			// Now get message into the message object
			msgRcvd.correlationId = MQC.MQCI_NONE;
			msgRcvd.messageId = MQC.MQMI_NONE;
			inputQueue.get(msgRcvd,getOptions);
			// The text of the message received from the queue
			int msgLen = msgRcvd.getTotalMessageLength();
			strData = new byte[msgLen];
			msgRcvd.readFully(strData,0, msgLen);
			logger.logData_Debug("  Message received from queue : "+queueName+" ' "+new String(strData)+" '");
			byte[] strMQMD = generateMQMD(msgRcvd);
			int length = strData.length + strMQMD.length;
			msgText = new byte[length];
			int i=0;
			int j=0;
			for (; i < strMQMD.length; i++){
				msgText[i] = strMQMD[i];
			}
			for (; j < strData.length; j++){
				msgText[i]=strData[j];
				i++;
			}
			logger.logData_Debug("  Message generated ' "+ new String(msgText) +" '");
		}
		catch(MQException ex){
			if (ex.reasonCode == MqConstants.MQRC_NO_MSG_AVAILABLE){
				logger.logData_Debug("\tIgnore Exception as there are no messages in the Queue ; " +queueName+ " , switch to next queue");
			}
			else if (ex.reasonCode == MqConstants.MQRC_CONNECTION_BROKEN || ex.reasonCode == MqConstants.MQRC_CONNECTION_QUIESCING || ex.reasonCode == MqConstants.MQRC_Q_MGR_QUIESCING || ex.reasonCode == MqConstants.MQRC_Q_MGR_STOPPING){
				logger.logData_Error("\t Fatal error. Queue Manager not available. WMQ Exception Occurred, Completion code " + ex.completionCode + " Reason code " + ex.reasonCode);
				logger.logData_Error("\tWMQ Exception Detailed Stack Trace : ",ex);
				OSLogData.syslog(className,methodName,2,"MQ_ERROR",logger.getExceptionString(ex));
			}
			else{
				logger.logData_Error("\t Failed to read message. WMQ Exception Occurred, Completion code " + ex.completionCode + " Reason code " + ex.reasonCode);
				logger.logData_Error("\tWMQ Exception Detailed Stack Trace : ",ex);
				OSLogData.syslog(className,methodName,2,"MQ_ERROR",logger.getExceptionString(ex));
			}
		}
		logger.logData_Debug(" } "+className+"."+methodName);
		return msgText;		
	}
	
	/**Disconnects from tha queue once the message is read.
	   This is used to close the input queue handle.
	   @exception com.ibm.mq.MQException
	 */
	public void getDisconnected() throws MQException{
		// We have now finished with the queue and message, so close queue if no longer needed
		inputQueue.close();
	}
	
	/**Builds an MQMD header from the fields of the given message*/
	private byte[] generateMQMD(MQMessage mqmsg){
		String methodName = "generateMQMD";
		logger.logData_Debug("  { "+className+"."+methodName);
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream dataBuffer  = new DataOutputStream( baos); 
		try{
			dataBuffer.writeBytes("MD  ");
			if (osWin) dataBuffer.writeInt(reverseInt(((MQMD)mqmsg).getVersion()));
			else dataBuffer.writeInt(((MQMD)mqmsg).getVersion());
			
			if (osWin) dataBuffer.writeInt(reverseInt(((MQMD)mqmsg).report));
			else dataBuffer.writeInt(((MQMD)mqmsg).report);
			
			if (osWin) dataBuffer.writeInt(reverseInt(((MQMD)mqmsg).messageType));
			else dataBuffer.writeInt(((MQMD)mqmsg).messageType);
			
			if (osWin) dataBuffer.writeInt(reverseInt(((MQMD)mqmsg).expiry));
			else dataBuffer.writeInt(((MQMD)mqmsg).expiry);
				
			if (osWin) dataBuffer.writeInt(reverseInt(((MQMD)mqmsg).feedback));
			else dataBuffer.writeInt(((MQMD)mqmsg).feedback);
				
			if (osWin) dataBuffer.writeInt(reverseInt(((MQMD)mqmsg).encoding));
			else dataBuffer.writeInt(((MQMD)mqmsg).encoding);
			
			if (osWin) dataBuffer.writeInt(reverseInt(((MQMD)mqmsg).characterSet));
			else dataBuffer.writeInt(((MQMD)mqmsg).characterSet);
				
			dataBuffer.writeBytes(setStringToSize(((MQMD)mqmsg).format,8));
			
			if (osWin) dataBuffer.writeInt(reverseInt(((MQMD)mqmsg).priority));
			else dataBuffer.writeInt(((MQMD)mqmsg).priority);
				
			if (osWin) dataBuffer.writeInt(reverseInt(((MQMD)mqmsg).persistence));
			else dataBuffer.writeInt(((MQMD)mqmsg).persistence);
				
			dataBuffer.write(((MQMD)mqmsg).messageId,0,MQC.MQ_MSG_ID_LENGTH);
				
			dataBuffer.write(((MQMD)mqmsg).correlationId,0,MQC.MQ_CORREL_ID_LENGTH);
				
			if (osWin) dataBuffer.writeInt(reverseInt(((MQMD)mqmsg).backoutCount));
			else dataBuffer.writeInt(((MQMD)mqmsg).backoutCount);	
				
			dataBuffer.writeBytes(setStringToSize(((MQMD)mqmsg).replyToQueueName,MQC.MQ_Q_NAME_LENGTH));
			
			dataBuffer.writeBytes(setStringToSize(((MQMD)mqmsg).replyToQueueManagerName,48));
			
			dataBuffer.writeBytes(setStringToSize(((MQMD)mqmsg).userId,12));

			dataBuffer.write(((MQMD)mqmsg).accountingToken,0,32);
				
			dataBuffer.writeBytes(setStringToSize(((MQMD)mqmsg).applicationIdData,32));
			
			if (osWin) dataBuffer.writeInt(reverseInt(((MQMD)mqmsg).putApplicationType));
			else dataBuffer.writeInt(((MQMD)mqmsg).putApplicationType);	

			dataBuffer.writeBytes(setStringToSize(((MQMD)mqmsg).putApplicationName,28));
				
			dataBuffer.writeBytes(setStringToSize(getDateTimeString(((MQMD)mqmsg).putDateTime),16));
				
			dataBuffer.writeBytes(setStringToSize(((MQMD)mqmsg).applicationOriginData,4));
				
			dataBuffer.write(((MQMD)mqmsg).groupId,0,24);
			
			if (osWin) dataBuffer.writeInt(reverseInt(((MQMD)mqmsg).messageSequenceNumber));
			else dataBuffer.writeInt(((MQMD)mqmsg).messageSequenceNumber);
			
			if (osWin) dataBuffer.writeInt(reverseInt(((MQMD)mqmsg).offset));
			else dataBuffer.writeInt(((MQMD)mqmsg).offset);
				
			if (osWin) dataBuffer.writeInt(reverseInt(((MQMD)mqmsg).messageFlags));
			else dataBuffer.writeInt(((MQMD)mqmsg).messageFlags);

			if (osWin) dataBuffer.writeInt(reverseInt(((MQMD)mqmsg).originalLength));
			else dataBuffer.writeInt(((MQMD)mqmsg).originalLength);
			baos.close();
		}
		catch (Exception e){
			logger.logData_Error("\tWMQ Exception Occurred while building the MQMD header ",e);
			OSLogData.syslog(className,methodName,2,"INTERNAL_UNKNOWN_ERROR",logger.getExceptionString(e));
		}
		logger.logData_Debug("   Required Header Generated ");
		logger.logData_Debug("  } "+className+"."+methodName);
		return baos.toByteArray();
	}
	
	/**Pads the string with blanks up to the given length; null gives all blanks*/
	private String setStringToSize(String s, int length){
		String retVal = s;
		if(s == null){
			retVal = "";
			for (int i=0;i<length;i++){
				retVal += " ";
			}
			return retVal;
		}
		for(int i=s.length();i<length;i++){
			retVal+=" ";
		}
		return retVal;
	}

	/**Reverses the byte order of an int*/
	private int reverseInt(int v){
		return (v >>> 24) | (v << 24) | (v << 8) & 0x00ff0000  | (v >> 8) & 0x0000ff00 ;
	}
	
	/**Formats the calendar as yyyyMMddHHmmss followed by hundredths of a second*/
	private String getDateTimeString(GregorianCalendar gc)
	{
		// need to pad with zeroes, and truncate milliseconds to 1/100ths of seconds
		
		StringBuffer sb = new StringBuffer();
		
		int year = gc.get(Calendar.YEAR);
		sb.append(year);
		
		int month = gc.get(Calendar.MONTH) + 1; // zero based
		if (month < 10)
			sb.append('0');
		sb.append(month);
		
		int day = gc.get(Calendar.DAY_OF_MONTH);
		if (day < 10)
			sb.append('0');
		sb.append(day);
		
		int hour = gc.get(Calendar.HOUR_OF_DAY);
		if (hour < 10)
			sb.append('0');
		sb.append(hour);

		int minutes = gc.get(Calendar.MINUTE);
		if (minutes < 10)
			sb.append('0');
		sb.append(minutes);

		int seconds = gc.get(Calendar.SECOND);
		if (seconds < 10)
			sb.append('0');
		sb.append(seconds);
		
		int millisecs = gc.get(Calendar.MILLISECOND);
		millisecs = millisecs / 10; // only supply 1/100ths
		if (millisecs < 10)
			sb.append('0');
		sb.append(millisecs);
		
		return sb.toString();
	}

	/**Puts the received message on the backout re-queue.
	   @param qMgr represents the queue manager object
	   @exception com.ibm.mq.MQException
	 */
	void putMessageInBackoutQueue(MQQueueManager qMgr) throws MQException {
		String methodName = "putMessageInBackoutQueue";
		logger.logData_Debug("  { "+className+"."+methodName);
		
		// Open the queue for write access
		int openPutOptions = MQC.MQOO_OUTPUT | MQC.MQOO_FAIL_IF_QUIESCING;
        MQQueue myPutQueue = qMgr.accessQueue(backoutReQName, openPutOptions, null, null, null);
        MQPutMessageOptions pmo = new MQPutMessageOptions();
        // Set these options according to your transaction requirements: SYNCPOINT, NO SYNCPOINT or Automatic
        if ( nodeAttributes.transaction.equals("Yes") ){
			pmo.options += MQC.MQGMO_SYNCPOINT;
		}
		else if ( nodeAttributes.transaction.equals("No") ){
			pmo.options += MQC.MQGMO_NO_SYNCPOINT;
		}
		else if ( nodeAttributes.transaction.equals("Automatic") ){
			// A put has no syncpoint-if-persistent option: under syncpoint as the get was
			pmo.options += msgRcvd.persistence == MQC.MQPER_PERSISTENT ? MQC.MQPMO_SYNCPOINT : MQC.MQPMO_NO_SYNCPOINT ;
		}
        
        // set the context to be the same as originally received
        pmo.contextReference = inputQueue;
        
    	// Write the Message to the queue
    	try {
    		myPutQueue.put(msgRcvd,pmo);
    	} finally {
    		myPutQueue.close();
    	}
        logger.logData_Info("Message put in Backout Queue Successful");
        logger.logData_Debug("  } "+className+"."+methodName);
	}

	/**Moves the message queue to the Dead Letter queue.
	   Prefixes the received message with a dead letter header and puts it into
	   the given dead letter queue.
	   @param qMgr represents the queue manager object
	   @param deadLetterQueueName represents the Dead Letter Queue Name
	   @param reasonCode reason code written into the dead letter header
	   @exception com.ibm.mq.MQException
	   @exception java.io.IOException
	 */
	void putMessageInDeadLetterQueue(MQQueueManager qMgr, String deadLetterQueueName, int reasonCode) throws MQException, IOException {
		String methodName = "putMessageInDeadLetterQueue";
		logger.logData_Debug("  { "+className+"."+methodName);
		
        // Construct the dead letter header from the original MQMD and data
        // ---------------------------------------------------------------------------------------------------------------
        // msgRcvd holds the message data as received from the original queue
        // Produce a byte array to represent the data
        msgRcvd.seek(0);
        int msgLen = msgRcvd.getTotalMessageLength();
		byte[] strData = new byte[msgLen];
		msgRcvd.readFully(strData,0, msgLen);
		// Produce a byte array to represent the MQDLH data to be produced
        msgRcvd.seek(0);
        byte[] strMQDLH = generateMQDLH(msgRcvd, reasonCode);
		// Reset the format field in the message descriptor
        msgRcvd.format = MQC.MQFMT_DEAD_LETTER_HEADER;
        // Now the MQDLH data is written into the MQMessage, ahead of the original data
        msgRcvd.write(strMQDLH);
        msgRcvd.write(strData);
        strData = null;
        // Look up destination queue
        // Open the queue for write access
        int openPutOptions = MQC.MQOO_OUTPUT | MQC.MQOO_FAIL_IF_QUIESCING ;
        MQQueue myPutQueue = qMgr.accessQueue(deadLetterQueueName, openPutOptions, null, null, null);
        MQPutMessageOptions pmo = new MQPutMessageOptions();
        // Set these options according to your transaction requirements: SYNCPOINT, NO SYNCPOINT or Automatic
        if ( nodeAttributes.transaction.equals("Yes") ){
			pmo.options += MQC.MQGMO_SYNCPOINT;
		}
		else if ( nodeAttributes.transaction.equals("No") ){
			pmo.options += MQC.MQGMO_NO_SYNCPOINT;
		}
		else if ( nodeAttributes.transaction.equals("Automatic") ){
			// A put has no syncpoint-if-persistent option: under syncpoint as the get was
			pmo.options += msgRcvd.persistence == MQC.MQPER_PERSISTENT ? MQC.MQPMO_SYNCPOINT : MQC.MQPMO_NO_SYNCPOINT ;
		}
        // set the context to be the same as originally received
        pmo.contextReference = inputQueue;
    	// Write the Message to the queue
    	try {
    		myPutQueue.put(msgRcvd,pmo);
    	} finally {
    		myPutQueue.close();
    	}
        logger.logData_Info("Message put in Dead Letter Queue Successful");
        logger.logData_Debug("  } "+className+"."+methodName);
	}

	/**Builds a dead letter header for the given message and reason code*/
	private byte[] generateMQDLH(MQMessage mqmsg,int reasonCode){
		String methodName = "generateMQDLH";
		logger.logData_Debug("  { "+className+"."+methodName);
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream dataBuffer  = new DataOutputStream( baos); 
		try{
			dataBuffer.writeBytes("DLH ");
			if (osWin) dataBuffer.writeInt(reverseInt(1));
			else dataBuffer.writeInt(1);
			if (osWin) dataBuffer.writeInt(reverseInt(reasonCode));
			else dataBuffer.writeInt(reasonCode);
			dataBuffer.writeBytes(setStringToSize(queueName,MQC.MQ_Q_NAME_LENGTH));
			dataBuffer.writeBytes(setStringToSize(nodeAttributes.queueManager,48));
			if (osWin) dataBuffer.writeInt(reverseInt(((MQMD)mqmsg).encoding));			
			else dataBuffer.writeInt(((MQMD)mqmsg).encoding);
			if (osWin) dataBuffer.writeInt(reverseInt(((MQMD)mqmsg).characterSet));
			else dataBuffer.writeInt(((MQMD)mqmsg).characterSet);
			dataBuffer.writeBytes(setStringToSize(((MQMD)mqmsg).format,8));
			if (osWin) dataBuffer.writeInt(reverseInt(65536));
			else dataBuffer.writeInt(((MQMD)mqmsg).putApplicationType);	
			dataBuffer.writeBytes(setStringToSize("AnyQMgrInputNode   ",28));
			dataBuffer.writeBytes(setStringToSize(getDateTimeString(new GregorianCalendar()),16));
			baos.close();
		}
		catch (Exception e){
			logger.logData_Error("\tWMQ Exception Occurred while building the MQDLH header ",e);
			OSLogData.syslog(className,methodName,2,"INTERNAL_UNKNOWN_ERROR",logger.getExceptionString(e));
		}
		logger.logData_Debug("   Required Dead Letter Header Generated ");
		logger.logData_Debug("  } "+className+"."+methodName);
		return baos.toByteArray();
	}
// end of queueOps class
}
