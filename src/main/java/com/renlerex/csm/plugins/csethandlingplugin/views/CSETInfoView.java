/*
 * Provides a single shared view that hosts an InfoPanel showing the entity selected in a CSET
 * tree, plus an action for editing that entity's name and description in all application
 * languages. update reacts to selection-change events from the plugin by enabling or disabling
 * editing and showing the new entity. MultiEditAction opens a MultiLanguageTextEditor on the
 * current Constraint or ConstraintModel. On OK it marks the model modified and fires a
 * CURRENT_CSET_CHANGED event.
 */
package com.renlerex.csm.plugins.csethandlingplugin.views;

import com.renlerex.icons.Icons;
import com.renlerex.csm.CSMPerspective;
import com.renlerex.csm.plugins.csethandlingplugin.CSETHandlingPlugin;
import com.renlerex.csm.plugins.csethandlingplugin.CSETHandlingPluginEventEnumeration;
import com.renlerex.csm.plugins.csethandlingplugin.CSETHandlingPluginStateChangedEvent;
import com.renlerex.csm.plugins.csethandlingplugin.ui.CSETHandlingTree;
import com.renlerex.csm.plugins.csethandlingplugin.ui.InfoPanel;
import com.renlerex.csm.plugins.csethandlingplugin.ui.MultiLanguageTextEditor;
import com.renlerex.sae.greenox.Constraint;
import com.renlerex.sae.greenox.ConstraintModel;
import com.renlerex.sae.redox.Model;
import com.renlerex.sae.ui.OkCancelDialog;
import com.renlerex.sae.ui.Ui;
import com.renlerex.sae.util.LocalizedString;
import com.renlerex.saf.core.AbstractPluginAction;
import com.renlerex.saf.core.Application;
import com.renlerex.saf.core.DefaultView;
import com.renlerex.saf.core.DefaultViewToolBar;
import com.renlerex.saf.core.PluginStateChangedEvent;
import com.renlerex.util.extensions.ExtensionInterface;

import java.awt.event.ActionEvent;

import javax.swing.ImageIcon;

/**
 * The {@code CSETInfoView} is a {@code View} which contains the information panel (an
 * {@code InfoPanel}) in a {@code ViewPanel}.
 */
