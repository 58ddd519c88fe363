/*
 * Implements a broker input node that reads raw messages through MQOps and sends them into the
 * message flow. The broker calls run repeatedly; the first call applies the log level and runs
 * initializeAll, which copies parser and domain settings into node attributes, checks the MRM
 * settings and queue names, and starts MQOps. Each later call fetches one message, wraps it in a
 * new assembly and propagates it to the out terminal, then the finally block commits or backs it
 * out through MQOps based on msgState. The property getters and setters read and write static
 * fields of NodeAttributes, so their values are shared by every instance of this class rather than
 * held per node.
 */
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

public class AnyQmgrInputNode extends MbInputNode implements MbInputNodeInterface {
  /**
   * Prefix used in every log and syslog entry; it matches the value returned by getNodeName.
   */
  private String className = "AnyQmgrInputNode";

  private MbOutputTerminal outTerminal = null;

  private MbOutputTerminal failureTerminal = null;

  private static final String OUTPUT_TERMINAL = "out";

  private static final String FAILURE_TERMINAL = "failure";

  private logData logdt = null;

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
  private boolean msgState = true;

  public AnyQmgrInputNode() throws MbException {
    // The terminal names passed here are the same strings as OUTPUT_TERMINAL and FAILURE_TERMINAL;
    // the failure terminal is created, but run never propagates to it.
    setOutTerminal(createOutputTerminal("out"));
    setFailureTerminal(createOutputTerminal("failure"));
    // Makes the broker parse each created message starting with the MQHMD parser, so the raw bytes
    // must begin with an MQ message descriptor.
    setAttribute("firstParserClassName", "MQHMD");
    this.logdt = logData.getInstance();
    this.mqOperations = new MQOps();
  }

