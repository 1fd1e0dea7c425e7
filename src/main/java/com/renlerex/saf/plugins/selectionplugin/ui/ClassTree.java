/*
 * Shows the shared components collection as a tree with three levels: the root lists each distinct
 * concrete class of the components, each class node lists the distinct type values of its
 * components, and each type node lists the matching entities as leaves. Node children are computed
 * from components while holding a lock on it. The selection accessors turn selected rows into
 * entities, hyperlink filters or hyperlinks, and a selected type node stands for all of its child
 * entities. A custom renderer labels class nodes by localized class name and shows a type node
 * with no type under a localized placeholder.
 */
package com.renlerex.saf.plugins.selectionplugin.ui;

import com.renlerex.sae.redox.Entity;
import com.renlerex.sae.redox.Hyperlink;
import com.renlerex.sae.redox.HyperlinkFilter;
import com.renlerex.sae.redox.HyperlinksTo;
import com.renlerex.sae.redox.Item;
import com.renlerex.sae.renlerex.SEntity;
import com.renlerex.sae.renlerex.SType;
import com.renlerex.sae.renlerex.construction.ui.ItemTreeCellRenderer;
import com.renlerex.sae.ui.IObjectTreeTableLeafNode;
import com.renlerex.sae.ui.IObjectTreeTableNode;
import com.renlerex.saf.plugins.componentviewerplugin.ui.IdentificationType;
import com.renlerex.saf.plugins.hyperlinkplugin.ClassAndIdentityFilter;
import com.renlerex.saf.plugins.hyperlinkplugin.HyperlinkPlugin;
import com.renlerex.saf.plugins.hyperlinkplugin.HyperlinkTemplate;
import com.renlerex.saf.plugins.hyperlinkplugin.ui.HyperlinkMarker;
import com.renlerex.saf.plugins.selectionplugin.SelectionPlugin;
import com.renlerex.util.extensions.ExtensionInterface;

import java.awt.Component;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import javax.swing.JTree;
import javax.swing.event.ListSelectionListener;

import org.jdesktop.swingx.treetable.MutableTreeTableNode;

