package com.renlerex.smc;

import com.renlerex.saf.core.DefaultViewToolBar;
import com.renlerex.saf.core.Perspective;
import com.renlerex.saf.core.SearchInterface;
import com.renlerex.saf.core.ui.SearchField;
import com.renlerex.saf.core.ui.Theme;
import com.renlerex.saf.plugins.selectionplugin.SelectionPlugin;
import com.renlerex.util.extensions.ExtensionInterface;

import java.awt.Component;
import java.awt.Dimension;

import javax.swing.BorderFactory;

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
     * on Enter, and the buttons to add views and to show the layout's videos.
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
        return toolBar;
    }
}
