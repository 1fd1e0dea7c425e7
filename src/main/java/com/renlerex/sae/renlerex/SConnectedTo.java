package com.renlerex.sae.renlerex;

import com.renlerex.sae.renlerex.construction.buildingservices.SPort;
import com.renlerex.util.extensions.ExtensionInterface;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

/**
 * Relations describing physical connectivity between elements in buildings
 * systems.
 */
@ExtensionInterface
public class SConnectedTo extends SDirectedRelation {

	/**
	 * Fixed so that stored relations deserialize; changing it breaks reading them.
	 */
	static final long serialVersionUID = 3711801130117362775L;

	/** Map that relates ports */
	private transient HashMap<SPort, SPort> portMap = null;

	/** Serialization of ports */
	private List<String[][]> serializedPorts = null;
	
	/**
	 * Relates the ports of connected objects. For example tube has two required
	 * ports and air terminal is connected to only one. Then the mapping to port
	 * of terminal is needed to create the start-end ports for the distribution
	 * path.
	 * 
	 * @param fromPort
	 *            Port of this entity
	 * @param toPort
	 *            Port of source or target (depending on where method is called)
	 */
	public void relatePorts( SPort fromPort, SPort toPort )
	{
		// The map is created on first use; the getters treat a null map as having no related
		// ports.
		if ( portMap == null )
			portMap = new HashMap<SPort, SPort>();
		
		// Each from-port has one target; relating the same from-port again replaces the earlier
		// target.
		portMap.put( fromPort, toPort );
	}

	/**
	 * Returns set of this-ports of the relation for which the relate ports line
	 * has been used.
	 * 
	 * @return The ports of the actual class for which there are also related
	 *         ports in other class.
	 */
	public Collection<SPort> getFromPorts() 
	{
		// The view is read-only but live, so ports related later also appear in it.
		if ( portMap != null )
			return Collections.unmodifiableCollection( portMap.keySet() );
		else
			return Collections.emptyList();
	}

	/**
	 * Returns the target-port that has been related to this-port.
	 * 
	 * @param fromPort Any of the this-port of the relation.
	 * @return The related target-port or null if nothing has been related.
	 */
	public SPort getToPort( SPort fromPort )
	{
		// Returns null both when nothing was ever related and when this port has no entry.
		if ( portMap != null )
			return portMap.get( fromPort );
		else
			return null;
	}
	
	/**
	 * Override to be able to serialize portMap, which contains SPort objects.
	 */
	private void writeObject( ObjectOutputStream os ) throws IOException
	{
		// The port map is transient, so its ports travel as pairs of string data in this field
		// during the write.
		serializedPorts = serializePorts();
		os.defaultWriteObject();
		// Cleared again so the field holds data only while the object is being written.
		serializedPorts = null;
	}

	/**
	 * Override to be able to deserialize portMap, which contains SPort objects.
	 */
	private void readObject( ObjectInputStream is ) throws IOException, ClassNotFoundException
	{
		// The default read leaves the transient port map null; it is rebuilt from the string pairs
		// below.
		is.defaultReadObject();
		restorePorts();
		// The strings are dropped once the ports are rebuilt, matching their state after a write.
		serializedPorts = null;
	}

	/**
	 * Serialize items.
	 * 
	 * @return List of items
	 */
	private List<String[][]> serializePorts()
	{
		// Serialize subentities:
		List<String[][]> portList = null;
		if ( portMap != null )
		{
			portList = new ArrayList<String[][]>( portMap.size() );
			for ( SPort fromPort : portMap.keySet() )
			{
				SPort toPort = portMap.get( fromPort );
				// Each entry is a pair: index 0 holds the from-port data and index 1 the to-port
				// data.
				portList.add( new String[][] { fromPort.getData(), toPort.getData() } );
			}
		}

		// Null when no ports were related, so the map stays null after reading.
		return portList;
	}

	/**
	 * Construct ports from serialized ports.
	 */
	private void restorePorts()
	{
		if ( serializedPorts != null )
		{
			// Entry order follows the map's iteration order, which does not matter because the
			// ports are put back into a map.
			for ( String[][] portData : serializedPorts )
				relatePorts( new SPort( portData[0] ), new SPort( portData[1] ) );
		}
	}
}
