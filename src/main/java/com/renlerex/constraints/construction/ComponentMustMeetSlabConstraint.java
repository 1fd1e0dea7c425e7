/*
 * Checks building components against slabs and roofs. For each component accepted by the component
 * filter, it measures how much of the component's top or bottom footprint meets surfaces accepted
 * by the surface filter, and reports components whose covered share falls short of the configured
 * ratio. preCheck creates a per-run cache and, when a skip option is on, finds the highest and
 * lowest storeys. check then calls checkEntityTouching, which works through SpaceValidationCheck
 * with that cache and passes its results to the report methods, and postCheck clears this run
 * state. Deserialization goes through readObject, which sets all nine parameters from current or
 * older stored layouts and registers them again.
 */
package com.renlerex.constraints.construction;

import com.renlerex.sae.geometry.BoundaryRepresentation;
import com.renlerex.sae.geometry.Extrusion;
import com.renlerex.sae.geometry.GEntity;
import com.renlerex.sae.geometry.GeomUtils;
import com.renlerex.sae.geometry.MappedGeometry;
import com.renlerex.sae.geometry.Point;
import com.renlerex.sae.greenox.AreaMeasureParameter;
import com.renlerex.sae.greenox.BooleanParameter;
import com.renlerex.sae.greenox.ClassificationParameter;
import com.renlerex.sae.greenox.ConstraintParameter;
import com.renlerex.sae.greenox.ConstraintSettingsPanel;
import com.renlerex.sae.greenox.DecisionState;
import com.renlerex.sae.greenox.DefaultConstraintSettingsPanel;
import com.renlerex.sae.greenox.DefaultTableParameterModel;
import com.renlerex.sae.greenox.EnumerationParameter;
import com.renlerex.sae.greenox.FilterParameter;
import com.renlerex.sae.greenox.LengthMeasureParameter;
import com.renlerex.sae.greenox.Problem;
import com.renlerex.sae.greenox.ProblemCategory;
import com.renlerex.sae.greenox.RatioParameter;
import com.renlerex.sae.greenox.RealParameter;
import com.renlerex.sae.greenox.TableParameter;
import com.renlerex.sae.redox.Entity;
import com.renlerex.sae.redox.EntityFilterInterface;
import com.renlerex.sae.redox.IssueSeverity;
import com.renlerex.sae.renlerex.SDecomposes;
import com.renlerex.sae.renlerex.SEntity;
import com.renlerex.sae.renlerex.SVoids;
import com.renlerex.sae.renlerex.construction.SBeam;
import com.renlerex.sae.renlerex.construction.SBuildingStorey;
import com.renlerex.sae.renlerex.construction.SColumn;
import com.renlerex.sae.renlerex.construction.SOpening;
import com.renlerex.sae.renlerex.construction.SRoof;
import com.renlerex.sae.renlerex.construction.SSlab;
import com.renlerex.sae.renlerex.construction.SWall;
import com.renlerex.sae.renlerex.construction.ui.ComponentParameter;
import com.renlerex.sae.renlerex.construction.util.ConstructionUtils;
import com.renlerex.saf.plugins.checkingplugin.rule.DefaultRule;
import com.renlerex.saf.plugins.filteringplugin.ClassAndPropertyFilter;
import com.renlerex.saf.plugins.layoutplugin.LayoutPlugin;
import com.renlerex.saf.plugins.modelsearchtreeplugin.ModelSearchTreePlugin;
import com.renlerex.saf.plugins.unitsettingplugin.UnitSettingPlugin;
import com.renlerex.saf.plugins.visualizationplugin.VisualizationInterface;
import com.renlerex.saf.plugins.visualizationplugin.VisualizationTask;
import com.renlerex.saf.plugins.visualizationplugin.VisualizerInterface;
import com.renlerex.util.extensions.ExtensionInterface;

import java.awt.Component;
import java.awt.geom.Area;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.SortedSet;
import java.util.Vector;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

/**
 * Rule whose entity filter is itself: accept delegates to cpFilter, so only components chosen
 * there reach check, while cpSurfaceFilter selects the surfaces they are measured against.
 */
@ExtensionInterface
public final class ComponentMustMeetSlabConstraint extends DefaultRule implements EntityFilterInterface {

  // Constants

  private static final long serialVersionUID = 4366839825676820582L;

  /**
   * Stored value of the upper location choice; check and getLocationName compare against it, while
   * the lower choice is written as the literal "below" elsewhere, so both spellings must match the
   * cpLocation items.
   */
  private static final String TOP = "above";

