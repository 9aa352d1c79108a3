package com.bradetec.esbx.servicetype.wmq.sender;

import com.bradetec.esb.service.common.SFCInitializationContext;
import com.bradetec.esb.service.common.ramps.IConnectionContext;
import com.bradetec.esb.service.common.ramps.IDataSink;
import com.bradetec.esb.service.common.ramps.IOffRampMessageMapper;
import com.bradetec.esb.service.common.ramps.InvalidConnectionException;
import com.bradetec.esb.service.common.ramps.pools.IPoolableConnectionFactory;
import com.bradetec.esb.service.mapper.ConverterFactory;
import com.bradetec.esb.service.mapper.ISendMessageMapper;
import com.bradetec.esbx.servicetype.wmq.common.CommonParameterHolder;
import com.bradetec.esbx.servicetype.wmq.common.WMQConstants;
import com.bradetec.esbx.servicetype.wmq.common.WMQServiceException;
import com.bradetec.esbx.servicetype.wmq.connection.IConnection;
import com.bradetec.esbx.servicetype.wmq.connection.WMQConnection;
import com.bradetec.esbx.servicetype.wmq.connection.WMQConnectionInfo;
import com.bradetec.xq.XQMessage;
import com.bradetec.xq.XQMessageException;
import com.bradetec.xq.XQServiceException;

import javax.jms.Destination;
import javax.jms.InvalidDestinationException;
import javax.jms.JMSException;
import javax.jms.JMSSecurityException;
import javax.jms.Message;
import javax.jms.MessageFormatException;
import javax.jms.MessageProducer;

import org.apache.log4j.Logger;

public class WMQSender implements IDataSink, IPoolableConnectionFactory {
    
    private static final Logger logger = Logger.getLogger(WMQSender.class);
    
    private WMQConnectionInfo connectionInfo_;
    
    private Object xqToWMQConverter;
    
    private ConverterFactory converterFactory;
    
    private CommonParameterHolder holder_;
    
    /**
     * Read from the system property SonicESB.WMQSenderMaxSendRetries; a missing or zero value
     * turns off both the retry limit and the recoverability checks.
     */
    private Integer maxSendRetries_;
    
    /**
     * Counts the consecutive failed sends across consume calls, so the limit applies across
     * retries. It is reset after a success and whenever an exception is thrown for an invalid
     * connection, an unrecoverable error, or a reached limit.
     */
    private int tries_;
    
    /**
     * This is the Constructor for the WMQSender Class It initializes
     * holder_ and maxSendRetries_
     */
    public WMQSender() {
        super();
        tries_ = 0;
        holder_ = new CommonParameterHolder();
        maxSendRetries_ = Integer
                .getInteger(WMQConstants.WMQ_SENDER_MAX_SEND_RETRIES);
        if (maxSendRetries_ == null) {
            maxSendRetries_ = 0;
        }
    }
    
    /**
     * This Method initializes the WMQSender with the connection info, the
     * common parameters and the message converter
     * 
     * @param _initialContext
     *            the initialization context used to load the parameters
     *            configured by the user
     */
    public void init(SFCInitializationContext _initialContext)
            throws XQServiceException, XQMessageException {
        
        /**
         * Common Params between Sender & Receiver are retrieved & set to Local
         * variables through this method call
         */
        connectionInfo_ = new WMQConnectionInfo(_initialContext);
        holder_.init(_initialContext);
        
        converterFactory = ConverterFactory.getConverterFactory();
        
        // Gets the converter registered as xq2wmq
        xqToWMQConverter = converterFactory.getMessageConverter("xq2wmq", null);
    }// init()
    
    /**
     * This method returns the Message Mapper that is to be used, with the
     * common parameters set on it
     * 
     * @return IOffRampMessageMapper: The Mapper that is to be used
     */
    public IOffRampMessageMapper getMessageMapper() {
        
        // The xq2wmq converter is the send mapper
        ISendMessageMapper mapper = (ISendMessageMapper) xqToWMQConverter;
        
        // The mapper needs the holder to find the content part and to apply the delivery-mode
        // setting.
        mapper.setParameterHolder(holder_);
        
        return mapper;
    }
    
    public final void addFaultInfo(XQMessage _faultMessage,
            IConnectionContext _connection, XQServiceException _e) throws XQMessageException {
        // Error details are added only when the linked cause is a WMQServiceException; other
        // faults are left unchanged.
        if (_e.getLinkedException() instanceof WMQServiceException) {
          WMQServiceException fse = (WMQServiceException) _e.getLinkedException();
          _faultMessage.setStringHeader("Error.ErrorCode",String.valueOf(fse.getErrorCode()));
          _faultMessage.setStringHeader("Error.ExceptionDescription",fse.getMessage());
        }
    }
    
