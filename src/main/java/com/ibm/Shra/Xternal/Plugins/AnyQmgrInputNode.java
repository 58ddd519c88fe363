package com.ibm.Shra.Xternal.Plugins;

import com.ibm.broker.plugin.MbBrokerException;
import com.ibm.broker.plugin.MbConfigurationException;
import com.ibm.broker.plugin.MbException;
import com.ibm.broker.plugin.MbInputNode;
import com.ibm.broker.plugin.MbInputNodeInterface;
import com.ibm.broker.plugin.MbMessage;
import com.ibm.broker.plugin.MbMessageAssembly;
import com.ibm.broker.plugin.MbOutputTerminal;
import com.ibm.broker.plugin.MbRecoverableException;

/********************************************************************************************************************
*																													*
* This Broker Input Node  for WebSphere MB Message Flows 						     									*
* This node provides functionality for capturing messages from queues on any queue manager other than current broker. 
* This is achieved by connecting to the queue manager via a client channel.
* Node has options to set domain, messageSet, messageType and messageFormat properties.                                                                                     *
*																													*
* Implements a broker input node that reads raw messages through MQOps and sends them into the
* message flow. The broker calls run repeatedly; the first call applies the log level and runs
* initializeAll, which copies parser and domain settings into node attributes, checks the MRM
* settings and queue names, and starts MQOps. Each later call fetches one message, wraps it in a
* new assembly and propagates it to the out terminal, then the finally block commits or backs it
* out through MQOps based on msgState. The property getters and setters read and write this
* node's own NodeAttributes, which it hands to its MQOps.
*																													*
********************************************************************************************************************/
public class AnyQmgrInputNode extends MbInputNode implements MbInputNodeInterface 
{

	/**
	 * Prefix used in every log and syslog entry; it matches the value returned by getNodeName.
	 */
	private String className = "AnyQmgrInputNode";
	private MbOutputTerminal outTerminal = null;
	private MbOutputTerminal failureTerminal = null;

	private final static String OUTPUT_TERMINAL  = "out";
	private final static String FAILURE_TERMINAL = "failure";
	
	
	private logData logdt = null;
	/**
	 * This node's properties, held per node so that each instance reads its own queues
	 */
	final NodeAttributes nodeAttributes = new NodeAttributes();
	private MQOps mqOperations = null;
	/**
	 * Set true only after initializeAll finishes, including MQOps.init; run checks it on every call,
	 * so a failed setup is retried on the next call, and onDelete uses it to decide whether MQ
	 * resources need releasing.
	 */
	private boolean initialized = false;
	/**
	 * Cleared only when the queue list is empty; while false, run returns 104 without reading a
	 * queue, and nothing in this class sets it back to true.
	 */
	private boolean queueFlag = true;
	/**
	 * Outcome of the current message: true leads the finally block to acknowledge and run to return
	 * 102; a failure or an unattached out terminal sets it false, leading to backout.
	 */
	private boolean msgState  = true;

	public AnyQmgrInputNode() throws MbException
	{
		// Create terminals for output nodes
		// The terminal names passed here are the same strings as OUTPUT_TERMINAL and FAILURE_TERMINAL;
		// the failure terminal is created, but run never propagates to it.
		setOutTerminal(createOutputTerminal(OUTPUT_TERMINAL));
		setFailureTerminal(createOutputTerminal(FAILURE_TERMINAL)); 
		
		// Makes the broker parse each created message starting with the MQHMD parser, so the raw bytes
		// must begin with an MQ message descriptor.
		setAttribute("firstParserClassName", "MQHMD");

		logdt = logData.getInstance();
		mqOperations = new MQOps(nodeAttributes);
	}

