/*
 * Stand-in for IBM MQ's JMS connection factory. Its client needs a running queue manager, which
 * can't be had here, so this factory connects through ActiveMQ to the queue manager stand-in
 * (standin.QueueManager) at tcp://HostName:Port. Only the setters that WMQConnectionInfo calls are
 * here, and the session close that JMS asks for.
 */
package com.ibm.mq.jms;

import javax.jms.JMSException;
import javax.jms.Session;

import org.apache.activemq.ActiveMQConnection;
import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.activemq.ActiveMQSession;
import org.apache.activemq.management.JMSStatsImpl;
import org.apache.activemq.transport.Transport;

public class MQConnectionFactory extends ActiveMQConnectionFactory
{
    /** Client transport over TCP/IP, the only one that the stand-in has. */
    private static final int CLIENT_TRANSPORT = 1;

    private String hostName_ = "localhost";
    private int port_ = 1414;

    /**
     * The stand-in serves one queue manager, so the name is accepted and not used.
     */
    public void setQueueManager(String queueManager) throws JMSException
    {
    }

    public void setTransportType(int transportType) throws JMSException
    {
        // IBM MQ also accepts other connection modes, such as bindings (0); this stub throws a
        // JMSException for every value except client (1).
        if (transportType != CLIENT_TRANSPORT) {
            throw new JMSException("Only the client transport (" + CLIENT_TRANSPORT + ") is stood in for, not " + transportType);
        }
    }

    public void setHostName(String hostName) throws JMSException
    {
        hostName_ = hostName;
        pointAtQueueManager();
    }

    /**
     * The stand-in has no channels, so the name is accepted and not used.
     */
    public void setChannel(String channel) throws JMSException
    {
    }

    public void setPort(int port) throws JMSException
    {
        port_ = port;
        pointAtQueueManager();
    }

    private void pointAtQueueManager()
    {
        setBrokerURL("tcp://" + hostName_ + ":" + port_);
    }

    /**
     * JMS has a session's close wait until a message listener in progress has returned. ActiveMQ's
     * does not, and rolls back a message that the listener has yet to acknowledge; its session stop
     * does wait, so these sessions stop before they close.
     */
    protected ActiveMQConnection createActiveMQConnection(Transport transport, JMSStatsImpl stats) throws Exception
    {
        return new ActiveMQConnection(transport, getClientIdGenerator(), getConnectionIdGenerator(), stats) {
            public Session createSession(boolean transacted, int acknowledgeMode) throws JMSException
            {
                checkClosedOrFailed();
                ensureConnectionInfoSent();
                return new ActiveMQSession(this, getNextSessionId(), transacted ? Session.SESSION_TRANSACTED : acknowledgeMode,
                        isDispatchAsync(), isAlwaysSessionAsync()) {
                    public void close() throws JMSException
                    {
                        stop();
                        super.close();
                    }
                };
            }
        };
    }
}
