package com.renlerex.saf.plugins.presentationplugin;

import com.renlerex.bcf.bcfv2.Version;
import com.renlerex.sae.greenox.Constraint;
import com.renlerex.sae.greenox.ConstraintControlInterface;
import com.renlerex.sae.greenox.ConstraintModel;
import com.renlerex.sae.greenox.DecisionState;
import com.renlerex.sae.greenox.IssueViewpoint;
import com.renlerex.sae.greenox.PresentedIn;
import com.renlerex.sae.greenox.Problem;
import com.renlerex.sae.greenox.ProblemStateInterface;
import com.renlerex.sae.redox.Entity;
import com.renlerex.sae.redox.IssueCoordination;
import com.renlerex.sae.redox.Item;
import com.renlerex.sae.redox.Refers;
import com.renlerex.sae.renlerex.construction.SModel;
import com.renlerex.saf.core.ui.SafDatePicker;
import com.renlerex.saf.plugins.checkingplugin.actions.ConvertToPresentationAction;
import com.renlerex.saf.plugins.modelfactory.ProductModelFactory;
import com.renlerex.saf.plugins.modelhandling.BuildingIndustryDomains;
import com.renlerex.saf.plugins.modelhandling.ProductModelHandlingPlugin;
import com.renlerex.saf.plugins.unitsettingplugin.UnitSettingPlugin;
import com.renlerex.util.extensions.ExtensionInterface;

import java.io.File;
import java.io.InputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.SortedSet;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import lombok.SneakyThrows;

@ExtensionInterface
public class PresentationUtils
{
	/**
	 * Contains responsibilities collected from the presentations and constraints of the current
	 * model.
	 */
	private static HashSet<String> responsibilities = new HashSet<String>();
	/**
	 * Contains custom resolutions which are added or collected from the presentations.
	 */
	private static HashSet<String> resolutions = new HashSet<String>();
	/**
	 * Contains custom stages which are added or collected from the presentations.
	 */
	private static HashSet<String> stages = new HashSet<String>();
	/**
	 * Contains labels from the current model.
	 */
	private static HashSet<String> labels = new HashSet<String>();


	/**
	 * Method to get an array of all available presentations in the current model.
	 */
	public static Presentation[] getAllPresentations()
	{
		// Returns an empty array instead of null, so callers can loop without a check.
		PresentationsModel presentationsModel = getPresentationsModel();
		if (presentationsModel != null) {
			return presentationsModel.getPresentations();
		} else {
			return new Presentation[0];
		}
	}

	/**
	 * If the {@link PresentationsModel} does not exist in the current model and a current model
	 * exists then this method creates one.
	 * 
	 * @return The {@link PresentationsModel} if it exists and <code>null</code> otherwise.
	 */
	public static PresentationsModel getPresentationsModel()
	{
		PresentationsModel presentationsModel = null;
		// This getter can change the model: it creates and stores a PresentationsModel on first
		// access. It returns null only when no product model is loaded.
		SModel model = ProductModelFactory.getInstance().getModel();
		if (model != null) {
			presentationsModel = model.find(PresentationsModel.class);
			if (presentationsModel == null) {
				presentationsModel = model.create(PresentationsModel.class);
			}
		}
		return presentationsModel;
	}

	/**
	 * Sorter keys are Integer slide positions. Every slide at or after start is moved by offset,
	 * e.g. keys 0,1,2 with start 1 and offset 1 become 0,2,3. A key that is not an Integer throws
	 * ClassCastException.
	 */
	private static void shiftSlideSorterKeys(Presentation presentation, int start, int offset)
	{
		for (Slide slide : presentation.getSlides()) {
			int index = ((Integer) slide.getSorterKey()).intValue();
			if (index >= start) {
				slide.setSorterKey(new Integer(index + offset));
			}
		}
	}

	/**
	 * Adds a slide to the presentation.
	 * 
	 * @param p
	 *            the presentation to add the slide to.
	 * @param slide
	 *            the slide to be added.
	 * @param index
	 *            the position into where the slide will be added
	 * @return the slide index
	 */
	public static int addSlide(Presentation p, Problem slide, int index)
	{
		// Shifting before relating matters: the new slide is not yet in the presentation, so its
		// own key is not moved. Inserting at 1 into keys 0,1,2 gives 0, new 1, 2, 3.
		shiftSlideSorterKeys(p, index, 1);
		p.relate(Refers.class, slide, true);
		slide.setSorterKey(new Integer(index));
		return index;
	}