	/**
	 * Synchronized, so that a thread that dispatchThread lets the broker start waits until this one
	 * has committed or backed out its message: msgState, MQOps and its unit of work serve one
	 * message at a time.
	 */
	public synchronized int run(MbMessageAssembly inAssembly) throws MbException
	{
		final String methodName = "run";
		byte[] msgIn = null;
		MbMessageAssembly newMsgAssembly = null; 
		
		try
		{		

			if (!initialized)
			{				
				// Update logData object with the log level set for the node 
				// The log level is applied before initializeAll so that its debug lines already obey it; if
				// initializeAll throws, initialized stays false and the next call tries again.
				logdt.setlogDataLevel(getLogLevel());

				// Since input node is a long running node, need to take care of startup activities 
				initializeAll();
				OSLogData.syslog(className, methodName,0,"NODE_INITIALIZED",null);
				
			}
			
			logdt.logData_Debug(" { " + className + "." + methodName);		

			// check to continue the flow
			// Reached only after initializeAll found the queue list empty.
			if (!queueFlag)
			{
				return 104;
			}
			
			// check for reference to mqOperations then continue
			if (mqOperations == null)
			{
				logdt.logData_Debug(" } " + className + "." + methodName );
				return msgState?102:101;
			}				

			// get the message from the queue.
			msgIn = mqOperations.getMessage();
			// A null read means no message is waiting; sleeping 5 seconds before returning 100 keeps
			// the broker's repeated run calls from polling the queue in a tight loop, and because no
			// assembly exists yet, the finally block does nothing.
			if (msgIn == null)
			{
				Thread.sleep(5000);					
				logdt.logData_Debug(" } " + className + "." + methodName );
				return 100;
			}	
							
			logdt.logData_Info("  Message Received from Queue is : " + new String(msgIn));
			
			// Creating a message from the received bytes
			logdt.logData_Debug("  Creating MbMessage ");			
			// Reset for each message because a failure on an earlier call leaves it false.
			msgState = true;
			MbMessage outMessage = createMessage(msgIn);
			outMessage.finalizeMessage(1);
			// The new assembly pairs the created message with the incoming assembly; the finally
			// block clears it after the commit or backout.
			newMsgAssembly = new MbMessageAssembly(inAssembly, outMessage);

			logdt.logData_Debug("  Message propagating to output terminal ");	

			/* Dispatch Thread */
			// Lets the broker start another thread calling run, which waits for this call to end.
			dispatchThread();
			
			if (getOutTerminal().isAttached()) 
			{
				getOutTerminal().propagate(newMsgAssembly);
				logdt.logData_Info("  Message propagated to output terminal successfully");

				msgIn = null;	// Assign the variable to null
			} 
			else 
			{
				// No output connected
		    	logdt.logData_Error("  ERROR ... OUT TERMINAL NOT CONNECTED :-( ");	    	
		    	
		    	logdt.logData_Debug(" } " + className + "." + methodName );
		    	// Returning 103 still runs the finally block, which sees msgState false and backs the
		    	// message out through MQOps rather than acknowledging it.
		    	msgState = false; // make the message state false to signify propagate failure so it's backed out
		    	return 103;
			}

		} 
		catch ( InterruptedException ie )
		{
			msgState = false; // make the message state false to signify exception failure so it's backed out
			logdt.logData_Error("\tInterrupted Exception occurred ", ie);
			OSLogData.syslog(className, methodName, 2, "INTERNAL_UNKNOWN_ERROR", logdt.getExceptionString(ie));
		} 
		catch ( MbBrokerException mbbrke)
		{
			msgState = false; // make the message state false to signify exception failure so it's backed out
			logdt.logData_Error("\tMbBrokerException occurred ", mbbrke);
			OSLogData.syslog(className, methodName, 2, "WBIMB_ERROR", logdt.getExceptionString(mbbrke));
			throw mbbrke;
		} 
		catch ( MbException mbex)
		{
			// Broker exceptions are logged with their whole nested chain and then rethrown so the broker
			// sees the failure; the finally block still backs the message out first.
			msgState = false; // make the message state false to signify exception failure so it's backed out
			logdt.logData_Error("\tMbException occurred ", mbex);
			parseBrokerException(mbex, 0);
			OSLogData.syslog(className, methodName, 2, "WBIMB_ERROR", logdt.getExceptionString(mbex));			
			throw mbex;
		}
		catch ( Exception ex)
		{
			msgState = false; // make the message state false to signify exception failure so it's backed out
			logdt.logData_Error("\tException occurred ", ex);
			OSLogData.syslog(className, methodName, 1, "INTERNAL_UNKNOWN_WARN", logdt.getExceptionString(ex));
		}
		finally
		{
			// Commit or back out the message depending on the outcome, then release it
			if (newMsgAssembly != null )
			{
				// Runs only when an assembly was built, so a null read returns without touching MQOps.
				// Send acknowledge or backout message
				if (msgState) 
				{
					logdt.logData_Debug("  Message acknowledged or Committed.");
					mqOperations.acknowledgeMessage();
				}
				else
				{
					logdt.logData_Debug("  Message backedout or Uncommitted. ");
					mqOperations.backoutMessage();
				}	
				
				// Destroy the assembly here, all blobs will be destroyed, released at this point.
				logdt.logData_Debug("  Destroying the message Assembly ");	
				destroyMessageAssembly(newMsgAssembly);
			}
		}

		// Example: a propagated message returns 102, while an exception swallowed by the catches above
		// returns 101.
		logdt.logData_Debug(" } " + className + "." + methodName );
		return msgState?102:101;
	}
	/**
	 * Initialize all instance variables and other data structures and resources
	 * used by this Node.
	 * 
	 * Synchronized so that concurrent first calls from broker threads do not interleave the
	 * attribute setup and MQOps.init.
	 */
	private synchronized void initializeAll() throws MbException, MbRecoverableException
	{
		final String methodName = "initializeAll"; 

		try
		{
			// Setting the Node Thread name to something useful, makes it is easy 
			// to read log/trace files and know which thread is in use.
			// Names the current thread from the broker, execution group and flow names joined by dots,
			// so its log lines can be traced to this flow.
			Thread.currentThread().setName(getBroker().getName() + "." + getExecutionGroup().getName() + "." + getMessageFlow().getName());			
			
			logdt.logData_Debug(" { " + className + "." + methodName );
			logdt.logData_Debug("  firstParserClassName is set to " + getAttribute("firstParserClassName"));

			// Set the messagedomain
			// Copies the configured domain into the attribute the parser reads; for MRM the set, type
			// and format are also required.
			setAttribute("messageDomainProperty", getDomain());
			logdt.logData_Info("  Setting messageDomainProperty to " + getAttribute("messageDomainProperty"));

			// If the domain is given as 'MRM' then we need messageset,messagetype,messageformat
			// Only null is rejected here; an empty string passes this check and the two below. The
			// first missing value, checked in the order set, type, format, throws a configuration
			// exception.
			if (getDomain().equals("MRM"))
			{

				// Set the message set 
				if(getMessageSet() == null)
				{
					logdt.logData_Debug("  messageSetProperty is not set as no value is given.");
					throw new MbConfigurationException(className, methodName, null,
										null, " MESSAGE SET PROPERTY CANNOT BE EMPTY AS DOMAIN IS SET TO MRM", null);					
				}
				else
				{
					setAttribute("messageSetProperty", getMessageSet());
					logdt.logData_Debug("  messageSetProperty is set to " +  getAttribute("messageSetProperty"));
				}

				// Set the message type
				if(getMessageType() == null)
				{
					logdt.logData_Debug("  messageSetType is not set as no value is given.");  
					throw new MbConfigurationException(className, methodName, null,
							null, " MESSAGE TYPE PROPERTY CANNOT BE EMPTY AS DOMAIN IS SET TO MRM", null);				
				}
				else
				{
					// messageTypeProperty
					setAttribute("messageTypeProperty", getMessageType());
					logdt.logData_Debug("  messageTypeProperty is set to " + getAttribute("messageTypeProperty"));
				}
				
				// set the message format
				if(getMessageFormat() == null)
				{
					logdt.logData_Debug("  messageSetFormat is not set to as no value is given.");
					throw new MbConfigurationException(className, methodName, null,
							null, " MESSAGESET PROPERTY CANNOT BE EMPTY AS DOMAIN IS SET TO MRM", null);					
				}
				else
				{
					// messageFormatProperty
					setAttribute("messageFormatProperty", getMessageFormat());
					logdt.logData_Debug("  messageFormatProperty is set to " + getAttribute("messageFormatProperty"));
				}
			}
			
			// Check to see if the queue name(s) is ok to proceed
			// An empty queue list stops setup before MQOps.init, so no MQ resources are opened.
			if (nodeAttributes.queues.equals(""))
			{
				logdt.logData_Error("  ERROR : QUEUE NAME(s) EMPTY ");
				initialized = false;
				queueFlag = false;
				throw new MbRecoverableException(className, methodName, null,
						null, " QUEUE NAME(s) CANNOT BE EMPTY ", null);				
			}

			// Initialize the MQ operations
			// initialized is set only after this succeeds, so onDelete releases resources only when they
			// were opened.
			mqOperations.init();			

			initialized = true;
		}
		catch ( MbRecoverableException mbrex )
		{
			logdt.logData_Error("\tMbRecoverableException Detailed Stack Trace : ", mbrex);
			OSLogData.syslog(className, methodName, 2, "WBIMB_ERROR", logdt.getExceptionString(mbrex));			
			throw mbrex;
		}
		catch ( MbException mbex )
		{
			logdt.logData_Error("\tMbException Detailed Stack Trace : ", mbex);
			OSLogData.syslog(className, methodName, 2, "WBIMB_ERROR", logdt.getExceptionString(mbex));			
			parseBrokerException(mbex, 0); 
			throw mbex;
		}

		// Reached only on success; an exception leaves without this closing debug line.
		logdt.logData_Debug(" } " + className + "." + methodName );
	}

