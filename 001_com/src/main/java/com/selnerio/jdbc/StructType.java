/*
 * Maps a structured column type, whose attributes are themselves ColumnInfo entries, between
 * stored data and Java objects. Reads resolve the type name first, then either fill a
 * caller-registered SQLData class through AttributeInput or gather every attribute value into a
 * Struct. Writes accept a Struct, whose type id and attribute count must match, or an SQLData
 * object written through StructWriter. Attribute failures are gathered into one exception chain,
 * and currentAttribute lets this object, acting as each attribute's warning sink, prefix warnings
 * with the attribute and type name. Resolved type names are cached in the owner's StructRegistry,
 * both by id and by lowercased name.
 */
package com.selnerio.jdbc;

import java.sql.Types;
import java.util.Map;

class StructType extends ColumnInfo implements WasNullSetter
{
/**
 * Component descriptions in attribute order; the length is fixed by attributeNumber and bounds
 * every loop below.
 */
ColumnInfo[] attributes;

StructType (IntMap map, int offset,
            int domainOutOffset, int domainInOffset,
            int sessionId, boolean nullable, int inOffset,
            int base, int attributeNumber, 
            ResultSetMetaData meta)
   {
   super(map, offset, domainOutOffset, domainInOffset, sessionId, nullable, inOffset);
   // These preconditions are checked only when assertions are enabled; typeId is later asserted
   // nonzero when the descriptor is written.
   assert map != null && offset > 0 && domainOutOffset >= 0 && sessionId >= 0 && inOffset > 0
      && base > 0 && attributeNumber > 0 && meta != null;

   attributes = new ColumnInfo[attributeNumber];
   metaData = meta;
   typeId = base;
   }

/**
 * Numeric type id; it keys the registry and must equal the id of any Struct passed to setObject.
 */
private int typeId;
/**
 * Map positions recorded by readDescriptor; getTypeName reads the begin/end entries of the type
 * and schema names from them.
 */
private int nameOffset;
private int schemaOffset;
int currentAttribute; // index of the attribute currently being read or written, used in error and warning messages
private ResultSetMetaData metaData;

/**
 * Tries the registry cache by typeId first and falls back to loading metadata; domainName can
 * still be null afterwards, which getTypeName handles by decoding the name itself.
 */
private void ensureName() 
   throws java.sql.SQLException
   {
   if (domainName == null)
      {
      StructRegistry s = metaData.owner.structRegistry;
      Integer key = new Integer(typeId);
      domainName = (String) s.byId.get(key);     
      }
   if (domainName ==  null)
      metaData.loadMetaData();
   }

final int getDataLength() 
   {
   // The total is one more than the sum of the attribute lengths, so attributes of lengths 4 and 8
   // give 13.
   int length = 1;
   for (int j=0;j<attributes.length;j++)
      length += attributes[j].getDataLength();
   return length;
   }

final int getDisplaySize() 
   throws java.sql.SQLException 
   {
   // Unlike getDataLength, this adds nothing beyond the attributes' own display sizes.
   int x=0;
   for (int j=0;j<attributes.length;j++)
      x += attributes[j].getDisplaySize();
   return x;
   }

final int getJdbcType() 
   { 
   return Types.STRUCT; 
   }

final String getJavaClassName()  
   throws java.sql.SQLException 
   { 
   return "java.sql.Struct"; 
   }

final Object getObject(Session ses, ColumnCodec codec) 
   throws java.sql.SQLException 
   {
   // The name must be resolved first because the type map is keyed by getTypeName().
   ensureName();
   if (codec.connection.typeMap != null && codec.connection.typeMap.containsKey(getTypeName()))
      {
      return readMappedObject(codec, codec.connection.typeMap);
      }
   else
      {
      return readStruct(ses, codec);
      }
   }

/**
 * If checkNull reports a null value, null is returned without reading any attribute; otherwise
 * every attribute is tried even after a failure, so all attribute errors are reported together.
 */
private Object readStruct(Session ses, ColumnCodec codec)
   throws java.sql.SQLException
   {
   Object[] values = new Object[attributes.length];
   java.sql.SQLException chain=null;
   if (!codec.checkNull(this, dataOutOffset))
      {
      for (currentAttribute=0;currentAttribute<attributes.length;currentAttribute++)
         {
         try
            {
            values[currentAttribute] = attributes[currentAttribute].getObject(ses, codec);
            }
         catch (SQLException s)
            {
            // Rewraps the error with the attribute name while keeping its SQL state, error code,
            // position and length.
            java.sql.SQLException t =
               new SQLException("On attribute "+attributes[currentAttribute].getName2()+": "+
                                s.getMessage(),
                                s.getSQLState(),
                                s.getErrorCode(),
                                s.getErrorPosition(),
                                s.getErrorLength());
            if (chain == null)
               {
               chain = t;
               }
            else
               {
               // java.sql.SQLException.setNextException appends to the end of the chain, so errors
               // stay in attribute order.
               chain.setNextException(t);
               }
            continue;
            }
         }
      if (chain != null)
         {
         throw chain;
         } 
      else
         {
         return new Struct(domainName, values, this, metaData.owner, typeId);
         }
      }
   else
      return null;
   }


/**
 * Same as getObject but uses the caller's map; a null map always yields a Struct.
 */
final Object getObjectWithMap(Session ses, ColumnCodec codec,
      	Map map)
   	throws java.sql.SQLException 
   {
   ensureName();
   if (map != null && map.containsKey (getTypeName()))
      {
      return readMappedObject(codec,map);
      }
   else
      {
      return readStruct(ses,codec);
      }
   }


/**
 * The map entry must be a Class with an accessible no-argument constructor whose instance
 * implements SQLData; each failure is reported as error -22098 naming the type.
 */
private Object readMappedObject(ColumnCodec codec, Map map)
   throws java.sql.SQLException
   {
   Object o = map.get(getTypeName());
   if (o == null)
      throw wrapError (false, Util.sqlException (-22098,
			getTypeName(), "mapped class object was a null object"));
   if (!(o instanceof Class))
      throw wrapError (false, Util.sqlException(-22098,
			getTypeName(), "mapped target was not a java.lang.Class object"));
   Class cl = (Class) o;

   Object impl = null;
   try
      {
      impl = cl.newInstance();
      }
   catch (Exception e)
      {
      throw wrapError (false, Util.sqlException(-22098,
			getTypeName(), e.getMessage()));
      }

 
   if (impl instanceof java.sql.SQLData)
      {
      java.sql.SQLData sqlData = (java.sql.SQLData) impl;
      // AttributeInput hands readSQL the attribute values in turn, with the same map applied to
      // nested types.
      sqlData.readSQL (new AttributeInput (this, codec, map), getTypeName());
     	return impl;
      }
   
   throw wrapError (false, Util.sqlException (-22098, getTypeName(), 
                "the created object does not implement the java.sql.SQLData interface"));
   }


final void setObject(Session ses, ColumnCodec codec, Object obj)
   throws java.sql.SQLException
   {
   java.sql.SQLException chain=null;
   if (obj instanceof java.sql.Struct)
      {
      java.sql.Struct struct = (java.sql.Struct) obj;
      String sqlTypeName = struct.getSQLTypeName();
      int objTypeId=0;
      // Only this driver's Struct from the same connection supplies an id directly; any other
      // Struct is identified by name.
      if (obj instanceof Struct)
         {
         Struct s = (Struct) obj;
         if (s.connection == codec.connection)
            objTypeId = s.flags;
         } 
      else
         {
         // Foreign Struct names are normalized with the connection's encoding before the registry
         // lookup.
         sqlTypeName = Util.normalizeTypeName(metaData.owner.getEncoding(), sqlTypeName);
         }
      if (objTypeId == 0) // must use name registry
         {
         StructRegistry s = metaData.owner.structRegistry;
         // byName keys are stored lowercased by getTypeName, so the lookup lowercases too; an
         // unknown name leaves objTypeId at 0, which cannot equal a valid typeId.
         String lc = sqlTypeName.toLowerCase();
         Integer i = (Integer) s.byName.get(lc);
         if (i != null)
            objTypeId = i.intValue();
         }

      if (objTypeId != typeId)
         {
         // Resolving the name first lets the error message show this type's name.
         ensureName();
         throw wrapError (Util.sqlException (-22095, struct.getSQLTypeName(), getTypeName()));
         }
            
      Object[] values = struct.getAttributes();
      // The attribute count must match exactly, since values are assigned by position.
      if (attributes.length != values.length)
         {
         ensureName();
         throw wrapError (Util.sqlException(-22096, getTypeName()));
         }

      // Uses the same collect-then-throw chaining as readStruct, with the type name added to each
      // message.
      for (currentAttribute=0;currentAttribute<attributes.length;currentAttribute++)
         {
         try
            {
            attributes[currentAttribute].setObject(ses, codec, values[currentAttribute]);
            }
         catch (SQLException s)
            {
            java.sql.SQLException t =
               new SQLException("On attribute "+attributes[currentAttribute].getName2()+" of type "+getTypeName()+": "+
                                s.getMessage(),
                                s.getSQLState(),
                                s.getErrorCode(),
                                s.getErrorPosition(),
                                s.getErrorLength());
            if (chain == null)
               {
               chain = t;
               }
            else
               {
               chain.setNextException(t);
               }
            continue;
            }
         }

      if (chain != null)
         {
         throw chain;
         }
      else
         {
         return;
         }
      }
   else if (obj instanceof java.sql.SQLData)
      {
      java.sql.SQLData product = (java.sql.SQLData) obj;
      // No attribute index is tracked while writeSQL runs, so warnings name only the type.
      currentAttribute = attributes.length;
      // StructWriter writes into the attributes in the order writeSQL calls its write methods.
      product.writeSQL ((java.sql.SQLOutput)(new StructWriter(attributes,codec)));
      }
   else
      {
      throw wrapError (Util.sqlException(-22095, 
							obj.getClass().getName(), getTypeName()));
      }
   }


/**
 * This object becomes every attribute's warning sink, so attribute warnings are prefixed here and
 * then forwarded to w.
 */
final void setWarnings(WasNullSetter w)
   {
   warnings = w;
   for (int j=0;j<attributes.length;j++)
      {
      attributes[j].setWarnings(this); // pass the struct as a WasNullSetter to each attribute
      }
   }


/**
 * After the base fields, writes the fixed value 73739, then typeId, then each attribute's
 * descriptor in turn; returns the next free position.
 */
final int writeDescriptor(IntMap map, int pos)
   {
   pos = super.writeDescriptor(map, pos);
   map.setInt(pos++,73739);
   assert typeId != 0;
   map.setInt(pos++,typeId);
   for (int j=0;j<attributes.length;j++)
      {
      pos = attributes[j].writeDescriptor(map, pos);
      }
   return pos;
   }


final int readDescriptor(IntMap map, int pos)
   {
   // Unlike writeDescriptor, two consecutive slots are taken here, for the name and the schema,
   // before the attribute descriptors.
   pos = super.readDescriptor(map,pos);
   nameOffset = pos++;
   schemaOffset = pos++;
   for (int j=0;j<attributes.length;j++)
      {
      pos = attributes[j].readDescriptor(map, pos);
      }
   return pos;
   }


/**
 * If neither the registry nor loaded metadata supplies a name, decodes it from the map: the entry
 * at index 2 gives the string data base, and each string's length is end minus begin, so begin 10
 * and end 14 read 4 characters.
 */
final String getTypeName() 
   throws java.sql.SQLException
   {
   ensureName();
   if (domainName == null)
      {
      int base = intMapRef.getInt(2);     // base position of the string data
      int x0; 
      int x1 = intMapRef.getInt(nameOffset);        // fetch begin/end of name attribute
      int x2 = intMapRef.getInt(nameOffset+1); 

      assert x2 >= x1;

      intMapRef.setIntPos(base+1,x1);
      String name = intMapRef.readStrLatin1orNcharBytes(x2-x1); // fetch actual name.
      x0 = intMapRef.getInt(schemaOffset); // repeat for schema name attribute
      x1 = intMapRef.getInt(schemaOffset+1);
      assert x1 >= x0;

      intMapRef.setIntPos(base+1,x0);
      String schema = intMapRef.readStrLatin1orNcharBytes(x1-x0);
      domainName = Util.joinNames(name, schema);

      // insert into registry
      StructRegistry s = metaData.owner.structRegistry;
      Integer key = new Integer(typeId);
      String value = domainName;
      s.byId.put(key, value);
      // Registering under both keys lets ensureName find the name by id and setObject find the id
      // by name.
      s.byName.put(value.toLowerCase(), key);
      }
   return domainName;
   }


/**
 * While a loop is running the prefix names the current attribute; once currentAttribute reaches
 * attributes.length, as after the loops or during writeSQL, it reads On struct.
 */
public void addWarning(java.sql.SQLWarning warning)
   {
   java.sql.SQLWarning z;
   String prefix = currentAttribute < attributes.length
      ? "On attribute "+attributes[currentAttribute].getName2() : "On struct";
   try
      {
      // if the type name cannot be fetched, it is left out of the message
      z = new java.sql.SQLWarning(prefix+" of type "+getTypeName()+
                                  ": "+warning.getMessage(), warning.getSQLState(), warning.getErrorCode());
      }
   catch (java.sql.SQLException s)
      {
      // Same warning without the type name, used when the name lookup itself fails.
      z = new java.sql.SQLWarning(prefix+
                                  ": "+warning.getMessage(), warning.getSQLState(), warning.getErrorCode());
      }
   warnings.addWarning(z);
   }

public void clearWarnings()
   throws java.sql.SQLException
   {
   // Warnings are kept by the sink given to setWarnings, so this must be called after setWarnings.
   warnings.clearWarnings();
   }

public java.sql.SQLWarning getWarnings()
   throws java.sql.SQLException
   {
   return warnings.getWarnings();
   }

public void setWasNull(boolean b)
   {
   // dummy to satisfy the interface
   }
 }
