package com.renlerex.saf.plugins.userdefinedrelationsplugin;

import com.renlerex.icons.Icons;
import com.renlerex.saf.core.DefaultView;
import com.renlerex.saf.core.DefaultViewToolBar;
import com.renlerex.saf.plugins.userdefinedrelationsplugin.ui.UserDefinedRelationsPanel;
import com.renlerex.util.extensions.ExtensionInterface;

import java.util.ResourceBundle;

import javax.swing.ImageIcon;
import javax.swing.JToolBar;

/**
 * <p>
 * SMCRelationsView implements the user interface for creating user defined relations between building
 * components.
 * </p>
 */

@ExtensionInterface
public class SMCRelationsView extends DefaultView
{

    private static SMCRelationsView instance = null;

    /**
     * The plugin of this view.
     */
    private static UserDefinedRelationsPlugin plugin = UserDefinedRelationsPlugin.getInstance();

    /**
     * The relations panel.
     */
    private UserDefinedRelationsPanel relationsPanel;

    /**
     * Localization resource bundle.
     */
    private ResourceBundle resources;

    public SMCRelationsView(UserDefinedRelationsPlugin pln)
    {
        // The view's display name comes from the plugin's localized strings.
        super( "USER_DEFINED_RELATIONS_VIEW", UserDefinedRelationsPlugin.getInstance().getString(
            "SMCRelationsView.NAME" ), 1 );

        this.resources = plugin.getResources();
        // Any construction replaces the singleton. Because it is set before the panel is built,
        // getInstance() during panel construction returns this view.
        instance = this;
        this.relationsPanel = new UserDefinedRelationsPanel( this );

        /* Create the icon for the view. */
        String iconPath = this.resources.getString( "SMCRelationsView.ICON" );
        // Icons draws a placeholder when the image is missing.
        ImageIcon icon = Icons.getIcon( iconPath );
        this.setIcon( icon );

        /* Add view panel. */
        this.setViewPanel( this.relationsPanel );
        /* Create tool bar. */
        setToolBar( createToolBar() );
    }

    /**
     * Returns the singleton view instance.
     * 
     * @return the view instance.
     */
    /**
     * @return the panel of the view
     */
    public UserDefinedRelationsPanel getRelationsPanel()
    {
        return relationsPanel;
    }

    public static SMCRelationsView getInstance()
    {
        // Created lazily on first request.
        if( instance == null )
        {
            instance = new SMCRelationsView( plugin );
        }
        return instance;
    }

    private JToolBar createToolBar()
    {
        DefaultViewToolBar toolbar = new DefaultViewToolBar( this.resources.getString( "SMCRelationsView.NAME" ) );
        // Adds the plugin's own combo box instance. A Swing component has one parent, so adding it
        // elsewhere removes it from this toolbar.
        toolbar.add( plugin.getRelationComboBox() );

        return toolbar;
    }
}
