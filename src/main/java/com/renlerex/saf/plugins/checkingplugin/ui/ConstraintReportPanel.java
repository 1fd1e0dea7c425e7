/*
 * Shows the calculated report of a selected constraint as one tab per report table, chosen among
 * three cards: no model, a ruleset-disabled message and the report itself. set rebuilds the tabs
 * and the view's toolbar from the constraint's calculated report parameters, then updateCard picks
 * the card from the checked state, whether results are in sync and how many report parameters
 * exist. Each table gets header-based column widths and switches auto-resize off whenever it is
 * wider than the tab area, which is re-evaluated on every resize. Index-based accessors expose the
 * tab names and table models.
 */
package com.renlerex.saf.plugins.checkingplugin.ui;

import com.renlerex.sae.greenox.Constraint;
import com.renlerex.sae.greenox.ConstraintControlInterface;
import com.renlerex.sae.greenox.ConstraintModel;
import com.renlerex.sae.greenox.ConstraintParameter;
import com.renlerex.sae.greenox.ConstraintResultsEnumeration;
import com.renlerex.sae.greenox.DefaultTableParameterModel;
import com.renlerex.sae.greenox.TableParameter;
import com.renlerex.sae.greenox.TableParameterSettingPanel;
import com.renlerex.sae.ui.Ui;
import com.renlerex.saf.core.IView;
import com.renlerex.saf.core.ViewPanel;
import com.renlerex.saf.plugins.checkingplugin.CheckingPlugin;
import com.renlerex.saf.plugins.checkingplugin.ConstraintReportView;
import com.renlerex.util.extensions.ExtensionInterface;

import java.awt.Component;
import java.awt.FontMetrics;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

import javax.swing.BorderFactory;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextPane;
import javax.swing.SwingUtilities;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableModel;

