/*
 * Builds a tree from the plugin's compartments with one row per compartment type, the compartments
 * under it, and each compartment's bounding objects under that. update() re-reads the model and
 * replaces the tree model. Every selection change passes through selectionChanged(), which enables
 * or disables the plugin's actions and swaps the properties area below the tree. The secure
 * properties panel is shown only when every selected compartment is secure, and any edits in it
 * are committed before it is replaced or the tree is rebuilt. getSelectedUserObjects() is also how
 * the plugin's actions read the selection.
 */
package com.renlerex.saf.plugins.compartmentationplugin.ui;

import com.renlerex.sae.renlerex.SBoundedBy;
import com.renlerex.sae.renlerex.construction.SCompartment;
import com.renlerex.sae.renlerex.construction.SFireCompartment;
import com.renlerex.sae.renlerex.construction.SGrossAreaCompartment;
import com.renlerex.sae.renlerex.construction.SSecureCompartment;
import com.renlerex.sae.ui.IObjectTreeTable;
import com.renlerex.sae.ui.IObjectTreeTableModel;
import com.renlerex.sae.ui.IObjectTreeTableNode;
import com.renlerex.saf.core.DefaultView;
import com.renlerex.saf.core.ViewPanel;
import com.renlerex.saf.plugins.compartmentationplugin.CompartmentationPlugin;
import com.renlerex.util.extensions.ExtensionInterface;

import java.awt.BorderLayout;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.event.ListSelectionEvent;

/**
 * The view of the compartments of the model: the compartment types, the compartments of each and
 * the elements bounding each compartment. Selecting rows enables the plugin's actions, and the
 * properties of selected secure compartments can be edited below the tree.
 */
