/*
 * Reuses the parent's descriptors for SelnerioXADataSource by overriding the bean class lookup and
 * the interface word.
 */
package com.selnerio.jdbc;

public class SelnerioXADataSourceBeanInfo extends SelnerioDataSourceBeanInfo {
	static Class selnerioXADataSourceClass;

	protected Class getBeanClass() {
		return (selnerioXADataSourceClass != null) ? selnerioXADataSourceClass : (selnerioXADataSourceClass = classForName("com.selnerio.jdbc.SelnerioXADataSource"));
	}

	protected String getInterface() {
		return "XADataSource";
	}

	/**
	 * Static, so it hides the parent's method rather than overriding it; getBeanClass here calls
	 * this copy.
	 */
	static Class classForName(String name) {
		try {
			return Class.forName(name);
		} catch(ClassNotFoundException e) {
			throw new NoClassDefFoundError(e.getMessage());
		}
	}
}
