/*
 * A Constraint subclass that does nothing: every hook has an empty body, and every query answers
 * false, null or 0.0. It has no fields beyond its serial version, so one instance behaves exactly
 * like another.
 */
package com.renlerex.sae.greenox;

import com.renlerex.sae.geometry.MinimumBox;
import com.renlerex.sae.redox.Entity;
import com.renlerex.saf.core.PluginTask;
import com.renlerex.saf.plugins.externaldataplugin.DataSourceSolution;
import com.renlerex.saf.plugins.visualizationplugin.VisualizerInterface;

import java.net.URL;
import java.util.Collection;

/**
 * An empty constraint implementation. Does nothing.
 *
 */
public final class EmptyConstraint
    extends Constraint
{

    /**
     * Java serialization compares this value with the stored one, so changing it makes older
     * serialized instances unreadable.
     */
    private static final long serialVersionUID = 1L;

    /** {@inheritDoc} */
    @Override
    public void getDefaultPluginTasks(Collection<PluginTask> plugins)
    {
    }

    /** {@inheritDoc} */
    @Override
    public boolean isEvaluationPossible()
    {
        // Reports that no evaluation can take place, which matches check leaving every entity
        // untouched.
        return false;
    }

    /** {@inheritDoc} */
    @Override
    public boolean hasSettingsPanel()
    {
        return false;
    }

    /** {@inheritDoc} */
    @Override
    public ConstraintSettingsPanel getSettingsPanel()
    {
        // Matches hasSettingsPanel returning false, so callers must handle null here.
        return null;
    }

    /** {@inheritDoc} */
    @Override
    public void convertDataSourceSolution(DataSourceSolution datasrc, TableParameter tableParam)
    {
    }

    /** {@inheritDoc} */
    @Override
    public boolean hasToolsPanel()
    {
        return false;
    }

    /** {@inheritDoc} */
    @Override
    public ConstraintToolsPanel getToolsPanel()
    {
        // Matches hasToolsPanel returning false, so this is null as well.
        return null;
    }

    /** {@inheritDoc} */
    @Override
    public void check(Entity entity)
    {
    }

    /** {@inheritDoc} */
    @Override
    public String getIrrelevantComment()
    {
        // The comment, author tag and constraint UID are all null, so code that reads them must
        // accept null.
        return null;
    }

    /** {@inheritDoc} */
    @Override
    public String getAuthorTag()
    {
        return null;
    }

    /** {@inheritDoc} */
    @Override
    public String getConstraintUID()
    {
        return null;
    }

    /** {@inheritDoc} */
    @Override
    public void addSectionBox(Problem problem, MinimumBox box)
    {
    }

    /** {@inheritDoc} */
    @Override
    public void preVisualize(VisualizerInterface vi)
    {
    }

    /** {@inheritDoc} */
    @Override
    public void visualize(Problem problem, VisualizerInterface vi)
    {
    }

    /** {@inheritDoc} */
    @Override
    public void postVisualize(VisualizerInterface vi)
    {
    }

    /** {@inheritDoc} */
    @Override
    public URL getHelpUrl()
    {
        // There is no help page, so the URL is null.
        return null;
    }

    /** {@inheritDoc} */
    @Override
    public double getScore()
    {
        // A fixed score of zero, whatever has been checked.
        return 0.0;
    }
}
