package com.renlerex.sae.step;

import com.renlerex.ifc.ifc.REAL;
import com.renlerex.ifc.ifc.STRING;
import com.renlerex.ifc.units.AngleUnitConverter;
import com.renlerex.sae.geometry.Point;
import com.renlerex.sae.geometry.TransformationMatrix;
import com.renlerex.sae.renlerex.SEntity;
import com.renlerex.sae.renlerex.SType;
import com.renlerex.sae.step.ifc2x.IFCCARTESIANPOINT;
import com.renlerex.sae.step.ifc2x.IFCCARTESIANTRANSFORMATIONOPERATOR;
import com.renlerex.sae.step.ifc2x.IFCCARTESIANTRANSFORMATIONOPERATOR2DNONUNIFORM;
import com.renlerex.sae.step.ifc2x.IFCCARTESIANTRANSFORMATIONOPERATOR3D;
import com.renlerex.sae.step.ifc2x.IFCCARTESIANTRANSFORMATIONOPERATOR3DNONUNIFORM;
import com.renlerex.sae.step.ifc2x.IFCCONVERSIONBASEDUNIT;
import com.renlerex.sae.step.ifc2x.IFCDIMENSIONALEXPONENTS;
import com.renlerex.sae.step.ifc2x.IFCDIRECTION;
import com.renlerex.sae.step.ifc2x.IFCLENGTHMEASURE;
import com.renlerex.sae.step.ifc2x.IFCMAPPEDITEM;
import com.renlerex.sae.step.ifc2x.IFCMEASUREWITHUNIT;
import com.renlerex.sae.step.ifc2x.IFCNAMEDUNIT;
import com.renlerex.sae.step.ifc2x.IFCNORMALISEDRATIOMEASURE;
import com.renlerex.sae.step.ifc2x.IFCOBJECT_VECTOR;
import com.renlerex.sae.step.ifc2x.IFCPLANEANGLEMEASURE;
import com.renlerex.sae.step.ifc2x.IFCPOSITIVELENGTHMEASURE;
import com.renlerex.sae.step.ifc2x.IFCPRESENTATIONLAYERASSIGNMENT;
import com.renlerex.sae.step.ifc2x.IFCPRESENTATIONLAYERASSIGNMENT_VECTOR;
import com.renlerex.sae.step.ifc2x.IFCPRODUCT;
import com.renlerex.sae.step.ifc2x.IFCPROJECT;
import com.renlerex.sae.step.ifc2x.IFCPROPERTYSET;
import com.renlerex.sae.step.ifc2x.IFCRATIOMEASURE;
import com.renlerex.sae.step.ifc2x.IFCREAL;
import com.renlerex.sae.step.ifc2x.IFCREPRESENTATION;
import com.renlerex.sae.step.ifc2x.IFCREPRESENTATIONITEM;
import com.renlerex.sae.step.ifc2x.IFCREPRESENTATION_VECTOR;
import com.renlerex.sae.step.ifc2x.IFCROOT;
import com.renlerex.sae.step.ifc2x.IFCSHAPEREPRESENTATION;
import com.renlerex.sae.step.ifc2x.IFCSIPREFIX;
import com.renlerex.sae.step.ifc2x.IFCSIUNIT;
import com.renlerex.sae.step.ifc2x.IFCSIUNITNAME;
import com.renlerex.sae.step.ifc2x.IFCUNITENUM;
import com.renlerex.sae.step.ifc2x.IFCVALUE;
import com.renlerex.sae.step.ifc2x.REAL_VECTOR;
import com.renlerex.saf.plugins.ifcplugin.StepInterface;
import com.renlerex.util.extensions.ExtensionInterface;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.ResourceBundle;
import java.util.Vector;
import javax.vecmath.Matrix3d;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@ExtensionInterface
public class Ifc2xInterface extends StepInterface
{

    /**
     * The bundle is loaded when the class is initialised. If it is missing, class initialisation
     * fails.
     */
    static final ResourceBundle commonPropertySetsByClasses =
        ResourceBundle.getBundle("com.renlerex.sae.step.res.CommonPropertySetsByClasses");

