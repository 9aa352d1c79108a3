package com.bradetec.esbx.servicetype.wmq.sender;

import com.bradetec.esb.service.common.SFCInitializationContext;
import com.bradetec.esb.service.common.ramps.IConnectionContext;
import com.bradetec.esb.service.common.ramps.InvalidConnectionException;
import com.bradetec.esb.service.common.ramps.MappingException;
import com.bradetec.esb.service.mapper.BaseMessageConverter;
import com.bradetec.esb.service.mapper.ISendMessageMapper;
import com.bradetec.esbx.servicetype.wmq.common.CommonParameterHolder;
import com.bradetec.esbx.servicetype.wmq.common.Utils;
import com.bradetec.esbx.servicetype.wmq.common.WMQConstants;
import com.bradetec.esbx.servicetype.wmq.connection.IConnection;
import com.bradetec.xq.XQMessage;
import com.bradetec.xq.XQMessageException;
import com.bradetec.xq.XQPart;
import com.bradetec.xq.XQServiceException;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.jms.BytesMessage;
import javax.jms.DeliveryMode;
import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.TextMessage;

import org.apache.log4j.Logger;

/**
 * This Mapper converts the XQMessages coming from the ESB 
 * to JMS Messages that are sent over a WMQ connection.
 */

public class WMQSendMessageMapper extends BaseMessageConverter implements ISendMessageMapper {

	private static final Logger logger = Logger.getLogger(WMQSendMessageMapper.class);
	
	private CommonParameterHolder _holder;
    
    public WMQSendMessageMapper(String propertyPrefix, String roundtripPrefix, 
                                    String converterType, String propertiesConfig) 
    {
        super(propertyPrefix, roundtripPrefix, converterType, propertiesConfig);
    }

    public void setParameterHolder(CommonParameterHolder holder_)
    {
        _holder = holder_;
    }
    
    /**
     *This Function takes the inboundXQMessage and Connection as Arguments
     *& returns an Array of JMS Messages converted from it              
     *
     * @param _message : The XQMessage got from the PORT INBOX
     * @param _connection : The WMQ Connection
     * MappingException If any Error occurs during Mapping
     * InvalidConnectionException If the Connection is Invalid
     * @return An Array of Message Objects converted from the XQMessage Obj
     */
	public Object[] mapForOfframp(XQMessage _message,
                                  IConnectionContext _connection,
                                  SFCInitializationContext _ctx
                                 )
			    throws MappingException, InvalidConnectionException {
        try {
            IConnection connection = (IConnection) _connection;
            // A null argument means only the default converters are used; an IOException while
            // loading them is reported as a connection problem rather than a mapping one.
            initializeConverter(null); // no user supplied converter names

            // convertMessage returns null when conversion fails, so the single element of the
            // returned array can be null.
            Message msg = (Message)convertMessage(_message, null, connection);
            
            return new Object[] {msg};
        }
        catch(IOException e) {
            throw new InvalidConnectionException("Cannot find the converterRegistryConfig.xml due to.", e);
        }
        catch(XQMessageException e) {
            throw new MappingException(e);
        }
	}//mapForOfframp(XQMessage, IConnectionContext) ENDS

    /**
     * This Method finds the Part in the XQMessage that is specified by the 
     * configured Content-Id (either an index or a content id)
     * 
     * @param msg  The XQMessage Object from which Part is to be Found
     * @return XQPart Object that is found 
     */
    private XQPart findPart(XQMessage msg) throws com.bradetec.xq.XQMessageException{
    	XQPart part = null;
        // The configured value is tried first as a numeric part index; anything that does not
        // parse as an int is looked up as a content id instead.
        String contentId = _holder.getContentIdIndex();
        try{
        	int index = Integer.parseInt(contentId);
            part = msg.getPart(index);
        }catch(NumberFormatException e){
            // This lookup sits inside the catch clause, so an XQMessageException thrown here is
            // not logged by the handler below and propagates to the caller.
            part = msg.getPart(contentId);
        }catch(XQMessageException e){
        	// A bad numeric index is only logged, and null is returned as the part.
        	logger.debug(e);
        }
		return part;
	}//findPart()