  private FilterParameter cpFilter = new FilterParameter(this, "cpFilter");
  private FilterParameter cpSurfaceFilter = new FilterParameter(this, "cpSurfaceFilter");
  /**
   * Only one item is selected at a time, so each run measures a component on a single side.
   */
  private EnumerationParameter cpLocation = new EnumerationParameter(this, "cpLocation",
      new String[] { "above", "below" });
  /**
   * Required covered share; zero or below switches the check to flagging only components with no
   * measured contact at all.
   */
  private RatioParameter cpRatio = new RatioParameter(this, "cpRatio");
  /**
   * Smallest interface piece that counts; checkEntityTouching multiplies it by 1e6 before dropping
   * smaller polygons.
   */
  private AreaMeasureParameter cpArea = new AreaMeasureParameter(this, "cpArea");
  /**
   * Passed to SpaceValidationCheck as the maximum distance when collecting covered area.
   */
  private LengthMeasureParameter spaceBetweenParameter =
      new LengthMeasureParameter(this, "spaceBetween");
  /**
   * Passed to SpaceValidationCheck as the minimum distance when collecting covered area.
   */
  private LengthMeasureParameter intersectionParameter =
      new LengthMeasureParameter(this, "intersection");
  /**
   * Only takes effect when findExtremeStoreys found a top storey; components on that storey then
   * skip the above check.
   */
  private BooleanParameter cpSkipTopFloor = new BooleanParameter(this, "cpSkipTopFloor");
  private BooleanParameter cpSkipBottomFloor = new BooleanParameter(this, "cpSkipBottomFloor");
  /**
   * Created in preCheck and dropped in postCheck; the same map is handed to every
   * SpaceValidationCheck call of one run.
   */
  private transient HashMap<Object, Object> cache = null;
  /**
   * Set by findExtremeStoreys only when a skip option is on; otherwise it stays null and the
   * storey tests in check pass straight through.
   */
  private transient SBuildingStorey topStorey = null;
  private transient SBuildingStorey bottomStorey = null;
  /**
   * Built on the first visualize call and reused; transient, so it is built again after
   * deserialization.
   */
  private transient ProblemVisualizer visualizer = null;

  /**
   * Returns the base entity class, so the class test admits any SEntity and selection rests on
   * cpFilter.
   */
  protected Class<? extends Entity> getCheckedClass() {
    return SEntity.class;
  }

  @Override
  public EntityFilterInterface getEntityFilter() {
    return this;
  }

  @Override
  public boolean accept(Entity pE) {
    return cpFilter.getFilter().accept(pE);
  }

  protected void initUiComponents() {
    // Shows the stored location values through their localized names instead of the raw strings.
    cpLocation.setRenderer(new SurfaceComboBoxRenderer());
  }

  /**
   * Java serialization runs neither the field initializers nor the constructors of this class when
   * restoring, so every parameter field is assigned in migrateLegacyFields before the control
   * parameter list is rebuilt here.
   */
  private void readObject(ObjectInputStream stream) {
    migrateLegacyFields(stream);

    // Remove all old parameters (if present) and add the new ones.
    ConstraintParameter[] parameters = getControlParameters();
    // Whatever parameters are registered after restoring is cleared, and the nine current fields
    // are added in a fixed order, so the registered list holds exactly the objects the check
    // reads.
    for (int i = 0; i < parameters.length; i++) {
      removeControlParameter(parameters[i]);
    }

    addControlParameter(cpFilter);
    addControlParameter(cpSurfaceFilter);
    addControlParameter(cpLocation);
    addControlParameter(cpRatio);
    addControlParameter(cpArea);
    addControlParameter(spaceBetweenParameter);
    addControlParameter(intersectionParameter);
    addControlParameter(cpSkipTopFloor);
    addControlParameter(cpSkipBottomFloor);

  }

