/*
 * Maps one property name to another; getMapperName identifies which mapping applies.
 */
package com.bradetec.esb.service.mapper;

public interface IPropertyMapper {

	public String mapProperty(String propName);
	public String getMapperName();
}
