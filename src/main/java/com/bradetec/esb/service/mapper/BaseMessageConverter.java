package com.bradetec.esb.service.mapper;

import com.bradetec.esbx.servicetype.wmq.common.WMQConstants;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;

import org.apache.log4j.Logger;

/**
 * This is the super implementation of the message converter interface. All the other message converter classes
 * are derived from this class.
 */
public abstract class BaseMessageConverter implements IMessageConverter
{
	private static final Logger logger = Logger.getLogger("com.bradetec.esb.service.mapper.BaseMessageConverter");
    /**
     * Field holds the type of the converter.
     *
     */
    private final String m_converterType;
    /**
     * The propertyPrefix string.
     */
    protected   String  m_propertyPrefix;
    /**
     * The roundtripPrefix string.
     */
    protected   String  m_roundtripPrefix;
    /**
     * Instance of the MessageHeaderMapper class
     */
    final private MessageHeaderMapper    m_messageHeaderMapper;
    /**
     * The full name of the properties file used by the JMS to WMQ(vice-versa) gateway
     * to extract names of the properties and utilities to use for mapping each property
     * on the inbound message to a property with the same name but with a different prefix
     * on the outbound message.
     */
    private final String  m_propertiesVSactionConfigFile;
    /**
     * Map containing property name as key and the action against it as the value.
     */
    protected   Properties  m_propertiesVSactionMap;
    /**
     * Prefix for the priority property. Priority of the property determine which property
     * to use, in case of the case of roundtrip property and its coresponding non-roundTrip property.
     */
    protected   String  m_priorityPrefix;
    /**
     * Gets set to true when the initialize method of the base message converter class is called.
     */
    protected   boolean m_isConverterInitialized = false;
    /**
     * char array for all the characters which need to translated in to other character,
     * as they do not have a corresponding character/byte defined in the
     * target/source encoding.
     */
    private char[] m_unsupportedCharacters2replace;
    /**
     * char array for all the characters which dont need to translated but cause the
     * mapped property to be dropped, as they do not have a corresponding character/byte defined in the
     * target/source encoding.
     */
    private char[] m_unsupportedCharacters2drop;
    /**
     * Character used to replace Unsupported charaters in mapped property names
     */
    private char m_replaceWith;
    /**
     * Blank String.
     */
    public static final  String BLANK_STRING  = "";

    public BaseMessageConverter(String propertyPrefix, String roundtripPrefix,
    		String converterType, String propertiesConfig){
        m_propertyPrefix = propertyPrefix;
        this.m_propertiesVSactionConfigFile = propertiesConfig;
        this.m_converterType  = converterType;
        this.m_roundtripPrefix  = roundtripPrefix;
        this.m_messageHeaderMapper = new MessageHeaderMapper(propertyPrefix, roundtripPrefix);
    }

    /**
     * This method intializes the properties Vs action map. By default it is initialized from
     * the properties file given to the constructor. If a new propertiesConfig file name is given as a parameter it
     * is used to initialize the map.
     *
     * @param propertiesConfig The propertyConfigFile name to initialize the properties Vs action map.
     *
     * @throws IOException If some problem is there during reading from the file,
     */
    public void initializeConverter(String propertiesConfig) throws IOException {
        // Clearing the existing map first means a later load never keeps keys from an earlier
        // configuration, even though a new Properties object is then created.
        if (this.m_propertiesVSactionMap != null)
        {
            m_propertiesVSactionMap.clear();
            
        }

        if(propertiesConfig == null)
        {
            // A null argument falls back to the file named in the constructor; when both are null
            // the map is left as it was and the converter is still marked initialized.
            propertiesConfig = m_propertiesVSactionConfigFile;
        }

        if (propertiesConfig != null) {
        	logger.debug("Initializing " + m_converterType + " Converter");
            this.m_propertiesVSactionMap = new Properties();
            // The file is found as a classpath resource through this class's loader, so the name
            // must be a resource path and not a file system path.
            try (InputStream strm =getClass().getClassLoader().getResourceAsStream(propertiesConfig)) {
                this.m_propertiesVSactionMap.load(strm);
            }
            // The keys of a copy are enumerated, since the loop removes and re-puts keys in the map.
            Enumeration keyEnum = ((Properties) this.m_propertiesVSactionMap.clone()).keys();
            while (keyEnum.hasMoreElements()) {
            	String key = (String) keyEnum.nextElement();
            	String value = (String) this.m_propertiesVSactionMap.get(key);
            	if ((key != null) && (value!= null)) {
            		// The priority_prefix value is kept in the map as well as in the field, so
            		// these settings also reach the action lookup under their trimmed names.
            		if (key.equals(WMQConstants.PRIORITY_PREFIX )) {
	                    m_priorityPrefix = value.trim();
                    }
            		if (key.equals(WMQConstants.UNSUPPORTED_HEADER_REPLACE_WITH ))
            		{
            			// Only the first character of the trimmed value is used; an empty value
            			// throws StringIndexOutOfBoundsException.
            			m_replaceWith = value.trim().charAt(0);
            		}
            		if (key.equals(WMQConstants.UNSUPPORTED_HEADER_CHARACTERS_REPLACE ))
            		{
            			initializeUnsupportedCharacters(value.trim(),WMQConstants.UNSUPPORTED_HEADER_ARRAY_REPLACE_NAME);
            		}
            		// The else branch belongs only to this test, so the drop-characters key stays
            		// untouched and every other key, including the replace-characters key, is
            		// removed and put back trimmed.
            		if (key.equals(WMQConstants.UNSUPPORTED_HEADER_CHARACTERS_DROP ))
            		{
            			initializeUnsupportedCharacters(value.trim(),WMQConstants.UNSUPPORTED_HEADER_ARRAY_DROP_NAME);
            		}
            		else
            		{
	            		// The entry is removed before it is re-added, because a key with spaces
	            		// would otherwise sit next to its trimmed form; empty keys or values are
	            		// dropped entirely.
	            		this.m_propertiesVSactionMap.remove(key);
	            		//Check for empty strings and trim the rest.
	            		key = key.trim();
	            		value = value.trim();
	            		if ((!"".equals(key)) && (!"".equals(value))){
	            			this.m_propertiesVSactionMap.put(key, value);
	            			logger.debug("Storing (" + key + ", " + value + ") in propertiesVSactionMap");

	            		}
            		}
            	}
            }

            logger.debug("propertiesVSactionMap: \n" + m_propertiesVSactionMap);
        }
            m_isConverterInitialized = true;
    }

