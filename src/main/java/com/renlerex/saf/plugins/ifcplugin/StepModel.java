package com.renlerex.saf.plugins.ifcplugin;

import com.renlerex.ifc.ifc.STRING;
import com.renlerex.ifc.ifc.SuperRoot;
import com.renlerex.sae.TaskProgressMonitor;
import com.renlerex.sae.res.SaeRes;

import java.awt.Component;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

/**
 *  Representation of a SPF-model.
 *
 */
public class StepModel
{
    protected         String modelName;
    protected final   Hashtable idToInstance   = new Hashtable( 20001 );
    protected final   Map headerEntities = new HashMap();

    public String getName() {
        return this.modelName;
    }
    public void setName( String modelName_ ) {
        this.modelName = modelName_;
    }

    public Map getHeaderEntities()
    {
	return headerEntities;
    }

    public Hashtable getIdToInstances()
    {
        return idToInstance;
    }

    /**
     * The type and id arguments are not used; only the instance's own unique ID decides the key.
     */
    public void addInstance( String type_, Object instance, String sId ) {
      addInstance( instance );
    }

    public void addInstance( Object instance ) {
        // In this class getUniqueID always returns null, so nothing is stored unless a subclass
        // overrides it.
        String id = getUniqueID( instance );

        // Ignore instances without GUID.
        if ( id == null )
        {
            return;
        }

        // Check if the guid already exists. This is to prevent the overwriting
        // of the earlier instance with the later instance in the hash map.
        SuperRoot mapped = (SuperRoot) this.idToInstance.get( id );
        // Adding the same instance twice changes nothing. Stored values are cast to SuperRoot, so
        // other types fail here on a collision.
        if (mapped == null) {
            this.idToInstance.put( id, instance);
        }
        else if ( mapped != instance )
        {
            SuperRoot instanceRoot = (SuperRoot) instance;
            // For example, id "abc" on an instance with reference 12 becomes "abc.12".
            String newid = id + "." + instanceRoot.getReference();
            setUniqueID( instance, newid );
            this.idToInstance.put( newid, instance);
            // Report
            // Clean the classnames
            String name1 = mapped.getClass().getName();
            // When there is no '.', lastIndexOf gives -1, so the whole name is kept.
            name1 = name1.substring( name1.lastIndexOf( '.' ) + 1 );
            String name2 = instance.getClass().getName();
            name2 = name2.substring( name2.lastIndexOf( '.' ) + 1 );
            // Do report
            System.err.println( "Duplicate GUID "
                                + id
                                + " in "
                                + "#" + mapped.getReference() + " = " + name1
                                + " and "
                                + "#" + instanceRoot.getReference() + " = " + name2
                                + ", The later GUID is changed to: " + newid
                              );
        }
   }

    private Object convertHeaderEntityToString( Object headerEntity )
    {
	if( headerEntity instanceof STRING )
	{
	    return ( (STRING)headerEntity ).getStringValue();
	}
	else if( headerEntity instanceof List )
	{
	    List list = (List)headerEntity;
	    int count = list.size();
	    for( int i=0; i<count; i++ )
	    {
		// Replaces elements in place, so the caller's list is changed and must support set. Nested
		// lists are converted recursively.
		list.set( i, convertHeaderEntityToString( list.get( i ) ) );
	    }
	    return list;
	}
	else
	{
	    // Anything that is neither a STRING nor a List, null included, becomes "EMPTY".
	    return "EMPTY";
	}
    }

    public void setHeaderEntities( Map headerEntities_ )
    {
	// Entries are merged into the existing map without clearing it, and equal keys are
	// overwritten.
	Iterator keys = headerEntities_.keySet().iterator();
	while( keys.hasNext() )
	{
	    Object key = keys.next();
	    Object value = headerEntities_.get( key );
	    // Unwrap STRING wrapper
	    value = convertHeaderEntityToString( value );
	    this.headerEntities.put( key, value );
	}
    }

    public String getUniqueID( Object instance ) {
        return null;
    }

    public void setUniqueID( Object instance, String id ) {
    }

