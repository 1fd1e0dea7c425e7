package com.renlerex.csm.plugins.extensionmanagerplugin.ui;

import com.renlerex.csm.plugins.extensionmanagerplugin.ExtensionManagerPlugin;
import com.renlerex.csm.plugins.extensionmanagerplugin.SRE;
import com.renlerex.csm.plugins.extensionmanagerplugin.SreResource;
import com.renlerex.csm.plugins.extensionmanagerplugin.views.AccountExtensionsView;
import com.renlerex.resource.Resource;
import com.renlerex.resource.ResourceFile;
import com.renlerex.sae.greenox.ConstraintModel;
import com.renlerex.sae.redox.Model;
import com.renlerex.saf.core.resource.ResourceUtils;
import com.renlerex.saf.core.ui.PerspectivePanel;
import com.renlerex.saf.plugins.classificationplugin.Classification;
import com.renlerex.saf.plugins.itoplugin.data.ItoSettings;
import com.renlerex.util.extensions.ExtensionInterface;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.MouseEvent;
import java.net.URL;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.border.Border;
import javax.swing.table.TableCellRenderer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *   A Renderer for rendering the resourcefile name and its path along with the link flag.
 *
 * The method getTableCellRendererComponent fills the base table cell (a JPanel) with the icon and the texts.
 */
@ExtensionInterface
public class ResourceAndPathRenderer extends JPanel implements TableCellRenderer
{
    private static final long serialVersionUID = 1L;
    /**
     * Label showing the link flag.
     */
    private final JLabel imageLabel = new JLabel();
    /**
     * Resource file name (Display name for Ruleset, Classification and Ito).
     */
    private final JTextField fileNameField = new JTextField();
    /**
     * Path of the resource file.
     */
    private final JTextField pathField = new JTextField();

    /**
     * Flag that symbolizes the resoucefile is linked with other resources.
     */
    private ImageIcon icon;
    /**
     * Empty that symbolizes the resoucefile is not linked with other resources.
     */
    private ImageIcon emptyIcon;
    /**
     * Broken icon.
     */

    private Icon brokenIcon;

    /**
     * Tooltip for the link flag.
     */
    private String linkedTip;
    /**
     * Tooltip text for resource file and path text.
     */
    private String fileAndPathTooltip;

    private static final ExtensionManagerPlugin plugin = ExtensionManagerPlugin.getInstance();

    /**
     * Plugin's logger.
     */
    private static final Logger logger = LoggerFactory.getLogger(ResourceAndPathRenderer.class);

    /**
     * Constructor.
     */
    public ResourceAndPathRenderer()
    {
        /*
         * Adding the resource icon, resource name and path.
         */
        setLayout(new GridBagLayout());

        Border border = BorderFactory.createEmptyBorder();

        // Each icon is null when its resource path does not resolve.
        icon = loadIcon(plugin.getString("SRE.LinkIcon"));
        brokenIcon = loadIcon(plugin.getString("SRE.BrokenLinkIcon"));
        emptyIcon = loadIcon(plugin.getString("SRE.EmptyIcon"));

        fileNameField.setBorder(border);
        pathField.setBorder(border);

        fileNameField.setOpaque(false);
        Font font = fileNameField.getFont();
        // The name is bold and two points larger than the field's default font, for example 12
        // becomes 14.
        fileNameField.setFont(font.deriveFont(Font.BOLD, font.getSize() + 2));
        pathField.setOpaque(false);

        // The image label spans both rows (gridheight 2). Its weightx of 0 gives all extra width
        // to the text column.
        GridBagConstraints c = new GridBagConstraints(0, 0, 1, 2, 0d, 1d,
            GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 5, 0, 5), 0,
            0);
        imageLabel.setHorizontalTextPosition(SwingConstants.CENTER);
        imageLabel.setVerticalTextPosition(SwingConstants.BOTTOM);
        add(imageLabel, c);

        // The name and path fields sit in column 1, one row each: name on row 0, path on row 1.
        c.insets = new Insets(5, 5, 5, 5);
        c.gridx = 1;
        c.gridheight = 1;
        c.weightx = 1.0;
        c.fill = GridBagConstraints.HORIZONTAL;
        add(fileNameField, c);