	/**
	 * Fills the replace or drop array with the first character of each comma-separated token; the
	 * array is sorted so checkForSpecialCharacter can look characters up with binarySearch.
	 */
	private void initializeUnsupportedCharacters(String characters, String array_name)
	{
		logger.debug("Initilizing the special character array");
		  //Now set the vaules of the character array
		  char[] unsupportedCharacters = null;
		  StringTokenizer tokenizer = new StringTokenizer(characters, ",");
		  
		  
		  
		  if (WMQConstants.UNSUPPORTED_HEADER_ARRAY_REPLACE_NAME.equals(array_name))
		  {
			  // The array length comes from countTokens before any token is read, so it matches
			  // the number of loop passes; for example "#, $" gives two slots.
			  this.m_unsupportedCharacters2replace = new char[tokenizer.countTokens()];
			  unsupportedCharacters = this.m_unsupportedCharacters2replace;
		  }
		  else if (WMQConstants.UNSUPPORTED_HEADER_ARRAY_DROP_NAME.equals(array_name))
		  {
			  this.m_unsupportedCharacters2drop = new char[tokenizer.countTokens()];
			  unsupportedCharacters = this.m_unsupportedCharacters2drop;
		  }
		  
		  
		  
		  if(unsupportedCharacters != null)
		  {
			  int count = 0;
			  while (tokenizer.hasMoreTokens())
			  {
				  String token = (tokenizer.nextToken()).trim();
				  // Takes only the first character after trimming; a token made only of spaces
				  // throws StringIndexOutOfBoundsException.
				  unsupportedCharacters[count++]= token.charAt(0);
			  }
		  }
		  
		  Arrays.sort(unsupportedCharacters);
	}
    /**
     * Returns the converter type for the concrete classes
     * @return String the converter type.
     */
    public String getConverterType(){
        return m_converterType;
    }
    /**
     * Returns a shallow copy of this converter.
     */
    public Object clone()
    {
       try
       {
          return super.clone();
        }
        catch (CloneNotSupportedException e)
        {
          // This should never happen since we are Cloneable
          throw new Error("Object not cloneable", e);
        }
    }

    /**
     * Returns the property mapper for the given action type.
     * @param type the action type.
     * @return IPropertyMapper the mapper for the action.
     */
    protected IPropertyMapper getMessageMapper(String type) {
        return m_messageHeaderMapper.getActionMapper(type);
    }

    /**
     * Returns null when the name has no action, which getMappedProperty treats the same as DROP.
     */
    protected String getActionForProperty(String propName){
        return m_propertiesVSactionMap.getProperty(propName);
    }

    /**
     * The caller's map is replaced with the mapped names, so any property with no action or a DROP
     * action is gone from it afterwards.
     */
    protected void handleJMSProperties(Map jmsProperties) {
      Map processedHeaders = new HashMap();

      // Headers are handled first and taken out of jmsProperties, so the property pass below only
      // sees user-defined properties and the roundtrip copies that the header step kept.
      handleJMSHeaders(jmsProperties, processedHeaders);
      handleMessageProperties(jmsProperties, processedHeaders);

      jmsProperties.clear();
      jmsProperties.putAll(processedHeaders);
    }

