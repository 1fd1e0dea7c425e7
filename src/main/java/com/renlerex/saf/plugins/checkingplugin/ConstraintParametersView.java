/*
 * Holds a ConstraintAndConstraintModelParameterPanel, whose parameter sections depend on the two
 * constructor flags, and keeps the panel pointed at the current constraint result. When the
 * selected result changes, the panel gets the event's first item; when checking ends, it gets the
 * plugin's first constraint result. Editing is allowed only outside viewer sessions and, when
 * there is a result, only if its root constraint model is not locked. commitParameterValues and
 * cancelParameterValues just forward to the panel.
 */
package com.renlerex.saf.plugins.checkingplugin;

import com.renlerex.icons.Icons;
import com.renlerex.sae.greenox.ConstraintControlInterface;
import com.renlerex.sae.greenox.ConstraintModel;
import com.renlerex.sae.redox.Entity;
import com.renlerex.sae.redox.Session;
import com.renlerex.saf.core.DefaultView;
import com.renlerex.saf.core.PluginStateChangedEvent;
import com.renlerex.saf.plugins.checkingplugin.ui.ConstraintAndConstraintModelParameterPanel;
import com.renlerex.util.extensions.ExtensionInterface;

import javax.swing.ImageIcon;
import javax.swing.SwingUtilities;

/**
 * View for the parameters of constraints and constraint models.
 */
@ExtensionInterface
public class ConstraintParametersView
    extends DefaultView
{
    /**
     * Creates and initializes a view of constraint and constraint model parameters.
     */
    public ConstraintParametersView(boolean showConstraintParameters,
                                    boolean showConstraintModelParameters)
    {
        // The view name comes from the plugin's resource bundle through getResources rather than
        // the plugin's getString.
        super("CONSTRAINT_PARAMETERS_VIEW",
            CheckingPlugin.getInstance()
                .getResources()
                .getString("ConstraintParametersView.NAME"),
            0);
        String iconString = CheckingPlugin.getInstance()
            .getResources()
            .getString("ConstraintParametersView.ICON");
        setIcon(Icons.getIcon(iconString));
        // Both flags pass straight through to the panel, which decides which parameter sections it
        // shows.
        setViewPanel(new ConstraintAndConstraintModelParameterPanel(this,
            showConstraintParameters,
            showConstraintModelParameters));
    }


    /**
     * Sets the selected result, or the first result after checking has ended, on the panel. The
     * parameters are editable only outside the viewer and when the root model is not locked.
     */
    public void update(PluginStateChangedEvent event)
    {
        if (event instanceof CheckingPluginStateChangedEvent) {
            CheckingPluginStateChangedEvent cpsce = (CheckingPluginStateChangedEvent) event;

            final CheckingPluginStateEventTypes cpseType = cpsce.getType();

            final ConstraintAndConstraintModelParameterPanel panel =
                (ConstraintAndConstraintModelParameterPanel) getViewPanel();

            // Any other checking event, and every event that is not a checking event, leaves the
            // panel as it is.
            if (cpseType == CheckingPluginStateEventTypes.SELECTED_RESULT_CHANGED ||
                cpseType == CheckingPluginStateEventTypes.CHECKING_ENDED) {
                // Get the object that should be used to initialize the panel.
                final ConstraintControlInterface controlInterface =
                    cpseType == CheckingPluginStateEventTypes.SELECTED_RESULT_CHANGED ?
                        cpsce.first() : CheckingPlugin.getInstance().getFirstConstraintResult();

                // The result is chosen now, on the calling thread, and the Runnable only applies
                // it; controlInterface and panel are final so the Runnable can capture them.
                Runnable runnable = new Runnable()
                {
                    @Override
                    public void run()
                    {
                        if (controlInterface != null) {
                            Entity entity = (Entity) controlInterface;

                            // Find underlying root constraint model.
                            ConstraintModel model;

                            // A result that is itself a ConstraintModel is used directly; any
                            // other entity is replaced by the model it belongs to before the climb
                            // to the root.
                            if (entity instanceof ConstraintModel) {
                                model = (ConstraintModel) entity;
                            } else {
                                model = (ConstraintModel) entity.getModel();
                            }

                            // Locking is read on the root model, so a lock on the root makes the
                            // parameters read-only for results in any model beneath it.
                            model = (ConstraintModel) model.getRootModel();

                            panel.set(controlInterface, !Session.isViewer() && !model.isLocked());
                        } else {
                            // With no result, the panel is cleared, and whether it can be edited
                            // depends only on the viewer flag.
                            panel.set(null, !Session.isViewer());
                        }
                    }
                };

                // The update runs at once when the caller is already on the Swing event thread;
                // otherwise it is queued there.
                if (SwingUtilities.isEventDispatchThread()) {
                    runnable.run();
                } else {
                    SwingUtilities.invokeLater(runnable);
                }

            }
        }
    }


    /**
     * Passes the commit to the panel; the cast relies on the constructor having installed this
     * panel type.
     */
    public void commitParameterValues()
    {
        ConstraintAndConstraintModelParameterPanel panel =
            (ConstraintAndConstraintModelParameterPanel) getViewPanel();
        panel.commitParameterValues();
    }


    /**
     * Forwards to the panel's cancelParameters, which drops pending edits instead of applying
     * them.
     */
    public void cancelParameterValues()
    {
        ConstraintAndConstraintModelParameterPanel panel =
            (ConstraintAndConstraintModelParameterPanel) getViewPanel();
        panel.cancelParameters();
    }

}