  public int run(MbMessageAssembly assembly) throws MbException {
    String methodName = "run";
    byte[] msgIn = null;
    MbMessageAssembly newMsgAssembly = null;
    try {
      // The log level is applied before initializeAll so that its debug lines already obey it; if
      // initializeAll throws, initialized stays false and the next call tries again.
      if (!this.initialized) {
        this.logdt.setlogDataLevel(getLogLevel());
        initializeAll();
        OSLogData.syslog(this.className, methodName, 0, "NODE_INITIALIZED", null);
      }
      this.logdt.logData_Debug(" { " + this.className + "." + methodName);
      if (this.queueFlag) {
        if (this.mqOperations != null) {
          msgIn = this.mqOperations.getMessage();
          // A null read means no message is waiting; sleeping 5 seconds before returning 100 keeps
          // the broker's repeated run calls from polling the queue in a tight loop, and because no
          // assembly exists yet, the finally block does nothing.
          if (msgIn == null) {
            Thread.sleep(5000L);
            this.logdt.logData_Debug(" } " + this.className + "." + methodName);
            return 100;
          }
          this.logdt.logData_Info("  Message Received from Queue is : " + msgIn);
          this.logdt.logData_Debug("  Creating MbMessage ");
          // Reset for each message because a failure on an earlier call leaves it false.
          this.msgState = true;
          MbMessage msg = createMessage(msgIn);
          msg.finalizeMessage(1);
          // The new assembly pairs the created message with the incoming assembly; the finally
          // block clears it after the commit or backout.
          newMsgAssembly = new MbMessageAssembly(assembly, msg);
          this.logdt.logData_Debug("  Message propagating to output terminal ");
          // Lets the broker start another thread calling run, so the next message can be read
          // while this one travels through the flow.
          dispatchThread();
          if (getOutTerminal().isAttached()) {
            getOutTerminal().propagate(newMsgAssembly);
            this.logdt.logData_Info("  Message propagated to output terminal successfully");
            msgIn = null;
          } else {
            this.logdt.logData_Error("  ERROR ... OUT TERMINAL NOT CONNECTED :-( ");
            this.logdt.logData_Debug(" } " + this.className + "." + methodName);
            // Returning 103 still runs the finally block, which sees msgState false and backs the
            // message out through MQOps rather than acknowledging it.
            this.msgState = false;
            return 103;
          }
        }
      } else {
        // Reached only after initializeAll found the queue list empty.
        return 104;
      }
    } catch (InterruptedException ie) {
      this.msgState = false;
      this.logdt.logData_Error("	Interrupted Exception occurred ", ie);
      OSLogData.syslog(this.className, methodName, 2, "INTERNAL_UNKNOWN_ERROR", this.logdt.getExceptionString(ie));
    } catch (MbException e) {
      // Broker exceptions are logged with their whole nested chain and then rethrown so the broker
      // sees the failure; the finally block still backs the message out first.
      this.msgState = false;
      this.logdt.logData_Error("	MbException occurred ", e);
      parseBrokerException(e, 0);
      OSLogData.syslog(this.className, methodName, 2, "WBIMB_ERROR", this.logdt.getExceptionString(e));
      throw e;
    } catch (MbBrokerException e) {
      this.msgState = false;
      this.logdt.logData_Error("	MbBrokerException occurred ", e);
      OSLogData.syslog(this.className, methodName, 2, "WBIMB_ERROR", this.logdt.getExceptionString(e));
      throw e;
    } catch (Exception e) {
      this.msgState = false;
      this.logdt.logData_Error("	Exception occurred ", e);
      OSLogData.syslog(this.className, methodName, 1, "INTERNAL_UNKNOWN_WARN", this.logdt.getExceptionString(e));
    } finally {
      // Commit or back out the message depending on the outcome, then release it
      if (newMsgAssembly != null) {
        // Runs only when an assembly was built, so a null read returns without touching MQOps.
        if (this.msgState) {
          this.logdt.logData_Debug("  Message acknowledged or Committed.");
          this.mqOperations.acknowledgeMessage();
        } else {
          this.logdt.logData_Debug("  Message backedout or Uncommitted. ");
          this.mqOperations.backoutMessage();
        }
        this.logdt.logData_Debug("  Destroying the message Assembly ");
        destroyMessageAssembly(newMsgAssembly);
      }
    }
    this.logdt.logData_Debug(" } " + this.className + "." + methodName);
    // Example: a propagated message returns 102, while an exception swallowed by the catches above
    // returns 101.
    if (this.msgState)
      return 102;
    return 101;
  }

