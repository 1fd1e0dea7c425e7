package com.renlerex.sae.step;
import com.renlerex.sae.redox.Entity;
import com.renlerex.sae.redox.Groups;
import com.renlerex.sae.redox.Item;
import com.renlerex.sae.res.SaeRes;
import com.renlerex.sae.renlerex.SBoundedBy;
import com.renlerex.sae.renlerex.SContainsReferenced;
import com.renlerex.sae.renlerex.SEntity;
import com.renlerex.sae.renlerex.SProvides;
import com.renlerex.sae.renlerex.SType;
import com.renlerex.sae.renlerex.construction.SCurtainWall;
import com.renlerex.sae.renlerex.construction.SGroup;
import com.renlerex.sae.renlerex.construction.SSpace;
import com.renlerex.sae.renlerex.construction.SSpaceBoundary;
import com.renlerex.sae.renlerex.construction.SSpaceType;
import com.renlerex.sae.renlerex.construction.SVirtualElement;
import com.renlerex.sae.renlerex.construction.SWall;
import com.renlerex.sae.step.ifc2x.IFCCLASSIFICATION;
import com.renlerex.sae.step.ifc2x.IFCCLASSIFICATIONNOTATIONSELECT;
import com.renlerex.sae.step.ifc2x.IFCCLASSIFICATIONREFERENCE;
import com.renlerex.sae.step.ifc2x.IFCCURTAINWALL;
import com.renlerex.sae.step.ifc2x.IFCDOORLININGPROPERTIES;
import com.renlerex.sae.step.ifc2x.IFCDOORPANELPROPERTIES;
import com.renlerex.sae.step.ifc2x.IFCELECTRICALBASEPROPERTIES;
import com.renlerex.sae.step.ifc2x.IFCELEMENT;
import com.renlerex.sae.step.ifc2x.IFCFLUIDFLOWPROPERTIES;
import com.renlerex.sae.step.ifc2x.IFCGROUP;
import com.renlerex.sae.step.ifc2x.IFCLABEL;
import com.renlerex.sae.step.ifc2x.IFCOBJECTDEFINITION;
import com.renlerex.sae.step.ifc2x.IFCOBJECTDEFINITION_VECTOR;
import com.renlerex.sae.step.ifc2x.IFCOBJECT_VECTOR;
import com.renlerex.sae.step.ifc2x.IFCPERMEABLECOVERINGPROPERTIES;
import com.renlerex.sae.step.ifc2x.IFCPHYSICALORVIRTUALENUM;
import com.renlerex.sae.step.ifc2x.IFCPRODUCT;
import com.renlerex.sae.step.ifc2x.IFCPROPERTYSET;
import com.renlerex.sae.step.ifc2x.IFCPROPERTYSETDEFINITION;
import com.renlerex.sae.step.ifc2x.IFCRELASSIGNSTOGROUP;
import com.renlerex.sae.step.ifc2x.IFCRELASSOCIATESCLASSIFICATION;
import com.renlerex.sae.step.ifc2x.IFCRELATIONSHIP;
import com.renlerex.sae.step.ifc2x.IFCRELDEFINESBYPROPERTIES;
import com.renlerex.sae.step.ifc2x.IFCRELSPACEBOUNDARY;
import com.renlerex.sae.step.ifc2x.IFCROOT;
import com.renlerex.sae.step.ifc2x.IFCROOT_VECTOR;
import com.renlerex.sae.step.ifc2x.IFCSPACE;
import com.renlerex.sae.step.ifc2x.IFCTYPEOBJECT;
import com.renlerex.sae.step.ifc2x.IFCWALL;
import com.renlerex.sae.step.ifc2x.IFCWINDOWLININGPROPERTIES;
import com.renlerex.sae.step.ifc2x.IFCWINDOWPANELPROPERTIES;
import com.renlerex.sae.step.res.Ifc2xInterfaceMessages;
import com.renlerex.saf.plugins.classificationplugin.Classification;
import com.renlerex.saf.plugins.classificationplugin.ClassificationPlugin;
import com.renlerex.saf.plugins.classificationplugin.ClassificationReference;
import com.renlerex.saf.plugins.filteringplugin.Operators;
import com.renlerex.saf.plugins.ifcplugin.StepInterface;
import com.renlerex.util.extensions.ExtensionInterface;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.ResourceBundle;
import java.util.SortedSet;
import java.util.TreeSet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@ExtensionInterface
public class Ifc2xInterface extends StepInterface {
    /**
     * Loaded when the class initialises, so a missing bundle makes the class fail to load.
     */
    static final ResourceBundle commonPropertySetBundle = ResourceBundle.getBundle("com.renlerex.sae.step.res.CommonPropertySetsByClasses");
    private static final Logger logger = LoggerFactory.getLogger(Ifc2xInterface.class);
    private final ProfileConverter entityHelper = new ProfileConverter(this);
    private final Ifc2xPropertySetUtils propertySetUtils = new Ifc2xPropertySetUtils(this);
    private final DoorWindowGeometry doorWindowStyleHelper = new DoorWindowGeometry(this);
    private ArrayList<IFCPRODUCT> products = new ArrayList<>();
    /**
     * Static, so one set is shared by every instance; groupObjects clears it before and after each
     * use.
     */
    private static final SortedSet<SEntity> groupedEntities = new TreeSet<>();
    /**
     * Gates the space-type import in importClassificationAssociation.
     */
    private boolean cleanDuplicates = false;

