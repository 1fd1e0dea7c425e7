/*
 * Starts a slide show: the 3D view is brought up first, then the panel selects its current slide,
 * or the first slide by Slide.SLIDE_COMPATOR when none is current. The action is enabled only
 * while at least one presentation exists.
 */
package com.renlerex.saf.plugins.presentationplugin.actions;

import com.renlerex.sae.greenox.Problem;
import com.renlerex.saf.core.AbstractPluginAction;
import com.renlerex.saf.core.Application;
import com.renlerex.saf.core.PluginStateChangedEvent;
import com.renlerex.saf.plugins.java3dplugin.Java3dPlugin;
import com.renlerex.saf.plugins.java3dplugin.views.ThreeDView;
import com.renlerex.saf.plugins.presentationplugin.Presentation;
import com.renlerex.saf.plugins.presentationplugin.PresentationPlugin;
import com.renlerex.saf.plugins.presentationplugin.PresentationUtils;
import com.renlerex.saf.plugins.presentationplugin.Slide;
import com.renlerex.saf.plugins.presentationplugin.ui.PresentationPluginPanel;
import com.renlerex.util.extensions.ExtensionInterface;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.util.Collections;

@ExtensionInterface
public final class SlideShowAction
    extends AbstractPluginAction<PresentationPlugin>
{
    private static final long serialVersionUID = 1L;

    public SlideShowAction(PresentationPlugin plugin)
    {
        super(plugin, "SlideShowAction", KeyEvent.VK_UNDEFINED);
    }

    @Override
    public void performAction(ActionEvent e)
    {
        PresentationPluginPanel panel = PresentationPlugin.getInstance().getPanel();
        ThreeDView threeDView = Java3dPlugin.getInstance().getThreeDView();
        // The 3D view is shown before a slide is chosen, so it appears even when no slide ends up
        // selected.
        Application.getApplication().getPerspective().showView(threeDView, true, true);
        Problem selectedSlide = panel.getCurrentSlide();
        if (selectedSlide == null) {
            // Fallback uses the first slide in the presentation's slide order.
            Presentation pres = panel.getCurrentPresentation();
            // The emptiness check is needed because Collections.min throws NoSuchElementException
            // on an empty collection.
            if (pres != null && !pres.getSlides().isEmpty()) {
                selectedSlide = Collections.min(pres.getSlides(), Slide.SLIDE_COMPATOR);
            }
        }
        // With no current presentation, or one without slides, the view is shown but nothing is
        // selected.
        if (selectedSlide != null) {
            panel.setSelectedSlide(selectedSlide, true);
        }
    }

    @Override
    public void reactToPluginEvent(PluginStateChangedEvent event)
    {
        setEnabled(PresentationUtils.getAllPresentations().length > 0);
    }
}
