/*
 * Stand-in for the class of the same name in the IBM MQ classes for Java, which cannot be had here:
 * only the members that AnyQmgrInputNode calls, talking to StandInQueueManager.
 */
package com.ibm.mq;

/** The constants that QueueOps uses, with IBM MQ's values. */
public interface MQC
{
	int MQOO_INPUT_AS_Q_DEF = 1;
	int MQOO_BROWSE = 8;
	int MQOO_OUTPUT = 16;
	int MQOO_INQUIRE = 32;
	int MQOO_SAVE_ALL_CONTEXT = 128;
	int MQOO_FAIL_IF_QUIESCING = 8192;

	int MQGMO_NO_WAIT = 0;
	int MQGMO_SYNCPOINT = 2;
	int MQGMO_NO_SYNCPOINT = 4;
	int MQGMO_SYNCPOINT_IF_PERSISTENT = 4096;
	int MQGMO_FAIL_IF_QUIESCING = 8192;

	int MQPMO_SYNCPOINT = 2;
	int MQPMO_NO_SYNCPOINT = 4;

	int MQPER_PERSISTENT = 1;

	int MQIA_BACKOUT_THRESHOLD = 22;
	int MQCA_BACKOUT_REQ_Q_NAME = 2019;

	int MQ_Q_NAME_LENGTH = 48;
	int MQ_MSG_ID_LENGTH = 24;
	int MQ_CORREL_ID_LENGTH = 24;
	byte[] MQMI_NONE = new byte[MQ_MSG_ID_LENGTH];
	byte[] MQCI_NONE = new byte[MQ_CORREL_ID_LENGTH];

	String MQFMT_DEAD_LETTER_HEADER = "MQDEAD  ";
}
