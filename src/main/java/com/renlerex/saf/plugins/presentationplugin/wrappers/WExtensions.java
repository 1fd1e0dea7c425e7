/*
 * Holds the value lists a project allows for topic labels, statuses, types, user id types,
 * priorities, snippet types and stages. Each list starts empty. The copying constructor and the
 * setters replace a list reference, and the getters return those references.
 */
package com.renlerex.saf.plugins.presentationplugin.wrappers;

import com.renlerex.bcf.interfaces.IExtensions;
import com.renlerex.util.extensions.ExtensionInterface;

import java.util.ArrayList;
import java.util.List;

@ExtensionInterface
public class WExtensions implements IExtensions {

    private List<String> topicLabels = new ArrayList<>();

    private List<String> topicStatuses = new ArrayList<>();

    private List<String> topicTypes = new ArrayList<>();

    private List<String> userIdTypes = new ArrayList<>();

    private List<String> priorities = new ArrayList<>();

    private List<String> snippetTypes = new ArrayList<>();

    private List<String> stages = new ArrayList<>();

    public WExtensions() {
    }

    /**
     * Takes over the lists returned by ext's getters without copying them here. When ext hands out
     * its own lists, edits made through either object reach the same list objects. Any field
     * becomes null if the matching getter of ext returns null.
     */
    public WExtensions(IExtensions ext) {

        topicLabels = ext.getTopicLabels();
        topicStatuses = ext.getTopicStatuses();
        topicTypes = ext.getTopicTypes();
        userIdTypes = ext.getUserIdTypes();
        priorities = ext.getPriorities();
        snippetTypes = ext.getSnippetTypes();
        stages = ext.getStages();
    }

    /**
     * Returns the held list itself, so a caller adding a value changes this object's list.
     */
    public List<String> getTopicTypes() {

        return topicTypes;
    }

    public List<String> getTopicStatuses() {

        return topicStatuses;
    }

    public List<String> getTopicLabels() {

        return topicLabels;
    }

    public List<String> getSnippetTypes() {

        return snippetTypes;
    }

    public List<String> getPriorities() {

        return priorities;
    }

    public List<String> getUserIdTypes() {

        return userIdTypes;
    }

    public List<String> getStages() {

        return stages;
    }

    /**
     * Stores the given reference, null included, in place of the current list.
     */
    public void setTopicTypes(List<String> topicTypes) {

        this.topicTypes = topicTypes;
    }

    public void setTopicStatuses(List<String> topicStatuses) {

        this.topicStatuses = topicStatuses;
    }

    public void setTopicLabels(List<String> topicLabels) {

        this.topicLabels = topicLabels;
    }

    public void setSnippetTypes(List<String> snippetTypes) {

        this.snippetTypes = snippetTypes;
    }

    public void setPriorities(List<String> priorities) {

        this.priorities = priorities;
    }

    public void setUserIdTypes(List<String> userIdTypes) {

        this.userIdTypes = userIdTypes;
    }

    public void setStages(List<String> stages) {

        this.stages = stages;
    }
}
