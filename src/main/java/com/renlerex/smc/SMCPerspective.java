/*
 * Builds the model checker's perspective. Its constructor gathers views from the singleton plugins
 * and sorts them by name. getToolBar assembles the bar above the views from two menu buttons, a
 * search field and the add-view, video, help and About buttons. The File menu reaches the ruleset
 * manager through ShowRulesetManagerAction, which switches the application's perspective and loads
 * that perspective's layouts the first time. Search text goes to the selection plugin's search
 * action, which this class also returns as its search interface.
 */
package com.renlerex.smc;

import com.renlerex.csm.CSMPerspective;
import com.renlerex.sae.util.BrowserLauncher;
import com.renlerex.saf.core.AbstractSafAction;
import com.renlerex.saf.core.Application;
import com.renlerex.saf.core.DefaultApplication;
import com.renlerex.saf.core.DefaultViewToolBar;
import com.renlerex.saf.core.IView;
import com.renlerex.saf.core.Perspective;
import com.renlerex.saf.core.PlugInInterface;
import com.renlerex.saf.core.SearchInterface;
import com.renlerex.saf.core.ui.SafPopupMenu;
import com.renlerex.saf.core.ui.SearchField;
import com.renlerex.saf.core.ui.Theme;
import com.renlerex.saf.plugins.about.AboutPlugin;
import com.renlerex.saf.plugins.checkingplugin.CheckingPlugin;
import com.renlerex.saf.plugins.classificationplugin.ClassificationPlugin;
import com.renlerex.saf.plugins.compartmentationplugin.CompartmentationPlugin;
import com.renlerex.saf.plugins.componentviewerplugin.ComponentViewerPlugin;
import com.renlerex.saf.plugins.dwgplugin.DwgPlugin;
import com.renlerex.saf.plugins.filteringplugin.FilteringPlugin;
import com.renlerex.saf.plugins.ifcplugin.IfcPlugin;
import com.renlerex.saf.plugins.itoplugin.ItoPlugin;
import com.renlerex.saf.plugins.java3dplugin.Java3dPlugin;
import com.renlerex.saf.plugins.modelhandling.ProductModelHandlingPlugin;
import com.renlerex.saf.plugins.pdfplugin.PdfPlugin;
import com.renlerex.saf.plugins.presentationplugin.PresentationPlugin;
import com.renlerex.saf.plugins.selectionplugin.SelectionPlugin;
import com.renlerex.saf.plugins.spacegroupingplugin.SpaceGroupingPlugin;
import com.renlerex.util.extensions.ExtensionInterface;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JOptionPane;

/**
 * The perspective of the model checker. Its views come from the plugins; its default layouts are
 * read from com/renlerex/smc/res/defaultLayout.xml.
 */
@ExtensionInterface
public final class SMCPerspective extends Perspective
{
    /**
     * Kept in a field, so every toolbar built by getToolBar holds this same search field.
     */
    private final SearchField searchField = new SearchField();

    public SMCPerspective()
    {
        // The display name comes from the SMC bundle under SMCPerspective.NAME; if that key is
        // missing, getString throws MissingResourceException and the perspective is not built.
        super("SMC", SMC.getResources().getString("SMCPerspective.NAME"), 0);
        // helpAction is an inherited field; getToolBar reads it back through getHelpAction to make
        // the help button.
        helpAction = new OpenHelpAction();

        // The views of the plugins, sorted by name. Plugins that return their views from
        // getViews(Perspective) add them when the application adds the plugins' views.
        CheckingPlugin checking = CheckingPlugin.getInstance();
        PresentationPlugin presentation = PresentationPlugin.getInstance();
        // The order of this array does not matter, because the sort below decides the final order,
        // so a new view can go anywhere in it.
        IView[] views = new IView[] {
            SelectionPlugin.getInstance().getModelView(),
            SelectionPlugin.getInstance().getSelectionView(),
            Java3dPlugin.getInstance().getThreeDView(),
            ComponentViewerPlugin.getInstance().getView(),
            FilteringPlugin.getInstance().getView(),
            checking.getCheckingView(),
            checking.getResultsView(),
            checking.getParametersView(),
            checking.getCheckedComponentsView(),
            checking.getResultSummaryView(),
            checking.getToolsView(),
            checking.getReportView(),
            ClassificationPlugin.getInstance().getView(),
            ItoPlugin.getInstance().getView(),
            presentation.getView(),
            presentation.getIssueListView(),
            presentation.getIssueDetailsView(),
            presentation.getIssueSorterView(),
            SpaceGroupingPlugin.getInstance().getView(),
            CompartmentationPlugin.getInstance().getView()
        };
        // Compares names with natural String ordering, which is case-sensitive; a view whose
        // getName returns null makes the comparator throw NullPointerException.
        Arrays.sort(views, Comparator.comparing(IView::getName));
        setViews(views);
    }

