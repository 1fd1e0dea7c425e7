/*
 * Groups issues and subcategories through Refers relations and takes its id from the owning model
 * at construction. Before a child is added, its Refers links to existing parents are removed, and
 * each former parent other than this one keeps the child through a HasParts relation instead.
 * Issue queries follow Refers links one level deep or, when recursive, without a depth limit. On
 * deserialization the id is reconciled with the model counter, and the single issue viewpoint is
 * migrated into the viewpoint list.
 */
package com.renlerex.sae.redox;

import com.renlerex.sae.greenox.IssueViewpoint;
import com.renlerex.sae.greenox.Problem;
import com.renlerex.util.extensions.ExtensionInterface;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Set;
import java.util.SortedSet;

/**
 * A grouping store for {@link Issue}s and Sub-Category objects.
 * Each Category object has properties such as
 * a unique identifier, a name and {@link IssueViewpoint} preferences.
 *
 */
@ExtensionInterface
public class Category
    extends Item
{
    static final long serialVersionUID = -2040752858380185447L;

    /**
     * Zero means no id was assigned; readObject hands out a fresh id when it reads zero.
     */
    private int id = 0;
    private String name = "";
    private Model model = null;
    /**
     * A single-viewpoint slot kept alongside the list; readObject folds it into issueViewpoints.
     */
    protected IssueViewpoint issueViewpoint = null;
    protected ArrayList<IssueViewpoint> issueViewpoints = null;

    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    @Override
    public String getDisplayName()
    {
        return this.getName();
    }

    public Category(Model model)
    {
        super();
        this.model = model;
        // The model must be non-null here, or construction throws NullPointerException.
        this.id = model.nextId();
    }

    public Model getModel()
    {
        return model;
    }

    public void addIssue(Issue issue)
    {
        // Deleted issues are ignored without any message.
        if (!issue.isDeleted()) {
            detachFromParents(issue);
            relate(Refers.class, issue);
        }
    }

    private void detachFromParents(Item child)
    {
        SortedSet<Item> parents = child.getRelated(Refers.class, false);
        if (!parents.isEmpty()) {
            child.unrelate(Refers.class, parents, false);

            for (Item parent : parents) {
                // This category is skipped because the caller relates it to the child again right
                // after detaching.
                if (parent == this) {
                    // nothing to do, parent will try to re-adopt child
                } else {
                    // A former parent other than this one loses its Refers link but keeps the
                    // child through a HasParts relation.
                    parent.unrelate(Refers.class, child);
                    parent.relate(HasParts.class, child);
                }
            }
        }
    }

    public void addSubCategory(Category subCategory)
    {
        // A category cannot be added to itself; the attempt is only reported on standard error.
        if (this != subCategory) {
            detachFromParents(subCategory);
            relate(Refers.class, subCategory);
        } else {
            System.err.println("Relating " + subCategory.getDisplayName() + " to itself");
        }
    }

    @SuppressWarnings("unchecked")
    public <T extends Category> Set<T> getSubCategories()
    {
        return (Set<T>) getRelated(Refers.class, true, Category.class);
    }

    public <T extends Issue> Set<T> getIssues()
    {
        return getIssues(false);
    }

    @SuppressWarnings("unchecked")
    public <T extends Issue> Set<T> getIssues(boolean recursive)
    {
        // Depth 1 returns only direct issues; Integer.MAX_VALUE lets the traversal descend through
        // every nested subcategory.
        int depth = 1;
        if (recursive) {
            depth = Integer.MAX_VALUE;
        }

        return (Set<T>) getRelated(Refers.class, true, Issue.class, depth);
    }

    @SuppressWarnings("unchecked")
    public <T> Set<T> getIssuesAndCategories()
    {
        return (Set<T>) getRelated(Refers.class);
    }

    @Override
    protected void addRelationsToModel()
    {
        addRelationsTo(model.getRelationsStore());
    }

    /**
     * Returns the count of all the issues within this Category including the issues under possible
     * sub-categories.
     *
     * @return total count of issues
     */
    public int getIssuesCount()
    {
        return getIssuesCount(null);
    }

    /**
     * Returns the count of all the issues within this Category including the issues under possible
     * sub-categories.
     *
     * @param filter Item filter
     *
     * @return total count of issues
     */
    public int getIssuesCount(ItemFilter<Object> filter)
    {
        // Counts issues from all nesting levels, then removes those the filter rejects; a null
        // filter counts every issue.
        Set issues = getIssues(true); // All issues under this category and all subcategories
        if (filter != null) {
            Iterator iter = issues.iterator();
            while (iter.hasNext()) {
                if (!filter.accept(iter.next())) {
                    iter.remove();
                }
            }
        }
        return issues.size();
    }

    @Override
    public int compareTo(Object o)
    {
        if (o instanceof Category) {
            // Orders by id difference; for example, id 5 against a category with id 8 gives -3, so
            // this one sorts first. Issues are compared by their getId, and any other object makes
            // this one sort after it.
            return id - ((Category) o).getId2();
        } else if (o instanceof Issue) {
            return id - ((Issue) o).getId();
        }
        return 1;
    }

    @Override
    public void delete()
    {
        // Viewpoints are cleared only when no Problem presents this category; the inherited delete
        // runs in either case.
        if (!Problem.isPresentedIn(this)) {
            if (issueViewpoints != null) {
                for (IssueViewpoint viewpoint : issueViewpoints) {
                    viewpoint.clear();
                }
                issueViewpoints.clear();
                issueViewpoints = null;
            }
            if (issueViewpoint != null) {
                issueViewpoint.clear();
                issueViewpoint = null;
            }
        }
        super.delete();
    }


    private void readObject(ObjectInputStream st)
        throws IOException, ClassNotFoundException
    {
        st.defaultReadObject();
        if (model != null) {
            // An id of zero read from the stream gets a fresh id from the model, while a nonzero
            // id is reported to the model through updateLastId.
            if (id == 0) {
                id = model.nextId();
            } else {
                model.updateLastId(id);
            }
        }

        if (issueViewpoint != null) {
            // migrate old issueViewpoint to viewpoints list
            if (issueViewpoints == null) {
                issueViewpoints = new ArrayList<>(3);
                issueViewpoints.add(issueViewpoint);
            } else if (issueViewpoints.isEmpty()) {
                issueViewpoints.add(issueViewpoint);
            }
            // With more than one viewpoint, those without a snapshot are dropped, but the size
            // check keeps at least one. For example, [A without snapshot, B with, C without]
            // becomes [B], and if issueViewpoint was A it is then pointed at B.
            if (issueViewpoints.size() > 1) {
                // get rid of extras without a snapshot, keeping at least one
                Iterator iter = issueViewpoints.iterator();
                while (iter.hasNext()) {
                    IssueViewpoint iv = (IssueViewpoint) iter.next();
                    if (!iv.hasSnapshot() && issueViewpoints.size() > 1) {
                        iter.remove();
                    }
                }
                if (!issueViewpoints.isEmpty() && !issueViewpoints.contains(issueViewpoint)) {
                    issueViewpoint = issueViewpoints.get(0);
                }
            }
        }
    }


    /**
     * Package-private id accessor that compareTo uses to read another category's id.
     */
    int getId2()
    {
        return id;
    }

}