    private static final Logger logger = LoggerFactory.getLogger(Ifc2xInterface.class);

    private final Ifc2xImportSupport importSupport = new Ifc2xImportSupport(this);

    private final Ifc2xImportDelegate importDelegate = new Ifc2xImportDelegate(this);

    /**
     * Builds a matrix from the operator's local origin, axes and scales. The axes go in as given,
     * without being normalised or made orthogonal.
     */
    TransformationMatrix createTransformationMatrix(IFCCARTESIANTRANSFORMATIONOPERATOR cop)
    {
        Point origin = getCartesianPoint(cop.getLocalOrigin());
        // Limits each origin coordinate to plus or minus 1e12, after it has been converted to
        // length units.
        origin.clamp(-1e12, 1e12);
        double[] xAxis = new double[] { 1, 0, 0 };
        double[] yAxis = new double[] { 0, 1, 0 };
        double[] zAxis = new double[] { 0, 0, 1 };
        double scaleX = 1;
        double scaleY = 1;
        double scaleZ = 1;

        IFCDIRECTION axis1 = cop.getAxis1();
        if (axis1 != null) {
            REAL_VECTOR dir = axis1.getDirectionRatios();
            REAL r0 = (REAL) dir.elementAt(0);
            REAL r1 = (REAL) dir.elementAt(1);
            REAL r2 = null;
            if (dir.size() > 2) {
                r2 = (REAL) dir.elementAt(2);
            }
            xAxis[0] = r0.getValue();
            xAxis[1] = r1.getValue();
            if (dir.size() > 2) {
                xAxis[2] = r2.getValue();
            } else {
                // A two-ratio direction lies in the XY plane, so its Z component is 0.
                xAxis[2] = 0;
            }
        }
        IFCDIRECTION axis2 = cop.getAxis2();
        if (axis2 != null) {
            REAL_VECTOR dir = axis2.getDirectionRatios();
            REAL r0 = (REAL) dir.elementAt(0);
            REAL r1 = (REAL) dir.elementAt(1);
            REAL r2 = null;
            if (dir.size() > 2) {
                r2 = (REAL) dir.elementAt(2);
            }
            yAxis[0] = r0.getValue();
            yAxis[1] = r1.getValue();
            if (dir.size() > 2) {
                yAxis[2] = r2.getValue();
            } else {
                yAxis[2] = 0;
            }
        }
        // A single Scale applies to all three axes. Scale2 and Scale3 below then override Y and Z
        // where present.
        REAL scale = cop.getScale();
        if (scale != null) {
            scaleX = scale.getValue();
            scaleY = scaleX;
            scaleZ = scaleX;
        }
        if (cop instanceof IFCCARTESIANTRANSFORMATIONOPERATOR2DNONUNIFORM) {
            REAL scale2 = ((IFCCARTESIANTRANSFORMATIONOPERATOR2DNONUNIFORM) cop).getScale2();
            if (scale2 != null) {
                scaleY = scale2.getValue();
            }
        }
        if (cop instanceof IFCCARTESIANTRANSFORMATIONOPERATOR3D) {
            IFCDIRECTION axis3 = ((IFCCARTESIANTRANSFORMATIONOPERATOR3D) cop).getAxis3();
            if (axis3 != null) {
                REAL_VECTOR dir = axis3.getDirectionRatios();
                REAL r0 = (REAL) dir.elementAt(0);
                REAL r1 = (REAL) dir.elementAt(1);
                REAL r2 = null;
                if (dir.size() > 2) {
                    r2 = (REAL) dir.elementAt(2);
                }
                zAxis[0] = r0.getValue();
                zAxis[1] = r1.getValue();
                if (dir.size() > 2) {
                    zAxis[2] = r2.getValue();
                } else {
                    // A two-ratio Axis3 keeps 1 for Z, unlike Axis1 and Axis2, which get 0.
                    zAxis[2] = 1;
                }
            }
        }
        if (cop instanceof IFCCARTESIANTRANSFORMATIONOPERATOR3DNONUNIFORM) {
            IFCCARTESIANTRANSFORMATIONOPERATOR3DNONUNIFORM nonUniformCop =
                (IFCCARTESIANTRANSFORMATIONOPERATOR3DNONUNIFORM) cop;
            REAL scale2 = nonUniformCop.getScale2();
            if (scale2 != null) {
                scaleY = scale2.getValue();
            }
            REAL scale3 = nonUniformCop.getScale3();
            if (scale3 != null) {
                scaleZ = scale3.getValue();
            }
        }
        if (cop instanceof IFCCARTESIANTRANSFORMATIONOPERATOR2DNONUNIFORM) {
            REAL scale2 = ((IFCCARTESIANTRANSFORMATIONOPERATOR2DNONUNIFORM) cop).getScale2();
            if (scale2 != null) {
                scaleY = scale2.getValue();
            }
        }
        Matrix3d rotation = new Matrix3d();
        rotation.setColumn(0, xAxis);
        rotation.setColumn(1, yAxis);
        rotation.setColumn(2, zAxis);

        // The matrix is built with scale 1, and the per-axis scale is applied afterwards.
        TransformationMatrix result = new TransformationMatrix(rotation, origin, 1);
        result.setScale(scaleX, scaleY, scaleZ);
        return result;
    }

