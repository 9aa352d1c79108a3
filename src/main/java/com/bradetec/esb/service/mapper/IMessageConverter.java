package com.bradetec.esb.service.mapper;

import com.bradetec.esbx.servicetype.wmq.common.CommonParameterHolder;
import com.bradetec.xq.XQMessageException;

import java.io.IOException;

/**
 * This interface is implemented by all the converter classes used to convert the messages
 * from one protocol to another.
 *
 */
public interface IMessageConverter extends Cloneable
{

    /**
     * Initialize the converter with the proerties configuration file given in the parameters
     * @param propertiesConfig The property configuration file, which tells about the incoming
     * property names and the actions to be performed against them.
     * @throws IOException In case IO error occurs.
     */
    void initializeConverter(String propertiesConfig) throws IOException;

    /**
     * Get the converter Type for the concrete classes
     * @return converterType.
     */
    String getConverterType();

    /**
     * Convert the incoming message to the target message format and return the obtained message
     * @param input the incoming message.
     * @param headers the headers of the incoming message.
     * @param operationContext the context of the conversion.
     * @return the converted message.
     * @throws XQMessageException In case message exception occurs.
     */
    Object convertMessage(Object input, Object headers, Object operationContext) throws XQMessageException;

    /**
     *  Sets the parameter holder
     * @param parameterHolder
     */
    void setParameterHolder(CommonParameterHolder parameterHolder);

}
