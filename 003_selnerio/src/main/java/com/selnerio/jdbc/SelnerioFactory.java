package com.selnerio.jdbc;

import javax.naming.Reference;

/**
 * Factory class to load dataSources instances. Returns a dataSource instance
 * if it was started by JNDI. Currently reads DataSource, ConnectionPoolDataSource
 * and XADataSource instances. Other case returns nulls
 * */
public class SelnerioFactory implements javax.naming.spi.ObjectFactory {
    
    /**
     * Reads the input parameter and restores datasources instances using the properties
     */
    public Object getObjectInstance(Object obj,
                                    javax.naming.Name name,
                                    javax.naming.Context nameCtx,
                                    java.util.Hashtable environment) throws Exception{

        // obj must be a javax.naming.Reference; any other object fails this cast with
        // ClassCastException instead of returning null.
        Reference object = (Reference)obj;
        String className = object.getClassName();

        SelnerioDataSource result = null;

        // Class names are matched exactly. Any other name leaves result null, and null is returned
        // without reading any property.
        if (className.equals("com.selnerio.jdbc.SelnerioDataSource")) {
            result = new SelnerioDataSource();
        } else if (className.equals("com.selnerio.jdbc.SelnerioConnectionPoolDataSource")) {
            result = new SelnerioConnectionPoolDataSource();
        } else if (className.equals("com.selnerio.jdbc.SelnerioXADataSource")) {
            result = new SelnerioXADataSource();
        }
        
        if (result != null) {
            // All six properties must be present in the Reference. A missing one makes get()
            // return null, and getContent() then throws NullPointerException.
            result.setDescription((String)object.get("description").getContent());

            result.setServerName((String)object.get("serverName").getContent());

            // The port is stored as text. Non-numeric text throws NumberFormatException.
            result.setPortNumber(Integer.parseInt((String)object.get("portNumber").getContent()));

            result.setDatabaseName((String)object.get("databaseName").getContent());

            result.setUser((String)object.get("user").getContent());

            result.setPassword((String)object.get("password").getContent());
        }
        return result;
    };   
}
