/*
 * Two tables map ids to names and lowercased names to ids, and register keeps them in step.
 */
package com.selnerio.jdbc;

import java.util.Hashtable;

/** Mapping between names and IDs; names are matched ignoring case.
 **/
final class
NameRegistry
{
    NameRegistry(Connection accessor) { } 

    private Hashtable idToName = new Hashtable();
    private Hashtable nameToId = new Hashtable();

    final String getName(int id) {
	return(String)idToName.get(new Integer(id));
    }
    
    /**
     * An unknown name returns 0, the same result as a name registered with id 0.
     */
    final int getId(String name) {
	Integer id;
	if ((id = (Integer)nameToId.get(name.toLowerCase())) != null) 
	    return(id.intValue());
	else 
	    return(0);
    }
    
    final void register(int id, String name) {
	Integer idObject = new Integer(id);
	this.idToName.put(idObject, name);
	this.nameToId.put(name.toLowerCase(), idObject);
    }
}
