package com.renlerex.smc;

import com.renlerex.saf.core.DefaultViewToolBar;
import com.renlerex.saf.core.IView;
import com.renlerex.saf.core.Perspective;
import com.renlerex.saf.core.SearchInterface;
import com.renlerex.saf.core.ui.SafPopupMenu;
import com.renlerex.saf.core.ui.SearchField;
import com.renlerex.saf.core.ui.Theme;
import com.renlerex.saf.plugins.about.AboutPlugin;
import com.renlerex.saf.plugins.checkingplugin.CheckingPlugin;
import com.renlerex.saf.plugins.classificationplugin.ClassificationPlugin;
import com.renlerex.saf.plugins.compartmentationplugin.CompartmentationPlugin;
import com.renlerex.saf.plugins.componentviewerplugin.ComponentViewerPlugin;
import com.renlerex.saf.plugins.filteringplugin.FilteringPlugin;
import com.renlerex.saf.plugins.itoplugin.ItoPlugin;
import com.renlerex.saf.plugins.java3dplugin.Java3dPlugin;
import com.renlerex.saf.plugins.presentationplugin.PresentationPlugin;
import com.renlerex.saf.plugins.selectionplugin.SelectionPlugin;
import com.renlerex.saf.plugins.spacegroupingplugin.SpaceGroupingPlugin;
import com.renlerex.util.extensions.ExtensionInterface;

import java.awt.Component;
import java.awt.Dimension;
import java.util.Arrays;
import java.util.Comparator;

import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.JButton;

/**
 * The perspective of the model checker. Its views come from the plugins; its default layouts are
 * read from com/renlerex/smc/res/defaultLayout.xml.
 */
@ExtensionInterface
public final class SMCPerspective extends Perspective
{
    private final SearchField searchField = new SearchField();

    public SMCPerspective()
    {
        super("SMC", SMC.getResources().getString("SMCPerspective.NAME"), 0);

        // The views of the plugins, sorted by name. Plugins that return their views from
        // getViews(Perspective) add them when the application adds the plugins' views.
        CheckingPlugin checking = CheckingPlugin.getInstance();
        PresentationPlugin presentation = PresentationPlugin.getInstance();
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
        Arrays.sort(views, Comparator.comparing(IView::getName));
        setViews(views);
    }

    @Override
    public void restoreDefaultLayouts()
    {
        openLayout(SMCPerspective.class.getResourceAsStream("/com/renlerex/smc/res/defaultLayout.xml"));
    }

    @Override
    public SearchInterface getSearchInterface()
    {
        return SelectionPlugin.getInstance().getSearchToSelectionAction();
    }

    /**
     * The bar above the views: a search field, whose text is searched into the selection basket
     * on Enter, and the buttons to add views, to show the layout's videos and to open the About
     * menu.
     */
    @Override
    public DefaultViewToolBar getToolBar()
    {
        DefaultViewToolBar toolBar = new DefaultViewToolBar("Searchbar");
        toolBar.setOpaque(false);
        toolBar.setThemeSupport(true);
        toolBar.setBorder(BorderFactory.createEmptyBorder(Theme.getViewPadding(),
            Theme.getViewPadding(), Theme.getViewPadding(), Theme.getViewPadding()));
        String placeholder = SMC.getResources().getString("SMCPerspective.Search");
        searchField.setPlaceholder(placeholder);
        searchField.setPreferredSize(new Dimension(200, searchField.getPreferredSize().height));
        searchField.addActionListener(e -> getSearchInterface().search(searchField.getText(), false));
        toolBar.add(searchField);
        toolBar.add((Component) getAddViewButton());
        toolBar.add(getVideoButton());
        toolBar.add(createAboutButton());
        return toolBar;
    }

    /**
     * A button that opens the menu of the About actions: licence, borrowing, terms and updates.
     */
    private JButton createAboutButton()
    {
        final SafPopupMenu menu = new SafPopupMenu();
        for (Action action : AboutPlugin.getInstance().getActions())
        {
            menu.add(action);
        }
        final JButton button = new JButton(SMC.getResources().getString("SMCPerspective.About"));
        button.setOpaque(false);
        button.setContentAreaFilled(false);
        button.setFocusable(false);
        button.setFont(Theme.VIEW_FONT);
        button.setForeground(Theme.UNSELECTED_LAYOUT_COLOR);
        button.addActionListener(e -> menu.show(button, 0, button.getHeight()));
        return button;
    }
}