  /**
   * Check if the given classes contain descendants of the given clazz.
   *
   * @param classes Classes to be checked.
   * @param clazz   Parent classes to check.
   *
   * @return True if any of the classes is a descendant of the given parent,
   * otherwise false.
   */
  private boolean classesContainDescendantsOfClass( Collection classes, Class clazz )
  {
    Iterator i = classes.iterator();
    while ( i.hasNext() )
    {
      // Every element of classes must be a Class, or this cast fails.
      Class descendant = (Class) i.next();
      if ( clazz.isAssignableFrom( descendant ) )
      {
        return( true );
      }
    }
    return( false );
  }

  public void initInverse( Component parent, Object[][] inverseAttributes,
                           IfcFactory factory )
  {
    TaskProgressMonitor progressMonitor =
        new TaskProgressMonitor( parent,
                                 SaeRes.getString( "POPULATING_INVERSE_INFORMATION" ), 1 );
    this.initInverse( parent, progressMonitor, inverseAttributes, factory );
    progressMonitor.close();
  }

  /**
   * Each row of inverseAttributes holds the class that receives the inverse, the inverse attribute
   * name, the relation class and the relation attribute name, in that order. Getters and setters
   * are found by prefixing "get"/"set", so "Foo" needs getFoo and setFoo. This overload never
   * closes the monitor; the caller owns it.
   */
  public void initInverse( Component parent, TaskProgressMonitor progressMonitor,
                           Object[][] inverseAttributes, IfcFactory factory )
  {
    int totalCount = inverseAttributes.length;
    Object  inst;
    Class   ifcObjectClass;
    Class   relationClass;

    Object[]  args = new Object[ 1 ];
    Class[]   argType = new Class[ 1 ];

    HashSet     classes           = new HashSet( 51 );
    boolean     classesInitialized = false;

    for ( int i = 0; i < inverseAttributes.length; i++ )
    {
      ifcObjectClass = (Class) inverseAttributes[ i ][ 0 ];
      relationClass = (Class) inverseAttributes[ i ][ 2 ];

      // Speed-up mechanism. During the first use of the method, the method
      // collects all IfcFactory classes to a set.
      // During the following rounds, an already made inverse attribute for
      // known class is not made again
      if ( classesInitialized
        && ( !classesContainDescendantsOfClass( classes, relationClass ) ) )
      {
        // Progress is reported as the row index, so the last row reports length minus one of
        // length.
        progressMonitor.setProgress( i, totalCount );
        continue;
      }

      Method relationClassGetInverseMethod = null;
      Method ifcObjectClassGetInverseRelatedMethod = null;
      Method ifcObjectClassSetInverseMethod = null;
      String inverseAttributeName = (String) inverseAttributes[ i ][ 1 ];
      String relationAttributeName = (String) inverseAttributes[ i ][ 3 ];

      String setInverseMethodName = "set" + inverseAttributeName;
      String getInverseMethodName = "get" + inverseAttributeName;
      String getInverseRelatedMethodName = "get" + relationAttributeName;
      Class inverseType = null;
      Class relationInverseType = null;

      Iterator enu = factory.getEntityNames().iterator();
      while( enu.hasNext() )
      {
        // Each element returned by getEntityNames is treated as an entity object and tested
        // against the relation class.
        inst = enu.next();

        if ( classesInitialized == false )
        {
          classes.add( inst.getClass() );
        }

        // Only objects of the relation class are handled.
        if ( relationClass.isInstance( inst ) )
        {
          try
          {
            if ( inverseType == null )
            {
              // Despite its name, this holds the inverse getter on ifcObjectClass, and
              // relationClassGetInverseMethod holds the relation getter on relationClass. Both are
              // looked up once per row, when their type is still null.
              ifcObjectClassGetInverseRelatedMethod =
                ifcObjectClass.getMethod( getInverseMethodName, null );
              inverseType = ifcObjectClassGetInverseRelatedMethod.getReturnType();
            }
            if ( relationInverseType == null )
            {
              relationClassGetInverseMethod =
                relationClass.getMethod( getInverseRelatedMethodName, null );
              relationInverseType = relationClassGetInverseMethod.getReturnType();
            }
            // In every case the inverse attribute object is created,
            // if it does not exist, and the created object
            // is set as an inverse attribute object.
            // If the inverse getter returns Vector
            if ( Vector.class.isAssignableFrom( inverseType ) )
            {
              // If the relation getter returns not Vector
              if ( !Vector.class.isAssignableFrom( relationInverseType ) )
              {
                Object component;
                Vector inst2;
                
                component = relationClassGetInverseMethod.invoke( inst, null );
                if ( component != null )
                {
                  inst2 =
                    (Vector) ifcObjectClassGetInverseRelatedMethod.invoke( component, null );
                  // If no old inverse Vector exists as inverse attribute
                  // value, then create it and set is as attribute value.
                  if ( inst2 == null )
                  {
                    if ( ifcObjectClassSetInverseMethod == null )
                    {
                      argType[ 0 ] = inverseType;
                      ifcObjectClassSetInverseMethod =
                          ifcObjectClass.getMethod( setInverseMethodName, argType );
                    }
                    // newInstance needs inverseType to be a concrete Vector class with a public
                    // no-argument constructor. The new Vector is set on the component before inst
                    // is added, so the stored object receives the element.
                    inst2 = (Vector) inverseType.newInstance();
                    // args and argType are reused across all calls; each invoke reads them right
                    // after they are filled.
                    args[ 0 ] = inst2;
                    ifcObjectClassSetInverseMethod.invoke( component, args );
                  }
                  inst2.add( inst );
                }

              }
              // Vector to Vector
              else
              {
                Vector vector;
                Object v2;
                vector = (Vector) relationClassGetInverseMethod.invoke( inst, null );
                if ( ifcObjectClassSetInverseMethod == null )
                {
                  argType[ 0 ] = inverseType;
                  ifcObjectClassSetInverseMethod =
                      ifcObjectClass.getMethod( setInverseMethodName, argType );
                }
                // The related objects may be of other classes, so only
                // instances of ifcObjectClass get the inverse attribute.
                if ( vector != null )
                {
                  for ( int j = 0; j < vector.size(); j++ )
                  {
                    v2 = vector.get( j );
                    // Check that object is an instance of ifcObjectClass
                    if ( ifcObjectClass.isInstance( v2 ) )
                    {
                      Vector vect;
                      vect = (Vector)
                        ifcObjectClassGetInverseRelatedMethod.invoke( v2, null );
                      if ( vect == null )
                      {
                        vect = (Vector) inverseType.newInstance();
                        args[ 0 ] = vect;
                        ifcObjectClassSetInverseMethod.invoke( v2, args );
                        }
                      vect.add( inst );
                      }
                    }
                  }
                }
            }
            else
            {
              // One single value to One single value
              if ( !Vector.class.isAssignableFrom( relationInverseType ) )
              {
                Object v2;
                if ( ifcObjectClassSetInverseMethod == null )
                {
                  argType[ 0 ] = inverseType;
                  ifcObjectClassSetInverseMethod =
                      ifcObjectClass.getMethod( setInverseMethodName, argType );
                }
                v2 = relationClassGetInverseMethod.invoke( inst, null );
                if ( v2 != null )
                {
                  // A later relation pointing at the same object overwrites the inverse set by an
                  // earlier one, so the last one in iteration order wins.
                  ifcObjectClassSetInverseMethod.invoke( v2, new Object[]{ inst } );
                }
                else
                {
                  System.out.print( "ERROR while creating model." );
                  if ( inst != null )
                  {
                    System.out.print( "The error caused by " + inst );
                  }
                  System.out.println();
                }
              }
            }
          }
          catch ( NoSuchMethodException nSM )
          {
            System.out.println( ifcObjectClass );
            System.out.println( relationClass );
            System.out.println( inverseType );
            System.out.println( relationInverseType );
            System.err.println( nSM );
            nSM.printStackTrace();
            // Any reflection failure abandons the rest of this row; the following rows are still
            // processed.
            break;
          }
          catch ( IllegalAccessException iAE )
          {
            System.err.println( iAE );
            break;
          }
          catch ( InvocationTargetException iTE )
          {
            System.err.println( iTE );
            break;
          }
          catch ( InstantiationException iE )
          {
            System.err.println( iE );
            break;
          }
        }
      }
      classesInitialized = classesInitialized || !enu.hasNext();
      progressMonitor.setProgress( i, totalCount );
    }
  }
}