    @Override
    public void restoreDefaultLayouts()
    {
        // Reads the layout file from the classpath; getResourceAsStream returns null when the
        // resource is absent, and that null is what openLayout then gets.
        openLayout(SMCPerspective.class.getResourceAsStream("/com/renlerex/smc/res/defaultLayout.xml"));
    }

    @Override
    public SearchInterface getSearchInterface()
    {
        // The search field in the toolbar reaches this same action through this method on each
        // Enter.
        return SelectionPlugin.getInstance().getSearchToSelectionAction();
    }

    /**
     * The bar above the views: the File menu (the models, their import and update, and the way to
     * the ruleset manager) and the Settings menu of the plugins, a search field, whose text is
     * searched into the selection basket on Enter, and the buttons to add views, to show the
     * layout's videos, to open the help and to open the About menu.
     */
    @Override
    public DefaultViewToolBar getToolBar()
    {
        // A new toolbar is built on each call, while the search field placed in it is the shared
        // field.
        DefaultViewToolBar toolBar = new DefaultViewToolBar("Searchbar");
        toolBar.setOpaque(false);
        toolBar.setThemeSupport(true);
        // The theme's view padding is used on all four sides.
        toolBar.setBorder(BorderFactory.createEmptyBorder(Theme.getViewPadding(),
            Theme.getViewPadding(), Theme.getViewPadding(), Theme.getViewPadding()));
        // Each null in the File list becomes a separator, which makes four groups: creating and
        // opening models, imports and the IFC update, saving, closing and deleting, then the
        // ruleset manager.
        ProductModelHandlingPlugin models = ProductModelHandlingPlugin.getInstance();
        // Added as components, so the toolbar keeps the buttons' texts.
        toolBar.add((Component) createMenuButton("SMCPerspective.File", Arrays.asList(models.getNewAction(),
            models.getMultiModelOpenAction(), models.getMultiModelAddAction(), null,
            IfcPlugin.getInstance().getImportIFCAction(), PdfPlugin.getInstance().getImportPdfAction(),
            DwgPlugin.getInstance().getImportDwgAction(), IfcPlugin.getInstance().getIfcUpdateAction(), null,
            models.getSaveAction(), models.getSaveAsAction(), models.getSaveAllAction(),
            models.getRevertAction(), models.getCloseAction(), models.getCloseAllAction(),
            models.getDeleteAction(), models.getSetModelSecurityAction(), null,
            new ShowRulesetManagerAction())));
        // Collects the settings actions of all plugins the application holds, in plugin order; a
        // plugin returning null adds nothing.
        List<Action> settings = new ArrayList<>();
        for (PlugInInterface plugin : Application.getApplication().getPlugIns())
        {
            if (plugin.getShowSettingsActions() != null)
            {
                // getShowSettingsActions is called twice per plugin, once for the null test and
                // once here; a null inside the returned array would become a separator in the
                // menu.
                settings.addAll(Arrays.asList(plugin.getShowSettingsActions()));
            }
        }
        toolBar.add((Component) createMenuButton("SMCPerspective.Settings", settings));
        String placeholder = SMC.getResources().getString("SMCPerspective.Search");
        searchField.setPlaceholder(placeholder);
        // The width is fixed at 200 pixels and the height stays the one the field computes for
        // itself.
        searchField.setPreferredSize(new Dimension(200, searchField.getPreferredSize().height));
        // getSearchInterface is looked up on each Enter rather than once, and the field's current
        // text is passed with false as the second argument.
        searchField.addActionListener(e -> getSearchInterface().search(searchField.getText(), false));
        toolBar.add(searchField);
        // The buttons after the search field appear in the order they are added: add view, video,
        // help, About.
        toolBar.add((Component) getAddViewButton());
        toolBar.add(getVideoButton());
        // The help button shows the help action's NAME value, and the action itself is the click
        // listener, because a Swing Action is an ActionListener.
        toolBar.add((Component) createButton((String) getHelpAction().getValue(Action.NAME), getHelpAction()));
        toolBar.add((Component) createMenuButton("SMCPerspective.About", AboutPlugin.getInstance().getActions()));
        return toolBar;
    }

