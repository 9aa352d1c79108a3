/*
 * Sends through WMQSender as ServiceTestSupport.send does and reads the result off the broker with
 * the plain client. Most tests check what arrives: mapped headers, text or bytes bodies, a part
 * chosen by content id, topics, transacted sessions and delivery mode. Others call consume
 * directly to see the exception types for a lost connection and for send retries, or check the
 * fault headers that addFaultInfo sets.
 */
package com.bradetec.esbx.servicetype.wmq;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.bradetec.esb.service.common.SFCInitializationContext;
import com.bradetec.esb.service.common.ramps.IConnectionContext;
import com.bradetec.esb.service.common.ramps.InvalidConnectionException;
import com.bradetec.esbx.servicetype.wmq.common.WMQConstants;
import com.bradetec.esbx.servicetype.wmq.common.WMQServiceException;
import com.bradetec.esbx.servicetype.wmq.connection.WMQConnection;
import com.bradetec.esbx.servicetype.wmq.connection.WMQConnectionInfo;
import com.bradetec.esbx.servicetype.wmq.sender.WMQSender;
import com.bradetec.xq.XQMessage;
import com.bradetec.xq.XQMessageException;
import com.bradetec.xq.XQPart;
import com.bradetec.xq.XQServiceException;

import javax.jms.BytesMessage;
import javax.jms.DeliveryMode;
import javax.jms.InvalidDestinationException;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.MessageProducer;
import javax.jms.TextMessage;

import org.junit.Test;

public class WMQSenderTest extends ServiceTestSupport
{
    @Test
    public void sendsTheChosenPartWithTheHeadersMappedByTheShippedMap() throws Exception
    {
        XQMessage message = textMessage("hello");
        message.setStringHeader("order.id", "42");
        message.setStringHeader("JMSCorrelationID", "c-1");
        message.setStringHeader("JMSDestination", "esb-queue");
        message.setIntHeader("JMSPriority", 1);
        // The Jms_Priority parameter of 7 overrides the header's priority of 1 on the sent
        // message.
        send(message, context("Jms_Priority=7"));

        TextMessage sent = (TextMessage) receive(clientSession.createQueue("OUT"));
        assertEquals("hello", sent.getText());
        // The dot in order.id becomes an underscore, and the JMSDestination header travels as
        // property ESB_JMSDestination.
        assertEquals("42", sent.getStringProperty("order_id"));
        assertEquals("c-1", sent.getJMSCorrelationID());
        assertEquals("esb-queue", sent.getStringProperty("ESB_JMSDestination"));
        assertEquals(7, sent.getJMSPriority());
    }

    @Test
    public void bytesBodiesAndPartsChosenByContentId() throws Exception
    {
        XQMessage message = textMessage("first");
        XQPart bytes = message.createPart(new byte[] { 1, 2, 3 }, "application/octet-stream");
        bytes.setContentId("payload");
        message.addPart(bytes);
        // Message_Type 2 sends a BytesMessage; ContentID_Or_Index picks the second part by its
        // content id rather than the first.
        send(message, context("Message_Type=2", "ContentID_Or_Index=payload"));
        BytesMessage sent = (BytesMessage) receive(clientSession.createQueue("OUT"));
        // The body length is a long, cast to int to size the buffer; three bytes here.
        byte[] body = new byte[(int) sent.getBodyLength()];
        sent.readBytes(body);
        assertArrayEquals(new byte[] { 1, 2, 3 }, body);

        // Message_Type 1 also produces a BytesMessage, even though the part holds text.
        send(textMessage("text"), context("Message_Type=1"));
        assertTrue(receive(clientSession.createQueue("OUT")) instanceof BytesMessage);

        // Content that can't be serialized can't be converted, and the mapper gives null for it.
        XQMessage unserializable = new XQMessage();
        unserializable.addPart(unserializable.createPart(new Object(), "application/octet-stream"));
        SFCInitializationContext context = context("Message_Type=2");
        WMQSender sender = new WMQSender();
        sender.init(context);
        IConnectionContext connection = sender.createConnection(context);
        connection.activate();
        // The mapped array still has a slot, but it holds null rather than a message.
        assertNull(sender.getMessageMapper().mapForOfframp(unserializable, connection, context)[0]);
        sender.destroyConnection(connection, true);
    }

    @Test
    public void sendsToATopic() throws Exception
    {
        // The subscriber exists before the send, because a non-durable topic subscriber only gets
        // messages published after it subscribes.
        MessageConsumer subscriber = clientSession.createConsumer(clientSession.createTopic("NEWS"));
        send(textMessage("news"), context("JMS_Destination_Type=Topic", "JMS_Send_Destination_Name=NEWS"));
        assertEquals("news", ((TextMessage) subscriber.receive(5000)).getText());
    }

    @Test
    public void aTransactedSessionCommitsItsSends() throws Exception
    {
        send(textMessage("committed"), context("Use_JMS_Transacted_Session=true"));
        // The message reaches the client only if the transacted send was committed.
        assertEquals("committed", ((TextMessage) receive(clientSession.createQueue("OUT"))).getText());
    }