  /**
   * Synchronized so that concurrent first calls from broker threads do not interleave the
   * attribute setup and MQOps.init.
   */
  private synchronized void initializeAll() throws MbException, MbRecoverableException {
    String methodName = "initializeAll";
    try {
      // Names the current thread from the broker, execution group and flow names joined by dots,
      // so its log lines can be traced to this flow.
      Thread.currentThread().setName(String.valueOf(
                    getBroker().getName()) + "." + 
                    getExecutionGroup().getName() + "." + 
                    getMessageFlow().getName());
      this.logdt.logData_Debug(" { " + this.className + "." + methodName);
      this.logdt.logData_Debug("  firstParserClassName is set to " + 
          getAttribute("firstParserClassName"));
      // Copies the configured domain into the attribute the parser reads; for MRM the set, type
      // and format are also required.
      setAttribute("messageDomainProperty", getDomain());
      this.logdt.logData_Info("  Setting messageDomainProperty to " + 
          getAttribute("messageDomainProperty"));
      if (getDomain().equals("MRM")) {
        // Only null is rejected here; an empty string passes this check and the two below. The
        // first missing value, checked in the order set, type, format, throws a configuration
        // exception.
        if (getMessageSet() == null) {
          this.logdt.logData_Debug("  messageSetProperty is not set as no value is given.");
          throw new MbConfigurationException(this.className, methodName, null, null, 
              " MESSAGE SET PROPERTY CANNOT BE EMPTY AS DOMAIN IS SET TO MRM", null);
        }
        setAttribute("messageSetProperty", getMessageSet());
        this.logdt.logData_Debug("  messageSetProperty is set to " + 
            getAttribute("messageSetProperty"));
        if (getMessageType() == null) {
          this.logdt.logData_Debug("  messageSetType is not set as no value is given.");
          throw new MbConfigurationException(this.className, methodName, null, null, 
              " MESSAGE TYPE PROPERTY CANNOT BE EMPTY AS DOMAIN IS SET TO MRM", null);
        }
        setAttribute("messageTypeProperty", getMessageType());
        this.logdt.logData_Debug("  messageTypeProperty is set to " + 
            getAttribute("messageTypeProperty"));
        if (getMessageFormat() == null) {
          this.logdt.logData_Debug("  messageSetFormat is not set to as no value is given.");
          throw new MbConfigurationException(this.className, methodName, null, null, 
              " MESSAGESET PROPERTY CANNOT BE EMPTY AS DOMAIN IS SET TO MRM", null);
        }
        setAttribute("messageFormatProperty", getMessageFormat());
        this.logdt.logData_Debug("  messageFormatProperty is set to " + 
            getAttribute("messageFormatProperty"));
      } 
      // An empty queue list stops setup before MQOps.init, so no MQ resources are opened.
      if (NodeAttributes.queues.equals("")) {
        this.logdt.logData_Error("  ERROR : QUEUE NAME(s) EMPTY ");
        this.initialized = false;
        this.queueFlag = false;
        throw new MbRecoverableException(this.className, methodName, null, null, 
            " QUEUE NAME(s) CANNOT BE EMPTY ", null);
      } 
      // initialized is set only after this succeeds, so onDelete releases resources only when they
      // were opened.
      this.mqOperations.init();
      this.initialized = true;
    } catch (MbRecoverableException mbrex) {
      this.logdt.logData_Error("	MbRecoverableException Detailed Stack Trace : ", mbrex);
      OSLogData.syslog(this.className, methodName, 2, "WBIMB_ERROR", 
          this.logdt.getExceptionString(mbrex));
      throw mbrex;
    } catch (MbException mbex) {
      this.logdt.logData_Error("	MbException Detailed Stack Trace : ", mbex);
      OSLogData.syslog(this.className, methodName, 2, "WBIMB_ERROR", 
          this.logdt.getExceptionString(mbex));
      parseBrokerException(mbex, 0);
      throw mbex;
    } 
    // Reached only on success; an exception leaves without this closing debug line.
    this.logdt.logData_Debug(" } " + this.className + "." + methodName);
  }

  void setOutTerminal(MbOutputTerminal outTerm) {
    this.outTerminal = outTerm;
  }

  MbOutputTerminal getOutTerminal() {
    return this.outTerminal;
  }

  void setFailureTerminal(MbOutputTerminal failTerm) {
    this.failureTerminal = failTerm;
  }

  MbOutputTerminal getFailureTerminal() {
    return this.failureTerminal;
  }

  /**
   * Fills the queue manager lazily from the broker's own queue manager name when none was
   * configured; if that lookup fails, the error is logged and the stored value, possibly null, is
   * returned.
   */
  public String getQueueManager() {
    try {
      if (NodeAttributes.queueManager == null)
        NodeAttributes.queueManager = getBroker().getQueueManagerName();
    } catch (MbException mbe) {
      this.logdt.logData_Error("	In MbException ", mbe);
    } 
    this.logdt.logData_Debug("  " + this.className + ".getQueueManager returns " + 
        NodeAttributes.queueManager);
    return NodeAttributes.queueManager;
  }

  /**
   * A null argument means use the broker's queue manager, so an unset property falls back to the
   * local one.
   */
  public void setQueueManager(String Qmgr) {
    try {
      if (Qmgr == null) {
        NodeAttributes.queueManager = getBroker().getQueueManagerName();
      } else {
        NodeAttributes.queueManager = Qmgr;
      } 
    } catch (MbException mbe) {
      this.logdt.logData_Error("	In MbException ", mbe);
    } 
    this.logdt.logData_Debug("  " + this.className + ".setQueueManager sets " + 
        NodeAttributes.queueManager);
  }

