/*
 * Copies the JMS-related service parameters from an initialization context into fields and exposes
 * them through getters. Each field keeps its default when its parameter is absent or empty. init
 * must run before the getters return configured values; until then they return the defaults. A
 * numeric parameter that fails to parse stops init with XQServiceException, and fields read before
 * it stay set. The acknowledgement mode is stored as text; it is translated to a javax.jms.Session
 * constant, and checked, only when getJmsAckMode is called.
 */
package com.bradetec.esbx.servicetype.wmq.common;

import com.bradetec.esb.service.common.SFCInitializationContext;
import com.bradetec.esb.service.common.SFCParameters;
import com.bradetec.xq.XQServiceException;

import org.apache.log4j.Logger;

public class CommonParameterHolder {

	private static final Logger LOGGER = Logger.getLogger(CommonParameterHolder.class);
	
	// Configure parameters
	private String jmsSendDestinationName = "";
	private String jmsReceiveDestinationName = "";
	private String jmsDestinationType = "";
	private String jmsAckMode = "";
	/**
	 * Raw integer from JMS_Delivery_Mode, 0 when unset. It is stored as parsed, without being
	 * compared against the delivery mode constants in WMQConstants.
	 */
	private int jmsDeliveryMode = 0;
	private String messageType = "";
	/**
	 * Defaults to "0" and is kept as text without parsing.
	 */
	private String contentIdIndex= "0";
	private boolean jmsTransactedSession = false;
	private int jmsPriority = 0;
	/**
	 * 0 when unset; otherwise the parsed long, with no unit conversion applied here.
	 */
	private long timeToLive = 0;
	
	/**
	 * @param _initialContext
	 * @throws XQServiceException
	 */
	public void init(SFCInitializationContext _initialContext) throws XQServiceException {

		final SFCParameters params = _initialContext.getParameters();
		setMembersFromParams(params);

	}
	
	/**
	 * @param _params
	 * @throws XQServiceException
	 */
	private void setMembersFromParams(final SFCParameters _params)throws XQServiceException
	{
		// Every parameter follows the same rule: a null or empty value leaves the field unchanged.
		// A second call to init therefore keeps the first call's values for any parameter the
		// second context lacks.
		String temp = _params.getParameter( WMQConstants.PARAM_JMS_SEND_DESTINATION_NAME );
		//JMS Destination Name
		if ( null != temp && temp.length() > 0 )
			this.jmsSendDestinationName = temp;

		temp = _params.getParameter( WMQConstants.PARAM_JMS_RECEIVE_DESTINATION_NAME );
		if ( null != temp && temp.length() > 0 )
			this.jmsReceiveDestinationName = temp;
		
		//JMS Destination Type
		temp = _params.getParameter( WMQConstants.PARAM_JMS_DESTINATION_TYPE );
		if ( null != temp && temp.length() > 0 )
			this.jmsDestinationType = temp;

		//JMS Acknowledgement Mode
		temp = _params.getParameter( WMQConstants.PARAM_JMS_ACK_MODE );
		if ( null != temp && temp.length() > 0 )
			this.jmsAckMode = temp;
		
		
		//JMS Delivery Mode
		temp = _params.getParameter( WMQConstants.PARAM_JMS_DELIVERY_MODE );
		if ( null != temp && temp.length() > 0 )
		{			
			try
			{
				// Text such as "1.0" or "2 " fails parseInt and is reported as XQServiceException,
				// without the original NumberFormatException attached.
				this.jmsDeliveryMode = Integer.parseInt( temp );
			}
			catch( NumberFormatException e )
			{
				throw new XQServiceException( "JMS Delivery Mode should be integer" );
			}				
		}
	
		//Message Type
		temp = _params.getParameter( WMQConstants.PARAM_MESSAGE_TYPE );
		if ( null != temp && temp.length() > 0 )
			this.messageType = temp;
		
		//Content ID or Index
		temp = _params.getParameter( WMQConstants.PARAM_CONTENTID_INDEX );
		if ( null != temp && temp.length() > 0 )
			this.contentIdIndex = temp;


		//JMS Transacted Session
		temp = _params.getParameter( WMQConstants.PARAM_JMS_TRANSACTED_SESSION );
		if ( null != temp && temp.length() > 0 )
			this.jmsTransactedSession = Boolean.valueOf( temp ).booleanValue();
		
		//JMS Priority
		temp = _params.getParameter( WMQConstants.PARAM_JMS_PRIORITY );
		if ( null != temp && temp.length() > 0 )
		{			
			try
			{
				// Stored as parsed; no range is enforced here.
				this.jmsPriority = Integer.parseInt( temp );
			}
			catch( NumberFormatException e )
			{
				throw new XQServiceException( "JMS priority should be integer" );
			}				
		}
		
		//Time to live
		temp = _params.getParameter( WMQConstants.PARAM_TIME_TO_LIVE );
		if ( null != temp && temp.length() > 0 )
		{			
			try
			{
				// Long.valueOf returns a Long that is unboxed into the primitive field, and parse
				// failures become XQServiceException.
				this.timeToLive = Long.valueOf( temp );
			}
			catch( NumberFormatException e )
			{
				throw new XQServiceException( "Time to live should be long" );
			}				
		}


	}

	/**
	 * @return LOGGER
	 */
	public static Logger getLOGGER() {
		return LOGGER;
	}

	/**
	 * @return contentIdIndex
	 */
	public String getContentIdIndex() {
		return contentIdIndex;
	}

	/**
	 * @return int
	 * @throws XQServiceException
	 */
	public int getJmsAckMode()throws XQServiceException {
		// The comparison ignores case, so "auto_acknowledge" matches. An unset mode stays "" and
		// falls through to the exception, so there is no default acknowledgement mode.
		if ( WMQConstants.S_PARAM_VALUE_AUTO_ACK.equalsIgnoreCase( jmsAckMode ) )
			return javax.jms.Session.AUTO_ACKNOWLEDGE;
		else if ( WMQConstants.S_PARAM_VALUE_CLIENT_ACK.equalsIgnoreCase( jmsAckMode ) )
			return javax.jms.Session.CLIENT_ACKNOWLEDGE;
		
		// exception if not either of above
		throw new XQServiceException( "Invalid acknowledgement mode configured. Please check configuration for parameter: " +WMQConstants.PARAM_JMS_ACK_MODE );
	}

	/**
	 * @return int
	 */
	public int getJmsDeliveryMode() {
		return jmsDeliveryMode;
	}

	/**
	 * @return String
	 */
	public String getJmsDestinationType() {
		return jmsDestinationType;
	}

	/**
	 * @return String
	 */
	public String getJmsSendDestinationName() {
		return jmsSendDestinationName;
	}

	/**
	 * @return String
	 */
	public String getJmsReceiveDestinationName() {
		return jmsReceiveDestinationName;
	}

	/**
	 * @return int
	 */
	public int getJmsPriority() {
		return jmsPriority;
	}

	/**
	 * @return boolean
	 */
	public boolean isJmsTransactedSession() {
		return jmsTransactedSession;
	}

	/**
	 * @return String
	 */
	public String getMessageType() {
		return messageType;
	}

	/**
	 * @return long
	 */
	public long getTimeToLive() {
		return timeToLive;
	}

}
