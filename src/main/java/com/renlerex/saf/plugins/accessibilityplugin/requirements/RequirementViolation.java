package com.renlerex.saf.plugins.accessibilityplugin.requirements;

import com.renlerex.sai.pmi.IComponent;
import com.renlerex.util.extensions.ExtensionInterface;

import java.util.Collection;

/**
 * Result of one requirement check. Input collections are copied into arrays at construction, so
 * later changes to them do not show here. The getters return those arrays themselves, so changes
 * to a returned array do.
 */
@ExtensionInterface
public class RequirementViolation
{
	private final IComponent[] components;
	private final IComponent[] infoComponents;
	private final ViolatingComponent[] violations;
	private final String description;
	/**
	 * Stays -1 until setViolationType is called.
	 */
	private int violationType = -1;
	private Comparable<?> sorterKey = null;
	private Object data = null;

	/**
	 * Creates a new violation. The violation parameters are copied from the given collections
	 * during the construction step. The component collection has to have at least 1 entry.
	 * 
	 * @param components a collection of corridor components (can be 1..n)
	 * @param infoComponents a collection of additional (non-corridor) components for information
	 *            purposes
	 * @param violations a collection of wrapped violation components
	 * @param description the violation description
	 */
	public RequirementViolation(
			Collection<? extends IComponent> components,
			Collection<? extends IComponent> infoComponents,
			Collection<? extends ViolatingComponent> violations,
			String description)
	{
		this.components = components.toArray(new IComponent[components.size()]);
		this.infoComponents = infoComponents.toArray(new IComponent[infoComponents.size()]);
		this.description = description;
		this.violations = violations.toArray(new ViolatingComponent[violations.size()]);
	}

	/**
	 * Creates a violation for a single component case. The component can be a corridor component
	 * when the corridor is directly adjacent to the component.
	 * 
	 * @param component
	 * @param violations
	 * @param description
	 */
	public RequirementViolation(IComponent component, Collection<ViolatingComponent> violations, String description)
	{
		components = new IComponent[]{component};
		// infoComponents is always a non-null array; here it is empty.
		infoComponents = new IComponent[0];

		this.description = description;
		this.violations = violations.toArray(new ViolatingComponent[violations.size()]);
	}

	/**
	 * Creates a violation for a single component with extra information components.
	 * 
	 * @param component the checked component
	 * @param infoComponents extra components related to the violation
	 * @param violations the details of the violation
	 * @param description violation details
	 */
	public RequirementViolation(IComponent component,
			Collection<? extends IComponent> infoComponents,
			Collection<? extends ViolatingComponent> violations, String description)
	{
		components = new IComponent[]{component};
		this.infoComponents = infoComponents.toArray(new IComponent[infoComponents.size()]);

		this.description = description;
		this.violations = violations.toArray(new ViolatingComponent[violations.size()]);
	}

	/**
	 * Returns the violating components, which are also the components having the violation.
	 * Returns an empty array if there are no components.
	 * 
	 * @return components having the violation.
	 */
	public IComponent[] getComponents()
	{
		return components;
	}

	/**
	 * Returns the additional components for informative purposes (not having the violation per se).
	 * Returns an empty array if there aren't any.
	 * 
	 * @return The additional components.
	 */
	public IComponent[] getInfoComponents()
	{
		return infoComponents;
	}

	/**
	 * Returns all components having a violation.
	 * 
	 * @return all components having a violation.
	 */
	public ViolatingComponent[] getViolations()
	{
		return violations;
	}

	/**
	 * Adds all corridor components involved in the violation to the provided collection.
	 * 
	 * @param violatingComponents collection to which components involved in the violation will be
	 *            added
	 */
	public void getViolatingComponents(Collection<IComponent> violatingComponents)
	{
		// Adds to the given collection without clearing it. Whether repeats are kept depends on
		// that collection.
		for (int i = 0; i < violations.length; i++)
		{
			violatingComponents.add(violations[i].getComponent());
		}
	}

	/**
	 * Returns the wrapped string representation of the violation. First line contains a general
	 * information list containing property information about the component having the violation.
	 * After that added the wrapped description of the violating component, and then possible related
	 * components if they are relevant.
	 * 
	 * @return wrapped string containing the violation information.
	 */
	@Override
	public String toString()
	{
		// description must not be null, because StringBuilder throws NullPointerException on it.
		StringBuilder textBuffer = new StringBuilder(description);

		if (violations.length > 0)
		{
			for (int i = 0; i < violations.length; i++)
			{
				String str = violations[i].toString();

				// Entries whose text is null or empty are left out.
				if (str != null && str.length() > 0)
				{
					// A newline is written only when text precedes the entry, so an empty
					// description starts directly with the first entry.
					if (textBuffer.length() > 0)
					{
						textBuffer.append('\n');
					}

					textBuffer.append("- ");
					textBuffer.append(str);
				}
			}
		}

		return textBuffer.toString();
	}

	/**
	 * Returns a bitmask type of the violation.
	 * 
	 * @return the violation type bitmask.
	 */
	public int getViolationType()
	{
		return violationType;
	}

	/**
	 * Sets the violation type in a bitmask form.
	 * 
	 * @param violationType the violation type bitmask
	 */
	public void setViolationType(int violationType)
	{
		this.violationType = violationType;
	}
	
	/**
	 * Returns a suggested sorter key for the violation. The checker implementing the violation
	 * can use this sorter key to help result sorting.
	 * 
	 * @return a sorter key determining the violation sorting order.
	 */
	public Comparable<?> getSorterKey()
	{
		return sorterKey;
	}

	/**
	 * Sets the sorter key of this violation. By default, the sorter key is null. A suitable
	 * sorter key can be set in order to determine a sorting order among the violations.
	 * 
	 * @param key the new sorter key.
	 */
	public void setSorterKey(Comparable<?> key)
	{
		sorterKey = key;
	}

	/**
	 * Sets the wrapped data object. This is useful when checker wants to attach some private data
	 * for later use.
	 * 
	 * @param data the data to be wrapped.
	 */
	public void setData(Object data)
	{
		this.data = data;
	}

	/**
	 * Returns the wrapped data object. This is useful when checker wants to attach some private data
	 * for later use.
	 * 
	 * @return the data wrapped.
	 */
	public Object getData()
	{
		return data;
	}

	/**
	 * Returns the violation description.
	 * 
	 * @return the violation description.
	 */
	public String getDescription()
	{
		return description;
	}
}
