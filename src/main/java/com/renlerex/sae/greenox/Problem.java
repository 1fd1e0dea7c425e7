/*
 * Represents one checking issue whose state is spread over the entities it involves. An
 * InvolvesWithState relation gives each involved entity its own ComponentProblemState, holding a
 * decision state and a severity, and the issue-wide decision, resolution and icon are derived from
 * those per-entity states. The class also keeps viewpoints, coordination (title, description,
 * dates), labels, categories, location and a tracking number, and can write all of it as a report
 * element tree with Base64 snapshot images. Static helpers copy viewpoints, coordination and
 * associated components to items linked by PresentedIn, in either direction. Custom
 * readObject/writeObject keep streams with older field sets readable, and states kept by
 * loadComponentStates are only restored if applyComponentStates runs afterwards.
 */
package com.renlerex.sae.greenox;

import com.renlerex.sae.geometry.Point;
import com.renlerex.sae.redox.Entity;
import com.renlerex.sae.redox.ExternalFile;
import com.renlerex.sae.redox.Hyperlink;
import com.renlerex.sae.redox.Issue;
import com.renlerex.sae.redox.IssueCoordination;
import com.renlerex.sae.redox.IssueSeverity;
import com.renlerex.sae.redox.Item;
import com.renlerex.sae.redox.Model;
import com.renlerex.sae.res.SaeRes;
import com.renlerex.sae.renlerex.SEntity;
import com.renlerex.sae.renlerex.construction.SModel;
import com.renlerex.sae.renlerex.construction.SProduct;
import com.renlerex.sae.renlerex.construction.SSpace;
import com.renlerex.sae.util.Utils;
import com.renlerex.saf.core.util.reporting.SafElement;
import com.renlerex.saf.plugins.checkingplugin.ReportFiller;
import com.renlerex.saf.plugins.checkingplugin.rule.categories.ICategory;
import com.renlerex.saf.plugins.componentviewerplugin.ui.IdentificationType;
import com.renlerex.saf.plugins.java3dplugin.Java3dPlugin;
import com.renlerex.saf.plugins.java3dplugin.Snapshot;
import com.renlerex.saf.plugins.presentationplugin.Comment;
import com.renlerex.saf.plugins.presentationplugin.PresentationPlugin;
import com.renlerex.saf.plugins.presentationplugin.Slide;
import com.renlerex.saf.plugins.unitsettingplugin.LengthFormat;
import com.renlerex.saf.plugins.unitsettingplugin.UnitSettingPlugin;
import com.renlerex.saf.plugins.visualizationplugin.Visualization;
import com.renlerex.sai.pmi.IComponent;
import com.renlerex.util.extensions.ExtensionInterface;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

import javax.media.j3d.Transform3D;
import javax.swing.Icon;

import org.jdom.Element;


