package com.renlerex.sae.step;
import com.renlerex.sae.TaskProgressMonitor;
import com.renlerex.sae.renlerex.SEntity;
import com.renlerex.sae.renlerex.construction.SMaterial;
import com.renlerex.sae.step.ifc2x.IFCMATERIAL;
import com.renlerex.sae.step.ifc2x.IFCPRODUCT;
import com.renlerex.sae.step.model.Ifc2xModel;
import com.renlerex.saf.plugins.ifcplugin.StepInterface;
import com.renlerex.saf.plugins.statusplugin.StatusPlugin;
import com.renlerex.util.extensions.ExtensionInterface;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.ResourceBundle;
import java.util.SortedSet;
import java.util.TreeSet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@ExtensionInterface
public class Ifc2xInterface extends StepInterface
{
	/**
	 * Loaded once when the class initializes; a missing bundle makes getBundle throw
	 * MissingResourceException.
	 */
	static final ResourceBundle commonPropertySetBundle = ResourceBundle.getBundle(
		"com.renlerex.sae.step.res.CommonPropertySetsByClasses");

	private static final Logger logger = LoggerFactory.getLogger(Ifc2xInterface.class);

	// Helper classes
	private final ProfileConverter entityHelper = new ProfileConverter(this);
	private final StepModelImporter distributionExporter = new StepModelImporter(this);
	private final Ifc2xPropertySetUtils propertySetUtils = new Ifc2xPropertySetUtils(this);
	private final DoorWindowGeometry doorWindowStyleHelper = new DoorWindowGeometry(this);

	protected int lastIndex = 0;
	protected String user = null;
	protected long lastTime = 0;

	private HashMap elementCache = null;

	private int mappedGeometryCount = 0;

	private ArrayList<IFCPRODUCT> products = new ArrayList<>();

	/**
	 * Static, so every instance shares this one set.
	 */
	private static final SortedSet<SEntity> groupedEntities = new TreeSet<>();

	protected transient HashMap<Integer, List<SMaterial>> materialLayerSetMap = null;
	protected transient HashMap<IFCMATERIAL, SMaterial> materialMap = null;
	private boolean cleanDuplicates = false;

	private HashMap cache = new HashMap<>();
	private HashMap entityCache = new HashMap<>(1001);

	public Ifc2xInterface()
	{
		super("IFC2x3.sch");
	}

	@Override
	public void createStepModel()
	{
		stepModel = new Ifc2xModel();
	}

	// For large totals the progress is only reported once per percent
	private void reportProgress(TaskProgressMonitor monitor, int currentStep, int totalSteps)
	{
		// Below 100 steps every step is reported, because the per-percent interval would round
		// down to zero.
		if (totalSteps < 100)
		{
			monitor.setProgress(currentStep, totalSteps);
			StatusPlugin.getInstance()
				.setStatus(monitor.getMessage() + "...",
					(int) (100.0 * currentStep / totalSteps));
		}
		else
		{
			// Past 100 steps, only every (totalSteps / 100)th step is reported, e.g. 250 steps
			// gives an interval of 2, so roughly once per percent. The divisor is at least 1 here,
			// so the modulo never divides by zero.
			if (currentStep % (totalSteps / 100) == 0)
			{
				monitor.setProgress(currentStep, totalSteps);
				StatusPlugin.getInstance()
					.setStatus(monitor.getMessage() + "...",
						(int) (100.0 * currentStep / totalSteps));
			}
		}
	}
}