	/**
	 * Removes a slide from the presentation and shifts the indexes of the following slides.
	 * 
	 * @param p
	 *            the presentation to remove the slide from.
	 * @param slide
	 *            the slide to be removed.
	 * 
	 * @return the previous index of the slide
	 */
	public static int removeSlide(Presentation p, Problem slide)
	{
		// The removed slide is still in the presentation during the shift, so its own key moves
		// too before it is deleted. The return value is the key read before the shift. Removing
		// key 1 from 0,1,2,3 leaves 0,1,2.
		int index = ((Integer) slide.getSorterKey()).intValue();
		shiftSlideSorterKeys(p, index, -1);
		slide.delete();
		return index;
	}

	/**
	 * Method to get the BCF versionId. Version 1.0 is given when there is no bcf.version file in a
	 * bcfzip.
	 * 
	 * @param file
	 *            file of which the BCF version is wanted to know. Must be a bcfzip file; zip or
	 *            bcf extensions are also possible
	 * 
	 * @throws Exception
	 *             when file is null, not a file or not a bcf file.
	 * @return the versionId of the given bcfzip file.
	 */
	@SneakyThrows
	public static String getBCFVersion(File file)
	{
		// @SneakyThrows lets the checked exceptions escape without a throws clause. Only the
		// extension is checked, case-insensitively; the content is then opened as a zip.
		String versionId = "";

		if ((file == null) || !file.isFile()) {
			throw new Exception("Null file or Directory.");
		}

		String fileName = file.getName().toLowerCase();
		if (fileName.endsWith(".bcfzip") || fileName.endsWith(".zip") || fileName.endsWith(".bcf")) {
			ZipFile zipFile = new ZipFile(file);
			try {
				// ZipFile returns null for a missing entry, and that case means version "1.0".
				InputStream is = zipFile.getInputStream(new ZipEntry("bcf.version"));
				versionId = "1.0";
				if (is != null) {
					Version version =
						(Version) BCFv2Importer.unmarshal(is, Version.class);
					versionId = version.getVersionId();
				}
			} finally {
				zipFile.close();
			}
		} else {
			throw new Exception("Not a bcf file.");
		}

		return versionId;
	}

	private static boolean addConstraintsToPresentation(Presentation p,
		Collection<ConstraintControlInterface> controls, ArrayList<ProblemStateInterface> problems)
	{
		boolean modelChanged = true;
		Collection slides = p.getSlides();
		// Constraints already shown in this presentation join the given controls, so existing and
		// new ones are converted together. The caller's problems list is narrowed in place.
		SortedSet ctrlTemp = p.getRelated(PresentedIn.class, false, Constraint.class);
		controls.addAll(ctrlTemp);
		// Go through the problems and check if they are including some slide.
		Iterator it = problems.iterator();
		while (it.hasNext()) {
			Item item = (Item) it.next();
			// A problem is dropped only when it already has a slide in this presentation; problems
			// shown only in other presentations stay as candidates.
			SortedSet<Slide> prblms = item.getRelated(PresentedIn.class, true, Slide.class);
			prblms.retainAll(slides);
			if (!prblms.isEmpty()) {
				it.remove();
			}
		}

		ConvertToPresentationAction.convertToPresentation(p, controls, problems);
		return modelChanged;
	}

	/**
	 * Only slides created from results can be removed. Such a slide goes when its source is gone,
	 * or when the source has no viewpoint with a snapshot, or the source is no longer used in a
	 * presentation. Slides made by hand are kept.
	 */
	private static boolean removeStaleSlides(Presentation p)
	{
		boolean modelChanged = false;
		Collection slides = p.getSlides();
		Iterator it = slides.iterator();

		while (it.hasNext()) {
			Slide slide = (Slide) it.next();
			if (slide.isCreatedFromResults()) {
				ProblemStateInterface psi = slide.getSource();
				if (psi == null) {
					removeSlide(p, slide);
					modelChanged = true;
				} else {
					boolean hasViewpoint = false;
					if (psi != null) {
						IssueViewpoint vp = psi.getIssueViewpoint();
						hasViewpoint =
							(vp != null) && (vp.getSnapshot() != null) && psi.isUsedInPresentation();
					}
					if (!hasViewpoint) {
						removeSlide(p, slide);
						modelChanged = true;
					}
				}
			}
		}
		return modelChanged;
	}

