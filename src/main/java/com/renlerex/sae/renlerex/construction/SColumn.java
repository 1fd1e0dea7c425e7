/*
 * Models a column whose profile type, dimensions, length and areas are filled on demand by
 * calculators bound in setCalculators. The profile type comes from the extrusion's profile or,
 * when there is no extrusion, from the footprint shape. Width, height and diameter then branch on
 * whether the type is circular, and bottom and skin area are built from those values and the
 * length. Custom deserialization fills properties missing from older streams and applies the
 * quantity types again.
 */
package com.renlerex.sae.renlerex.construction;

import com.renlerex.sae.geometry.Extrusion;
import com.renlerex.sae.geometry.GeomUtils;
import com.renlerex.sae.geometry.GeomUtils2D;
import com.renlerex.sae.geometry.Point;
import com.renlerex.sae.geometry.profile.ParametricProfile;
import com.renlerex.sae.geometry.profile.ParametricProfileTypes;
import com.renlerex.sae.geometry.profile.Profile;
import com.renlerex.sae.redox.BooleanProperty;
import com.renlerex.sae.redox.DoubleProperty;
import com.renlerex.sae.redox.ObjectProperty;
import com.renlerex.sae.renlerex.SEntity;
import com.renlerex.sae.renlerex.construction.util.QtoUtils;
import com.renlerex.saf.plugins.layoutplugin.LayoutPlugin;
import com.renlerex.saf.plugins.unitsettingplugin.AreaUnitType;
import com.renlerex.sai.pmi.IComponent;
import com.renlerex.sai.pmi.IDoubleCalculator;
import com.renlerex.sai.pmi.IObjectCalculator;
import com.renlerex.util.extensions.ExtensionInterface;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;

import javax.vecmath.Point3d;

@ExtensionInterface
public class SColumn extends SElement
{
    static final long serialVersionUID = 1995320395920583577L;

    public static final String PSET_COLUMN_COMMON = "Pset_ColumnCommon";

    public static final String PSET_COLUMN_COMMON_COMPARTMENTATION = "Compartmentation";

    public DoubleProperty length;

    public ObjectProperty profileType;

    public DoubleProperty bottomArea;

    public DoubleProperty diameter;

    public DoubleProperty profHeight;

    public DoubleProperty profWidth;

    public DoubleProperty sheetThickness;

    public DoubleProperty skinArea;

    public BooleanProperty isExternal;

    /**
     * Stateless static calculators shared by every column; each casts its component to SColumn.
     */
    private static final IDoubleCalculator profileHeightCalculator = new IDoubleCalculator()
    {
        @Override
        public double calculateValue(IComponent c)
        {
            return ((SColumn)c).profileHeight();
        }
    };

    private static final IDoubleCalculator lengthCalculator = new IDoubleCalculator()
    {
        @Override
        public double calculateValue(IComponent c)
        {
            return QtoUtils.getLength((SColumn)c);
        }
    };

    private static final IDoubleCalculator profileWidthCalculator = new IDoubleCalculator()
    {
        @Override
        public double calculateValue(IComponent c)
        {
            return ((SColumn)c).profileWidth();
        }
    };

    private static final IDoubleCalculator diameterCalculator = new IDoubleCalculator()
    {
        @Override
        public double calculateValue(IComponent c)
        {
            return ((SColumn)c).calculateDiameter();
        }
    };

    private static final IDoubleCalculator bottomAreaCalculator = new IDoubleCalculator()
    {
        @Override
        public double calculateValue(IComponent c)
        {
            return ((SColumn)c).calculateBottomArea();
        }
    };

    private static final IDoubleCalculator skinAreaCalculator = new IDoubleCalculator()
    {
        @Override
        public double calculateValue(IComponent c)
        {
            return ((SColumn)c).calculateSkinArea();
        }
    };

    public SColumn()
    {
        length = new DoubleProperty(this);
        profileType = new ObjectProperty(this);
        bottomArea = new DoubleProperty(this);
        diameter = new DoubleProperty(this);
        profHeight = new DoubleProperty(this);
        // profWidth and sheetThickness start at 0.0, while the other dimensions get no initial
        // value.
        profWidth = new DoubleProperty(this, 0.0);
        sheetThickness = new DoubleProperty(this, 0.0);
        skinArea = new DoubleProperty(this);

        isExternal = new BooleanProperty(this, false);

        initQuantityTypes();
    }

