/*
 * Reuses the parent's descriptors and icons for the pooled data source class and name; its static
 * class cache is separate from the parent's.
 */
package com.selnerio.jdbc;

public class SelnerioConnectionPoolDataSourceBeanInfo extends SelnerioDataSourceBeanInfo {

    static Class connectionPoolDataSourceClass = null; // to avoid overhead of classforname

    protected Class getBeanClass() {
        return (connectionPoolDataSourceClass != null) ? connectionPoolDataSourceClass :
            (connectionPoolDataSourceClass = classForName("com.selnerio.jdbc.SelnerioConnectionPoolDataSource"));
    }

    protected String getBeanName() {
        return "ConnectionPoolDataSource";
    }

}
