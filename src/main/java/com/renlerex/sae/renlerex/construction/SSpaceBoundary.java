/*
 * Models a space boundary whose area comes from the 3D area of its profile instead of the
 * inherited bottom-area calculation, and is 0 when no profile is set.
 */
package com.renlerex.sae.renlerex.construction;

import com.renlerex.sae.geometry.profile.Profile;
import com.renlerex.sae.redox.BooleanProperty;
import com.renlerex.sae.redox.DoubleProperty;
import com.renlerex.sae.redox.ProfileProperty;
import com.renlerex.util.extensions.ExtensionInterface;

import java.io.IOException;
import java.io.ObjectInputStream;

@ExtensionInterface
public class SSpaceBoundary
	extends SSpatialElement
{

	public BooleanProperty isPhysical = new BooleanProperty(this);
	public ProfileProperty profile = new ProfileProperty(this);

	@Override
	protected double areaGetValue()
	{
		Profile prof = profile.getProfile();

		if (prof != null)
		{
			return prof.getArea3D();
		} else
		{
			return 0;
		}
	}

	@Override
	public void setCalculators()
	{
		super.setCalculators();
	}
	static final long serialVersionUID = 3311227946668401136L;

	private void readObject(ObjectInputStream in)
		throws IOException, ClassNotFoundException
	{
		// readFields is used so that an area value stored in this class's own part of the stream
		// can be moved into the area property inherited from SSpatialElement.
		ObjectInputStream.GetField f = in.readFields();
		this.isPhysical = (BooleanProperty) f.get("isPhysical", null);

		// The descriptor is checked first because GetField.get throws for a name found neither in
		// the stream nor among this class's fields; the old value is carried over only when its
		// status is above 1.
		if (f.getObjectStreamClass().getField("area") != null)
		{
			DoubleProperty oldArea = (DoubleProperty) f.get("area", null);
			if (oldArea != null && oldArea.getStatus() > 1)
			{
				super.area.setValue(oldArea.getDoubleValue(), true);
			}
		}


		this.profile = (ProfileProperty) f.get("profile", null);
		// A stream without a profile gets a new empty ProfileProperty owned by this boundary.
		if (this.profile == null)
		{
			this.profile = new ProfileProperty(this);
		}

	}
}