	/**
	 * Updates the presentation.
	 * 
	 * @param presentation
	 *            the presentation to be updated.
	 * @param removeStale
	 *            <code>true</code> if slides with states not used in presentations are to be
	 *            removed.
	 * @param addConstraints
	 *            <code>true</code> if constraints that have problems should be added as slides.
	 * @return <code>true</code> if the presentation was updated.
	 */
	public static boolean updatePresentation(Presentation presentation, boolean removeStale,
		boolean addConstraints)
	{
		// Problems are gathered from every constraint model presented here. When addConstraints is
		// false they are collected but not used.
		SortedSet constraints = presentation.getRelated(PresentedIn.class, false,
			ConstraintModel.class);
		ArrayList<ProblemStateInterface> problems = new ArrayList<ProblemStateInterface>();
		ArrayList<ConstraintControlInterface> controls =
			new ArrayList<ConstraintControlInterface>(constraints.size());
		for (Iterator<ConstraintModel> ctrlIt = constraints.iterator(); ctrlIt.hasNext();) {
			ConstraintModel model = ctrlIt.next();
			ConvertToPresentationAction.findProblems(model, problems);
			controls.add(model);
		}

		return updatePresentation(presentation, controls, problems, removeStale, addConstraints);
	}

	/**
	 * Updates the presentation.
	 * 
	 * @param p
	 *            the presentation to be updated.
	 * @param controls
	 *            constraints used in presentation.
	 * @param problems
	 *            problems for which to create new slides.
	 * @param removeStale
	 *            <code>true</code> if slides with states not used in presentations are to be
	 *            removed.
	 * @param addConstraints
	 *            <code>true</code> if constraints that have problems should be added as slides.
	 * @return <code>true</code> if the presentation was updated.
	 */
	public static boolean updatePresentation(Presentation p,
		Collection<ConstraintControlInterface> controls, ArrayList<ProblemStateInterface> problems,
		boolean removeStale, boolean addConstraints)
	{
		// Order matters: stale slides are removed before refreshing, so deleted slides are never
		// updated, and new slides are added last. The |= operator runs every step and keeps any
		// earlier true.
		boolean modelChanged = false;
		if (removeStale) {
			modelChanged |= removeStaleSlides(p);
		}
		modelChanged |= updateSlidesFromSource(p);

		if (addConstraints) {
			modelChanged |= addConstraintsToPresentation(p, controls, problems);
		}

		return modelChanged;
	}

	/**
	 * Only slides created from results are refreshed, and only when the source is still used in a
	 * presentation and has a viewpoint with a snapshot. Any refreshed slide counts as a change,
	 * even if its content stayed the same.
	 */
	private static boolean updateSlidesFromSource(Presentation p)
	{
		boolean modelChanged = false;
		Collection<?> slides = p.getSlides();
		Iterator<?> iter = slides.iterator();

		while (iter.hasNext()) {
			Slide slide = (Slide) iter.next();
			if (slide.isCreatedFromResults()) {
				ProblemStateInterface psi = slide.getSource();
				if (psi != null) {
					boolean hasViewpoint = false;
					IssueViewpoint vp = null;
					if (psi != null) {
						vp = psi.getIssueViewpoint();
						hasViewpoint =
							(vp != null) && (vp.getSnapshot() != null) && psi.isUsedInPresentation();
					}
					if (hasViewpoint) {
						slide.update(vp);
						modelChanged = true;
					}
				}
			}
		}
		return modelChanged;
	}

	/**
	 * Clears resolutions, stages, responsibilities and labels.
	 */
	public static void clearResolutionsStagesAndResponsibilities()
	{
		responsibilities.clear();
		resolutions.clear();
		stages.clear();
		labels.clear();
	}

	/**
	 * @return an array of all custom stages.
	 */
	public static String[] getCustomStages()
	{
		// Stages sort case-insensitively. Custom resolutions below use natural order, where "Zeta"
		// comes before "alpha".
		String[] stagesArray = stages.toArray(new String[stages.size()]);
		Arrays.sort(stagesArray, String.CASE_INSENSITIVE_ORDER);
		return stagesArray;
	}

	/**
	 * A method which sets the hours, minutes and seconds to 00:00:00 in order to get the beginning
	 * of the day.
	 * 
	 * @param dateToModify
	 *            The date which has to be set to the beginning of day
	 * @return The date with time set to the beginning of the given day.
	 */
	public static Date setTimeToBeginningOfDay(Date dateToModify)
	{
		// Uses the default time zone. Returns a new Date; the argument is not modified.
		Calendar cal = Calendar.getInstance();
		cal.setTime(dateToModify);
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		return cal.getTime();
	}