  @SuppressWarnings("deprecation")
  private void migrateLegacyFields(ObjectInputStream stream) {
    try {
      // readFields reads this class's stored fields once; the descriptor c tells which names the
      // stored layout contains, which is how the older layouts below are recognised.
      ObjectInputStream.GetField field = stream.readFields();
      ObjectStreamClass c = field.getObjectStreamClass();

      // A stored value here may be a plain real parameter instead of a length parameter, so all
      // three cases are handled.
      Object temp = field.get("spaceBetweenParameter", null);
      if (temp == null) {
        spaceBetweenParameter = new LengthMeasureParameter(this, "spaceBetween");
      }
      else if (temp instanceof RealParameter) {
        double value = ((Double) ((RealParameter) temp).getValue()).doubleValue();
        // Legacy real values are carried over to a length parameter; values below 1.0 become 1.0.
        spaceBetweenParameter = new LengthMeasureParameter(this, "spaceBetween");
        // Example: a stored 0.5 becomes 1.0, while 25.0 stays 25.0.
        spaceBetweenParameter.setValue(new Double(Math.max(value, 1.0)));
      }
      else {
        spaceBetweenParameter = (LengthMeasureParameter) temp;
      }
      temp = field.get("intersectionParameter", null);
      if (temp == null) {
        intersectionParameter = new LengthMeasureParameter(this, "intersection");
      }
      else if (temp instanceof RealParameter) {
        // Same conversion as for the spacing, including the 1.0 floor.
        double value = ((Double) ((RealParameter) temp).getValue()).doubleValue();
        intersectionParameter = new LengthMeasureParameter(this, "intersection");
        intersectionParameter.setValue(new Double(Math.max(value, 1.0)));
      }
      else {
        intersectionParameter = (LengthMeasureParameter) temp;
      }

      // Streams without these options get new parameters at their default values.
      cpSkipTopFloor = (BooleanParameter) field.get("cpSkipTopFloor", null);
      if (cpSkipTopFloor == null) {
        cpSkipTopFloor = new BooleanParameter(this, "cpSkipTopFloor");
      }
      cpSkipBottomFloor = (BooleanParameter) field.get("cpSkipBottomFloor", null);
      if (cpSkipBottomFloor == null) {
        cpSkipBottomFloor = new BooleanParameter(this, "cpSkipBottomFloor");
      }

      // Layout with a plain location field: the stored location is taken over, and ratio and area
      // get new parameters.
      if (c.getField("location") != null) {
        cpLocation = (EnumerationParameter) field.get("location", null);

        // Make sure the proper item is selected in the combo box.
        Object loc = cpLocation.getEnumValue().getSelectedItem();
        cpLocation.getEnumValue().setSelectedItem(loc);

        cpRatio = new RatioParameter(this, "cpRatio");
        cpArea = new AreaMeasureParameter(this, "cpArea");
      }

      // Handle the components table parameter.
      TableParameter cpComponents = null;
      // Layout with a components table: location, ratio and area are read from the table's first
      // row, and the column positions depend on how wide the rows are.
      if (c.getField("cpComponents") != null) {
        cpComponents = (TableParameter) field.get("cpComponents", null);

        // Binds the restored table to this rule instance before its model is read.
        cpComponents.setRule(this);

        DefaultTableParameterModel model = cpComponents.getTableModel();
        Vector vect = cpComponents.getTableModel().getDataVector();
        // Width is taken from the first row; an empty data vector gives 0.
        int columns = vect.isEmpty() ? 0 : ((Vector) vect.get(0)).size();

        cpLocation = new EnumerationParameter(this, "cpLocation",
            new String[] { "above", "below" });
        cpRatio = new RatioParameter(this, "cpRatio");
        cpArea = new AreaMeasureParameter(this, "cpArea");

        Object val;
        if (model.getRowCount() > 0) {
          // Example: with 6 columns the location comes from column 3, the ratio from 4 and the
          // area from 5; with 5 columns they come from 2, 3 and 4. An empty table leaves the new
          // defaults.
          val = model.getValueAt(0, columns < 6 ? 2 : 3);
          cpLocation.getEnumValue().setSelectedItem(val);
          if (columns > 3) {
            val = model.getValueAt(0, columns - 2);
            cpRatio.setValue(val);
          }
          if (columns > 4) {
            val = model.getValueAt(0, columns - 1);
            cpArea.setValue(val);
          }
        }
      }

      // Build the discipline / classification filter.
      if (c.getField("cpFilter") == null) {
        // No current filter is stored, so it starts empty and is filled from whichever older field
        // is present; with neither present it stays empty.
        cpFilter = new FilterParameter(this, "cpFilter");
        if (c.getField("componentType") != null) {
          // We have the old component parameter, set a filter for the correct component type.
          ComponentParameter compParam = (ComponentParameter) field.get("componentType", null);
          ClassAndPropertyFilter csf = new ClassAndPropertyFilter();
          // The selected item of the old component choice is a class, which becomes the single
          // class filter.
          csf.setClazz((Class) compParam.getEnumValue().getSelectedItem());
          Vector<EntityFilterInterface> v = new Vector<EntityFilterInterface>(3);
          v.add(csf);
          cpFilter.setValue(v);
        }
        else if (cpComponents != null) {
          // We have the components table, create filter from its fields.
          EnumerationParameter cpDiscipline = null;
          if (c.getField("cpDiscipline") != null) {
            cpDiscipline = (EnumerationParameter) field.get("cpDiscipline", null);
          }

          ClassificationParameter cpClaSys = null;
          if (c.getField("cpComponentClassification") != null) {
            cpClaSys = (ClassificationParameter) field.get("cpComponentClassification", null);
          }

          // The old discipline and classification stay null when their fields are absent from the
          // stream.
          cpFilter.convertFilterValue(
              cpDiscipline, cpClaSys, cpComponents, 0, 1, 2);
        }
      }
      else {
        // The filter exists already, copy values from the serialized rule parameter.
        cpLocation = (EnumerationParameter) field.get("cpLocation", null);
        // A stored cpFilter marks the current layout, so location, ratio and area are taken as
        // stored, replacing any values set above.
        cpRatio = (RatioParameter) field.get("cpRatio", null);
        cpArea = (AreaMeasureParameter) field.get("cpArea", null);
        cpFilter = (FilterParameter) field.get("cpFilter", null);
      }

      // Build the surface components filter.
      if (c.getField("cpSurfaceFilter") == null) {
        // Older layouts get a surface filter built from their fields; if none of those fields is
        // present, it stays empty.
        cpSurfaceFilter = new FilterParameter(this, "cpSurfaceFilter");

        if (c.getField("componentType") != null) {
          Vector<EntityFilterInterface> v = new Vector<EntityFilterInterface>(3);
          ClassAndPropertyFilter csf = new ClassAndPropertyFilter();
          // With the old component choice, slabs are always surfaces, and roofs are added unless a
          // stored checkRoofsParameter says false.
          csf.setClazz(SSlab.class);
          v.add(csf);
          // True is the default when the stream has no roof option.
          boolean checkRoofs = true;
          if (c.getField("checkRoofsParameter") != null) {
            BooleanParameter crp = (BooleanParameter) field.get("checkRoofsParameter", null);
            checkRoofs = crp.getBooleanValue();
          }
          if (checkRoofs) {
            csf = new ClassAndPropertyFilter();
            csf.setClazz(SRoof.class);
            v.add(csf);
          }
          cpSurfaceFilter.setValue(v);
        }
        else if (c.getField("cpSurfaceComponents") != null) {
          TableParameter cpEntities = (TableParameter) field.get("cpSurfaceComponents", null);

          EnumerationParameter cpDiscipline = null;
          if (c.getField("cpTouchingDiscipline") != null) {
            cpDiscipline = (EnumerationParameter) field.get("cpTouchingDiscipline", null);
          }

          ClassificationParameter cpClaSys = null;
          if (c.getField("cpSurfaceClassification") != null) {
            cpClaSys = (ClassificationParameter) field.get("cpSurfaceClassification", null);
          }

          cpSurfaceFilter.convertFilterValue(cpDiscipline, cpClaSys, cpEntities, 0, 1, 2);
        }
      }
      else {
        cpSurfaceFilter = (FilterParameter) field.get("cpSurfaceFilter", null);
      }
    }
    catch (Throwable e) {
      // Any failure, checked or not, is rethrown unchanged, which aborts deserialization of this
      // rule.
      throw rethrow(e);
    }
    
  }

