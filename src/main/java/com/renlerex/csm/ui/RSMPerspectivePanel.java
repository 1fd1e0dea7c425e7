/*
 * Lays out a perspective panel with an extra FileLayout label in the first column ahead of the
 * usual button, toolbar, main, search and status areas. addPanels places the label at column 0,
 * row 0 with no weight, then moves the button row to column 1 and gives the standard areas a width
 * of three columns before adding them. The label acts as a clickable link: hovering brightens it,
 * and a press followed by a release on it switches the application to its first perspective and
 * loads this panel's perspective layouts if they are not loaded yet.
 */
package com.renlerex.csm.ui;

import com.renlerex.csm.CSM;
import com.renlerex.csm.CSMPerspective;
import com.renlerex.saf.core.Application;
import com.renlerex.saf.core.DefaultApplication;
import com.renlerex.saf.core.PerspectiveStatus;
import com.renlerex.saf.core.ui.Colors;
import com.renlerex.saf.core.ui.PerspectivePanel;
import com.renlerex.saf.core.ui.Theme;
import com.renlerex.util.extensions.ExtensionInterface;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.BorderFactory;
import javax.swing.JLabel;

@ExtensionInterface
public final class RSMPerspectivePanel extends PerspectivePanel
{

    private static final long serialVersionUID = 1L;

    public RSMPerspectivePanel(CSMPerspective perspective)
    {
        super(perspective);
    }

    protected void addPanels()
    {
        FileLayout fileLayout = new FileLayout();
        GridBagConstraints layoutsGbc = new GridBagConstraints();
        // Zero weights keep the label at its preferred size, leaving extra space to the other
        // areas.
        layoutsGbc.weightx = 0.0D;
        layoutsGbc.weighty = 0.0D;
        layoutsGbc.gridx = 0;
        layoutsGbc.gridy = 0;
        layoutsGbc.fill = GridBagConstraints.BOTH;
        add(fileLayout, layoutsGbc);

        // The label holds column 0, so the button row starts at column 1, and the other areas are
        // widened to three columns.
        buttonsGbc.gridx = 1;
        buttonsGbc.gridwidth = 3;
        toolbarGbc.gridwidth = 3;
        mainGbc.gridwidth = 3;
        searchGbc.gridwidth = 3;
        statusGbc.gridwidth = 3;

        add(getButtonPanel(), buttonsGbc);
        add(getToolbarPanel(), toolbarGbc);
        add(getMainPanel(), mainGbc);
        // The search panel is added only when the perspective has a search interface, and the
        // status panel only when it is visible and the application has a status.
        if (perspective.getSearchInterface() != null) {
            add(getSearchPanel(), searchGbc);
        }
        if (perspective.isStatusVisible()) {
            PerspectiveStatus status = Application.getApplication().getStatus();
            if (status != null) {
                add(status.getPanel(), statusGbc);
            }
        }
    }

    private final class FileLayout extends JLabel
    {
        private static final long serialVersionUID = 1L;

        public FileLayout()
        {
            // The resource text is shown in upper case, and the left border of twice the view
            // padding indents it.
            super(CSM.getResources().getString("FileLayout.NAME").toUpperCase());
            setOpaque(true);
            setBackground(Colors.blueDarker);
            setForeground(Colors.blueLighter);
            setFont(Theme.LAYOUT_FONT);
            setBorder(BorderFactory.createEmptyBorder(0, Theme.getViewPadding() * 2, 0, 0));
            addMouseListener(new MouseAdapter()
            {
                private Component pressedComponent = null;

                @Override
                public void mouseEntered(MouseEvent e)
                {
                    // Hover uses a brighter version of the unselected layout colour, and leaving
                    // restores the plain colour.
                    setForeground(Theme.UNSELECTED_LAYOUT_COLOR.brighter());
                    repaint();
                }

                @Override
                public void mouseExited(MouseEvent e)
                {
                    setForeground(Theme.UNSELECTED_LAYOUT_COLOR);
                    repaint();
                }

                @Override
                public void mousePressed(MouseEvent e)
                {
                    pressedComponent = e.getComponent();
                }

                @Override
                public void mouseReleased(MouseEvent e)
                {
                    // Acts only when a press was recorded on the same component; clearing the
                    // stored component means the next release needs a new press.
                    if ((pressedComponent != null) && (pressedComponent == e.getComponent())) {
                        pressedComponent = null;
                        Application application = Application.getApplication();
                        ((DefaultApplication)application).setPerspective(application.getPerspectives()[0]);
                        // Layouts are loaded only when the perspective reports they are not loaded
                        // yet.
                        if (!perspective.isLayoutsLoaded()) {
                            perspective.loadLayouts();
                        }
                    }
                    // The colour is reset on every release, whether or not the click took effect.
                    setForeground(Theme.UNSELECTED_LAYOUT_COLOR);
                }
            });
        }

    }
}