@ExtensionInterface
public class CompartmentationPluginPanel
    extends ViewPanel
{
    private static final long serialVersionUID = 1L;

    /**
     * This sets the order of the type rows. Matching is by exact class, so a compartment of any
     * other class gets no row.
     */
    private static final List<Class<? extends SCompartment>> TYPES = Arrays.asList(
        SFireCompartment.class, SGrossAreaCompartment.class, SSecureCompartment.class);

    private final CompartmentationPlugin plugin;
    /**
     * This field is initialized before the constructor assigns plugin, which is why valueChanged
     * checks plugin for null.
     */
    private final IObjectTreeTable treeTable = new IObjectTreeTable()
    {
        private static final long serialVersionUID = 1L;

        @Override
        public void valueChanged(ListSelectionEvent event)
        {
            super.valueChanged(event);
            // The table reports selection changes before the panel is built; those are skipped.
            if (!event.getValueIsAdjusting() && plugin != null) {
                selectionChanged();
            }
        }
    };
    private final JPanel propertiesHolder = new JPanel(new BorderLayout());
    private final SecureCompartmentPropertiesPanel securePropertiesPanel = new SecureCompartmentPropertiesPanel();
    /**
     * This is the properties panel currently in propertiesHolder, or null when the area is empty.
     */
    private PropertiesPanel shownProperties = null;

    public CompartmentationPluginPanel(CompartmentationPlugin plugin, DefaultView view)
    {
        super(view);
        this.plugin = plugin;
        JPanel panel = new JPanel(new BorderLayout());
        panel.add(new JScrollPane(treeTable), BorderLayout.CENTER);
        panel.add(propertiesHolder, BorderLayout.SOUTH);
        setPanel(panel);
        // This must come after plugin is assigned, because update() reads compartments and
        // resources from it.
        update();
    }

    /** Reads the compartments of the model again. */
    public void update()
    {
        // Edits are written back before re-reading, so replacing the properties panel does not
        // lose them.
        commitProperties();
        List<Object> types = new ArrayList<Object>();
        SCompartment[] compartments = plugin.getAllCompartments();
        for (Class<? extends SCompartment> type : TYPES) {
            List<SCompartment> ofType = new ArrayList<SCompartment>();
            for (SCompartment compartment : compartments) {
                if (compartment.getClass() == type) {
                    ofType.add(compartment);
                }
            }
            // Types without compartments get no row, so a model with only fire compartments shows
            // a single row.
            if (!ofType.isEmpty()) {
                types.add(new TypeNode(type, ofType));
            }
        }
        // The root has no user object. It is hidden, so the type rows appear at the top level.
        IObjectTreeTableNode root = new Node(null, types);
        treeTable.setTreeTableModel(new IObjectTreeTableModel(root,
            plugin.getResources().getString("CompartmentationPluginPanel.NAME")));
        treeTable.setRootVisible(false);
        // A new tree model has no selection, so this disables the selection-based actions and
        // clears the properties area.
        selectionChanged();
    }

    /**
     * @return the selected objects of the given class; a selected compartment type gives its
     *         compartments
     */
    public Collection getSelectedUserObjects(Class type)
    {
        // Using a set means a compartment selected both by itself and through its type row is
        // counted once.
        Set<Object> selected = new HashSet<Object>();
        for (IObjectTreeTableNode node : treeTable.getSelectedNodes(false, IObjectTreeTableNode.class, false)) {
            if (node instanceof TypeNode) {
                // A type row contributes its compartments, never its label. Selecting a fire row
                // with two compartments gives both of them, whether the class asked for is
                // SCompartment or Object.
                for (SCompartment compartment : ((TypeNode)node).compartments) {
                    if (type.isInstance(compartment)) {
                        selected.add(compartment);
                    }
                }
            }
            else if (type.isInstance(node.getUserObject())) {
                selected.add(node.getUserObject());
            }
        }
        return selected;
    }

    private void selectionChanged()
    {
        Collection compartments = getSelectedUserObjects(SCompartment.class);
        // Bounding-object rows count here too, so the selection actions work on walls as well as
        // compartments.
        boolean anySelected = !getSelectedUserObjects(Object.class).isEmpty();
        plugin.getRemoveAction().setEnabled(!compartments.isEmpty());
        // The wall actions need exactly one compartment, the same check WallsAction makes before
        // applying.
        plugin.getAddWallsAction().setEnabled(compartments.size() == 1);
        plugin.getRemoveWallsAction().setEnabled(compartments.size() == 1);
        plugin.getAddToSelectionAction().setEnabled(anySelected);
        plugin.getRemoveFromSelectionAction().setEnabled(anySelected);
        plugin.getSetToSelectionAction().setEnabled(anySelected);

        commitProperties();
        propertiesHolder.removeAll();
        shownProperties = null;
        // If the secure subset has the same size, every selected compartment is secure. With two
        // secure and one fire compartment, 3 differs from 2, so no panel is shown.
        if (!compartments.isEmpty()
            && compartments.size() == getSelectedUserObjects(SSecureCompartment.class).size()) {
            shownProperties = securePropertiesPanel;
            // The panel is handed its compartments before init() displays their values.
            shownProperties.setProperties(compartments);
            shownProperties.init();
            propertiesHolder.add(shownProperties, BorderLayout.CENTER);
        }
        // The holder's children changed after it was displayed, so the layout has to be redone and
        // the holder repainted.
        propertiesHolder.revalidate();
        propertiesHolder.repaint();
    }

    private void commitProperties()
    {
        if (shownProperties != null) {
            shownProperties.commit();
        }
    }

    /** A node whose children are given: the root lists types, a compartment its bounds. */
    private static class Node
        extends IObjectTreeTableNode
    {
        /**
         * The children are fixed when the node is created. A compartment's bounds are read when
         * its node is made and again only on the next update().
         */
        private final Collection<?> children;

        Node(Object userObject, Collection<?> children)
        {
            super(userObject);
            this.children = children;
        }

        @Override
        protected Collection<?> getChildren()
        {
            return children;
        }

        @Override
        protected IObjectTreeTableNode create(Object child)
        {
            // The root's children are already TypeNodes, so they are used as they are.
            if (child instanceof IObjectTreeTableNode) {
                return (IObjectTreeTableNode)child;
            }
            if (child instanceof SCompartment) {
                // A compartment becomes a node whose children are the objects related to it
                // through SBoundedBy.
                return new Node(child, ((SCompartment)child).getRelated(SBoundedBy.class, true));
            }
            // Any other object, such as a bounding element, becomes a plain node.
            return new IObjectTreeTableNode(child);
        }
    }

    /** A compartment type, shown by its localized name, with its compartments. */
    private final class TypeNode
        extends Node
    {
        private final List<SCompartment> compartments;

        TypeNode(Class<? extends SCompartment> type, List<SCompartment> compartments)
        {
            // The user object is the localized label, looked up by the simple class name, for
            // example "CompartmentationPluginPanel.SFireCompartment".
            super(plugin.getResources().getString("CompartmentationPluginPanel." + type.getSimpleName()),
                compartments);
            // The list is kept separately because the user object is only the label, and
            // getSelectedUserObjects() reads the compartments from here.
            this.compartments = compartments;
        }
    }
}
