/*
 * Holds a viewpoint's default visibility, its exceptions and optional view setup hints.
 */
package com.renlerex.saf.plugins.presentationplugin.wrappers;

import com.renlerex.bcf.interfaces.IComponentVisibility;
import com.renlerex.bcf.interfaces.IViewSetupHints;
import com.renlerex.util.extensions.ExtensionInterface;

@ExtensionInterface
public class WComponentVisibility implements IComponentVisibility {

    private IExceptions exceptions = new WExceptions();

    /**
     * Starts true; the Boolean setter also accepts null, which isDefaultVisibility returns
     * unchanged.
     */
    private Boolean defaultVisibility = true;

    private IViewSetupHints viewSetupHints;

    public WComponentVisibility() {
    }

    public IExceptions getExceptions() {

        // A null set through setExceptions is replaced here with a fresh empty WExceptions, so
        // callers always receive an object.
        if (exceptions == null) {
            exceptions = new WExceptions();
        }

        return exceptions;
    }

    public void setExceptions(IExceptions value) {

        exceptions = value;
    }

    public Boolean isDefaultVisibility() {

        return defaultVisibility;
    }

    public void setDefaultVisibility(Boolean value) {

        defaultVisibility = value;
    }

    public IViewSetupHints getViewSetupHints() {

        return viewSetupHints;
    }

    public void setViewSetupHints(IViewSetupHints value) {

        viewSetupHints = value;
    }
}
