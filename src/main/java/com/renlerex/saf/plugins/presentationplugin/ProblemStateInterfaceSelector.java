package com.renlerex.saf.plugins.presentationplugin;

import com.renlerex.sae.greenox.ProblemStateInterface;
import com.renlerex.util.extensions.ExtensionInterface;

/**
 * A view that has a selection of issues (problems or slides). The issue details view shows the
 * selection of the visible selector with the lowest priority value.
 */
@ExtensionInterface
public interface ProblemStateInterfaceSelector
{
    /**
     * The selected issues, or null when nothing is selected.
     */
    ProblemStateInterface[] getSelectedPsis();

    int getPriority();
}