	/**
	 * Set the output terminal reference
	 * 
	 * @param outTerm
	 */
	void setOutTerminal ( MbOutputTerminal outTerm)
	{
		outTerminal = outTerm;
	}

	/**
	 * Get the output terminal reference
	 * 
	 * @return outTerminal
	 */
	MbOutputTerminal getOutTerminal ( )
	{
		return outTerminal;
	}


	/* Sets the failure output terminal
	 * 
	 * @param failTerm
	 * 
	 */
	void setFailureTerminal( MbOutputTerminal failTerm) 
	{ 
		failureTerminal = failTerm;
	} 

	/**
	 * Returns the failure terminal
	 * 
	 */
	MbOutputTerminal getFailureTerminal() 
	{ 
		return failureTerminal;
	} 

	/********************************************************************************************************************
	 *																													*
	 * Attribute methods (getter(s)/setter(s)) for this node								     						*
	 */

	/**
	 * Get queue manager name, defaulting to the broker's queue manager
	 * Fills the queue manager lazily from the broker's own queue manager name when none was
	 * configured; if that lookup fails, the error is logged and the stored value, possibly null, is
	 * returned.
	 * 
	 * @return queue manager name
	 */
	public String getQueueManager()
	{
		try
		{
			if (nodeAttributes.queueManager == null)
				nodeAttributes.queueManager = getBroker().getQueueManagerName();
		}
		catch ( MbException mbe)
		{
			logdt.logData_Error("\tIn MbException ", mbe);
		}
		logdt.logData_Debug("  " + className + ".getQueueManager returns " + nodeAttributes.queueManager);
		return nodeAttributes.queueManager;
	}