  public String getHost() {
    this.logdt.logData_Debug("  " + this.className + ".getHost returns " + 
        NodeAttributes.hostName);
    return NodeAttributes.hostName;
  }

  /**
   * A null host is ignored and the previous value is kept.
   */
  public void setHost(String hst) {
    if (hst != null)
      NodeAttributes.hostName = hst; 
    this.logdt.logData_Debug("  " + this.className + ".setHost sets " + 
        NodeAttributes.hostName);
  }

  /**
   * The port is stored as an int and converted back, so a configured "01414" reads back as "1414".
   */
  public String getPort() {
    this.logdt.logData_Debug("  " + this.className + ".getPort returns " + 
        Integer.toString(NodeAttributes.port));
    return Integer.toString(NodeAttributes.port);
  }

  /**
   * Example: "1414" stores 1414; null returns at once without logging; "abc" raises
   * NumberFormatException, which logs a warning and keeps the previous port.
   */
  public void setPort(String prt) {
    try {
      if (prt == null)
        return; 
      NodeAttributes.port = Integer.parseInt(prt);
    } catch (NumberFormatException nfe) {
      OSLogData.syslog(this.className, "setPort", 1, "WBIMB_WARN", 
          this.logdt.getExceptionString(nfe));
    } catch (Exception e) {
      OSLogData.syslog(this.className, "setPort", 1, "WBIMB_WARN", 
          this.logdt.getExceptionString(e));
    } 
    this.logdt.logData_Debug("  " + this.className + ".setPort sets " + 
        NodeAttributes.port);
  }

  public String getQueues() {
    this.logdt.logData_Debug("  " + this.className + ".getQueues returns " + 
        NodeAttributes.queues);
    return NodeAttributes.queues;
  }

  /**
   * Unlike setHost, this stores null as given; initializeAll later requires the value to be
   * non-empty.
   */
  public void setQueues(String que) {
    NodeAttributes.queues = que;
    this.logdt.logData_Debug("  " + this.className + ".setQueues sets " + 
        NodeAttributes.queues);
  }

  public String getChannel() {
    this.logdt.logData_Debug("  " + this.className + ".getChannel returns " + 
        NodeAttributes.channel);
    return NodeAttributes.channel;
  }

  public void setChannel(String chl) {
    NodeAttributes.channel = chl;
    this.logdt.logData_Debug("  " + this.className + ".setChannel sets " + 
        NodeAttributes.channel);
  }

  public String getDomain() {
    this.logdt.logData_Debug("  " + this.className + ".getDomain returns " + 
        NodeAttributes.domain);
    return NodeAttributes.domain;
  }

  public void setDomain(String dom) {
    NodeAttributes.domain = dom;
    this.logdt.logData_Debug("  " + this.className + ".setDomain sets " + 
        NodeAttributes.domain);
  }

  public String getMessageSet() {
    this.logdt.logData_Debug("  " + this.className + ".getMessageSet returns " + 
        NodeAttributes.messageSet);
    return NodeAttributes.messageSet;
  }

  public void setMessageSet(String mset) {
    NodeAttributes.messageSet = mset;
    this.logdt.logData_Debug("  " + this.className + ".setMessageSet sets " + 
        NodeAttributes.messageSet);
  }

  public String getMessageType() {
    this.logdt.logData_Debug("  " + this.className + ".getMessageType returns " + 
        NodeAttributes.messageType);
    return NodeAttributes.messageType;
  }

  public void setMessageType(String mtype) {
    NodeAttributes.messageType = mtype;
    this.logdt.logData_Debug("  " + this.className + ".setMessageType sets " + 
        NodeAttributes.messageType);
  }

  public String getMessageFormat() {
    this.logdt.logData_Debug("  " + this.className + ".getMessageFormat returns " + 
        NodeAttributes.messageFormat);
    return NodeAttributes.messageFormat;
  }

