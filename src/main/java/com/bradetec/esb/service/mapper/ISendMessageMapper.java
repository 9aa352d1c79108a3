/*
 * Adds to the off-ramp message mapper contract a setter through which a sending mapper is handed a
 * CommonParameterHolder.
 */
package com.bradetec.esb.service.mapper;

import com.bradetec.esb.service.common.ramps.IOffRampMessageMapper;
import com.bradetec.esbx.servicetype.wmq.common.CommonParameterHolder;

public interface ISendMessageMapper extends IOffRampMessageMapper {
    /**
     * Sets the parameter holder
     * 
     * @param parameterHolder
     */
    void setParameterHolder (CommonParameterHolder parameterHolder);
}