    /**
     * A button that opens the menu of the actions, a null standing for a separator; actions whose
     * modules the session lacks stay out of the menu.
     */
    private JButton createMenuButton(String nameKey, List<? extends Action> actions)
    {
        // Each menu button gets its own popup, and the button's listener keeps a reference to it.
        final SafPopupMenu menu = new SafPopupMenu();
        for (Action action : actions)
        {
            if (action == null)
            {
                menu.addSeparator();
            }
            else
            {
                menu.add(action);
            }
        }
        // The popup opens below the button at x 0 and y equal to the button's height; for a
        // 24-pixel-high button that is (0, 24) relative to the button.
        return createButton(SMC.getResources().getString(nameKey), e -> {
            Component button = (Component) e.getSource();
            menu.show(button, 0, button.getHeight());
        });
    }

    private JButton createButton(String text, ActionListener listener)
    {
        // Styled as flat text with no fill, no border and no focus, in the theme's view font and
        // unselected layout colour.
        final JButton button = new JButton(text);
        button.setOpaque(false);
        button.setContentAreaFilled(false);
        button.setBorderPainted(false);
        button.setFocusable(false);
        button.setFont(Theme.VIEW_FONT);
        button.setForeground(Theme.UNSELECTED_LAYOUT_COLOR);
        button.addActionListener(listener);
        return button;
    }

    /**
     * Opens the online help of the checker.
     */
    private static final class OpenHelpAction extends AbstractSafAction
    {
        private static final long serialVersionUID = 1L;

        private OpenHelpAction()
        {
            // The name and other texts come from the SMC bundle under the
            // SMCPerspective.OpenHelpAction key.
            super("SMCPerspective.OpenHelpAction", SMC.getResources(), 0);
            setEnabled(true);
        }

        @Override
        public void performAction(ActionEvent e)
        {
            try
            {
                // The help URL is taken from the running application with a null argument and
                // handed to the browser launcher.
                BrowserLauncher.openURL(Application.getApplication().getHelpUrl(null));
            }
            catch (IOException | UnsupportedOperationException ex)
            {
                // An IOException and an UnsupportedOperationException are handled alike: the stack
                // trace is printed, then an error dialog with no parent window shows the
                // exception, titled with this action's name.
                ex.printStackTrace();
                JOptionPane.showMessageDialog(null, ex.toString(), (String) getValue(Action.NAME),
                    JOptionPane.ERROR_MESSAGE);
            }
        }
    }

    /**
     * Shows the ruleset manager's perspective, whose File label brings the user back. The
     * perspective needs the checker's module, and so does this action.
     */
    public static final class ShowRulesetManagerAction extends AbstractSafAction
    {
        private static final long serialVersionUID = 1L;

        public ShowRulesetManagerAction()
        {
            super("SMCPerspective.ShowRulesetManagerAction", SMC.getResources(), 1);
            setEnabled(true);
        }

        @Override
        public void performAction(ActionEvent e)
        {
            // The application is cast to DefaultApplication to set the perspective, so any other
            // Application type makes this throw ClassCastException; the perspective comes from the
            // same getInstance call that SMC uses for its perspective list.
            Perspective rulesetManager = CSMPerspective.getInstance();
            ((DefaultApplication) Application.getApplication()).setPerspective(rulesetManager);
            // The perspective is switched first, and its layouts are loaded only when
            // isLayoutsLoaded reports they are not, so later switches do not load them again.
            if (!rulesetManager.isLayoutsLoaded())
            {
                rulesetManager.loadLayouts();
            }
        }
    }
}
