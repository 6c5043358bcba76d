/*
 * Describes SelnerioDataSource to bean tools: a short description, four icons and six properties.
 * The class it describes and the name in its text come from getBeanClass and getBeanName, which
 * the pooled subclass overrides, so the same descriptors serve both data sources. The class is
 * looked up by name once and cached in a static field.
 */
package com.selnerio.jdbc;

import java.awt.Image;
import java.beans.BeanDescriptor;
import java.beans.BeanInfo;
import java.beans.IntrospectionException;
import java.beans.PropertyDescriptor;
import java.beans.SimpleBeanInfo;

public class SelnerioDataSourceBeanInfo extends SimpleBeanInfo {

    static Class selnerioDataSourceClass = null; // to avoid overhead of classforname

    /**
     * The first call loads the class; later calls return the cached Class. A missing class
     * surfaces as NoClassDefFoundError from classForName.
     */
    protected Class getBeanClass() {
        return (selnerioDataSourceClass != null) ?  selnerioDataSourceClass
            : (selnerioDataSourceClass = classForName("com.selnerio.jdbc.SelnerioDataSource"));
    }

    protected String getBeanName() {
        return "DataSource";
    }

    /**
     * Images are loaded through SimpleBeanInfo.loadImage as resources; any other icon kind gets
     * null.
     */
    public Image getIcon(int iconKind) {
        if (iconKind == BeanInfo.ICON_COLOR_16x16) {
            return loadImage("m16r.gif");
        } else if (iconKind == BeanInfo.ICON_COLOR_32x32) {
            return loadImage("m32r.gif");
        } else if (iconKind == BeanInfo.ICON_MONO_16x16) {
            return loadImage("m16b.gif");
        } else if (iconKind == BeanInfo.ICON_MONO_32x32) {
            return loadImage("m32b.gif");
        } else {
            return null;
        }
    }

    public BeanDescriptor getBeanDescriptor() {
        BeanDescriptor res = new BeanDescriptor(getBeanClass());
        res.setShortDescription("Socket based " + getBeanName() + " for SelnerioSQL");
        return res;
    }

    /**
     * Each PropertyDescriptor expects matching getX and setX methods on the bean class, for
     * example getPortNumber and setPortNumber; if one is missing, the IntrospectionException is
     * rethrown below as an Error.
     */
    public PropertyDescriptor[] getPropertyDescriptors() {
        try {
            PropertyDescriptor description =
                new PropertyDescriptor("description", getBeanClass());

            PropertyDescriptor serverName =
                new PropertyDescriptor("serverName", getBeanClass());

            PropertyDescriptor portNumber =
                new PropertyDescriptor("portNumber", getBeanClass());

            PropertyDescriptor databaseName =
                new PropertyDescriptor("databaseName", getBeanClass());

            PropertyDescriptor user =
                new PropertyDescriptor("user", getBeanClass());

            PropertyDescriptor password =
                new PropertyDescriptor("password", getBeanClass());

            // Only the three two-word properties get a display name; the rest keep the name from
            // introspection.
            description.setShortDescription("Description of the " + getBeanName());

            serverName.setShortDescription("Host name of Selnerio SQL server");
            serverName.setDisplayName("server name");

            portNumber.setShortDescription("Port number that the server listens to");
            portNumber.setDisplayName("port number");

            databaseName.setShortDescription("Name of the database");
            databaseName.setDisplayName("database name");

            user.setShortDescription("Selnerio SQL database user name");

            password.setShortDescription("Selnerio SQL database password");

            return new PropertyDescriptor[] {
                description, serverName, portNumber, databaseName, user, password
            };
        } catch (IntrospectionException e) {
            throw new Error(e.toString());

        }
    }

    /**
     * Turns the checked ClassNotFoundException into an Error, so the getBeanClass callers need no
     * throws clause.
     */
    static Class classForName(String className) {
        Class clazz;
        try {
            clazz = Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
        return clazz;
    }
}