    protected void exportIfcRelDefinesByProperties(IFCRELDEFINESBYPROPERTIES ifcRelation) {
        try {
            IFCOBJECT_VECTOR related = ifcRelation.getRelatedObjects();
            IFCPROPERTYSETDEFINITION ifcPset = ifcRelation.getRelatingPropertyDefinition();
            if (ifcPset instanceof IFCPROPERTYSET) {
                IFCPROPERTYSET propertySet = (IFCPROPERTYSET)ifcPset;
                IFCLABEL nameAttr = propertySet.getName();
                // A property set without a name is ignored.
                if (nameAttr != null) {
                    String setName = nameAttr.getStringValue();
                    if ("Pset_BeamCommon".equalsIgnoreCase(setName)) {
                        this.applyBeamProperties(propertySet, related);
                    } else if ("Pset_ColumnCommon".equalsIgnoreCase(setName)) {
                        this.applyColumnProperties(propertySet, related);
                    } else if ("Pset_SpaceCommon".equalsIgnoreCase(setName)) {
                        this.applySpaceProperties(propertySet, related);
                    } else if ("Pset_WallCommon".equalsIgnoreCase(setName)) {
                        this.applyWallProperties(propertySet, related, IFCWALL.class, SWall.class);
                    } else if ("Pset_CurtainWallCommon".equalsIgnoreCase(setName)) {
                        this.applyWallProperties(propertySet, related, IFCCURTAINWALL.class, SCurtainWall.class);
                    } else if ("Pset_RoofCommon".equalsIgnoreCase(setName)) {
                        this.applyFirstReferenceType(propertySet, related);
                    } else if ("Pset_SlabCommon".equalsIgnoreCase(setName)) {
                        this.applySlabAndRoofProperties(propertySet, related);
                    } else if ("Pset_DoorCommon".equalsIgnoreCase(setName)) {
                        this.importIfcDoorCommon(propertySet, related);
                    } else if ("Pset_WindowCommon".equalsIgnoreCase(setName)) {
                        this.importTypeFromPset(propertySet, related);
                    } else if ("Pset_RailingCommon".equalsIgnoreCase(setName)) {
                        this.importIfcRailingCommon(propertySet, related);
                    } else if (Operators.MATCHES.accept(setName, "Pset_*Common")) {
                        this.importTypeFromPset(propertySet, related);
                    }
                }
            } else if (ifcPset instanceof IFCDOORLININGPROPERTIES) {
                // This and the throws below go to the catch at the end. Property definitions of
                // any other type are ignored without a message.
                throw new Exception("Message from SMC import: IFCDOORLININGPROPERTIES not supported yet");
            } else if (ifcPset instanceof IFCDOORPANELPROPERTIES) {
                throw new Exception("Message from SMC import: IFCDOORPANELPROPERTIES not supported yet");
            } else if (ifcPset instanceof IFCELECTRICALBASEPROPERTIES) {
                throw new Exception("Message from SMC import: IFCELECTRICALBASEPROPERTIES not supported yet");
            } else if (ifcPset instanceof IFCFLUIDFLOWPROPERTIES) {
                throw new Exception("Message from SMC import: IFCFLUIDFLOWPROPERTIES not supported yet");
            } else if (ifcPset instanceof IFCPERMEABLECOVERINGPROPERTIES) {
                throw new Exception("Message from SMC import: IFCPERMEABLECOVERINGPROPERTIES not supported yet");
            } else if (ifcPset instanceof IFCWINDOWLININGPROPERTIES) {
                throw new Exception("Message from SMC import: IFCWINDOWLININGPROPERTIES not supported yet");
            } else if (ifcPset instanceof IFCWINDOWPANELPROPERTIES) {
                throw new Exception("Message from SMC import: IFCWINDOWPANELPROPERTIES not supported yet");
            }
        } catch (Throwable undeclared$) {
            throw rethrow$(undeclared$);
        }
    }