  public void setMessageFormat(String mformat) {
    NodeAttributes.messageFormat = mformat;
    this.logdt.logData_Debug("  " + this.className + ".setMessageFormat sets " + 
        NodeAttributes.messageFormat);
  }

  public String getTransaction() {
    this.logdt.logData_Debug("  " + this.className + ".getTransaction returns " + 
        NodeAttributes.transaction);
    return NodeAttributes.transaction;
  }

  public void setTransaction(String transaction) {
    NodeAttributes.transaction = transaction;
    this.logdt.logData_Debug("  " + this.className + ".setTransaction sets " + 
        transaction);
  }

  /**
   * Maps the stored number back to a name: 0 NONE, 1 ERROR, 2 INFO, 3 DEBUG; any other value
   * yields null. run passes this result to logData on its first call.
   */
  public String getLogLevel() {
    String level = null;
    switch (NodeAttributes.logLevel) {
      case 0:
        level = "NONE";
        break;
      case 3:
        level = "DEBUG";
        break;
      case 2:
        level = "INFO";
        break;
      case 1:
        level = "ERROR";
        break;
    } 
    this.logdt.logData_Debug("  " + this.className + ".getLogLevel returns " + level);
    return level;
  }

  /**
   * Inverse of getLogLevel; null returns at once, and an unrecognized or differently cased name
   * such as "debug" leaves the level unchanged, although it is still logged.
   */
  public void setLogLevel(String level) {
    if (level == null)
      return; 
    if (level.equals("NONE")) {
      NodeAttributes.logLevel = 0;
    } else if (level.equals("DEBUG")) {
      NodeAttributes.logLevel = 3;
    } else if (level.equals("INFO")) {
      NodeAttributes.logLevel = 2;
    } else if (level.equals("ERROR")) {
      NodeAttributes.logLevel = 1;
    } 
    this.logdt.logData_Debug("  " + this.className + ".setLogLevel sets " + 
        level);
  }

  /**
   * Clears the message created in run after MQOps has committed or backed it out; a failure here
   * is only logged as a warning, so it cannot replace run's result or exception.
   */
  private void destroyMessageAssembly(MbMessageAssembly assembly) {
    this.logdt.logData_Debug(" { " + this.className + ".destroyMessageAssembly ");
    try {
      if (assembly.getMessage() != null)
        assembly.getMessage().clearMessage(); 
    } catch (MbException mbe) {
      this.logdt.logData_Error("  MbException occurred ", mbe);
      OSLogData.syslog(this.className, "destroyMessageAssembly", 1, "WBIMB_WARN", 
          this.logdt.getExceptionString(mbe));
    } 
    this.logdt.logData_Debug(" } " + this.className + ".destroyMessageAssembly ");
  }

  public static String getNodeName() {
    return "AnyQmgrInputNode";
  }

  /**
   * Releases MQ resources only if initialization completed, then closes the logger and clears
   * initialized so that a later run sets up again.
   */
  public void onDelete() {
    this.logdt.logData_Debug(" { " + this.className + ".onDelete ");
    if (this.initialized)
      this.mqOperations.releaseResources(); 
    this.logdt.closeInstance();
    this.logdt.logData_Debug(" } " + this.className + ".onDelete ");
    this.initialized = false;
    OSLogData.syslog(this.className, "onDelete", 0, "NODE_DELETED", null);
  }

  /**
   * Walks the exception and its nested exceptions depth first, logging each trace text with its
   * depth; for example, an exception whose nested cause nests one more logs levels 0, 1 and 2 in
   * that order.
   */
  private void parseBrokerException(MbException mbex, int pLevel) {
    if (mbex != null) {
      this.logdt.logData_Error("	 parseStackErrorLevel : " + pLevel);
      this.logdt.logData_Error(
          "	 Exception Trace Text : " + mbex.getTraceText());
      MbException[] nested = mbex.getNestedExceptions();
      int size = nested.length;
      for (int i = 0; i < size; i++)
        parseBrokerException(nested[i], pLevel + 1); 
    } 
  }
}
