/*
 * Shows and edits the pairs of one user defined relation in a tree. update rebuilds the tree from
 * the current model for the relation chosen in the plugin's combo box. It runs on construction, on
 * each combo box action and after each edit. Tree selection feeds the application selection and
 * the enabled state of Unrelate. relateSelected reads the application selection, while
 * unrelateChosen reads the chosen tree rows, and both edits mark the model modified and rebuild
 * the tree.
 */
package com.renlerex.saf.plugins.userdefinedrelationsplugin.ui;

import com.renlerex.sae.renlerex.SEntity;
import com.renlerex.sae.renlerex.construction.SModel;
import com.renlerex.saf.core.ViewPanel;
import com.renlerex.saf.plugins.modelhandling.ProductModelHandlingPlugin;
import com.renlerex.saf.plugins.selectionplugin.SelectionPlugin;
import com.renlerex.saf.plugins.userdefinedrelationsplugin.SMCRelationsView;
import com.renlerex.saf.plugins.userdefinedrelationsplugin.UserDefinedRelations;
import com.renlerex.saf.plugins.userdefinedrelationsplugin.UserDefinedRelationsPlugin;
import com.renlerex.sai.pmi.IComponent;
import com.renlerex.util.extensions.ExtensionInterface;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.SortedSet;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

/**
 * Lists the pairs of the relation chosen in the plugin's combo box: each component that has the
 * relation, with the components it is related to below it. "Relate" relates the first selected
 * component that may start the relation to the other selected components that may end it;
 * "Unrelate" removes the pairs chosen in the list. Choosing rows selects their components.
 */
@ExtensionInterface
public class UserDefinedRelationsPanel extends ViewPanel
{
    private static final long serialVersionUID = 1L;

    /**
     * Hidden root: its children are the components that start a pair and their children the
     * components related to them, so the row of a pair has a path of three nodes.
     */
    private final DefaultMutableTreeNode root = new DefaultMutableTreeNode();

    private final JTree tree = new JTree(new DefaultTreeModel(root));

    private final JButton relateButton = new JButton();

    private final JButton unrelateButton = new JButton();