  /**
   * Scans all storeys by bottom elevation; with equal elevations the first one found is kept, and
   * with no storeys both fields stay null. It only replaces null or worse values, so it relies on
   * postCheck resetting both fields between runs.
   */
  private void findExtremeStoreys() {
    SBuildingStorey[] storeys =
        getTargetModel().findAll(SBuildingStorey.class);
    for (int i = 0; i < storeys.length; i++) {
      SBuildingStorey sd = storeys[i];
      if (topStorey == null
          || (sd.bottomElevation.getDoubleValue() > topStorey.bottomElevation.getDoubleValue())) {
        topStorey = sd;
      }
      if (bottomStorey == null
          || (sd.bottomElevation.getDoubleValue() < bottomStorey.bottomElevation.getDoubleValue())) {
        bottomStorey = sd;
      }
    }
  }

  @Override
  public void preCheck() {
    // New cache for each run; 200 is only the initial capacity.
    cache = new HashMap<Object, Object>(200);
    // Storeys are looked up only when a skip option needs them.
    if (cpSkipBottomFloor.getBooleanValue() || cpSkipTopFloor.getBooleanValue()) {
      findExtremeStoreys();
    }
  }

  @Override
  public void postCheck() {
    // Clearing these releases model references and makes the next run look up the storeys again.
    cache = null;
    topStorey = null;
    bottomStorey = null;
  }

  /**
   * Returns the ratio only when location is the item chosen in cpLocation, and null otherwise,
   * which tells check to skip that side.
   */
  private Double getRatioForLocation(SEntity c, String location) {
    if (location.equals(cpLocation.getEnumValue().getSelectedItem())) {
      return (Double) cpRatio.getValue();
    }
    return null;
  }

  /**
   * Only the side chosen in cpLocation is measured; components with too small a bounding box are
   * neither checked nor reported.
   */
  public void check(Entity pCurrent) {
    SEntity component = (SEntity) pCurrent;

    Point3d invertedBBMin = new Point3d();
    Point3d invertedBBMax = new Point3d();
    // Fills the two corners of the component's bounding box from the search tree.
    ModelSearchTreePlugin.getInstance().getBounds(pCurrent, invertedBBMin, invertedBBMax);
    // Squared diagonal, compared against squared limits below.
    double bbSize = invertedBBMin.distanceSquared(invertedBBMax);
    // Zero the z-coordinates.
    invertedBBMin.z = 0.0;
    invertedBBMax.z = 0.0;
    double xyBBSize = invertedBBMin.distanceSquared(invertedBBMax);
    // The 3D diagonal must exceed 50 and the plan diagonal 20 (squared 2500 and 400). Example: a
    // 30 by 30 by 30 box gives 2700 and 1800 and is checked; a 10 by 10 by 60 post gives 3800 but
    // only 200 in plan and is skipped.
    if (bbSize > 2500 && xyBBSize > 400) {
      Double ratio = getRatioForLocation(component, TOP);

      if (ratio != null) {
        // Skipped only when the option is on, the top storey is known and the component's storey
        // is that very object.
        if (topStorey == null || !cpSkipTopFloor.getBooleanValue()
            || (topStorey != ConstructionUtils.getStoreyObject(component))) {
          checkEntityTouching(component, true, ratio.doubleValue(),
              cpArea.getDoubleValue());
        }
      }

      // Tested separately from the above side; since only one location is selected, at most one of
      // the two branches runs.
      ratio = getRatioForLocation(component, "below");
      if (ratio != null) {
        if (bottomStorey == null || !cpSkipBottomFloor.getBooleanValue()
            || (bottomStorey != ConstructionUtils.getStoreyObject(component))) {
          checkEntityTouching(component, false, ratio.doubleValue(),
              cpArea.getDoubleValue());
        }
      }
    }
  }

