/*
 * Visualizes a component together with the entities involved in its problems, then opens that
 * component's issues tab in the component viewer. The constructor fixes the component and enables
 * the action only when the component is non-null and has related Problem entries via
 * InvolvesWithState. performAction collects, for each related problem, the entities that do not
 * have the INFORMATION state, then adds the component itself. It submits an IssueVisualizationTask
 * that shows only those entities. reactToPluginEvent is empty, so the enabled state set at
 * construction never changes.
 */
package com.renlerex.saf.plugins.checkingplugin.actions;

import com.renlerex.sae.greenox.DecisionState;
import com.renlerex.sae.greenox.InvolvesWithState;
import com.renlerex.sae.greenox.Problem;
import com.renlerex.sae.redox.Entity;
import com.renlerex.sae.renlerex.SEntity;
import com.renlerex.saf.core.AbstractPluginAction;
import com.renlerex.saf.core.PluginStateChangedEvent;
import com.renlerex.saf.plugins.checkingplugin.CheckingPlugin;
import com.renlerex.saf.plugins.componentviewerplugin.ComponentViewerPlugin;
import com.renlerex.saf.plugins.modelhandling.ProductModelHandlingPlugin;
import com.renlerex.saf.plugins.visualizationplugin.VisualizationInterface;
import com.renlerex.saf.plugins.visualizationplugin.VisualizationPlugin;
import com.renlerex.saf.plugins.visualizationplugin.VisualizationTask;
import com.renlerex.util.extensions.ExtensionInterface;

import java.awt.event.ActionEvent;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Set;
import java.util.SortedSet;

@ExtensionInterface
public class ShowIssueComponents extends AbstractPluginAction<CheckingPlugin>
{
	private static final long serialVersionUID = 1L;

	private SEntity component;


	public ShowIssueComponents(SEntity component)
	{
		super(CheckingPlugin.getInstance(), "ShowIssueComponents", 0);
		this.component = component;
		setEnabled(component != null
			&& !component.getRelated(InvolvesWithState.class, false, Problem.class).isEmpty());
	}


	@SuppressWarnings("unchecked")
	@Override
	public void performAction(ActionEvent e)
	{
		// Problems are looked up again at action time, so problems related after construction are
		// included too.
		SortedSet<Problem> related = component.getRelated(InvolvesWithState.class, false, Problem.class);
		Set<Entity> entities = new HashSet<Entity>();
		if (!related.isEmpty())
		{
			for (Problem problem : related)
			{
				// Entities with the INFORMATION state are left out, and the set keeps a single
				// copy of an entity shared by several problems.
				Set<Entity> entitySet = problem.getEntitiesWithoutState(DecisionState.INFORMATION);
				entities.addAll(entitySet);
			}
		}
		// If every involved entity has the INFORMATION state, nothing is visualized and the tab is
		// not opened. The component is added only after this check, so it never triggers a view on
		// its own.
		if (!entities.isEmpty())
		{
			entities.add(component);
			IssueVisualizationTask vt = new IssueVisualizationTask(entities);
			VisualizationPlugin.getInstance().visualize(vt);
			showIssueTab();
		}
	}


	private void showIssueTab()
	{
		// When the component is already the selected one, the viewer is cleared before
		// viewComponent is called again.
		if (component == ComponentViewerPlugin.getInstance().getSelectedComponent())
		{
			ComponentViewerPlugin.getInstance().clearView();
		}

		ComponentViewerPlugin.getInstance()
			.viewComponent(component, true, "DefaultComponentViewFactory.ISSUES_TAB");
	}


	@Override
	public void reactToPluginEvent(PluginStateChangedEvent event)
	{
	}

	/**
	 * Shows exactly the collected entities: every SEntity of the current product model is made
	 * visible if it is in the set and hidden otherwise.
	 */
	private static class IssueVisualizationTask extends VisualizationTask
	{
		private Set<Entity> entities;


		private IssueVisualizationTask(Set<Entity> entities)
		{
			this.entities = entities;
		}


		@Override
		public void visualize(VisualizationInterface visualization)
		{
			// Earlier visualizations and highlights are cleared first, so only this issue's
			// entities remain marked.
			visualization.clearVisualizations();
			visualization.resetHighlighted();
			// A current product model is required here.
			Enumeration<Entity> enumeration =
				ProductModelHandlingPlugin.getInstance().getCurrentModel().getComponents();

			while (enumeration.hasMoreElements())
			{
				Entity entity = enumeration.nextElement();

				// Components that are not SEntity keep whatever visibility they had.
				if (entity instanceof SEntity)
				{
					visualization.setVisible(entity, entities.contains(entity));
				}
			}
		}
	}
}
