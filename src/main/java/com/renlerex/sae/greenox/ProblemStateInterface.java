package com.renlerex.sae.greenox;

import com.renlerex.sae.redox.Entity;
import com.renlerex.sae.redox.Hyperlink;
import com.renlerex.sae.redox.IssueCoordination;
import com.renlerex.sae.redox.Model;
import com.renlerex.util.extensions.ExtensionInterface;

import java.util.List;
import java.util.Set;

/**
 * The state of a checking result item that the user handles: a problem, a category of problems,
 * or one component of a problem. It carries the user's decision, the coordination data (status,
 * comments, assignment) and the viewpoints shown in presentations.
 */
@ExtensionInterface
public interface ProblemStateInterface extends ConstraintResultInterface
{
    Comparable getSorterKey();

    String getName();

    /**
     * @return the model the item is in
     */
    Model getModel();

    /**
     * @return true if the state changed
     */
    boolean setDecisionState(DecisionState decisionState);

    IssueCoordination getCoordination();

    void setCoordination(IssueCoordination coordination);

    IssueViewpoint getIssueViewpoint();

    void setIssueViewpoint(IssueViewpoint issueViewpoint);

    List<IssueViewpoint> getIssueViewpoints();

    void setIssueViewpoints(List<IssueViewpoint> issueViewpoints);

    Set<Entity> getAssociatedComponents();

    void setAssociatedComponents(Set<Entity> associatedComponents);

    Set<Entity> getProblemComponents();

    Set<Hyperlink> getHyperlinks();

    String getLocation();

    void setLocation(String location);

    void initializeEmptyLocation();

    boolean getReadState();

    void setReadState(boolean readState);

    boolean getResolutionState();

    boolean isUsedInPresentation();

    void setUsedInPresentation(boolean isUsedInPresentation);
}