    //  #25= IFCCARTESIANPOINT ((1802.954, 6808.636, 0.));
    public Point getCartesianPoint(IFCCARTESIANPOINT point)
    {
        double x = 0;
        double y = 0;
        double z = 0;
        if (point != null) {
            Vector coords = point.getCoordinates();
            x = toLengthValue((IFCLENGTHMEASURE) coords.elementAt(0));
            y = toLengthValue((IFCLENGTHMEASURE) coords.elementAt(1));

            if (coords.size() > 2) {
                z = toLengthValue((IFCLENGTHMEASURE) coords.elementAt(2));
            }
        }

        return new Point(x, y, z);
    }

    /**
     * Direction ratios are unitless and are not converted. The direction must not be null.
     */
    public Point getDirection(IFCDIRECTION direction)
    {
        REAL_VECTOR ratios = direction.getDirectionRatios();
        double x = ((REAL) ratios.elementAt(0)).getValue();
        double y = ((REAL) ratios.elementAt(1)).getValue();
        double z = 0;
        if (ratios.size() > 2) {
            z = ((REAL) ratios.elementAt(2)).getValue();
        }
        return new Point(x, y, z);
    }

    /** Returns the real IFCPOSITIVELENGTHMEASURE value, or defaultvalue, if it is null. */
    double positiveLengthOrDefault(IFCPOSITIVELENGTHMEASURE value, double defaultValue)
    {
        if (value != null) {
            return toLengthValue(value.getValue());
        } else {
            return defaultValue;
        }
    }
    
    /** Returns the real IFCLENGTHMEASURE value, or defaultvalue, if it is null. */
    double lengthOrDefault(IFCLENGTHMEASURE value, double defaultValue) {
        if (value != null) {
            return toLengthValue(value);
        } else {
            return defaultValue;
        }
    }
    
    /**
     * Ratios are unitless, so no converter is applied.
     */
    static double normalisedRatioOrDefault(IFCNORMALISEDRATIOMEASURE value, double defaultValue) {
        if (value != null) {
            return value.getValue().getValue();
        } else {
            return defaultValue;
        }
    }

    double toLengthValue(REAL value)
    {
        return value.getValue(lenghtUnitConverter);
    }

    double toAreaValue(REAL value)
    {
        return value.getValue(areaUnitConverter);
    }

    double toVolumeValue(REAL value)
    {
        return value.getValue(volumeUnitConverter);
    }

	/**
	 * Accepts a positive length measure or a raw REAL. Anything else, including null, gives 0.
	 */
	double writeReference(Object o) {
		REAL value = null;
		if (o instanceof IFCPOSITIVELENGTHMEASURE) {
			IFCPOSITIVELENGTHMEASURE measure = (IFCPOSITIVELENGTHMEASURE) o;
			value = measure.getValue();			
		}
		else if (o instanceof REAL) {
			value = (REAL) o;
		}
		
		return (value != null) ? toLengthValue(value) : 0;
	}