	/**
	 * Set queue manager name
	 * A null argument means use the broker's queue manager, so an unset property falls back to the
	 * local one.
	 * 
	 * @param Qmgr
	 */
	public void setQueueManager(String Qmgr)
	{
		try
		{
			if ( Qmgr == null )
				nodeAttributes.queueManager = getBroker().getQueueManagerName();
			else
				nodeAttributes.queueManager = Qmgr;
		}
		catch ( MbException mbe)
		{
			logdt.logData_Error("\tIn MbException ", mbe);
		}
		logdt.logData_Debug("  " + className + ".setQueueManager sets " + nodeAttributes.queueManager);
	}
	
	/**
	 * Get host name
	 * 
	 * @return host name
	 */
	public String getHost()
	{	
		logdt.logData_Debug("  " + className + ".getHost returns " + nodeAttributes.hostName);
		return nodeAttributes.hostName;
	}

	/**
	 * Set host name
	 * A null host is ignored and the previous value is kept.
	 * 
	 * @param hst
	 */
	public void setHost(String hst)
	{	
		if (hst != null)
			nodeAttributes.hostName = hst;
		
		logdt.logData_Debug("  " + className + ".setHost sets " + nodeAttributes.hostName);
	}
	
	/**
	 * Get port number
	 * The port is stored as an int and converted back, so a configured "01414" reads back as "1414".
	 * 
	 * @return port number
	 */
	public String getPort()
	{
		logdt.logData_Debug("  " + className + ".getPort returns " + Integer.toString(nodeAttributes.port));
		return Integer.toString(nodeAttributes.port);
	}

