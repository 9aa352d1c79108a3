package com.bradetec.esb.service.mapper;

import com.bradetec.esbx.servicetype.wmq.common.WMQConstants;

import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * This class is used here as an utility class, which holds all the possible
 * actions against a
 * property name. This class is called from WMQ to JMS and JMS to WMQ
 * converters, for each property of
 * the request/response message.
 * 
 */
public class MessageHeaderMapper {
    /**
     * Prefix appended to headers.
     */
    final private transient String headerPrefix;

    /**
     * Prefix used to roundtrip headers with, and strip.
     */
    final private transient String roundtripPrefix;

    private static final Logger logger = Logger
            .getLogger(MessageHeaderMapper.class);

    private transient boolean initialized = false;

    final private transient Map mappers;

    /**
     * Constructor, the value of the wmqPropertyPrefix and roundTripPrefix are
     * copied to the headerPrefix
     * and roundtripPrefix respectively, which once determined will not change.
     * Makes a simple map to store different action classes.
     * 
     * @param wmqPropertyPrefix The prefix which is appended to the property name.
     * @param roundTripPrefix The prefix used for roundtripping the messages.
     */
    public MessageHeaderMapper(String wmqPropertyPrefix, String roundTripPrefix) {
        this.headerPrefix = wmqPropertyPrefix;
        this.roundtripPrefix = roundTripPrefix;
        this.mappers = new HashMap();
        logger.debug("MessageHeaderMapper initialized with headerPrefix="
                + headerPrefix + "  and  roundtripPrefix= " + roundtripPrefix);
    }

    /**
     * Implementation of the IPropertyMapper interface to append the prefix to the
     * property Name.
     */
    public class AppendPrefixAction implements IPropertyMapper {
        /**
         * This constructor is defined as public, so that it can be accessed by
         * classes out of this package.
         */
        public AppendPrefixAction() {
        }

        /**
         * The method which appends the prefix to the property name.
         * @param prop2map
         * The property name to be mapped.
         * @return The mapped property.
         */
        public String mapProperty(String prop2map) {
            String prop2return;
            if (prop2map == null) {
                prop2return = null;
            }
            else {
                // The header prefix is put in front of the name, for example prefix "X_" with
                // "JMSType" gives "X_JMSType"; a null prefix gives the text "null" in front of the
                // name.
                prop2return = new StringBuffer(headerPrefix).append(prop2map)
                        .toString();
                logger.debug("Appended " + headerPrefix + " TO " + prop2map
                        + "...." + prop2return);
            }
            return prop2return;
        }

        /**
         * Getter method to get the mapperName.
         * @return String the mapperName for this class.
         */
        public String getMapperName() {
            return WMQConstants.APPEND_PREFIX_ACTION;
        }
    }

    /**
     * Implementation of the IPropertyMapper interface to strip the prefix
     * from the property Name.
     */
    public class StripPrefixAction implements IPropertyMapper {
        /**
         * This constructor is defined as public, so that it can be accessed by
         * classes out of this package.
         */
        public StripPrefixAction() {
        }

        /**
         * The method which strips the prefix from the property name.
         */
        public String mapProperty(String prop2map) {
            // Returns null unless the trimmed name begins with the roundtrip prefix, so a name
            // without the prefix is dropped and is not left as it was.
            String prop2return = null;

            if (prop2map != null) {
                prop2map = prop2map.trim();

                if (prop2map.indexOf(roundtripPrefix) == 0) {
                    int prefixLength = roundtripPrefix.length();
                    // With roundtrip prefix "RT_" and the name "RT_JMSType" this gives "JMSType";
                    // an empty prefix leaves the name unchanged.
                    prop2return = prop2map.substring(prefixLength);
                    logger.debug("Stripped " + roundtripPrefix + " FROM "
                            + prop2map + "...." + prop2return);
                }
            }
            return prop2return;
        }

        /**
         * Getter method to get the mapperName.
         * @return String the mapperName for this class.
         */
        public String getMapperName() {
            return WMQConstants.STRIP_PREFIX_ACTION;
        }

    }

    /**
     * Implementation of the IPropertyMapper interface, which retains the
     * orignal name intact.
     */
    public class RetainOriginalAction implements IPropertyMapper {
        /**
         * This constructor is defined as public, so that it can be accessed by
         * classes out of this package.
         */
        public RetainOriginalAction() {
        }

        /**
         * The method which retains the original property name intact.
         * @param prop2map
         * The property name to be mapped.
         * @return The mapped property. Mapped property as returned as it is.
         */
        public String mapProperty(String prop2map) {
            String prop2map2return;
            if (prop2map == null) {
                prop2map2return = null;
            }
            else {
                prop2map2return = prop2map;
            }
            return prop2map2return;
        }

        /**
         * Getter method to get the mapperName.
         * @return String the mapperName for this class.
         */
        public String getMapperName() {
            return WMQConstants.RETAIN_WITH_ORIGINAL_NAME_ACTION;
        }
    }

    /**
     * Method to return the mapping class for the specific action type.
     * @param mapperType
     * The type to use for mapping a property name.
     * @return IPropertyMapper The mapper class instance based on the actionType
     * parameter.
     */
    public IPropertyMapper getActionMapper(String mapperType) {
        // The mappers are made lazily on the first lookup; the unsynchronized flag means two
        // threads may both build them, which only overwrites the same keys.
        if (!initialized) {
            initializeMappers();
        }

        // Action names must match a key from initializeMappers exactly; an unknown action gives
        // null.
        IPropertyMapper mapper = (IPropertyMapper)mappers.get(mapperType);
        logger.debug("Returning mapper " + (mapper == null ? null : mapper.getMapperName()) + " for action " + mapperType);

        return mapper;
    }

    /**
     * Adds the different mappers to the map. The key which is assigned to each
     * mapper is also returned in the getter method.
     */
    private void initializeMappers() {
        mappers.put(WMQConstants.APPEND_PREFIX_ACTION, new AppendPrefixAction());
        mappers.put(WMQConstants.STRIP_PREFIX_ACTION, new StripPrefixAction());
        mappers.put(WMQConstants.RETAIN_WITH_ORIGINAL_NAME_ACTION, new RetainOriginalAction());
        this.initialized = true;
    }
}
