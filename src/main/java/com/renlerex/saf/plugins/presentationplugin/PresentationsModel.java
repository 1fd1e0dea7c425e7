package com.renlerex.saf.plugins.presentationplugin;

import com.renlerex.sae.redox.Entity;
import com.renlerex.sae.redox.Model;
import com.renlerex.util.extensions.ExtensionInterface;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

/**
 * A model extension used to contain presentation entities.
 */
@ExtensionInterface
public class PresentationsModel
	extends Model
{
	/**
	 * Explicit Serial Version UID.
	 */
	private static final long serialVersionUID = -5442215135963046308L;

	/**
	 * Presentations contained in this model. Modified only through {@link #addPresentation},
	 * {@link #createPresentation} and {@link #removePresentation} methods.
	 */
	private List<Presentation> presentations;

	{
		// Runs for every constructor. On deserialization the list comes from the stream instead.
		presentations = new ArrayList<Presentation>();
	}

	/**
	 * Adds a presentation entity to the presentations model.
	 * 
	 * @param presentation
	 *            the added presentation.
	 */
	public void addPresentation(Presentation presentation)
	{
		presentations.add(presentation);
	}

	/**
	 * Removes a presentation entity from the presentations model.
	 * 
	 * @param presentation
	 *            the removed presentation.
	 */
	public void removePresentation(Presentation presentation)
	{
		// The entity is deleted even when it was not in this model's list.
		presentations.remove(presentation);
		presentation.delete();
	}

	/**
	 * Creates a new presentation.
	 * 
	 * @param name
	 *            presentation name
	 * @param trackingIDPrefix
	 *            tracking ID prefix for this presentation
	 * @return the created presentation.
	 */
	public Presentation createPresentation(String name, String trackingIDPrefix)
	{
		// The new presentation is added to the list directly, without going through
		// addPresentation.
		Presentation p = new Presentation(this);
		p.setName(name);
		p.setTrackingIdPrefix(trackingIDPrefix);
		presentations.add(p);
		return p;
	}

	/**
	 * Get all presentations contained in this presentations model.
	 * 
	 * @return array of contained presentations.
	 */
	public Presentation[] getPresentations()
	{
		// Returns a new array, so changing it does not change the list.
		return presentations.toArray(new Presentation[presentations.size()]);
	}

	/**
	 * Custom object reading. Deletes all entities of this model if it contains no presentations.
	 * 
	 * @param inStream
	 *            the stream to read the object from.
	 */
	private void readObject(ObjectInputStream inStream)
		throws IOException, ClassNotFoundException
	{
		// After the fields are restored, a model with no presentations deletes all its entities,
		// so nothing is left over after loading.
		inStream.defaultReadObject();

		if (presentations.isEmpty()) {
			// delete possible entities
			Entity[] entity = findAll(Entity.class);
			for (int i = 0; i < entity.length; ++i) {
				entity[i].delete();
			}
		}
	}

	/**
	 * Returns responsibilities used in the current presentations.
	 * 
	 * @return array of responsibilities.
	 */
	public String[] getResponsibilities()
	{
		// Repeats across slides collapse. Sorted in natural order, unlike stages, which ignore
		// case.
		HashSet<String> responsibilities = new HashSet<String>();

		Iterator<Presentation> i = this.presentations.iterator();
		while (i.hasNext()) {
			Presentation presentation = i.next();
			for (Slide slide : presentation.getSlides()) {
				responsibilities.addAll(slide.getCoordination().getResponsibilities());
			}
		}

		String[] responsibilitiesArray = responsibilities.toArray(new String[responsibilities
			.size()]);
		Arrays.sort(responsibilitiesArray);

		return responsibilitiesArray;
	}

	/**
	 * Returns resolutions used in the current presentations.
	 * 
	 * @return array of resolutions.
	 */
	public String[] getResolutions()
	{
		HashSet<String> resolutions = new HashSet<String>();

		Iterator<Presentation> i = this.presentations.iterator();
		while (i.hasNext()) {
			Presentation presentation = i.next();
			for (Slide slide : presentation.getSlides()) {
				// Null resolutions are skipped; empty strings are kept.
				String res = slide.getCoordination().getResolution();
				if (res != null) {
					resolutions.add(res);
				}
			}
		}

		String[] resolutionArray = resolutions.toArray(new String[resolutions.size()]);
		Arrays.sort(resolutionArray);

		return resolutionArray;
	}

	/**
	 * Returns stages used in the current presentations.
	 * 
	 * @return array of stages.
	 */
	public String[] getStages()
	{
		HashSet<String> stages = new HashSet<String>();

		Iterator<Presentation> i = this.presentations.iterator();
		while (i.hasNext()) {
			Presentation presentation = i.next();
			for (Slide slide : presentation.getSlides()) {
				String stage = slide.getCoordination().getStage();
				if (stage != null) {
					stages.add(stage);
				}
			}
		}

		String[] stagesArray = stages.toArray(new String[stages.size()]);
		Arrays.sort(stagesArray, String.CASE_INSENSITIVE_ORDER);

		return stagesArray;
	}
}
