/*
 * Groups problems and nested categories of a model, and derives each summary state (decision,
 * severity, resolution, read) from the children reached through Refers relations. Setting decision
 * or read state is pushed down to every child, so nested categories recurse through the same
 * methods. getDOMElement renders the tree into a report element, depth first, sorted by the given
 * ReportFiller. A lazily created issue viewpoint holds the location, which is also cached in a
 * field, and custom serialization restores fields by name so that streams lacking newer fields
 * still load.
 */
package com.renlerex.sae.greenox;

import com.renlerex.sae.redox.Category;
import com.renlerex.sae.redox.Entity;
import com.renlerex.sae.redox.Hyperlink;
import com.renlerex.sae.redox.IssueCoordination;
import com.renlerex.sae.redox.IssueSeverity;
import com.renlerex.sae.redox.ItemFilter;
import com.renlerex.sae.redox.Model;
import com.renlerex.sae.redox.Refers;
import com.renlerex.saf.core.util.reporting.SafElement;
import com.renlerex.saf.plugins.checkingplugin.ReportFiller;
import com.renlerex.saf.plugins.checkingplugin.Reporting;
import com.renlerex.saf.plugins.checkingplugin.rule.LocationUtils;
import com.renlerex.saf.plugins.java3dplugin.Snapshot;
import com.renlerex.saf.plugins.presentationplugin.PresentationPlugin;
import com.renlerex.util.extensions.ExtensionInterface;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import javax.swing.Icon;

import org.jdom.Element;


/**
 * This is a container class to store a group of issues.
 */
@ExtensionInterface
public class ProblemCategory extends Category implements ProblemStateInterface, Serializable {

	static final long serialVersionUID = 2689934066440576314L;
	/**
	 * Null means no explicit key, in which case getSorterKey falls back to the display name.
	 */
	private Comparable sorterKey = null;
	/**
	 * Cache location to speed up getting the location the next time.
	 */
	private String location;
	/**
	 * Defaults to true; writeObject copies it onto the viewpoint, and readObject takes the
	 * viewpoint's flag when the stream lacks this field.
	 */
	private boolean isUsedInPresentation = true;
	/**
	 * Created on first use by getCoordination, or by readObject from the viewpoint.
	 */
	private IssueCoordination coordination = null;
	

	public ProblemCategory(Model aModel) {
		super(aModel);
	}

	/**
	 * Gets the decision state of this category. Returns the highest decision state of the
	 * children, or UNDEFINED if any of the children is undefined.
	 */
	@Override
	public DecisionState getDecisionState() {

		// The maximum is updated before the UNDEFINED check, so any UNDEFINED child still forces
		// UNDEFINED. With no children the result is UNDEFINED; with children ACCEPTED and REJECTED
		// it is whichever compares higher in DecisionState's order.
		DecisionState myParentState = DecisionState.UNDEFINED;

		Set<ProblemStateInterface> subItems = getIssuesAndCategories();
		for (ProblemStateInterface item : subItems) {
			DecisionState currentState = item.getDecisionState();

			if (currentState.compareTo(myParentState) > 0) {
				myParentState = currentState;
			}
			if (currentState == DecisionState.UNDEFINED) {
				return DecisionState.UNDEFINED;
			}
		}

		return myParentState;
	}

	/**
	 * Checks if category or its subordinates has given state.
	 */
	@Override
	public boolean hasState(IssueSeverity severity, DecisionState state) {
		Set<ProblemStateInterface> subItems = getIssuesAndCategories();
		for (ProblemStateInterface item : subItems) {
			// Skip self-references to avoid following a cycle.
			if (item == this) {
				// Only an item identical to this category is skipped; the message goes to standard
				// error without a line break.
				System.err.print("Cycle in category relations");
				continue;
			}

			if (item.hasState(severity, state)) {
				return true;
			}
		}
		return false;
	}

  @Override
	public boolean getResolutionState() {
		// Reads the Refers relations directly and ignores related objects that are not
		// ProblemStateInterface. With none, the category counts as resolved.
		Iterator i = getRelated(Refers.class).iterator();
		while (i.hasNext()) {
			
			Object problemObject = i.next();
			if (!(problemObject instanceof ProblemStateInterface)) {
				continue;
			}
			
			boolean resolved = ((ProblemStateInterface) problemObject).getResolutionState();
			if (!resolved) {
				// Stops at the first unresolved child, so later children are not queried.
				return resolved;
			}
		}
		return true;
	}

