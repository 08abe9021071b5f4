/*
 * Wraps a DataObject so it can act as a map or group key, deriving hashCode and equals from chosen
 * attributes read through dto.xml().getDataAttr. The attributes are either the columns of a
 * KeyDefinition (the table's primary key by default) or an explicit name list; keyDef wins
 * whenever it is set. The constructors check values through assureNotNull, while the static
 * newInstance factories skip that check and return null when no key can be formed. UpdateValue
 * entries are replaced by their getOrgVal value before hashing or comparing.
 */
package com.evtator.support.model;

import com.evtator.support.model.SchemaDefinition.ColumnDefinition;
import com.evtator.support.model.SchemaDefinition.KeyDefinition;
import com.evtator.support.util.TypeConversion;
import com.evtator.support.xml.DXml.UpdateValue;

import java.io.Serializable;

/**
 * Wrapper over DataObject that allows to use it as key for maps, groups, etc.
 */
public class DataObjectKey<T extends DataObject<T>> implements Serializable
{
  /**
   * Values are read from this object on every call and not copied, so changing its key attributes
   * changes this key's hash and equality.
   */
  protected T dto;
  /**
   * When non-null, this chooses the key columns in every method and attrNames is ignored.
   */
  protected KeyDefinition keyDef;
  /**
   * Used only when keyDef is null, so it must then be non-null or the loops fail.
   */
  protected String[] attrNames;


  /**
   * Leaves every field null; the factories and cloneKey fill them directly, without assureNotNull.
   */
  protected DataObjectKey()
  {

  }

  /**
   * Takes the table's primary key; a required key column with a null value makes assureNotNull
   * throw IllegalStateException.
   */
  public DataObjectKey(T dto)
  {
    this.dto = dto;
    this.keyDef = dto.getQTable().tableDef.getPrimaryKey();

    assureNotNull();
  }

  public DataObjectKey(T dto, KeyDefinition keyDef)
  {
    this.dto = dto;
    this.keyDef = keyDef;

    assureNotNull();
  }
  
  /**
   * keyDef stays null here, so every listed attribute must have a value or assureNotNull throws.
   */
  public DataObjectKey(T dto, String[] attrNames)
  {
    this.dto = dto;
    this.attrNames = attrNames;
    
    assureNotNull();
  }
  
  /**
   * The deep copy means the clone no longer follows later changes to the original object; keyDef
   * and the attrNames array are shared.
   */
  @Deprecated
  public DataObjectKey<T> cloneKey()
  {
    DataObjectKey<T> cloned = new DataObjectKey<T>();
    cloned.dto = dto.cloneDeep();
    cloned.keyDef = this.keyDef;
    cloned.attrNames = this.attrNames;
    return cloned;
  }

  /**
   * Unlike the constructors, this returns null when the table or its primary key is missing, and
   * it performs no null-value check.
   */
  public static <T extends DataObject<T>> DataObjectKey<T> newInstance(T dto)
  {
    QTable qTable = dto.getQTable();
    if (qTable == null || qTable.tableDef == null) return null;
    KeyDefinition keyDef = qTable.tableDef.getPrimaryKey();
    if (keyDef == null) return null;

    DataObjectKey<T> key = new DataObjectKey<T>();
    key.dto = dto;
    key.keyDef = keyDef;

    return key;
  }

  public static <T extends DataObject<T>> DataObjectKey<T> newInstance(T dto, KeyDefinition keyDef)
  {
    if (keyDef == null) return null;

    DataObjectKey<T> key = new DataObjectKey<T>();
    key.dto = dto;
    key.keyDef = keyDef;

    return key;
  }
  
  /**
   * A null or empty name list yields null rather than a key with no attributes.
   */
  public static <T extends DataObject<T>> DataObjectKey<T> newInstance(T dto, String[] attrNames)
  {
    if (attrNames == null || attrNames.length == 0) return null;
    
    DataObjectKey<T> key = new DataObjectKey<T>();
    key.dto = dto;
    key.attrNames = attrNames;
    return key;
  }


  /**
   * With a KeyDefinition, only columns marked not-null must have a value; with attribute names,
   * every one must. The exception names the first offending attribute and the object's xml.
   */
  public void assureNotNull()
  {
    if (keyDef != null) 
    {
      for (ColumnDefinition columnDef : keyDef.getColumns())
      {
        Object value = dto.xml().getDataAttr(columnDef.getAttrName());
        if ((value == null) && (columnDef.isNotNull()))
        {
          throw new IllegalStateException("null value in key column: " + columnDef.getAttrName() + " - dto: " + dto.xml());
        }
      }
    }
    else
    {
      for (String attrName : attrNames)
      {
        Object value = dto.xml().getDataAttr(attrName);
        if (value == null)
        {
          throw new IllegalStateException("null value in key column: " + attrName + " - dto: " + dto.xml());
        }
      }
    }
  }
  
