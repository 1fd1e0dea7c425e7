package com.renlerex.csm.plugins.csethandlingplugin.views;

import com.renlerex.icons.Icons;
import com.renlerex.csm.CSMPerspective;
import com.renlerex.csm.plugins.csethandlingplugin.CSETHandlingPlugin;
import com.renlerex.csm.plugins.csethandlingplugin.ui.CSETHandlingTree;
import com.renlerex.sae.greenox.ConstraintControlInterface;
import com.renlerex.sae.ui.Ui;
import com.renlerex.saf.core.DefaultView;
import com.renlerex.saf.core.DefaultViewToolBar;
import com.renlerex.saf.core.ViewPanel;
import com.renlerex.util.extensions.ExtensionInterface;

import javax.swing.ImageIcon;

/**
 * The {@code CSETEditingView} is a {@code View} which contains the editing tree (a
 * {@code CSETHandlingTree}) in a {@code ViewPanel}.
 */
@ExtensionInterface
public final class CSETEditingView
    extends DefaultView
    implements RuleOrRuleSetSelectionInterface
{
    /** The only instance of this class, created on the first call to {@code getInstance()}. */
    private static CSETEditingView instance = null;

    /** The tree component of the view. */
    private final CSETHandlingTree tree;

    /**
     * Returns the current instance of this class. If it has not yet been instantiated, then the
     * single instance is created at the first access. The same instance is returned in all
     * following accesses. The instance is held in static memory until the program terminates.
     * 
     * @return Current instance of this class.
     */
    public static CSETEditingView getInstance()
    {
        // Created on the first call, which needs the CSM perspective and its CSET handling plugin
        // to exist already.
        if (instance == null)
        {
            instance = new CSETEditingView(CSMPerspective.getInstance().getCsetHandlingPlugin());
        }
        return instance;
    }


    /**
     * Initializes a {@code CSETEditingView} and its parent class.
     */
    private CSETEditingView(CSETHandlingPlugin plugin)
    {
        super("com.renlerex.csm.CSM.editing", plugin.getString("CSETEditingView.NAME"),
            1);
        // Set here, before the rest is built, so any getInstance() call made during construction
        // returns this object and does not create a second one.
        instance = this;

        tree = new CSETHandlingTree(plugin, 1);
        ViewPanel vp = new ViewPanel(this);
        setViewPanel(vp);

        // tree must already be assigned, because getTree() is read here.
        vp.setPanel(Ui.createScrollPane(getTree(), -1, false));
        setIcon(Icons.getIcon(plugin.getResources().getString(
            "CSETEditingView.SMALL_ICON")));

        // Buttons appear in the order they are added. The separator divides the CSET and save
        // actions from the tree move actions.
        DefaultViewToolBar toolBar = new DefaultViewToolBar(plugin.getString("CSETEditingView.NAME"));
        toolBar.add(plugin.getCreateNestedCSETAction());
        toolBar.add(plugin.getOpenCSETToWorkWithAction());
        toolBar.add(plugin.getCloseCSETToWorkWithAction());
        toolBar.add(plugin.getSaveAction());
        toolBar.add(plugin.getSaveAsAction());
        toolBar.addSeparator();
        toolBar.add(plugin.getMoveUpInTreeAction());
        toolBar.add(plugin.getMoveDownInTreeAction());

        setToolBar(toolBar);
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
