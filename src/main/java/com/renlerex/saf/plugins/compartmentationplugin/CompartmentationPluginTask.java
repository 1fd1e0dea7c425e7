/*
 * Represents one Type as a plugin task that is complete when the current product model holds at
 * least one entity of the type's compartment class or, for BuildingEnvelope, which has no class,
 * at least one wall or column that CompartmentationPlugin.isExternalElement accepts. Completion is
 * checked again on every model handling state change. Running the task opens the compartmentation
 * wizard with the type's class, which is null for the envelope. Identity is the type alone: equals
 * and hashCode look only at it, so two tasks of the same type are equal whatever their other
 * state.
 */
package com.renlerex.saf.plugins.compartmentationplugin;

import com.renlerex.sae.redox.Entity;
import com.renlerex.sae.redox.Model;
import com.renlerex.sae.renlerex.construction.SColumn;
import com.renlerex.sae.renlerex.construction.SElement;
import com.renlerex.sae.renlerex.construction.SFireCompartment;
import com.renlerex.sae.renlerex.construction.SGrossAreaCompartment;
import com.renlerex.sae.renlerex.construction.SWall;
import com.renlerex.saf.core.PluginStateChangedEvent;
import com.renlerex.saf.core.PluginTask;
import com.renlerex.saf.plugins.modelfactory.ProductModelFactory;
import com.renlerex.saf.plugins.modelhandling.ModelHandlingPluginStateChangedEvent;
import com.renlerex.util.extensions.ExtensionInterface;

import java.awt.event.ActionEvent;
import java.util.Enumeration;
import java.util.Map;

import javax.swing.Icon;

/**
 * A task of a rule that needs compartments: fire compartments, gross area compartments, or the
 * building envelope (walls and columns marked external). It is complete once the model has them,
 * and opens the compartmentation wizard for them.
 */
@ExtensionInterface
public class CompartmentationPluginTask
    extends PluginTask
{
    private static final long serialVersionUID = 6128496403319524711L;

    /** What the task asks for. */
    public enum Type
    {
        GrossAreaCompartment(SGrossAreaCompartment.class),
        FireCompartment(SFireCompartment.class),
        /**
         * The null class marks the envelope case; checkIsComplete branches on it and
         * actionPerformed passes it on to the wizard.
         */
        BuildingEnvelope(null);

        private final Class<? extends Entity> compartmentClass;

        Type(Class<? extends Entity> compartmentClass)
        {
            this.compartmentClass = compartmentClass;
        }
    }

    private final Type type;

    public CompartmentationPluginTask(Type type)
    {
        this.type = type;
    }

    @Override
    public PluginTask clone(Map<Entity, Entity> map)
    {
        // The entity map is not needed, since the only field of this class is the type and it
        // refers to no entity.
        CompartmentationPluginTask task = new CompartmentationPluginTask(type);
        task.set(this);
        return task;
    }

    @Override
    public void plugInChanged(PluginStateChangedEvent event)
    {
        // Events from other plugins do not trigger a check.
        if (event instanceof ModelHandlingPluginStateChangedEvent) {
            checkIsComplete();
        }
    }

    @Override
    public void checkIsComplete()
    {
        Model model = ProductModelFactory.getInstance().getModel();
        // Without a loaded model the task is incomplete.
        boolean complete = false;
        if (model != null) {
            if (type.compartmentClass != null) {
                complete = model.findAll(type.compartmentClass).length > 0;
            }
            else {
                Enumeration<?> elements = model.getEntities(SElement.class);
                // Stops at the first wall or column judged external, e.g. a slab then an external
                // wall gives complete after the wall; other element kinds never count, even if
                // external.
                while (!complete && elements.hasMoreElements()) {
                    Object element = elements.nextElement();
                    complete = (element instanceof SWall || element instanceof SColumn)
                        && CompartmentationPlugin.isExternalElement((SElement)element);
                }
            }
        }
        // Set on every check, so the task becomes incomplete again once the required compartments
        // or external elements are gone.
        setComplete(complete);
    }

    @Override
    public Icon getIcon()
    {
        return CompartmentationPlugin.getInstance().getView().getIcon();
    }

    @Override
    public String getType()
    {
        return CompartmentationPlugin.getInstance().getResources().getString("CompartmentationPluginTask.TYPE");
    }

    @Override
    protected String getDefaultName()
    {
        return CompartmentationPlugin.getInstance().getResources()
            .getString("CompartmentationPluginTask." + type.name() + ".NAME");
    }

    @Override
    protected String getDefaultDescription()
    {
        return CompartmentationPlugin.getInstance().getResources()
            .getString("CompartmentationPluginTask." + type.name() + ".SHORT_DESCRIPTION");
    }

    @Override
    protected int getDefaultSortPriority()
    {
        return 3100;
    }

    @Override
    public void actionPerformed(ActionEvent actionEvent)
    {
        CompartmentationPlugin plugin = CompartmentationPlugin.getInstance();
        plugin.getView();
        // For BuildingEnvelope this passes null as the class.
        plugin.getCompartmentationWizardAction().openWizard(type.compartmentClass);
    }

    @Override
    public int hashCode()
    {
        return type.hashCode();
    }

    @Override
    public boolean equals(Object obj)
    {
        // Comparing exact classes keeps subclasses from being equal to this class, matching
        // hashCode, which uses only the type.
        return obj != null && getClass() == obj.getClass()
            && type == ((CompartmentationPluginTask)obj).type;
    }
}