@ExtensionInterface
public class ClassTree
	extends
		HierarchyTree
{
	/**
	 * The Serial Version UID.
	 */
	private static final long serialVersionUID = 1L;
	
	/**
	 * Swaps the displayed value before delegating: a class node shows its localized class name,
	 * and a type node with a null type shows the plugin's undefined-type text; every other value
	 * reaches ItemTreeCellRenderer unchanged.
	 */
	private ItemTreeCellRenderer renderer = new ItemTreeCellRenderer()
	{
		
		/**
		 * The Serial Version UID.
		 */
		private static final long serialVersionUID = 1L;
		
		@Override
		public Component getTreeCellRendererComponent(final JTree tree, Object value, final boolean sel,
			final boolean expanded, final boolean leaf, final int row, final boolean hasFocus)
		{
			if (value instanceof ClassNode) {
				value = SEntity.getLocalizedClassName(((Class)((ClassNode)value).getUserObject()));
			} else if (value instanceof TypeNode && ((TypeNode)value).getUserObject() == null) {
				value = SelectionPlugin.getInstance().getString("ClassTree.UndefinedType");
			}
			
			return super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, hasFocus);
		}
	};
	
	/**
	 * Constructs a class tree.
	 * 
	 * @param multipleSelectionAllowed {@code true} if multiple
	 *            selections are allowed or {@code false} otherwise.
	 * @param listener listens to selection changes.
	 */
	public ClassTree(final boolean multipleSelectionAllowed, final ListSelectionListener listener)
	{
		super(multipleSelectionAllowed, listener);
		
		setRoot(new RootNode());
		setObjectTreeCellRenderer(renderer);
	}
	
	/**
	 * @see com.renlerex.saf.plugins.selectionplugin.ui.HierarchyTree#getSelectedNodeValues()
	 */
	@Override
	public Collection<Item> getSelectedNodeValues()
	{
		// Entity leaves add themselves and a selected type node adds every entity child, so
		// selecting a type and one of its entities lists that entity twice; selected root and
		// class rows add nothing.
		final int[] selectedRows = getSelectedRows();
		final Collection<Item> selectedEntities = new ArrayList<Item>(selectedRows.length);
		
		for (int i = 0; i < selectedRows.length; i++) {
			final IObjectTreeTableNode node = (IObjectTreeTableNode)getValueAt(selectedRows[i], 0);
			final Object obj = node.getUserObject();
			if (obj instanceof Entity) {
				selectedEntities.add((Entity)obj);
			} else if (node instanceof TypeNode) {
				for (final Enumeration<?> e = node.children(); e.hasMoreElements();) {
					// Type node children come from TypeNode.getChildren, which yields only
					// entities, so this cast holds.
					selectedEntities.add((Entity)((MutableTreeTableNode)e.nextElement()).getUserObject());
				}
			}
		}
		
		return selectedEntities;
	}
	
	/**
	 * @see com.renlerex.saf.plugins.selectionplugin.ui.HierarchyTree#getSelectedFilters()
	 */
	@Override
	Collection<HyperlinkFilter<Item>> getSelectedFilters()
	{
		// Because this is a set, the fixed filter is added once however many entity rows are
		// selected; each selected type node adds a class-and-type filter built from its entity
		// class and type value.
		final Collection<HyperlinkFilter<Item>> filters = new HashSet<HyperlinkFilter<Item>>();
		
		final int[] selectedRows = getSelectedRows();
		for (int i = 0; i < selectedRows.length; i++) {
			final IObjectTreeTableNode node = (IObjectTreeTableNode)getValueAt(selectedRows[i], 0);
			final Object obj = node.getUserObject();
			if (obj instanceof Entity) {
				filters.add(HyperlinkFilter.FixedFilter.INSTANCE);
			} else if (node instanceof TypeNode) {
				final Object userObject = node.getUserObject();
				filters.add(new ClassAndIdentityFilter(((TypeNode)node).entityClass, IdentificationType.TYPE,
					userObject));
			}
		}
		
		return filters;
	}
	
	/**
	 * @see com.renlerex.saf.plugins.selectionplugin.ui.HierarchyTree#getSelectedHyperlinks()
	 */
	@Override
	Collection<Hyperlink> getSelectedHyperlinks()
	{
		// An entity row adds its hyperlinks only when it is an SEntity; a type node adds the links
		// of its children that carry its own class-and-type filter, because it passes
		// considerFilters as false; root and class rows add nothing.
		final HashSet<Hyperlink> links = new HashSet<Hyperlink>();
		final int[] selectedRows = getSelectedRows();
		
		// Obtain the hyperlink plugin.
		final HyperlinkPlugin hyperlinkPlugin = HyperlinkPlugin.getInstance();
		
		for (int i = 0; i < selectedRows.length; i++) {
			final IObjectTreeTableNode node = (IObjectTreeTableNode)getValueAt(selectedRows[i], 0);
			final Object obj = node.getUserObject();
			if (obj instanceof Entity) {
				final Entity entity = (Entity)obj;
				if (entity instanceof SEntity) {
					hyperlinkPlugin.collectHyperlinks(entity, links);
				}
			} else if (node instanceof TypeNode) {
				((TypeNode)node).collectHyperlinks(links, false);
			}
		}
		
		return links;
	}
	
	private class RootNode
		extends
			IObjectTreeTableNode
	{
		
		/**
		 * Constructs the node
		 */
		public RootNode()
		{
			// The root holds an empty string, and its label comes from toString.
			super(""); //$NON-NLS-1$
		}
		
		/**
		 * @see com.renlerex.sae.ui.IObjectTreeTableNode#getComparator()
		 */
		@Override
		protected Comparator getComparator()
		{
			return CLASS_NAME_COMPARATOR;
		}
		
		/**
		 * @see com.renlerex.sae.ui.IObjectTreeTableNode#create(java.lang.Object)
		 */
		@Override
		protected IObjectTreeTableNode create(final Object userObject)
		{
			// Each distinct component class becomes a ClassNode.
			return new ClassNode((Class)userObject);
		}
		
		/**
		 * @see com.renlerex.sae.ui.IObjectTreeTableNode#getChildren()
		 */
		@Override
		protected Collection getChildren()
		{
			// Children are the distinct classes of the components.
			final Collection children;
			// Iterates under the components lock, the same lock the other node builders take; the
			// HashSet removes repeated classes, so ten components of one class give one child.
			synchronized (components) {
				children = new HashSet(51);
				for (final Iterator<?> i = components.iterator(); i.hasNext();) {
					children.add(i.next().getClass());
				}
			}
			return children;
		}
		
		/**
		 * @see java.lang.Object#toString()
		 */
		@Override
		public String toString()
		{
			return getRootNodeName();
		}
	}
	
	/**
	 * TypeNode represents a IFC Element of certain type from the model.
	 */
	private class TypeNode
		extends
			IObjectTreeTableNode
		implements
			HyperlinkMarker
	{
		
		/**
		 * The Element class that this node represents.
		 */
		private final Class<? extends Entity> entityClass;
		
		/**
		 * This constructor is used for type nodes.
		 * 
		 * @param userobject should point to String object containing the type
		 *            description.
		 */
		TypeNode(final Class<? extends Entity> entityClass, final Object userobject)
		{
			// The user object is the type value shared by the children: a String type name, null
			// for entities with no type, or an SType entity as produced by ClassNode.getChildren.
			super(userobject);
			this.entityClass = entityClass;
		}
		
		/**
		 * @see com.renlerex.sae.ui.IObjectTreeTableNode#create(java.lang.Object)
		 */
		@Override
		protected IObjectTreeTableNode create(final Object userObject)
		{
			return new IObjectTreeTableLeafNode(userObject);
		}
		
		/**
		 * @see com.renlerex.sae.ui.IObjectTreeTableNode#getChildren()
		 */
		@Override
		protected Collection getChildren()
		{
			final Object userObject = getUserObject();
			
			// A type value that is neither null nor a String, such as an SType, yields no
			// children.
			if (userObject != null && !(userObject instanceof String)) {
				// It is a leaf node, lets return an empty list
				return Collections.emptyList();
			}
			
			final String typeName = (String)userObject;
			final Collection<Entity> types = new ArrayList<Entity>();
			synchronized (components) {
				for (final Iterator<?> i = components.iterator(); i.hasNext();) {
					final Object entity = i.next();
					// An entity qualifies only if its class is exactly entityClass (subclasses do
					// not count) and it is an SEntity; its type must then equal the node's type
					// name, with null matching null. Example: a node whose type name is null
					// collects every such SEntity whose getType(false) returns null.
					if (entity.getClass() == entityClass && entity instanceof SEntity) {
						
						final SEntity sEntity = (SEntity)entity;
						
						final String type = sEntity.getType(false);
						if (typeName == null && type == null || typeName != null && typeName.equals(type)) {
							types.add((Entity)entity);
						}
					}
				}
			}
			return types;
		}
		
		/**
		 * Collects hyperlinks related to the child elements of this node
		 * and adds them to the given collection.
		 * 
		 * Note: If considerFilters is false, only the hyperlinks that have
		 * the class and type filter of this node are kept.
		 * 
		 * @param links a collection for hyperlinks
		 * @param considerFilters tells whether or not filter is considered.
		 */
		void collectHyperlinks(final HashSet<Hyperlink> links, final boolean considerFilters)
		{
			// Links are first gathered into a local set, so the pruning below never removes links
			// the caller's collection already held.
			final HyperlinkPlugin hyperlinkPlugin = HyperlinkPlugin.getInstance();
			final HashSet<Hyperlink> typeLinks = new HashSet<Hyperlink>();
			
			for (final Enumeration<?> E = children(); E.hasMoreElements();) {
				final MutableTreeTableNode n = (MutableTreeTableNode)E.nextElement();
				if (n.getUserObject() instanceof Entity) {
					hyperlinkPlugin.collectHyperlinks((Item)n.getUserObject(), typeLinks);
				}
			}
			
			// When considerFilters is false, a link is kept only if it has this node's
			// class-and-type filter, built from the same values as in getSelectedFilters.
			if (!considerFilters) {
				final Object userObject = getUserObject();
				final ClassAndIdentityFilter filter = new ClassAndIdentityFilter(
					entityClass, IdentificationType.TYPE, userObject);
				final Iterator<Hyperlink> i = typeLinks.iterator();
				while (i.hasNext()) {
					if (!i.next().hasFilter(filter)) {
						i.remove();
					}
				}
			}
			links.addAll(typeLinks);
		}
		
		@Override
		public boolean containsHyperlinksRecursive(final Collection<Hyperlink> links,
			final Collection<HyperlinkTemplate> templates)
		{
			// Reports whether any child entity has any hyperlink at all; the links and templates
			// arguments are not consulted.
			final HashSet<Hyperlink> typeLinks = new HashSet<Hyperlink>();
			collectHyperlinks(typeLinks, true);
			return !typeLinks.isEmpty();
		}
		
		/* (non-Javadoc)
		 * @see com.renlerex.saf.plugins.hyperlinkplugin.ui.HyperlinkMarker#hasHyperlinks()
		 */
		@Override
		public boolean hasHyperlinks()
		{
			// Always return false.
			return false;
		}
	}
	
	private class ClassNode
		extends
			IObjectTreeTableNode
		implements
			HyperlinkMarker
	{
		/**
		 * Constructor.
		 */
		public ClassNode(final Class userObject)
		{
			super(userObject);
		}
		
		/**
		 * {@inheritDoc}
		 */
		@Override
		public boolean isLeaf()
		{
			// Once the children are built, the base class decides; before that the node scans
			// components and stops at the first instance of its class, so leaf status is known
			// without building the type children.
			boolean isLeaf = true;
			if (isInitialized()) {
				isLeaf = super.isLeaf();
			} else {
				// Look if there are objects of that class before getting
				// children.
				final Class userClass = (Class)getUserObject();
				synchronized (components) {
					for (final Iterator<?> i = components.iterator(); isLeaf && i.hasNext();) {
						if (userClass.isInstance(i.next())) {
							isLeaf = false;
						}
					}
				}
			}
			return isLeaf;
		}
		
		/**
		 * @see com.renlerex.sae.ui.IObjectTreeTableNode#create(java.lang.Object)
		 */
		@Override
		protected IObjectTreeTableNode create(final Object userObject)
		{
			// Each type value becomes a TypeNode that carries this node's class, so the type node
			// can later filter components by the same class.
			return new TypeNode((Class)getUserObject(), userObject);
		}
		
		/**
		 * @see com.renlerex.sae.ui.IObjectTreeTableNode#getChildren()
		 */
		@Override
		protected Collection getChildren()
		{
			// Collects one type value per component of exactly this class: an SEntity gives
			// getType(false), an SType gives itself and anything else gives null; the HashSet
			// keeps each value once, null included.
			final Collection types;
			synchronized (components) {
				final Class userObject = (Class)getUserObject();
				types = new HashSet();
				Object type;
				for (final Iterator<?> i = components.iterator(); i.hasNext();) {
					// Every component is cast to Entity, so components must hold only entities
					// when this runs.
					final Entity entity = (Entity)i.next();
					if (entity.getClass() == userObject) {
						if (entity instanceof SEntity) {
							type = ((SEntity)entity).getType(false);
						} else if (entity instanceof SType) {
							type = entity;
						} else {
							type = null;
						}
						types.add(type);
					}
				}
			}
			return types;
		}
		
		/**
		 * @see com.renlerex.sae.ui.IObjectTreeTableNode#getComparator()
		 */
		@Override
		protected Comparator getComparator()
		{
			return NODE_COMPARATOR;
		}
		
		@Override
		public boolean containsHyperlinksRecursive(final Collection<Hyperlink> links,
			final Collection<HyperlinkTemplate> templates)
		{
			final Set<Entity> interfaceItems = new HashSet<Entity>();
			// Returns true as soon as any given link relates, through HyperlinksTo, to an item of
			// this class that is also among the components.
			for (final Hyperlink link : links) {
				link.getRelated(HyperlinksTo.class, true, (Class)getUserObject(),
					1, interfaceItems);
				interfaceItems.retainAll(components);
				if (!interfaceItems.isEmpty()) {
					return true;
				}
			}
			// Otherwise a template counts when its total filter accepts some component of exactly
			// this class; each template is tried against all components while the lock is held.
			if (!templates.isEmpty()) {
				synchronized (components) {
					final Class userClass = (Class)getUserObject();
					for (final HyperlinkTemplate template : templates) {
						for (final Object component : components) {
							final Entity entity = (Entity)component;
							if (entity.getClass() == userClass && template.getTotalFilter().accept(entity)) {
								return true;
							}
						}
					}
				}
			}
			
			return false;
		}
		
		/* (non-Javadoc)
		 * @see com.renlerex.saf.plugins.hyperlinkplugin.ui.HyperlinkMarker#hasHyperlinks()
		 */
		@Override
		public boolean hasHyperlinks()
		{
			// Always return false.
			return false;
		}
	}
}
