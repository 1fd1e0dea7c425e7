/*
 * Swing action that brings one view into the application's perspective panel, with its label,
 * tooltip and optional icon filled in once by the constructor from localized patterns that take
 * the view's name. A later change to the view's name or icon does not update the action, and a
 * disabled view is ignored when the action fires.
 */
package com.renlerex.saf.core.ui;

import com.renlerex.saf.core.Application;
import com.renlerex.saf.core.IView;
import com.renlerex.util.extensions.ExtensionInterface;

import java.awt.event.ActionEvent;
import java.text.MessageFormat;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Icon;

/**
 * Action to show a selected main view.
 */
@ExtensionInterface
public class ShowViewAction extends AbstractAction {

    private static final long serialVersionUID = 1L;

    private final IView view;

    public ShowViewAction(IView view)
    {
        this.view = view;

        String name = Application.getResources().getString("ShowViewAction.NAME");
        name = MessageFormat.format(name, view.getName());

        String shortDescription = Application.getResources()
                .getString("ShowViewAction.SHORT_DESCRIPTION");
        shortDescription = MessageFormat.format(shortDescription, view.getName());
        // The formatted name is stored upper-cased as the action label, while the tooltip keeps
        // its original case.
        this.putValue(Action.NAME, (name != null) ? name.toUpperCase() : name);
        this.putValue(Action.SHORT_DESCRIPTION, shortDescription);
        Icon img = view.getIcon();
        if (img != null) {
            this.putValue(Action.SMALL_ICON, img);
        }
    }

    @Override
    public void actionPerformed(ActionEvent e)
    {
        if (view.isEnabled()) {

            PerspectivePanel panel = Application.getApplication().getPerspective().getPerspectivePanel();
            // The second argument is the negation of isUndockable(). If the panel is still empty
            // after this call, the call is repeated with true.
            panel.showView(view, !view.isUndockable(), false);
            
            if (panel.isEmpty()) {
                panel.showView(view, true, false);
            }
        }
    }
}
