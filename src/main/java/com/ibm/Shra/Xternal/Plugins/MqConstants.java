package com.ibm.Shra.Xternal.Plugins;

public class MqConstants {
    public static final int MQRC_NO_MSG_AVAILABLE = 2033;
    public static final int MQRC_Q_MGR_QUIESCING  = 2161;
    public static final int MQRC_Q_MGR_STOPPING   = 2162;
	public static final int MQRC_CONNECTION_QUIESCING = 2202;
	public static final int MQRC_CONNECTION_BROKEN = 2009;
	public static final int MQRC_SELECTOR_NOT_FOR_TYPE  = 2068;
	public static final int MQRC_UNKNOWN_OBJECT_NAME  =	2085;	 // this we keep for unknownqueue message back to dead queue (DEAD_LETTER_Q_NAME ) 
	public static final int MQRC_Q_FULL = 	2053; //this is exception we get when queue full during wrinting to backQUEUE_NAME  
	

   // selectors
    public static final int MQCA_BACKOUT_REQ_Q_NAME     = 2019;
    public static final int MQCA_DEAD_LETTER_Q_NAME     = 2006;

    // int attrs
    public static final int MQIA_BACKOUT_THRESHOLD      = 22;
    public static final int MQIA_CODED_CHAR_SET_ID      = 2;

    // sizes
    public static final int MQ_Q_NAME_LENGTH            = 48;
    
	
}
