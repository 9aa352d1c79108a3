/*
 * Turns received JMS messages into bus XQMessages for an on-ramp. mapForOnramp creates one empty
 * XQMessage per source and hands each one to convertMessage. convertMessage collects the message's
 * non-empty user properties and then its standard JMS headers into one map, and builds a single
 * body part from the text or bytes payload. It then copies every map entry onto the XQMessage as a
 * header and finally sets the correlation ID. The body type can come from the
 * CommonParameterHolder given through setParameterHolder, and that holder must be set before any
 * conversion runs.
 */
package com.bradetec.esbx.servicetype.wmq.receiver;

import com.bradetec.esb.service.common.SFCInitializationContext;
import com.bradetec.esb.service.common.ramps.IConnectionContext;
import com.bradetec.esb.service.common.ramps.InvalidConnectionException;
import com.bradetec.esb.service.common.ramps.MappingException;
import com.bradetec.esb.service.mapper.BaseMessageConverter;
import com.bradetec.esb.service.mapper.IReceiveMessageMapper;
import com.bradetec.esbx.servicetype.wmq.common.CommonParameterHolder;
import com.bradetec.esbx.servicetype.wmq.common.WMQConstants;
import com.bradetec.esbx.servicetype.wmq.connection.IConnection;
import com.bradetec.xq.XQMessage;
import com.bradetec.xq.XQMessageException;
import com.bradetec.xq.XQPart;
import com.bradetec.xq.XQServiceException;

import java.io.IOException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.jms.BytesMessage;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.TextMessage;

import org.apache.log4j.Logger;

import progress.message.jimpl.Queue;

public class WMQReceiveMessageMapper extends BaseMessageConverter implements IReceiveMessageMapper {
    private static final Logger logger = Logger.getLogger(WMQReceiveMessageMapper.class);
    /**
     * Must be set before mapping, because createMsgBody reads the configured message type from it
     * for every message.
     */
    private CommonParameterHolder holder_;

    public WMQReceiveMessageMapper(String propertyPrefix,
                                   String roundtripPrefix,
                                   String converterType,
                                   String propertiesConfig) {
        super(propertyPrefix, roundtripPrefix, converterType, propertiesConfig);
    }

    /**
     * Add the common parameter holder so that the mapper can use the user defined values from the deployment descriptor.
     * 
     * @param _holder
     */
    @Override
    public void setParameterHolder(CommonParameterHolder _holder) {
        holder_ = _holder;
    }

    public XQMessage[] mapForOnramp(Object[] _sources, IConnectionContext _connection, SFCInitializationContext _context,
            XQMessage _retainedMessage, int _maxNumberOfMessages) throws MappingException, InvalidConnectionException {

        IConnection connection = (IConnection)_connection;
        
        // Called with a null argument before every batch; an IOException here is only printed, and
        // the batch is still mapped.
        try {
            initializeConverter(null);
        } catch (IOException e1) {
            e1.printStackTrace();
        }
        // The result holds exactly one XQMessage per source, in the same order, so a batch of 3
        // JMS messages yields an array of length 3.
        XQMessage[] xqMessageArray = new XQMessage[_sources.length];
        // Loop for each message received serially
        for (int i = 0; i < _sources.length; i++) {
            // Each source gets its own fresh message from the context factory, so no body parts or
            // headers carry over between messages.
            XQMessage outMessage = _context.getMessageFactory().createMessage();
            try {
            xqMessageArray[i] = (XQMessage) this.convertMessage(_sources[i], outMessage, _connection);
            } catch (XQMessageException e) {
                // The first failing message aborts the whole batch, and the messages already
                // converted in this call are not returned.
                throw new MappingException(e);
            }
        }
        return xqMessageArray;
    }
    
    @Override
    public Object convertMessage(Object msg2convert, Object msg2return, Object _connection) throws XQMessageException {
        IConnection connection = (IConnection)_connection;
        // Anything that is not a JMS Message, including null, is rejected before any property is
        // read.
        if ((msg2convert instanceof Message)) {
            Message typecastedMsg = (Message) msg2convert;
            Map jmsProperties = new HashMap();
            try {
                // User properties go in first and the native JMS headers second, so a non-null,
                // non-empty header replaces a user property stored under the same key.
                initializePropertyMap(typecastedMsg, jmsProperties);
                this.handleJMSProperties(jmsProperties);
                if (!(msg2return instanceof XQMessage)) {
                    throw new XQMessageException("Message that is to be returned is not in proper format");
                }
                XQMessage typecastedMsg2return = (XQMessage) msg2return;
                createMsgBody(typecastedMsg, typecastedMsg2return);
                logger.debug("Final Headers to be put in XQ Message : \n" + jmsProperties);
                // Header copying runs after the body part is added; during the copy, the reply-to
                // text held in the map is rebuilt as a queue object.
                setXQProperties(typecastedMsg2return, jmsProperties);
                // JMS Correlation ID, if present, should always be present as string only.
                typecastedMsg2return.setCorrelationId((String) jmsProperties.get(WMQConstants.JMS_CORRELATION_ID));
                return typecastedMsg2return;
            } catch (XQMessageException e) {
                logger.error(e.getMessage(), e);
                // Failures are logged here and rethrown wrapped, so callers see a new
                // XQMessageException whose cause is the original.
                throw new XQMessageException(e);
            }
        } else {
            throw new XQMessageException("Improper Message Format Exception");
        }
    }

