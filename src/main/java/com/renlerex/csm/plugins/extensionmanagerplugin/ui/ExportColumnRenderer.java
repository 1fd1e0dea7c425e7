/*
 * Renders the export column of an SRE resource table as either a checkbox or, for a resource whose
 * file no longer exists, a red-triangle warning label. One panel instance is reused for every
 * cell. Each call recolors it for selection, removes its child, adds the checkbox or the label,
 * and sets a tooltip. The resource for a row is read from model column 0 as an SreResource, while
 * the cell value is the export flag.
 */
package com.renlerex.csm.plugins.extensionmanagerplugin.ui;

import com.renlerex.csm.plugins.extensionmanagerplugin.ExtensionManagerPlugin;
import com.renlerex.csm.plugins.extensionmanagerplugin.SRE;
import com.renlerex.csm.plugins.extensionmanagerplugin.SreResource;
import com.renlerex.csm.plugins.extensionmanagerplugin.views.AccountExtensionsView;
import com.renlerex.resource.Resource;
import com.renlerex.resource.ResourceFile;
import com.renlerex.util.extensions.ExtensionInterface;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.net.URL;

import javax.swing.ImageIcon;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;

@ExtensionInterface
final class ExportColumnRenderer extends JPanel implements TableCellRenderer {
	private static final long serialVersionUID = 1L;

	private final ExtensionManagerPlugin plugin = ExtensionManagerPlugin.getInstance();
	private final ImageIcon redTriangle = loadIcon(plugin.getString("ExtensionManager.MissingLink.RedTriangle"));
	private final JLabel label = new JLabel(redTriangle, JLabel.CENTER);
	private final JCheckBox chkBox = new JCheckBox();

	/**
	 * Returns null when the resource path is not found, so the label then shows no icon.
	 */
	private static ImageIcon loadIcon(String resourceName) {
		URL resource = ExportColumnRenderer.class.getResource(resourceName);
		if (resource != null) {
			return new ImageIcon(resource);
		}

		return null;
	}

	/**
	 * Constructor.
	 */
	public ExportColumnRenderer() {
		this.setLayout(new BorderLayout());
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see java.awt.Component#setBackground(java.awt.Color)
	 */
	@Override
	public void setBackground(Color c) {
		super.setBackground(c);

		// The null check matters because JPanel's constructor can call this override before the
		// field initializers have assigned chkBox.
		if (this.chkBox != null) {
			this.chkBox.setBackground(c);
		}
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see java.awt.Component#setForeground(java.awt.Color)
	 */
	@Override
	public void setForeground(Color c) {
		super.setForeground(c);

		// Only an enabled checkbox takes the new foreground; a disabled one keeps the color it
		// already had.
		if (this.chkBox != null && this.chkBox.isEnabled()) {
			this.chkBox.setForeground(c);
		}
	}

	@SuppressWarnings("null")
	@Override
	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
		this.setBackground(isSelected ? table.getSelectionBackground() : table.getBackground());
		this.setForeground(isSelected ? table.getSelectionForeground() : table.getForeground());

		// Column 1 is pinned to 25 pixels on every render.
		TableColumn col = table.getColumnModel().getColumn(1);
		col.setPreferredWidth(25);
		col.setMaxWidth(25);

		SRE currentSre = AccountExtensionsView.getInstance().getPanel().getCurrentSre();
		// With no current SRE, the cell keeps whatever child and tooltip the previous render left.
		if (currentSre == null) {
			return this;
		}

		Resource r = ((SreResource) table.getModel().getValueAt(row, 0)).getResourceFile();
		boolean brokenLink = !r.exists();
		this.setToolTipText("");

		if (brokenLink) {
			this.removeAll();
			this.add(this.label);
			this.setToolTipText(plugin.getString("ExtensionManager.MissingLink.RedTriangle.Tooltip", new Object[] { r.getName() }));
		} else {
			// The value is unboxed as a Boolean only for ResourceFile resources. Any other kind is
			// shown unchecked, with a gray foreground and a disabled checkbox, and gets the
			// not-exported tooltip.
			this.chkBox.setSelected(r instanceof ResourceFile ? ((Boolean) value).booleanValue() : false);
			if (!(r instanceof ResourceFile)) {
				this.setForeground(Color.GRAY);
			}

			if (this.chkBox.isSelected()) {
				this.setToolTipText(plugin.getString("ExtensionViewPanel.Export.ChkBxText"));
			} else {
				this.setToolTipText(plugin.getString("ExtensionViewPanel.NotExport.ChkBxText"));
			}

			this.chkBox.setEnabled(r instanceof ResourceFile);
			this.removeAll();
			this.add(this.chkBox);
		}

		return this;
	}

}
