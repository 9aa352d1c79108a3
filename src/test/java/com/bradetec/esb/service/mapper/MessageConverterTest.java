/*
 * Checks the header rules of the send mapper's converter by turning one XQMessage with a text body
 * into an ActiveMQ text message. convert builds the mapper with the strings X_ and RT_ and a test
 * action map from the classpath. The assertions show X_ as the prefix put on a renamed property
 * and RT_ as the prefix of a roundtrip copy. Each test sets only headers, converts, then inspects
 * the JMS headers and properties.
 */
package com.bradetec.esb.service.mapper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.bradetec.esbx.servicetype.wmq.common.CommonParameterHolder;
import com.bradetec.esbx.servicetype.wmq.sender.WMQSendMessageMapper;
import com.bradetec.xq.XQMessage;

import java.util.Collections;

import javax.jms.Message;

import org.apache.activemq.command.ActiveMQTextMessage;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.Timeout;

/**
 * The header rules of BaseMessageConverter, through the send mapper and a test action map.
 */
public class MessageConverterTest
{
    @Rule
    public Timeout timeout = Timeout.seconds(10);

    /**
     * JUnit makes a new instance per test, so each test starts from an empty message.
     */
    private final XQMessage message = new XQMessage();

    @Before
    public void addPart() throws Exception
    {
        message.addPart(message.createPart("body", "text/plain"));
    }

    private Message convert() throws Exception
    {
        WMQSendMessageMapper mapper = new WMQSendMessageMapper("X_", "RT_", "test",
                "com/bradetec/esb/service/mapper/test-actions.properties");
        mapper.setParameterHolder(new CommonParameterHolder());
        mapper.initializeConverter(null);
        // The converter writes into a fresh, empty ActiveMQTextMessage, so every property found
        // afterwards came from the conversion.
        return (Message) mapper.convertMessage(message, new ActiveMQTextMessage(), null);
    }

    @Test
    public void roundtripPriorityChoosesBetweenAHeaderAndItsCopy() throws Exception
    {
        message.setStringHeader("JMSCorrelationID", "header");
        message.setStringHeader("RT_JMSCorrelationID", "copy");
        message.setStringHeader("JMSType", "header");
        message.setStringHeader("RT_JMSType", "copy");
        message.setStringHeader("JMSMessageID", "ID:header");
        message.setStringHeader("RT_JMSMessageID", "ID:copy");
        Message converted = convert();

        // Each header pair shows a different choice. For JMSCorrelationID the RT_ copy wins. For
        // JMSType the header wins and the copy is not kept as a property. For JMSMessageID the
        // header moves to X_JMSMessageID while the copy becomes the message id.
        assertEquals("copy", converted.getJMSCorrelationID());
        assertEquals("header", converted.getJMSType());
        assertFalse(converted.propertyExists("RT_JMSType"));
        assertEquals("ID:header", converted.getStringProperty("X_JMSMessageID"));
        assertEquals("ID:copy", converted.getJMSMessageID());
    }

    @Test
    public void dropAMissingActionAStripWithoutThePrefixAndAnUnknownActionDropHeaders() throws Exception
    {
        message.setIntHeader("JMSPriority", 9);
        message.setLongHeader("JMSExpiration", 5L);
        message.setStringHeader("JMS_IBM_Format", "MQSTR");
        message.setIntHeader("JMS_IBM_MsgType", 8);
        message.setStringHeader("kept", "yes");
        Message converted = convert();

        // Only the plain header survives as a property; priority and expiration are dropped, so
        // the JMS fields keep their defaults of 0 and 0L.
        assertEquals(Collections.singletonList("kept"), Collections.list(converted.getPropertyNames()));
        assertEquals(0, converted.getJMSPriority());
        assertEquals(0L, converted.getJMSExpiration());
    }

    @Test
    public void aPropertyRenamedOntoAnotherOneLeavesThatOneIn() throws Exception
    {
        message.setStringHeader("JMS_IBM_Report", "renamed");
        message.setStringHeader("X_JMS_IBM_Report", "own");
        Message converted = convert();

        // The renamed property comes first in the map, so the other one, put after it, is kept.
        assertEquals(Collections.singletonList("X_JMS_IBM_Report"), Collections.list(converted.getPropertyNames()));
        assertEquals("own", converted.getStringProperty("X_JMS_IBM_Report"));
    }

    @Test
    public void unsupportedCharactersAreReplacedOrDropTheHeader() throws Exception
    {
        message.setStringHeader("order.id-no", "42");
        message.setStringHeader("tag$1", "dropped");
        Message converted = convert();

        // Dots and hyphens become underscores, so order.id-no turns into order_id_no, while the
        // name containing '$' is dropped with its value.
        assertEquals(Collections.singletonList("order_id_no"), Collections.list(converted.getPropertyNames()));
    }
}
