package com.ibm.Shra.Xternal.Plugins;

import com.ibm.broker.plugin.MbFatalException;
import com.ibm.broker.plugin.MbRecoverableException;
import com.ibm.mq.MQEnvironment;
import com.ibm.mq.MQException;
import com.ibm.mq.MQQueueManager;

import java.io.IOException;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;

public class MQOps {

	private String className = "MQOps";
	private static logData ld = null;
	// Properties of the node that uses this object
	private NodeAttributes nodeAttributes = null;
	
	// MQ related attributes
	private MQQueueManager qMgr = null;

	// Queue data holder, once Queue name is parsed, an object of 
	// QueueOps is created for each Queue
	private QueueOps[] qopsList = null;
	private int     qopsListSize; 
	private int     qopsListIndex = 0; 

	// QMgr DeadLetterQueue name
	private String deadLetterQueueName = null;
	// Queue manager CCSID, as inquired from the queue manager
	private int qmgr_CCSID;
	
	public MQOps (NodeAttributes nodeAttributes) {
		this.nodeAttributes = nodeAttributes;
		// Grab logData object , we do so be calling instaceMethod
		ld = logData.getInstance();
		
		ld.logData_Debug(" { " + className);
		// Return pertinent exceptions only		
		MQException.log = null ;
		ld.logData_Debug(" } " + className);
	}
	
	/**
	 * Init method creates MQQueueManager, establishes connection, and then proceeds to connect queues 
	 * On an MQ failure it disconnects and throws, so that the node starts again on its next run
	 */
	public void init () throws MbRecoverableException {
		String methodName = "init";
		int[] selectors;
		int[] intAttrs;
		byte[] charAttrs;
		
		ld.logData_Debug( " { " + className + "." + methodName);
		try { 
			// Grab host name from NodeAttributes and set within MQEnvironment
			if ( nodeAttributes.hostName != null ) {
				MQEnvironment.hostname = nodeAttributes.hostName ;
				ld.logData_Debug( "  Host name set as : " + nodeAttributes.hostName ) ;
			}
			// Grab port number from NodeAttributes and set within MQEnvironment
			if ( nodeAttributes.port != -1 ) {
				MQEnvironment.port =  nodeAttributes.port  ;
				ld.logData_Debug( "  Port number set as : " + nodeAttributes.port ) ;
			}
			// Grab channel  name from NodeAttributes and set within MQEnvironment
			if ( nodeAttributes.channel != null ) {
				MQEnvironment.channel = nodeAttributes.channel ;
				ld.logData_Debug( "  Channel name set as : " + nodeAttributes.channel ) ;
			}			
			// Establish MQ connection for specific queue manager
			if ( nodeAttributes.queueManager != null ) {
				// Set MQ transport mode in MQEnvironment
				MQEnvironment.properties.put("MQC.TRANSPORT_PROPERTY", "MQC.TRANSPORT_MQSERIES"); 
				qMgr = new MQQueueManager( nodeAttributes.queueManager );
				// setup selectors which we going to inquire
				selectors = new int[] { 
						MqConstants.MQIA_CODED_CHAR_SET_ID,
						MqConstants.MQCA_DEAD_LETTER_Q_NAME
				};
		        // setup intAttrs
		        intAttrs = new int[1];

		        // setup charAttrs
		        charAttrs = new byte[MqConstants.MQ_Q_NAME_LENGTH];
				// MQQueueManager object implemnts MQManagedObject
				qMgr.inquire(selectors, intAttrs, charAttrs);
				qmgr_CCSID = intAttrs[0];
				deadLetterQueueName = new String( charAttrs );
				deadLetterQueueName = deadLetterQueueName.trim();
				if (deadLetterQueueName.equals("")) {
					deadLetterQueueName = "SYSTEM.DEAD.LETTER.QUEUE";
				}				
				
				ld.logData_Debug( "  QMgr CCSID is " + qmgr_CCSID);
				ld.logData_Debug( "  QMgr DeadLetterQueue name is " + deadLetterQueueName );
				ld.logData_Debug( "  Connected to QueueManager : " + nodeAttributes.queueManager ) ;
			}
			// Comma delimited Queue name list provided in Configaration panel
			// this list is parsed by parseQueueList method
			// Here is we are establishing connection to each queues
			if ( nodeAttributes.queues != null ) {
				ld.logData_Debug( "  Establish / Parse all queue names ");
				parseQueueList(); 
				ld.logData_Debug( "  Establish Connection To All Queues "); 
				for ( qopsListIndex = 0 ; qopsListIndex < qopsListSize; qopsListIndex ++)	
					qopsList[qopsListIndex].getConnected(qMgr);
				ld.logData_Debug( "  Connection Established To All Queues ");
			}	
		} catch ( MQException ex ) {
			ld.logData_Error( "	WMQ Exception Occurred, Completion code " + ex.completionCode + " Reason code " + ex.reasonCode);
			ld.logData_Error( "	WMQ Exception Detailed Stack Trace : " , ex);
			// Log original exception in WMQ format
			OSLogData.syslog(className, methodName, 2, "MQ_ERROR", ld.getExceptionString(ex));
			// Disconnect, which also closes the queues opened, so that the next init connects anew
			try {
				if ( qMgr != null )
					qMgr.disconnect( ) ;
			} catch ( MQException dex ) { // the connection is gone either way
			}
			throw new MbRecoverableException(className, methodName, "com.ibm.Shra.Xternal.Plugins.IA97",
					"MQ_ERROR", ld.getExceptionString(ex), null);
		}
		qopsListIndex =  0;
		ld.logData_Debug( " } " + className + "." + methodName);
	}
	
