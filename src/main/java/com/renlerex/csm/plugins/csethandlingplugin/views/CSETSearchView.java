/*
 * Shows constraint search results in a ResultsPanel and refreshes that panel when plugin state
 * events arrive. update() reduces each event to one flag, and a single updateRuleSets call at the
 * end refreshes the panel, so an event causes at most one refresh. The view also remembers the
 * last selected constraint. This lets the results panel listen to parameter changes on the current
 * constraint's setting panels and stop listening to the previous constraint's panels.
 */
package com.renlerex.csm.plugins.csethandlingplugin.views;

import com.renlerex.icons.Icons;
import com.renlerex.csm.CSMPerspective;
import com.renlerex.csm.plugins.csethandlingplugin.CSETHandlingPlugin;
import com.renlerex.csm.plugins.csethandlingplugin.CSETHandlingPluginStateChangedEvent;
import com.renlerex.csm.ui.ResultsPanel;
import com.renlerex.sae.greenox.Constraint;
import com.renlerex.sae.greenox.ConstraintControlInterface;
import com.renlerex.sae.greenox.ConstraintParameter;
import com.renlerex.sae.greenox.ConstraintParameterSettingPanel;
import com.renlerex.sae.ui.IObjectTreeTable;
import com.renlerex.saf.core.DefaultView;
import com.renlerex.saf.core.DefaultViewToolBar;
import com.renlerex.saf.core.PluginStateChangedEvent;
import com.renlerex.saf.plugins.modelfactory.ModelFactoryStateChangedEvent;
import com.renlerex.saf.plugins.modelfactory.ModelFactoryStateEventTypes;
import com.renlerex.saf.plugins.modelhandling.ModelHandlingPluginStateChangedEvent;
import com.renlerex.saf.plugins.modelhandling.ModelHandlingPluginStateEventTypes;
import com.renlerex.util.extensions.ExtensionInterface;

import javax.swing.ImageIcon;

import org.jdesktop.swingx.treetable.TreeTableNode;

@ExtensionInterface
public class CSETSearchView extends DefaultView
{
	/**
	 * Created lazily by getInstance and then shared, but the constructor is public, so other
	 * instances can exist beside this one.
	 */
	private static CSETSearchView instance = null;
	/**
	 * Constraint from the last SELECTED_CSET_OR_CONSTRAINT_CHANGED event; the results panel is
	 * attached to its setting panels; null until a constraint is first selected.
	 */
	private Constraint lastConstraint = null;
	

	public static CSETSearchView getInstance()
	{
		if (instance == null) {
			instance = new CSETSearchView(CSMPerspective.getInstance().getCsetHandlingPlugin());			
		}
		return instance;
	}

	public CSETSearchView(CSETHandlingPlugin plugin)
	{
		super("com.renlerex.csm.CSETSearchView", plugin.getResources().getString("CSETSearchView.NAME"), 1);
		setViewPanel(new ResultsPanel(this));
		setIcon(Icons.getIcon(plugin.getResources().getString("CSETSearchView.SMALL_ICON")));
		DefaultViewToolBar toolbar = new DefaultViewToolBar(plugin.getString("CSETSearchView.NAME"));
		toolbar.add(plugin.getSearchRSMAction());
		setToolBar(toolbar);
	}
	
	/**
	 * A null node or any node that is not an IObjectTreeTable fails the instanceof test, so
	 * nothing is selected.
	 */
	public void select(ConstraintControlInterface cci, TreeTableNode node)
	{
		// If the node is a IObjectTreeTable, focus on the element in the table.
		if (node instanceof IObjectTreeTable) {
			IObjectTreeTable table = (IObjectTreeTable)node;
			table.selectAndScrollToUserObject(cci);
		}
	}

	@Override
	public void update(PluginStateChangedEvent evt) {
		boolean updateComposite = false;

		if (evt instanceof ModelHandlingPluginStateChangedEvent) {
			ModelHandlingPluginStateEventTypes type = ((ModelHandlingPluginStateChangedEvent)evt).getType();
			if (type == ModelHandlingPluginStateEventTypes.MODEL_CLOSED ||
			    type == ModelHandlingPluginStateEventTypes.MODEL_DELETED ||
			    type == ModelHandlingPluginStateEventTypes.MODEL_REVERTED ||
			    type == ModelHandlingPluginStateEventTypes.MODEL_CREATED ||
			    type == ModelHandlingPluginStateEventTypes.MODEL_MODIFIED) {
				updateComposite = true;
			}
		} else if ((Object) evt instanceof ModelFactoryStateChangedEvent) {
			ModelFactoryStateChangedEvent modelStateEven = (ModelFactoryStateChangedEvent) (Object) evt;
			if (modelStateEven.getType() == ModelFactoryStateEventTypes.MODEL_SET)
				updateComposite = true;
		} else if (evt instanceof CSETHandlingPluginStateChangedEvent) {
			CSETHandlingPluginStateChangedEvent event = (CSETHandlingPluginStateChangedEvent) evt;
		    switch (event.getType()) {
			    case CURRENT_CSET_CHANGED :
			    	updateComposite = true;
			    	break;
			    case CSETS_LOADED :
			    	updateComposite = true;
			    	break;
			    case CSET_AND_FILE_DELETED :
			    	updateComposite = true;
			    	break;
			    case SELECTED_CSET_OR_CONSTRAINT_CHANGED:
			    	Object obj = event.getChangedObject();
			    	if (obj instanceof Constraint) {
			    		Constraint c = (Constraint) obj;
			    		// On the first selection lastConstraint becomes c, so the removal block
			    		// below sees equal constraints and detaches nothing.
			    		if (this.lastConstraint == null)
			    		{
			    			this.lastConstraint = c;
			    		}
			    			
			    		// Attaches the results panel to the setting panel of every parameter that
			    		// has one; parameters with a null panel are skipped.
			    		if (c.hasSettingsPanel()) {
							ResultsPanel panel = (ResultsPanel ) this.getViewPanel();
							ConstraintParameter [] params = c.getControlParameters();
							for (ConstraintParameter param : params) {
								ConstraintParameterSettingPanel sPanel = param.getSettingParameterPanel();
								if (sPanel != null) {
									sPanel.addConstraintParameterChangedListener(panel);
								}
							}
						}
			    		// Example: select constraint A, then B; B's setting panels gain the
			    		// listener above, then A's lose it here, then lastConstraint becomes B.
			    		// Adding happens before removing.
			    		if (this.lastConstraint != null && !this.lastConstraint.equals(c) && this.lastConstraint.hasSettingsPanel()) {
			    			ResultsPanel panel = (ResultsPanel ) this.getViewPanel();
							ConstraintParameter [] params = this.lastConstraint.getControlParameters();
							for (ConstraintParameter param : params) {
								ConstraintParameterSettingPanel sPanel = param.getSettingParameterPanel();
								if (sPanel != null) {
									sPanel.removeConstraintParameterChangedListener(panel);
								}
							}
			    		}
			    		// Any Constraint selection triggers a refresh; a changed object that is
			    		// not a Constraint leaves the flag false.
			    		updateComposite = true;
			    		this.lastConstraint = c;
			    	}
			    	break;
			    default:
			    	break;
		    }
		}

		// Every matching case above only sets the flag, so this one call is the sole refresh.
		if (updateComposite) {
			((ResultsPanel) getViewPanel()).updateRuleSets();
		}
	}
}