	/**
	 * A method which sets the hours, minutes and seconds to 23:59:59 in order to get the end
	 * of the day.
	 * 
	 * @param dateToModify
	 *            The date which has to be set to the end of day
	 * @return The date with time set to the end of the given day.
	 */
	public static Date setTimeToEndOfDay(Date dateToModify)
	{
		// E.g. an input at 10:15 becomes 23:59:59 on the same day in the default time zone.
		Calendar cal = Calendar.getInstance();
		cal.setTime(dateToModify);
		cal.set(Calendar.HOUR_OF_DAY, 23);
		cal.set(Calendar.MINUTE, 59);
		cal.set(Calendar.SECOND, 59);
		cal.set(Calendar.MILLISECOND, 999);
		return cal.getTime();
	}

	/**
	 * Uses project specific date format from the {@link UnitSettingPlugin} when date picker is
	 * used.
	 * 
	 * @param datePicker
	 *            which the project specific date format should be used with.
	 */
	public static void setFormattingToDatesInDatePickers(SafDatePicker datePicker)
	{
		// The cast requires the unit setting to return a SimpleDateFormat. A new formatter built
		// from its pattern keeps the picker from sharing that mutable instance.
		SimpleDateFormat dateFormat =
			(SimpleDateFormat) UnitSettingPlugin.getInstance().getDateOnlyFormat();
		SimpleDateFormat datePickerFormat = new SimpleDateFormat(dateFormat.toPattern());
		datePicker.setFormats(new DateFormat[] { datePickerFormat });
	}

	/**
	 * @return an array of all custom resolutions.
	 */
	public static String[] getCustomResolutions()
	{
		String[] resolutionsArray = resolutions.toArray(new String[resolutions.size()]);
		Arrays.sort(resolutionsArray);
		return resolutionsArray;
	}

	/**
	 * Adds the given resolution to resolutions if it's not null or empty. Does nothing otherwise.
	 * @param resolution
	 *            the resolution to add.
	 */
	public static void addResolution(String resolution)
	{
		// Null and empty strings are ignored; whitespace-only strings are kept. Repeats collapse
		// because the target is a set.
		if (resolution != null && !resolution.isEmpty()) {
			resolutions.add(resolution);
		}
	}

	/**
	 * 
	 * Adds the given stage to stages if it's not null or empty.
	 * @param stage
	 *            the stage to add.
	 */
	public static void addStages(String stage)
	{
		if (stage != null && !stage.isEmpty()) {
			stages.add(stage);
		}
	}

	/**
	 * @return an array of all resolutions from default resolutions and custom resolutions.
	 */
	public static Object[] getAllResolutions()
	{
		LinkedHashSet<String> allResolutions = new LinkedHashSet<String>();
		// Duplicates between default and custom resolutions are merged only on exact,
		// case-sensitive match, so "Fixed" and "fixed" both remain. The final order ignores case.
		allResolutions.addAll(Arrays.asList(IssueCoordination.getDefaultResolutions()));
		allResolutions.addAll(Arrays.asList(getCustomResolutions()));

		String[] allResolutionsArray = allResolutions.toArray(new String[allResolutions.size()]);
		Arrays.sort(allResolutionsArray, String.CASE_INSENSITIVE_ORDER);

		return allResolutionsArray;
	}

	/**
	 * @return an array of all defined labels.
	 */
	public static String[] getAllLabels()
	{
		String[] labelsArray = labels.toArray(new String[labels.size()]);
		Arrays.sort(labelsArray, String.CASE_INSENSITIVE_ORDER);

		return labelsArray;
	}

	/**
	 * @return an array of all collected responsibilities or, if there are none, the domain
	 *         abbreviations of the current model.
	 */
	public static String[] getAllResponsibilities()
	{
		// Collected responsibilities take precedence. The domain abbreviations of the loaded
		// models are used only when none were collected. Returns an empty array when there is no
		// current model. Sorted in natural, case-sensitive order.
		HashSet<String> allLocalResponsibilities = new HashSet<String>();
		if (responsibilities.size() > 0) {
			allLocalResponsibilities.addAll(responsibilities);
		} else {
			final SModel currentModel =
				ProductModelHandlingPlugin.getInstance().getCurrentModel();
			if (currentModel == null) {
				return new String[0];
			}
			// One abbreviation per model. The set merges repeats, so two models of the same domain
			// give one entry.
			SModel[] allModels = currentModel.findAll(SModel.class);
			for (int index = 0; index < allModels.length; index++) {
				String responsibility =
					BuildingIndustryDomains.getGenericDomain(allModels[index].getDomain())
						.getAbbreviation();
				allLocalResponsibilities.add(responsibility);
			}
			allLocalResponsibilities.addAll(responsibilities);
		}
		String[] allResponsibilitiesArray =
			allLocalResponsibilities.toArray(new String[allLocalResponsibilities.size()]);
		Arrays.sort(allResponsibilitiesArray);

		return allResponsibilitiesArray;
	}