    /**
     * This Method takes the Connection Object and the Message Objects which are
     * to be Sent using it. The Messages Array is Transformed by The Mapper
     * - mapForOfframp(). The Converted messages are sent to the configured
     * send destination
     * 
     * @param _context
     *            : The ConnectionContext Object that is used to send message
     *            using it
     * @param _messages
     *            : Array of Objects+_messages which were got from XQMessage By
     *            Applying the Mapper
     * @param _isRetry :
     *             event or guaranteed event or transacted event
     * @throws XQMessageException
     *             :Throws this Exception If the send error is unrecoverable
     *             or the max number of send retries would be exceeded
     * @throws XQServiceException
     *             :Throws this Exception If Any Error Occurs During the Process
     *             of Sending the Messages
     * @throws InvalidConnectionException :
     *             Throws this Exception If The Connections found to be invalid i.e if
     * 			    the connection is not proper to the use by the API 
     */
    public void consume(IConnectionContext _context, Object[] _messages,
            boolean _isRetry) throws XQMessageException, XQServiceException, InvalidConnectionException {
        // Counted before the send, so with a limit of 2 the third straight failure is rejected as
        // a permanent error.
        tries_++;
        
        IConnection connection = (IConnection) _context;
        
        MessageProducer producer = null;
        try {

        	Destination dest = connection.createJMSDestinations( holder_.getJmsSendDestinationName(), holder_.getJmsDestinationType());

            producer = connection.createProducer(dest);

        	for ( int i = 0 ; i < _messages.length ; i++ ){
        		Message msg = (Message) _messages[i];
        		// The delivery mode comes from each mapped message, while the priority and time to
        		// live come from the configuration. A null element in the array fails here with
        		// NullPointerException.
        		connection.sendMessage(msg, msg.getJMSDeliveryMode(), holder_
        				.getJmsPriority(), holder_.getTimeToLive(), producer);
        		logger.info("Successful in sending message");
        	}
        	
        	// Send was successful, reset retry counter
            tries_ = 0;
        } catch (JMSException e) {
        	// An invalid connection is reported first, so the pool can replace it before the retry
        	// limit is checked.
        	checkConnectionValid(connection, e);
        	
            // Throws XQMessageException when the limit is reached or the error cannot be
            // recovered; otherwise falls through to a retryable XQServiceException.
            checkMaxSendRetries(e);

            throw new XQServiceException(
                    "There is an error while sending message due to ", e);
        } catch (XQServiceException e){
            checkConnectionValid(connection, e);

            checkMaxSendRetries(e);

            throw e;
        }  finally {
            if ( producer != null)
                try{ producer.close() ;} catch(JMSException e){ logger.warn("Got an exception while trying to close the producer." , e);}
        }
                
    }//consume()
    
    private void checkConnectionValid(IConnection connection, Throwable e)
            throws InvalidConnectionException {
        /** Check if the Connection is not Valid then throw Corresponding Exception */
        if(!connection.validate()) {
            tries_ = 0;
            throw new InvalidConnectionException(
                    "Connection is invalid and there is an error while sending message due to ", e);  
        }
    }
    
    private void checkMaxSendRetries(Throwable err)
            throws XQMessageException {
        if(maxSendRetries_!=null && maxSendRetries_.intValue()>0){
            if (tries_ > maxSendRetries_.intValue()){
                tries_ = 0;
                throw new XQMessageException("Got exception on send and " +
                        "next send attempt would exceed max number retries of " 
                        +maxSendRetries_, err);

            } else if(err instanceof JMSException) {
        	checkRecoverable((JMSException)err);
            } else {
        	// For a wrapped error, only a direct JMSException cause is checked; any other cause is
        	// treated as recoverable.
        	checkCauseRecoverable(err);            
            }
        }
    }
        
    private void checkCauseRecoverable(Throwable e) throws XQMessageException {
            Throwable cause = e.getCause();
            if ( cause != null ){
        	if ( cause instanceof JMSException ) {
        	    checkRecoverable((JMSException)cause);
        	}
            }
    }
    
    private void checkRecoverable(JMSException err) throws XQMessageException{
        if (!isRecoverable(err)) {
            tries_ = 0;
            throw new XQMessageException("There is an unrecoverable error " +
                    "while sending message due to ", err);  
        }
    }
    
    private boolean isRecoverable(JMSException err) {
    	// Security, destination and format errors would fail again on retry, so they are treated
    	// as permanent.
    	if ( (err instanceof JMSSecurityException) || 
       		 (err instanceof InvalidDestinationException)||
       		 (err instanceof MessageFormatException) ) {
        return false;
        }
        return true;
    }
    
    public IConnectionContext createConnection(
            SFCInitializationContext _initctx) throws XQMessageException,
            XQServiceException {
                
        // Each connection shares the same connection info, which also serves as the pooling key.
        IConnection connection = new WMQConnection();
        connection.setConnectionInfo(connectionInfo_);
        return connection;
        
    }
    
    public void destroyConnection(IConnectionContext _connection, boolean status) {
        _connection.deactivate(status);
    }
    
    public Object getPoolingKey() {
        return connectionInfo_.toString();
    }
    
} // END class WMQSender