	/**
	 * Set port number
	 * Example: "1414" stores 1414; null returns at once without logging; "abc" raises
	 * NumberFormatException, which logs a warning and keeps the previous port.
	 * 
	 * @param prt
	 */
	public void setPort(String prt)
	{
		try
		{
			if (prt == null)
				return;
			nodeAttributes.port = Integer.parseInt(prt);
		}
		catch (NumberFormatException nfe)
		{
			OSLogData.syslog(className, "setPort", 1, "WBIMB_WARN", logdt.getExceptionString(nfe));			
		}
		catch (Exception e)
		{
			OSLogData.syslog(className, "setPort", 1, "WBIMB_WARN", logdt.getExceptionString(e));						
		}
		logdt.logData_Debug("  " + className + ".setPort sets " + nodeAttributes.port);
	}

	/**
	 * Get queues name 
	 * 
	 * @return queue names
	 */
	public String getQueues()
	{
		logdt.logData_Debug("  " + className + ".getQueues returns " + nodeAttributes.queues);
		return nodeAttributes.queues;
	}

	/**
	 * Set queues name to read messages from 
	 * Unlike setHost, this stores null as given; initializeAll later requires the value to be
	 * non-empty.
	 * 
	 * @param que
	 */
	public void setQueues(String que)
	{
		nodeAttributes.queues = que;
		logdt.logData_Debug("  " + className + ".setQueues sets " + nodeAttributes.queues);
	}


	/**
	 * Get channel name to connect to
	 * 
	 * @return channel name
	 */
	public String getChannel()
	{
		logdt.logData_Debug("  " + className + ".getChannel returns " + nodeAttributes.channel);
		return nodeAttributes.channel;
	}

	/**
	 * Set channel name to connect to
	 * 
	 * @param chl
	 */
	public void setChannel(String chl)
	{
		nodeAttributes.channel = chl;
		logdt.logData_Debug("  " + className + ".setChannel sets " + nodeAttributes.channel);
	}


	/**
	 * Get message domain
	 * 
	 * @return message domain
	 */
	public String getDomain()
	{
		logdt.logData_Debug("  " + className + ".getDomain returns " + nodeAttributes.domain);
		return nodeAttributes.domain;
	}

	/**
	 * Set message domain
	 * 
	 * @param dom
	 */
	public void setDomain(String dom)
	{
		nodeAttributes.domain = dom;
		logdt.logData_Debug("  " + className + ".setDomain sets " + nodeAttributes.domain);
	}
	/**
	 * Get messageset property
	 * 
	 * @return messageset property
	 */
	public String getMessageSet()
	{
		logdt.logData_Debug("  " + className + ".getMessageSet returns " + nodeAttributes.messageSet);
		return nodeAttributes.messageSet;
	}

	/**
	 * Set messageset property
	 * 
	 * @param mset
	 */
	public void setMessageSet(String mset)
	{
		nodeAttributes.messageSet = mset;
		logdt.logData_Debug("  " + className + ".setMessageSet sets " + nodeAttributes.messageSet);
	}

	/**
	 * Get messageType property
	 * 
	 * @return messageType property
	 */
	public String getMessageType()
	{
		logdt.logData_Debug("  " + className + ".getMessageType returns " + nodeAttributes.messageType);
		return nodeAttributes.messageType;
	}

	/**
	 * Set messageType property
	 * 
	 * @param mtype
	 */
	public void setMessageType(String mtype)
	{
		nodeAttributes.messageType = mtype;
		logdt.logData_Debug("  " + className + ".setMessageType sets " + nodeAttributes.messageType);
	}

	/**
	 * Get messageFormat property
	 * 
	 * @return messageFormat property
	 */
	public String getMessageFormat()
	{
		logdt.logData_Debug("  " + className + ".getMessageFormat returns " + nodeAttributes.messageFormat);
		return nodeAttributes.messageFormat;
	}

	/**
	 * Set messageFormat property
	 * 
	 * @param mformat
	 */
	public void setMessageFormat(String mformat)
	{
		nodeAttributes.messageFormat = mformat;
		logdt.logData_Debug("  " + className + ".setMessageFormat sets " + nodeAttributes.messageFormat);
	}


	/**
	 * Get Transaction
	 * 
	 * @return Transaction 
	 */
	public String getTransaction()
	{
		logdt.logData_Debug("  " + className + ".getTransaction returns " + nodeAttributes.transaction);
		return nodeAttributes.transaction;
	}