    @Override
    public void setCalculators()
    {
        // profHeight, profWidth, diameter, bottomArea and skinArea read one another and all branch
        // on profileType, so their results depend on the profile type calculator bound here.
        super.setCalculators();

        profHeight.setDoubleCalculator(profileHeightCalculator);
        length.setDoubleCalculator(lengthCalculator);
        profWidth.setDoubleCalculator(profileWidthCalculator);
        diameter.setDoubleCalculator(diameterCalculator);
        profileType.setObjectCalculator(profileTypeCalculator);
        bottomArea.setDoubleCalculator(bottomAreaCalculator);
        skinArea.setDoubleCalculator(skinAreaCalculator);
        // The external flag reuses the wall calculator, so columns and walls decide it the same
        // way.
        this.isExternal.setBooleanCalculator(SWall.isExternalCalculator);
    }

    /**
     * A circular column reports its diameter as its width; other profiles get the width from
     * QtoUtils.
     */
    private double profileWidth()
    {
        double width = 0.0;
        if (profileType.getValue() == ProfileType.CIRCULAR)
        {
            width = diameter.getDoubleValue();
        }
        else
        {
            width = QtoUtils.getProfileWidth(this);
        }
        return width;
    }

    /**
     * Branches the same way as profileWidth, but uses the profile height for non-circular columns.
     */
    private double profileHeight()
    {
        double height = 0.0;
        if (profileType.getValue() == ProfileType.CIRCULAR)
        {
            height = diameter.getDoubleValue();
        }
        else
        {
            height = QtoUtils.getProfileHeight(this);
        }
        return height;
    }

    /**
     * For a circular column with an extrusion, the result is twice a radius taken from the first
     * parameter of a circle parametric profile or, failing that, from a circle through three
     * points of the outer curve. Without an extrusion, a circular footprint is measured instead.
     * Every other case returns the diagonal of the profile rectangle; for example, 300 by 400
     * gives 500.
     */
    private double calculateDiameter()
    {
        if (profileType.getValue() == ProfileType.CIRCULAR)
        {
            Extrusion extrusion = (Extrusion)GeomUtils.getGeometry(this, Extrusion.class);
            if (extrusion != null)
            {
                double radius = 0;
                Profile profile = extrusion.profile.getProfile();
                if (profile instanceof ParametricProfile)
                {
                    ParametricProfile parametricProfile = (ParametricProfile)profile;
                    ParametricProfileTypes parametricProfileType = parametricProfile
                        .getParametricProfileType();

                    if ((parametricProfileType == ParametricProfileTypes.CIRCLE_PROFILE)
                        || (parametricProfileType == ParametricProfileTypes.CIRCLE_HOLLOW_PROFILE))
                    {
                        Number number = parametricProfile.getParameterValue(0);
                        if (number != null)
                        {
                            radius = number.doubleValue();
                        }
                    }
                }

                // The fitted circle passes through the first point and the points a quarter and
                // halfway along the outer curve; with twelve points these are indices 0, 3 and 6.
                if (radius == 0)
                {
                    Point[] footprint = extrusion.profile.getOuterCurve();
                    Point3d center = GeomUtils.circleCenter(
                        footprint[0],
                        footprint[footprint.length / 4],
                        footprint[footprint.length / 2]);
                    if (center != null)
                    {
                        // Setting the center to the first point's z keeps the radius a distance
                        // within the profile plane.
                        center.z = footprint[0].z;
                        radius = center.distance(footprint[0]);
                    }
                }

                // With an extrusion the method returns here even when no radius was found, which
                // gives 0.
                return radius * 2.0;
            }
            Point[] footprint = LayoutPlugin.getFootprint(this);
            Point center = new Point();

            if (GeomUtils.isCircle(footprint, center))
            {
                return footprint[0].distance(center) * 2;
            }
        }

        double a = profHeight.getDoubleValue();
        double b = profWidth.getDoubleValue();
        return Math.sqrt((a * a) + (b * b));
    }

    /**
     * Multiplies the perimeter by the length: π·d for a circular profile, 2·(w+h) otherwise,
     * converted from square millimetres to the internal area unit. Example: 300 by 400 with length
     * 3000 gives 1400 × 3000 = 4,200,000 mm² before conversion.
     */
    private double calculateSkinArea()
    {
        double areaPerMeter = 0.0;
        if (profileType.getValue() == ProfileType.CIRCULAR)
        {
            areaPerMeter = Math.PI * diameter.getDoubleValue();
        }
        else
        {
            areaPerMeter = 2 * profWidth.getDoubleValue() + 2 * profHeight.getDoubleValue();
        }

        double area = areaPerMeter * length.getDoubleValue();
        return AreaUnitType.SQUARE_MILLIMETER.getInternalValue(area);
    }

