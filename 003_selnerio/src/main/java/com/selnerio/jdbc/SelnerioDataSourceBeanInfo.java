/*
 * Describes a data source bean to bean tools: its class, a short description, icons, and six
 * editable properties. The bean class is found by name and cached in a static field. The subclass
 * for the XA data source replaces getBeanClass and getInterface, so it gets the same descriptors
 * for its class with the interface word changed in the texts.
 */
package com.selnerio.jdbc;

import java.awt.Image;
import java.beans.BeanDescriptor;
import java.beans.BeanInfo;
import java.beans.IntrospectionException;
import java.beans.PropertyDescriptor;
import java.beans.SimpleBeanInfo;

/**
 * Bean tool description of SelnerioDataSource. Subclasses override getBeanClass and getInterface to
 * reuse the same property list for another bean class.
 */
public class SelnerioDataSourceBeanInfo extends SimpleBeanInfo {
	/**
	 * Filled by the first getBeanClass call and reused after that.
	 */
	static Class selnerioDataSourceClass;

	protected Class getBeanClass() {
		// A missing class surfaces as NoClassDefFoundError via classForName.
		return (selnerioDataSourceClass != null) ? selnerioDataSourceClass : (selnerioDataSourceClass = classForName("com.selnerio.jdbc.SelnerioDataSource"));
	}

	protected String getInterface() {
		return "DataSource";
	}

	public Image getIcon(int iconKind) {
		// Each of the four standard icon kinds maps to an image loaded through
		// SimpleBeanInfo.loadImage; any other kind returns null.
		if(iconKind == BeanInfo.ICON_COLOR_16x16)
			return loadImage("m16r.gif");
		if(iconKind == BeanInfo.ICON_COLOR_32x32)
			return loadImage("m32r.gif");
		if(iconKind == BeanInfo.ICON_MONO_16x16)
			return loadImage("m16b.gif");
		if(iconKind == BeanInfo.ICON_MONO_32x32)
			return loadImage("m32b.gif");
		return null;
	}

	public BeanDescriptor getBeanDescriptor() {
		BeanDescriptor beanDescriptor = new BeanDescriptor(getBeanClass());
		// Yields "Socket based DataSource for SelnerioSQL" here; subclasses change only the interface
		// word.
		beanDescriptor.setShortDescription(new StringBuffer().append("Socket based ").append(getInterface()).append(" for SelnerioSQL").toString());
		return beanDescriptor;
	}

	public PropertyDescriptor[] getPropertyDescriptors() {
		try {
			// Each descriptor requires matching getter and setter methods on the bean class; if
			// one is missing, the IntrospectionException below is turned into an Error.
			PropertyDescriptor pdDescription = new PropertyDescriptor("description", getBeanClass());
			PropertyDescriptor pdServerName = new PropertyDescriptor("serverName", getBeanClass());
			PropertyDescriptor pdPortNumber = new PropertyDescriptor("portNumber", getBeanClass());
			PropertyDescriptor pdDatabaseName = new PropertyDescriptor("databaseName", getBeanClass());
			PropertyDescriptor pdUser = new PropertyDescriptor("user", getBeanClass());
			PropertyDescriptor pdPassword = new PropertyDescriptor("password", getBeanClass());
			// The description text follows the interface word, so the subclass reads "Description
			// of the XADataSource".
			pdDescription.setShortDescription(new StringBuffer().append("Description of the ").append(getInterface()).toString());
			pdServerName.setShortDescription("Host name of Selnerio SQL server");
			pdServerName.setDisplayName("server name");
			pdPortNumber.setShortDescription("Port number that the server listens to");
			pdPortNumber.setDisplayName("port number");
			pdDatabaseName.setShortDescription("Name of the database");
			pdDatabaseName.setDisplayName("database name");
			pdUser.setShortDescription("Selnerio SQL database user name");
			pdPassword.setShortDescription("Selnerio SQL database password");
			return new PropertyDescriptor[] {
				pdDescription, pdServerName, pdPortNumber, pdDatabaseName, pdUser, pdPassword
			};
		} catch(IntrospectionException e) {
			throw new Error(e.toString());
		}
	}

	/**
	 * Converts a checked ClassNotFoundException into an unchecked error, so getBeanClass needs no
	 * throws clause.
	 */
	static Class classForName(String name) {
		try {
			return Class.forName(name);
		} catch(ClassNotFoundException e) {
			throw new NoClassDefFoundError(e.getMessage());
		}
	}
}