    double toPlaneAngleValue(REAL value)
    {
        return value.getValue(planeAngleUnitConverter);
    }

	
	/**
	 * A null prefix and any key not listed below give 1.0, the plain SI unit.
	 */
	private double prefixFactor(IFCSIPREFIX prefix) {
		if (prefix == null) {
			return 1.0;
		}
		String key = prefix.getKey();
		if("MILLI".equals(key)) {
			// 10e-4 equals 1e-3. Every small prefix here is written as ten times the next power
			// below it, so CENTI is 10e-3 = 1e-2 and NANO is 10e-10 = 1e-9.
			return 10e-4;
		}
		if("MICRO".equals(key)) {
			return 10e-7;
		}
		if("CENTI".equals(key)) {
			return 10e-3;
		}
		if("DECI".equals(key)) {
			return 10e-2;
		}
		if("DECA".equals(key)) {
			return 10.0;
		}
		if("HECTO".equals(key)) {
			return 100.0;
		}
		if("KILO".equals(key)) {
			return 1000.0;
		}
		if("MEGA".equals(key)) {
			return 1e6;
		}
		if("GIGA".equals(key)) {
			return 1e9;
		}
		if("TERA".equals(key)) {
			return 1e12;
		}
		if("PETA".equals(key)) {
			return 1e15;
		}
		if("EXA".equals(key)) {
			return 1e18;
		}
		if("NANO".equals(key)) {
			return 10e-10;
		}
		if("PICO".equals(key)) {
			return 10e-13;
		}
		if("FEMTO".equals(key)) {
			return 10e-16;
		}
		if("ATTO".equals(key)) {
			return 10e-19;
		}

		return 1.0;
	}