    private void importClassification(IFCCLASSIFICATION classificationEntity) {

    }

    private void importClassificationAssociation(IFCRELASSOCIATESCLASSIFICATION relation) {
        IFCCLASSIFICATIONNOTATIONSELECT select = relation.getRelatingClassification();
        if (select instanceof IFCCLASSIFICATIONREFERENCE) {
            IFCCLASSIFICATIONREFERENCE ref = (IFCCLASSIFICATIONREFERENCE)select;
            IFCROOT_VECTOR relatedObjects = relation.getRelatedObjects();
            String location = convertLabelToString(ref.getLocation());
            String identification = convertLabelToString(ref.getItemReference());
            String typeName = convertLabelToString(ref.getName());
            // Without an item reference or at least one related object nothing is imported, not
            // even the classification.
            if (identification != null && relatedObjects != null && relatedObjects.size() > 0) {
                IFCCLASSIFICATION source = ref.getReferencedSource();
                String classificationName = null;
                IFCLABEL id = relation.getName();
                // The relation's own name wins over the source name. An empty string is kept as it
                // is, because only null falls back to UNDEFINED below.
                if (id != null && id.getStringValue() != null) {
                    classificationName = id.getStringValue();
                } else if (source != null) {
                    classificationName = convertLabelToString(source.getName());
                }

                // Only the first related object is tested for being a space, but the type is
                // assigned to every related object. An empty classification name counts as missing
                // here.
                if (this.cleanDuplicates && (classificationName == null || classificationName.length() == 0) && typeName != null && typeName.length() > 0 && relatedObjects.get(0) instanceof IFCSPACE) {
                    logger.debug("Importing space type from classification (ArchiCAD specific)");
                    assignTypeToComponents(relatedObjects, (SSpaceType) importType(SSpaceType.class, typeName), IFCSPACE.class, SSpace.class);
                }

                if (classificationName == null) {
                    classificationName = SaeRes.getString("UNDEFINED");
                }

                // Classifications are looked up by name, so associations with the same name add
                // references to one shared classification.
                Classification classification = ClassificationPlugin.getInstance().getClassification(classificationName);
                if (classification == null) {
                    classification = new Classification(classificationName, new Class[]{Entity.class}, null);
                    classification.setImported(true);
                    ClassificationPlugin.getInstance().addClassificationToModel(classification);
                }

                // The description is HTML, so every imported value is escaped before it is
                // inserted.
                String description = "<html><body>" + Ifc2xInterfaceMessages.getString("Ifc2xInterface.Classification.Name") + " " + escapeHtml(classification.getName()) + "<br>";
                if (location == null) {
                    location = SaeRes.getString("UNDEFINED");
                }

                if (location.toLowerCase().startsWith("http")) {
                    description = description + Ifc2xInterfaceMessages.getString("Ifc2xInterface.Classification.Location") + " " + this.createLink(location, (String)null) + "<br>";
                } else {
                    description = description + Ifc2xInterfaceMessages.getString("Ifc2xInterface.Classification.Location") + " " + escapeHtml(location) + "<br>";
                }

                if (source != null) {
                    classification.setEdition(convertLabelToString(source.getEdition()));
                    classification.setSource(convertLabelToString(source.getSource()));
                    String sourceName = classification.getSource();
                    if (sourceName == null) {
                        sourceName = SaeRes.getString("UNDEFINED");
                    }

                    if (sourceName.toLowerCase().startsWith("http")) {
                        description = description + Ifc2xInterfaceMessages.getString("Ifc2xInterface.Classification.Source") + " " + this.createLink(sourceName, (String)null) + "<br>";
                    } else {
                        description = description + Ifc2xInterfaceMessages.getString("Ifc2xInterface.Classification.Source") + " " + escapeHtml(sourceName) + "<br>";
                    }

                    description = description + Ifc2xInterfaceMessages.getString("Ifc2xInterface.Classification.Edition") + " " + escapeHtml(classification.getEdition()) + "<br>";
                }

                description = description + "</body></html>";
                // Set again because a classification found by name above may not have been marked
                // as imported.
                classification.setImported(true);
                classification.setDescription(description);
                Iterator iterator = relatedObjects.iterator();

                while(iterator.hasNext()) {
                    Object object = iterator.next();
                    if (object instanceof IFCROOT) {
                        String rootId = ((IFCROOT)object).getGlobalId().getValue();
                        Item item = (Item)getModel().getImportedObjects().get(rootId);
                        // Type objects are resolved through resolveType, not the imported-objects
                        // map. Other roots are classified only if their GUID maps to an Entity;
                        // anything else is skipped without a log entry.
                        if (object instanceof IFCTYPEOBJECT) {
                            SType type = this.resolveType((IFCTYPEOBJECT)object);
                            if (type != null) {
                                classification.setClassification(type, identification, typeName, ClassificationReference.Source.IFC);
                            }
                        } else if (item instanceof Entity) {
                            classification.setClassification((Entity)item, identification, typeName, ClassificationReference.Source.IFC);
                        }
                    } else {
                        logger.warn("Classification not supported for instance of {}", object.getClass().getSimpleName());
                    }
                }
            }
        }

    }