	/**
     * This Method takes the source Message and converts it to Message Compatible 
     * with the Connection The Message thtat is to be returned is passed as 
     * Arguments 
     *  a)_msgToreturn-Message to be Returned 
     *  b)_source-The source Messgae that is to be Converted 
     *  c)_connection the Connection Object 
     * 
     * @return Object : The return Object of type java.lang.Object,
     *          1. converted message  
     *          2. If message could not be converted return null. 
     *          Exception will be thrown only if the source
     *          Message is null
     * 
     * @param _source 
     * @param _msgToreturn 
     * @param _connection 
     * @exception XQMessageException : If the source Message is null
     */
    public Object convertMessage(Object _source, Object _msgToreturn, Object _connection) throws com.bradetec.xq.XQMessageException {
    	
        IConnection connection = (IConnection)_connection;
    	
        XQMessage xqMessage = null;
    	
    	if( _source != null ){
    		// Collects the trimmed, non-empty header values of the source message; they are copied
    		// onto the JMS message only after the body has been written.
    		Map jmsProperties = new HashMap();
    		
    		try {
                xqMessage = (XQMessage)_source;
               try{
	    			initializePropertyMap(xqMessage, jmsProperties);
	    		} catch (XQMessageException e1) {
					logger.error(e1);
					// Rethrown as a new exception, but the enclosing catch turns it into a null
					// return, so only a null source reaches the caller as an exception.
					throw new XQMessageException(e1);
				}	

               handleJMSProperties(jmsProperties);

                // May be null, in which case the created message keeps an empty body.
                XQPart xqPart = findPart(xqMessage);

                // No message type specified, autodetect
                if( _msgToreturn == null ){
	    			_msgToreturn = connection.createJmsMessage(
                            Utils.getContentType(xqPart, _holder.getMessageType()));
                }
	    		
                if ( _msgToreturn instanceof Message )
                {
                    Message typecastedMsg2return = (Message) _msgToreturn; 
                    
                    /**
                     * Creating Body Part for the message from the XQPart
                     */                
                    createMsgBody(xqPart,typecastedMsg2return);
					/**
                     * Setting the JMS Headers and JMS Properties on the message
                     */				        
    			    setWMQProperties(typecastedMsg2return, jmsProperties, connection);
                    return _msgToreturn;
                }
                /**
                 * If The Object that's to be return is not the Expected Object 
                 */
                else{
                    throw new XQMessageException("Message that is to be returned is not in proper format");
                }
            } catch (com.bradetec.xq.XQMessageException e) {
                // conversion failure: null is returned
            } catch (JMSException e) {
                // conversion failure: null is returned
            }
            return null;
    	} else {
        	logger.error(WMQConstants.ERROR_MSG_FORMAT_PROBLEM);
    		throw new XQMessageException(
                    WMQConstants.ERROR_MSG_FORMAT_PROBLEM);
    	}
    }//convertMessage()


    /**
     *This Method takes The Name of the Destination whose JMSDestination Object 
     *is to be created and Connection Object By Which the Respective Session  
     *is Obtained
     *
     * @param _destName The name of the Queue for which Destination is to be found
     * @param _connection The Connection over which the Dest
     * @exception Throws XQMessageException
     * @return  Destination Object If Created Successfully else Null
     */
    protected Destination createJmsDestination(String _destName,IConnection _connection) throws XQMessageException{
        Destination destination	= null;
        
        // A null name yields a null destination rather than an exception.
        if ( _destName !=null )
        {
            logger.debug("Creating JMS destination with destination name " + 
							 _destName);
            destination = _connection.createQueue(_destName);
        }        
        return  destination;
    }
    
    /** 
     * Initializing the property maps with the Header Properties(Header Names and values) Got 
     * from the Iterator
     * 
     * @param _msgToconvert : Message Object Used to extract the Header Properties from
     * @param _jmsProperties : Map that is to be populated with jms Properties 
     * @exception XQMessageException : Throws XQMessageException If Any Error occurs during
     * the Process
     */
    private void initializePropertyMap(XQMessage _msgToconvert, Map _jmsProperties) throws XQMessageException
    {
        Iterator propIter = _msgToconvert.getHeaderNames();
        while ( propIter.hasNext() )
        {
            String key = (String)propIter.next();

            Object value = _msgToconvert.getHeaderValue( key );
            // A header name mapped to null by checkForSpecialCharacter is dropped along with its
            // value.
            key = checkForSpecialCharacter(key);
            if (key != null)
            {
                if ( value != null )
                {
                    if (value instanceof String)
                    {
                        value = ((String)value).trim();
                        if ("".equals(value))
                            continue;
                    }
                    _jmsProperties.put( key, value ); 
				}             
            }            
        }
    }
    