    /**
     * Sets the length, area, volume and angle converters from the project's unit assignment. A
     * unit type that is not declared keeps whatever converter it held before.
     */
    private void loadUnitConverters()
    {
        Enumeration propertyValues = stepModel.getIdToInstances().elements();
        while (propertyValues.hasMoreElements()) {
			Object obj = propertyValues.nextElement();
			if (obj instanceof IFCPROJECT) {
				IFCPROJECT ifcProject = (IFCPROJECT) obj;

				Enumeration it2 = ifcProject.getUnitsInContext().getUnits().elements();
				while (it2.hasMoreElements()) {
					Object o = it2.nextElement();
					if (o instanceof IFCNAMEDUNIT) {
						IFCNAMEDUNIT unit = (IFCNAMEDUNIT) o;
						if (unit instanceof IFCSIUNIT) {
							IFCSIUNIT siUnit = (IFCSIUNIT) unit;
							if (siUnit.getUnitType() == IFCUNITENUM.SOLIDANGLEUNIT) {
								if (siUnit.getName() == IFCSIUNITNAME.RADIAN) {
									solidAngleUnitConverter = AngleUnitConverter.RADIANS;
								} else {
									solidAngleUnitConverter = AngleUnitConverter.DEGREES;
								}
							} else if (siUnit.getUnitType() == IFCUNITENUM.PLANEANGLEUNIT) {
								if (siUnit.getName() == IFCSIUNITNAME.RADIAN) {
									planeAngleUnitConverter = AngleUnitConverter.RADIANS;
								} else {
									planeAngleUnitConverter = AngleUnitConverter.DEGREES;
								}
							} else {
								// Solid and plane angle units are handled above, so the prefix
								// factor applies only to length, area and volume.
								double factor = prefixFactor(siUnit.getPrefix());

								if (siUnit.getUnitType() == IFCUNITENUM.LENGTHUNIT) {
									// We use only millimetres as a base unit
									// so we scale everything to that.
									lenghtUnitConverter = new StepUnitConverter((1 / (1000.0 * factor)), 0, "");
								} else if (siUnit.getUnitType() == IFCUNITENUM.AREAUNIT) {
									// Area and volume use only the prefix, with no factor of 1000.
									// A MILLI square metre gives 1 / (1e-3)^2 = 1e6.
									areaUnitConverter = new StepUnitConverter(1 / (factor * factor), 0, "");
								} else if (siUnit.getUnitType() == IFCUNITENUM.VOLUMEUNIT) {
									volumeUnitConverter = new StepUnitConverter((1 / (factor * factor * factor)), 0, "");
								}
							}
						}
						if (unit instanceof IFCCONVERSIONBASEDUNIT) {
							
							IFCCONVERSIONBASEDUNIT ifcConversionUnit = (IFCCONVERSIONBASEDUNIT) unit;
							IFCMEASUREWITHUNIT ifcConversionFactor = ifcConversionUnit.getConversionFactor();
							IFCVALUE value = ifcConversionFactor.getValueComponent();
							
							
							double conversionFactor = 1;
							if (value instanceof IFCPOSITIVELENGTHMEASURE) {
								IFCPOSITIVELENGTHMEASURE measure = (IFCPOSITIVELENGTHMEASURE) value;
								conversionFactor = measure.getValue().getValue();
							} else if (value instanceof IFCRATIOMEASURE) {
								IFCRATIOMEASURE measure = (IFCRATIOMEASURE) value;
								conversionFactor = measure.getValue();
							} else if (value instanceof IFCLENGTHMEASURE) {
								IFCLENGTHMEASURE measure = (IFCLENGTHMEASURE) value;
								conversionFactor = measure.getValue();
							} else if (value instanceof IFCREAL) {
								IFCREAL real = (IFCREAL) value;
								conversionFactor = real.getValue();
							} else if (value instanceof IFCPLANEANGLEMEASURE) {
								IFCPLANEANGLEMEASURE angleMeasure = (IFCPLANEANGLEMEASURE) value;
								conversionFactor = angleMeasure.getValue();
							}
							// The converters change only when the unit component is an SI unit.
							// Otherwise the conversion factor read above is dropped and the
							// previous converters stay.
							if (ifcConversionFactor.getUnitComponent() instanceof IFCSIUNIT) {
								IFCSIUNIT siBaseUnit = (IFCSIUNIT) ifcConversionFactor.getUnitComponent();
								double factor = prefixFactor(siBaseUnit.getPrefix());
								IFCDIMENSIONALEXPONENTS dimExp = ifcConversionUnit.getDimensions();
								// Without dimensional exponents the prefix is used once. An area
								// unit with length exponent 2 over a CENTI metre gives 1e-2
								// squared, which is 1e-4.
								double lengthExp = dimExp != null ? dimExp.
										getLengthExponent().
										getValue() : 1;
								factor = Math.pow(factor, lengthExp);

								// We use only millimetres as a base unit
								// so we scale everything to that.
								if (ifcConversionUnit.getUnitType() == IFCUNITENUM.LENGTHUNIT) {
									// Length keeps the factor of 1000 so results end up in
									// millimetres, as in the SI branch. For a value component of
									// 25.4 over a MILLI metre with length exponent 1, the factor
									// is 1 / (25.4 * 1000 * 1e-3) = 1 / 25.4.
									lenghtUnitConverter = new StepUnitConverter(1 / (conversionFactor * 1000.0 * factor), 0, "");
								} else if (ifcConversionUnit.getUnitType() == IFCUNITENUM.AREAUNIT) {
									// Area, volume and angle leave out the millimetre factor of
									// 1000. Only the conversion factor and the prefix raised to
									// its exponent apply.
									areaUnitConverter = new StepUnitConverter(1 / (conversionFactor * factor), 0, "");
								} else if (ifcConversionUnit.getUnitType() == IFCUNITENUM.VOLUMEUNIT) {
									volumeUnitConverter = new StepUnitConverter(1 / (conversionFactor * factor), 0, "");
								} else if (ifcConversionUnit.getUnitType() == IFCUNITENUM.PLANEANGLEUNIT) {
									planeAngleUnitConverter = new StepUnitConverter(1 / (conversionFactor * factor), 0, "");
								}
							}
						}
					}
				}
				// Only the first project found is read. If the same unit type appears twice in its
				// unit list, the later entry wins.
				break;
			}
		}
    }


    protected static String convertLabelToString(STRING label)
    {

        return label != null ? label.getValue() : null;
    }

