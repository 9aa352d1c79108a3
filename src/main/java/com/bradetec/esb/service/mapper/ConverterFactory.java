/*
 * Hands out message converters by looking up a bean name in a Spring XML definition read from the
 * classpath. Callers take the one shared instance from getConverterFactory, then call
 * getMessageConverter with a bean name and an optional file path, which falls back to the default
 * registry file when null.
 */
package com.bradetec.esb.service.mapper;

import com.bradetec.xq.XQMessageException;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.xml.XmlBeanFactory;
import org.springframework.core.io.ClassPathResource;

public class ConverterFactory{

	private volatile static ConverterFactory m_converterFactory;
	private boolean m_initialized = false;
	private static String DEFAULT_BEAN_CONF =  "com/bradetec/esb/service/msgconverter/converterRegistryConfig.xml";
	private static final Logger logger=Logger.getLogger("ConverterFactory");
	
	private ConverterFactory(){
	}

	public Object getMessageConverter(String type,String propVSactionConfigFile) throws  XQMessageException {
	
          if(null == propVSactionConfigFile){
            logger.info("Initializing Converter Registry Using default bean configuration.....");
            propVSactionConfigFile = DEFAULT_BEAN_CONF;
          }
      
          if( null == type ){
            throw new XQMessageException("The type of the converter factory to be initialized is not given. ");
          }
        
	     
      // A new bean factory is built on each call, so the XML file is read again every time.
      XmlBeanFactory beanFactory = new XmlBeanFactory(new ClassPathResource(propVSactionConfigFile));
			Object mapper = beanFactory.getBean(type);
	
      m_initialized = true;

  	  return mapper;
	}

	public static  ConverterFactory getConverterFactory(){

    /* first, check if an instance has been created, if so, then return this  instance */
    if(m_converterFactory == null){
      synchronized(ConverterFactory.class){

        // Checked again under the lock so threads that both saw null create only one instance.
        if(m_converterFactory == null){
          logger.debug("Creating ConverterFactory singleton");
          m_converterFactory = new ConverterFactory();
        }
      }
    }
    return m_converterFactory;
	
  }
}