    public UserDefinedRelationsPanel(SMCRelationsView view)
    {
        super(view);
        UserDefinedRelationsPlugin plugin = UserDefinedRelationsPlugin.getInstance();
        tree.setRootVisible(false);
        tree.setShowsRootHandles(true);
        tree.addTreeSelectionListener(e -> selectionChanged());
        relateButton.setText(plugin.getString("UserDefinedRelationsPanel.Relate"));
        unrelateButton.setText(plugin.getString("UserDefinedRelationsPanel.Unrelate"));
        relateButton.addActionListener(e -> relateSelected());
        unrelateButton.addActionListener(e -> unrelateChosen());
        // A new relation in the combo box rebuilds the list for that relation.
        plugin.getRelationComboBox().addActionListener(e -> update());
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.LEFT));
        buttons.add(relateButton);
        buttons.add(unrelateButton);
        add(new JScrollPane(tree), BorderLayout.CENTER);
        add(buttons, BorderLayout.SOUTH);
        update();
    }

    /**
     * Lists the pairs of the chosen relation in the current model again.
     */
    public void update()
    {
        // Rebuilt from scratch each time; with no model or no chosen relation the tree stays
        // empty.
        root.removeAllChildren();
        UserDefinedRelations relation = UserDefinedRelationsPlugin.getInstance().getSelectedRelation();
        SModel model = ProductModelHandlingPlugin.getInstance().getCurrentModel();
        if (model != null && relation != null)
        {
            for (Enumeration<SEntity> e = model.getEntities(SEntity.class); e.hasMoreElements();)
            {
                SEntity from = e.nextElement();
                SortedSet<SEntity> related = from.getRelated(relation, false, SEntity.class);
                // Components without any related component of this relation get no row.
                if (!related.isEmpty())
                {
                    DefaultMutableTreeNode node = new DefaultMutableTreeNode(from);
                    for (SEntity to : related)
                    {
                        // Related components are leaves, so the tree is two levels deep.
                        node.add(new DefaultMutableTreeNode(to, false));
                    }
                    root.add(node);
                }
            }
        }
        ((DefaultTreeModel) tree.getModel()).reload();
        // The reload can change the chosen rows, so the Unrelate state is recomputed afterwards.
        updateButtons();
    }

    private void updateButtons()
    {
        unrelateButton.setEnabled(!getChosenPairs().isEmpty());
    }

    /**
     * Chooses the row of the component, if it is listed.
     */
    public void selectComponent(SEntity entity)
    {
        // Only top-level rows are searched, compared by identity; a component listed only under
        // another one is not found, and the selection is left as it was.
        for (int i = 0; i < root.getChildCount(); i++)
        {
            DefaultMutableTreeNode node = (DefaultMutableTreeNode) root.getChildAt(i);
            if (node.getUserObject() == entity)
            {
                TreePath path = new TreePath(node.getPath());
                tree.setSelectionPath(path);
                tree.scrollPathToVisible(path);
                return;
            }
        }
    }

    private void selectionChanged()
    {
        List<IComponent> components = new ArrayList<IComponent>();
        TreePath[] paths = tree.getSelectionPaths();
        for (int i = 0; paths != null && i < paths.length; i++)
        {
            Object object = ((DefaultMutableTreeNode) paths[i].getLastPathComponent()).getUserObject();
            if (object instanceof IComponent)
            {
                components.add((IComponent) object);
            }
        }
        // An empty choice leaves the application selection as it was instead of clearing it.
        if (!components.isEmpty())
        {
            SelectionPlugin.getInstance().setSelection(components);
        }
        updateButtons();
    }

    /**
     * @return the chosen pairs: {from, to} for each chosen row of a related component
     */
    private List<SEntity[]> getChosenPairs()
    {
        List<SEntity[]> pairs = new ArrayList<SEntity[]>();
        TreePath[] paths = tree.getSelectionPaths();
        for (int i = 0; paths != null && i < paths.length; i++)
        {
            // Three path components mean hidden root, starting row and related row; choosing a
            // top-level row adds no pair.
            if (paths[i].getPathCount() == 3)
            {
                SEntity from = (SEntity) ((DefaultMutableTreeNode) paths[i].getPathComponent(1)).getUserObject();
                SEntity to = (SEntity) ((DefaultMutableTreeNode) paths[i].getLastPathComponent()).getUserObject();
                pairs.add(new SEntity[] {from, to});
            }
        }
        return pairs;
    }

    private void relateSelected()
    {
        UserDefinedRelations relation = UserDefinedRelationsPlugin.getInstance().getSelectedRelation();
        SEntity from = null;
        List<SEntity> targets = new ArrayList<SEntity>();
        for (IComponent component : SelectionPlugin.getInstance().getSelection())
        {
            if (!(component instanceof SEntity))
            {
                continue;
            }
            SEntity entity = (SEntity) component;
            // The first selected entity that may start the relation becomes the start, and every
            // other one that may end it becomes a target. For a selection [S1, S2] where both may
            // start and end, S1 relates to S2. An entity that may only start and comes after the
            // start is dropped.
            if (from == null && relation.isEligibleFromComponent(entity))
            {
                from = entity;
            }
            else if (relation.isEligibleToComponent(entity))
            {
                targets.add(entity);
            }
        }
        // Without a start and at least one target, nothing is related and the model is not marked
        // modified.
        if (from != null && !targets.isEmpty())
        {
            for (SEntity to : targets)
            {
                from.relate(relation, to);
            }
            ProductModelHandlingPlugin.getInstance().setModelModified(true);
            update();
            // Choosing the start's row goes through the selection listener, so the application
            // selection can change to that component.
            selectComponent(from);
        }
    }

    private void unrelateChosen()
    {
        UserDefinedRelations relation = UserDefinedRelationsPlugin.getInstance().getSelectedRelation();
        List<SEntity[]> pairs = getChosenPairs();
        for (SEntity[] pair : pairs)
        {
            // The relation is the one chosen now, which is the one the tree was built for, since
            // each combo box action rebuilds it.
            pair[0].unrelate(relation, pair[1]);
        }
        if (!pairs.isEmpty())
        {
            ProductModelHandlingPlugin.getInstance().setModelModified(true);
            update();
        }
    }
}
