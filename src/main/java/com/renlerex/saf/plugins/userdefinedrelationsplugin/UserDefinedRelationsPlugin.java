package com.renlerex.saf.plugins.userdefinedrelationsplugin;

import com.renlerex.sae.renlerex.SEntity;
import com.renlerex.saf.core.Application;
import com.renlerex.saf.core.DefaultPlugIn;
import com.renlerex.saf.core.IView;
import com.renlerex.saf.core.Perspective;
import com.renlerex.saf.core.PluginStateChangedEvent;
import com.renlerex.saf.plugins.modelhandling.ProductModelHandlingPlugin;
import com.renlerex.util.extensions.ExtensionInterface;

import java.util.Locale;
import java.util.ResourceBundle;

import javax.swing.JComboBox;

/**
 * Plugin of the relations that the user defines between components (nearest spaces, federated
 * floors, corresponding components). Its view lists the pairs of the relation chosen in its combo
 * box and relates or unrelates the selected components.
 */
@ExtensionInterface
public final class UserDefinedRelationsPlugin extends DefaultPlugIn
{
    private static UserDefinedRelationsPlugin instance;

    private JComboBox<UserDefinedRelations> relationComboBox;

    private UserDefinedRelationsPlugin()
    {
        // Singleton
    }

    public static synchronized UserDefinedRelationsPlugin getInstance()
    {
        if (instance == null)
        {
            instance = new UserDefinedRelationsPlugin();
        }
        return instance;
    }

    /**
     * @return the combo box that chooses the relation the view shows
     */
    public synchronized JComboBox<UserDefinedRelations> getRelationComboBox()
    {
        if (relationComboBox == null)
        {
            relationComboBox = new JComboBox<UserDefinedRelations>(UserDefinedRelations.values());
            relationComboBox.setFocusable(false);
        }
        return relationComboBox;
    }

    /**
     * @return the relation chosen in the combo box
     */
    public UserDefinedRelations getSelectedRelation()
    {
        return (UserDefinedRelations) getRelationComboBox().getSelectedItem();
    }

    /**
     * Shows the view with the given relation and selects the component in it.
     */
    public void showRelationAndComponent(UserDefinedRelations relation, SEntity entity)
    {
        getRelationComboBox().setSelectedItem(relation);
        SMCRelationsView view = SMCRelationsView.getInstance();
        Application.getApplication().getPerspective().showView(view, true, false);
        view.getRelationsPanel().selectComponent(entity);
    }

    @Override
    public IView[] getViews(Perspective perspective)
    {
        return new IView[] {SMCRelationsView.getInstance()};
    }

    @Override
    public ResourceBundle initResources(Locale locale)
    {
        return ResourceBundle.getBundle(
            "com.renlerex.saf.plugins.userdefinedrelationsplugin.res.UserDefinedRelationsPlugin", locale);
    }

    @Override
    public void exit()
    {
    }

    /**
     * The view follows the product model.
     */
    @Override
    public void update(PluginStateChangedEvent event)
    {
        if (event.getPlugin() == ProductModelHandlingPlugin.getInstance())
        {
            SMCRelationsView.getInstance().getRelationsPanel().update();
        }
    }
}
