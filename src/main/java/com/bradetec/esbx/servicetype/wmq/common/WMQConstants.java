/*
 * Central table of names used by the WMQ service type. It holds service parameter names and their
 * coded values, notification and metric names, standard JMS and JMSX property names, the
 * message-kind labels that Utils.getContentType returns, and header-handling action names. Two
 * shared sets are filled once in the static initializer with the prefixes and JMS header names
 * used to recognise provider and JMS properties. Many entries are public static but not final, so
 * any code in the process can reassign them and every reader then sees the new value.
 */
package com.bradetec.esbx.servicetype.wmq.common;

import java.util.HashSet;
import java.util.Set;

public class WMQConstants {
    
    /**
     * Same text as S_PARAM_NAME_CF_PROP_PATH below, so both constants name the same parameter.
     */
    public static final String PARAM_CONNECTION_FACTORY_PROPERTIES = "Connection_Factory_Properties";
    
    public static String PARAM_WMQ_USER = "UserName";
    public static String PARAM_WMQ_PASSWORD = "Password";
    
    /**
     * Parameter names for the host, port, transport, queue manager and channel of the connection.
     */
    public static final String PARAM_WMQ_PORT ="Port";
    public static final String PARAM_WMQ_HOST="HostName";
    public static final String PARAM_WMQ_TRANSPORT_TYPE="TransportType";
    public static final String PARAM_WMQ_QUEUE_MANAGER="QueueManager";
    public static final String PARAM_WMQ_CHANNEL="Channel";
    
    /**
     * Parameter name for the connection pool properties.
     */
    public static String S_POOL_PROPERTIES = "Connection_Pool_Properties";
	
    
	public static String S_PARAM_NAME_CF_PROP_PATH = "Connection_Factory_Properties";
	public static String S_PARAM_NAME_ALTERNATE_CF_PROP_PATH = "Alternate_Connection_Factory_Properties";

	public static String PARAM_JMS_DESTINATION_TYPE = "JMS_Destination_Type";
	public static String PARAM_JMS_SEND_DESTINATION_NAME = "JMS_Send_Destination_Name";
	public static String PARAM_JMS_RECEIVE_DESTINATION_NAME = "JMS_Receive_Destination_Name";
	public static String PARAM_JMS_ACK_MODE = "JMS_Ack_Mode";
	
	/**
	 * CommonParameterHolder.getJmsAckMode matches these two values ignoring case and maps them to
	 * Session.AUTO_ACKNOWLEDGE and Session.CLIENT_ACKNOWLEDGE. Any other value is rejected with
	 * XQServiceException.
	 */
	public static String S_PARAM_VALUE_AUTO_ACK = "Auto_Acknowledge";
	public static String S_PARAM_VALUE_CLIENT_ACK = "Client_Acknowledge";


    public static String S_PARAM_NAME_AUTHOR_ID = "Authorization_ID";
    public static String PARAM_JMS_TRANSACTED_SESSION = "Use_JMS_Transacted_Session";
    /**
     * The Failure_Mode parameter name, followed by its named values.
     */
    public static String  S_PARAM_NAME_FAILURE_MODE = "Failure_Mode";
    public static String  S_PARAM_VALUE_ABORT_CONTAINER = "Abort_Container";
    public static String  S_PARAM_VALUE_ABORT_SERVICE = "Abort_Service";
    public static String  S_PARAM_VALUE_FORWARD__TO_FAULT = "Forward_To_Fault";
    public final static String S_PARAM_VALUE_STOP_PROCESSING = "Stop_Processing";
    public final static String S_PARAM_VALUE_FORWARD_TO_RME = "Forward_To_RME";

    /**
     * Parameter names for the attempt counts and retry intervals of the primary and alternate
     * connections.
     */
    public static String	PARAM_PRIMARY_CONNECTION_ATTEMPTS = "Primary_Connection_Max_Attempts";
    public static String	PARAM_PRIMARY_CONNECTION_RETRY_INTERVAL =  "Primary_Connection_Retry_Interval";
    public static String	PARAM_ALTERNATE_CONNECTION_MAX_ATTEMPTS = "Alternate_Connection_Max_Attempts";
    public static String	PARAM_ALTERNATE_CONNECTION_RETRY_INTERVAL = "Alternate_Connection_Retry_Interval";
    
	/**
	 * Connection factory class given as a fully qualified name rather than as a class reference.
	 */
	public static String S_WMQ_CONNECTION_FACTORY_CLASSNAME = "com.ibm.mq.jms.MQConnectionFactory";    
    public static String PARAM_JMS_DELIVERY_MODE = "JMS_Delivery_Mode";
    /**
     * Integer codes for JMS_Delivery_Mode. CommonParameterHolder parses that parameter to an int
     * but does not compare it with these codes.
     */
    public static int S_PARAM_VALUE_JMS_DELIVERY_MODE_0 = 0;
    public static int S_PARAM_VALUE_JMS_DELIVERY_MODE_1 = 1;
    public static int S_PARAM_VALUE_JMS_DELIVERY_MODE_2 = 2;    