  private boolean isInclinedMember(SEntity entity) {
    // Check for inclined columns and beams: if they are more than about 20 degrees from horizon
    // or vertical, they are skipped
    if (entity instanceof SColumn || entity instanceof SBeam) {
      // Only extrusion geometry is examined; columns and beams with other geometry are treated as
      // not inclined.
      GEntity represent = GeomUtils.getGeometry(entity, Extrusion.class);
      if (represent instanceof Extrusion) {
        Extrusion repr = (Extrusion) represent;
        // Direction from the first to the second route point in global coordinates; only these two
        // points are used.
        Point[] pts = repr.route.getPointListValue(entity.getGlobalTransformation());

        Vector3d pt = new Vector3d();
        pt.sub(pts[1], pts[0]);
        pt.normalize();
        // The absolute z of the unit direction is the sine of the slope, so upward and downward
        // routes are treated alike.
        pt.z = Math.abs(pt.z);

        // Example: a beam at 45 degrees gives about 0.71 and is skipped, while a column 5 degrees
        // off vertical gives about 0.996 and is checked.
        if (pt.z > 0.34 && pt.z < 0.93) {
          return true;
        }
      }
    }    
    return false;
  }

  private boolean isHollowWall(SEntity entity) {
    // Check for hollow walls, which are ignored and reported as not checked
    if (entity instanceof SWall) {
      SWall wall = (SWall) entity;
      if (GeomUtils.getGeometry(wall, BoundaryRepresentation.class) instanceof BoundaryRepresentation) {
        // Only boundary-representation walls are tested: the gross volume is bottom area times
        // thickness divided by 1000, and the wall counts as hollow when its own volume is under 15
        // percent of that and it has no related openings. Example: area 10 and thickness 200 give
        // 2.0, so a volume below 0.3 marks it hollow.
        double grossVolume = wall.bottomArea.getDoubleValue()
            * (wall.thickness.getDoubleValue() / 1000.0);
        if (wall.volume.getDoubleValue() < 0.15 * grossVolume
            && wall.getRelated(SVoids.class, false, SOpening.class).isEmpty()
            ) {
          return true;
        }
      }
    }
    return false;
  }

  /**
   * Checks the interface between the given components and other components.
   * 
   * @param referenceComponent Elements to check
   * @param top must the given element be above the slab (true) or below it? (false)
   * @param ratio the minimum ratio
   * @param areaLimit the area limit - interface polygons smaller than this are ignored.
   */
  private void checkEntityTouching(SEntity referenceComponent, boolean top, double ratio,
      double areaLimit) {

    // Skip certain elements
    if (isInclinedMember(referenceComponent) || isHollowWall(referenceComponent)) {
      // Skipped members are listed as unchecked rather than passing without a report.
      reportUncheckedEntity(referenceComponent);
      return;
    }

    double maxDistance = spaceBetweenParameter.getDoubleValue();
    double minDistance = intersectionParameter.getDoubleValue();
    HashSet<SEntity> relatedSlabs = new HashSet<SEntity>();

    try {
      // Reference area for the ratio; the run's cache from preCheck is passed along.
      double wholeArea = SpaceValidationCheck.getWholeArea(
          referenceComponent, cache);
      // Collect the interface area with the surface components.
      Area slabInterfaces = new Area();
      // relatedSlabs and slabInterfaces go in empty and are read afterwards as the touching
      // surfaces and their interface shape.
      SpaceValidationCheck.collectCoveredArea(referenceComponent, relatedSlabs, maxDistance,
          minDistance, top, cpSurfaceFilter.getFilter(), cache, slabInterfaces);
      // Interface pieces below the area limit times 1e6 are dropped before measuring; for example,
      // a limit of 0.05 removes pieces under 50000.
      LayoutPlugin.removePolygons(slabInterfaces, areaLimit * 1e6, 0.0);
      double ifArea = LayoutPlugin.getArea(slabInterfaces);
      // The ratio is rounded to two decimals: interface 3.456 over whole 10 gives 0.3456, which
      // rounds to 0.35, and that rounded value is what gets compared.
      double calculatedRatio = Math.round((ifArea / wholeArea) * 100.0) / 100.0;
      // A required ratio of zero or less flags a component only when nothing is left after
      // rounding.
      if (ratio <= 0.0) {
        if (calculatedRatio < 0.0001) {
          // The returned value is reported as the distance to the nearest surface.
          double distance = SpaceValidationCheck.computeCoveredArea(referenceComponent,
              relatedSlabs, top,
              cpSurfaceFilter.getFilter(), cache);
          reportNotTouching(referenceComponent, relatedSlabs, distance, top);
        }
      }
      else {
        if (calculatedRatio < ratio) {
          // Coverage below 1 percent counts as not touching, so it gets the distance-based report
          // instead of the partial one.
          if (calculatedRatio < 0.01) {
            double distanceToNearest = SpaceValidationCheck.computeCoveredArea(
                referenceComponent,
                relatedSlabs, top,
                cpSurfaceFilter.getFilter(), cache);
            reportNotTouching(referenceComponent, relatedSlabs, distanceToNearest, top);
          }
          else if (calculatedRatio < ratio) {
            // The unrounded areas are passed, so the partial report works out its ratio without
            // rounding.
            reportPartiallyTouching(referenceComponent, relatedSlabs, ratio, ifArea, wholeArea, top);
          }
        }
      }
    }
    catch (Exception e) {
      // A failure in the geometry work marks this component as unchecked instead of stopping the
      // whole check.
      e.printStackTrace();
      reportUncheckedEntity(referenceComponent);
    }
  }