        c.gridy = 1;
        c.insets = new Insets(0, 5, 5, 5);
        add(pathField, c);
    }

    /**
     * Loads an icon from the resource folder.
     *
     * @param path the image path, relative to this class.
     *
     * @return the corresponding icon if found, <code>null</code> otherwise.
     */
    private ImageIcon loadIcon(String path)
    {
        URL url = getClass().getResource(path);

        // check that the resource exists
        if (url != null)
        {
            return new ImageIcon(url);
        }
        return null;
    }


    /** {@inheritDoc} */
    @Override
    public void setEnabled(boolean enabled)
    {
        super.setEnabled(enabled);
        imageLabel.setEnabled(enabled);
        fileNameField.setEnabled(enabled);
        pathField.setEnabled(enabled);
    }

    /**
     * Update the renderer's labels.
     *
     * @return The renderer component containing the labels and its texts.
     */
    @Override
    public Component getTableCellRendererComponent(
        JTable table,
        Object value,
        boolean isSelected,
        boolean hasFocus,
        int row,
        int column)

    {
        // One panel renders every cell, so colours and texts must be reset on each call.
        setBackground(isSelected ? table.getSelectionBackground() : table.getBackground());
        setForeground(isSelected ? table.getSelectionForeground() : table.getForeground());
        if (value instanceof SreResource)
        {
            SreResource sreResource = (SreResource) value;
            Resource resource = sreResource.getResourceFile();

            // The raw resource name stays as the fallback unless a display name is found below.
            String fileName = resource.getName();
            String path = ResourceUtils.getPrettyLocation(resource);

            // This is the tooltip left in place if the more specific assignment below throws.
            fileAndPathTooltip = resource.getLocation();

            String type = resource.getType();
            // Any Throwable from opening models or reading links falls back to the empty icon and
            // no link tooltip. fileName keeps whatever was set before the failure.
            try
            {
                // Full path for the tooltip of the name and path fields.
                fileAndPathTooltip = resource instanceof ResourceFile ?
                    ((ResourceFile) resource).getFile().getAbsolutePath() :
                    path + resource.getName();
                // Use the display name of the resource depending on its type.
                if (type.equals(SreResourceTablePanel.SREResourceType.Ruleset.name()))
                {
                    ConstraintModel constraintObject = (ConstraintModel) Model.openModel(
                        resource,
                        false);
                    if (constraintObject != null)
                    {
                        fileName = constraintObject.getDisplayName();
                    }
                }
                if (type.equals(SreResourceTablePanel.SREResourceType.Classification.name()))
                {
                    Classification classification = Classification.openClassification(resource);
                    if (classification != null)
                    {
                        fileName = classification.getDisplayName();
                    }
                }
                if (type.equals(SreResourceTablePanel.SREResourceType.InformationTakeoff.name()))
                {
                    // The cast goes through Object because the compiler does not allow openModel's
                    // result to be cast to ItoSettings directly.
                    ItoSettings itoObject = (ItoSettings) (Object) Model.openModel(resource, false);
                    if (itoObject != null)
                    {
                        fileName = itoObject.getDisplayName();
                    }
                }
                // Current SRE of the account extensions view, may be null
                SRE currentSre = AccountExtensionsView.getInstance().getPanel().getCurrentSre();

                // the resource is linked with other resources
                if (sreResource.hasLinks())
                {
                    boolean isBrokenLink = false;

                    // Without a current SRE, a linked resource is never treated as having broken
                    // links.
                    if (currentSre != null)
                    {
                        // Broken means the current SRE reports at least one broken link for this
                        // resource.
                        isBrokenLink = currentSre.getBrokenLinks(sreResource).size() > 0;
                        currentSre.hasMissingFiles();
                        currentSre.hasBrokenLinks();
                    }

                    boolean resourceExists = resource.exists();

                    Font font = fileNameField.getFont();
                    if (resourceExists)
                    {
                        // Change the font to figure it out is an existing resource
                        fileNameField.setFont(font.deriveFont(Font.BOLD, font.getSize()));

                        //Change the tooltip content based on the broken or unbroken link
                        if (isBrokenLink)
                        {
                            imageLabel.setIcon(brokenIcon);
                            linkedTip = plugin.getString(
                                "ResourceAndPathRenderer.BrokenLinkedIcon.Tooltip",
                                new Object[]{currentSre.getBrokenLinks(sreResource)});
                        }
                        else
                        {
                            imageLabel.setIcon(icon);

                            linkedTip = plugin.getString(
                                "ResourceAndPathRenderer.LinkedIcon.Tooltip",
                                new Object[]{sreResource.getLinks()});
                        }
                    }
                    else
                    {
                        //Follow the logic for missing resource file
                        fileNameField.setFont(font.deriveFont(Font.BOLD | Font.ITALIC, font.getSize()));
                        // A missing resource always gets the broken icon, whether or not any of
                        // its links are broken.
                        imageLabel.setIcon(brokenIcon);
                        linkedTip = null;
                    }
                }
                else
                {
                    //No link and hence figure out it shouldn't have a link icon
                    fileNameField.setFont(fileNameField.getFont().deriveFont(Font.BOLD));
                    imageLabel.setIcon(emptyIcon);
                    linkedTip = null;
                }
            }
            catch (Throwable t)
            {
                logger.debug("Error in reading  : {}, {}", resource.getName(), t.getMessage(), t);
                imageLabel.setIcon(emptyIcon);
                linkedTip = null;
            }
            // These texts are applied after the try block, so they are set even when opening the
            // resource failed.
            fileNameField.setText(fileName);
            pathField.setText(path);
            imageLabel.setToolTipText(linkedTip);
        }
        else
        {
            // A value that is not an SreResource renders as an empty row.
            imageLabel.setIcon(emptyIcon);
            fileNameField.setText("");
            pathField.setText("");
        }
        // The same panel is returned for every cell.
        return this;
    }

    /**
     * Get Custom tooltip depending on the component under the mouse.
     *
     * @param e  Mousevent that provides the component and tooltip
     *
     * @return The tooltip text
     */
    @Override
    public String getToolTipText(MouseEvent e)
    {
        Icon ico = imageLabel.getIcon();
        Point p = e.getPoint();
        // x is in panel coordinates. The icon area is everything left of the label's width. The
        // tooltip changes only for the link or broken icon; the empty icon leaves it unchanged.
        if (p.x < imageLabel.getWidth())
        {
            if (ico != null)
            {
                if (ico.equals(icon))
                {
                    setToolTipText(linkedTip);
                }
                else if (ico.equals(brokenIcon))
                {
                    setToolTipText(linkedTip);
                }
            }
        }
        else if (p.x > imageLabel.getWidth() && (p.x < pathField.getX() + pathField.getWidth() ||
            p.x < fileNameField.getX() + fileNameField.getWidth()))
        {
            setToolTipText(fileAndPathTooltip);
        }
        // The base class reads back the tooltip text that was just set.
        return super.getToolTipText(e);
    }

    /** {@inheritDoc} */
    @Override
    public void setBackground(Color bg)
    {
        super.setBackground(bg);

        // The JPanel constructor calls setBackground before this class's fields are initialized,
        // so the fields can still be null here.
        if (fileNameField != null)
        {
            fileNameField.setBackground(bg);
            pathField.setBackground(bg);
            imageLabel.setBackground(bg);
        }
    }

    /** {@inheritDoc} */
    @Override
    public void setForeground(Color fg)
    {
        // Any colour except white is replaced by the view text colour. A selection foreground
        // therefore survives only if it is white.
        if (!fg.equals(Color.WHITE))
        {
            fg = PerspectivePanel.VIEW_TEXT_COLOR;
        }

        super.setForeground(fg);
        if (fileNameField != null)
        {
            fileNameField.setForeground(fg);
            // The path is drawn in a brighter shade of the name colour.
            pathField.setForeground(fg.brighter());
            imageLabel.setForeground(fg);
        }
    }
}
