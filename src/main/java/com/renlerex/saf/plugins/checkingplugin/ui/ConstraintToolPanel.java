/*
 * Shows the tools panel of a selected constraint inside a scroll pane, choosing among an empty
 * card, a ruleset-disabled message and the tools card. set places the constraint's tools panel and
 * toolbar into the view when the constraint has tools, a target model, a result other than BLOCKED
 * and in-sync results, and otherwise clears both. updateCard then picks the card only from the
 * checked state and whether results are in sync.
 */
package com.renlerex.saf.plugins.checkingplugin.ui;

import com.renlerex.sae.greenox.Constraint;
import com.renlerex.sae.greenox.ConstraintControlInterface;
import com.renlerex.sae.greenox.ConstraintModel;
import com.renlerex.sae.greenox.ConstraintResultsEnumeration;
import com.renlerex.sae.greenox.ConstraintToolsPanel;
import com.renlerex.saf.core.IView;
import com.renlerex.saf.core.ViewPanel;
import com.renlerex.saf.plugins.checkingplugin.CheckingPlugin;
import com.renlerex.saf.plugins.checkingplugin.ConstraintToolsView;
import com.renlerex.util.extensions.ExtensionInterface;

import javax.swing.BorderFactory;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;

/**
 * The {@code ConstraintToolPanel} implements the view of the tools tab. If the
 * selected constraint has a {@link com.renlerex.sae.greenox.ConstraintToolsPanel} available, it is
 * used as the view contents. If not, the view contents are cleared.
 */
@ExtensionInterface
public class ConstraintToolPanel
    extends ViewPanel
{

    private static final long serialVersionUID = 1L;

    /**
     * Holds the current constraint's tools panel as its view and is shown on the TOOLS card.
     */
    private final JScrollPane scrollSettingPanel = new JScrollPane();

    public ConstraintToolPanel(IView view)
    {
        super(view);
        scrollSettingPanel.setBorder(null);
        scrollSettingPanel.setOpaque(false);
        scrollSettingPanel.getVerticalScrollBar().setUnitIncrement(10);

        // Card names used by updateCard.
        addCard(this.getEmptyPanel(), "NO_MODEL");
        addCard(createMessagePanel(), "EMPTY_CARD_WITH_TEXT");
        addCard(scrollSettingPanel, "TOOLS");
    }

    private JScrollPane createMessagePanel()
    {
        String message = CheckingPlugin.getInstance().getString("ConstraintToolPanel.RulesetDisabledMessage");
        JTextPane label = new JTextPane();

        label.setEditable(false);
        label.setBackground(getBackground());
        label.setText(message);
        JScrollPane scrollPane = new JScrollPane(label);
        scrollPane.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        scrollPane.setOpaque(false);
        return scrollPane;
    }

    public void set(ConstraintControlInterface constraintBase)
    {
        boolean clearTools = true;

        if (constraintBase instanceof Constraint) {
            Constraint constraint = (Constraint) constraintBase;
            // All four conditions must hold for tools to be shown; failing any leaves clearTools
            // true.
            if (constraint.hasToolsPanel() && constraint.getTargetModel() != null &&
                constraint.getResult() != ConstraintResultsEnumeration.BLOCKED &&
                CheckingPlugin.getInstance().isResultsInSync()) {

                ConstraintToolsPanel tools = constraint.getToolsPanel();
                scrollSettingPanel.getViewport().add(tools);
                tools.revalidate();
                ((ConstraintToolsView) getView()).setToolBar(tools.getToolBar());
                clearTools = false;
            }
        }
        if (clearTools) {
            // Clearing also removes the view's toolbar, so no stale tool actions remain.
            scrollSettingPanel.getViewport().removeAll();
            ((ConstraintToolsView) getView()).setToolBar(null);
        }
        revalidate();
        repaint();
        // A ConstraintModel is passed as null and always ends on the NO_MODEL card.
        updateCard(constraintBase instanceof ConstraintModel ? null : (Constraint) constraintBase);
    }

    /**
     * Unchecked or null gives NO_MODEL; checked and in sync gives TOOLS even when set cleared the
     * viewport, leaving an empty scroll pane; checked but out of sync gives the message card.
     */
    private void updateCard(Constraint constraint)
    {
        String constraintNotAssignedCard = "NO_MODEL";
        boolean hasTools = constraint != null && constraint.isChecked();
        boolean resultsInSync = CheckingPlugin.getInstance().isResultsInSync();
        String cardName;
        if (!hasTools) {
            cardName = constraintNotAssignedCard;
        } else if (resultsInSync) {
            cardName = "TOOLS";
        } else {
            cardName = "EMPTY_CARD_WITH_TEXT";
        }
        showCard(cardName);
    }
}
