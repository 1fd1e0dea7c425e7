package com.renlerex.saf.plugins.checkingplugin.rule;

import com.renlerex.sae.greenox.DefaultConstraint;
import com.renlerex.sae.greenox.Problem;
import com.renlerex.sae.greenox.ProblemCategory;
import com.renlerex.sae.redox.Entity;
import com.renlerex.sae.redox.EntityFilterInterface;
import com.renlerex.sae.redox.IssueSeverity;
import com.renlerex.sae.renlerex.construction.SModel;
import com.renlerex.saf.plugins.checkingplugin.CheckingPlugin;
import com.renlerex.saf.plugins.modelhandling.BuildingIndustryDomains;
import com.renlerex.saf.plugins.modelhandling.ProductModelHandlingPlugin;
import com.renlerex.sai.pmi.IComponent;
import com.renlerex.util.extensions.ExtensionInterface;

import java.text.MessageFormat;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.ResourceBundle;

/**
 * Base for checking rules. Subclasses supply getCheckedClass. The identity getters are final and
 * read their values through getString keys such as "UID" and "VERSION".
 */
@ExtensionInterface
public abstract class DefaultRule extends DefaultConstraint
{
	private static final long serialVersionUID = -8057654683129904591L;

	/**
	 * Checks if the given building industry domain exists in the model, and adds a problem if it
	 * does not.
	 * 
	 * @param requiredDomain the required domain.
	 * @return {@code true} if the given domain exists, {@code false} otherwise.
	 */
	protected boolean preCheckDomain(BuildingIndustryDomains requiredDomain)
	{
		return preCheckDomains(new BuildingIndustryDomains[] { requiredDomain });
	}

	/**
	 * Checks if any of the given domains exists in the model, and adds a problem if none of the
	 * domains exist.
	 * 
	 * @param requiredDomains The required domains.
	 * @return {@code true} if one of the given domains exists.
	 */
	protected boolean preCheckDomains(BuildingIndustryDomains[] requiredDomains)
	{
		return preCheckDomains(requiredDomains, true);
	}		
	
	/**
	 * With createProblem false, the domains are only tested and nothing is reported. An empty
	 * array matches no model, so it returns false and, if asked, reports the problem.
	 */
	protected boolean preCheckDomains(BuildingIndustryDomains[] requiredDomains, boolean createProblem)
	{
		final HashSet<BuildingIndustryDomains> required =
			new HashSet<BuildingIndustryDomains>(Arrays.asList(requiredDomains));
		
		// ANY wins before the model is read, even when other domains are listed, so it never
		// yields a problem.
		if (required.contains(BuildingIndustryDomains.ANY)) {
			return true;
		}
		
		final SModel[] models =
			ProductModelHandlingPlugin.getInstance().getCurrentModel().findAll(SModel.class);
		final HashSet<BuildingIndustryDomains> modelDomains = new HashSet<BuildingIndustryDomains>();
		for (int i = 0; i < models.length; ++i) {
			final BuildingIndustryDomains currentDomain = models[i].getDomain();
			
			// Returning on the first match leaves modelDomains partial. It is read only when no
			// model matched, and then it holds every domain seen.
			if (required.contains(currentDomain)) {
				// A required domain exists.
				return true;
			}
			
			modelDomains.add(currentDomain);
		}
		
		if (createProblem) {
			// There is no model of any domain that we need.
			final String problemUid = "DefaultRule.NoDomains";
			// Problem and category share one uid, so the bundle needs ".ProblemName",
			// ".ProblemComment" and ".CategoryName" keys under it. A missing key throws
			// MissingResourceException.
			final String categoryUid = "DefaultRule.NoDomains";
			
			final Problem problem = createProblem(problemUid, IssueSeverity.NORMAL);
			
			for (int i = 0; i < models.length; ++i) {
				problem.addEntity(models[i]);
			}
			final ResourceBundle resources = CheckingPlugin.getInstance().getResources();
			problem.setName(resources.getString(problemUid + ".ProblemName"));
			
			// Pattern argument {0} is the domains found in the model and {1} the domains required.
			// The order of {0} follows HashSet iteration, and the order of {1} follows the
			// caller's array.
			final String comment = MessageFormat.format(
				resources.getString(problemUid + ".ProblemComment"), joinElements(modelDomains), joinElements(Arrays.asList(requiredDomains)));
			problem.setGeneratedComment(comment);
			
			final ProblemCategory category = getCategory(categoryUid);
			category.setName(resources.getString(categoryUid + ".CategoryName"));

			category.addIssue(problem);
		}
		
		return false;
	}	
		
	/**
	 * Joins toString texts with ", " and no trailing separator. An empty collection gives "", and
	 * a null element throws NullPointerException.
	 */
	private String joinElements(Collection<?> elements)
	{
		StringBuilder builder = new StringBuilder();
		Iterator<?> iterator = elements.iterator();
		while (iterator.hasNext()) {
			builder.append(iterator.next().toString());
			if (iterator.hasNext()) {
				builder.append(", ");
			}
		}
		return builder.toString();
	}