  /**
   * @param entity the entity whose geometry is identified
   * @return a unique string identifier of the geometry of the given entity.
   */
  private String getGeometryKey(SEntity entity) {
    // reportNotTouching puts this key into the problem identifier, so components sharing one
    // geometry source produce the same key text.
    String s = null;
    GEntity e = entity.getGeometry();
    if (e != null) {
      if (e instanceof MappedGeometry) {
        // Mapped geometry is keyed by its source, so instances of one shared shape match.
        e = ((MappedGeometry) e).getSource();
      }
      s = Integer.toString(e.getId());
    }
    else {
      // With no geometry, the key is built recursively from the decomposing children; no children
      // gives an empty key.
      SortedSet decomps = entity.getRelated(SDecomposes.class);
      // It's expected that there are children only if there's no geometry for this object
      String[] keys = new String[decomps.size()];
      int i = 0;
      for (Iterator it = decomps.iterator(); it.hasNext();) {
        SEntity sora = (SEntity) it.next();
        keys[i++] = getGeometryKey(sora);
      }
      // Make the key order-independent by sorting child keys by their string versions
      Arrays.sort(keys);

      // And concatenate all these keys together
      StringBuilder buf = new StringBuilder();
      // Example: children with keys "7" and "12" sort as "12", "7" in string order and join to
      // "12,7".
      for (int i2 = 0; i2 < keys.length; i2++) {
        buf.append(keys[i2]);
        if (i2 < keys.length - 1) {
          buf.append(',');
        }
      }

      s = buf.toString();
    }

    return s;
  }

