package com.selnerio.jdbc;

public class SelnerioXADataSourceBeanInfo extends SelnerioDataSourceBeanInfo {
    /* Setting this controls what class this class is
     * going to receive data from, otherwise, it is the
     * SelnerioDataSource data that will be returned
     * */
    static Class xaDataSourceClass;
    
    /**
     * The first call loads the class and caches it in the static field; later calls reuse it.
     */
    protected Class getBeanClass (){
        
        if (xaDataSourceClass == null) {
            xaDataSourceClass = loadClass("com.selnerio.jdbc.SelnerioXADataSource");
        }
        return xaDataSourceClass;
    }

    protected String getBeanName (){
        return "XADataSource";
    }

    /**
     * Turns the checked ClassNotFoundException into an Error, so callers need not declare it.
     */
    static Class loadClass(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
}