    /**
     * Computes the cross-section as π·d²/4 for a circular profile and width times height
     * otherwise, converted the same way; for example, diameter 400 gives about 125,664 mm².
     */
    private double calculateBottomArea()
    {
        double area = 0.0;
        if (profileType.getValue() == ProfileType.CIRCULAR)
        {
            double diameterVal = diameter.getDoubleValue();
            area = Math.PI * (diameterVal) * (diameterVal) / 4;
        }
        else
        {
            area = profWidth.getDoubleValue() * profHeight.getDoubleValue();
        }
        return AreaUnitType.SQUARE_MILLIMETER.getInternalValue(area);
    }

    /**
     * Gives the measured properties their quantity type codes; readObject calls this again because
     * deserialization bypasses the constructor.
     */
    private void initQuantityTypes()
    {
        bottomArea.setQuantityType(2);
        length.setQuantityType(1);
        diameter.setQuantityType(1);
        profWidth.setQuantityType(1);
        profHeight.setQuantityType(1);
        skinArea.setQuantityType(2);
        sheetThickness.setQuantityType(1);
    }

    /** Custom read method to handle some backwards compatibilities */
    private void readObject(ObjectInputStream ois) throws IOException, ClassNotFoundException
    {
        // Fields read without a check come back null when missing from the stream; profileType and
        // isExternal get fresh defaults instead, and volume is read only when the stream has it.
        final ObjectInputStream.GetField fields = ois.readFields();

        // set new fields
        bottomArea = (DoubleProperty)fields.get("bottomArea", null);
        diameter = (DoubleProperty)fields.get("diameter", null);
        length = (DoubleProperty)fields.get("length", null);
        profHeight = (DoubleProperty)fields.get("profHeight", null);
        profWidth = (DoubleProperty)fields.get("profWidth", null);
        sheetThickness = (DoubleProperty)fields.get("sheetThickness", null);
        skinArea = (DoubleProperty)fields.get("skinArea", null);

        ObjectStreamClass osc = fields.getObjectStreamClass();

        // backward compatibility for volume
        if (osc.getField("volume") != null)
        {
            volume = (DoubleProperty)fields.get("volume", null);
        }

        // backward compatibility for profileType
        if (osc.getField("profileType") != null)
        {
            profileType = (ObjectProperty)fields.get("profileType", null);
        }
        else
        {
            profileType = new ObjectProperty(this);
        }

        if (osc.getField("isExternal") != null)
        {
            isExternal = (BooleanProperty)fields.get("isExternal", null);
        }
        else
        {
            isExternal = new BooleanProperty(this, false);
        }
        initQuantityTypes();
    }

    /**
     * The type defaults to ARBITRARY. With an extrusion, the profile's own type is used; otherwise
     * only an SColumn is checked. Its footprint counts as RECTANGULAR when its area is within 10
     * of its minimum bounding box area, and failing that as CIRCULAR when it is circular.
     */
    static IObjectCalculator profileTypeCalculator = new IObjectCalculator()
    {
        @Override
        public Object calculateValue(IComponent elem)
        {

            ProfileType profType = ProfileType.ARBITRARY;
            Extrusion extrusion = (Extrusion)GeomUtils.getGeometry((SEntity)elem,
                Extrusion.class);
            if (extrusion != null)
            {
                Profile profile = extrusion.profile.getProfile();
                if (profile != null)
                {
                    profType = profile.getProfileType();
                }
            }
            else if (elem instanceof SColumn)
            {
                Point[] fp = LayoutPlugin.getFootprint(elem);
                Point[] boundingBoxFootprint = GeomUtils
                    .minimumAreaBoundingBox2d(fp);
                Point center = new Point();
                // The rectangle test runs first, so a footprint that passes both tests is reported
                // as RECTANGULAR.
                if (Math.abs(
                    GeomUtils2D.polygonArea(boundingBoxFootprint) - GeomUtils2D.polygonArea(fp)) < 10)
                {
                    profType = ProfileType.RECTANGULAR;
                }
                else if (GeomUtils.isCircular(fp, center))
                {
                    profType = ProfileType.CIRCULAR;
                }
            }
            return profType;
        }
    };

}