  /**
   * Reports a problem for a component which is either not touching a slab, or does not touch enough
   * when the element is being checked versus the ratio value.
   * 
   * @param pCurrent element that requires checking
   * @param slabs collections of nearest elements touching the element; empty collection is an
   *          indicator that the element is too far from anything else than a slab
   * @param nearestSlabDistance the distance to the nearest element touches the element
   * @param top was the check done from top or bottom of the element
   */
  private void reportNotTouching(SEntity pCurrent,
      HashSet slabs, double nearestSlabDistance, boolean top) {
    // Report a not touching case.
    String location = getString(top ? "above" : "below");
    // Distances are capped at 1000, so all farther components share one value in the identifier
    // and sort key, and the distance is left out of the name.
    if (nearestSlabDistance > 1000.0) {
      nearestSlabDistance = 1000.0;
    }

    // The identifier joins the location, the geometry key and the capped distance, so same-shaped
    // components at the same distance give the same identifier string.
    Problem problem = createProblem("DONT_TOUCH" + location + getGeometryKey(pCurrent)
        + nearestSlabDistance,
        IssueSeverity.NORMAL);
    problem.setSorterKey(new Double(nearestSlabDistance));
    // Severity: with no related surface at all it is major; otherwise under 100 is minor, over 500
    // is major, and 100 to 500, such as 250, stays normal.
    if (slabs.isEmpty()) {
      problem.setSeverity(IssueSeverity.MAJOR);
    }
    else if (nearestSlabDistance < 100.0) {
      problem.setSeverity(IssueSeverity.MINOR);
    }
    else if (nearestSlabDistance > 500.0) {
      problem.setSeverity(IssueSeverity.MAJOR);
    }

    // Zero formatted in the current length unit, used to tell whether the distance would display
    // as zero.
    String zeroDist = UnitSettingPlugin.getInstance().getLengthFormat().format(0.0);
    Object[] messageFillers = new Object[] { pCurrent.getDisplayName(),
        location, UnitSettingPlugin.getInstance().getLengthFormat().format(nearestSlabDistance) };
    Object[] messageFillers2 = new Object[] { pCurrent.getType(true) };
    String name;
    String description;
    // Tested before pCurrent is added below, so the outcome depends only on whether createProblem
    // returned a problem that already has entities; in that case the text uses the type instead of
    // the display name.
    if (problem.getInvolvedEntities().isEmpty()) {
      name = pCurrent.getDisplayName();
      description = getString("issueNotTouchingAtAllDesc", messageFillers);
    }
    else {
      name = pCurrent.getType(true);
      description = getString("issueNotTouchingAtAllDescSimilar", messageFillers);
    }
    // The distance is appended only when there are related surfaces, the value was not capped and
    // it does not format as zero.
    if (!slabs.isEmpty() && nearestSlabDistance < 1000.0
        && !zeroDist.equals(messageFillers[2])) {
      name = name + ", " + messageFillers[2];
      description = description + " "
          + getString("issueDistanceToNearest", messageFillers);
    }
    problem.setName(name);
    problem.setGeneratedComment(description);
    problem.addEntity(pCurrent);
    Iterator it = slabs.iterator();
    while (it.hasNext()) {
      SEntity slab = (SEntity) it.next();
      problem.addEntity(slab);
      // Surfaces are attached for information, separate from the component that fails.
      problem.assignDecisionState(slab, DecisionState.INFORMATION);
    }
    // Category per component class and location, subcategory per component type, and both are
    // renamed on each report.
    String key = pCurrent.getClass() + location + "DONTTOUCHATALL";
    ProblemCategory pc = getCategory(key);
    ProblemCategory subcat = getSubCategory(messageFillers2[0] + key, pc);
    subcat.addIssue(problem);
    subcat.setName(getString("subCat", messageFillers2));
    pc.setName(getString("catDontTouchAtAll", new Object[] {
        SEntity.getLocalizedClassName(pCurrent.getClass()), location }));
  }

  /**
   * Reports a problem when a component touches some slabs, but not the required amount with the
   * given ratio versus the total basis area.
   * 
   * @param pCurrent element that requires checking
   * @param slabs elements touching the element
   * @param ratio the minimum ratio
   * @param coveredArea the area covered by the touching elements
   * @param wholeArea the basis area that is used
   * @param top was the check done from top or bottom of the element
   */
  private void reportPartiallyTouching(SEntity pCurrent,
      HashSet slabs, double ratio, double coveredArea, double wholeArea, boolean top) {

    String location = getString(top ? "above" : "below");
    // The identifier is built from the component's text and the location.
    Problem problem = createProblem(pCurrent.toString() + location,
        IssueSeverity.NORMAL);
    double calculatedRatio = coveredArea / wholeArea;
    // Severity follows the share of the requirement met: above 90 percent is minor, below 30
    // percent is major, otherwise normal. Example: covered 0.4 of whole 1.0 against ratio 0.5
    // meets 0.8 of it, stays normal and gets sort key -0.8.
    if ((calculatedRatio / ratio) > 0.9) {
      problem.setSeverity(IssueSeverity.MINOR);
    }
    else if ((calculatedRatio / ratio) < 0.3) {
      problem.setSeverity(IssueSeverity.MAJOR);
    }
    problem.setSorterKey(new Double(-calculatedRatio / ratio));

    Object[] messageFillers = new Object[] { pCurrent.getDisplayName(), location,
        UnitSettingPlugin.getInstance().getAreaFormat().format(coveredArea),
        UnitSettingPlugin.getInstance().getPercentFormat().format(calculatedRatio) };
    problem.setName(getString("issuePartiallyTouchingName", messageFillers));
    problem.addEntity(pCurrent);
    problem.setGeneratedComment(getString("issuePartiallyTouchingDesc", messageFillers));
    Iterator it = slabs.iterator();
    while (it.hasNext()) {
      SEntity slab = (SEntity) it.next();
      problem.addEntity(slab);
      problem.assignDecisionState(slab, DecisionState.INFORMATION);
    }
    String key = pCurrent.getClass() + location + "PARTIALLYTOUCHING";
    Object[] messageFillers2 = new Object[] { pCurrent.getType(true) };
    ProblemCategory pc = getCategory(key);
    ProblemCategory subcat = getSubCategory(messageFillers2[0] + key, pc);
    subcat.addIssue(problem);
    subcat.setName(getString("subCat", messageFillers2));
    pc.setName(getString("catPartiallyTouching",
        new Object[] { SEntity.getLocalizedClassName(pCurrent.getClass()), location }));
  }

