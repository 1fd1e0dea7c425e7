package com.renlerex.saf.core;

import com.renlerex.util.extensions.ExtensionInterface;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Component;

import javax.swing.JPanel;

/**
 * The panel of a view. Its content is laid out with a {@link BorderLayout}: either components
 * added directly, a single panel set with {@link #setPanel(Component)}, or cards, of which one at
 * a time is shown in the centre.
 */
@ExtensionInterface
public class ViewPanel
    extends JPanel
{
    private static final long serialVersionUID = 1L;

    private final transient IView view;

    private Component panel = null;

    private JPanel emptyPanel = null;

    private JPanel cardPanel = null;

    private CardLayout cardLayout = null;

    public ViewPanel(IView view)
    {
        super(new BorderLayout());
        this.view = view;
    }

    /**
     * The view this panel belongs to.
     */
    public IView getView()
    {
        return view;
    }

    /**
     * Replaces the content of the panel with the given component.
     */
    public void setPanel(Component panel)
    {
        removeAll();
        cardPanel = null;
        cardLayout = null;
        this.panel = panel;
        add(panel, BorderLayout.CENTER);
        revalidate();
        repaint();
    }

    /**
     * The component set with {@link #setPanel(Component)}, or null.
     */
    public Component getPanel()
    {
        return panel;
    }

    /**
     * The panel to show as a card when the view has nothing to show; built once with
     * {@link #createEmptyPanel()}.
     */
    public JPanel getEmptyPanel()
    {
        if (emptyPanel == null)
        {
            emptyPanel = createEmptyPanel();
        }
        return emptyPanel;
    }

    /**
     * Builds the panel shown when the view has nothing to show: an empty panel by default.
     */
    protected JPanel createEmptyPanel()
    {
        JPanel empty = new JPanel();
        empty.setOpaque(false);
        return empty;
    }

    /**
     * Adds a card. The first card added is shown until {@link #showCard(String)} is called.
     */
    public void addCard(Component card, String name)
    {
        if (cardPanel == null)
        {
            cardLayout = new CardLayout();
            cardPanel = new JPanel(cardLayout);
            cardPanel.setOpaque(false);
            add(cardPanel, BorderLayout.CENTER);
        }
        cardPanel.add(card, name);
    }

    /**
     * Shows the card added under the given name.
     */
    public void showCard(String name)
    {
        if (cardLayout != null)
        {
            cardLayout.show(cardPanel, name);
        }
    }
}
