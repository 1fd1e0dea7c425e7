/*
 * Holds a project's id and name as mutable strings; neither the constructor nor the setters check
 * for null or empty values.
 */
package com.renlerex.saf.plugins.presentationplugin.wrappers;

import com.renlerex.bcf.interfaces.IProject;
import com.renlerex.util.extensions.ExtensionInterface;

import java.util.UUID;

/**
 * A BCF project: its id and name. A new project gets a random id.
 */
@ExtensionInterface
public class WProject implements IProject {

    private String projectId;

    private String projectName;

    /**
     * Uses a random UUID string as the id and an empty name, so each project built this way gets
     * its own id.
     */
    public WProject() {
        this(UUID.randomUUID().toString(), "");
    }

    public WProject(String projectId, String projectName) {
        this.projectId = projectId;
        this.projectName = projectName;
    }

    public String getProjectName() {
        return projectName;
    }

    public void setProjectName(String value) {
        projectName = value;
    }

    public String getProjectId() {
        return projectId;
    }

    public void setProjectId(String value) {
        projectId = value;
    }
}
