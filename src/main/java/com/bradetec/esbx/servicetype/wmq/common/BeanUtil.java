/*
 * Sets properties on any bean from a Properties object by reflection. Each key K is matched to a
 * one-argument method named setK that is declared directly on the bean's class. The string value
 * is converted to that method's parameter type, and then the method is invoked. Only
 * getDeclaredMethods is scanned, so setters inherited from superclasses are never found. An
 * unknown key or a failed conversion stops the loop with XQServiceException, and keys handled
 * before that point stay applied to the bean.
 */
package com.bradetec.esbx.servicetype.wmq.common;

import com.bradetec.xq.XQServiceException;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.apache.log4j.Logger;

/**
 * Miscellaneous functions to ease the setting of bean attributes.
 */
public class BeanUtil {
	private static final Logger m_logger = Logger.getLogger(BeanUtil.class);

	/**
	 * Parameter list used to look up a constructor that takes a single String. Every setter type
	 * other than the seven listed primitives is built this way.
	 */
	private static final Class[] STRING_PARAMTYPES = new Class[] { String.class };

	public static void setBeanProperties(Object bean, Properties properties)
			throws XQServiceException {
		if (properties == null) {
			m_logger.error("Connection Properties is null");
			throw new XQServiceException(new NullPointerException(
					"Connection properties file is null. Provide a valid connection properties file"));
		}
		final Class beanClass = bean.getClass();
		// Keyed by method name only, so if overloads such as setX(int) and setX(String) both
		// exist, whichever getDeclaredMethods lists last replaces the other.
		final Map beanSetterMethods = new HashMap();
		final Method[] allMethods = beanClass.getDeclaredMethods();
		for (int i = 0; i < allMethods.length; i++) {
			// collect methods whose name starts with the setter prefix "set"
			String name = allMethods[i].getName();
			if (name.startsWith("set")) {
				// must have exactly one parameter
				if (allMethods[i].getParameterTypes().length == 1) {
					beanSetterMethods.put(name, allMethods[i]);
					m_logger.debug("Found Bean Setter Method: " + name
							+ ", adding..");
				}
			}
		}
		// Iterate and find all key options
		Enumeration propNames = properties.propertyNames();
		// propertyNames also returns keys from the Properties defaults, and its order follows the
		// hash table, so setters run in no fixed order.
		while (propNames.hasMoreElements()) {
			String propertyName = (String) propNames.nextElement();

			// Every '&' in a value becomes ',', so a value written as a&b reaches the setter as
			// a,b.
			String propertyValue = properties
					.getProperty(propertyName).replace('&', ',');
			// Matching is case-sensitive: key Port finds setPort, but key port looks for setport
			// and fails.
			Method method = (Method) beanSetterMethods.get("set"
					+ propertyName);
			if (method == null) {
				m_logger.error("Failed: attribute \"" + propertyName
						+ "\" is not valid");
				throw new XQServiceException("Failed: attribute \""
						+ propertyName + "\" is not valid");
			}
			Class propertyType = method.getParameterTypes()[0];

			Object propertyValueObject = null;
			try {
				// Convert the value to the setter's parameter type and invoke
				// the setter on the bean.

				if ("boolean".equals(propertyType.getName())) {
					// new Boolean(String) yields true only for "true" in any case, so "yes" or "1"
					// silently becomes false.
					propertyValueObject = new Boolean(propertyValue);
				} else if ("int".equals(propertyType.getName())) {
					// The numeric wrappers throw NumberFormatException on text such as "12a" or on
					// out-of-range input such as "300" for byte. The catch below wraps it in
					// XQServiceException.
					propertyValueObject = new Integer(propertyValue);
				} else if ("long".equals(propertyType.getName())) {
					propertyValueObject = new Long(propertyValue);
				} else if ("double".equals(propertyType.getName())) {
					propertyValueObject = new Double(propertyValue);
				} else if ("short".equals(propertyType.getName())) {
					propertyValueObject = new Short(propertyValue);
				} else if ("float".equals(propertyType.getName())) {
					propertyValueObject = new Float(propertyValue);
				} else if ("byte".equals(propertyType.getName())) {
					propertyValueObject = new Byte(propertyValue);
				} else {
					// The type needs a public constructor taking one String. Without one,
					// getConstructor throws NoSuchMethodException, which is wrapped below.
					Constructor constructor = propertyType
							.getConstructor(STRING_PARAMTYPES);
					propertyValueObject = constructor.newInstance(propertyValue);
				}
				m_logger.debug("Setting Property Name: " + propertyName
						+ ", Value: " + propertyValueObject);
				// invoke unboxes the wrapper objects built above into the primitive parameter the
				// setter declares.
				method.invoke(bean, propertyValueObject);
			} catch (Exception e) {
				throw new XQServiceException("Failed: attribute \""
						+ propertyName
						+ "\" could not be set, trace follows...", e);
			}
		}
	}

}