	/**
	 * Gets all read states and recursively returns false if any issues or categories are unread.
	 */
  @Override
	public boolean getReadState() {
		// Only Problem and ProblemCategory relations count, and nested categories recurse. A
		// category with no such children is reported as read.
		Iterator i = getRelated(Refers.class).iterator();
		while (i.hasNext()) {
			Object problemObject = i.next();
			if (problemObject instanceof Problem) {
				Problem problem = (Problem) problemObject;
				boolean read = problem.getReadState();
				if (!read) {
					return false;
				}
			} else if (problemObject instanceof ProblemCategory) {
				ProblemCategory category = (ProblemCategory) problemObject;
				boolean hasUnRead = category.getReadState();
				if (!hasUnRead) {
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * Sets category and its subCategories and Problems decision state
	 *  @param  state      Decision state which will be set to all children
	 */
  @Override
	public boolean setDecisionState(DecisionState state) {
		boolean changed = false;
		
		Set<ProblemStateInterface> subItems = getIssuesAndCategories();
		for (ProblemStateInterface problem : subItems) {
			// The non-short-circuit | makes every child receive the state even after one reported
			// a change; with || the remaining children would be skipped.
			changed = changed | problem.setDecisionState(state);
		}
		return changed;
	}

	/**
	 * Sets category and its subCategories and Problems read state
	 * @param read Read state which will be set to all children
	 */
  @Override
	public void setReadState(boolean read) {
		// Each nested category handles its own children in turn, so the flag reaches every level.
		for (Object problemObject : getRelated(Refers.class)) {
			if (problemObject instanceof ProblemStateInterface) {
				((ProblemStateInterface) problemObject).setReadState(read);
			}
		}
	}

	/**
	 * Returns all Problem-objects that are under this category.
	 */
	public Set<Problem> getProblems() {
		// Unlike collectProblems, the traversal depth here is left to getRelated through the
		// Integer.MAX_VALUE argument.
		return getRelated(Refers.class, true, Problem.class, Integer.MAX_VALUE);
	}

	/**
	 * Adds to the collection all affected entities recursively which matches the given filter.
	 * 
	 * @param addTo                         Collection where all entities are put in
	 * @param informationEntitiesCollection Collection for information entities, - these are not
	 *                                      added to problemEntities collection
	 * @param filter                        Filter
	 */
	public void getEntities(Set addTo, Set informationEntitiesCollection, ItemFilter filter) {
		
		Set<ProblemStateInterface> subItems = getIssuesAndCategories();
		for (ProblemStateInterface item : subItems) {

			// The filter is applied twice: first to each problem or category, then to each
			// involved entity. A null filter accepts everything.
			if (filter != null && !filter.accept(item)) {
				continue;
			}

			if (item instanceof Problem) {
				Problem problem = (Problem) item;
				Collection<Entity> affectedEntities = problem.getAllInvolvedEntities();

				for (Entity entity : affectedEntities) {
					if (filter == null || filter.accept(entity)) {
						DecisionState state = problem.getDecisionState(entity);
						// The decision is per entity, so one problem can place some entities in
						// addTo and others in the information set. When that set is null,
						// INFORMATION entities are dropped.
						if (state != DecisionState.INFORMATION) {
							addTo.add(entity);
						} else if (informationEntitiesCollection != null) {
							informationEntitiesCollection.add(entity);
						}
					}
				}
			} else if (item instanceof ProblemCategory) {
				ProblemCategory category = (ProblemCategory) item;
				// The same two sets are passed down, so entities from every level accumulate in
				// one place and duplicates collapse in the sets.
				category.getEntities(addTo, informationEntitiesCollection, filter);
			}
		}
	}

	/**
	 * Returns XML element of this category and all subordinate information for report.
	 * 
	 * @param reportFiller Report filler used for sorting the children.
	 * @return Element          The XML element of this category.
	 */
	public Element getDOMElement(ReportFiller reportFiller) {
		Element categoryElement = new SafElement("Category");
		Element categoryInfo = new SafElement("CategoryInfo");
		categoryInfo.addContent(new SafElement("CategoryName").addContent(getName()));
		categoryInfo.addContent(new SafElement("Severity").addContent(getSeverity().getName()));
		
		// getCoordination never returns null and fills an empty title with the category name, so
		// Title is written whenever the name is non-empty.
		String title = this.getCoordination().getTitle();
		if (title != null && !title.isEmpty()) {
			categoryElement.addContent(new SafElement("Title").setText(title));
		}
		
		String description = this.getCoordination().getDescription();
		if (description != null && !description.isEmpty()) {
			categoryElement.addContent(new SafElement("Description").setText(description));
		}
		
		@SuppressWarnings("unchecked")
		List <IssueViewpoint> viewpoints = getIssueViewpoints();
		if (viewpoints != null && viewpoints.size() > 0) {

			Element viewPoints = new SafElement("ViewPoints");
			categoryElement.addContent(viewPoints);
			for (IssueViewpoint viewpoint : viewpoints) {
				Element currentViewPoint = new SafElement("ViewPoint");
				
				// Add image
				Snapshot snapshot = viewpoint.getSnapshot();
				if (snapshot != null && snapshot.getPngBytes() != null) {
					// The MIME encoder wraps the Base64 text into lines of at most 76 characters
					// separated by CRLF.
					Base64.Encoder encoder = Base64.getMimeEncoder();
					String imageString = encoder.encodeToString(snapshot.getPngBytes());
					currentViewPoint.addContent(new SafElement("Image").addContent(imageString));
				}
				// Add viewpoint comments
				boolean includeAuthor = PresentationPlugin.getInstance().isShowAuthorInReports();
				boolean includeDate = PresentationPlugin.getInstance().isShowDateInReports();
				String commentsString = viewpoint.getComments().toString(includeAuthor, includeDate);
				// When toString returns null, no UserComment element is written for that
				// viewpoint.
				if (commentsString != null) {
					currentViewPoint.addContent(new SafElement("UserComment").addContent(commentsString));
				}
				viewPoints.addContent(currentViewPoint);
			}
		}
		// get subcategories of current category and sort them
		categoryElement.addContent(categoryInfo);

		Object[] sortedCategories;
		
		SubCategories: {
			
			sortedCategories = reportFiller.sortCollection(getSubCategories());
	
			for (int i = 0; i < sortedCategories.length; i++) {
	
				// The cast assumes that getSubCategories yields only ProblemCategory items.
				ProblemCategory category = (ProblemCategory) sortedCategories[i];
				
				// We need to check if there are any problems in visible categories
				if (Reporting.hasMatchingChildren(category)) {
					Element currentChild = category.getDOMElement(reportFiller);
					categoryElement.addContent(currentChild);
				}
			}
			
		}
		// The Issues element is always added, even when no issue passes the filters.
		Element issues = new SafElement("Issues");
		categoryElement.addContent(issues);
		Object[] sortedIssues;
		
		sortedIssues = reportFiller.sortCollection(getIssues(false));
			
		for (int i = 0; i < sortedIssues.length; i++) {
			Problem subProblem = (Problem) sortedIssues[i];
			// Issues that fail Reporting's filters are omitted but still took part in sorting.
			if (Reporting.matchesFilters(subProblem)) {
				Element currentSubchild = subProblem.getDOMElement(reportFiller);
				issues.addContent(currentSubchild);
			}
		}

		return categoryElement;
	}

	/**
	 * @return  Number of resolved problems in this category any levels under.
	 * @param   filter  Optional filter for checking problems
	 */
	public int getResolvedProblemsCount(ItemFilter filter) {
		
		HashSet<Problem> resolvedProblems = new HashSet<Problem>();
		Set<Problem> problems = getIssues(true);
		
		for (Problem problem : problems) {
			
			boolean resolved = problem.getResolutionState();
			// Resolution is checked before the filter, and a null filter counts every resolved
			// problem; the size of the resulting set is the count.
			if (resolved && (filter == null || filter.accept(problem))) {
				resolvedProblems.add(problem);
			}
		}
		
		return resolvedProblems.size();
	}

	/* (non-Javadoc)
	 * @see com.renlerex.sae.greenox.ProblemStateInterface#getSeverity()
	 */
  @Override
	public IssueSeverity getSeverity() {
		
		// The search starts at MINOR, so an empty category, or one whose children are all MINOR,
		// reports MINOR. If a child reports MAJOR and MAJOR compares higher, MAJOR is returned.
		IssueSeverity severity = IssueSeverity.MINOR;
		Set<ProblemStateInterface> children = getIssuesAndCategories();

		for (ProblemStateInterface item : children) {
			if (item.getSeverity().compareTo(severity) > 0) {
				severity = item.getSeverity();
			}
		}
		return severity;
	}

	/* (non-Javadoc)
	 * @see com.renlerex.sae.greenox.ProblemStateInterface#getResult()
	 */
  @Override
	public ConstraintResultsEnumeration getResult() {
		// Categories carry no constraint result of their own, so callers get null.
		return null;
	}

  @Override
	public Comparable getSorterKey() {
		if(sorterKey == null) {
			
			// The fallback is computed on each call and is not stored in sorterKey.
			return getDisplayName();
		}
		return sorterKey;
	}
	
	public void setSorterKey(Comparable sorterKey) {
		this.sorterKey = sorterKey;
	}
  
  @Override
  public IssueViewpoint getIssueViewpoint() {
    return issueViewpoint;
  }

  @Override
  public void setIssueViewpoint(IssueViewpoint issueViewpoint) {
    // The comparison is by identity. The previous viewpoint stays in the list; passing null clears
    // the field but adds nothing to the list.
    if (this.issueViewpoint != issueViewpoint) {
      this.issueViewpoint = issueViewpoint;
      this.addIssueViewPoint(issueViewpoint);
    }
  }

  public void addIssueViewPoint(IssueViewpoint issueViewpoint) {
    if (issueViewpoint != null) {
      // The list is created on first use, so getIssueViewpoints must handle it being absent.
      if (issueViewpoints == null) {
        issueViewpoints = new ArrayList<>(3);
      }
      // Duplicates are detected with equals, so one viewpoint appears only once.
      if (!issueViewpoints.contains(issueViewpoint) && issueViewpoint != null) {
        issueViewpoints.add(issueViewpoint);
      }
    }
  }

  /**
   * Creates Issue Viewpoint for Category if not set before.
   * Note: for internal use only
   * @return Issue Viewpoint of the category 
   * @see IssueViewpoint
   */
  public IssueViewpoint getOrCreateIssueViewpoint() {
    if (issueViewpoint == null) {
      // Adding it to the list as well makes the new viewpoint appear in report output.
      issueViewpoint = new IssueViewpoint();
      this.addIssueViewPoint(issueViewpoint);
    }
    return issueViewpoint;
  }
  
  /**
   * Initialize location for empty problems
   */
  @Override
  public void initializeEmptyLocation() {

    IssueViewpoint viewpoint = getOrCreateIssueViewpoint();
    // An existing location is never overwritten. Exactly one problem lends its own location; with
    // zero or several, the location is computed from all involved entities.
    if (viewpoint.getLocation() == null) {
      String simpleLocation;
      Set<Problem> problems = getProblems();
      if (problems.size() == 1) {
        simpleLocation = problems.iterator().next().getLocation();
      } else {
        Set<Entity> entities = new HashSet<Entity>();
        // A null information set drops INFORMATION entities, and ACCEPT_ALL skips no child.
        getEntities(entities, null, ItemFilter.ACCEPT_ALL);
        simpleLocation = LocationUtils.getLocation(entities);
      }
      viewpoint.setLocation(simpleLocation);
    }
  }
  
	public Icon getIcon() {
    DecisionState state = getDecisionState();
    // ACCEPTED and REJECTED categories show a folder icon for that state. Otherwise the icon
    // follows the highest severity, MAJOR then NORMAL, that still has UNDEFINED descendants, and
    // defaults to MINOR.
    if (state == DecisionState.ACCEPTED || state == DecisionState.REJECTED) {
      return state.getFolderIcon();
    } else {
      IssueSeverity severity;
      if (hasState(IssueSeverity.MAJOR, DecisionState.UNDEFINED)) {
        severity = IssueSeverity.MAJOR;
      } else if (hasState(IssueSeverity.NORMAL, DecisionState.UNDEFINED)) {
        severity = IssueSeverity.NORMAL;
      } else {
        severity = IssueSeverity.MINOR;
      }
      return severity.getCategoryIcon();
    }
	}

  @Override
  public List <IssueViewpoint> getIssueViewpoints() {
    if (issueViewpoints == null) {
      // The empty list is immutable, while a non-empty result is the live list, so changes to it
      // affect this category.
      return Collections.emptyList();
    }
    return issueViewpoints;
  }

  @Override
  public void setIssueViewpoints(List <IssueViewpoint> originalViewpoints) {
    if (issueViewpoints == null) {
      // The contents are copied, so later changes to the argument do not affect this category; a
      // null argument throws NullPointerException.
      this.issueViewpoints = new ArrayList <>(originalViewpoints);
    } else {
      issueViewpoints.clear();
      issueViewpoints.addAll(originalViewpoints);
    }
  }
  
  public String getLocation(boolean initialize) {
    // A cached location is returned as is and recomputed only after setLocation; a null result is
    // not cached, so the next call tries again.
    if (location != null) {
      return location;
    }
    // With initialize false, the viewpoint's location is read as it stands, although the viewpoint
    // itself may still be created.
    if (initialize) {
      initializeEmptyLocation();
    }

    location = getOrCreateIssueViewpoint().getLocation();
    return location;
  }
  
  @Override
  public void setLocation(String location) {
    // Both the viewpoint and the cache are updated, so getLocation returns the new value without
    // computing it again.
    getOrCreateIssueViewpoint().setLocation(location);
    this.location = location;
  }
  
  @Override
  public String getLocation() {
    return getLocation(true);
  }
  
  @Override
  public Set<Hyperlink> getHyperlinks() {
    
    Set<Problem> problems = getProblems();
    
    Constraint constraint = null;
    // The first problem with a constraint wins, so with several constraints the set's iteration
    // order decides which links are added.
    for (Problem problem : problems) {
      constraint = problem.getConstraint();
      if (constraint != null) {
        break;
      }
    }
    
    if (constraint != null) {
      Set<Hyperlink> allHyperlinks = super.getHyperlinks();
      
      allHyperlinks.addAll(constraint.getHyperlinks());
      
      return allHyperlinks;
    } else {
      return super.getHyperlinks();
    }
  }
  
  private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
    
    // Fields are read by name with defaults, so a stream without a field still deserializes.
    // Fields of the superclass, such as issueViewpoint, are already restored at this point.
    ObjectInputStream.GetField gf = in.readFields();

    location = (String) gf.get("location", null);
    sorterKey = (Comparable) gf.get("sorterKey", null);
    isUsedInPresentation = gf.get("isUsedInPresentation", true);
    // defaulted is true when the stream did not contain the field, so the flag is taken from the
    // viewpoint.
    if (gf.defaulted("isUsedInPresentation") && issueViewpoint != null) {
      isUsedInPresentation = issueViewpoint.isUsedInPresentation();
    }
    coordination = (IssueCoordination) gf.get("coordination", null);
    // When no coordination was stored, one is built from the viewpoint.
    if (issueViewpoint != null & coordination == null) {
    	coordination = new IssueCoordination(issueViewpoint);
    }

  }

  private void writeObject(ObjectOutputStream out) throws IOException {
    out.defaultWriteObject();
    // After the default fields are written, the flag is copied onto the live viewpoint.
    if (issueViewpoint != null) {
      issueViewpoint.setUsedInPresentation(isUsedInPresentation);
    }
  }

  @Override
  public boolean isUsedInPresentation() {
    return isUsedInPresentation;
  }

  @Override
  public void setUsedInPresentation(boolean isUsedInPresentation) {
    this.isUsedInPresentation = isUsedInPresentation;
  }

	@Override
	public IssueCoordination getCoordination() {
		// Apart from creating the object, this fills in an empty title with the category name and
		// a missing date with the checked date of the model. That requires the model to be a
		// ConstraintModel.
		if (coordination == null) {
			coordination = new IssueCoordination();
		}
		if (coordination.getTitle().isEmpty()) {
			coordination.setTitle(getName());
		}
		if (coordination.getDate() == null) {
			Date date = ((ConstraintModel) getModel()).getCheckedDate();
			coordination.setTimeStamp(date.getTime());
		}
		return coordination;
	}
	
	@Override
	public void setCoordination(IssueCoordination coordination) {
		this.coordination = coordination;
	}

	@Override
	public Set<Entity> getAssociatedComponents() {
		return getRelated(AssociatedWith.class, true, Entity.class);
	}

	@Override
	public Set<Entity> getProblemComponents() {
		return collectProblemComponents();
	}

	private final Set<Entity> collectProblemComponents() {
		// The returned collection is sorted and each item is distinct.
		Set<Entity> result = new TreeSet<>();
		for (Problem problem : collectProblems()) {
			result.addAll(problem.getProblemComponents());
		}
		return result;
	}

	private final Set<Problem> collectProblems() {
		// Gathers only direct problems, then recurses into each directly related subcategory, so
		// problems at every level end up in one set.
		Set<Problem> result = getRelated(Refers.class, true, Problem.class);
		for (ProblemCategory subcategory : getRelated(Refers.class, true, ProblemCategory.class)) {
			result.addAll(subcategory.collectProblems());
		}
		return result;
	}

	@Override
	public void setAssociatedComponents(Set<Entity> associates) {
		// All existing associations are removed before the new ones are added, so the result
		// matches the given set exactly; an empty set clears them.
		for (Entity entity : getAssociatedComponents()) {
			unrelate(AssociatedWith.class, entity);
		}
		for (Entity entity : associates) {
			relate(AssociatedWith.class, entity);
		}
	}

}