    private void setWMQProperties(Message msgToreturn, Map jmsProperties, IConnection connection) 
        throws XQMessageException
    {
        Set keys = jmsProperties.keySet();
        Iterator keyIter = keys.iterator(); 
        while (keyIter.hasNext())
        {
            String key = (String) keyIter.next();
            Object value = jmsProperties.get(key);
            // The map is filled only by initializePropertyMap, which already drops null keys and
            // values and blank strings; this check repeats it for entries put in any other way.
            if ((key != null) && (value != null)) {
                key = key.trim();
                
                if (value instanceof String)
                {
                    value = ((String)value).trim();
                    if ("".equals(value))
                        continue;
                }
                
                try {
                  // Standard JMS headers go to their dedicated setters; each cast assumes the
                  // header holds the matching Java type, and a wrong type raises
                  // ClassCastException, which is not caught here.
                  if(key.equals(WMQConstants.JMS_CORRELATION_ID)) {
                     String typecastedValue = (String) value;
                     logger.debug("Setting header: "+key + " typecastedValue: "+typecastedValue+" which is of type: "+typecastedValue.getClass());
                     msgToreturn.setJMSCorrelationID(typecastedValue);
                     continue;
                  } else if (key.equals(WMQConstants.JMS_DELIVERY_MODE)) {
                    // The header value applies only when the configured mode is the one handled by
                    // "Do Nothing"; the other two configured modes replace it with NON_PERSISTENT
                    // or PERSISTENT.
                    int jmsDeliveryMode = ((Integer) value).intValue();
                    
                    int configuredDeliveryMode = _holder.getJmsDeliveryMode();

                    if (configuredDeliveryMode == WMQConstants.S_PARAM_VALUE_JMS_DELIVERY_MODE_1) {
                        jmsDeliveryMode = DeliveryMode.NON_PERSISTENT;
                    }
                    if (configuredDeliveryMode == WMQConstants.S_PARAM_VALUE_JMS_DELIVERY_MODE_2) {
                        jmsDeliveryMode = DeliveryMode.PERSISTENT;
                    }
                    if (configuredDeliveryMode == WMQConstants.S_PARAM_VALUE_JMS_DELIVERY_MODE_0) {
                         //Do Nothing

                     }
                    logger.debug("Setting header: "+key + " typecastedValue: "+jmsDeliveryMode);
                    msgToreturn.setJMSDeliveryMode(jmsDeliveryMode);
                    continue;

                } else if (key.equals(m_propertyPrefix + WMQConstants.JMS_DESTINATION)) {
                    String typecastedValue = (value.toString());
                    logger.debug("Setting header: "+key + " typecastedValue: "+typecastedValue+" which is of type: "+typecastedValue.getClass());
                    msgToreturn.setObjectProperty(key, typecastedValue);
                    continue;
                } else if (key.equals(WMQConstants.JMS_EXPIRATION)) {
                    Long  typecastedValue = ((Long ) value);
                    logger.debug("Setting header: "+key + " typecastedValue: "+typecastedValue+" which is of type: "+typecastedValue.getClass());
                    msgToreturn.setJMSExpiration(typecastedValue.longValue());
                    continue;

                } else if (key.equals(WMQConstants.JMS_MESSAGE_ID)) {
                    String typecastedValue = (String) value;
                    logger.debug("Setting header: "+key + " typecastedValue: "+typecastedValue+" which is of type: "+typecastedValue.getClass());
                    msgToreturn.setJMSMessageID(typecastedValue);
                    continue;

                } else if (key.equals(WMQConstants.JMS_PRIORITY)) {

                    Integer typecastedValue = (Integer)value;
                    logger.debug("Setting header: "+key + " typecastedValue: "+typecastedValue+" which is of type: "+typecastedValue.getClass());
                    msgToreturn.setJMSPriority(typecastedValue.intValue());
                    continue;

                } else if (key.equals(WMQConstants.JMS_REDELIVERED)) {
                    Boolean typecastedValue = (Boolean)value;
                    logger.debug("Setting header: "+key + " typecastedValue: "+typecastedValue+" which is of type: "+typecastedValue.getClass());
                    msgToreturn.setJMSRedelivered(typecastedValue.booleanValue());
                    continue;

                } else if (key.equals(WMQConstants.JMS_REPLY_TO)) {
                    // The name is turned into a queue on this connection; a null name gives a null
                    // destination, and the getClass call in the log line then throws
                    // NullPointerException.
                    Destination typecastedValue = createJmsDestination((String)value,connection);
                    logger.debug("Setting header: "+key + " typecastedValue: "+typecastedValue+" which is of type: "+typecastedValue.getClass());
                    msgToreturn.setJMSReplyTo(typecastedValue);
                    continue;

                } else if (key.equals(m_propertyPrefix + WMQConstants.JMS_REPLY_TO)) {
                    String typecastedValue = (value.toString());
                    logger.debug("Setting header: "+key + " typecastedValue: "+typecastedValue+" which is of type: "+typecastedValue.getClass());
                    msgToreturn.setObjectProperty(key, typecastedValue);
                    continue;
                    
                   
                } else if (key.equals(WMQConstants.JMS_TIME_STAMP)) {
                    Long typecastedValue = (Long)value;
                    logger.debug("Setting header: "+key + " typecastedValue: "+typecastedValue+" which is of type: "+typecastedValue.getClass());
                    msgToreturn.setJMSTimestamp(typecastedValue.longValue());
                    continue;

                } else if (key.equals(WMQConstants.JMS_TYPE)) {
                    String typecastedValue = (String)value;
                    logger.debug("Setting header: "+key + " typecastedValue: "+typecastedValue+" which is of type: "+typecastedValue.getClass());
                    msgToreturn.setJMSType(typecastedValue);
                    continue;
                }
                // Any other header becomes a message property; names that are not valid Java
                // identifiers are only logged and left out.
                logger.debug("Setting header: "+key + " value: "+value + " which is of type: "+value.getClass());
                
                if (isValidJavaIdentifier(key))
                    msgToreturn.setObjectProperty(key, value);
                else
                    logger.debug("Header Property with Key Name " + key + " is Not a valid Java identifier");

                } catch (JMSException e){
                      // A JMSException from any setter stops the copy, so the headers after it are
                      // not applied.
                      throw new XQMessageException(e);
                  }//trycatch(...)
            }// if
        }//while()
    }
    
    
    
