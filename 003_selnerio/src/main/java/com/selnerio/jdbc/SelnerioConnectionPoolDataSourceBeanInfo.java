/*
 * Reuses the parent bean-info logic for the pooled data source, supplying only its bean class and
 * interface name.
 */
package com.selnerio.jdbc;

// Selnerio SQL bean information class for the ConnectionPoolDataSource.

public class SelnerioConnectionPoolDataSourceBeanInfo extends SelnerioDataSourceBeanInfo {

    static Class connectionPoolDataSourceClass;

    protected Class getBeanClass(){
        // The class is looked up by name on first use and then cached in the static field.
        return connectionPoolDataSourceClass == null ?
        connectionPoolDataSourceClass = classForName("com.selnerio.jdbc.SelnerioConnectionPoolDataSource") : connectionPoolDataSourceClass;
    }
    protected String getInterface() { return "ConnectionPoolDataSource"; }

    /**
     * A missing class becomes an unchecked NoClassDefFoundError.
     */
    static Class classForName(String className){
        try { return Class.forName(className);}
        catch (ClassNotFoundException e) { throw new NoClassDefFoundError(e.getMessage()); }
    }
}