  /**
   * Returns true if any key attribute has a null value. 
   */
  public boolean hasNullValue()
  {
    // Unlike assureNotNull, this also reports nulls in columns not marked not-null.
    if (keyDef != null) 
    {
      for (ColumnDefinition columnDef : keyDef.getColumns())
      {
        Object value = dto.xml().getDataAttr(columnDef.getAttrName());
        if (value == null) return true;
      }
    }
    else
    {
      for (String attrName : attrNames)
      {
        Object value = dto.xml().getDataAttr(attrName);
        if (value == null) return true;
      }
    }
    return false; 
  }

  @Override
  public int hashCode()
  {
    // Each non-null value adds its string hash as h = 31*h + hash; for values "7" and "A" that
    // gives 55, then 31*55+65 = 1770. Null values leave h unchanged.
    int h = 0;
    if (keyDef != null)
    {
      for (ColumnDefinition columnDef : keyDef.getColumns())
      {
        Object value = dto.xml().getDataAttr(columnDef.getAttrName());
        // Unwrapping here must match equals, or equal keys could hash differently.
        if (value instanceof UpdateValue)
        {
          value = ((UpdateValue)value).getOrgVal();
        }
        if (value != null) h = 31 * h + value.toString().hashCode();
      }
    }
    else
    {
      for (String attrName : attrNames)
      {
        Object value = dto.xml().getDataAttr(attrName);
        if (value instanceof UpdateValue)
        {
          value = ((UpdateValue)value).getOrgVal();
        }
        if (value != null) h = 31 * h + value.toString().hashCode();
      }      
    }
    return h;
  }

  @Override
  public boolean equals(Object obj)
  {
    // Only the base classes must match; the columns compared are this key's, and the other key's
    // keyDef or attrNames are not consulted.
    if (! (obj instanceof DataObjectKey)) return false;

    DataObjectKey<?> objKey = (DataObjectKey<?>) obj;
    if (dto.getBaseClass() != objKey.dto.getBaseClass()) return false;
    if (keyDef != null)
    {
      for (ColumnDefinition columnDef : keyDef.getColumns())
      {
        Object value1 = dto.xml().getDataAttr(columnDef.getAttrName());
        Object value2 = objKey.dto.xml().getDataAttr(columnDef.getAttrName());
        if (value1 instanceof UpdateValue)
        {
          value1 = ((UpdateValue)value1).getOrgVal();
        }
        if (value2 instanceof UpdateValue)
        {
          value2 = ((UpdateValue)value2).getOrgVal();
        }
        // The first pair that TypeConversion.equals rejects ends the comparison with false.
        if (! TypeConversion.equals(value1, value2)) return false;
      }
    }
    else
    {
      for (String attrName : attrNames)
      {
        Object value1 = dto.xml().getDataAttr(attrName);
        Object value2 = objKey.dto.xml().getDataAttr(attrName);
        if (value1 instanceof UpdateValue)
        {
          value1 = ((UpdateValue)value1).getOrgVal();
        }
        if (value2 instanceof UpdateValue)
        {
          value2 = ((UpdateValue)value2).getOrgVal();
        }
        if (! TypeConversion.equals(value1, value2)) return false;
      }
    }
    return true;
  }

  public T get()
  {
    return dto;
  }

  public KeyDefinition getKeyDefinition()
  {
    return keyDef;
  }

  @Override
  public String toString()
  {
    // Produces node name, key name when keyDef is set, then name=value pairs, e.g. "item.PK[id=5,
    // code=null]".
    StringBuilder sb = new StringBuilder();

    sb.append(dto.xml().getNodeName());
    sb.append(".");
    if (keyDef != null) sb.append(keyDef.getName());
    sb.append("[");
    // Ensures ", " is written only between pairs, not before the first one.
    boolean isFirst = true;
    if (keyDef != null)
    {
      for (ColumnDefinition columnDef : keyDef.getColumns())
      {
        if (! isFirst) sb.append(", ");
        isFirst = false;

        sb.append(columnDef.getAttrName());
        sb.append("=");
        String value = dto.xml().getAttr(columnDef.getAttrName());
        if (value == null) value = "null";
        sb.append(value);
      }
    }
    else
    {
      for (String attrName : attrNames)
      {
        if (! isFirst) sb.append(", ");
        isFirst = false;

        sb.append(attrName);
        sb.append("=");
        String value = dto.xml().getAttr(attrName);
        if (value == null) value = "null";
        sb.append(value);
      }
    }

    sb.append("]");
    return sb.toString();
  }
}