  /**
   * Returns the name of the given location: above or below
   */
  private static String getLocationName(String pParam) {
    // Maps the stored values to localized top and bottom texts; any other string is returned
    // unchanged.
    if (TOP.equalsIgnoreCase(pParam)) {
      return getString(ComponentMustMeetSlabConstraint.class, "top");
    }
    if ("below".equalsIgnoreCase(pParam)) {
      return getString(ComponentMustMeetSlabConstraint.class, "bottom");
    }
    return pParam;
  }

  /**
   * Cell renderer for viewing the component location choice combox box.
   * 
   */
  private class SurfaceComboBoxRenderer extends DefaultListCellRenderer {
    private static final long serialVersionUID = 1L;

    @Override
    public Component getListCellRendererComponent(JList pList, Object pVal, int pIndex,
        boolean pIsSelected, boolean pHasFocus) {
      // Only string items are translated; other values go to the default rendering as they are.
      if ((pVal != null) && (pVal instanceof String)) {
        pVal = getLocationName((String) pVal);
      }
      return super.getListCellRendererComponent(pList, pVal, pIndex, pIsSelected,
          pHasFocus);
    }
  }

  @Override
  public boolean isEvaluationPossible() {
    // Evaluation is possible exactly when no irrelevance comment is produced.
    String irrel = getIrrelevantComment();
    return irrel.length() == 0;
  }

  public String getIrrelevantComment() {
    // The component filter is asked first, so its comment wins when both filters give one.
    String camp = ConstraintUtils.getCommonIrrelevantComment(cpFilter);
    if (camp.length() > 0) {
      return camp;
    }
    camp = ConstraintUtils.getCommonIrrelevantComment(cpSurfaceFilter);
    if (camp.length() > 0) {
      return camp;
    }
    return "";
  }

  private void reportUncheckedEntity(SEntity object) {
    String catName = "uncheckedComponents";
    // The identifier is the category name plus the component type, and every such problem goes
    // into the one unchecked category.
    Problem irrel = createProblem(catName + object.getType(true),
        IssueSeverity.NORMAL);
    Object[] problemMessageFillers = new Object[] { object.getType(true) };
    irrel.setName(getString("issueNotCheckedName", problemMessageFillers));
    irrel.addEntity(object);
    irrel.setGeneratedComment(getString("issueNotCheckedDesc",
        problemMessageFillers));
    ProblemCategory category = getCategory(catName);
    category.addIssue(irrel);
    category.setName(getString("catCantCheck"));
  }

  @Override
  public void visualize(Problem problem, VisualizerInterface vi) {
    // Standard visualization runs first, then the rule's own task.
    super.visualize(problem, vi);
    // The task is created once and reused; the problem is attached only around the visualize call
    // and detached right after it.
    if (visualizer == null) {
      visualizer = new ProblemVisualizer();
    }
    visualizer.setProblem(problem);
    vi.visualize(visualizer);
    visualizer.setProblem(null);
  }

  private class ProblemVisualizer extends VisualizationTask {

    private Problem problem = null;

    public ProblemVisualizer() {}

    public void setProblem(Problem pProblem) {
      problem = pProblem;
    }

    public void visualize(VisualizationInterface pVisuInterface) {
      // Entities that fail are the involved ones minus those marked for information.
      HashSet general = new HashSet(problem.getInvolvedEntities());
      HashSet info = new HashSet(problem.getForInformationEntities());
      HashSet modEntH = new HashSet();
      HashSet modInfoH = new HashSet();
      general.removeAll(info);
      // Results for both sets are collected into modEntH and modInfoH; only modEntH is made
      // visible, while the information set and modInfoH are made transparent.
      ConstructionUtils.getFillsFromWalls(general, modEntH);
      ConstructionUtils.getFillsFromWalls(info, modInfoH);
      pVisuInterface.setVisible(modEntH, true);
      pVisuInterface.setTransparent(info);
      pVisuInterface.setTransparent(modInfoH);
    }
  }

  @Override
  protected ConstraintSettingsPanel createSettingsPanel() {
    DefaultConstraintSettingsPanel panel =
        new DefaultConstraintSettingsPanel(this, true);
    // Parameters are added in the same order as they are registered in readObject.
    panel.addParameter(cpFilter, 0, 1,false);
    panel.addParameter(cpSurfaceFilter, 1, 1,false);
    panel.addParameter(cpLocation, 0, 1,false);
    panel.addParameter(cpRatio, 0, 1,false);
    panel.addParameter(cpArea, 1, 1,false);
    panel.addParameter(spaceBetweenParameter, 0, 1,false);
    panel.addParameter(intersectionParameter, 1, 1,false);
    panel.addParameter(cpSkipTopFloor, 0, 1,false);
    panel.addParameter(cpSkipBottomFloor, 1, 1,false);

    return panel;
    
  }

  /**
   * Rethrows the given throwable unchanged, without declaring it.
   */
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
    // T is inferred as an unchecked type at the call site and the erased cast never fails, so
    // checked throwables escape as well; the RuntimeException return type only lets callers write
    // throw rethrow(e), so the compiler treats that path as ending.
    throw (T) thrown;
  }

}
