package com.renlerex.sae.step.ifc4import;

import com.renlerex.sae.TaskProgressMonitor;
import com.renlerex.sae.renlerex.SEntity;
import com.renlerex.sae.renlerex.construction.SMaterial;
import com.renlerex.sae.step.ifc4.IFCMATERIAL;
import com.renlerex.sae.step.model.Ifc4Model;
import com.renlerex.saf.plugins.ifcplugin.StepInterface;
import com.renlerex.saf.plugins.statusplugin.StatusPlugin;
import com.renlerex.util.extensions.ExtensionInterface;
import java.util.HashMap;
import java.util.List;
import java.util.ResourceBundle;
import java.util.SortedSet;
import java.util.TreeSet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@ExtensionInterface
public class Ifc4Interface extends StepInterface
{

  /**
   * The property set names
   *
   */

  static final ResourceBundle propertySetBundle = 
    ResourceBundle.getBundle("com.renlerex.sae.step.res.CommonPropertySetsByClasses");

  static private final Logger logger = LoggerFactory.getLogger(Ifc4Interface.class);

  final Ifc4ArchStructUtils archStructUtils = new Ifc4ArchStructUtils(this);
  private final BuildingServicesImporter attributeMapper = new BuildingServicesImporter(this);
  private final Ifc4PropertyImporter placementUtils = new Ifc4PropertyImporter(this);
  private final OpeningGeometryBuilder relationHelper = new OpeningGeometryBuilder(this);
  final Ifc4GeomUtils geomUtils = new Ifc4GeomUtils(this);
  
  /**
   * Static, so one set is shared by every instance.
   */
  private static final SortedSet<SEntity> relatedScratchSet = new TreeSet<SEntity>();
  
  protected transient HashMap <Integer, List<SMaterial>> materialLayerSetMap = null;
  
  protected transient HashMap <IFCMATERIAL, SMaterial> materialMap = null;
  
  private boolean initialized = false;
  
  private HashMap entityCache = new HashMap();
  private HashMap entityMap = new HashMap(1001);    
  

  public Ifc4Interface()
  {
    super("IFC4.sch");
  }
  
  @Override
  public void createStepModel()
  {
    stepModel = new Ifc4Model();
  }
  
  /**
   * Returns the Ifc4PropertyImporter held in placementUtils.
   */
  public Ifc4PropertyImporter getPropertySetUtils() {
    return placementUtils;
  }
  

  // Updates the monitor and status bar; for large totals only on every hundredth step.
  private void reportProgress(TaskProgressMonitor monitor, int value, int max) {
    // Totals under 100, including zero or negative ones, update on every call; the double
    // arithmetic keeps the percentage from truncating to zero before the division.
    if (max < 100) {
      monitor.setProgress(value, max);
      StatusPlugin.getInstance().setStatus(monitor.getMessage() + "...", (int) (100.0 * value / max));
    } else if ((value % (max / 100)) == 0) {
      monitor.setProgress(value, max);
	  StatusPlugin.getInstance().setStatus(monitor.getMessage() + "...", (int) (100.0 * value / max));
    }
  }
}
