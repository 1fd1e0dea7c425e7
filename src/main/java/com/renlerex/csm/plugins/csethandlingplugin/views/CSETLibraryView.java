package com.renlerex.csm.plugins.csethandlingplugin.views;

import com.renlerex.icons.Icons;
import com.renlerex.csm.CSMPerspective;
import com.renlerex.csm.plugins.csethandlingplugin.CSETHandlingPlugin;
import com.renlerex.csm.plugins.csethandlingplugin.ui.CSETHandlingTree;
import com.renlerex.sae.greenox.ConstraintControlInterface;
import com.renlerex.sae.ui.Ui;
import com.renlerex.saf.core.DefaultView;
import com.renlerex.saf.core.ViewPanel;
import com.renlerex.util.extensions.ExtensionInterface;

import javax.swing.ImageIcon;

/**
 * The {@code CSETLibraryView} is a {@code View} which contains the library tree (a
 * {@code CSETHandlingTree}) in a {@code ViewPanel}.
 */
@ExtensionInterface
public final class CSETLibraryView
    extends DefaultView
    implements RuleOrRuleSetSelectionInterface
{
    /** The only instance of this class, created on the first call to {@code getInstance()}. */
    private static CSETLibraryView instance = null;

    /** The tree component of the view. */
    private final CSETHandlingTree tree;

    /**
     * Returns the current instance of this class. If it has not yet been instantiated, then the
     * single instance is created at the first access. The same instance is returned in all
     * following accesses. The instance is held in static memory until the program terminates.
     * 
     */
    public static CSETLibraryView getInstance()
    {
        // Created on the first call, which needs the CSM perspective and its CSET handling plugin
        // to exist already.
        if (instance == null)
        {
            instance = new CSETLibraryView(CSMPerspective.getInstance().getCsetHandlingPlugin());
        }
        return instance;
    }


    /**
     * Initializes a {@code CSETLibraryView} and its parent class.
     */
    private CSETLibraryView(CSETHandlingPlugin plugin)
    {
        super("com.renlerex.csm.CSM.library", plugin.getResources().getString("CSETLibraryView.NAME"),
            1);
        // Set here, before the tree and panel are built, so any getInstance() call made during
        // construction returns this object.
        instance = this;

        tree = new CSETHandlingTree(plugin, 2);
        ViewPanel vp = new ViewPanel(this);
        // tree must already be assigned, because getTree() is read here; the panel is filled
        // before it is handed to the view.
        vp.setPanel(Ui.createScrollPane(getTree(), -1, false));
        setViewPanel(vp);

        setIcon(Icons.getIcon(plugin.getResources().getString(
            "CSETLibraryView.SMALL_ICON")));
    }


    /**
     * Returns the tree component of this view.
     * 
     */
    public CSETHandlingTree getTree()
    {
        return tree;
    }


    @Override
    public void selectAndScrollTo(ConstraintControlInterface control)
    {
        tree.selectAndScrollToUserObject(control);
    }
}