	/**
	 * Update all labels used in the current model to the hashset <code>labels</code>.
	 */
	public static void updateAllLabels()
	{
		// Labels are collected from the source problems of all slides and from every constraint's
		// problems and categories. They go into a local set first, so a failure partway leaves the
		// previous labels in place.
		Presentation[] allPresentations = PresentationUtils.getAllPresentations();
		HashSet<String> collectedLabels = new HashSet<String>();
		for (Presentation presentation : allPresentations) {
			for (Slide slide : presentation.getSlides()) {
				collectedLabels.addAll(Problem.getSourceProblem(slide).getCoordination().getLabels());
			}
		}
		final SModel currentModel = ProductModelHandlingPlugin.getInstance().getCurrentModel();
		if (currentModel !=  null) {
			Enumeration<?> constraints = currentModel.getEntities(Constraint.class);
			while (constraints.hasMoreElements()) {
				Constraint constraint = (Constraint) constraints.nextElement();
				collectLabels(constraint.getProblems(), collectedLabels);
				collectLabels(constraint.getCategories(), collectedLabels);
			}
		}
		// The old content is replaced, not merged, so labels no longer in use disappear.
		labels.clear();
		labels.addAll(collectedLabels);
	}

	private static void collectLabels(Collection<?> problemStates, HashSet<String> allLabels)
	{
		Iterator<?> iter = problemStates.iterator();
		while (iter.hasNext()) {
			ProblemStateInterface issue = (ProblemStateInterface) iter.next();
			collectLabels(issue, allLabels);
			// If the issue has issue parts.
			if (issue instanceof Problem) {
				Problem problem = (Problem) issue;
				for (Entity entity : problem.getEntitiesWithoutState(DecisionState.INFORMATION)) {
					if ((problem.isComponentState(entity))) {
						collectLabels(problem.getComponentState(entity), allLabels);
					}
				}
			}
		}
	}

	private static void collectLabels(
		ProblemStateInterface problemState, HashSet<String> allLabels)
	{
		// Only top-level issues contribute. A state with a parent issue is skipped.
		ProblemStateInterface parentProblem =
			Problem.getParentIssue(problemState);
		if (parentProblem != null) {
			return;
		}
		allLabels.addAll(problemState.getCoordination().getLabels());
	}

	/**
	 * Update all responsibilities used in the current model to the hashset <code>responsibilities</code>.
	 */
	public static void updateAllResponsibilities()
	{
		Presentation[] allPresentations = PresentationUtils.getAllPresentations();
		HashSet<String> collectedResponsibilities = new HashSet<String>();
		for (Presentation presentation : allPresentations) {
			for (Slide slide : presentation.getSlides()) {
				collectedResponsibilities.addAll(Problem.getSourceProblem(slide).getCoordination()
					.getResponsibilities());
			}
		}
		final SModel currentModel = ProductModelHandlingPlugin.getInstance().getCurrentModel();
		if (currentModel != null) {
			Enumeration<?> constraints = currentModel.getEntities(Constraint.class);
			while (constraints.hasMoreElements()) {
				Constraint constraint = (Constraint) constraints.nextElement();
				collectResponsibilities(constraint.getProblems(), collectedResponsibilities);
				collectResponsibilities(constraint.getCategories(), collectedResponsibilities);
			}
		}
		responsibilities.clear();
		responsibilities.addAll(collectedResponsibilities);
	}

	private static void collectResponsibilities(Collection<?> problemStates,
		HashSet<String> allResponsibilities)
	{
		Iterator<?> iter = problemStates.iterator();
		while (iter.hasNext()) {
			ProblemStateInterface issue = (ProblemStateInterface) iter.next();
			collectResponsibilities(issue, allResponsibilities);
			// If the issue has issue parts.
			if (issue instanceof Problem) {
				Problem problem = (Problem) issue;
				for (Entity entity : problem.getEntitiesWithoutState(DecisionState.INFORMATION)) {
					if ((problem.isComponentState(entity))) {
						collectResponsibilities(problem.getComponentState(entity),
							allResponsibilities);
					}
				}
			}
		}
	}