@ExtensionInterface
public class Problem
        extends Issue
        implements ProblemStateInterface {
	
    /**
     * Kept fixed so streams with a different field set still match this class; readObject then
     * reads fields by name and falls back to defaults for any that are absent.
     */
    static final long      serialVersionUID = 8352574190465632168L;
    
    /**
     * Shared by all instances. getNextTrackingNumber pre-increments it, so the first number issued
     * after a reset is 1. readObject raises it to at least every loaded tracking number, so
     * numbers issued later do not repeat loaded ones.
     */
    private static int     trackingCounter  = 0;
    /**
     * Holds per-entity states between loadComponentStates and applyComponentStates, and is null
     * afterwards. Being transient, it is also null after deserialization, because field
     * initializers do not run for a deserialized Serializable class.
     */
    transient HashMap<Entity, ComponentProblemState> componentStates  = new HashMap<Entity, ComponentProblemState>();
    /**
     * Opaque key supplied at construction and only handed back by getKey.
     */
    private Object         key;
    /**
     * Defaults to true. writeObject copies it into the primary viewpoint, and readObject reads it
     * back from there when the stream has no field of this name.
     */
    private boolean        isUsedInPresentation = true;
    /**
     * Created lazily by getCoordination, which also fills in a default title and timestamp.
     */
    private IssueCoordination coordination = null;
    private boolean        read;
    /**
     * Cache only: updateResolved recomputes it from the involved entities on every
     * getResolutionState call.
     */
    private boolean        resolved;
    private boolean        touched;
    private String         generatedComment;
    /**
     * When null, getSorterKey falls back to the display name.
     */
    protected Comparable   sorterKey        = null;
    /**
     * Transient and lazily created, so it is null after construction and after deserialization
     * until a category is added; getCategories hides the null.
     */
    private transient Set  categories;
    /**
     * Transient link to the owning constraint. It supplies extra hyperlinks and the default
     * location, and stays null after deserialization until setConstraint is called.
     */
    private transient Constraint constraint;
    /**
     * Zero means no number has been assigned yet; getTrackingId assigns one on first use.
     */
    private int            trackingNumber;
    /**
     * Caches the primary viewpoint's location. setLocation writes both places; getLocation fills
     * this field from the viewpoint.
     */
    private String         location;
    private Visualization  visualization;
    /**
     * Holds trimmed, non-empty labels with no duplicates, in insertion order; addLabel enforces
     * this.
     */
    private List<String>   labels           = new ArrayList<String>();

    /**
     * Filled with seven arguments in this order: display name, x, y, z, type, layer, storey.
     */
    private static final MessageFormat locationFormat =
            new MessageFormat(SaeRes.getString("LOCATIONAT"));

    /**
     * Filled with eight arguments: the same seven as locationFormat, with the unique id inserted
     * second.
     */
    private static final MessageFormat locationWithGuidFormat =
            new MessageFormat(SaeRes.getString("LOCATIONAT_WITH_GUID"));

    /**
     * Starts with no involved entities and no viewpoints, and with tracking number 0 until
     * getTrackingId is first called.
     */
    public Problem(Model aModel, IssueSeverity aSeverity, Object aKey) {
        super(aModel, aSeverity);
        key = aKey;
    }

    private void setRead(boolean st) {
        read = st;
    }

    private boolean getRead() {
        return read;
    }

    private void setResolved(boolean st) {
        resolved = st;
    }

    /**
     * Recomputes the resolution status: resolved unless some involved entity is still undecided.
     */
    private boolean updateResolved() {
        // Starts at true and flips to false on the first undecided entity. An issue with no
        // involved entities therefore counts as resolved; entities in {ACCEPTED, UNDEFINED} give
        // false.
        setResolved(true);
        Iterator iter = getAllInvolvedEntities().iterator();
        while (iter.hasNext()) {
            final Entity e = (Entity) iter.next();
            final DecisionState ds = getDecisionState(e);
            if (ds == DecisionState.UNDEFINED) {
                setResolved(false);
                break;
            }
        }
        return resolved;
    }

    protected void setTouched(boolean t) {
        touched = t;
    }

    public boolean isTouched() {
        return touched;
    }

    public void setGeneratedComment(String aGeneratedComment) {
        generatedComment = aGeneratedComment;
    }

    public String getGeneratedComment() {
        return generatedComment;
    }

    /**
     * Keeps the current component states aside and removes the involved entities.
     */
    void loadComponentStates(Constraint constraint) {
        // Copies the relation's entity-to-state map aside and then empties the relation, so fresh
        // involved entities can be added without losing earlier decisions. If there is no relation
        // yet, nothing changes, including any previously kept states.
        InvolvesWithState tmpRel = findRelation(InvolvesWithState.class);
        if (tmpRel != null) {
            // The field is null after deserialization and after applyComponentStates, so it may
            // need recreating here.
            if (componentStates == null) {
                componentStates = new HashMap<Entity, ComponentProblemState>();
            } else {
                componentStates.clear();
            }
            componentStates.putAll(tmpRel.decisionState);
            // Runs only after the copy, because removing the entities first would lose the states
            // that applyComponentStates later puts back.
            removeAllInvolvedEntities();
        }
    }

    /**
     * Restores the kept component states onto the currently involved entities.
     */
    void applyComponentStates() {
        // For each entity that is involved again and has a kept state, the kept state object
        // replaces the fresh one in the relation. Entities not involved again are simply dropped
        // from the kept map, whose state objects are left undeleted.
        final DecisionState commonDS = DecisionState.INFORMATION;
        if (componentStates != null) {
            InvolvesWithState tmpRel = findRelation(InvolvesWithState.class);
            for (Entity entity: getAllInvolvedEntities()) {
                ComponentProblemState cps = componentStates.get(entity);
                if (cps != null) {
                    ProblemStateInterface psi = tmpRel.getProblemState(entity);
                    // The kept state is skipped when it is already in place, or when the fresh
                    // state is INFORMATION, so entities now only listed for information keep their
                    // new state.
                    if (psi == cps || psi.getDecisionState() == commonDS) {
                        continue;
                    }
                    // The severity comes from the new check result, while the decision stays the
                    // user's. Example: kept ACCEPTED/NORMAL, fresh UNDEFINED/MAJOR gives ACCEPTED
                    // with MAJOR.
                    cps.setSeverity(psi.getSeverity());
                    tmpRel.setProblemState(entity, cps);
                }
            }
            componentStates.clear();
            componentStates = null;
        }
    }

    @Override
    public DecisionState getDecisionState() {
        // Aggregates the entity states by taking the one with the highest DecisionState ordinal,
        // since compareTo on an enum compares declaration order. With no involved entities the
        // result is UNDEFINED.
        DecisionState result = DecisionState.UNDEFINED;
        DecisionState tmp;
        Iterator i = getRelated(InvolvesWithState.class, Entity.class).iterator();
        while (i.hasNext()) {
            Entity entity = (Entity) i.next();
            tmp = getDecisionState(entity);
            
            if (tmp.compareTo(result) > 0) {
                result = tmp;
            }
            
            // One undecided entity makes the whole issue UNDEFINED at once, whatever the other
            // entities hold.
            if (tmp == DecisionState.UNDEFINED) {
                return DecisionState.UNDEFINED;
            }
        }
        
        return result;
    }

    @Override
    public boolean hasState(IssueSeverity aSeverity, DecisionState aDecisionState) {
        // A null argument acts as a wildcard. The severity is matched against the issue-wide
        // severity, and the decision state against any single entity. Example: hasState(MAJOR,
        // UNDEFINED) is true when the issue is MAJOR and at least one entity is still UNDEFINED.
        boolean stateFound = false;
        if (aDecisionState != null) {
            DecisionState tmp = null;
            Iterator i = getRelated(InvolvesWithState.class, Entity.class).iterator();
            while (i.hasNext()) {
                Entity entity = (Entity) i.next();
                tmp = getDecisionState(entity);
                if (tmp == aDecisionState) {
                    stateFound = true;
                    break;
                }
            }
        }
        return ((aSeverity == null || aSeverity == getSeverity())
                && (aDecisionState == null || stateFound));
    }

    @Override
    public boolean getResolutionState() {
        // Recomputes rather than reading the cached field, so the result always reflects the
        // current entity states.
        return updateResolved();
    }

    @Override
    public boolean getReadState() {
        return getRead();
    }

    @Override
    public boolean setDecisionState(DecisionState aDecisionState) {
        // Applies the new state to every involved entity except those marked INFORMATION. The
        // return value ORs the per-entity results, so it is true if any assignment reported true,
        // and false when there are no entities.
        boolean ret = false;
        Collection involvedEntities = getRelated(InvolvesWithState.class, Entity.class);
        for (Iterator i = involvedEntities.iterator(); i.hasNext();) {
            final Entity e = ((Entity) i.next());
            final DecisionState ds = getDecisionState(e);
            if (!DecisionState.INFORMATION.equals(ds)) {
                ret |= assignDecisionState(e, aDecisionState);
            }
        }
        return ret;
    }

    @Override
    public void setReadState(boolean aState) {
        setRead(aState);
    }

    public boolean assignDecisionState(Entity aEntity, DecisionState aDecisionState) {
        // relate is called first so that findRelation has a relation to return even for the very
        // first entity.
        relate(InvolvesWithState.class, aEntity);
        return findRelation(InvolvesWithState.class).assignDecisionState(aEntity,
                aDecisionState);
    }

    public boolean assignSeverity(Entity aEntity, IssueSeverity aSeverity) {
        relate(InvolvesWithState.class, aEntity);
        return findRelation(InvolvesWithState.class).assignSeverity(aEntity, aSeverity);
    }

    public void addEntity(Entity aProductDescriptor) {
        // New entities start UNDEFINED, which makes the issue unresolved and its aggregate
        // decision UNDEFINED.
        assignDecisionState(aProductDescriptor, DecisionState.UNDEFINED);
    }

    public void addCategories(Collection aCategories) {
        if (null == categories) {
            categories = new HashSet();
        }
        // A null collection is ignored, but the empty set is still created.
        if (aCategories != null) {
            categories.addAll(aCategories);
        }
    }

    public void addCategory(ICategory aCategory) {
        if (null == categories) {
            categories = new HashSet();
        }
        categories.add(aCategory);
    }

    public Set getCategories() {
        // When categories exist, the live set is returned and changes to it alter the issue;
        // otherwise the shared immutable empty set is returned.
        return categories != null? categories: Collections.EMPTY_SET;
    }

    public void addInvolvedEntities(Collection<? extends IComponent> aCollection, DecisionState aState) {
        Iterator i = aCollection.iterator();
        while (i.hasNext()) {
            // Each element is cast to Entity, so a non-Entity element throws ClassCastException
            // partway through, after the earlier elements have been added.
            assignDecisionState((Entity) i.next(), aState);
        }
    }

    public void addInvolvedEntities(Collection<?> aCollection) {
        Iterator i = aCollection.iterator();
        while (i.hasNext()) {
            // The untyped overload; every element starts UNDEFINED via addEntity.
            addEntity((Entity) i.next());
        }
    }

    public boolean isComponentState(Entity aEntity) {
        // Returns false rather than failing when no entity has been involved yet.
        InvolvesWithState tmpRel = findRelation(InvolvesWithState.class);
        if (tmpRel == null) {
            return false;
        } else {
            return tmpRel.hasProblemState(aEntity);
        }
    }

    public ProblemStateInterface getComponentState(Entity aEntity) {
        final InvolvesWithState tmpRel = findRelation(InvolvesWithState.class);
        // Returns null when the relation does not exist yet.
        return tmpRel == null? null: tmpRel.getProblemState(aEntity);
    }

    public DecisionState getDecisionState(Entity aEntity) {
        final InvolvesWithState tmpRel = findRelation(InvolvesWithState.class);
        // Returns null, not UNDEFINED, when the relation does not exist yet.
        return tmpRel != null? tmpRel.getDecisionState(aEntity): null;
    }
    
    public Set<Entity> getEntitiesWithState(DecisionState aState) {
        final HashSet<Entity> result = new HashSet<Entity>();
        final Iterator entities = getAllInvolvedEntities().iterator();
        while (entities.hasNext()) {
            final Entity entity = (Entity) entities.next();
            // Compared by identity, which is exact for enum constants.
            if (getDecisionState(entity) == aState) {
                result.add(entity);
            }
        }
        return result;
    }

    public Set<Entity> getEntitiesWithoutState(DecisionState aState) {
        final HashSet<Entity> result = new HashSet<Entity>();
        final Iterator entities = getAllInvolvedEntities().iterator();
        while (entities.hasNext()) {
            final Entity entity = (Entity) entities.next();
            // Returns the complement of getEntitiesWithState for the same state.
            if (getDecisionState(entity) != aState) {
                result.add(entity);
            }
        }
        return result;
    }
    
    public Set<Entity> getForInformationEntities() {
    	return getEntitiesWithState(DecisionState.INFORMATION);
    }

    public Collection<Entity> getAllInvolvedEntities() {
        return getRelated(InvolvesWithState.class);
    }

    private void addViewpointContent(IssueViewpoint viewpoint, Element commentsRoot) {
        // Whether author and date appear in the comment text follows the global report settings of
        // the presentation plugin.
        final PresentationPlugin pPlugin = PresentationPlugin.getInstance();
        final boolean showAuthor = pPlugin.isShowAuthorInReports();
        final boolean showDate = pPlugin.isShowDateInReports();
        String commentText = viewpoint.getComments().toString(showAuthor, showDate);
        // An IssueUserComment element is always written, holding an empty string when there is no
        // text.
        if (commentText == null) {
            commentText = "";
        }
        commentsRoot.addContent(new SafElement("IssueUserComment").addContent(commentText));
        final Snapshot snapshot = viewpoint.getSnapshot();
        if (snapshot != null) {
            // The MIME encoder breaks the Base64 output into lines of at most 76 characters.
            final Base64.Encoder base64encoder = Base64.getMimeEncoder();
            byte[] bytes = snapshot.getPngBytes();
            // An image is added only when there are PNG bytes; a snapshot with null or empty bytes
            // yields no Image element.
            if (bytes != null && bytes.length > 0) {
                String snapshotString = base64encoder.encodeToString(bytes);
                commentsRoot.addContent(new SafElement("Image").addContent(snapshotString));
            }
        }
    }

    /**
     * Builds the issue element in a fixed child order: UserDecision, IssueName, IssueDescription,
     * optional Location, optional Title and Description, ViewPoints, Severity, component
     * references, then an optional Information group. Calling getCoordination here may create the
     * coordination and set its title and timestamp as a side effect.
     */
    public Element getDOMElement(ReportFiller filler) {
        Element reportRoot = new SafElement("Issue");
        Element decisionElem = new SafElement("UserDecision").addContent(getDecisionState().getDecisionName());
        reportRoot.addContent(decisionElem);
        reportRoot.addContent(new SafElement("IssueName").addContent(getName()));
        String description = "";
        // Falls back to an empty description rather than omitting the element.
        if (getGeneratedComment() != null) {
            description = getGeneratedComment();
        }
        reportRoot.addContent(new SafElement("IssueDescription").addContent(description));
        
        if (getIssueViewpoint() != null) {
            String location = getIssueViewpoint().getLocation();
            reportRoot.addContent(new SafElement("Location").addContent(location));
        }
        
        // Never null for this class, because getCoordination creates the coordination on demand
        // and defaults its title to the issue name.
        final IssueCoordination ic = getCoordination();
        
        // Add title
        final String title = ic.getTitle();
        if (title != null && !title.isEmpty()) {
            reportRoot.addContent(new SafElement("Title").setText(title));
        }
        
        // Add description
        final String desc = ic.getDescription();
        if (desc != null && !desc.isEmpty()) {
            reportRoot.addContent(new SafElement("Description").setText(desc));
        }
        
        // Add all viewpoints
        final Element vps = new SafElement("ViewPoints");
        // The ViewPoints element is always present at issue level, even when it stays empty.
        reportRoot.addContent(vps);
        
        final List svps = getIssueViewpoints();
        if (svps != null && svps.size() > 0) {
            for (final Object vp: svps) {
                final Element vpElem = new SafElement("ViewPoint");
                vps.addContent(vpElem);
                addViewpointContent((IssueViewpoint) vp, vpElem);
            }
        }
        
        // Add severity
        reportRoot.addContent(new SafElement("Severity").addContent(getSeverity().getName()));
        
        // Add all involved entities
        final Collection<Entity> involvedEntities = getInvolvedEntities();
        final Collection<Entity> forInfoEntities = getForInformationEntities();
        // Entities that are only for information are taken out of the main list, so each appears
        // in exactly one place: under Information, without a UserDecision.
        if (!forInfoEntities.isEmpty()) {
        	involvedEntities.removeAll(forInfoEntities);
        } 
        addEntityReferences(involvedEntities, reportRoot, true);
        if (!forInfoEntities.isEmpty()) {
        	final Element informationRoot = new SafElement("Information");
        	reportRoot.addContent(informationRoot);
        	addEntityReferences(forInfoEntities, informationRoot, false);
        }
        
        return reportRoot;
    }

    /**
     * Sorting with ReportFiller.COMPARATOR gives a stable element order. The key is chosen as
     * follows: SEntity uses its unique id, SProduct prefers bimToolId, SSpace falls back to its
     * name, SModel uses an IFC or ArchiCAD file, and any other entity gets an empty key.
     */
    private void addEntityReferences(Collection entities, Element parentElement, final boolean addDecisionState) {
        Entity[] arr = (Entity[]) entities.toArray(new Entity[entities.size()]);
        Arrays.sort(arr, ReportFiller.COMPARATOR);
        for (int i = 0; i < arr.length; i++) {
            Entity entity = arr[i];
            String key = "";
            String productKey = null;

            if (entity instanceof SEntity) {
                key = ((SEntity) entity).getUniqueId();
                if (entity instanceof SProduct) {
                    SProduct productDescriptor = (SProduct) entity;
                    productKey = productDescriptor.bimToolId;
                    if (productKey == null) {
                        if (productDescriptor instanceof SSpace) {
                            // Use space name if there is no BimToolId
                            SSpace spaceDescriptor = (SSpace) productDescriptor;
                            productKey = spaceDescriptor.name.getStringValue();
                        }
                    }
                }
            } else if (entity instanceof SModel) {
                SModel modelDescriptor = (SModel) entity;
                ExternalFile[] files = modelDescriptor.getExternalFiles();
                // The loop does not stop at a match, so the last matching file wins. Example:
                // roles "IFC" then "ArchiCAD" give the second file's path, or its URL when it has
                // no local file.
                for (int j = 0; j < files.length; j++) {
                    // Lowercasing makes the role match case-insensitive, and indexOf makes it
                    // match substrings, so "IFC2x3" also counts.
                    String role = files[j].getRole().toLowerCase();
                    if (role.indexOf("ifc") > -1 || role.indexOf("archicad") > -1) {
                        if (files[j].getFile() != null) {
                            key = files[j].getFile().getAbsolutePath();
                        } else {
                            key = files[j].getUrl();
                        }
                    }
                }
            }
            Element compElem = new SafElement("ComponentReference");
            // A product key, whether bimToolId or space name, overrides the unique id set above.
            if (productKey != null) {
                key = productKey;
            }
            compElem.setAttribute("key", key);
            Element nameElem = new SafElement("DisplayName");
            // The display name carries position, type, layer and storey but no unique id.
            nameElem.addContent(getComponentNameAndLocationInfo(entity, false));
            compElem.addContent(nameElem);
            // Information entities are written with false here, so they carry no UserDecision.
            if (addDecisionState) {
	            DecisionState ds  = getDecisionState(entity);
	            Element decisionElem = new SafElement("UserDecision").addContent(ds.getDecisionName());
	            compElem.addContent(decisionElem);
            }
            
            // The per-entity state supplies this component's own title, description and
            // viewpoints, separate from the issue-level ones written in getDOMElement.
            final ProblemStateInterface psi = getComponentState(entity);
            
            // Add title
            final String title = psi.getCoordination().getTitle();
            if (title != null && !title.isEmpty()) {
                compElem.addContent(new SafElement("Title").setText(title));
            }
            
            // Add description
            final String desc = psi.getCoordination().getDescription();
            if (desc != null && !desc.isEmpty()) {
                compElem.addContent(new SafElement("Description").setText(desc));
            }

            // Add all viewpoints
            final List ips = psi.getIssueViewpoints();
            // Unlike the issue level, the ViewPoints element is only created here when at least
            // one viewpoint exists.
            if (ips != null && ips.size() > 0) {
                final Element vps = new SafElement("ViewPoints");
                compElem.addContent(vps);
                for (final Object obj: ips) {
                    final IssueViewpoint ip = (IssueViewpoint) obj;
                    final Element vpElement = new SafElement("ViewPoint");
                    
                    // Add comment
                    String commentText = ip.getComments().toString();
                    if (commentText != null) {
                        // Whitespace-only text counts as no comment: it is set to null so the
                        // check at the end can skip the viewpoint.
                        commentText = commentText.trim();
                        if (commentText.length() > 0) {
                            vpElement.addContent(new SafElement("Comment").addContent(commentText));
                        } else {
                            commentText = null;
                        }
                    }

                    // Add snapshot
                    final Snapshot shot = ip.getSnapshot();
                    // Unlike addViewpointContent, an empty byte array still produces an Image
                    // element here, holding an empty string.
                    if (shot != null && shot.getPngBytes() != null) {
                        final String shotData = Base64.getMimeEncoder().encodeToString(shot.getPngBytes());
                        vpElement.addContent(new SafElement("Image").addContent(shotData));
                    }
                    // A viewpoint with neither comment text nor a snapshot is dropped, so the
                    // ViewPoints element may end up empty.
                    if (commentText != null || shot != null) {
                        vps.addContent(vpElement);
                    }
                }
            }
            
            parentElement.addContent(compElem);
        }
    }

    /**
     * Builds a readable identification from the entity's position and its type, layer and storey.
     * Any of those three that is missing is replaced by the localized UNDEFINED text. Coordinates
     * use the user's length format.
     */
    public static String getComponentNameAndLocationInfo(Entity aEntity, boolean guid) {
        final Point centerPoint = new Point();
        final LengthFormat lf = UnitSettingPlugin.getInstance().getLengthFormat();
        final Java3dPlugin java3d = Java3dPlugin.getInstance();
        final Transform3D transform = java3d.getSceneModel().getTransform(aEntity);
        // Starts from the origin. Transforming the origin yields the translation part of the
        // transform, so a translation of (1000, 2000, 0) gives a center of (1000, 2000, 0).
        centerPoint.set(0, 0, 0);
        // Empty for entities that are not SEntity, or when no GUID is requested.
        final String guidElem = guid && aEntity instanceof SEntity? ((SEntity) aEntity).getUniqueId(): "";
        Transform3D worldTransformation = transform;
        if (worldTransformation == null && aEntity instanceof SEntity) {
            // no scene transform: fall back to the entity's own global transformation
            worldTransformation = ((SEntity) aEntity).getGlobalTransformation();
        }

        // With neither a scene transform nor a global transform, the point stays at (0, 0, 0).
        if (worldTransformation != null) {
            worldTransformation.transform(centerPoint);
        }
        String type = IdentificationType.TYPE.getStringValue(aEntity);
        String layer = IdentificationType.LAYER.getStringValue(aEntity);
        String storey = IdentificationType.STOREY.getStringValue(aEntity);
        if (type == null) {
            type = SaeRes.getString("UNDEFINED");
        }
        if (layer == null) {
            layer = SaeRes.getString("UNDEFINED");
        }
        if (storey == null) {
            storey = SaeRes.getString("UNDEFINED");
        }
        return guid? locationWithGuidFormat.format(new Object[] { aEntity.getDisplayName(), guidElem,
                                                                 lf.format(centerPoint.x), lf.format(centerPoint.y), lf.format(centerPoint.z), type, layer, storey}):
                                                                     locationFormat.format(new Object[] { aEntity.getDisplayName(),
                                                                                                          lf.format(centerPoint.x), lf.format(centerPoint.y), lf.format(centerPoint.z), type, layer, storey});
    }

    public Object getKey() {
        return key;
    }

    public EntityStateWrapper wrapEntityState(Entity aEntity) {
        // Pairs the entity's own decision state with the issue-wide severity, not the entity's own
        // severity.
        return new EntityStateWrapper(aEntity, getDecisionState(aEntity), getSeverity());
    }

    @Override
    public ConstraintResultsEnumeration getResult() {
        return null;
    }

    @Override
    public Comparable getSorterKey() {
        // Falls back to the display name whenever no explicit key has been set, including after
        // one is set back to null.
        if (sorterKey == null) {
            return getDisplayName();
        } else {
            return sorterKey;
        }
    }

    public void setSorterKey(Comparable aSorterKey) {
        sorterKey = aSorterKey;
    }

    /// CHECKSTYLE:OFF
    public static boolean isPresentedIn(Item anItem) {
        // An item counts as presented if it has PresentedIn links in either direction: the default
        // getRelated call or the one with false.
        return !anItem.getRelated(PresentedIn.class).isEmpty() || 
               !anItem.getRelated(PresentedIn.class, false).isEmpty();
    }
    /// CHECKSTYLE:ON

    public static void propagateIssueViewPoints(ProblemStateInterface aSource, IssueViewpoint aVP, List<IssueViewpoint> aIPList) {

        // Sends the given viewpoints to the linked items on both sides.
        SortedSet dsts = ((Item) aSource).getRelated(PresentedIn.class);
        SortedSet src = ((Item) aSource).getRelated(PresentedIn.class, false);
        propagateViewpointToSets(aSource, aVP, aIPList, dsts, src);
    }

    public static void propagateForward(ProblemStateInterface aSource) {
        // Forward reads PresentedIn with true and backward with false; both then copy viewpoints,
        // coordination and components.
        propagateViewpoints(aSource, true);
    }

    public static void propagateBackward(ProblemStateInterface aSource) {
        propagateViewpoints(aSource, false);
    }
    
    private static void propagateViewpoints(ProblemStateInterface aSource, boolean aForward) {
        IssueViewpoint vp = aSource.getIssueViewpoint();
        // Takes a copy so that clearing and refilling a target's own list can never empty the list
        // being copied from.
        List<IssueViewpoint> vps = new ArrayList<IssueViewpoint>(aSource.getIssueViewpoints());
        SortedSet dsts = ((Item) aSource).getRelated(PresentedIn.class, aForward);
        // With no linked items nothing is done, not even resetting the source's own viewpoints.
        if (dsts.isEmpty()) {
            return;
        }
        propagateViewpointToSets(aSource, vp, vps, dsts);
        propagateCoordinationToSets(aSource, dsts);
        propagateComponentsToSets(aSource, dsts);
    }

    @SafeVarargs
    private static void propagateViewpointToSets(ProblemStateInterface aSource, IssueViewpoint aVP, List<IssueViewpoint> aIPList, SortedSet<Item> ... dsts) {
        // The source itself is reset first, so it ends with exactly the given primary viewpoint
        // and list, even when nothing further is propagated.
        aSource.setIssueViewpoint(aVP);
        aSource.setIssueViewpoints(aIPList);
        
        // Propagate view point if exists and has a snapshot
        if (aVP != null && aVP.getSnapshot() != null) {
            if (aIPList.size() > 0) {
                // A TreeSet orders its elements by natural ordering, so each collected problem
                // state must be Comparable, or insertion throws ClassCastException.
                TreeSet<ProblemStateInterface> problems = new TreeSet<ProblemStateInterface>();
                for (SortedSet<Item> dst: dsts) {
                    collectProblemStates(dst, problems);
                    propagateIssueViewpoins(problems, aVP, aIPList);
                }
            }
        }
    }
    
    public final static void propagateIssueViewpoins(Collection<ProblemStateInterface> collection, 
            IssueViewpoint aViewpoint, List<IssueViewpoint> aIPList) {
        for (ProblemStateInterface psi: collection) {
            // Every target receives the same primary viewpoint object. For Problem targets,
            // setIssueViewpoints copies the list contents into the target's own list.
            psi.setIssueViewpoint(aViewpoint);
            psi.setIssueViewpoints(aIPList);
        }
    }

    public static boolean propagateComponents(ProblemStateInterface aSource) {
        SortedSet dsts = ((Item) aSource).getRelated(PresentedIn.class);
        SortedSet src = ((Item) aSource).getRelated(PresentedIn.class, false);
        // Always returns true, whether or not anything was copied.
        return propagateComponentsToSets(aSource, dsts, src);
    }

    @SafeVarargs
    private static boolean propagateComponentsToSets(ProblemStateInterface aSource, Set<Item> ... dsts) {
        // Propagate associates components if such exist
        Set<Entity> entities = aSource.getAssociatedComponents();
        // An empty associated set is not propagated, so targets keep whatever associated
        // components they already had.
        if (!entities.isEmpty()) {
            for (Set<Item> dst: dsts) {
                assignAssociatedComponents(dst, entities);
            }
        }
        return true;
    }

    public static void propagateCoordination(ProblemStateInterface aSource) {
        // Presented-in items
        final SortedSet<Item> dsts = ((Item) aSource).getRelated(PresentedIn.class);
        final SortedSet<Item> src = ((Item) aSource).getRelated(PresentedIn.class, false);
        // Copies coordination to the linked items in both directions.
        propagateCoordinationToSets(aSource, dsts, src);
        
    }

    /**
     * Propagate coordination to the problem states in the given sets.
     * 
     * @param aSource - the source for title and description
     * @param dsts - target problem states
     */
    @SafeVarargs
    private static void propagateCoordinationToSets(ProblemStateInterface aSource, SortedSet<Item>... dsts) {
        // Propagate coordination
        final IssueCoordination ic  = aSource.getCoordination();
        // For Problem sources this is never null, since getCoordination creates one; the check
        // covers other implementations.
        if (ic != null) {
            TreeSet<ProblemStateInterface> problems = new TreeSet<ProblemStateInterface>();
            for (SortedSet<Item> dst: dsts) {
                collectProblemStates(dst, problems);
                propagateCoordination(problems, ic);
            }
        }
    }
    
    private static void collectProblemStates(SortedSet<Item> dst, Collection<ProblemStateInterface> result) {
        // Clearing first lets one collection be reused, so each destination set is processed
        // alone.
        result.clear();
        for (Item item: dst) {
            if (item instanceof ProblemStateInterface) {
                result.add((ProblemStateInterface)item);
            }
        }
    }

    private static final void assignAssociatedComponents(Set<Item> anItems, Set<Entity> anEntities) {
        Item item;
        for (Iterator<Item> it = anItems.iterator(); it.hasNext();) {
            item = it.next();
            // Linked items that are not problem states are skipped.
            if (item instanceof ProblemStateInterface) {
                ((ProblemStateInterface) item).setAssociatedComponents(anEntities);
            }
        }
    }
    
    public final static ProblemStateInterface getSourceProblem(ProblemStateInterface root) {
        ProblemStateInterface problem = root;
        // A Slide is replaced by its source problem only when that source exists and has a primary
        // viewpoint; otherwise the root itself is returned.
        if (root instanceof Slide) {
            Slide slide = (Slide) root;
            ProblemStateInterface source = slide.getSource();
            if (source != null && source.getIssueViewpoint() != null) {
                problem = source;
            }
        }
        return problem;
    }
    
    public final static void propagateCoordination(Collection<ProblemStateInterface> collection, 
            IssueCoordination aCoordination) {
        for (ProblemStateInterface psi: collection) {
            final IssueCoordination ic = psi.getCoordination();
            // The target's existing coordination is updated in place via set rather than replaced,
            // so each target keeps its own instance.
            ic.set(aCoordination);
        }
    }

    @Override
    public IssueViewpoint getIssueViewpoint() {
        return issueViewpoint;
    }
    
    @Override
    public List<IssueViewpoint> getIssueViewpoints() {
        // Returns a shared immutable empty list when none exists, and the live list otherwise.
        return issueViewpoints == null? Collections.<IssueViewpoint>emptyList(): issueViewpoints;
    }

    @Override
    public void setIssueViewpoints(List<IssueViewpoint> anIssueViewpoints) {
        // The first call copies into a new list. Passing the list already held is a no-op; any
        // other list replaces the contents in place, keeping the same list object.
        if (issueViewpoints == null) {
            issueViewpoints = new ArrayList<IssueViewpoint>(anIssueViewpoints);
        } else if (issueViewpoints != anIssueViewpoints) {
            issueViewpoints.clear();
            issueViewpoints.addAll(anIssueViewpoints);
        }
    }
    
    private IssueViewpoint getOrCreateIssueViewpoint() {
        // A newly created viewpoint is also registered in the list, so the primary viewpoint is
        // always one of the listed viewpoints.
        if (issueViewpoint == null) {
            issueViewpoint = new IssueViewpoint();
            addIssueViewPoint(issueViewpoint);
        }
        return issueViewpoint;
    }

    @Override
    public void setIssueViewpoint(IssueViewpoint anIssueViewpoint) {
        // The new primary viewpoint is also appended to the list if absent. Setting null clears
        // the primary but leaves the list unchanged.
        if (issueViewpoint != anIssueViewpoint) {
            issueViewpoint = anIssueViewpoint;
            addIssueViewPoint(issueViewpoint);
        }
    }
    
    public void addIssueViewPoint(IssueViewpoint anIssueViewpoint) {
        if (anIssueViewpoint != null) {
            if (issueViewpoints == null) {
                // Lazy
                issueViewpoints = new ArrayList<IssueViewpoint>(3);
            }
            // Duplicates are detected with equals, so an equal viewpoint is not added twice.
            if (!issueViewpoints.contains(anIssueViewpoint) && anIssueViewpoint != null) {
                issueViewpoints.add(anIssueViewpoint);
            }
        }
    }

    public void mergeIssueViewPoint(IssueViewpoint aIP) {
        // Picks the merge target in order: the primary viewpoint, else the first listed viewpoint,
        // else a new copy of aIP that becomes primary.
        IssueViewpoint primary = getIssueViewpoint();
        if (primary == null) {
            if (getIssueViewpoints().isEmpty()) {
                setIssueViewpoint(new IssueViewpoint(aIP, true));
                return;
            }
            primary = getIssueViewpoints().get(0);
        }
        primary.copyFrom(aIP, true);
    }

    public Comment getLatestComment() {
        Comment result = null;
        for (IssueViewpoint ip: getIssueViewpoints()) {
            Comment x = ip.getComments().getLatestComment();
            // Keeps the comment with the greatest time across all viewpoints; on equal times the
            // first one found stays. Returns null when there are no viewpoints.
            if (result == null || result.getTime() < x.getTime()) {
                result = x;
            }
        }
        return result;
    }
    
    @Override
    public Set<Hyperlink> getHyperlinks() {
        if (constraint != null) {
            // Adds the owning constraint's hyperlinks to the issue's own.
            Set<Hyperlink> ret = super.getHyperlinks();
            ret.addAll(constraint.getHyperlinks());
            return ret;
        } else {
            return super.getHyperlinks();
        }
    }

    Constraint getConstraint() {
        return constraint;
    }
    
    private void readObject(ObjectInputStream aOis)
            throws IOException, ClassNotFoundException {

        // Fields are read by name with defaults, so streams that lack newer fields, or that carry
        // removed ones, still load. Fields of the superclass, such as issueViewpoint, are already
        // restored before this method runs.
        ObjectInputStream.GetField fields = aOis.readFields();
        generatedComment = (String) fields.get("generatedComment", null);
        key = fields.get("key", null);
        read = fields.get("read", false);
        resolved = fields.get("resolved", false);
        sorterKey = (Comparable) fields.get("sorterKey", null);
        touched = fields.get("touched", false);
        trackingNumber = fields.get("trackingNumber", 0);
        isUsedInPresentation = fields.get("isUsedInPresentation", true);
        // When the stream has no isUsedInPresentation field, the flag is taken from the viewpoint,
        // where writeObject stores a copy.
        if (fields.defaulted("isUsedInPresentation") && issueViewpoint != null) {
            isUsedInPresentation = issueViewpoint.isUsedInPresentation();
        }
        coordination = (IssueCoordination) fields.get("coordination", null);
        // Streams without a coordination get one built from the primary viewpoint.
        if (issueViewpoint != null & coordination == null) {
            // convert
            coordination = new IssueCoordination(issueViewpoint);
        }

        // A location field in the stream is moved into the viewpoint. The cached location field is
        // left null and refilled lazily by getLocation.
        if (fields.getObjectStreamClass().getField("location") != null) {
            // The stream has a location field: move it to the view point
            String location_ = (String) fields.get("location", null);
            if (location_ != null) {
                initializeEmptyLocation();
                issueViewpoint.setLocation(location_);
            }
        }
        final Object obj = fields.get("labels", null);
        // Any value that is not a List, including a missing field, becomes a fresh empty list, so
        // labels is never null after loading.
        labels = obj instanceof List? (List<String>)obj: new ArrayList<String>();
        visualization = (Visualization) fields.get("visualization", null);
        // Keeps the shared counter at or above every loaded number, so later getTrackingId calls
        // do not reuse it.
        trackingCounter = Math.max(trackingNumber, trackingCounter);
    }
    
    @Override
    public void initializeEmptyLocation() {
        IssueViewpoint vp = getOrCreateIssueViewpoint();
        // Only an absent location is filled in. With no constraint, null is written, which also
        // resets the cached location.
        if (vp.getLocation() == null) {
            setLocation(constraint != null? constraint.getLocation(this): null);
        }
    }
    
    @Override
    public String getLocation() {
        return getLocation(true);
    }

    public String getLocation(boolean feed) {
        // A cached non-null value is returned without consulting the viewpoint.
        if (location != null) {
            return location;
        }
        // With feed false, no default is fetched from the constraint. The viewpoint is still
        // created if missing, and its location, possibly null, is cached.
        if (feed) {
            initializeEmptyLocation();
        }
        location = getOrCreateIssueViewpoint().getLocation();
        return location;
    }
    
    @Override
    public void setLocation(String location) {
        getOrCreateIssueViewpoint().setLocation(location);
        // Writes both the viewpoint and the cache so that getLocation and the report agree.
        this.location = location;
    }

    public Visualization getVisualization() {
        return visualization;
    }

    public void setVisualization(Visualization anVisualization) {
        visualization = anVisualization;
    }

    void setConstraint(Constraint aConstraint) {
        constraint = aConstraint;
    }

    public static void resetNextTrackingNumber() {
        // Restarts numbering, so the next number issued is 1.
        trackingCounter = 0;
    }

    protected static int getNextTrackingNumber() {
        return ++trackingCounter;
    }

    @Override
    public void delete() {
        // Viewpoints, coordination and associated components are pushed forward to linked items
        // before anything is removed. Then both the live per-entity states and any kept ones are
        // deleted, followed by the issue itself.
        propagateForward(this);
        deleteComponentStates((HashMap) findRelation(
                InvolvesWithState.class).decisionState);
        deleteComponentStates(componentStates);

        super.delete();
        
        // The kept map is dropped last, after its states have been deleted above.
        if (componentStates != null) {
            componentStates.clear();
            componentStates = null;
        }
    }

    private void deleteComponentStates(HashMap<Entity, ComponentProblemState> aHash) {
        if (aHash != null) {
            for (ComponentProblemState cps: aHash.values()) {
                cps.delete();
            }
        }
    }
    
    private void writeObject(ObjectOutputStream aOos) throws IOException {
        // Writes the non-transient fields first. Each per-entity state then gets addRelations, and
        // the presentation flag is copied into the viewpoint.
        aOos.defaultWriteObject();
        
        InvolvesWithState tmpRel = findRelation(InvolvesWithState.class);
        HashMap<Entity, ComponentProblemState> componentStates = tmpRel.decisionState;
        if (componentStates != null) {
            for (final ComponentProblemState cps: componentStates.values()) {
                cps.addRelations();
            }
        }
        if (issueViewpoint != null) {
            issueViewpoint.setUsedInPresentation(isUsedInPresentation);
        }
    }

    public String getTrackingId() {
        // Assigned on first request, so numbers follow the order of first use rather than
        // creation.
        if (trackingNumber == 0) {
            trackingNumber = getNextTrackingNumber();
        }
        return Integer.toString(trackingNumber);
    }

    public void setTrackingId(int aId) {
        trackingNumber = aId;
    }

    /**
     * Returns icon for issue
     */
    public Icon getIcon() {
        // An ACCEPTED or REJECTED aggregate shows the decision icon. Otherwise the icon is the
        // issue's severity (MAJOR or NORMAL) if some entity is still UNDEFINED, and MINOR in every
        // other case. Example: a MAJOR issue whose aggregate is neither accepted nor rejected, but
        // with no UNDEFINED entity, shows MINOR.
        DecisionState decisionState = getDecisionState();
        if (decisionState == DecisionState.ACCEPTED || decisionState == DecisionState.REJECTED) {
            return decisionState.getIcon();
        } else {
            IssueSeverity severity = IssueSeverity.MINOR;
            if (hasState(IssueSeverity.MAJOR, DecisionState.UNDEFINED)) {
                severity = IssueSeverity.MAJOR;
            } else if (hasState(IssueSeverity.NORMAL, DecisionState.UNDEFINED)) {
                severity = IssueSeverity.NORMAL;
            }
            return severity.getIcon();
        }
    }

    @Override
    public boolean isUsedInPresentation() {
        return isUsedInPresentation;
    }

    @Override
    public void setUsedInPresentation(boolean aUsed) {
        isUsedInPresentation = aUsed;
    }

    @Override
    public IssueCoordination getCoordination() {
        if (coordination == null) {
            coordination = new IssueCoordination();
        }
        // Set the initial title
        if (coordination.getTitle().isEmpty()) {
            coordination.setTitle(getName());
        }
        // Slides are excluded. For other issues, the model is cast to ConstraintModel and its
        // check date becomes the coordination timestamp.
        if (coordination.getDate() == null && !(this instanceof Slide)) {
            Date checkedDate = ((ConstraintModel) getModel()).getCheckedDate();
            coordination.setTimeStamp(checkedDate.getTime());
        }
        return coordination;
    }

    @Override
    public void setCoordination(IssueCoordination aCoordination) {
        coordination = aCoordination;
    }

    @Override
    public Set<Entity> getAssociatedComponents() {
        return getRelated(AssociatedWith.class, true, Entity.class);
    }

    @Override
    public Set<Entity> getProblemComponents() {
    	return getEntitiesWithoutState(DecisionState.INFORMATION);
    }

    @Override
    public void setAssociatedComponents(Set<Entity> anAssociateComponents) {
        // Replaces rather than merges: every existing association is removed before the new ones
        // are related.
        for (Entity e: getAssociatedComponents()) {
            unrelate(AssociatedWith.class,  e);
        }
        for (Entity e: anAssociateComponents) {
            relate(AssociatedWith.class, e);
        }
    }

    public static void markProblemModified(ProblemStateInterface aTarget) {
        IssueCoordination coordination = aTarget.getCoordination();
        // Stamps the current time and the current user as the last modifier.
        coordination.setModifiedDate(new Date());
        coordination.setModifiedAuthor(Utils.getCurrentUser());
    }

    /**
     * Adds the given label to the issue. If the label is empty or already exists on the issue, it is not added.
     * 
     * @param label The label to add.
     */
    public void addLabel(String label) {
    	if (label == null) {
    		return;
    	}
    	
    	// Trimming makes " wall " and "wall" the same label.
    	label = label.trim();
    	
    	if (!label.isEmpty() && !labels.contains(label)) {
    		labels.add(label);
    	}
    }
    
    /**
     * Removes the given label from the issue. If the label is null or empty string, nothing is done.
     * 
     * @param label The label to remove.
     */
    public void removeLabel(String label) {
    	if (label == null) {
    		return;
    	}
    	
    	label = label.trim();
    	
    	if (!label.isEmpty()) {
    		// Removes the first entry equal to the trimmed text, if there is one.
    		labels.remove(label);
    	}
    }
    
    /**
     * Returns a copy of the problem's labels in a newly created Set.
     * 
     * @return The problem's labels.
     */
    public Set<String> getLabels() {
    	synchronized(labels) {
    		// The copy is taken while holding the list's monitor. The result is an unordered set,
    		// so insertion order is not kept.
    		return new HashSet<String>(labels);
    	}
    }

    /**
     * Returns all problems that 
     * - involve the given entity
     * - belong to one of the given constraints
     * - whose decision state for the entity is not information
     * @param component
     * @param constraints
     */
    public static List<Problem> getEntityProblemsInConstraints(Entity component, Collection<Constraint> constraints) {
        List<Problem> entityProblems = new ArrayList<>();

        if (component != null) {
            // Walks the InvolvesWithState relation from the entity's side, with false, to find the
            // problems that involve it.
            for (Problem problem : component.getRelated(InvolvesWithState.class, false, Problem.class)) {
                // A problem's constraint is transient, so problems loaded without setConstraint
                // match only if the collection contains null.
                if (constraints.contains(problem.getConstraint())) {
                	InvolvesWithState iws = problem.findRelation(InvolvesWithState.class);
                    if (iws.getDecisionState(component) != DecisionState.INFORMATION) {
                        entityProblems.add(problem);
                    }
                }
            }
        }
        return entityProblems;
    }

    public static int countProblemsBySeverity(Collection<Problem> problems, IssueSeverity severity) {
        // Severities are compared by identity, and the long count is narrowed to int.
        return (int) problems.stream()
                .filter(problem -> problem.getSeverity() == severity)
                .count();
    }
}