    /**
     * CommonParameterHolder defaults ContentID_Or_Index to "0" when this parameter is absent.
     */
    public static String PARAM_CONTENTID_INDEX = "ContentID_Or_Index";
    public static String PARAM_MESSAGE_TYPE = "Message_Type";
    /**
     * Utils.getContentType compares these codes exactly: "0" selects text, "1" selects bytes, "2"
     * follows the part's content type, and any other code falls back to text.
     */
    public static String S_PARAM_VALUE_JMS_MSG_TYPE_TEXT = "0";
    public static String S_PARAM_VALUE_JMS_MSG_TYPE_BYTE = "1";
    public static String S_PARAM_VALUE_JMS_MSG_TYPE_AUTO = "2";
    
	/**
	 * Notification names for pool and connection lifecycle events, each beginning with "wmq.".
	 */
	public static final String S_NOTIFICATION_CONNECTION_BORROWED_FROM_POOL			= "wmq.connection.Pool.Borrowed";
    public static final String S_NOTIFICATION_CONNECTION_RETURNED_TO_POOL			= "wmq.connection.Pool.Returned";
    
    public static final String S_NOTIFICATION_CONNECTION_CREATED					= "wmq.connection.Created";
    public static final String S_NOTIFICATION_CONNECTION_STARTED					= "wmq.connection.Started";
    public static final String S_NOTIFICATION_CONNECTION_STOPPED					= "wmq.connection.Stopped";
    public static final String S_NOTIFICATION_CONNECTION_CLOSED						= "wmq.connection.Closed";
    public static final String S_NOTIFICATION_CONNECTION_DROPPED					= "wmq.connection.Dropped";
    
    /**
     * Notification name for fatal errors, in the same "wmq." namespace as the connection events.
     */
    public static final String S_NOTIFICATION_FATAL_ERROR							= "wmq.FatalError";
    
    /**
     * Metric name for the count of dispatched envelopes.
     */
    public static final String S_METRIC_ENVELOPES_DISPATCHED						= "wmq.DispatchedEnvelopeCount";
        
    /**
     * Parameter for handling unsupported characters, with "0" meaning drop and "1" meaning
     * replace.
     */
    public static String S_PARAM_NAME_Drop_Or_Replace = "Drop_Or_Replace_Unsupported_Character";    
    public static String S_PARAM_VALUE_Drop_Or_Replace_DROP = "0";
    public static String S_PARAM_VALUE_Drop_Or_Replace_REPLACE = "1";
    
    /**
     * Parameter naming the character used when replacing.
     */
    public static String S_PARAM_NAME_Replace_With = "Replace_Unsupported_Character_With";
    
    /**
     * Charset parameter. Besides "default" and "auto_detect", the UTF names below are standard
     * Java charset names that can be passed to Charset.forName.
     */
    public static String S_PARAM_NAME_Msg_Encoding_CharSet = "Msg_Encoding_CharSet";    
    public static String S_PARAM_VALUE_Msg_Encoding_CharSet_default = "default";
    public static String S_PARAM_VALUE_Msg_Encoding_CharSet_auto = "auto_detect";
    
	public static String CHARSET_VALUE_UTF_8 = "UTF-8";
	public static String CHARSET_VALUE_UTF_16BE = "UTF-16BE";
	public static String CHARSET_VALUE_UTF_16LE = "UTF-16LE";
	public static String CHARSET_VALUE_UTF_32BE = "UTF-32BE";
	public static String CHARSET_VALUE_UTF_32LE = "UTF-32LE";
	
     /**
      * Parameter names that CommonParameterHolder reads into jmsPriority and timeToLive.
      */
     public static String PARAM_JMS_PRIORITY = "Jms_Priority";
     public static String PARAM_TIME_TO_LIVE = "Time_To_Live";
    