	/**
	 * Set Transaction
	 * 
	 * @param transaction
	 */
	public void setTransaction(String transaction)
	{
		nodeAttributes.transaction = transaction;
		logdt.logData_Debug("  " + className + ".setTransaction sets " + transaction);
	}

	
	/**
	 * Get LogLevel
	 * Maps the stored number back to a name: 0 NONE, 1 ERROR, 2 INFO, 3 DEBUG; any other value
	 * yields null. run passes this result to logData on its first call.
	 * 
	 * @return String LogLevel 
	 */
	public String getLogLevel()
	{
		String level = null;
		
		switch(nodeAttributes.logLevel)
		{
			case 0:
				level = "NONE";
				break;
		
			case 1:
				level = "ERROR";
				break;
				
			case 2:
				level = "INFO";
				break;
				
			case 3:
				level = "DEBUG";
				break;
		
		}
		
		logdt.logData_Debug("  " + className + ".getLogLevel returns " + level);
		return level;
	}

	/**
	 * Set LogLevel
	 * Inverse of getLogLevel; null returns at once, and an unrecognized or differently cased name
	 * such as "debug" leaves the level unchanged, although it is still logged.
	 * 
	 * @param level LogLevel string 
	 */
	public void setLogLevel(String level)
	{
		if (level == null)
			return;
		
		if (level.equals("NONE"))
			nodeAttributes.logLevel = 0;
		else if (level.equals("DEBUG"))
			nodeAttributes.logLevel = 3;
		else if (level.equals("INFO"))
			nodeAttributes.logLevel = 2;
		else if (level.equals("ERROR"))
			nodeAttributes.logLevel = 1;
		
		logdt.logData_Debug("  " + className + ".setLogLevel sets " + level);
	}

	
	/********************************************************************************************************************
	 *																													*
	 * Support methods 																									*
	 */

	/**
	 * Releases the assembly reference sent as argument
	 * Clears the message created in run after MQOps has committed or backed it out; a failure here
	 * is only logged as a warning, so it cannot replace run's result or exception.
	 * 
	 * @param aAssembly
	 */
	private void destroyMessageAssembly(MbMessageAssembly aAssembly)
	{
		logdt.logData_Debug(" { " + className + ".destroyMessageAssembly ");
		try
		{
			// check to see if the assembly has message
			if ( aAssembly.getMessage () != null )
			{
				// call message interface clearMessage method to remove the message
				aAssembly.getMessage ().clearMessage (); 
			}
		}
		catch ( MbException mbe )
		{
			logdt.logData_Error("  MbException occurred ", mbe);
			OSLogData.syslog(className, "destroyMessageAssembly", 1, "WBIMB_WARN", logdt.getExceptionString(mbe));			
		}

		logdt.logData_Debug(" } " + className + ".destroyMessageAssembly ");
	}

	/**
	 * @return the name of the node class
	 */
	public static String getNodeName()
	{
		return ("AnyQmgrInputNode");
	}

	/*
	 * onDelete notifies the Node instance that is is being removed from the flow.
	 * Releases the MQ resources if the node was initialized and closes the log instance.
	 * Releases MQ resources only if initialization completed, then closes the logger and clears
	 * initialized so that a later run sets up again.
	 * 
	 */
	public void onDelete()
	{

		logdt.logData_Debug(" { " + className + ".onDelete ");

		// Closing of handles 
		if (initialized)
			mqOperations.releaseResources();

		// Close instances
		logdt.closeInstance();
		logdt.logData_Debug(" } " + className + ".onDelete ");
		
		initialized = false;
		OSLogData.syslog(className, "onDelete", 0, "NODE_DELETED", null);		
	}

	/**
	 * This method parses MbException and writes the 
	 * exception information to the log.
	 * Walks the exception and its nested exceptions depth first, logging each trace text with its
	 * depth; for example, an exception whose nested cause nests one more logs levels 0, 1 and 2 in
	 * that order.
	 * 
	 * @param mbex
	 * @param pStackError nesting level
	 */
	private void parseBrokerException(MbException mbex, int pStackError )
	{
		MbException[] nestedExceptions = null;

		if ( mbex != null)
		{
			logdt.logData_Error("\t parseStackErrorLevel : " + pStackError);	
			logdt.logData_Error("\t Exception Trace Text : " + mbex.getTraceText());						

			nestedExceptions = mbex.getNestedExceptions ();
			
			for ( int i = 0; i < nestedExceptions.length; i++ )
			{
				parseBrokerException(nestedExceptions[i], pStackError + 1);
			}
		}
		else
		{
			return;
		}
	}

}