	/**
	 * Release all resources
	 */
	public void releaseResources (  ){
		String methodName = "releaseResources";
		ld.logData_Debug( " { " + className + "." + methodName);		
		try { 
			if ( qopsList != null ) {
				// Disconnect all the queues of MQOps class object
				for ( qopsListIndex = 0; qopsListIndex < qopsListSize; qopsListIndex ++) {
					qopsList[qopsListIndex].getDisconnected(); 
					ld.logData_Debug( "  Disconnected  Queue  : " +  qopsList[qopsListIndex].queueName );
				}	
			}	
			// Disconnect from QueueManager		
			if ( qMgr != null )
				qMgr.disconnect( ) ; 
			ld.logData_Debug( "  Disconnected QueueManager : " + nodeAttributes.queueManager );
		} catch ( MQException ex ) {
			ld.logData_Error( "	WMQ Exception Occurred, Completion code " + ex.completionCode + " Reason code " + ex.reasonCode);
			ld.logData_Error( "	WMQ Exception Detailed Stack Trace : " , ex);
			OSLogData.syslog(className, methodName, 2, "MQ_ERROR", ld.getExceptionString(ex));
		}
		ld.logData_Debug( " } " + className + "." + methodName);	
	}
	
	
	/**
	 * MQOps.getMessage returns the MQ message content as bytes. Each queue is represented by a QueueOps
	 * instance holding its properties and the mechanism to connect and disconnect the queue. Queues are
	 * read in turn, switching to the next queue after QUEUE_BATCH_SIZE messages or when no message is available.
	 * 
	 * @return byte[]
	 */
	public byte[]   getMessage () {
		String methodName = "getMessage";
		ld.logData_Debug( " { " + className + "." + methodName);
		byte[] msgText = null;
		QueueOps qops = null;
		try {
			qops = qopsList[qopsListIndex];
			// See, if it is first time of reading from queue , let it read from queue
			// OR If previous queue has been read QUEUE_BATCH_SIZE  times and switched to next queue
			// Then allow to read from queue, include first queue nly. At this logic last queue changes and then it's turn of first queue.
			if (qops.msgCount < qops.QUEUE_BATCH_SIZE) {	
				// read message here if any is available
				msgText =  qops.getMQMessage();
				if (msgText != null) {
					// If message is not null i.e. got any message; then let application proceed with this message	
					ld.logData_Debug( "  Message received ' " + new String(msgText) + " '");
					qops.msgCount++;
					return ( msgText );
				} else {
					// here means, ,message not fround in queue, so is turn of next Queue to take care of.
					// So, let's do operations for switching to next queue.
					// reset the message count of previous QUEUE
					qops.msgCount = 0;  
					if (qopsListIndex < ( qopsListSize -1)) 
						qopsListIndex++;
					else 
						qopsListIndex = 0;
				}
			} else {
				// here counter reached to max, more then specific number of msg has been read.
				// So its turn of next Queue to take care of.
				// Here we are going to switch to next queue, for starting processing message.
				qops.msgCount = 0;   
				ld.logData_Debug( "  Switching to next queue "); 
				if (qopsListIndex < ( qopsListSize -1)) 
					qopsListIndex++;
				else 
					qopsListIndex = 0;
			}
		} catch (IOException ioe) {
			ld.logData_Error( "	Unpredicted Exception Occurred " , ioe ) ;
			OSLogData.syslog(className, methodName, 2, "INTERNAL_UNKNOWN_ERROR", ld.getExceptionString(ioe));
		}
		ld.logData_Debug( " } " + className + "." + methodName);
		return ( msgText );		
	}

	
	public void acknowledgeMessage () {
		String methodName = "acknowledgeMessage";
		ld.logData_Debug( " { " + className + "." + methodName);
		try  {
			// Commit on qmgr does imply to operation on all the QueueS
			qMgr.commit( ) ;	
			ld.logData_Debug( "  Message acknowledged for syncpoint ");
		} catch (MQException ex ) {
			ld.logData_Error( "	WMQ Exception occurred Completion code " + ex.completionCode + " Reason code " + ex.reasonCode);
			ld.logData_Error( "	WMQ Exception Detailed Stack Trace : " , ex);
			OSLogData.syslog(className, methodName, 2, "MQ_ERROR", ld.getExceptionString(ex));						
		}
		ld.logData_Debug( " } " + className + "." + methodName);		
	}
	
