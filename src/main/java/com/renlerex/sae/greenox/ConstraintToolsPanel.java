package com.renlerex.sae.greenox;

import com.renlerex.util.extensions.ExtensionInterface;

import javax.swing.JPanel;
import javax.swing.JToolBar;

/**
 * Constraint specific tools panel.
 */
@ExtensionInterface
public class ConstraintToolsPanel extends JPanel
{
    /** Serial version UID for serialization. */
    private static final long serialVersionUID = 1L;


    /**
     * Returns the tool bar of this panel.
     *
     * @return the tool bar, or <code>null</code> by default.
     */
    public JToolBar getToolBar()
    {
        // The default is no tool bar. Callers must accept null, and subclasses override this
        // method to supply one.
        return null;
    }
}
