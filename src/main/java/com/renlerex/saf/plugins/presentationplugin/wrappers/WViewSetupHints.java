/*
 * Keeps three visibility flags for spaces, space boundaries and openings, with plain getters and
 * setters that do no checks.
 */
package com.renlerex.saf.plugins.presentationplugin.wrappers;

import com.renlerex.bcf.interfaces.IViewSetupHints;
import com.renlerex.util.extensions.ExtensionInterface;

/**
 * The view setup hints of a BCF viewpoint: whether spaces, space boundaries and openings show.
 */
@ExtensionInterface
public class WViewSetupHints implements IViewSetupHints {

    /**
     * The flags are boxed, so each one starts as null rather than false. A caller that unboxes an
     * unset flag gets a NullPointerException, and setters may store null again.
     */
    private Boolean spacesVisible;

    private Boolean spaceBoundariesVisible;

    private Boolean openingsVisible;

    public Boolean isSpacesVisible() {
        return spacesVisible;
    }

    public void setSpacesVisible(Boolean value) {
        spacesVisible = value;
    }

    public Boolean isSpaceBoundariesVisible() {
        return spaceBoundariesVisible;
    }

    public void setSpaceBoundariesVisible(Boolean value) {
        spaceBoundariesVisible = value;
    }

    public Boolean isOpeningsVisible() {
        return openingsVisible;
    }

    public void setOpeningsVisible(Boolean value) {
        openingsVisible = value;
    }
}
