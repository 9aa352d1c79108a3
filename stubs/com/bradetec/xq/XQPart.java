/*
 * Stand-in for the ESB container's API, which the container hands to this service type; the
 * container itself is not rebuilt here.
 */
package com.bradetec.xq;

/**
 * One part of an ESB message: its content, its content type and an optional content id.
 */
public class XQPart
{
    private final Object content_;
    private final String contentType_;
    private String contentId_;

    XQPart(Object content, String contentType)
    {
        content_ = content;
        contentType_ = contentType;
    }

    public Object getContent()
    {
        return content_;
    }

    public String getContentType()
    {
        return contentType_;
    }

    public String getContentId()
    {
        return contentId_;
    }

    public void setContentId(String contentId)
    {
        contentId_ = contentId;
    }
}
