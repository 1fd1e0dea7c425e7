package com.renlerex.sae.step.ifc4import;
import com.renlerex.ifc.ifc.REAL;
import com.renlerex.ifc.ifc.STRING;
import com.renlerex.ifc.units.AngleUnitConverter;
import com.renlerex.sae.geometry.Point;
import com.renlerex.sae.geometry.RotationMatrix;
import com.renlerex.sae.geometry.TransformationMatrix;
import com.renlerex.sae.renlerex.SEntity;
import com.renlerex.sae.renlerex.construction.SOpening;
import com.renlerex.sae.step.StepUnitConverter;
import com.renlerex.sae.step.ifc4.IFCAXIS2PLACEMENT3D;
import com.renlerex.sae.step.ifc4.IFCBOOLEAN;
import com.renlerex.sae.step.ifc4.IFCCARTESIANPOINT;
import com.renlerex.sae.step.ifc4.IFCCARTESIANTRANSFORMATIONOPERATOR;
import com.renlerex.sae.step.ifc4.IFCCARTESIANTRANSFORMATIONOPERATOR2DNONUNIFORM;
import com.renlerex.sae.step.ifc4.IFCCARTESIANTRANSFORMATIONOPERATOR3D;
import com.renlerex.sae.step.ifc4.IFCCARTESIANTRANSFORMATIONOPERATOR3DNONUNIFORM;
import com.renlerex.sae.step.ifc4.IFCCONVERSIONBASEDUNIT;
import com.renlerex.sae.step.ifc4.IFCDIMENSIONALEXPONENTS;
import com.renlerex.sae.step.ifc4.IFCDIRECTION;
import com.renlerex.sae.step.ifc4.IFCELEMENT;
import com.renlerex.sae.step.ifc4.IFCLENGTHMEASURE;
import com.renlerex.sae.step.ifc4.IFCMEASUREWITHUNIT;
import com.renlerex.sae.step.ifc4.IFCNAMEDUNIT;
import com.renlerex.sae.step.ifc4.IFCNORMALISEDRATIOMEASURE;
import com.renlerex.sae.step.ifc4.IFCOPENINGELEMENT;
import com.renlerex.sae.step.ifc4.IFCPLANEANGLEMEASURE;
import com.renlerex.sae.step.ifc4.IFCPOSITIVELENGTHMEASURE;
import com.renlerex.sae.step.ifc4.IFCPROJECT;
import com.renlerex.sae.step.ifc4.IFCRATIOMEASURE;
import com.renlerex.sae.step.ifc4.IFCREAL;
import com.renlerex.sae.step.ifc4.IFCRELFILLSELEMENT;
import com.renlerex.sae.step.ifc4.IFCSIPREFIX;
import com.renlerex.sae.step.ifc4.IFCSIUNIT;
import com.renlerex.sae.step.ifc4.IFCSIUNITNAME;
import com.renlerex.sae.step.ifc4.IFCUNIT;
import com.renlerex.sae.step.ifc4.IFCUNITENUM;
import com.renlerex.sae.step.ifc4.IFCVALUE;
import com.renlerex.saf.plugins.ifcplugin.StepInterface;
import com.renlerex.util.extensions.ExtensionInterface;
import java.util.Enumeration;
import java.util.List;
import java.util.Optional;
import java.util.ResourceBundle;
import javax.vecmath.Matrix3d;
import javax.vecmath.Vector3d;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@ExtensionInterface
public class Ifc4Interface
	extends StepInterface
{
	/**
	 * Resource bundle for common property set
	 */
	final static ResourceBundle propertySetBundle;
	private static final Logger logger = LoggerFactory.getLogger( Ifc4Interface.class );
	/**
	 * These helpers receive this before the constructor has finished.
	 */
	final Ifc4ArchStructUtils archStructUtils = new Ifc4ArchStructUtils( this );

	private final Ifc4PropertyImporter placementUtils = new Ifc4PropertyImporter( this );

	final Ifc4GeomUtils geomUtils = new Ifc4GeomUtils( this );

	static {
		// Loaded once at class initialisation. A missing bundle throws here and stops the class
		// from loading.
		propertySetBundle =
			ResourceBundle.getBundle( "com.renlerex.sae.step.res.CommonPropertySetsByClasses" );
	}

	public TransformationMatrix getCoordinateSystem( IFCAXIS2PLACEMENT3D placement )
	{
		Vector3d xVector = new Vector3d();
		Vector3d zVector = new Vector3d();

		// Resolve local x axis
		IFCDIRECTION vector = placement.getRefDirection();
		if ( vector != null ) {
			List ratios = vector.getDirectionRatios();
			REAL x = (REAL) ratios.get( 0 );
			REAL y = (REAL) ratios.get( 1 );
			REAL z = ratios.size() > 2 ? (REAL) ratios.get( 2 ) : null;
			xVector.x = x.getValue();
			xVector.y = y.getValue();
			xVector.z = z != null ? z.getValue() : 0.0;
		}
		// A missing or all-zero RefDirection becomes (1,0,0). A two-ratio direction gets z = 0.
		if ( xVector.x == 0 && xVector.y == 0 && xVector.z == 0 ) {
			xVector.x = 1;
		}

		// Resolve local z axis
		vector = placement.getAxis();
		List ratios = vector != null ? vector.getDirectionRatios() : null;
		if ( ratios != null && !ratios.isEmpty() ) {
			REAL x = (REAL) ratios.get( 0 );
			REAL y = (REAL) ratios.get( 1 );
			REAL z = ratios.size() > 2 ? (REAL) ratios.get( 2 ) : null;
			zVector.x = x.getValue();
			zVector.y = y.getValue();
			// A two-ratio Axis gets z = 1, so a 2D axis points along +Z.
			zVector.z = z != null ? z.getValue() : 1.0;
		}
		if ( zVector.x == 0 && zVector.y == 0 && zVector.z == 0 ) {
			// Only when x is exactly (0,0,1) does z fall back to (1,0,0), so that the two defaults
			// are not parallel. Otherwise z becomes (0,0,1).
			if ( xVector.x == 0 && xVector.y == 0 && xVector.z == 1 ) {
				zVector.x = 1;
			} else {
				zVector.z = 1;
			}
		}

		// Re-orthonormalize x vector to be perpendicular to z vector
		double cosAngleBetweenAxes = Math.abs( xVector.dot( zVector ) );
		// Below an absolute cosine of 0.005 the axes count as perpendicular and x is kept. Above
		// 0.999 they count as parallel. Between the two, x is projected into the plane normal to
		// z.
		if ( cosAngleBetweenAxes > 0.005 ) {
			if ( cosAngleBetweenAxes > 0.999 ) {
				// Vectors are almost parallel
				Vector3d arbitraryVector = new Vector3d( 0, 1, 0 );
				// If z lies along (0,1,0), crossing with it would give a zero x, so (1,0,0) is
				// used instead.
				if ( Math.abs( arbitraryVector.dot( zVector ) ) > 0.999 ) {
					// Assign x as a new arbitrary vector
					arbitraryVector.set( 1, 0, 0 );
				}
				xVector.cross( arbitraryVector, zVector );
			} else {
				// Vector x is not perpendicular enough to vector z
				Vector3d yVector = new Vector3d();
				// Two cross products: y = z × x, then x = y × z. This keeps x in the plane spanned
				// by the given x and z while making it normal to z.
				yVector.cross( zVector, xVector );
				xVector.cross( yVector, zVector );
			}
		}

		RotationMatrix rotation = new RotationMatrix( xVector, zVector );
		Point origin = toPoint( placement.getLocation() );
		// Origin coordinates are clamped to ±1E12 after unit conversion.
		origin.clamp( -1E12, 1E12 );
		return new TransformationMatrix( rotation, origin, 1 );
	}

	/**
	 * Creates a transformation matrix for given IfcCartesianTransformationOperator.
	 */
	TransformationMatrix createTransformation( IFCCARTESIANTRANSFORMATIONOPERATOR operator )
	{
		double[] xAxisVector;
		double[] yAxisVector;
		double[] zAxisVector;
		double scale;
		double realScaleX;
		double realScaleY;
		double realScaleZ;

		IFCDIRECTION iAxis = null;
		List directionRatios;

		REAL coord = null;
		REAL coord2 = null;

		Point origin = toPoint( operator.getLocalOrigin() );
		// The origin is converted with the length converter and clamped to ±1E12. Axis ratios are
		// used as read, without conversion.
		origin.clamp( -1E12, 1E12 );

		xAxisVector = new double[] { 1, 0, 0 };
		yAxisVector = new double[] { 0, 1, 0 };
		zAxisVector = new double[] { 0, 0, 1 };
		scale = 1d;
		realScaleX = 1d;
		realScaleY = 1d;
		realScaleZ = 1d;


		iAxis = operator.getAxis1();
		if ( iAxis != null ) {
			directionRatios = iAxis.getDirectionRatios();
			coord = (REAL) directionRatios.get( 0 );
			coord2 = (REAL) directionRatios.get( 1 );
			REAL coord3 = null;
			if ( directionRatios.size() > 2 ) {
				coord3 = (REAL) directionRatios.get( 2 );
			}
			xAxisVector[0] = coord.getValue();
			xAxisVector[1] = coord2.getValue();
			if ( directionRatios.size() > 2 ) {
				xAxisVector[2] = coord3.getValue();
			} else {
				xAxisVector[2] = 0d;
			}
		}

		iAxis = operator.getAxis2();
		if ( iAxis != null ) {
			directionRatios = iAxis.getDirectionRatios();
			coord = (REAL) directionRatios.get( 0 );
			coord2 = (REAL) directionRatios.get( 1 );
			REAL coord3 = null;
			if ( directionRatios.size() > 2 ) {
				coord3 = (REAL) directionRatios.get( 2 );
			}
			yAxisVector[0] = coord.getValue();
			yAxisVector[1] = coord2.getValue();
			if ( directionRatios.size() > 2 ) {
				yAxisVector[2] = coord3.getValue();
			} else {
				yAxisVector[2] = 0d;
			}
		}

		coord = operator.getScale();
		if ( coord != null ) {
			scale = coord.getValue();
			// One uniform Scale sets all three factors. The non-uniform Scale2 and Scale3 below
			// then override Y and Z when present.
			realScaleX = scale;
			realScaleY = scale;
			realScaleZ = scale;
		}

		if ( operator instanceof IFCCARTESIANTRANSFORMATIONOPERATOR2DNONUNIFORM ) {
			coord = ( (IFCCARTESIANTRANSFORMATIONOPERATOR2DNONUNIFORM) operator ).getScale2();
			if ( coord != null ) {
				realScaleY = coord.getValue();
			}
		}

		if ( operator instanceof IFCCARTESIANTRANSFORMATIONOPERATOR3D ) {
			iAxis = ( (IFCCARTESIANTRANSFORMATIONOPERATOR3D) operator ).getAxis3();
			if ( iAxis != null ) {
				directionRatios = iAxis.getDirectionRatios();
				coord = (REAL) directionRatios.get( 0 );
				coord2 = (REAL) directionRatios.get( 1 );
				REAL coord3 = null;
				if ( directionRatios.size() > 2 ) {
					coord3 = (REAL) directionRatios.get( 2 );
				}
				zAxisVector[0] = coord.getValue();
				zAxisVector[1] = coord2.getValue();
				if ( directionRatios.size() > 2 ) {
					zAxisVector[2] = coord3.getValue();
				} else {
					// A two-ratio Axis3 gets z component 1, while Axis1 and Axis2 get 0.
					zAxisVector[2] = 1d;
				}
			}
		}

		if ( operator instanceof IFCCARTESIANTRANSFORMATIONOPERATOR3DNONUNIFORM ) {
			coord = ( (IFCCARTESIANTRANSFORMATIONOPERATOR3DNONUNIFORM) operator ).getScale2();
			if ( coord != null ) {
				realScaleY = coord.getValue();
			}
			coord = ( (IFCCARTESIANTRANSFORMATIONOPERATOR3DNONUNIFORM) operator ).getScale3();
			if ( coord != null ) {
				realScaleZ = coord.getValue();
			}
		}

		if ( operator instanceof IFCCARTESIANTRANSFORMATIONOPERATOR2DNONUNIFORM ) {
			coord = ( (IFCCARTESIANTRANSFORMATIONOPERATOR2DNONUNIFORM) operator ).getScale2();
			if ( coord != null ) {
				realScaleY = coord.getValue();
			}
		}

		Matrix3d transMatrix3f = new Matrix3d();
		// The axes become the matrix columns. Missing axes keep the identity columns set above.
		transMatrix3f.setColumn( 0, xAxisVector );
		transMatrix3f.setColumn( 1, yAxisVector );
		transMatrix3f.setColumn( 2, zAxisVector );

		TransformationMatrix transMatrix4f = new TransformationMatrix( transMatrix3f,
			origin, 1 );
		// Scale is applied after construction, so the matrix itself is built with scale 1.
		transMatrix4f.setScale( realScaleX, realScaleY, realScaleZ );
		return transMatrix4f;
	}

	Point toPoint( IFCCARTESIANPOINT operator )
	{
		if ( operator != null ) {
			List<IFCLENGTHMEASURE> coordinates = (List) operator.getCoordinates();
			return toPointFromCoordinates( coordinates );
		} else {
			// A null point becomes the origin.
			return new Point();
		}
	}

	Point toPointFromCoordinates( List<IFCLENGTHMEASURE> coordinates )
	{
		REAL rx;
		REAL ry;
		REAL rz = null;
		double x = 0;
		double y = 0;
		double z = 0;

		// Null coordinates give the origin. Two coordinates give z = 0. Every coordinate goes
		// through the length converter.
		if ( coordinates != null ) {
			rx = (REAL) coordinates.get( 0 );
			ry = (REAL) coordinates.get( 1 );
			x = lengthValue( rx );
			y = lengthValue( ry );

			if ( coordinates.size() > 2 ) {
				rz = (REAL) coordinates.get( 2 );
				z = lengthValue( rz );
			}
		}
		return new Point( x, y, z );
	}

	/**
	 * Direction ratios are unitless and are returned without conversion. A 2D direction gets z =
	 * 0.
	 */
	Point toDirectionPoint( IFCDIRECTION operator )
	{
		List coordinates = operator.getDirectionRatios();
		REAL rx = (REAL) coordinates.get( 0 );
		REAL ry = (REAL) coordinates.get( 1 );
		double x = rx.getValue();
		double y = ry.getValue();
		double z = 0;

		if ( coordinates.size() > 2 ) {
			REAL rz = (REAL) coordinates.get( 2 );
			z = rz.getValue();
		}
		return new Point( x, y, z );
	}

	double lengthOrDefault( IFCLENGTHMEASURE length, final double defaultValue )
	{
		return length != null ? lengthValue( length ) : defaultValue;
	}

	double lengthOrDefaultCopy( IFCLENGTHMEASURE length, final double defaultValue )
	{
		return length != null ? lengthValue( length ) : defaultValue;
	}

	static double normalisedRatioOrDefault( IFCNORMALISEDRATIOMEASURE length,
		final double defaultValue )
	{
		// A normalised ratio is unitless, so no converter is applied.
		return length != null ? length.getValue() : defaultValue;
	}

	double lengthValue( final REAL length )
	{
		return length.getValue( lenghtUnitConverter );
	}

	double areaValue( final REAL length )
	{
		return length.getValue( areaUnitConverter );
	}

	double volumeValue( final REAL length )
	{
		return length.getValue( volumeUnitConverter );
	}

	double writeReference( Object value )
	{
		REAL point = null;
		if ( value instanceof IFCPOSITIVELENGTHMEASURE ) {
			point = (IFCPOSITIVELENGTHMEASURE) value;
		} else if ( value instanceof REAL ) {
			point = (REAL) value;
		}
		// Values that are not REAL give 0 rather than failing.
		return point != null ? lengthValue( point ) : 0d;
	}

	double planeAngleValue( final REAL planeAngle )
	{
		return planeAngle.getValue( planeAngleUnitConverter );
	}

	/**
	 * A null or unrecognised prefix gives 1.0, so the unit is treated as unprefixed. For example,
	 * MILLI gives 0.001.
	 */
	private double prefixFactor( final IFCSIPREFIX pref )
	{
		if ( pref == null ) {
			return 1.0;
		}
		String key = pref.getKey();
		if ( "MILLI".equals( key ) ) {
			return 0.001;
		} else if ( "MICRO".equals( key ) ) {
			return 0.000001;
		} else if ( "CENTI".equals( key ) ) {
			return 0.01;
		} else if ( "DECI".equals( key ) ) {
			return 0.1;
		} else if ( "DECA".equals( key ) ) {
			return 10;
		} else if ( "HECTO".equals( key ) ) {
			return 100;
		} else if ( "KILO".equals( key ) ) {
			return 1000;
		} else if ( "MEGA".equals( key ) ) {
			return 1000000;
		} else if ( "GIGA".equals( key ) ) {
			return 1000000000;
		} else if ( "TERA".equals( key ) ) {
			return 1000000000000l;
		} else if ( "PETA".equals( key ) ) {
			return 1000000000000000l;
		} else if ( "EXA".equals( key ) ) {
			return 1000000000000000000l;
		} else if ( "NANO".equals( key ) ) {
			return 0.000000001;
		} else if ( "PICO".equals( key ) ) {
			return 0.000000000001;
		} else if ( "FEMTO".equals( key ) ) {
			return 0.000000000000001;
		} else if ( "ATTO".equals( key ) ) {
			return 0.000000000000000001;
		} else {
			return 1.0;
		}
	}

	/**
	 * Updates all unit converters to correspond to the units in this IFC file based on
	 * IFC SIUNIT or IFC CONVERSIONBASEDUNIT.
	 */
	private void refreshUnitConverters()
	{
		Enumeration<?> e = stepModel.getIdToInstances().elements();

		while ( e.hasMoreElements() ) {
			Object elem = e.nextElement();
			if ( elem instanceof IFCPROJECT ) {
				IFCPROJECT project = (IFCPROJECT) elem;
				for ( IFCUNIT unit : (List<IFCUNIT>) (List) project.getUnitsInContext().getUnits() ) {
					if ( unit instanceof IFCNAMEDUNIT ) {
						IFCNAMEDUNIT namedUnit = (IFCNAMEDUNIT) unit;
						if ( namedUnit instanceof IFCSIUNIT ) {
							IFCSIUNIT siUnit = (IFCSIUNIT) namedUnit;
							if ( siUnit.getUnitType() == IFCUNITENUM.SOLIDANGLEUNIT ) {
								if ( siUnit.getName() == IFCSIUNITNAME.RADIAN ) {
									// Any name other than RADIAN is treated as degrees.
									solidAngleUnitConverter = AngleUnitConverter.RADIANS;
								} else {
									solidAngleUnitConverter = AngleUnitConverter.DEGREES;
								}
							} else if ( siUnit.getUnitType() == IFCUNITENUM.PLANEANGLEUNIT ) {
								if ( siUnit.getName() == IFCSIUNITNAME.RADIAN ) {
									planeAngleUnitConverter = AngleUnitConverter.RADIANS;
								} else {
									planeAngleUnitConverter = AngleUnitConverter.DEGREES;
								}
							} else {
								final double pref = prefixFactor( siUnit.getPrefix() );
								if ( siUnit.getUnitType() == IFCUNITENUM.LENGTHUNIT ) {
									// Factor is 1 / (prefix × 1000). For millimetres this gives 1
									// / (0.001 × 1000) = 1, and for plain metres 0.001.
									lenghtUnitConverter =
										new StepUnitConverter( 1 / ( pref * 1000 ), 0d, "" );
								} else if ( siUnit.getUnitType() == IFCUNITENUM.AREAUNIT ) {
									// Area and volume use the prefix squared and cubed, but
									// without the 1000. For square millimetres this gives 1 /
									// (0.001 × 0.001) = 1e6.
									areaUnitConverter =
										new StepUnitConverter( 1 / ( pref * pref ), 0d, "" );
								} else if ( siUnit.getUnitType() == IFCUNITENUM.VOLUMEUNIT ) {
									volumeUnitConverter =
										new StepUnitConverter( 1 / ( pref * pref * pref ), 0d, "" );
								}
							}
						}

						if ( namedUnit instanceof IFCCONVERSIONBASEDUNIT ) {
							IFCCONVERSIONBASEDUNIT cbu = (IFCCONVERSIONBASEDUNIT) namedUnit;
							IFCMEASUREWITHUNIT mu = cbu.getConversionFactor();
							IFCVALUE valueComponent = mu.getValueComponent();
							// Value types not listed below keep the value 1.0.
							double value = 1.0;
							if ( valueComponent instanceof IFCPOSITIVELENGTHMEASURE ) {
								value = ( (IFCPOSITIVELENGTHMEASURE) valueComponent ).getValue();
							} else if ( valueComponent instanceof IFCRATIOMEASURE ) {
								value = ( (IFCRATIOMEASURE) valueComponent ).getValue();
							} else if ( valueComponent instanceof IFCLENGTHMEASURE ) {
								value = ( (IFCLENGTHMEASURE) valueComponent ).getValue();
							} else if ( valueComponent instanceof IFCREAL ) {
								value = ( (IFCREAL) valueComponent ).getValue();
							} else if ( valueComponent instanceof IFCPLANEANGLEMEASURE ) {
								value = ( (IFCPLANEANGLEMEASURE) valueComponent ).getValue();
							}
							// A conversion unit whose unit component is not an IFCSIUNIT leaves
							// every converter unchanged, even though its value was read.
							if ( mu.getUnitComponent() instanceof IFCSIUNIT ) {
								IFCSIUNIT siUnit = (IFCSIUNIT) mu.getUnitComponent();
								// Conversion value must be corrected with prefix value( if exists )
								// of possible base SI unit.
								double pref = prefixFactor( siUnit.getPrefix() );
								IFCDIMENSIONALEXPONENTS dimensionalExponents = cbu.getDimensions();
								// Missing dimensions count as length exponent 1. For an area unit
								// with exponent 2 and a CENTI base, pref becomes 0.01² = 0.0001.
								double length = dimensionalExponents != null ?
									dimensionalExponents.getLengthExponent().getValue() : 1;
								pref = Math.pow( pref, length );
								if ( cbu.getUnitType() == IFCUNITENUM.LENGTHUNIT ) {
									// For a foot defined as 0.3048 metres with no prefix, this
									// gives 1 / (0.3048 × 1000), about 0.00328.
									lenghtUnitConverter = new StepUnitConverter(
										1 / ( value * 1000 * pref ), 0.0, "" );
								} else if ( cbu.getUnitType() == IFCUNITENUM.AREAUNIT ) {
									areaUnitConverter = new StepUnitConverter(
										1 / ( value * pref ), 0.0, "" );
								} else if ( cbu.getUnitType() == IFCUNITENUM.VOLUMEUNIT ) {
									volumeUnitConverter = new StepUnitConverter(
										1 / ( value * pref ), 0.0, "" );
								} else if ( cbu.getUnitType() == IFCUNITENUM.PLANEANGLEUNIT ) {
									planeAngleUnitConverter = new StepUnitConverter(
										1 / ( value * pref ), 0.0, "" );
								}
							}
						}
					}
				}
				// Only the first IFCPROJECT found is read. Within its unit list, a later unit of
				// the same type overwrites an earlier one.
				break;
			}
		}
	}

	protected static String convertLabelToString( final STRING l )
	{
		if ( l != null ) {
			return l.getValue();
		}
		return null;
	}

	protected Optional<Boolean> getBooleanTypeSafeValue( final IFCVALUE value )
	{
		if ( value instanceof IFCBOOLEAN ) {
			return Optional.of( ( (IFCBOOLEAN) value ).getBooleanValue() ? Boolean.TRUE : Boolean.FALSE );
		}
		if ( value != null ) {
			// A value of another type is logged and yields empty. A null value yields empty
			// silently.
			logger.error( "Boolean property value is instanceof {}", value.getClass() );
		}
		return Optional.empty();
	}

	protected String getStringTypeSafeValue( final IFCVALUE value )
	{
		// STRING values are returned as stored. Any other value type is converted through
		// placementUtils.
		if ( value instanceof STRING ) {
			return ( (STRING) value ).getStringValue();
		} else if ( value != null ) {
			return placementUtils.toStringValue( value );
		}
		return null;
	}

	/**
	 * Returns the SEntity instance corresponding to the given object in the current IFC4 file
	 * and imports its coordinate system.
	 *
	 * @param entityID of the object being imported.
	 * @param objectSubType subtype of the object being imported, for example IFCWINDOW or
	 *        IFCSPACE.
	 * @return The simulated object corresponding to the object with UID entityID.
	 */
	public SEntity importIfcObject( String entityID, Class objectSubType )
	{
		// Get the corresponding object from the model
		SEntity obj = getComponentInstance( objectSubType, entityID );
		// A missing entity is logged, and null is returned to the caller.
		if ( obj != null ) {
			importIfcCoordinateSystem( entityID, obj );
		} else {
			logger.error( "The object with UID {} is not existing in the getModel().", entityID );
		}
		return obj;
	}

	/**
	 * Finds IfcOpeningElement from import map based on IfcRelFillsElement relation in the given
	 * IfcObject.
	 */
	SOpening findOpening( IFCELEMENT ifcObject )
	{
		SOpening currentOpening = null;
		List fVoidList = ifcObject.getFillsVoids();
		// Only the first fills relation is used. The result is null if there is none or if the
		// opening has not been imported yet.
		if ( !fVoidList.isEmpty() ) {
			// Only the first filled opening is used
			IFCRELFILLSELEMENT fillsVoid = (IFCRELFILLSELEMENT) fVoidList.get( 0 );
			IFCOPENINGELEMENT ifcOpening = fillsVoid.getRelatingOpeningElement();
			if ( ifcOpening != null ) {
				String openingUid = ifcOpening.getGlobalId().getStringValue();
				currentOpening = (SOpening) getModel().getImportedObjects().get( openingUid );
			}
		}

		return currentOpening;
	}
}
