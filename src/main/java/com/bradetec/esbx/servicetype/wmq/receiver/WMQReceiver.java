/*
 * Runs the receiving side of a WMQ on-ramp as a push-driven source. init reads the deployment
 * context into connection info and the parameter holder, and obtains the wmq2xq converter.
 * createConnection builds a WMQConnection with this object as its event handler, and onMessage
 * hands each arriving JMS message to the async ramp for mapping and dispatch. The ramp must be set
 * through setAsyncRamp before messages arrive. init must run before the mapper, connections or
 * pooling key are requested, since all three read fields that init sets.
 */
package com.bradetec.esbx.servicetype.wmq.receiver;

import com.bradetec.esb.service.common.SFCInitializationContext;
import com.bradetec.esb.service.common.ramps.IAsycnRamp;
import com.bradetec.esb.service.common.ramps.IConnectionContext;
import com.bradetec.esb.service.common.ramps.IDataSource;
import com.bradetec.esb.service.common.ramps.IOnRampMessageMapper;
import com.bradetec.esb.service.common.ramps.InvalidConnectionException;
import com.bradetec.esb.service.common.ramps.TimeoutException;
import com.bradetec.esb.service.common.ramps.pools.IPoolableConnectionFactory;
import com.bradetec.esb.service.mapper.ConverterFactory;
import com.bradetec.esb.service.mapper.IReceiveMessageMapper;
import com.bradetec.esbx.servicetype.wmq.common.CommonParameterHolder;
import com.bradetec.esbx.servicetype.wmq.common.WMQServiceException;
import com.bradetec.esbx.servicetype.wmq.connection.IConnection;
import com.bradetec.esbx.servicetype.wmq.connection.IJMSEventHandler;
import com.bradetec.esbx.servicetype.wmq.connection.WMQConnection;
import com.bradetec.esbx.servicetype.wmq.connection.WMQConnectionInfo;
import com.bradetec.xq.XQDispatchException;
import com.bradetec.xq.XQMessage;
import com.bradetec.xq.XQMessageException;
import com.bradetec.xq.XQServiceException;

import javax.jms.JMSException;
import javax.jms.Message;

import org.apache.log4j.Logger;

public class WMQReceiver implements IDataSource, IPoolableConnectionFactory, IJMSEventHandler {
    private final static Logger logger = Logger.getLogger(WMQReceiver.class);

    /**
     * Shared by connections and the mapper: createConnection reads the destination name and type
     * from it, and getMessageMapper hands this same instance to the converter.
     */
    private final CommonParameterHolder holder_ = new CommonParameterHolder();
    
    private WMQConnectionInfo connectionInfo_;

    private Object wmqToXQConverter;

    private ConverterFactory converterFactory;

    private IAsycnRamp onramp_;

    public IOnRampMessageMapper getMessageMapper() {
        // The converter object is cast to the mapper interface, so the factory's "wmq2xq" entry
        // must implement it; the holder is attached again on every call.
        IReceiveMessageMapper mapper = (IReceiveMessageMapper) wmqToXQConverter;
        mapper.setParameterHolder(holder_);
        return mapper;
    }

    public void init(SFCInitializationContext _initialContext) throws XQServiceException, XQMessageException {
        connectionInfo_ = new WMQConnectionInfo(_initialContext);

        holder_.init(_initialContext);
        converterFactory = ConverterFactory.getConverterFactory();
        wmqToXQConverter = converterFactory.getMessageConverter("wmq2xq", null);
    }

    public final void addFaultInfo(XQMessage _faultMessage, IConnectionContext _connection, XQServiceException _e)
            throws XQMessageException {
        // Only faults whose linked cause is a WMQServiceException get the two error headers; any
        // other fault message is left unchanged.
        if (_e.getLinkedException() instanceof WMQServiceException) {
            WMQServiceException fse = (WMQServiceException) _e.getLinkedException();

            _faultMessage.setStringHeader("Error.ErrorCode", String.valueOf(fse.getErrorCode()));
            _faultMessage.setStringHeader("Error.ExceptionDescription", fse.getMessage());
        }
    }

    public Object[] produce(IConnectionContext _connectionContext, int _maxMessages, long _timeout, boolean _isRetry)
            throws XQServiceException, XQMessageException, TimeoutException, InvalidConnectionException {

        throw new XQServiceException("This is not implemented.");
    }

    public IConnectionContext createConnection(SFCInitializationContext _initialContext) throws XQMessageException,
            XQServiceException {
        IConnection connection = new WMQConnection();

        System.out.println("getJmsDestinationType() " + this.holder_.getJmsDestinationType());
        // This object is passed as the connection's IJMSEventHandler, whose callbacks here are
        // onMessage and onException.
        connection.setConnectionInfo(this.connectionInfo_, this, holder_.getJmsReceiveDestinationName(), this.holder_
                .getJmsDestinationType());
        return connection;
    }

    public void destroyConnection(IConnectionContext _connection, boolean status) {
        _connection.deactivate(status);
    }

    public Object getPoolingKey() {
        // Connections are keyed by the text form of the connection info, so receivers whose info
        // prints identically share one pool key.
        return connectionInfo_.toString();
    }

    public final void setAsyncRamp(IAsycnRamp _onramp) {
        onramp_ = _onramp;

    }

    @Override
    public void onMessage(Message _msg, IConnectionContext _connection) {
        // everything should really be handled in MapAndDispatch.
        try {
            // A message that arrives before setAsyncRamp is ignored; dispatch and connection
            // failures are logged and not rethrown, so no exception leaves this callback.
            if (onramp_ != null) {
                onramp_.mapAndDispatch(_connection, new Object[] { _msg });
            }
        } catch (XQDispatchException e) {
            logger.error("Dispatch failed", e);
        } catch (InvalidConnectionException e) {
            logger.error("Dispatch failed", e);
        }
    }

    @Override
    public final void onException(JMSException _ex, IConnectionContext _connection) {
        logger.error("Connection error", _ex);
        try {
            if (null != onramp_) {
                // Any exception from the reconnect request is caught and logged, so this handler
                // never throws.
                onramp_.reconnectRequest();
            }
        } catch (Exception e) {
            logger.error("Problem reconnecting", e);
        }
    }

}