    // Builds an HTML link; without link text the URL minus its scheme is shown
    private String createLink(String url, String linkText) {
        return "<a href=\"" + escapeHtml(url) + "\">" + escapeHtml(linkText == null ? url.replaceFirst("^(?i)https?://", "") : linkText) + "</a>";
    }

    /**
     * Returns null for null. Escaping both quote characters keeps the text from closing a quoted
     * attribute, and escaping < and > keeps it from opening a tag. Example: a<"b" gives
     * a&lt;&quot;b&quot;.
     */
    private static String escapeHtml(String text) {
        if (text == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&#39;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

    protected void groupObjects(SGroup group, IFCRELATIONSHIP relGroup, IFCOBJECTDEFINITION_VECTOR relatedObjects) {
        for(Iterator iterator = relatedObjects.iterator(); iterator.hasNext();) {
            IFCOBJECTDEFINITION objectDefinition = (IFCOBJECTDEFINITION)iterator.next();
            String guid = objectDefinition.getGuid();
            SEntity entity = (SEntity)this.getModel().getImportedObjects().get(guid);
            // Unmapped GUIDs are skipped, and so is the group itself, so a group never becomes its
            // own member.
            if (entity != group && entity != null) {
                // getRelated adds into the passed set, so it is cleared before each entity.
                // Otherwise the contains check would also see the groups of earlier entities in
                // the loop.
                groupedEntities.clear();
                entity.getRelated(Groups.class, true, SEntity.class, 1, groupedEntities);
                // Skips entities already in this group, so the same membership is not related
                // twice.
                if (!groupedEntities.contains(group)) {
                    group.relate(Groups.class, entity, relGroup.getGuid());
                }
            }
        }

        // Cleared again after the loop so this static set keeps no entities between calls.
        groupedEntities.clear();
    }

    private void importGroup(IFCGROUP group) {
        String guid = group.getGuid();
        SGroup renlerexGroup = (SGroup)this.getModel().getImportedObjects().get(guid);
        IFCRELASSIGNSTOGROUP relGroup = group.getIsGroupedBy();
        // Needs both an imported SGroup for this GUID and an assigning relation; otherwise nothing
        // is grouped.
        if (renlerexGroup != null && relGroup != null) {
            IFCOBJECTDEFINITION_VECTOR relatedObjects = relGroup.getRelatedObjects();
            if (relatedObjects != null) {
                this.groupObjects(renlerexGroup, relGroup, relatedObjects);
            }
        }

    }

    protected void exportIfcRelSpaceBoundary(IFCRELSPACEBOUNDARY rel) {
        // The relating space is required, and the space and boundary lookups are used without null
        // checks, so both GUIDs must resolve.
        String spaceGuid = rel.getRelatingSpace().getGlobalId().getValue();
        SSpace space = (SSpace)this.getModel().getEntityWithGuid(spaceGuid, SSpace.class);
        String guid = rel.getGuid();
        boolean isPhysical = IFCPHYSICALORVIRTUALENUM.PHYSICAL.equals(rel.getPhysicalOrVirtualBoundary());
        String label = convertLabelToString(rel.getName());
        SSpaceBoundary sb = (SSpaceBoundary)this.getModel().getEntityWithGuid(guid, SSpaceBoundary.class);
        sb.isPhysical.setValue(isPhysical, true);
        sb.label.setValue(label, true);
        this.setSpaceBoundaryGeometry(space, sb, rel);
        space.relate(SBoundedBy.class, sb, guid);
        IFCELEMENT relObject = rel.getRelatedBuildingElement();
        IFCROOT relRoot = null;
        if (relObject != null) {
            String relatedGuid = relObject.getGlobalId().getValue();
            if (relatedGuid != null) {
                // The related element is optional; without it the boundary is still attached to
                // the space.
                this.relate(SContainsReferenced.class, null, spaceGuid, relatedGuid);
                Entity relatedEntity = (Entity)this.getModel().getImportedObjects().get(relatedGuid);
                if (relatedEntity != null) {
                    // These SProvides links from the element to the boundary are what
                    // connectVirtualElementBoundaries reads later. That method only sees links
                    // made before it runs.
                    relatedEntity.relate(SProvides.class, sb, true);
                }
            }
        }

    }

    // Links the two boundaries provided by each virtual element to each other, then removes the element
    private void connectVirtualElementBoundaries() {
        Entity[] vfs = this.getModel().findAll(SVirtualElement.class);

        for(int i = 0; i < vfs.length; ++i) {
            SortedSet rel = vfs[i].getRelated(SProvides.class, true, SSpaceBoundary.class);
            // Boundaries are cross-linked only when the element provides exactly two. The first
            // and last of the sorted set are those two.
            if (rel.size() == 2) {
                SSpaceBoundary sb1 = (SSpaceBoundary)rel.first();
                SSpaceBoundary sb2 = (SSpaceBoundary)rel.last();
                sb1.relate(SProvides.class, sb2, true);
                sb2.relate(SProvides.class, sb1, true);
            }

            // Each virtual element is deleted whatever its boundary count, so elements with one or
            // three boundaries are dropped without links.
            this.getModel().deleteImportedEntity((SEntity)vfs[i], true);
        }
    }
}
