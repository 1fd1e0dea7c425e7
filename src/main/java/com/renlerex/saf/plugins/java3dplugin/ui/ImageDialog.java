package com.renlerex.saf.plugins.java3dplugin.ui;

import com.renlerex.resource.Resource;
import com.renlerex.sae.ui.OkCancelDialog;
import com.renlerex.sae.util.FileTypeFilter;
import com.renlerex.saf.core.AbstractSafAction;
import com.renlerex.saf.core.ui.ResourceType;
import com.renlerex.saf.core.ui.SafOpenDialog;
import com.renlerex.saf.plugins.java3dplugin.Java3dPlugin;
import com.renlerex.saf.plugins.unitsettingplugin.UnitSettingPlugin;
import com.renlerex.util.extensions.ExtensionInterface;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.RenderingHints;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;
import java.io.InputStream;
import java.util.ResourceBundle;
import java.util.prefs.Preferences;

import javax.imageio.ImageIO;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.rendering.PDFRenderer;

/**
 * The dialog for adding an image to the Markups.
 */
@ExtensionInterface
public final class ImageDialog
                               extends OkCancelDialog {
	/** Serial version UID. */
	private static final long serialVersionUID = 1L;

	/** The image resource. */
	private static Resource imageResource = null;

	/** The image preferences. */
	private final Preferences pref;

	/** The selected image. */
	static BufferedImage image = null;

	/** The image path. */
	private final JTextField imagePath = new JTextField(20);

	/** The image height. */
	private final JFormattedTextField imageHeight = new JFormattedTextField(UnitSettingPlugin.getInstance()
	        .getLengthFormat());

	/** The thumb panel. */
	private final ThumbPanel imageThumb = new ThumbPanel();

	/**
	 * Loads the image.
	 */
	private void loadImage() {

		// Load the image
		image = null;
		// The image is cleared first, so a failed or unsupported load leaves it null and OK
		// disabled. ImageIO.read returns null for formats it cannot read. For PDFs only the first
		// page is rendered. Exceptions are printed and swallowed.
		try {
			if (imageResource != null && imageResource.exists()) {
				// The extension check ignores case.
				if (imageResource.getName().toLowerCase().endsWith(".pdf")) {
					try (InputStream in = imageResource.getInputStream(); PDDocument document = PDDocument.load(in)) {
						image = new PDFRenderer(document).renderImage(0);
					}
				} else {
					try (InputStream in = imageResource.getInputStream()) {
						image = ImageIO.read(in);
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// setup buttons
		getOkButton().setEnabled(image != null);
		// Repaint
		imageThumb.repaint();
	}

	/**
	 * Constructor for the ImageDialog.
	 * 
	 * @param parent
	 *            The parent window
	 */
	public ImageDialog(final Window parent) {
		// imageResource and image are static and shared by all instances, so a new dialog reloads
		// the last chosen resource.
		super(parent, Java3dPlugin.getInstance().getString("MarkupAction.ImageDialog.Title"));
		pref = Preferences.userNodeForPackage(ImageDialog.class);
		// Init the dialog
		initialize();
		// Load the image
		loadImage();
	}

	/**
	 * Returns the image height.
	 * 
	 * @return the image height
	 */
	public double getImageHeight() {
		// The field value must be a Double or the cast throws. Heights below 100 are raised to
		// 100.
		return Math.max(((Double) imageHeight.getValue()).doubleValue(), 100.0);
	}

	/**
	 * Returns the custom component to be displayed in the center of the dialog.
	 * 
	 * @return The dialog's custom component. Does not return null.
	 * @see OkCancelDialog#getCustomComponent()
	 */
	@Override
	protected JComponent getCustomComponent() {
		final Java3dPlugin plugin = Java3dPlugin.getInstance();

		// Image source
		imagePath.setEditable(false);
		// The path is left empty when nothing has been chosen or the chosen resource no longer
		// exists.
		imagePath.setText(imageResource != null && imageResource.exists() ? imageResource.getLocation() : "");

		// Image height
		imageHeight.setValue(pref.getDouble("ImageHeight", 2500.0));

		JPanel panel = new JPanel(new GridBagLayout());

		final GridBagConstraints gbc = new GridBagConstraints();
		gbc.gridy = 0;
		gbc.gridx = 0;
		gbc.anchor = GridBagConstraints.WEST;
		gbc.insets = new Insets(5, 0, 0, 5);
		// "Image"
		JLabel label = new JLabel(plugin.getString("MarkupAction.ImageDialog.ResourceLabel"));
		label.setToolTipText(plugin.getString("MarkupAction.ImageDialog.ChooseImageAction.SHORT_DESCRIPTION"));
		panel.add(label, gbc);
		gbc.gridx++;
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.weightx = 1.0;
		panel.add(imagePath, gbc);
		gbc.gridx++;
		gbc.weightx = 0.0;
		panel.add(new JButton(new ChooseImageAction("MarkupAction.ImageDialog.ChooseImageAction",
		        Java3dPlugin.getInstance().getResources(), KeyEvent.VK_UNDEFINED)), gbc);

		gbc.gridy++;
		gbc.gridx = 0;
		gbc.anchor = GridBagConstraints.NORTHWEST;
		// "Preview"
		label = new JLabel(plugin.getString("MarkupAction.ImageDialog.PreviewLabel"));
		label.setToolTipText(plugin.getString("MarkupAction.ImageDialog.PreviewLabel.Tooltip"));
		panel.add(label, gbc);
		gbc.gridx++;
		gbc.weightx = 1.0;
		gbc.weighty = 1.0;
		gbc.fill = GridBagConstraints.BOTH;
		imageThumb.setMinimumSize(new Dimension(200, 200));
		imageThumb.setPreferredSize(new Dimension(200, 200));
		panel.add(imageThumb, gbc);

		gbc.insets = new Insets(10, 0, 0, 5);
		gbc.gridx = 0;
		gbc.weightx = 0.0;
		gbc.weighty = 0.0;
		gbc.gridy++;
		// "Height"
		label = new JLabel(plugin.getString("MarkupAction.ImageDialog.HeightLabel"));
		label.setToolTipText(plugin.getString("MarkupAction.ImageDialog.HeightLabel.Tooltip"));
		panel.add(label, gbc);
		gbc.gridx++;
		panel.add(imageHeight, gbc);

		return panel;
	}

	/**
	 * The action listener for the OK-button.
	 */
	@Override
	protected void okPressed() {
		try {
			// The height is stored before the normal OK handling. A failure to store it is printed
			// and does not stop that handling.
			pref.putDouble("ImageHeight", ((Double) imageHeight.getValue()).doubleValue());
		} catch (Exception e) {
			e.printStackTrace();
		}
		super.okPressed();
	}

	/**
	 * Returns the image.
	 * 
	 * @return the buffered image
	 */
	public BufferedImage getImage() {
		return image;
	}

	/**
	 * The thumb panel.
	 */
	private class ThumbPanel
	                        extends JPanel {

		/** Serial version UID. */
		private static final long serialVersionUID = 1L;

		/**
		 * Paint the panel.
		 * 
		 * @param g
		 *            the <code>Graphics</code> context in which to paint
		 * @see javax.swing.JComponent#paint(java.awt.Graphics)
		 */
		@Override
		public void paint(final Graphics g) {
			super.paint(g);

			// With no image only a gray frame is shown. A cross is added when a resource was
			// chosen but could not be loaded.
			if (image == null) {
				int x2 = getWidth() - 1;
				int y2 = getHeight() - 1;
				g.setColor(Color.GRAY);
				g.drawRect(0, 0, x2, y2);
				if (imageResource != null) {
					g.drawLine(0, 0, x2, y2);
					g.drawLine(0, y2, x2, 0);
				}
			}
			if (image != null) {
				int imageWidth = image.getWidth();
				int imageHeight = image.getHeight();
				int panelWidth = this.getWidth();
				int panelHeight = this.getHeight();
				// The image is scaled to fit while keeping its aspect ratio. For example, a
				// 200×200 panel (ratio 1.0) and a 400×200 image (ratio 0.5) give a 200×100 view.
				double panelAspectRatio = (double) panelHeight / (double) panelWidth;
				double imageAspectRatio = (double) imageHeight / (double) imageWidth;
				int imageViewWidth;
				int imageViewHeight;
				if (panelAspectRatio > imageAspectRatio) { // image fits to panel width
					imageViewWidth = panelWidth;
					imageViewHeight = (int) ((double) imageViewWidth * imageAspectRatio);
				} else { // image fits to panel height
					imageViewHeight = panelHeight;
					imageViewWidth = (int) ((double) imageViewHeight / imageAspectRatio);
				}

				((Graphics2D) g).setRenderingHint(RenderingHints.KEY_INTERPOLATION,
				        RenderingHints.VALUE_INTERPOLATION_BICUBIC);

				g.setColor(Color.GRAY);
				// A one-pixel frame surrounds the image, so the image is drawn one pixel in and
				// two pixels smaller.
				g.drawRect(0, 0, imageViewWidth - 1, imageViewHeight - 1);
				g.drawImage(image, 1, 1, imageViewWidth - 2, imageViewHeight - 2, this);
			}
		}
	}

	/**
	 * The action for setting the image.
	 */
	private class ChooseImageAction
	                               extends AbstractSafAction {
		/** Serial version UID. */
		private static final long serialVersionUID = 1L;

		/**
		 * Constructs a <code>AbstractAction</code> with a name and accelerator key.
		 * 
		 * @param resourceKey
		 *            the resource key used for looking up the name
		 * @param resources
		 *            the resources used for looking up the strings. Must accept get and containsKey commands and must
		 *            not be null.
		 * @param accelerator
		 *            The accelerator key for the action.
		 */
		protected ChooseImageAction(final String resourceKey, final ResourceBundle resources, final int accelerator) {
			super(resourceKey, resources, accelerator);
			setEnabled(true);
		}

		/**
		 * Executed when the action is clicked.
		 * 
		 * @param e
		 *            the event that caused this method call
		 */
		@Override
		public void performAction(final ActionEvent e) {
			FileTypeFilter filter = new FileTypeFilter("gif");
			filter.addExtension("jpg");
			filter.addExtension("jpeg");
			filter.addExtension("png");
			// PDF is accepted here because loadImage renders its first page.
			filter.addExtension("pdf");

			SafOpenDialog fileChooser = new SafOpenDialog(ImageDialog.this, Java3dPlugin.getInstance().getString(
			        "MarkupAction.ImageDialog.Title"), ResourceType.Image.name(), filter);
			fileChooser.getFileChooser().setMultiSelectionEnabled(false);
			// With the accept-all filter off, only the listed types can be chosen.
			fileChooser.getFileChooser().setAcceptAllFileFilterUsed(false);
			if (fileChooser.showOpenDialog() == JFileChooser.APPROVE_OPTION) {
				// The resource is stored statically, so it stays selected for later dialogs.
				imageResource = fileChooser.getSelectedResource();
				imagePath.setText(imageResource.getLocation());
				loadImage();
			}
		}
	}
}
