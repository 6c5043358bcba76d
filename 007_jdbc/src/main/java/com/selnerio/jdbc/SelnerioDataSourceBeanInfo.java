/*
 * Describes the SelnerioDataSource bean to JavaBeans tools: the bean class is found by name and
 * cached, icons are loaded as resources for the four standard icon kinds, and the bean and
 * property descriptors get short descriptions, display names and flags. getBeanClass and
 * getTypeName are protected, and the descriptors are built through them rather than from fixed
 * values.
 */
package com.selnerio.jdbc;

import java.awt.Image;

/*
 * This is the bean info class for com.selnerio.jdbc.SelnerioDataSource.
 */
public class SelnerioDataSourceBeanInfo extends java.beans.SimpleBeanInfo {

  protected Class getBeanClass() {
    // The class is resolved by name on the first call and cached in the static beanClass, so later
    // calls skip the lookup; a missing class surfaces as NoClassDefFoundError from class$.
    if (beanClass == null) {
      return beanClass = class$("com.selnerio.jdbc.SelnerioDataSource");
    }
    return beanClass;
  }

  /**
   * The type name is spliced into the bean's and the description property's short descriptions,
   * e.g. "Socket based DataSource for Selnerio SQL".
   */
  protected String getTypeName() {
    return "DataSource";
  }

  public Image getIcon(int kind) {
    // loadImage from SimpleBeanInfo loads the named resource relative to this class; any kind
    // other than the four standard constants yields null.
    if (kind == java.beans.BeanInfo.ICON_COLOR_16x16) {
      Image image;
      return image = loadImage("m16r.gif");
    }
    if (kind == java.beans.BeanInfo.ICON_COLOR_32x32) {
      Image image;
      return image = loadImage("m32r.gif");
    }
    if (kind == java.beans.BeanInfo.ICON_MONO_16x16) {
      Image image;
      return image = loadImage("m16b.gif");
    }
    if (kind == java.beans.BeanInfo.ICON_MONO_32x32) {
      Image image;
      return image = loadImage("m32b.gif");
    }
    return null;
  }

  public java.beans.BeanDescriptor getBeanDescriptor() {
    java.beans.BeanDescriptor beanDescriptor;

    Class beanClass = getBeanClass();

    (beanDescriptor = new java.beans.BeanDescriptor(beanClass))
       .setShortDescription("Socket based " +
                            getTypeName() +
                            " for Selnerio SQL");

    return beanDescriptor;
  }

  public java.beans.PropertyDescriptor[] getPropertyDescriptors() {
    try {
      Class beanClass = getBeanClass();

      // Each PropertyDescriptor(name, class) looks up the standard getter or is-getter and the
      // setter on the bean class; if one is missing it throws IntrospectionException, which the
      // catch below turns into an Error.
      java.beans.PropertyDescriptor description =
          new java.beans.PropertyDescriptor("description", beanClass);
      java.beans.PropertyDescriptor serverName =
          new java.beans.PropertyDescriptor("serverName", beanClass);
      java.beans.PropertyDescriptor portNumber =
          new java.beans.PropertyDescriptor("portNumber", beanClass);
      java.beans.PropertyDescriptor databaseName =
          new java.beans.PropertyDescriptor("databaseName", beanClass);
      java.beans.PropertyDescriptor user =
          new java.beans.PropertyDescriptor("user", beanClass);
      java.beans.PropertyDescriptor password =
          new java.beans.PropertyDescriptor("password", beanClass);
      java.beans.PropertyDescriptor protocol =
          new java.beans.PropertyDescriptor("protocol", beanClass);
      java.beans.PropertyDescriptor networkProtocol =
          new java.beans.PropertyDescriptor("networkProtocol", beanClass);
      java.beans.PropertyDescriptor service =
          new java.beans.PropertyDescriptor("service", beanClass);

      description.setShortDescription("Description of the "
                                      + getTypeName());

      serverName.setShortDescription("Host name of Selnerio SQL server");
      serverName.setDisplayName("host name");

      portNumber.setShortDescription("Port number that the server listens to");
      portNumber.setDisplayName("port number");

      databaseName.setShortDescription("Name of the database");
      databaseName.setDisplayName("database name");
      // databaseName and user are flagged preferred, marking them as important for tools to show;
      // protocol is hidden below while networkProtocol, with the same description, stays visible.
      databaseName.setPreferred(true);

      user.setShortDescription("Selnerio SQL database user name");
      user.setPreferred(true);

      password.setShortDescription("Selnerio SQL database password");
      password.setDisplayName("password");

      protocol.setShortDescription("Protocol to use when connecting via mimcomm JNI library");
      protocol.setHidden(true);

      networkProtocol.setShortDescription("Protocol to use when connecting via mimcomm JNI library");

      service.setShortDescription("Service to connect to. Overrides the port number field.");

      java.beans.PropertyDescriptor[] descriptors = new java.beans.
          PropertyDescriptor[] {description, serverName,
                           portNumber, databaseName, user, password, protocol, networkProtocol, service};

      return descriptors;
    }
    catch (java.beans.IntrospectionException ex) {
      // A failed introspection is reported as an Error, so no partial descriptor array is ever
      // returned.
      throw new Error(ex.toString());
    }
  }

  private static Class beanClass = null;
  static Class class$(String className) {
    try {
      return Class.forName(className);
    }
    catch (ClassNotFoundException ex) {
      // initCause keeps the ClassNotFoundException as the cause, since NoClassDefFoundError has no
      // constructor taking one; the cast is needed because initCause returns Throwable.
      throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(ex);
    }
  }

}