    private void initializePropertyMap(Message msg2convert, Map jmsMsgProps) throws XQMessageException {
        try {
            Enumeration propEnum = msg2convert.getPropertyNames();
            while (propEnum.hasMoreElements()) {
                String key = (String) propEnum.nextElement();
                Object value = msg2convert.getObjectProperty(key);
                // Filter out null keys and values.......
                if ((key != null) && (value != null)) {
                    // If the incoming object is a string, check if this string
                    // not empty.
                    if (value instanceof String) {
                        // String values are trimmed before storing, so "  abc " is kept as "abc"
                        // and a value made only of spaces is dropped; non-string values such as
                        // Integer or Boolean are stored exactly as returned.
                        value = ((String) value).trim();
                        if ("".equals(value)) {
                            continue;
                        }
                    }
                    jmsMsgProps.put(key, value);
                }
            }
            // After storing the user defined properties, get the
            // regular JMS headers
            this.storeJMSHeaders(msg2convert, jmsMsgProps);
        } catch (JMSException e) {
            logger.error(e.getMessage(), e);
            throw new XQMessageException(e);
        }
    }

    /**
     * This will store the JMS native headers in the HashMap.
     * 
     * @param msg2convert
     * @param jmsMsgProps
     * @throws JMSException
     */
    private void storeJMSHeaders(Message msg2convert, Map jmsMsgProps) throws JMSException {
        // Local helper that skips null values and empty strings; unlike user properties, header
        // strings are not trimmed, so a value of " " is kept.
        class StoreProp {
            private final transient Map jmsMsgProps;

            public StoreProp(Map jmsMsgProps) {
                this.jmsMsgProps = jmsMsgProps;
            }

            public void store(String key, Object value) {
                if (value != null) {
                    if ((!(value instanceof String)) || ((value instanceof String) && (!"".equals(value)))) {
                        jmsMsgProps.put(key, value);
                    }
                }
            }
        }
        StoreProp storeProp = new StoreProp(jmsMsgProps);
        // Destinations are stored as their toString text, not as destination objects;
        // setXQProperties later turns only the reply-to text back into a queue.
        if (msg2convert.getJMSDestination() != null) {
            storeProp.store(WMQConstants.JMS_DESTINATION, msg2convert.getJMSDestination().toString());
        }
        if (msg2convert.getJMSReplyTo() != null) {
            storeProp.store(WMQConstants.JMS_REPLY_TO, msg2convert.getJMSReplyTo().toString());
        }
        storeProp.store(WMQConstants.JMS_CORRELATION_ID, msg2convert.getJMSCorrelationID());
        // Primitive headers are boxed, so they always pass the null check; delivery mode,
        // expiration, priority, redelivered and timestamp are therefore always stored, even when
        // their value is 0 or false.
        storeProp.store(WMQConstants.JMS_DELIVERY_MODE, new Integer(msg2convert.getJMSDeliveryMode()));
        storeProp.store(WMQConstants.JMS_EXPIRATION, new Long(msg2convert.getJMSExpiration()));
        storeProp.store(WMQConstants.JMS_MESSAGE_ID, msg2convert.getJMSMessageID());
        storeProp.store(WMQConstants.JMS_PRIORITY, new Integer(msg2convert.getJMSPriority()));
        storeProp.store(WMQConstants.JMS_REDELIVERED, msg2convert.getJMSRedelivered());
        storeProp.store(WMQConstants.JMS_TIME_STAMP, new Long(msg2convert.getJMSTimestamp()));
        storeProp.store(WMQConstants.JMS_TYPE, msg2convert.getJMSType());
    }

