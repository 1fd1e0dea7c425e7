/*
 * Pairs a project with an extension schema string.
 */
package com.renlerex.saf.plugins.presentationplugin.wrappers;

import com.renlerex.bcf.interfaces.IProject;
import com.renlerex.bcf.interfaces.IProjectExtension;
import com.renlerex.util.extensions.ExtensionInterface;

@ExtensionInterface
public class WProjectExtension implements IProjectExtension {

    private String extensionSchema;

    /**
     * Kept as WProject because the constructor and setProject cast their argument. Passing any
     * other IProject implementation throws ClassCastException, while null is accepted.
     */
    private WProject project;

    public WProjectExtension(IProject _project, String _extensionSchema) {

        this.project = (WProject) _project;
        this.extensionSchema = _extensionSchema;
    }

    public IProject getProject() {

        return project;
    }

    public void setProject(IProject value) {

        project = (WProject) value;
    }

    public String getExtensionSchema() {

        return extensionSchema;
    }

    public void setExtensionSchema(String value) {

        extensionSchema = value;
    }
}