	private boolean isPropertySetEmpty(IFCPROPERTYSET set, IFCOBJECT_VECTOR relatedExternals)
    {
        // Only a null property list counts as empty. A non-null list is not checked for size.
        if (relatedExternals.isEmpty()) {
            return true;
        }

        if (set.getHasProperties() == null) {
            return true;
        }

        return false;
    }

    /**
     * Each object's GUID must already be among the imported objects. The type is looked up by the
     * type class that belongs to the entity's class.
     */
    protected void assignTypeToComponents(Collection objects, String typeName)
    {
    	for (Iterator it = objects.iterator(); it.hasNext();) {
			IFCROOT obj = (IFCROOT) it.next();
    		String guid = obj.getGuid();
            SEntity sEntity = (SEntity) getModel().getImportedObjects().get(guid);
            SType authoringType = importType(SEntity.getTypeClass(sEntity.getClass()), typeName);
            sEntity.type.setValue(authoringType, true);
        }
    }

	protected void assignTypeToComponents(Collection collection, SType type, Class markerClass, Class entityClass)
    {
    	for (Iterator it = collection.iterator(); it.hasNext();) {
			Object o = it.next();
    	
	        // Elements that are not instances of the marker class are skipped without change.
	        if (markerClass.isInstance(o)) {
	            String guid = ((IFCROOT) o).getGuid();
	            SEntity sim = (SEntity) getModel().getEntityWithGuid(guid, entityClass);
	            sim.type.setValue(type, true);
            }
        }
    }

    /**
     * Tries to resolve the layer assigned to the body representation of
	 * the product. If not found, returns null.
     */
    private String getProductBodyLayer(IFCPRODUCT product)
    {
        String bodyLayer = null;

        IFCREPRESENTATION_VECTOR representations = getRepresentations(product);
        if (representations != null) {
            Iterator it = representations.iterator();
            // The first shape representation that yields a layer name wins, and the remaining ones
            // are not examined.
            while (it.hasNext() && bodyLayer == null) {
                IFCREPRESENTATION repr = (IFCREPRESENTATION) it.next();
                if (repr instanceof IFCSHAPEREPRESENTATION) {
                    bodyLayer = getBodyLayerName((IFCSHAPEREPRESENTATION) repr);
                }
            }
        }

        return bodyLayer;
    }

    /**
     * If the shaperepresentation holds the body layer, returns the the layer's name or null otherwise.
     */
    private String getBodyLayerName(IFCSHAPEREPRESENTATION shapeRepresentation)
    {
        String bodyLayerName = null;
        String repId = convertLabelToString(shapeRepresentation.getRepresentationIdentifier());

        // The identifier must match "Body" exactly, including case. Only the first layer
        // assignment's name is used.
        if ("Body".equals(repId)) {
            IFCPRESENTATIONLAYERASSIGNMENT_VECTOR assignments = shapeRepresentation.getLayerAssignments();

            if (assignments != null && assignments.size() > 0) {
                bodyLayerName = convertLabelToString(((IFCPRESENTATIONLAYERASSIGNMENT) assignments.get(0)).getName());
            } else {
                bodyLayerName = getMappedBodyLayerName(shapeRepresentation);
            }
        }

        return bodyLayerName;
    }

    private String getMappedBodyLayerName(IFCSHAPEREPRESENTATION repre)
    {
        String layerName = null;
        // This comparison ignores case, unlike the "Body" check. Mapped representations are
        // resolved recursively through getBodyLayerName, stopping at the first name found.
        if ("MappedRepresentation".compareToIgnoreCase(repre.getRepresentationType().getStringValue()) == 0) {
            Enumeration items = repre.getItems().elements();
            while (items.hasMoreElements() && layerName == null) {
                IFCREPRESENTATIONITEM item = (IFCREPRESENTATIONITEM)items.nextElement();
                if (item instanceof IFCMAPPEDITEM) {
                    IFCREPRESENTATION mappedRepre = ((IFCMAPPEDITEM)item).getMappingSource().getMappedRepresentation();
                    if (mappedRepre instanceof IFCSHAPEREPRESENTATION) {
                        layerName = getBodyLayerName((IFCSHAPEREPRESENTATION)mappedRepre);
                    }
                }
            }
        }

        return layerName;
    }
}