    /**
     * Based on the type of message, it will get the body from a text or bytes message and put it in XQMessage.
     * 
     * @param msg2convert
     * @param msg2return
     * @throws XQMessageException
     */
    private void createMsgBody(Message msg2convert, XQMessage msg2return) throws XQMessageException {
        if ((msg2convert != null) && (msg2return != null)) {
            String msgType = null;
            // Get the message type of the xml parameter
            String msgTypeFromParam = holder_.getMessageType();
            // A configured type that matches neither the text nor the byte constant leaves msgType
            // null, so the JMS class decides, the same as when no type is configured.
            if (msgTypeFromParam != null) {
                // Set the type of message according to xml parameter
                if (msgTypeFromParam.equals(WMQConstants.S_PARAM_VALUE_JMS_MSG_TYPE_TEXT)) {
                    msgType = WMQConstants.JMS_TEXT_MSG_TYPE;
                } else if (msgTypeFromParam.equals(WMQConstants.S_PARAM_VALUE_JMS_MSG_TYPE_BYTE)) {
                    msgType = WMQConstants.JMS_BYTE_MSG_TYPE;
                }
            }
            // If the message type was not set (i.e. it was not set in the xml
            // parameter) then get mesage type from JMS messsage.
            if (msgType == null) {
                if (msg2convert instanceof BytesMessage) {
                    // Set the type of message
                    msgType = WMQConstants.JMS_BYTE_MSG_TYPE;
                } else {
                    if (msg2convert instanceof TextMessage) {
                        // Set the type of message
                        msgType = WMQConstants.JMS_TEXT_MSG_TYPE;
                    } else {
                        throw new XQMessageException("Unsupported Message type : " + msgType);
                    }
                }
            }
            try {
                XQPart xqPart = null;
                // A configured type overrides the actual JMS class: if the parameter says text but
                // a BytesMessage arrives, the cast throws ClassCastException, which is then
                // wrapped into an XQMessageException.
                if (msgType.equals(WMQConstants.JMS_TEXT_MSG_TYPE)) {
                    xqPart = msg2return.createPart(((TextMessage) msg2convert).getText(), "text/plain");
                } else if (msgType.equals(WMQConstants.JMS_BYTE_MSG_TYPE)) {
                    // Convert BytesMessage into a byte[]
                    final BytesMessage bytesMsg = (BytesMessage) msg2convert;
                    // The body length is narrowed to int, so the payload must fit in one Java
                    // array; a 1024-byte body gives a 1024-byte array that readBytes then fills.
                    final long msgBodyLength = bytesMsg.getBodyLength();
                    byte[] msgBody = new byte[(int) msgBodyLength];
                    bytesMsg.readBytes(msgBody);
                    xqPart = msg2return.createPart(msgBody, "application/octet-stream");
                }
                // Exactly one part is added per message, typed text/plain for text bodies and
                // application/octet-stream for byte bodies.
                msg2return.addPart(xqPart);
            } catch (JMSException e) {
                logger.error(e);
                throw new XQMessageException(e);
            } catch (XQMessageException xqe) {
                logger.error(xqe);
                throw new XQMessageException(xqe);
            } catch (ClassCastException cce) {
                logger.error(cce);
                throw new XQMessageException(cce);
            }
        }
    }

    /**
     * @param xqMessage
     * @param jmsProperties
     * @throws XQMessageException
     */
    private void setXQProperties(XQMessage xqMessage, Map jmsProperties) throws XQMessageException {
        // HashMap iteration order is unspecified, so headers are set in no fixed sequence.
        Set keys = jmsProperties.keySet();
        Iterator keyIter = keys.iterator();
        while (keyIter.hasNext()) {
            String key = (String) keyIter.next();
            Object value = jmsProperties.get(key);
            if (key.equals(WMQConstants.JMS_REPLY_TO)) {
                logger.debug("Creating JMS destination using" + key + " having value " + value);
                try {
                    // Only the reply-to entry is transformed: its stored destination text becomes
                    // a queue object, so that header is set as an object rather than as a string.
                    value = new Queue((String) value);
                } catch (JMSException e) {
                    logger.error(e);
                    throw new XQMessageException(e);
                }
            }
            try {
                logger.debug("Setting header: " + key + " value: " + value + " which is of type: " + value.getClass());
                
                // Each boxed number or boolean goes to its matching typed setter; for example, the
                // Integer priority 4 goes through setIntHeader.
                if (value instanceof Byte) {
                    xqMessage.setByteHeader(key, ((Byte) value).byteValue());
                }
                
                if (value instanceof Short) {
                    xqMessage.setShortHeader(key, ((Short) value).shortValue());
                }
                
                if (value instanceof Integer) {
                    xqMessage.setIntHeader(key, ((Integer) value).intValue());
                }
                
                if (value instanceof Long) {
                    xqMessage.setLongHeader(key, ((Long) value).longValue());
                }
                
                if (value instanceof Float) {
                    xqMessage.setFloatHeader(key, ((Float) value).floatValue());
                }
                
                if (value instanceof Double) {
                    xqMessage.setDoubleHeader(key, ((Double) value).doubleValue());
                }
                
                if (value instanceof Boolean) {
                    xqMessage.setBooleanHeader(key, ((Boolean) value).booleanValue());
                }
    
                if (value instanceof String) {
                    xqMessage.setStringHeader(key, (String) value);
                } else {
                    xqMessage.setHeaderValue(key, value);
                }
            } catch (XQMessageException e) {
                logger.error(e);
                throw new XQMessageException(e);
            }
        }
    }

    /**
     * Empty, because the mapper keeps no per-connection state that would need releasing.
     */
    public void cleanup(IConnectionContext arg0, Object[] arg1) throws XQMessageException, XQServiceException {
    }
}
