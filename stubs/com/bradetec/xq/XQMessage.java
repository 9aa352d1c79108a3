/*
 * Stand-in for the ESB container's API, which the container hands to this service type; the
 * container itself is not rebuilt here.
 */
package com.bradetec.xq;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * An ESB message: named headers that keep their Java type, a correlation id and a list of parts.
 */
public class XQMessage
{
    private final Map headers_ = new LinkedHashMap();
    private final List parts_ = new ArrayList();
    private String correlationId_;

    /**
     * Iterates over a copy of the names, so headers may be changed while it runs.
     */
    public Iterator getHeaderNames()
    {
        return new ArrayList(headers_.keySet()).iterator();
    }

    public Object getHeaderValue(String name)
    {
        return headers_.get(name);
    }

    public void setHeaderValue(String name, Object value) throws XQMessageException
    {
        if (name == null || name.length() == 0) {
            throw new XQMessageException("A header needs a name");
        }
        headers_.put(name, value);
    }

    public void setStringHeader(String name, String value) throws XQMessageException
    {
        setHeaderValue(name, value);
    }

    public void setByteHeader(String name, byte value) throws XQMessageException
    {
        setHeaderValue(name, Byte.valueOf(value));
    }

    public void setShortHeader(String name, short value) throws XQMessageException
    {
        setHeaderValue(name, Short.valueOf(value));
    }

    public void setIntHeader(String name, int value) throws XQMessageException
    {
        setHeaderValue(name, Integer.valueOf(value));
    }

    public void setLongHeader(String name, long value) throws XQMessageException
    {
        setHeaderValue(name, Long.valueOf(value));
    }

    public void setFloatHeader(String name, float value) throws XQMessageException
    {
        setHeaderValue(name, Float.valueOf(value));
    }

    public void setDoubleHeader(String name, double value) throws XQMessageException
    {
        setHeaderValue(name, Double.valueOf(value));
    }

    public void setBooleanHeader(String name, boolean value) throws XQMessageException
    {
        setHeaderValue(name, Boolean.valueOf(value));
    }

    public String getCorrelationId()
    {
        return correlationId_;
    }

    public void setCorrelationId(String correlationId)
    {
        correlationId_ = correlationId;
    }

    /**
     * The part is not in the message until it is added.
     */
    public XQPart createPart(Object content, String contentType)
    {
        return new XQPart(content, contentType);
    }

    public void addPart(XQPart part) throws XQMessageException
    {
        if (part == null) {
            throw new XQMessageException("No part to add");
        }
        parts_.add(part);
    }

    public XQPart getPart(int index) throws XQMessageException
    {
        if (index < 0 || index >= parts_.size()) {
            throw new XQMessageException("No part at index " + index + "; the message has " + parts_.size());
        }
        return (XQPart) parts_.get(index);
    }

    public XQPart getPart(String contentId) throws XQMessageException
    {
        for (Iterator parts = parts_.iterator(); parts.hasNext();) {
            XQPart part = (XQPart) parts.next();
            if (contentId.equals(part.getContentId())) {
                return part;
            }
        }
        throw new XQMessageException("No part with content id " + contentId);
    }
}
