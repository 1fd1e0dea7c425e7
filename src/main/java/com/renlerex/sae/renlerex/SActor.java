package com.renlerex.sae.renlerex;

import com.renlerex.sae.redox.ObjectProperty;
import com.renlerex.util.extensions.ExtensionInterface;

/**
 * Entity that is potential actor of certain events.
 */
@ExtensionInterface
public class SActor extends SEntity {

	/**
	 * Fixed so that serialized actors stay readable; changing it breaks loading of stored
	 * instances.
	 */
	private static final long serialVersionUID = 2012075000064708814L;

	/**
	 * Person behind SActor.
	 */
	public ObjectProperty<SPerson> person = new ObjectProperty<SPerson>( this );

	/**
	 * Organization behind SActor.
	 */
	public ObjectProperty<SOrganization> organization = new ObjectProperty<SOrganization>( this );

	/**
	 * Returns display name of actor in format SPerson@SOrganization. To log on
	 * screen.
	 */
	@Override
	public String getDisplayName()
	{
		StringBuilder builder = new StringBuilder();
		if (person.isValue())
			builder.append( person.getValue().getDisplayName() );

		if (organization.isValue())
		{
			// The '@' is written only after a person name, so an organization alone shows without
			// a leading separator.
			if (builder.length() > 0)
				builder.append( '@' );
			builder.append( organization.getValue().getDisplayName() );
		}

		// With no person or organization, or only empty names, the entity's own display name is
		// used.
		if (builder.length() > 0)
			return builder.toString();
		else
			return super.getDisplayName();
	}
}