    /**
     * True only for a non-empty name whose first character is a Java identifier start and whose
     * other characters are identifier parts; for example "a-b" is rejected and "_x1" is accepted.
     */
    public static final boolean isValidJavaIdentifier(String sKey)
    {
		if ((sKey == null) || (sKey.length() == 0))
			return false;
		
		char [] c = sKey.toCharArray();
		
		if (!Character.isJavaIdentifierStart(c[0]))
			return false;
		
		for(int i = 1; i < c.length; ++i)
			if (!Character.isJavaIdentifierPart(c[i]))
				return false;
		
		return true;
	}
    

    
    /**Creating Body Part for msgToreturn from the content of the XQPart
     * 
     * @param _xqPart : The XQPart That is contained in XQMessage 
     * @param _msgToreturn : Message Which should be set with a Body Part
     * @exception XQMessageException Throws the Exception If there's Any Error During
     * the Process
     */
    private Message createMsgBody(XQPart _xqPart,Message _msgToreturn) throws XQMessageException{
    	Message o = _msgToreturn;
		// Text and bytes messages get the part content as their body; any other message type is
		// returned unchanged, with an error logged.
		if(_xqPart != null && _msgToreturn != null )
        {
			Object content = _xqPart.getContent();
			/** Check for the type of the message that's to be created */
			if(_msgToreturn instanceof TextMessage )
            {
				o = Utils.getTextMessage(_msgToreturn,content);
			} 
            else if(_msgToreturn instanceof BytesMessage ) // for bytes messages
            {
				o = Utils.getByteMessage(_msgToreturn,content);
			}
            else 
            {
            	logger.error("Either of xqPart or msgToreturn is null");
            }
		} 
        
        return o;
    } 

    /**
     * Nothing is held per message, so there is nothing to release.
     */
    public void cleanup(IConnectionContext arg0, Object[] arg1)
        throws XQMessageException, XQServiceException 
    {       
    }

}  // END class WMQSendMessageMapper
