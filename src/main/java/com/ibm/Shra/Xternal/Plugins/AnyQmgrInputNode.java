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
********************************************************************************************************************/
public class AnyQmgrInputNode extends MbInputNode implements MbInputNodeInterface 
{

	private String className = "AnyQmgrInputNode";
	private MbOutputTerminal outTerminal = null;
	private MbOutputTerminal failureTerminal = null;

	private final static String OUTPUT_TERMINAL  = "out";
	private final static String FAILURE_TERMINAL = "failure";
	
	
	private logData logdt = null;
	private MQOps mqOperations = null;
	private boolean initialized = false;
	private boolean queueFlag = true;
	private boolean msgState  = true;

	public AnyQmgrInputNode() throws MbException
	{
		// Create terminals for output nodes
		setOutTerminal(createOutputTerminal(OUTPUT_TERMINAL));
		setFailureTerminal(createOutputTerminal(FAILURE_TERMINAL)); 
		
		setAttribute("firstParserClassName", "MQHMD");

		logdt = logData.getInstance();
		mqOperations = new MQOps();
	}

	public int run(MbMessageAssembly inAssembly) throws MbException
	{
		final String methodName = "run";
		byte[] msgIn = null;
		MbMessageAssembly newMsgAssembly = null; 
		
		try
		{		

			if (!initialized)
			{				
				// Update logData object with the log level set for the node 
				logdt.setlogDataLevel(getLogLevel());

				// Since input node is a long running node, need to take care of startup activities 
				initializeAll();
				OSLogData.syslog(className, methodName,0,"NODE_INITIALIZED",null);
				
			}
			
			logdt.logData_Debug(" { " + className + "." + methodName);		

			// check to continue the flow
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
			if (msgIn == null)
			{
				Thread.sleep(5000);					
				logdt.logData_Debug(" } " + className + "." + methodName );
				return 100;
			}	
							
			logdt.logData_Info("  Message Received from Queue is : " + msgIn);
			
			// Creating a message from the received bytes
			logdt.logData_Debug("  Creating MbMessage ");			
			msgState = true;
			MbMessage outMessage = createMessage(msgIn);
			outMessage.finalizeMessage(1);
			newMsgAssembly = new MbMessageAssembly(inAssembly, outMessage);

			logdt.logData_Debug("  Message propagating to output terminal ");	

			/* Dispatch Thread */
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
			if (newMsgAssembly != null )
			{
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

		logdt.logData_Debug(" } " + className + "." + methodName );
		return msgState?102:101;
	}
	/**
	 * Initialize all instance variables and other data structures and resources
	 * used by this Node.
	 * 
	 */
	private synchronized void initializeAll() throws MbException, MbRecoverableException
	{
		final String methodName = "initializeAll"; 

		try
		{
			// Setting the Node Thread name to something useful, makes it is easy 
			// to read log/trace files and know which thread is in use.
			Thread.currentThread().setName(getBroker().getName() + "." + getExecutionGroup().getName() + "." + getMessageFlow().getName());			
			
			logdt.logData_Debug(" { " + className + "." + methodName );
			logdt.logData_Debug("  firstParserClassName is set to " + getAttribute("firstParserClassName"));

			// Set the messagedomain
			setAttribute("messageDomainProperty", getDomain());
			logdt.logData_Info("  Setting messageDomainProperty to " + getAttribute("messageDomainProperty"));

			// If the domain is given as 'MRM' then we need messageset,messagetype,messageformat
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
			if (NodeAttributes.queues.equals(""))
			{
				logdt.logData_Error("  ERROR : QUEUE NAME(s) EMPTY ");
				initialized = false;
				queueFlag = false;
				throw new MbRecoverableException(className, methodName, null,
						null, " QUEUE NAME(s) CANNOT BE EMPTY ", null);				
			}

			// Initialize the MQ operations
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
	 * 
	 * @return queue manager name
	 */
	public String getQueueManager()
	{
		try
		{
			if (NodeAttributes.queueManager == null)
				NodeAttributes.queueManager = getBroker().getQueueManagerName();
		}
		catch ( MbException mbe)
		{
			logdt.logData_Error("\tIn MbException ", mbe);
		}
		logdt.logData_Debug("  " + className + ".getQueueManager returns " + NodeAttributes.queueManager);
		return NodeAttributes.queueManager;
	}

	/**
	 * Set queue manager name
	 * 
	 * @param Qmgr
	 */
	public void setQueueManager(String Qmgr)
	{
		try
		{
			if ( Qmgr == null )
				NodeAttributes.queueManager = getBroker().getQueueManagerName();
			else
				NodeAttributes.queueManager = Qmgr;
		}
		catch ( MbException mbe)
		{
			logdt.logData_Error("\tIn MbException ", mbe);
		}
		logdt.logData_Debug("  " + className + ".setQueueManager sets " + NodeAttributes.queueManager);
	}
	
	/**
	 * Get host name
	 * 
	 * @return host name
	 */
	public String getHost()
	{	
		logdt.logData_Debug("  " + className + ".getHost returns " + NodeAttributes.hostName);
		return NodeAttributes.hostName;
	}

	/**
	 * Set host name
	 * 
	 * @param hst
	 */
	public void setHost(String hst)
	{	
		if (hst != null)
			NodeAttributes.hostName = hst;
		
		logdt.logData_Debug("  " + className + ".setHost sets " + NodeAttributes.hostName);
	}
	
	/**
	 * Get port number
	 * 
	 * @return port number
	 */
	public String getPort()
	{
		logdt.logData_Debug("  " + className + ".getPort returns " + Integer.toString(NodeAttributes.port));
		return Integer.toString(NodeAttributes.port);
	}

	/**
	 * Set port number
	 * 
	 * @param prt
	 */
	public void setPort(String prt)
	{
		try
		{
			if (prt == null)
				return;
			NodeAttributes.port = Integer.parseInt(prt);
		}
		catch (NumberFormatException nfe)
		{
			OSLogData.syslog(className, "setPort", 1, "WBIMB_WARN", logdt.getExceptionString(nfe));			
		}
		catch (Exception e)
		{
			OSLogData.syslog(className, "setPort", 1, "WBIMB_WARN", logdt.getExceptionString(e));						
		}
		logdt.logData_Debug("  " + className + ".setPort sets " + NodeAttributes.port);
	}

	/**
	 * Get queues name 
	 * 
	 * @return queue names
	 */
	public String getQueues()
	{
		logdt.logData_Debug("  " + className + ".getQueues returns " + NodeAttributes.queues);
		return NodeAttributes.queues;
	}

	/**
	 * Set queues name to read messages from 
	 * 
	 * @param que
	 */
	public void setQueues(String que)
	{
		NodeAttributes.queues = que;
		logdt.logData_Debug("  " + className + ".setQueues sets " + NodeAttributes.queues);
	}


	/**
	 * Get channel name to connect to
	 * 
	 * @return channel name
	 */
	public String getChannel()
	{
		logdt.logData_Debug("  " + className + ".getChannel returns " + NodeAttributes.channel);
		return NodeAttributes.channel;
	}

	/**
	 * Set channel name to connect to
	 * 
	 * @param chl
	 */
	public void setChannel(String chl)
	{
		NodeAttributes.channel = chl;
		logdt.logData_Debug("  " + className + ".setChannel sets " + NodeAttributes.channel);
	}


	/**
	 * Get message domain
	 * 
	 * @return message domain
	 */
	public String getDomain()
	{
		logdt.logData_Debug("  " + className + ".getDomain returns " + NodeAttributes.domain);
		return NodeAttributes.domain;
	}

	/**
	 * Set message domain
	 * 
	 * @param dom
	 */
	public void setDomain(String dom)
	{
		NodeAttributes.domain = dom;
		logdt.logData_Debug("  " + className + ".setDomain sets " + NodeAttributes.domain);
	}
	/**
	 * Get messageset property
	 * 
	 * @return messageset property
	 */
	public String getMessageSet()
	{
		logdt.logData_Debug("  " + className + ".getMessageSet returns " + NodeAttributes.messageSet);
		return NodeAttributes.messageSet;
	}

	/**
	 * Set messageset property
	 * 
	 * @param mset
	 */
	public void setMessageSet(String mset)
	{
		NodeAttributes.messageSet = mset;
		logdt.logData_Debug("  " + className + ".setMessageSet sets " + NodeAttributes.messageSet);
	}

	/**
	 * Get messageType property
	 * 
	 * @return messageType property
	 */
	public String getMessageType()
	{
		logdt.logData_Debug("  " + className + ".getMessageType returns " + NodeAttributes.messageType);
		return NodeAttributes.messageType;
	}

	/**
	 * Set messageType property
	 * 
	 * @param mtype
	 */
	public void setMessageType(String mtype)
	{
		NodeAttributes.messageType = mtype;
		logdt.logData_Debug("  " + className + ".setMessageType sets " + NodeAttributes.messageType);
	}

	/**
	 * Get messageFormat property
	 * 
	 * @return messageFormat property
	 */
	public String getMessageFormat()
	{
		logdt.logData_Debug("  " + className + ".getMessageFormat returns " + NodeAttributes.messageFormat);
		return NodeAttributes.messageFormat;
	}

	/**
	 * Set messageFormat property
	 * 
	 * @param mformat
	 */
	public void setMessageFormat(String mformat)
	{
		NodeAttributes.messageFormat = mformat;
		logdt.logData_Debug("  " + className + ".setMessageFormat sets " + NodeAttributes.messageFormat);
	}


	/**
	 * Get Transaction
	 * 
	 * @return Transaction 
	 */
	public String getTransaction()
	{
		logdt.logData_Debug("  " + className + ".getTransaction returns " + NodeAttributes.transaction);
		return NodeAttributes.transaction;
	}

	/**
	 * Set Transaction
	 * 
	 * @param transaction
	 */
	public void setTransaction(String transaction)
	{
		NodeAttributes.transaction = transaction;
		logdt.logData_Debug("  " + className + ".setTransaction sets " + transaction);
	}

	
	/**
	 * Get LogLevel
	 * 
	 * @return String LogLevel 
	 */
	public String getLogLevel()
	{
		String level = null;
		
		switch(NodeAttributes.logLevel)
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
	 * 
	 * @param level LogLevel string 
	 */
	public void setLogLevel(String level)
	{
		if (level == null)
			return;
		
		if (level.equals("NONE"))
			NodeAttributes.logLevel = 0;
		else if (level.equals("DEBUG"))
			NodeAttributes.logLevel = 3;
		else if (level.equals("INFO"))
			NodeAttributes.logLevel = 2;
		else if (level.equals("ERROR"))
			NodeAttributes.logLevel = 1;
		
		logdt.logData_Debug("  " + className + ".setLogLevel sets " + level);
	}

	
	/********************************************************************************************************************
	 *																													*
	 * Support methods 																									*
	 */

	/**
	 * Releases the assembly reference sent as argument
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
