/*
 * Holds a list of space rows for one requirement, each a four-element Vector of type, name, number
 * and count. readObject also accepts streams carrying a requiredSpaces table mapping type to
 * count, converting each entry into such a row. toString renders the rows as one line for display.
 */
package com.renlerex.constraints.construction;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.io.Serializable;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

class SpaceGroupRequirement implements Serializable
{
  static final long serialVersionUID = -8049083570812983263L;
  private Vector spaces = new Vector();
  SpaceGroupRequirement()
  {
  // empty
  }

  SpaceGroupRequirement(Vector spaces)
  {
    this.spaces = spaces;
  }

  protected Vector getSpaces()
  {
    return spaces;
  }

  /**
   * When a stream carries both fields, spaces is read second and replaces the converted rows. A
   * missing or null list ends up as an empty vector.
   */
  private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException
  {
    ObjectInputStream.GetField fields = in.readFields();

    ObjectStreamClass objectStreamClass = fields.getObjectStreamClass();
    if (objectStreamClass.getField("requiredSpaces") != null)
    {
      Hashtable spaceTypes = (Hashtable) fields.get("requiredSpaces", null);
      if (spaceTypes != null)
      {
        spaces = new Vector(spaceTypes.size());
        Enumeration types = spaceTypes.keys();
        while (types.hasMoreElements())
        {
          String type = (String) types.nextElement();
          Integer count = (Integer) spaceTypes.get(type);
          Vector singleSpace = new Vector(4);
          singleSpace.add(0, type);
          // Converted entries reuse the type as the name and get an empty number.
          singleSpace.add(1, type);
          singleSpace.add(2, "");
          singleSpace.add(3, count);
          spaces.add(singleSpace);
        }
      }
    }
    if (objectStreamClass.getField("spaces") != null)
    {
      spaces = (Vector) fields.get("spaces", null);
    }

    if (spaces == null)
    {
      spaces = new Vector();
    }
  }


  /**
   * Rows are joined by " - ". A blank type shows only the name, and a non-blank name follows the
   * type after a comma; the number is never shown. For example, ("Office", "A", "", 2) gives
   * "Office, A(2)", and an empty list gives "-".
   */
  public String toString()
  {
    String result = "";
    Enumeration e = spaces.elements();
    while (e.hasMoreElements())
    {
      if (result.length() > 0)
        result += " - ";

      Vector curSpace = (Vector) e.nextElement();
      String type = (String) curSpace.get(0);
      String name = (String) curSpace.get(1);
      int count = ((Integer) curSpace.get(3)).intValue();
      result += type;

      if(type.trim().length()==0)
      {
        result += name;
      }
      else if(name.trim().length()>0)
      {
        result += ", " + name;
      }
        result += "(" + count + ")";
    }
    if (result.length() == 0)
      return "-";
    else
      return result;
  }
}