	/**
	 * Checks whether the model contains any objects for which this rule checks and add a problem
	 * as needed. Refer to {@code getEntityClass} for the rule checking entity class.
	 * @param filter the entity filter for filtering out items that are not of interest.
	 * @param comment the comment string for the missing objects.
	 * @return {@code true} if no problem was found and {@code false} otherwise.
	 */
	protected boolean preCheckCommponents(EntityFilterInterface filter, String comment) 
	{
		// One matching component is enough to pass. Unlike preCheckDomains, the comment is used as
		// given, not formatted.
		if (getTargetModel().find(getCheckedClass(), filter) != null) {
			return true;
		}

		// There are no components that we need.
		final String problemUid = "DefaultRule.NoComponents";
		final String categoryUid = "DefaultRule.NoComponents";
		
		final Problem problem = createProblem(problemUid, IssueSeverity.NORMAL);
		
		// With no component to attach it to, the problem is attached to every SModel of the target
		// model instead.
		final SModel[] models =
			getTargetModel().findAll(SModel.class);
		for (int i = 0; i < models.length; ++i) {
			problem.addEntity(models[i]);
		}
		final ResourceBundle resources = CheckingPlugin.getInstance().getResources();
		problem.setName(resources.getString(problemUid + ".ProblemName"));
		problem.setGeneratedComment(comment);

		
		final ProblemCategory category = getCategory(categoryUid);
		category.setName(resources.getString(categoryUid + ".CategoryName"));

		category.addIssue(problem);

		return false;
	}	
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public final String getAuthor()
	{
		return getString("AUTHOR");
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public final String getAuthorTag()
	{
		return getString("AUTHOR_TAG");
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public final String getConstraintUID()
	{
		return getString("UID");
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public final String getVersion()
	{
		return getString("VERSION");
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public final String getReleaseDate()
	{
		return getString("DATE");
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public final Class<?> getEntityClass() 
	{
		// Final, so the class reported here is always the one getCheckedClass returns.
		return getCheckedClass();
	}
		
	/**
	 * Checks entities of this class. If you want to check something general, e.g. all storeys,
	 * return Entity here.
	 */
	protected abstract Class<?> getCheckedClass();
	
	/**
	 * The identifier is "uid;" plus entity ids, sorted and ':'-separated for collections, so the
	 * same entities in any order give the same identifier. For example, ids 42, 7 and 19 give
	 * "uid;7:19:42", and one entity with id 42 gives "uid;42". An empty collection gives "uid;"
	 * and no entities. Every element must be an Entity or the cast throws.
	 */
	private Problem buildProblem(String problemUID,
								 Object target, 
							 	 String name,
							 	 String generatedComment,
							 	 IssueSeverity severity)
	{
		// Create problem type with identifier from problem UID and sorted IDs of components.
		StringBuilder identifier = new StringBuilder(problemUID);
		identifier.append(";");
		if (target instanceof Collection<?>) {
			Collection<?> collection = (Collection<?>)target;
			int[] ids = new int[collection.size()];
			int i = 0;
			for (Object object : collection) {
				ids[i++] = ((Entity) object).getId();
			}
			Arrays.sort(ids);
			for (int j = 0; j < ids.length; ++j) {
				identifier.append(ids[j]);
				if (j < ids.length - 1) {
					identifier.append(':');
				}
			}
		} else {
			identifier.append(((Entity) target).getId());
		}
		Problem problem = createProblem(identifier.toString(), severity);
		
		if (target instanceof Collection<?>) {
			for (Object object : (Collection<?>) target) {
				problem.addEntity((Entity) object);
			}
		} else {
			problem.addEntity((Entity) target);	
		}			
		problem.setName(name);	
		problem.setGeneratedComment(generatedComment);	
		
		return problem;
	}
	
	/**
	 * Creates new issue. A problem type is automatically created based on <code>problemUID</code> and
	 * the IDs of the targeted entities. This should be used when a problem targets a few entities.
	 *
	 * @param problemUID Unique id of the problem.
	 * @param targets The targeted entities.
	 * @param name The name of the issue.
	 * @param generatedComment The comment string shown in the problem table.
	 * @param severity The severity of the issue.
	 * @return the issue.
	 */
	public Problem createProblem(String problemUID,
			 				     Collection<?> targets, 
			 				     String name,
			 				     String generatedComment,
			 				     IssueSeverity severity)
	{	
		return buildProblem(problemUID, targets, name, generatedComment, severity);
	}

	/**
	 * Creates new issue. A problem type is automatically created based on <code>problemUID</code> and
	 * the ID of the targeted component.
	 *
	 * @param problemUID Unique id of the problem.
	 * @param targetComponent An entity which the problem targets to.
	 * @param name the name of the issue.
	 * @param generatedComment the comment string shown in the problem table.
	 * @param severity The severity of the issue.
	 * @return The generated issue or problem.
	 */
	public Problem createProblem(String problemUID,
			 				     IComponent targetComponent, 
			 				     String name,
			 				     String generatedComment,
			 				     IssueSeverity severity)
	{
		return buildProblem(problemUID, targetComponent, name, generatedComment, severity);
	}
}