	public void backoutMessage () throws MbFatalException {
		String methodName = "backoutMessage";
		ld.logData_Debug( " { " + className + "." + methodName);		
		try  {
			// Messages backed out more often than the threshold are treated as poison messages
			if (qopsList[qopsListIndex].msgRcvd.backoutCount <= qopsList[qopsListIndex].backoutThreashold ) {
				ld.logData_Debug( "  Message backedout, backout count is : " + qopsList[qopsListIndex].msgRcvd.backoutCount);
				// Rollback all the queues in QueueManager's scope
				qMgr.backout( );
			} else { // move message to backoutReQueue
				ld.logData_Info("Poisoned message is moving to " + qopsList[qopsListIndex].backoutReQName);
				qopsList[qopsListIndex].putMessageInBackoutQueue(qMgr);
				qMgr.commit( ) ;	
			}
		} catch (MQException ex ) {
			ld.logData_Error( "	WMQ Exception occurred Completion code " + ex.completionCode + " Reason code " + ex.reasonCode);
			ld.logData_Error( "	WMQ Exception Detailed Stack Trace : " , ex);
			OSLogData.syslog(className, methodName, 2, "MQ_ERROR", ld.getExceptionString(ex));

			try {
				// Move message to the dead letter queue when the backout requeue is full or unknown
				if (ex.reasonCode == MqConstants.MQRC_Q_FULL || ex.reasonCode == MqConstants.MQRC_UNKNOWN_OBJECT_NAME) {
					ld.logData_Error( "	 Backout ReQueue Message put failure. Reason code " + ex.reasonCode);
					ld.logData_Error( "	 Now Put the message in Qmgr's Dead Letter Queue");	
					qopsList[qopsListIndex].putMessageInDeadLetterQueue(qMgr, deadLetterQueueName, ex.reasonCode);
					OSLogData.syslog(className, methodName, 0, "WBIMB_DEAD_INFO", ld.getExceptionString(ex));
					qMgr.commit( ) ;	
				} else {
					// Any other failure: back the message out to its queue, rather than leave it in the unit of work
					qMgr.backout( );
				}
			} catch (MQException mqex) {
				ld.logData_Error( "	Terrible error while putting the message on Dead Letter Queue");
				ld.logData_Error( "	WMQ Exception occurred Completion code " + mqex.completionCode + " Reason code " + mqex.reasonCode);
				ld.logData_Error( "	WMQ Exception Detailed Stack Trace : " , mqex);
				OSLogData.syslog(className, methodName, 2, "WBIMB_DEAD_ERROR", ld.getExceptionString(mqex));
				throw new MbFatalException(className, methodName, "com.ibm.Shra.Xternal.Plugins.IA97",
						"WBIMB_DEAD_ERROR", ld.getExceptionString(mqex), null);
			} catch (IOException ioe) {
				ld.logData_Error( "	Terrible unpredicted Exception Occurred during DLH generation " , ioe ) ;
				OSLogData.syslog(className, methodName, 2, "INTERNAL_UNKNOWN_ERROR", ld.getExceptionString(ioe));				
				throw new MbFatalException(className, methodName, "com.ibm.Shra.Xternal.Plugins.IA97",
						"INTERNAL_UNKNOWN_ERROR", ld.getExceptionString(ioe), null);
			}
		}
		ld.logData_Debug( " } " + className + "." + methodName);				
	}
	
	/**
	 * parseQueueList creates a array(queue) of objects of Class QueueOps. methos parsed queue name as provide in Nodes Config (Params )
	 * for each queue name;configuratio iobject is created .
	 *  
	 */
	private void parseQueueList () throws MQException {
		String methodName = "parseQueueList";
		ld.logData_Debug( " { " + className + "." + methodName);
		try {
			StringTokenizer st = new StringTokenizer(nodeAttributes.queues, ",");
			qopsListSize = st.countTokens(); 
			qopsList = new QueueOps[qopsListSize];
			ld.logData_Debug( "  Number of queues found to be : " + qopsListSize);
			for (qopsListIndex = 0; qopsListIndex <= qopsListSize; qopsListIndex++) {
				qopsList[qopsListIndex] = new QueueOps (st.nextToken(), qMgr, nodeAttributes) ;
			}	
			qopsListIndex = 0;
		} catch (MQException mqex) {
			ld.logData_Error( "	WMQ Exception occurred Completion code " + mqex.completionCode + " Reason code " + mqex.reasonCode);
			ld.logData_Error( "	WMQ Exception Detailed Stack Trace : " , mqex);
			OSLogData.syslog(className, methodName, 2, "MQ_ERROR", ld.getExceptionString(mqex));
			// A queue that can't be opened fails init, rather than leave the list with a gap
			throw mqex;
		}	catch (NoSuchElementException e) { // this an end of iteration of StringTokenizer
		}	
		ld.logData_Debug( " } " + className + "." + methodName);		
	}
	
}