@ExtensionInterface
public final class ConstraintReportPanel
    extends ViewPanel
{

    private static final long serialVersionUID = 7841571945776511772L;

    /**
     * Tabs are placed at the bottom; each tab holds one report table in a scroll pane.
     */
    private final JTabbedPane tabbedPane = new JTabbedPane(JTabbedPane.BOTTOM);

    public ConstraintReportPanel(IView view)
    {
        super(view);
        // On resize, only the table in the selected tab is adjusted; other tabs are adjusted by
        // addReportTables when they are built.
        addComponentListener(new ComponentAdapter() {
            @Override
            public void componentResized(ComponentEvent event)
            {
                Component selectedComponent = tabbedPane.getSelectedComponent();
                if (selectedComponent instanceof JScrollPane) {
                    JScrollPane scrollPane = (JScrollPane) selectedComponent;
                    Component component = scrollPane.getViewport().getView();
                    if (component instanceof JTable) {
                        JTable table = (JTable) component;
                        updateAutoResizeMode(table);
                    }
                }
            }
        });

        // Card names used by updateCard: the plain empty panel, the ruleset-disabled message and
        // the tabbed report.
        addCard(this.getEmptyPanel(), "NO_MODEL");
        addCard(createMessagePanel(), "EMPTY_CARD_WITH_TEXT");
        addCard(tabbedPane, "REPORT");
    }

    private JScrollPane createMessagePanel()
    {
        String message = CheckingPlugin.getInstance().getString("ConstraintReportPanel.RulesetDisabledMessage");
        JTextPane label = new JTextPane();

        label.setEditable(false);
        // Matching the panel background makes the read-only text pane look like a label.
        label.setBackground(getBackground());
        label.setText(message);
        JScrollPane scrollPane = new JScrollPane(label);
        scrollPane.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        scrollPane.setOpaque(false);
        return scrollPane;
    }

    /**
     * Chooses horizontal scrolling or column fitting, e.g. a 300-pixel tab area with a 450-pixel
     * preferred table width gives AUTO_RESIZE_OFF, and 500 pixels gives
     * AUTO_RESIZE_SUBSEQUENT_COLUMNS.
     */
    private void updateAutoResizeMode(JTable table)
    {
        int resizeMode;
        if (tabbedPane.getWidth() < table.getPreferredSize().getWidth()) {
            resizeMode = JTable.AUTO_RESIZE_OFF;
        } else {
            resizeMode = JTable.AUTO_RESIZE_SUBSEQUENT_COLUMNS;
        }
        // The mode is only set when it differs, so a resize with an unchanged outcome does not
        // reconfigure the table.
        if (resizeMode != table.getAutoResizeMode()) {
            table.setAutoResizeMode(resizeMode);
        }
    }

    /**
     * Sets the data to show in the panel.
     */
    public void set(ConstraintControlInterface constraintBase)
    {
        // The report stays cleared unless the constraint has a target model, is not BLOCKED,
        // results are in sync and there is at least one report parameter.
        boolean clearReport = true;
        ConstraintReportView reportView = (ConstraintReportView) getView();
        if (constraintBase instanceof Constraint) {
            final Constraint constraint = (Constraint) constraintBase;
            if (constraint.getTargetModel() != null &&
                constraint.getResult() != ConstraintResultsEnumeration.BLOCKED &&
                CheckingPlugin.getInstance().isResultsInSync()) {
                ConstraintParameter[] parameters = constraint.getCalculatedReportParameters();

                if (parameters != null && parameters.length > 0) {
                    tabbedPane.removeAll();
                    clearReport = false;
                    addReportTables(parameters);
                    // The view's toolbar is shown only while report tabs exist and is removed in
                    // the clearing branch.
                    reportView.setToolBar(reportView.getReportToolBar());
                }
            }
        }

        if (clearReport) {
            tabbedPane.removeAll();
            reportView.setToolBar(null);
        }
        // This view needs to be revalidated as a whole, not just the current card,
        // because the tabbedPane might have become empty
        revalidate();
        repaint();
        // A ConstraintModel has no report of its own, so it is passed as null and ends on the
        // NO_MODEL card.
        updateCard(constraintBase instanceof ConstraintModel ? null : (Constraint) constraintBase);
    }

    /**
     * Checked and in sync with report parameters gives REPORT; checked but out of sync gives the
     * message card; otherwise, including checked and in sync with no parameters, NO_MODEL.
     */
    private void updateCard(Constraint constraint)
    {
        String cardName = "NO_MODEL";
        if (constraint != null && constraint.isChecked()) {
            boolean resultsInSync = CheckingPlugin.getInstance().isResultsInSync();
            if (resultsInSync && constraint.getCalculatedReportParameters().length > 0) {
                cardName = "REPORT";
            } else if (!resultsInSync) {
                cardName = "EMPTY_CARD_WITH_TEXT";
            }
        }
        showCard(cardName);
    }

    /**
     * Throws IllegalStateException on the first parameter that is not a TableParameter; tabs added
     * before it remain in the pane.
     */
    private void addReportTables(ConstraintParameter[] parameters)
    {
        for (int i = 0; i < parameters.length; i++) {
            if (!(parameters[i] instanceof TableParameter)) {
                throw new IllegalStateException("Only table parameters are supported in the reports currently");
            }

            TableParameter tableParameter = (TableParameter) parameters[i];
            TableParameterSettingPanel settingsPanel = (TableParameterSettingPanel) tableParameter
                .getSettingParameterPanel();
            JTable table = settingsPanel.getTable();
            DefaultTableParameterModel model = (DefaultTableParameterModel) table.getModel();
            // Report tables are read-only even though they come from the parameter's settings
            // panel.
            model.setEditable(false);
            FontMetrics fontMetrics = table.getTableHeader().getFontMetrics(table.getFont());
            TableColumnModel columnModel = table.getColumnModel();
            for (int j = 0; j < columnModel.getColumnCount(); j++) {
                String columnName = table.getColumnName(j);
                // Each column's preferred width is its header text width plus 20 pixels, e.g. a
                // 28-pixel header gives 48.
                int preferredWidth = 20 + SwingUtilities.computeStringWidth(fontMetrics, columnName);
                TableColumn column = columnModel.getColumn(j);
                column.setPreferredWidth(preferredWidth);
            }
            // Sets the initial auto-resize mode, because the resize listener only reacts to later
            // size changes.
            updateAutoResizeMode(table);
            tabbedPane.addTab(tableParameter.getName(), Ui.createScrollPane(table, -1, false));
        }
    }

    public int getTabCount()
    {
        return tabbedPane.getTabCount();
    }

    public String getTabName(int index)
    {
        return tabbedPane.getTitleAt(index);
    }

    /**
     * Expects the tab to hold a scroll pane whose viewport's first child is the table, as
     * addReportTables adds them.
     */
    public TableModel getTableModel(int index)
    {
        JScrollPane component = (JScrollPane) tabbedPane.getComponentAt(index);
        JTable table = (JTable) component.getViewport().getComponent(0);
        return table.getModel();
    }

}