    // Statics Variables String specific to JMS
    public static final String JMS_CORRELATION_ID = "JMSCorrelationID";
	/**
	 * Standard JMS header names spelled as in the JMS API. The same strings are also added to
	 * providerSpecificHeaderKeywords below.
	 */
	public static final String JMS_PRIORITY = "JMSPriority";
	public static final String JMS_DESTINATION = "JMSDestination";
	public static final String JMS_DELIVERY_MODE = "JMSDeliveryMode";
	public static final String JMS_EXPIRATION = "JMSExpiration";
	public static final String JMS_MESSAGE_ID = "JMSMessageID";
	public static final String JMS_TIME_STAMP = "JMSTimestamp";
	public static final String JMS_REPLY_TO = "JMSReplyTo";
	public static final String JMS_TYPE = "JMSType";
	public static final String JMS_REDELIVERED = "JMSRedelivered";
	
	
	//JMS Vendor specific headers
	public static final String JMSX_USER_ID = "JMSXUserID" ;
	public static final String JMSX_APP_ID = "JMSXAppID" ;
	public static final String JMSX_DELIVERY_COUNT = "JMSXDeliveryCount" ;
	public static final String JMSX_GROUP_ID = "JMSXGroupID" ;
	public static final String JMSX_GROUP_SEQ = "JMSXGroupSeq" ;
	public static final String JMSX_PRODUCER_TXID = "JMSXProducerTXID" ;
	public static final String JMSX_CONSUMER_TXID = "JMSXConsumerTXID" ;
	public static final String JMSX_RCV_TIMESTAMP = "JMSXRcvTimestamp" ;
	public static final String JMSX_STATE = "JMSXState" ;

    public static final String ERROR_MSG_FORMAT_PROBLEM = "Message to covert is either null or not in proper format";
	
	// Message Types
	public static final String JMS_BYTE_MSG_TYPE = "jms_bytes_msg";
	/**
	 * Kind labels returned by Utils.getContentType, which compares the chosen kind with the part's
	 * kind ignoring case.
	 */
	public static final String JMS_TEXT_MSG_TYPE = "jms_text_msg";
	
	// Actions on Prefix Specific Header
	public static final String DROP_ACTION = "DROP";
	/**
	 * Action names for handling headers that carry a recognised prefix.
	 */
	public static final String CUSTOM_ACTION = "CUSTOM_ACTION";
	public static final String STRIP_PREFIX_ACTION = "STRIP_PREFIX";	
	public static final String APPEND_PREFIX_ACTION = "APPEND_PREFIX";
	public static final String RETAIN_WITH_ORIGINAL_NAME_ACTION = "RETAIN_WITH_ORIGINAL_NAME";	
	
	public static final String PRIORITY_PREFIX = "priority_prefix";
	
	/*** placing all JMS and provider prefixes to recognise and collect them in the header ***/
	public static Set providerSpecificHeaderKeywords = new HashSet();	
	/**
	 * Created empty; nothing in this class adds to it.
	 */
	public static Set jmsHeaders = new HashSet();
	/**
	 * Runs once when the class loads. It fills providerSpecificHeaderKeywords with three vendor
	 * prefixes and the ten standard JMS header names. The set is a plain HashSet shared by every
	 * reader, with no synchronization.
	 */
	static
	{
		providerSpecificHeaderKeywords.add( "JMS_IBM_" );
		providerSpecificHeaderKeywords.add( "JMSX_" );
		providerSpecificHeaderKeywords.add( "JMS_SonicMQ_" );		
		
		providerSpecificHeaderKeywords.add( "JMSCorrelationID");
		providerSpecificHeaderKeywords.add( "JMSPriority");
		providerSpecificHeaderKeywords.add( "JMSDestination");
		providerSpecificHeaderKeywords.add( "JMSDeliveryMode");
		providerSpecificHeaderKeywords.add( "JMSExpiration");
		providerSpecificHeaderKeywords.add( "JMSMessageID");
		providerSpecificHeaderKeywords.add( "JMSTimestamp");
		providerSpecificHeaderKeywords.add( "JMSReplyTo");
		providerSpecificHeaderKeywords.add( "JMSType");
		providerSpecificHeaderKeywords.add( "JMSRedelivered");
	}

	// JMS Headers replacement parameters
	
	public static final String UNSUPPORTED_HEADER_CHARACTERS_REPLACE = "Unsupported_Header_Characters_Replace";
	/**
	 * Parameter names controlling which header key characters are replaced or cause the key to be
	 * dropped, the replacement character to use, and the names of the two character arrays.
	 */
	public static final String UNSUPPORTED_HEADER_CHARACTERS_DROP = "Unsupported_Header_Characters_Drop";
	public static final String UNSUPPORTED_HEADER_REPLACE_WITH = "Unsupported_Header_Replace_With";
	public static final String UNSUPPORTED_HEADER_ARRAY_REPLACE_NAME = "unsupportedCharacters2replace";
	public static final String UNSUPPORTED_HEADER_ARRAY_DROP_NAME = "unsupportedCharacters2drop";
	
	/**
	 * Property key holding the maximum number of send retries.
	 */
	public static final String WMQ_SENDER_MAX_SEND_RETRIES = "SonicESB.WMQSenderMaxSendRetries";
	
}