@ExtensionInterface
public final class CSETInfoView
    extends DefaultView
{
    /** The only instance of this class, created on the first call to {@code getInstance()}. */
    private static CSETInfoView instance = null;
    
    /**
     * Kept as a field so update can enable it to match whether the selected entity is modifiable.
     */
    private final MultiEditAction multiEditAction;

    /**
     * Returns the current instance of this class. If it has not yet been instantiated, then the
     * single instance is created at the first access. The same instance is returned in all
     * following accesses. The instance is held in static memory until the program terminates.
     * 
     */
    public static CSETInfoView getInstance()
    {
        // Created lazily on the first call; the constructor takes the plugin from CSMPerspective.
        if (instance == null)
        {
            instance = new CSETInfoView(CSMPerspective.getInstance().getCsetHandlingPlugin());
        }
        return instance;
    }


    /**
     * Initializes a {@code CSETInfoView} and its parent class.
     */
    private CSETInfoView(CSETHandlingPlugin plugin)
    {
        super("com.renlerex.csm.CSM.info", plugin.getResources().getString("CSETInfoView.NAME"),
            1);

        // The InfoPanel is the view panel itself; update and MultiEditAction read it back through
        // getViewPanel with a cast.
        InfoPanel infoPanel = new InfoPanel(plugin, this);
        setViewPanel(infoPanel);
        
        setIcon(Icons.getIcon(plugin.getResources().getString(
            "CSETInfoView.SMALL_ICON")));

        multiEditAction = new MultiEditAction(plugin);
        // The toolbar is built in every case but attached only under the condition below.
        DefaultViewToolBar toolBar = new DefaultViewToolBar("");
        toolBar.add(multiEditAction);
        
        // The toolbar is only shown when the "localize" system property is set to true.
        String isLocalized = System.getProperty("localize", "false");
        if("true".equals(isLocalized))
        {
            setToolBar(toolBar);
        }

    }


    @Override
    public void update(PluginStateChangedEvent event)
    {
        if (event instanceof CSETHandlingPluginStateChangedEvent)
        {
            CSETHandlingPluginStateChangedEvent cspsce = (CSETHandlingPluginStateChangedEvent)event;
            
            // Other event types leave the panel and the action unchanged.
            if (CSETHandlingPluginEventEnumeration.SELECTED_CSET_OR_CONSTRAINT_CHANGED == cspsce.getType())
            {
                InfoPanel infoPanel = (InfoPanel)getViewPanel();
                Object changedObject = cspsce.getChangedObject();
                // Editing is allowed only when something is selected and the source tree is
                // modifiable; with a null object, short-circuit evaluation skips the cast of the
                // source.
                boolean isModifiable = changedObject != null && ((CSETHandlingTree)event.getSource()).isModifiable();
                multiEditAction.setEnabled(isModifiable);
                infoPanel.setEditable(isModifiable);
                infoPanel.showEntityInfo(changedObject);
            }
        }
    }
    
    private final class MultiEditAction extends
            AbstractPluginAction<CSETHandlingPlugin> {

        private static final long serialVersionUID = 1L;

        /**
         * 
         * @param plugin The plugin that creates this action.
         */
        protected MultiEditAction(CSETHandlingPlugin plugin)
        {
            super(plugin, "CSETInfoView.MultiEditAction", 1); 
        }

        
        /**
         * Works on whatever entity the InfoPanel currently shows; for any entity that is neither a
         * Constraint nor a ConstraintModel, name stays null and nothing happens.
         */
        public void performAction(ActionEvent e)
        {
            InfoPanel vp = (InfoPanel)CSETInfoView.this.getViewPanel();
            Object currentEntity = vp.getCurrentEntity();
            
            LocalizedString name = null;
            LocalizedString description = null;
            Model model = null;
            
            // A Constraint supplies its localized name and explanation and its owning model; a
            // ConstraintModel supplies its descriptive name and description and serves as its own
            // model.
            if(currentEntity instanceof Constraint)
            {
                Constraint constraint = (Constraint)currentEntity;
                name = constraint.getLocalizedName();
                description = constraint.getLocalizedExplanation();
                model = constraint.getModel();
            }
            else if(currentEntity instanceof ConstraintModel)
            {
                ConstraintModel constraintModel = (ConstraintModel)currentEntity;
                name = constraintModel.getLocalizedDescriptiveName();
                description = constraintModel.getLocalizedDescription();
                model = constraintModel;
            }
            
            if(name != null)
            {
                // The editor writes changes straight into name and description, with one row per
                // language from Application.getLanguages().
                MultiLanguageTextEditor editor = new MultiLanguageTextEditor(name, description, 
                        CSETHandlingPlugin.getInstance().getString("CSETInfoView.MultiEditAction.titleName"), Application.getLanguages());
                Ui.centerInContainer(editor, CSETInfoView.this.getViewPanel());
                editor.setVisible(true);
                
                // The editor reports OK only when some text changed, so an unchanged dialog
                // neither marks the model modified nor fires the event.
                if(editor.getButton() == OkCancelDialog.OK)
                {
                    model.setModified(true);
                    // The event carries the plugin's current model; CSETParametersView reloads its
                    // tasks when it receives CURRENT_CSET_CHANGED from this plugin.
                    plugin.firePlugInStateChangedEvent(new CSETHandlingPluginStateChangedEvent(this,
                            plugin, plugin.getCurrentModel(), CSETHandlingPluginEventEnumeration.CURRENT_CSET_CHANGED));
                }
                
                // Redisplayed after either outcome so the panel shows the texts as they now stand.
                vp.showEntityInfo(currentEntity);
            }
        }
        
        /**
         * Left empty because the action's enabled state is set by the outer view's update.
         */
        @Override
        public void reactToPluginEvent(PluginStateChangedEvent event)
        {

        }
    }
}