    @Test
    public void deliveryModeParameterOverridesTheHeader() throws Exception
    {
        XQMessage message = textMessage("mode");
        message.setIntHeader("JMSDeliveryMode", DeliveryMode.NON_PERSISTENT);
        // Delivery mode 2 forces persistent over a non-persistent header, and the broker copy
        // confirms it.
        assertEquals(DeliveryMode.PERSISTENT, send(message, context("JMS_Delivery_Mode=2")).getJMSDeliveryMode());
        assertEquals(DeliveryMode.PERSISTENT, receive(clientSession.createQueue("OUT")).getJMSDeliveryMode());

        message.setIntHeader("JMSDeliveryMode", DeliveryMode.PERSISTENT);
        // Mode 1 forces non-persistent over a persistent header, while mode 0 leaves the header's
        // persistent value in place.
        assertEquals(DeliveryMode.NON_PERSISTENT, send(message, context("JMS_Delivery_Mode=1")).getJMSDeliveryMode());
        assertEquals(DeliveryMode.PERSISTENT, send(message, context("JMS_Delivery_Mode=0")).getJMSDeliveryMode());
    }

    @Test
    public void consumeOnALostConnectionThrowsInvalidConnection() throws Exception
    {
        // A topic: the client closes its sessions soon after the loss, and createQueue reports that
        // as an XQMessageException (IConnection declares it), where createTopic's XQServiceException
        // reaches the validity check whenever it comes.
        SFCInitializationContext context = context("JMS_Destination_Type=Topic");
        WMQSender sender = new WMQSender();
        sender.init(context);
        IConnectionContext connection = sender.createConnection(context);
        connection.activate();
        Object[] mapped = sender.getMessageMapper().mapForOfframp(textMessage("lost"), connection, context);
        broker.stop();
        // Waiting for the stop makes sure the connection is really gone before consume runs.
        broker.waitUntilStopped();
        assertThrows(InvalidConnectionException.class, () -> sender.consume(connection, mapped, false));
    }

    @Test
    public void sendRetriesEndInAMessageException() throws Exception
    {
        // The retry limit is read when the sender is constructed, so it is set just before
        // construction. The finally clears it so later senders get the default.
        System.setProperty(WMQConstants.WMQ_SENDER_MAX_SEND_RETRIES, "1");
        final WMQSender sender;
        try {
            sender = new WMQSender();
        } finally {
            System.clearProperty(WMQConstants.WMQ_SENDER_MAX_SEND_RETRIES);
        }
        SFCInitializationContext context = context();
        sender.init(context);
        // A one-slot array lets the anonymous connection throw whichever JMSException the test
        // puts in later.
        final JMSException[] fault = new JMSException[1];
        WMQConnection connection = new WMQConnection() {
            public void sendMessage(Message message, int deliveryMode, int priority, long timeToLive,
                    MessageProducer producer) throws XQServiceException
            {
                throw new XQServiceException("send failed", fault[0]);
            }
        };
        connection.setConnectionInfo(new WMQConnectionInfo(context));
        connection.activate();
        Object[] mapped = sender.getMessageMapper().mapForOfframp(textMessage("retry"), connection, context);

        // An unrecoverable error is not retried.
        fault[0] = new InvalidDestinationException("no such queue");
        // A missing queue is unrecoverable, so consume fails at once with XQMessageException.
        assertThrows(XQMessageException.class, () -> sender.consume(connection, mapped, false));

        // A recoverable one is, until the next try would pass the limit.
        fault[0] = new JMSException("queue full");
        // With a limit of 1, the first recoverable failure throws XQServiceException linked to the
        // JMSException so the caller can retry. The next failure would pass the limit and becomes
        // XQMessageException.
        XQServiceException retryable = assertThrows(XQServiceException.class, () -> sender.consume(connection, mapped, false));
        assertEquals(fault[0], retryable.getLinkedException());
        assertThrows(XQMessageException.class, () -> sender.consume(connection, mapped, false));
        connection.deactivate(true);
    }

    @Test
    public void faultInfoTellsTheServiceError() throws Exception
    {
        WMQSender sender = new WMQSender();
        XQMessage fault = new XQMessage();
        // The WMQServiceException cause supplies both the error code 2053 and the description.
        // With a plain JMSException cause, as below, no error code header is set.
        sender.addFaultInfo(fault, null, new XQServiceException("failed", new WMQServiceException("queue full", 2053)));
        assertEquals("2053", fault.getHeaderValue("Error.ErrorCode"));
        assertEquals("queue full", fault.getHeaderValue("Error.ExceptionDescription"));

        XQMessage other = new XQMessage();
        sender.addFaultInfo(other, null, new XQServiceException("failed", new JMSException("other")));
        assertNull(other.getHeaderValue("Error.ErrorCode"));
    }
}
