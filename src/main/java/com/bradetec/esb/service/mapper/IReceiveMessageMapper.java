/*
 * Adds to the on-ramp message mapper contract a setter through which a receiving mapper is handed
 * a CommonParameterHolder.
 */
package com.bradetec.esb.service.mapper;

import com.bradetec.esb.service.common.ramps.IOnRampMessageMapper;
import com.bradetec.esbx.servicetype.wmq.common.CommonParameterHolder;

public interface IReceiveMessageMapper extends IOnRampMessageMapper {
    /**
     * Sets the parameter holder
     * 
     * @param parameterHolder
     */
    void setParameterHolder (CommonParameterHolder parameterHolder);
}
