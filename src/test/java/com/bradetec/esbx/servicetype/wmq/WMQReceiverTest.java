/*
 * Starts a WMQReceiver on queue IN before each test, with a ramp that maps one message per
 * dispatch into a queue and counts a latch down when a reconnect is requested. Tests then put JMS
 * messages through the plain client, stop the broker, or run the example's counted receive against
 * its own queue.
 */
package com.bradetec.esbx.servicetype.wmq;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.bradetec.esb.service.common.SFCInitializationContext;
import com.bradetec.esb.service.common.ramps.IAsycnRamp;
import com.bradetec.esb.service.common.ramps.IConnectionContext;
import com.bradetec.esbx.servicetype.wmq.example.WMQExample;
import com.bradetec.esbx.servicetype.wmq.receiver.WMQReceiver;
import com.bradetec.xq.XQDispatchException;
import com.bradetec.xq.XQMessage;

import java.io.File;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.jms.MessageProducer;
import javax.jms.Queue;
import javax.jms.TextMessage;

import org.junit.Before;
import org.junit.Test;

public class WMQReceiverTest extends ServiceTestSupport
{
    /**
     * Holds the mapped XQMessages in arrival order, so a test can wait for the next one with a
     * timeout.
     */
    private final BlockingQueue dispatched = new LinkedBlockingQueue();
    private final CountDownLatch reconnectRequested = new CountDownLatch(1);
    private WMQReceiver receiver;

    /**
     * Starts the receiver as the container does, with a ramp that keeps what it maps.
     */
    @Before
    public void startReceiver() throws Exception
    {
        final SFCInitializationContext context = context();
        receiver = new WMQReceiver();
        receiver.init(context);
        receiver.setAsyncRamp(new IAsycnRamp() {
            public void mapAndDispatch(IConnectionContext connection, Object[] messages) throws XQDispatchException
            {
                try {
                    // Maps with a count of 1 and keeps only the first result, assuming one message
                    // per dispatch.
                    XQMessage[] mapped = receiver.getMessageMapper().mapForOnramp(messages, connection, context, null, 1);
                    dispatched.add(mapped[0]);
                } catch (Exception e) {
                    throw new XQDispatchException(e);
                }
            }

            public void reconnectRequest()
            {
                reconnectRequested.countDown();
            }
        });
        receiver.createConnection(context).activate();
    }

    @Test
    public void aJmsMessageReachesTheRampAsAnEsbMessage() throws Exception
    {
        TextMessage message = clientSession.createTextMessage("hello");
        message.setJMSCorrelationID("c-1");
        message.setJMSType("order");
        message.setStringProperty("order_id", "42");
        message.setStringProperty("ESB_JMSDestination", "esb-queue");
        clientSession.createProducer(clientSession.createQueue("IN")).send(message);

        // poll gives null after ten seconds with nothing dispatched, and the next line then fails.
        XQMessage received = (XQMessage) dispatched.poll(10, TimeUnit.SECONDS);
        assertEquals("hello", received.getPart(0).getContent());
        assertEquals("c-1", received.getCorrelationId());
        assertEquals("c-1", received.getHeaderValue("JMSCorrelationID"));
        // JMSType comes back under WMQ_JMSType, and the ESB_JMSDestination property comes back as
        // header JMSDestination, while order_id passes through unchanged.
        assertEquals("order", received.getHeaderValue("WMQ_JMSType"));
        assertEquals("42", received.getHeaderValue("order_id"));
        assertEquals("esb-queue", received.getHeaderValue("JMSDestination"));
    }

    /**
     * The start's counted receive, with client acknowledgement, acknowledges its last message too
     * before it destroys the connection.
     */
    @Test
    public void aCountedReceiveLeavesNothingOnTheQueue() throws Exception
    {
        Queue queue = clientSession.createQueue("COUNTED");
        MessageProducer producer = clientSession.createProducer(queue);
        for (int i = 0; i < 3; i++) {
            producer.send(clientSession.createTextMessage("m" + i));
        }
        // Rewrites service.properties in the temporary folder for client acknowledgement on
        // COUNTED; main reads that file by path.
        context("JMS_Ack_Mode=Client_Acknowledge", "JMS_Receive_Destination_Name=COUNTED");
        // The three messages were put before this call, so main returns once all three are mapped
        // and the connection is destroyed.
        WMQExample.main(new String[] { "receive", new File(folder.getRoot(), "service.properties").getPath(), "3" });
        // receive waits five seconds; null means no message was left on the queue.
        assertNull(receive(queue));
    }

    @Test
    public void aLostConnectionAsksTheRampToReconnect() throws Exception
    {
        // Stopping the broker drops the receiver's connection, and the latch shows the ramp got
        // reconnectRequest within ten seconds.
        broker.stop();
        assertTrue(reconnectRequested.await(10, TimeUnit.SECONDS));
    }
}
