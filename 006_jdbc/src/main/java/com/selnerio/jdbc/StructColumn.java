/*
 * Structured column made of attribute Column objects stored in attrs, which must be filled before
 * use. getObject reads every attribute and builds a Struct. It collects each attribute's failure
 * into one chained exception. The column also acts as the WarningSink for its attributes.
 * attr_index, the attribute currently being read, is shared between the read loop and addWarning,
 * so forwarded warnings are prefixed with that attribute's name. Length and precision are sums
 * over the attributes.
 */
package com.selnerio.jdbc;

import java.sql.SQLException;
import java.sql.SQLWarning;

/**
 * Column holding a structured (UDT) value made up of attribute columns.
 */
final class StructColumn extends Column implements WarningSink {

  /** The columns inside the UDT */
  Column[] attrs;
  private int attroffset;
  private int attr_index;

  StructColumn(IntMap buf, int pos, int base, 
               int offs, boolean nullable, int length, int no_attrs) {
    super(buf, pos, base, offs, nullable, length);
    attrs = new Column[no_attrs];
  }

  /**
   * One unit plus each attribute's length; for example, attributes of 4 and 10 give 15.
   */
  final int getDataLength() {
    int ret = 1;
    for(int i=0;i<attrs.length;i++){
      ret+=attrs[i].getDataLength();
    }
    return ret;
  }

  final int getPrecision() throws SQLException{
    int precision = 0;
    for(int i=0;i<attrs.length;i++){
      precision+=attrs[i].getPrecision();
    }
    return precision;
  }

  final int getJdbcType() {
    return java.sql.Types.STRUCT;
  }

  final String getTypeName() {
    return "STRUCT";
  }

  final String getJavaClassName(){
    return "java.sql.Struct";
  }


  final Object getObject(StatementContext sc,ValueAccessor das) throws SQLException{
    Object[] vals = new Object[attrs.length];

    SQLException ret_e = null;

    // A null struct returns null before any attribute is read.
    if (das.isNull(this,dataOutOffset)) {
      return null;
    }

    // The field attr_index serves as the loop counter so that addWarning knows which attribute
    // raised a warning.
    for(attr_index=0;attr_index<attrs.length;attr_index++){      
      try{
        vals[attr_index] = attrs[attr_index].getObject(sc,das);
      }catch(SQLException e){
        SQLException tmp = new SQLException("On attribute "+
                                            attrs[attr_index].name+
                                            ": "+e.getMessage(),
                                            e.getSQLState(),
                                            e.getErrorCode());
        // The first failure becomes the exception that is thrown, and later ones are chained onto
        // it, so every failing attribute is reported.
        if(ret_e == null)
          ret_e = tmp;
        else
          ret_e.setNextException(tmp);
      }
    }

    if (ret_e != null) {
      throw ret_e;
    }

    return new com.selnerio.jdbc.Struct(null,vals);
  }

  /**
   * Attributes report to this column, which forwards to the outer sink with the attribute name
   * added.
   */
  final void setWarningSink(WarningSink ws){
    warningSink = ws;
    for(int i=0;i<attrs.length;i++)
      attrs[i].setWarningSink(this);
  }


  final int writeTo(IntMap buf, int pos){
    pos = super.writeTo(buf,pos);
    buf.setInt(pos++,73730);
    buf.setInt(pos++,0);
    return pos;
  }

  /**
   * Reserves two ints after the base description for the start and end of the struct's type name.
   */
  final int readFrom(IntMap buf, int pos) {
    pos = super.readFrom(buf,pos);    
    attroffset = pos;    
    pos += 2;        
    return pos;
  }
  
  /**
   * Reads the type name from the attroffset pair, whether or not a domain is set.
   */
  final String getDeclaredTypeName() {
    if (declaredTypeName == null) {
      int len = buffer.getInt(attroffset);
      int end = buffer.getInt(attroffset + 1);
      
      int index = buffer.getInt(2);

      // Set the read position
      buffer.setIntPos(index+1, len);
      
      declaredTypeName = 
          buffer.readStrLatin1orNcharBytes(end-len);
    }
    
    return declaredTypeName;
  }

  /**
   * Valid only while getObject is looping, since the prefix comes from attrs[attr_index].
   */
  public final void addWarning(SQLWarning warning)
  {
    SQLWarning warn = new SQLWarning("On attribute " +
                                   attrs[attr_index].name+ ": " +
                                   warning.getMessage(),
                                   warning.getSQLState(),
                                   warning.getErrorCode());
    warningSink.addWarning(warn);
  }
  
  /** Ignored for attribute columns. */
  public final void setWasNull(boolean anything) {
  }
}
