/*
 * Holds a slab type's fire rating as a string property on top of what SType provides.
 */
package com.renlerex.sae.renlerex.construction;

import com.renlerex.sae.redox.StringProperty;
import com.renlerex.sae.renlerex.SType;
import com.renlerex.util.extensions.ExtensionInterface;

import java.io.IOException;
import java.io.ObjectInputStream;

@ExtensionInterface
public class SSlabType
	extends SType
{

	static final long serialVersionUID = 130249498823655382L;

	public StringProperty fireRating = new StringProperty(this);

	private void readObject(ObjectInputStream in)
		throws IOException, ClassNotFoundException
	{
		// A stream without fireRating leaves the field null, since field initializers are skipped
		// during deserialization, so a new empty property is created.
		in.defaultReadObject();
		if (fireRating == null)
		{
			fireRating = new StringProperty(this);
		}
	}

}
