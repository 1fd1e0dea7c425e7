package com.renlerex.saf.plugins.accessibilityplugin.requirements.furniture;

import com.renlerex.sae.geometry.Point;
import com.renlerex.sae.geometry.RotatingCalipers;
import com.renlerex.sae.greenox.ClassificationParameter;
import com.renlerex.saf.plugins.accessibilityplugin.AccessibilityPlugin;
import com.renlerex.saf.plugins.accessibilityplugin.requirements.RequirementViolation;
import com.renlerex.saf.plugins.accessibilityplugin.requirements.ViolatingComponent;
import com.renlerex.saf.plugins.accessibilityplugin.requirements.ui.AccessibilityRequirementEditorPanel;
import com.renlerex.saf.plugins.layoutplugin.ImmutableArea;
import com.renlerex.saf.plugins.layoutplugin.LayoutPlugin;
import com.renlerex.sai.pmi.IComponent;
import com.renlerex.util.extensions.ExtensionInterface;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;

import javax.vecmath.Vector3d;

/**
 * Requirement for free space on one side of furniture component.
 */
@ExtensionInterface
public class FurnitureSideRequirement
    extends AbstractFurnitureRequirement
{
    /**
     * Serial version ID.
     */
    private static final long serialVersionUID = -7981225109701939572L;

    /**
     * False if using a fixed depth; true if no restriction on depth.
     */
    private boolean freeWidth = false;
    
    /**
     * Whether a violation on either side is enough to violate the requirement.
     */
    private boolean doubleSided = false;

    private boolean frontAndBack = true;
    
    /**
     * Classification name
     */
    private String classification = "";

    /**
     * Classification parameter providing the furniture classification.
     */
    transient ClassificationParameter classificationParameter;
    
    /**
     * Violating components for the requirement.
     */
    private static final Collection<ViolatingComponent> violatingComponents = 
        new ArrayList<ViolatingComponent>();
    
    /**
     * Component entities which cause the requirement violation.
     */
    private static final Collection<IComponent> violatingEntities = 
        new ArrayList<IComponent>();
    
    public String getClassificationName()
    {
        return classification;
    }
    
    void setClassificationName(String name)
    {
        this.classification = name;
    }

    /**
     * Constructor.
     * 
     * @param requirement
     *            basic requirement for this one.
     */
    public FurnitureSideRequirement(FurnitureSideRequirement requirement)
    {
        super(requirement);
        this.freeWidth = requirement.isFreeDepth();
        // Only the reference is shared. The field is transient, so a deserialized requirement has
        // a null parameter until setFurnitureClassificationParameter is called.
        this.classificationParameter = requirement.getClassificationParameter();
        this.doubleSided = requirement.isDoubleSided();
        this.frontAndBack = requirement.isFrontAndBack();
        this.classification=requirement.getClassificationName();
    }

    /**
     * Constructor with the classification parameter.
     */
    public FurnitureSideRequirement(ClassificationParameter cp)
    {
        super();
        this.classificationParameter = cp;
    }
    
    /**
     * Getter for the classification parameter.
     */
    ClassificationParameter getClassificationParameter()
    {
        return this.classificationParameter;
    }
    
    /**
     * Defaults frontAndBack to true when the stream does not contain it.
     */
    private void readObject(ObjectInputStream stream)
            throws IOException, ClassNotFoundException {
        // defaultReadObject assigns only the fields present in the stream. Setting true first
        // keeps that value for streams written without frontAndBack, which would otherwise read as
        // false.
        frontAndBack = true;
        stream.defaultReadObject();
    }

    @Override
    protected String createViolationDescription(IComponent component)
    {
        // The checked component's display name fills placeholder {0} of the resource text.
        return MessageFormat.format(AccessibilityPlugin.getInstance().getResources()
            .getString("FurnitureSideRequirement.NOT_ENOUGH_SPACE"), component.getDisplayName());
    }

    @Override
    public AccessibilityRequirementEditorPanel getEditorInterface()
    {
        return new FurnitureSideRequirementEditorPanel(this);
    }

    @Override
    public String getName()
    {
        return AccessibilityPlugin.getInstance().getResources().getString(
            "FurnitureSideRequirement.NAME");
    }

    @Override
    public RequirementViolation check(IComponent component)
    {
        // Get the footprints and check each of them for violations
        Point[][] footPoints = getRequirementFootprints(component);
        // One result per footprint: 2 entries in front-and-back mode, otherwise 4. A null entry
        // means that footprint passed.
        RequirementViolation[] foundViolations = new RequirementViolation[footPoints.length];

        for (int i = 0; i < footPoints.length; i++)
        {
            foundViolations[i] =
                check(component, LayoutPlugin.polygonToArea(footPoints[i]));
        }
        
        // Double-sided: a violation in either of the first two footprints is enough.
        // Otherwise both of them must be violated.
        
        boolean requirementsViolated = false;
        // Only footprints 0 and 1 decide the outcome. In four-footprint mode both come from the
        // first long edge, one at each end. Footprints 2 and 3 can only add components to a
        // violation that has already been decided.
        if(doubleSided)
            requirementsViolated = (foundViolations[0] != null || foundViolations[1] != null);            
        else
            requirementsViolated = (foundViolations[0] != null && foundViolations[1] != null);
        
        if (requirementsViolated)
        {
            // The violation is constituted of all the violated footprints.
            violatingComponents.clear();
            // These collections are static and shared by every instance. They are emptied before
            // filling so no components from an earlier check leak in.
            violatingEntities.clear();        
            for (int i = 0; i < foundViolations.length; i++) 
            {
                if (foundViolations[i] != null) 
                {
                    ViolatingComponent[] vc = foundViolations[i].getViolations();
                    for (int j = 0; j < vc.length; j++) 
                    {
                        violatingComponents.add(vc[j]);
                        violatingEntities.add(vc[j].getComponent());
                    }
                }
            }
            
            String description = createViolationDescription(component);
            RequirementViolation requirementViolation =
                new RequirementViolation(Arrays.asList(new IComponent[] { component }),
                    violatingEntities, violatingComponents, description);
            // The violation type value is passed on unchanged.
            requirementViolation.setViolationType(2);

            // Resetting both containers so that they can be reused next time
            violatingComponents.clear();
            violatingEntities.clear();
            
            return requirementViolation;
        }
        return null;
    }

    /**
     * Returns the footprint polygons of the required free space: two
     * (front and back) when frontAndBack is set, otherwise four.
     */

    public Point[][] getRequirementFootprints(IComponent component)
    {
        // Long line segments of the minimum bounding rectangle.
        // [i][0] is one end of the segment and [i][1] the other end.
        Point[][] longestEdges =
            RotatingCalipers.getLongSegmentsFromBoundingBox(LayoutPlugin
                .getMinumumAreaBoundingRectangle(LayoutPlugin.getArea(component)));


        // Direction from the long segment towards the free space
        Vector3d direction = new Vector3d();
                
        // Resulting footprints
        Point[][] ret = new Point[isFrontAndBack() ? 2 : 4][];
        Point[] currentSideFootprint=null;

        for (int i = 0; i < longestEdges.length; i++)
        {

            // Direction runs from end [0] to end [1] of the long segment.
            direction.sub(longestEdges[i][1], longestEdges[i][0]);

            // Rotate the segment direction a quarter turn clockwise
            // (x becomes y, y becomes -x) to get its normal
            double x = direction.x;
            direction.x = direction.y;
            direction.y = -x;
            // Example: a segment along (3, 0) becomes (0, -3) and normalizes to (0, -1). A
            // zero-length segment would have no usable normal.
            direction.normalize();

            double widthOfFreeSpace =
                longestEdges[i][1].distance(longestEdges[i][0]);
            
            if (isFrontAndBack()) 
            {               
                if(!isFreeDepth()) 
                {
                    // If the depth exceeds the segment length, the excess is added again. Depth
                    // 1.2 with length 2.0 gives 1.2. Depth 1.2 with length 1.0 gives 1.2 + 0.2 =
                    // 1.4.
                    double margin = Math.max(0, getDepth() - widthOfFreeSpace);
                    widthOfFreeSpace = getDepth() + margin;
                }
                Point freeLengthStart = longestEdges[i][0];
                Point freeLengthEnd = longestEdges[i][1];
                // Each long edge fills one slot, so this mode relies on there being at most two
                // long edges.
                ret[i] = getRectangleFootprint(freeLengthStart, freeLengthEnd,
                    widthOfFreeSpace, getWidth(), 0, direction);
            } 
            else 
            {
                Vector3d moveTo = new Vector3d();               
                moveTo.sub(longestEdges[i][1], longestEdges[i][0]);
                moveTo.normalize();
                if(!isFreeDepth())
                {
                    // Take at least the required depth.
                    widthOfFreeSpace = Math.max(widthOfFreeSpace, getDepth());
                }
                // moveTo is a unit vector along the edge scaled to that length, so pt0 ends up
                // exactly that far from the start point.
                moveTo.scale(widthOfFreeSpace);
                // Baseline starting at the first end of the segment
                Point pt1 = new Point(longestEdges[i][0]);
                Point pt0 = new Point(longestEdges[i][0]);
                pt0.add(moveTo);             
                
                // Footprint on the pt1-pt0 baseline.
                currentSideFootprint = getRectangleFootprint(pt1, pt0,
                    widthOfFreeSpace, getWidth(), 0, direction); 
                // Each edge fills two slots (i*2 and i*2 + 1), so four slots hold at most two
                // edges.
                ret[i*2] = currentSideFootprint;

                // Baseline starting at the other end of the segment, going backwards
                pt1.set(longestEdges[i][1]);
                pt0.set(longestEdges[i][1]);                
                // The second baseline starts at the far end and runs back toward the first end by
                // the same length.
                pt0.sub(moveTo);
                
                // Footprint on the opposite baseline.
                currentSideFootprint = getRectangleFootprint(pt1, pt0,
                    widthOfFreeSpace, getWidth(), 0, direction); 
                ret[i*2 + 1] = currentSideFootprint;              
            }          
        }
        return ret;
    }

    @Override
    public Point[][] getMeasurementBaselines(IComponent component)
    {
        Point[][] pts = getRequirementFootprints(component);
        
        // Three baselines per footprint, taken from consecutive footprint points.
        
        Point[][] pth = new Point[pts.length == 2 ? 6 : 12][2];
        // Each footprint needs at least five points (indexes 0 to 4). It yields baselines (1,0),
        // (2,1) and (4,3), stored in slots i*3 to i*3+2. For example, footprint 1 fills slots 3, 4
        // and 5.
        for (int i = 0; i < pts.length; i++) {
            pth[i*3][1] = pts[i][0];
            pth[i*3][0] = pts[i][1];
            pth[i*3+1][1] = pts[i][1];
            pth[i*3+1][0] = pts[i][2];
            pth[i*3+2][1] = pts[i][3];
            pth[i*3+2][0] = pts[i][4];        
        }
        return pth;
    }

    @Override
    public ImmutableArea getRequirementFootPrint(IComponent component)
    {
        return null;
    }

    /**
     * Decides whether to use a predetermined requirement depth (freeWidth =
     * false), or to allow any width of space (freeWidth = true).
     * 
     * @return whether to use free space or not.
     */
    public boolean isFreeDepth()
    {
        return freeWidth;
    }

    /**
     * Sets free width value
     * 
     * @param freeWidth
     *            true if no restriction on depth.
     */
    void setFreeDepth(boolean freeWidth)
    {
        this.freeWidth = freeWidth;
    }
    
    /**
     * Sets furniture classification parameter
     * 
     * @param classificationParameter
     *            the classification parameter.
     */
    public void setFurnitureClassificationParameter(ClassificationParameter classificationParameter)
    {
        this.classificationParameter = classificationParameter;
    }
    
    @Override
    public String toString() {
        // The classification name fills placeholder {0} of the resource text.
        return MessageFormat.format(
                AccessibilityPlugin.getInstance().getResources().getString("FurnitureSideRequirement.toString"),
                getClassificationName());
    }

    public boolean isDoubleSided() {
        return doubleSided;
    }

    public void setDoubleSided(boolean doubleSided) {
        this.doubleSided = doubleSided;
    }

    public boolean isFrontAndBack() {
        return frontAndBack;
    }

    public void setFrontAndBack(boolean frontAndBack) {
        this.frontAndBack = frontAndBack;
    }

}