    private void handleMessageProperties(Map jmsProperties,	Map processedHeaders) {
    	//Now add the User Define headers to the message.
      Object[] keys = jmsProperties.keySet().toArray();

      for (int count = 0; count < keys.length;) {
          String property =(String) keys[count++];

          Object propValue = jmsProperties.get(property);

          // Only names with a provider-specific prefix are renamed; all other properties are
          // copied under their own names.
          if (isPropertyStartWithProviderSpecificPrefix(property)) {
            property = getMappedProperty(property);
          }

          if (property != null && propValue != null) {
            logger.debug("Putting " + property + " having value " + propValue.toString() + " Which is of type " + propValue.getClass());
            processedHeaders.put(property, propValue);
            // This removes the original name, so a mapped name that another property has does not
            // remove that one before its turn; the key array was copied first, so removing entries
            // does not upset the loop.
            jmsProperties.remove(keys[count - 1]);
          }
      }	
	}

    /**
     * Appends or strips the prefix if required. Adds the mapped properties to the processed
     * Map to replace the given jmsProperties Map.
     * @param jmsProperties The Map containing the JMS headers and properties with their values.
     * @param processedHeaders The Map to be updated with the mapped property names and their values, with
     * names appropriatly appended or stripped of the prefix.
     */
    private void  handleJMSHeaders(Map jmsProperties, Map processedHeaders) {
    	
      HandleJmsHeaders handleJmsHeaders = new HandleJmsHeaders(jmsProperties, processedHeaders);

      // handle all the JMS spec defined headers
      handleJmsHeaders.handleJMSHeader(WMQConstants.JMS_CORRELATION_ID);
      handleJmsHeaders.handleJMSHeader(WMQConstants.JMS_DELIVERY_MODE);
      handleJmsHeaders.handleJMSHeader(WMQConstants.JMS_DESTINATION);
      handleJmsHeaders.handleJMSHeader(WMQConstants.JMS_EXPIRATION);
      handleJmsHeaders.handleJMSHeader(WMQConstants.JMS_MESSAGE_ID);
      handleJmsHeaders.handleJMSHeader(WMQConstants.JMS_PRIORITY);
      handleJmsHeaders.handleJMSHeader(WMQConstants.JMS_REDELIVERED);
      handleJmsHeaders.handleJMSHeader(WMQConstants.JMS_REPLY_TO);
      handleJmsHeaders.handleJMSHeader(WMQConstants.JMS_TIME_STAMP);
      handleJmsHeaders.handleJMSHeader(WMQConstants.JMS_TYPE);

      // handle all the JMSX headers
      handleJmsHeaders.handleJMSHeader(WMQConstants.JMSX_APP_ID);
      handleJmsHeaders.handleJMSHeader(WMQConstants.JMSX_CONSUMER_TXID);
      handleJmsHeaders.handleJMSHeader(WMQConstants.JMSX_DELIVERY_COUNT);
      handleJmsHeaders.handleJMSHeader(WMQConstants.JMSX_GROUP_ID);
      handleJmsHeaders.handleJMSHeader(WMQConstants.JMSX_GROUP_SEQ);
      handleJmsHeaders.handleJMSHeader(WMQConstants.JMSX_PRODUCER_TXID);
      handleJmsHeaders.handleJMSHeader(WMQConstants.JMSX_RCV_TIMESTAMP);
      handleJmsHeaders.handleJMSHeader(WMQConstants.JMSX_STATE);
      handleJmsHeaders.handleJMSHeader(WMQConstants.JMSX_USER_ID);
    }

    class HandleJmsHeaders {

      private Map jmsProperties;
      private Map processedHeaders;

      public HandleJmsHeaders(Map jmsProperties, Map processedHeaders) {
        this.jmsProperties = jmsProperties;
        this.processedHeaders = processedHeaders;
      }