	private static void collectResponsibilities(ProblemStateInterface problemState,
		HashSet<String> allResponsibilities)
	{
		ProblemStateInterface parentProblem =
			Problem.getParentIssue(problemState);
		if (parentProblem != null) {
			return;
		}
		allResponsibilities.addAll(problemState.getCoordination().getResponsibilities());
	}
	
	/**
	 * Updates all resolutions from the resolutions used in the presentations.
	 */
	public static void updateAllResolutions()
	{
		// Rebuilt only from resolutions used in slides. A custom resolution added with
		// addResolution but not used in any slide is lost here. A null presentations model (no
		// current model) throws.
		resolutions.clear();
		resolutions.addAll(Arrays.asList(getPresentationsModel().getResolutions()));
	}

	/**
	 * Updates all stages from the stages used in the presentations.
	 */
	public static void updateAllStages()
	{
		// Same rule as for resolutions: stages not used in any slide are dropped.
		stages.clear();
		stages.addAll(Arrays.asList(getPresentationsModel().getStages()));
	}
	
	/**
	 * Propagate a PlugInStateChangedEvent for the slide data has been changed.
	 * 
	 * @param source
	 *            the source.
	 */
	public static void fireSlideDataChanged(Object source)
	{
		// Every fire helper sends the given source with the plugin instance. Listeners tell the
		// events apart only by the shared type constant.
		PresentationPlugin.getInstance().firePlugInStateChangedEvent(
			new PresentationPluginStateChangedEvent(source, PresentationPlugin.getInstance(),
				PresentationPluginStateEventTypes.SLIDE_DATA_CHANGED));
	}

	/**
	 * Propagate a PlugInStateChangedEvent for a selection of a slide is done.
	 * 
	 * @param source
	 *            the source.
	 */
	public static void fireSlideSelectionChanged(Object source)
	{
		PresentationPlugin.getInstance().firePlugInStateChangedEvent(
			new PresentationPluginStateChangedEvent(source, PresentationPlugin.getInstance(),
				PresentationPluginStateEventTypes.SLIDE_SELECTION_CHANGED));
	}

	/**
	 * Propagate a PlugInStateChangedEvent for a new slide has been added.
	 * 
	 * @param source
	 *            the source.
	 */
	public static void fireSlideAdded(Object source)
	{
		PresentationPlugin.getInstance().firePlugInStateChangedEvent(
			new PresentationPluginStateChangedEvent(source, PresentationPlugin.getInstance(),
				PresentationPluginStateEventTypes.SLIDE_ADDED));
	}

	/**
	 * Propagate a PlugInStateChangedEvent for a comment has been added to a slide.
	 * 
	 * @param source
	 *            the source.
	 */
	public static void fireCommentAdded(Object source)
	{
		PresentationPlugin.getInstance().firePlugInStateChangedEvent(
			new PresentationPluginStateChangedEvent(source, PresentationPlugin.getInstance(),
				PresentationPluginStateEventTypes.COMMENT_ADDED));
	}

	/**
	 * Propagate a PlugInStateChangedEvent for marking state of a slide has been changed.
	 * 
	 * @param source
	 *            the source.
	 */
	public static void fireMarkingChanged(Object source)
	{
		PresentationPlugin.getInstance().firePlugInStateChangedEvent(
			new PresentationPluginStateChangedEvent(source, PresentationPlugin.getInstance(),
				PresentationPluginStateEventTypes.SLIDE_MARKING_CHANGED));
	}

	/**
	 * Propagate a PlugInStateChangedEvent for a presentation has been renamed.
	 * 
	 * @param source
	 *            the source.
	 */
	public static void firePresentationRenamed(Object source)
	{
		PresentationPlugin.getInstance().firePlugInStateChangedEvent(
			new PresentationPluginStateChangedEvent(source, PresentationPlugin.getInstance(),
				PresentationPluginStateEventTypes.PRESENTATION_RENAMED));
	}
	
	/**
	 * Returns a formatted String representation of the given date, or an empty string if the
	 * date is <code>null</code>.
	 * 
	 * @param dateToBeFormatted
	 *            the date to format.
	 */
	public static String getFormattedDateAsString(Date dateToBeFormatted)
	{
		// Uses the full date format. Date pickers use the date-only format.
		String string = "";
		if (dateToBeFormatted != null) {
			string = UnitSettingPlugin.getInstance().getDateFormat().format(dateToBeFormatted);
		}
		return string;
	}
}