      private void handleJMSHeader(String jmsHeader) {
        // The roundtrip copy of a header is the header name with the roundtrip prefix in front;
        // the priority key uses the priority prefix in the same way.
        String roundtripHeader = m_roundtripPrefix + jmsHeader;
        String roundtripPriorityHeader = m_priorityPrefix + jmsHeader;

        if (jmsProperties.containsKey(roundtripHeader)) {
          logger.debug("JMS Header " + jmsHeader + " has roundtrip header " + roundtripHeader);
          // When a roundtrip copy exists but no priority entry is configured, or the value is not
          // true, false or equal, neither header is added here and both stay in jmsProperties.
          if (m_propertiesVSactionMap.containsKey(roundtripPriorityHeader)) {
            String roundtripPriority = (String)m_propertiesVSactionMap.get(roundtripPriorityHeader);
            if ("true".equals(roundtripPriority)) {
              logger.debug("priority for roundtrip header of JMS Header " + jmsHeader + " is More");
              jmsProperties.remove(jmsHeader);
              logger.debug(jmsHeader + " header dropped");
              renameAndAddToProcessedMap(roundtripHeader);
            }
            else {
              if ("false".equals(roundtripPriority)) {
                logger.debug("priority for roundtrip header of JMS Header " + jmsHeader + " is less");
                jmsProperties.remove(roundtripHeader);
                logger.debug(roundtripHeader + " header dropped");
                renameAndAddToProcessedMap(jmsHeader);
              }
              if ("equal".equals(roundtripPriority)) {
                logger.debug("priority for roundtrip header of JMS Header " + jmsHeader + " is equal");
                renameAndAddToProcessedMap(jmsHeader);
                renameAndAddToProcessedMap(roundtripHeader);
              }
            }
          }
        }
        else {
          logger.debug("JMS Header " + jmsHeader + " doesn'e have roundtrip header " + roundtripHeader);
          renameAndAddToProcessedMap(jmsHeader);
        }
      }

      /**
       * Removes the header from jmsProperties even when it maps to null, so a dropped header is
       * never seen again by the property pass.
       */
      public void  renameAndAddToProcessedMap(String jmsHeader) {
        String mappedProperty = null;
        if (jmsProperties.containsKey(jmsHeader)) {
          Object jmsHeaderValue = jmsProperties.get(jmsHeader);

          mappedProperty = getMappedProperty(jmsHeader);
          jmsProperties.remove(jmsHeader);
          logger.debug(jmsHeader + " header dropped");
          if (mappedProperty != null) {
            processedHeaders.put(mappedProperty, jmsHeaderValue);
            logger.debug("Renamed " + jmsHeader + " TO " + mappedProperty + " and added to processedHeaders Map");
          }
        }
      }
	}

    /**
     * Returns null for a name with no action, a DROP action or an unknown action; callers take null
     * to mean that the property is dropped.
     */
    protected String getMappedProperty(String jmsHeader) {
      IPropertyMapper mapper = null;
      String mappedProp = null;

      String action =  getActionForProperty(jmsHeader);

      if (action != null && !action.equals(WMQConstants.DROP_ACTION)){
        //Get the mapper instance for the action.
        mapper = getMessageMapper(action);
        if (mapper != null)
          mappedProp = mapper.mapProperty(jmsHeader);
      }
      else {
        mappedProp = null;
      }
      logger.debug("jms property: " +jmsHeader+ "  mappedProperty: "+ mappedProp);

      return mappedProp;
    }

    /**
     * Checks the trimmed name, but callers keep using the untrimmed name.
     */
    private boolean isPropertyStartWithProviderSpecificPrefix(String property){
      if (property != null) {
        property = property.trim();
        if (!"".equals(property)) {
          Iterator iter = WMQConstants.providerSpecificHeaderKeywords.iterator();
          while (iter.hasNext()) {
            String providerSpecificPrefix = (String)iter.next();
            if (property.indexOf(providerSpecificPrefix) == 0) {
              logger.debug(property + " start with prefix " + providerSpecificPrefix);
        	return true;
          }
        }
      }
    }
      return false;
    }
    
	public void resetPropVsActionMap()
	{
	                  //clear the property to action mapping
	                 m_propertiesVSactionMap.clear();
	}
	
	/**
	 * Returns null when the key holds any character from the drop set; every replace-set character
	 * is changed to m_replaceWith. A replace-set character found before a drop-set one is still
	 * replaced first, and the method then returns null.
	 */
	protected String checkForSpecialCharacter(String key)
	{
		  String key2return = key;
		  int count = 0;
		  
		  //Check if there is an empty mapping for unsupported character
		  if ((m_unsupportedCharacters2drop == null || m_unsupportedCharacters2drop.length == 0) &&
				  (m_unsupportedCharacters2replace == null || m_unsupportedCharacters2replace.length == 0 ))
		  {
			  return key2return;
		  }
		  
		  while (count < key.length())
		  {
			  char charToCheck = key.charAt(count++);

			  if (m_unsupportedCharacters2replace != null && Arrays.binarySearch(m_unsupportedCharacters2replace,charToCheck)>= 0)
			  {
				  // String.replace changes every copy of the character at once, so later copies
				  // found by the loop do nothing more.
				  key2return = key2return.replace(charToCheck, m_replaceWith);
			  }
			  else if (m_unsupportedCharacters2drop != null && Arrays.binarySearch(m_unsupportedCharacters2drop,charToCheck)>= 0)
			  {
				  return null;
			  }
		  }
		  return key2return;
	}
}
