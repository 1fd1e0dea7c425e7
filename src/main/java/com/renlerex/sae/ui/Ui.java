package com.renlerex.sae.ui;

import com.renlerex.icons.Icons;
import com.renlerex.sae.geometry.GEntity;
import com.renlerex.sae.redox.Entity;
import com.renlerex.sae.redox.Session;
import com.renlerex.sae.renlerex.SEntity;
import com.renlerex.sae.renlerex.construction.ui.ItemTreeCellRenderer;
import com.renlerex.sae.ui.res.Messages;
import com.renlerex.sae.util.FileTypeFilter;
import com.renlerex.sae.util.Utils;
import com.renlerex.saf.core.AbstractSafAction;
import com.renlerex.saf.core.ui.FileChooserExtension;
import com.renlerex.saf.core.ui.SafTable;
import com.renlerex.saf.plugins.modelhandling.BuildingIndustryDomains;
import com.renlerex.util.extensions.ExtensionInterface;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.awt.font.TextAttribute;
import java.io.File;
import java.util.Map;

import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JToggleButton;
import javax.swing.JViewport;
import javax.swing.KeyStroke;
import javax.swing.ListCellRenderer;
import javax.swing.SwingUtilities;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableModel;

/**
 * User interface utilities.
 */
@ExtensionInterface
public class Ui {

	/**
	 * This variable is intended for use in putting an additional knowledge what row height is
	 * considered to be big.
	 */
	public static final int BIG_ROW = 27;

	/**
	 * The area used by the relative placement methods defaults to the primary screen size as read
	 * at class load. setAvailableScreenArea replaces it.
	 */
	private static Point upper = new Point(0, 0);
	private static Point lower = null;
	static {
		Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
		lower = new Point(screenSize.width, screenSize.height);
	}

	private static Rectangle maximumScreenRectangle = null;

	private static ImageIcon frameIcon = null;
	private static Image[] frameIcons = null;

	private static DomainRenderer domainRenderer = null;
	private static ClassRenderer classRenderer = null;

	/**
	 * Adds a new, action key to the action key mapping.
	 * @param component	component to which the actions key mapping will be added
	 * @param action	action whose key stroke (AcceleratorKey) and name (Name) will be added
	 * @param condition	mapping condition (e.g. WHEN_IN_FOCUSED_WINDOW)
	 */
	public static void mapAction(JComponent component, Action action, int condition) {
		// Don't map if not enough modules
		boolean enableMapping = true;
		// Only SAF actions can veto the mapping. Any other action with a keystroke is always
		// mapped.
		if (action instanceof AbstractSafAction) {
			AbstractSafAction safAction = (AbstractSafAction) action;
			enableMapping = safAction.isEnoughModules();
		}

		// Actions without a KeyStroke accelerator are skipped, including those with none at all.
		// The action name is the action-map key, so two actions with the same name on one
		// component share an entry and the last one mapped wins.
		if (enableMapping && action.getValue(Action.ACCELERATOR_KEY) instanceof KeyStroke) {
			KeyStroke stroke = (KeyStroke) action.getValue(Action.ACCELERATOR_KEY);
			Object key = action.getValue(Action.NAME);
			component.getInputMap(condition).put(stroke, key);
			component.getActionMap().put(key, action);
		}
	}

	/**
	 * Appends the accelerator key stroke of the given action to its tooltip text.
	 * @param action to which the key stroke is added
	 */
	public static void addAcceleratorToTooltip(Action action) {
		// "AcceleratorKey" is the string value of Action.ACCELERATOR_KEY.
		if (action != null && action.getValue("AcceleratorKey") instanceof KeyStroke) {
			KeyStroke keyStroke = (KeyStroke) action.getValue(Action.ACCELERATOR_KEY);
			String tooltip = (String) action.getValue(Action.SHORT_DESCRIPTION);
			// A tooltip that already ends with ")" is taken to carry its shortcut, so repeated
			// calls do not append it twice. Any other tooltip ending in ")" is also left
			// unchanged.
			if (keyStroke != null && tooltip != null && !tooltip.endsWith(")")) {

				int modifiers = keyStroke.getModifiers();
				int keyCode = keyStroke.getKeyCode();
				String text = "";
				// For example, the tooltip "Save" with a Ctrl+S stroke becomes "Save (Ctrl+S)".
				// The modifier and key names come from KeyEvent and depend on platform and locale.
				if (modifiers > 0) {
					text = KeyEvent.getKeyModifiersText(modifiers) + "+";
				}
				if (keyCode != KeyEvent.VK_UNDEFINED) {
					text += KeyEvent.getKeyText(keyCode);
				} else {
					// Strokes built from a typed character carry VK_UNDEFINED as key code, so the
					// character itself is shown instead.
					text += keyStroke.getKeyChar();
				}
				action.putValue(Action.SHORT_DESCRIPTION, tooltip + " (" + text + ")");
			}
		}
	}

	/**
	 * Centers the window in the screen if it can't be centered in the parent. Use only if
	 * centered in screen is really wanted.
	 * @param window dialog or frame to be centered in screen
	 */
	@Deprecated
	public static void centerInScreen(Window window) {
		Container parent = window.getParent();
		// Screen centering is used only when the parent is missing or hidden; otherwise the window
		// is placed relative to the parent.
		if (parent == null || !parent.isVisible()) {
			Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
			// Dividing the vertical gap by 2.5 instead of 2 places the window above center. For
			// example, with a screen 1000 high and a window 500 high, y is 200 instead of 250.
			window.setLocation(
				(screenSize.width - window.getSize().width) / 2,
				(int) ((screenSize.height - window.getSize().height) / 2.5));

		} else {
			window.setLocationRelativeTo(parent);
		}
	}

	/**
	 * Creates a panel where the given toggle button and the given label (configured with
	 * correct icon) are added.
	 * @param togglebutton in the panel
	 * @param labelIcon for the label in the panel
	 * @return the newly created panel
	 */
	public static JPanel createBundledIcon(JToggleButton togglebutton, Icon labelIcon) {

		JLabel label = new JLabel();
		label.setIcon(labelIcon);

		JPanel panel = new JPanel(new BorderLayout());
		panel.add(togglebutton, BorderLayout.WEST);
		panel.add(label, BorderLayout.CENTER);

		return panel;
	}

	/**
	 * Wrapper for SafTable offering similar functionality for migration purposes.
	 * @param tableModel the table model used to instantiate the table
	 * @return a new <code>SafTable</code> for the given model
	 */
	@Deprecated
	public static SafTable createTable(TableModel tableModel) {
		return new SafTable(tableModel);
	}

	/**
	 * Creates a {@link JScrollPane} with an alternate color row view port
	 * for the given {@link JTable}.
	 * @param table the table for which the scroll pane is created
	 * @return a new {@link JScrollPane} for the given {@link JTable}
	 */
	public static JScrollPane createScrollPane(JTable table) {
		table.setBorder(null);
		AlternateRowViewPort viewport = new AlternateRowViewPort(table);
		JScrollPane scrollPane = new JScrollPane();
		scrollPane.setViewport(viewport);
		scrollPane.setBorder(null);
		return scrollPane;
	}

	/**
	 * Creates a scroll pane with alternate colors on empty lines when the table is not
	 * large enough to fill the view port.
	 * @param table table to be placed in the scroll pane
	 * @param initialVisibleRowCount number of rows of the table to be made visible initially
	 * @return the created scroll pane
	 */
	public static JScrollPane createScrollPane(JTable table, int initialVisibleRowCount) {
		return createScrollPane(table, initialVisibleRowCount, true);
	}

	/**
	 * Creates a scroll pane with alternate colors on empty lines when the table is not
	 * large enough to fill the view port.
	 * @param table table to be placed in the scroll pane
	 * @param initialVisibleRowCount number of rows of the table to be made visible initially
	 * @param addBorder flag to indicate if a border is added to scroll pane
	 * @return the created scroll pane
	 */
	public static JScrollPane createScrollPane(JTable table, int initialVisibleRowCount, boolean addBorder) {

		// The viewport height is the sum of the first N row heights, and the preferred width is
		// kept. For example, 5 rows of 20 pixels give a height of 100.
		if (initialVisibleRowCount > 0) {
			int rowHeight = 0;
			int rowCount = initialVisibleRowCount;
			for (int index = 0; index < rowCount; index++) {
				rowHeight += table.getRowHeight(index);
			}
			table.setPreferredScrollableViewportSize(new Dimension(
				table.getPreferredScrollableViewportSize().width, rowHeight));
		}

		JScrollPane scrollPane = createScrollPane(table);
		// Only false changes the border here, replacing the null border with an empty one.
		if (!addBorder) {
			scrollPane.setBorder(BorderFactory.createEmptyBorder());
		}
		return scrollPane;
	}

	/**
	 * Changes component width. Location and other dimension (height) preferences remain unchanged.
	 * @param component whose preferred size width is changed
	 * @param width of the component
	 */
	public static void setPreferredWidth(JComponent component, int width) {
		// Setting a preferred size fixes the height at its currently computed value as well. It no
		// longer follows later content changes.
		Dimension size = component.getPreferredSize();
		size.width = width;
		component.setPreferredSize(size);
	}

	/**
	 * Returns a scroll pane ancestor for given child component.
	 * @param component whose scroll pane ancestor is requested
	 * @return ancestor scroll pane or null if not found
	 */
	public static JScrollPane getScrollPaneAncestor(Component component) {

		// The search starts at the parent, so a component that is itself a scroll pane is not
		// returned.
		for (Container parent = component.getParent(); parent != null; parent = parent.getParent()) {
			if (parent instanceof JScrollPane) {
				return (JScrollPane) parent;
			}
		}
		return null;
	}

	/**
	 * Centers the component in the given container. Especially
	 * useful for relocating dialogs, which are not well centered by
	 * <code>setLocationRelativeTo(..)</code>.
	 * Nothing is done if the container is null or not showing.
	 *
	 * @param component to be moved within the given container
	 * @param container the given container
	 */
	public static void centerInContainer(Component component, Container container) {

		int containerX = 0;
		int containerY = 0;

		// getLocationOnScreen throws for components that are not showing, so nothing is moved
		// unless the container is visible on screen.
		if (container != null && container.isShowing()) {

			// Use the showing scroll pane ancestor instead of the container, if there is one
			JScrollPane scroller = getScrollPaneAncestor(container);
			// When the container sits inside a showing scroll pane, the component is centered on
			// the visible scroll area rather than on the whole scrollable view.
			if (scroller != null && scroller.isShowing()) {
				container = scroller;
			}

			Window containerWindow = null;
			if (container instanceof Window) {
				containerWindow = (Window) container;
			} else {
				containerWindow = SwingUtilities.getWindowAncestor(container);
				if (containerWindow == null) {
					// If there's no parent
					// use the root frame that contains all.
					containerWindow = JOptionPane.getRootFrame();
				}
			}
			Dimension windowSize = containerWindow.getSize();
			Point windowLocation = containerWindow.getLocationOnScreen();

			Point containerLocation = container.getLocationOnScreen();
			Dimension containerSize = container.getSize();

			Dimension componentSize = component.getSize();

			containerX = containerLocation.x;
			// Centering and clamping happen only when the window is wider than the component;
			// otherwise x is the container's left edge. For example, a container at x=100, 400
			// wide, with a 200-wide component gives x=200. Because of the else-if, when both edge
			// rules conflict the right-edge rule wins.
			if (windowSize.width > componentSize.width) {
				// Center the component within the container
				containerX += (containerSize.width - componentSize.width) / 2;
				if (containerX > windowLocation.x + windowSize.width - componentSize.width) {
					// Keep the right edge of the component within the window
					containerX = windowLocation.x + windowSize.width - componentSize.width;
				} else if (containerX < containerLocation.x) {
					// Keep the left edge of the component within the container
					containerX = containerLocation.x;
				}
			}


			containerY = containerLocation.y;
			// Vertically, only the bottom edge is kept inside the window. The top edge is bounded
			// by the screen check below.
			if (windowSize.height > componentSize.height) {
				containerY += (containerSize.height - componentSize.height) / 2;
				containerY = Math.min(containerY, windowLocation.y + windowSize.height - componentSize.height);
			}

			// Keep the Y coordinate of the component within the graphics configuration bounds
			// of the window.
			if (containerWindow != null) {
				// The maximum is applied last, so for a component taller than the screen its top
				// edge stays on screen and the bottom overflows.
				Rectangle gcBounds = containerWindow.getGraphicsConfiguration().getBounds();
				containerY = Math.min(containerY, (int) gcBounds.getMaxY() - componentSize.height);
				containerY = Math.max(containerY, (int) gcBounds.getMinY());
			}

			component.setLocation(containerX, containerY);
		}
	}

	/**
	 * Sets the component to be placed and sized between the given screen coordinates.
	 * Note: Only uses the width and height between the points. Not for multiple screens yet.
	 *
	 * @param component to be set in place.
	 * @param upperLeft corner of set place
	 * @param lowerRight corner of set place
	 */
	public static void setLocationAndSize(Component component, Point upperLeft, Point lowerRight) {

		component.setLocation(upperLeft);
		// Width and height are the differences between the points. lowerRight must lie right of
		// and below upperLeft, or the size is negative.
		component.setSize(lowerRight.x - upperLeft.x, lowerRight.y - upperLeft.y);
	}

	/**
	 * Sets the component to be placed and sized between the given screen coordinates.
	 * Note: Only uses the width and height between the points. Not for multiple screens yet.
	 *
	 * @param component to be set in place.
	 * @param upperLeft corner of set place
	 * @param lowerRight corner of set place
	 * @param left placement of left edge between upper and lower (0..1)
	 * @param top placement of top edge between upper and lower (0..1)
	 * @param right placement of right edge between upper and lower (0..1)
	 * @param bottom placement of bottom edge between upper and lower (0..1)
	 */
	public static void setLocationAndSize(Component component, Point upperLeft, Point lowerRight,
			double left, double top, double right, double bottom) {

		// Fractions are interpolated between the corners and truncated. For example, with corners
		// (0,0) and (1000,800), left 0.1 and right 0.6 give x=100 and a width of 500.
		int upperX = (int) (upperLeft.x + left * (lowerRight.x - upperLeft.x));
		int upperY = (int) (upperLeft.y + top * (lowerRight.y - upperLeft.y));

		int lowerX = (int) (upperLeft.x + right * (lowerRight.x - upperLeft.x));
		int lowerY = (int) (upperLeft.y + bottom * (lowerRight.y - upperLeft.y));

		setLocationAndSize(component, new Point(upperX, upperY), new Point(lowerX, lowerY));
	}

	/**
	 * Sets the component to be placed and sized between area set previously.
	 * Note: Only uses the width and height between the points. Not for multiple screens yet.
	 *
	 * @param component to be set in place.
	 * @param left placement of left edge between upper and lower (0..1)
	 * @param top placement of top edge between upper and lower (0..1)
	 * @param right placement of right edge between upper and lower (0..1)
	 * @param bottom placement of bottom edge between upper and lower (0..1)
	 */
	public static void setLocationAndSize(
		Component component, double left, double top, double right, double bottom) {

		setLocationAndSize(component, getUpper(), getLower(), left, top, right, bottom);
	}

	/**
	 * Sets the area in screen to be used for setting dialog locations.
	 * This works fine on single screen environment, but multiple screens will
	 * give some problems.
	 * @param upper to be placed in the left-top corner
	 * @param lower to be placed in the right-bottom corner
	 **/
	public static void setAvailableScreenArea(Point upper, Point lower) {
		// The given Point objects are stored as they are. Changing them afterwards, or changing
		// the ones returned by getUpper and getLower, moves the area.
		Ui.upper = upper;
		Ui.lower = lower;
	}

	/** @return upper left point of available screen area. */
	public static Point getUpper() {
		return upper;
	}

	/** @return lower right point of available screen area. */
	public static Point getLower() {
		return lower;
	}

	/**
	 * Localizes given component according to the relative placement between the corners of
	 * the screen, using available scaling.
	 *
	 * @param component to be relocated to user's preferred screen corner
	 * @param relativeX distance from upper corner set to left edge of the screen (0..1)
	 * @param relativeY distance from upper corner set to upper edge of the screen (0..1)
	 */
	public static void setLocationRelativeToScreen(
		Component component, double relativeX, double relativeY) {

		int useWidth = lower.x - upper.x;
		int useHeight = lower.y - upper.y;

		Dimension componentSize = component.getSize();

		// Relative 0 puts the component at the upper corner and 1 puts its far edge at the lower
		// corner. For example, an area 1000 wide and a component 200 wide at 0.5 give x=400.
		int componentX = upper.x + (int) ((useWidth - componentSize.width) * relativeX);
		int componentY = upper.y + (int) ((useHeight - componentSize.height) * relativeY);

		component.setLocation(componentX, componentY);
	}

	/**
	 * Relocates the given component to the given relative position
	 * corner where the the corner is top left corner, if relative
	 * position is (0,0) or the corners are the following.
	 * 0----1
	 * |    |
	 * 3----2
	 * @param component to be relocated
	 * @param upperLeft top-left corner of the target area
	 * @param lowerRight bottom-right corner of the target area
	 * @param relativeX horizontal relative position of the component (0=left .. 1=right)
	 * @param relativeY vertical relative position of the component (0=top .. 1=bottom)
	 * @param widthIncluded if true, the component width is included in calculations.
	 */
	public static void setLocationRelativeToArea(Component component, Point upperLeft, Point lowerRight,
			double relativeX, double relativeY, boolean widthIncluded) {

		int areaWidth = lowerRight.x - upperLeft.x;
		int areaHeight = lowerRight.y - upperLeft.y;

		// The flag controls both width and height. When false, relative 1 puts the component's
		// top-left corner at the area's far corner, so the component extends past the area.
		int componentWidth = widthIncluded ? component.getWidth() : 0;
		int componentHeight = widthIncluded ? component.getHeight() : 0;

		int componentX = (int) (upperLeft.x + (areaWidth - componentWidth) * relativeX);
		int componentY = (int) (upperLeft.y + (areaHeight - componentHeight) * relativeY);

		component.setLocation(componentX, componentY);
	}

	/**
	 * Relocates the given component to the given relative position
	 * corner where the the corner is top left corner, if relative
	 * position is (0, 0) or the corners are the following.
	 * 0----1
	 * |    |
	 * 3----2
	 * @param component to be relocated
	 * @param upperLeft top-left corner of the target area
	 * @param lowerRight bottom-right corner of the target area
	 * @param relativeX horizontal relative position of the component (0=left .. 1=right)
	 * @param relativeY vertical relative position of the component (0=top .. 1=bottom)
	 */
	public static void setLocationRelativeToArea(Component component, Point upperLeft, Point lowerRight,
			double relativeX, double relativeY) {

		setLocationRelativeToArea(component, upperLeft, lowerRight, relativeX, relativeY, false);
	}

	/**
	 * Relocates the given component to the given relative position
	 * relative to given component. See screen location variant for details.
	 * @param component to be relocated
	 * @param anchorComponent the anchor component of the target area
	 * @param relativeX horizontal relative position of the component (0=left .. 1=right)
	 * @param relativeY vertical relative position of the component (0=top .. 1=bottom)
	 * @param widthIncluded if true, the component width is included into calculations
	 */
	public static void setLocationRelativeToComponent(Component component, Component anchorComponent,
			double relativeX, double relativeY, boolean widthIncluded) {

		// The anchor must be showing, since its screen location is read.
		Point upperLeft = anchorComponent.getLocationOnScreen();
		Point lowerRight = new Point(
			upperLeft.x + anchorComponent.getWidth(), upperLeft.y + anchorComponent.getHeight());

		setLocationRelativeToArea(component, upperLeft, lowerRight,
			relativeX, relativeY, widthIncluded);
	}

	/**
	 * Shows an open or save dialog and returns the chosen file. If the file has no
	 * extension, the default extension of the first filter is assigned to the file.
	 * @param component  a component on which the dialog is displayed
	 * @param file the initial file of the dialog
	 * @param approveButtonText the dialog title
	 * @param filters the filters to be applied in the dialog
	 * @param fileSelectionMode dialog type (OPEN_DIALOG, SAVE_DIALOG, CUSTOM_DIALOG)
	 * @return the chosen file or null if there was no choice
	 */
	public static File getFile(Component component, File file, String approveButtonText,
			FileTypeFilter[] filters, int fileSelectionMode) {

		final String defaultExtension;
		FileChooserExtension fileChooser = new FileChooserExtension(approveButtonText, file, filters);
		centerInContainer(fileChooser, fileChooser.getParent());
		if (filters != null && filters.length > 0) {
			for (FileTypeFilter filter : filters) {
				fileChooser.addChoosableFileFilter(filter);
			}
			// The first filter is the active one and supplies the default extension.
			fileChooser.setFileFilter(filters[0]);
			defaultExtension = filters[0].getDefaultExtension();
		} else {
			defaultExtension = "";
		}
		fileChooser.setDialogTitle(approveButtonText);
		fileChooser.setDialogType(fileSelectionMode);
		fileChooser.setMultiSelectionEnabled(false);
		// A null approve text keeps the dialog type set above; a non-null text would switch the
		// chooser to a custom dialog.
		int result = fileChooser.showDialog(component, null);
		if (result == JFileChooser.APPROVE_OPTION) {
			File selected = fileChooser.getSelectedFile();
			// The result is rebuilt from the chosen directory and name, with the extension added
			// when missing. The file need not exist.
			return new File(
				fileChooser.getSelectedFile().getParent(),
				addExtensionIfMissing(selected.getName(), defaultExtension));
		}
		return null;
	}

	/**
	 * Shows an open or save dialog and returns the chosen file. If the file has no
	 * extension, the default extension of the filter is assigned to the file.
	 * @param component  a component on which the dialog is displayed
	 * @param dialogTitle dialog title
	 * @param filter the filter to be applied in the dialog
	 * @param fileSelectionMode dialog type (OPEN_DIALOG, SAVE_DIALOG, CUSTOM_DIALOG)
	 * @param approveButtonCustomText the text for the replaced approve button
	 * @param directoryPath where dialog is to opened
	 * @return the chosen file or null if there was no choice
	 */
	public static File getFileWithCustomButton(Component component, String dialogTitle,
			FileTypeFilter filter, int fileSelectionMode, String approveButtonCustomText, String directoryPath) {

		return getFileWithCustomButton(component, dialogTitle, filter, fileSelectionMode,
			approveButtonCustomText, new File(directoryPath));
	}

	/**
	 * Shows an open or save dialog and returns the chosen file. If the file has no
	 * extension, the default extension of the filter is assigned to the file.
	 * @param component  a component on which the dialog is displayed
	 * @param dialogTitle dialog title
	 * @param filter the filter to be applied in the dialog
	 * @param fileSelectionMode dialog type (OPEN_DIALOG, SAVE_DIALOG, CUSTOM_DIALOG)
	 * @param approveButtonCustomText the text for the replaced approve button
	 * @param directoryPath where dialog is to opened
	 * @return the chosen file or null if there was no choice
	 */
	public static File getFileWithCustomButton(Component component, String dialogTitle,
			FileTypeFilter filter, int fileSelectionMode, String approveButtonCustomText, File directoryPath) {

		return getFileWithCustomButton(component, dialogTitle, filter, fileSelectionMode,
			approveButtonCustomText, directoryPath, null);
	}

	/**
	 * Shows an open or save dialog and returns the chosen file. If the file has no
	 * extension, the default extension of the filter is assigned to the file.
	 * @param component  a component on which the dialog is displayed
	 * @param dialogTitle dialog title
	 * @param filter the filter to be applied in the dialog
	 * @param fileSelectionMode dialog type (OPEN_DIALOG, SAVE_DIALOG, CUSTOM_DIALOG)
	 * @param approveButtonCustomText the text for the replaced approve button
	 * @param directoryPath where dialog is to opened
	 * @param selectedFile file to be selected by default
	 * @return the chosen file or null if there was no choice
	 */
	public static File getFileWithCustomButton(Component component, String dialogTitle,
		FileTypeFilter filter, int fileSelectionMode, String approveButtonCustomText, File directoryPath, File selectedFile) {

		File dir = directoryPath;

		// MAC SPECIFIC:
		// On Mac a relative directory is turned into an absolute path before it is
		// given to the file chooser.
		if (Utils.isMac) {
			if (!dir.isAbsolute()) {
				dir = new File(dir.getAbsolutePath());
			}
		}

		final String defaultExtension;
		JFileChooser fileChooser = new JFileChooser(dir);
		// The filter must not be null, since it is dereferenced here. On Mac the directory must
		// not be null either.
		defaultExtension = filter.getDefaultExtension();
		fileChooser.setFileFilter(filter);
		fileChooser.setDialogTitle(dialogTitle);
		fileChooser.setDialogType(fileSelectionMode);
		fileChooser.setMultiSelectionEnabled(false);
		if (selectedFile != null) {
			fileChooser.setSelectedFile(selectedFile);
		}

		// Replace approved button text, if one given
		if (approveButtonCustomText != null) {
			fileChooser.setApproveButtonText(approveButtonCustomText);
		}

		int result = fileChooser.showDialog(component, null);
		if (result == JFileChooser.APPROVE_OPTION) {
			File selected = fileChooser.getSelectedFile();
			return new File(
				fileChooser.getSelectedFile().getParent(),
				addExtensionIfMissing(selected.getName(), defaultExtension));
		}
		return null;
	}

	private static String addExtensionIfMissing(String filenameOrPath, String extension) {
		// Any dot in the name counts as an extension. For example, with extension "ifc", "plan"
		// becomes "plan.ifc" and "plan.v2" is returned unchanged.
		int dotIndex = filenameOrPath.lastIndexOf(".");
		if (dotIndex == -1) {
			return "".equals(extension) ? filenameOrPath : filenameOrPath + "." + extension;
		}
		String afterDotIndexString = filenameOrPath.substring(dotIndex + 1);
		String afterDotIndexStringTrimmed = afterDotIndexString.trim();
		if (afterDotIndexStringTrimmed.isEmpty()) {
			return filenameOrPath + extension;
		}
		return filenameOrPath;
	}

	/**
	 * Shows open directory chooser.
	 * @param component  a component on which the dialog is displayed
	 * @param dialogTitle dialog title
	 * @param approveButtonCustomText custom text for approve button
	 * @param filter the directory the dialog starts in
	 * @return the chosen directory or null if there was no choice
	 */
	public static File getDirectory(Component component,
			String dialogTitle, String approveButtonCustomText, File filter) {

		// The parameter named filter is the directory the chooser starts in.
		JFileChooser chooser = new JFileChooser(filter);
		chooser.setDialogTitle(dialogTitle);
		chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
		chooser.setMultiSelectionEnabled(false);

		// Replace approved button text, if one given
		if (approveButtonCustomText != null) {
			chooser.setApproveButtonText(approveButtonCustomText);
		}

		int result = chooser.showDialog(component, null);
		if (result == JFileChooser.APPROVE_OPTION) {
			return chooser.getSelectedFile();
		}
		return null;
	}

	/** @return smc frame icon, for use of question and warnings dialogs for e.g. */
	public static ImageIcon getFrameIcon() {
		// The icon is loaded once and kept for the rest of the session.
		if (frameIcon == null) {
			frameIcon = Icons.getIcon("/icons/file/smc_16x16.png");
		}
		return frameIcon;
	}

	/**
	 * Returns either the viewer icons or smc icons depending on the type of application we are using.
	 *
	 * @return array of icons for viewer or smc
	 */
	public static Image[] getFrameIcons() {
		// The icon set is chosen on the first call only. Session.isViewer is not consulted again,
		// and the 16 and 24 pixel images are shared by both sets.
		if (frameIcons == null) {
			Toolkit toolkit = Toolkit.getDefaultToolkit();
			if (!Session.isViewer()) {
				frameIcons = new Image[] {
					Icons.getIcon("/icons/file/smc_16x16.png").getImage(),
					Icons.getIcon("/com/renlerex/sae/ui/image/smc24x24.png").getImage(),
					Icons.getIcon("/com/renlerex/sae/ui/image/smc32x32.png").getImage(),
					Icons.getIcon("/com/renlerex/sae/ui/image/smc48x48.png").getImage(),
					Icons.getIcon("/com/renlerex/sae/ui/image/smc64x64.png").getImage(),
					Icons.getIcon("/com/renlerex/sae/ui/image/smc96x96.png").getImage(),
					Icons.getIcon("/com/renlerex/sae/ui/image/smc128x128.png").getImage(),
					Icons.getIcon("/com/renlerex/sae/ui/image/smc256x256.png").getImage()
				};
			} else {
				frameIcons = new Image[] {
					Icons.getIcon("/icons/file/smc_16x16.png").getImage(),
					Icons.getIcon("/com/renlerex/sae/ui/image/smc24x24.png").getImage(),
					Icons.getIcon("/com/renlerex/sae/ui/image/smv32x32.png").getImage(),
					Icons.getIcon("/com/renlerex/sae/ui/image/smv48x48.png").getImage(),
					Icons.getIcon("/com/renlerex/sae/ui/image/smv64x64.png").getImage(),
					Icons.getIcon("/com/renlerex/sae/ui/image/smv96x96.png").getImage(),
					Icons.getIcon("/com/renlerex/sae/ui/image/smv128x128.png").getImage(),
					Icons.getIcon("/com/renlerex/sae/ui/image/smv256x256.png").getImage()
				};
			}
		}
		return frameIcons;

	}

	/**
	 * @return smc frame icon, for use of question and warnings dialogs for e.g.
	 */
	@Deprecated
	public static ImageIcon getSmcFrameIcon() {
		return getFrameIcon();
	}

	/**
	 * Asks user to choose between two alternatives (or cancel dialog).
	 * If it is possible, use the variant with a parent component, so the dialog is
	 * placed properly relative to the user interface.
	 *
	 * @param yesText replaces "Yes" button text
	 * @param noText replaces "No" button text
	 * @param question for the user
	 * @param title for the window
	 * @return zero if yes and one if no, -1 if dialog was closed
	 */
	public static int askUser2Alternatives(String yesText, String noText, String question, String title) {

		JOptionPane opt = new JOptionPane();
		opt.setIcon(getFrameIcon());

		// A fresh frame that is never shown owns the dialog so that the dialog takes the frame
		// icon.
		JFrame frame = new JFrame();
		frame.setIconImage(getFrameIcon().getImage());

		Object[] numberOptions = {yesText, noText};
		// With custom options, the result is the index of the pressed button, or
		// JOptionPane.CLOSED_OPTION (-1) when the dialog is closed.
		int numberOptionsReturn = JOptionPane.showOptionDialog(
			frame, question, title, JOptionPane.DEFAULT_OPTION,
			JOptionPane.QUESTION_MESSAGE, null, numberOptions, numberOptions[0]);
		frame.dispose();
		opt.setVisible(false);
		return numberOptionsReturn;
	}

	/**
	 * Asks user to choose between two alternatives (or cancel dialog).
	 *
	 * @param parent the parent which owns the dialog
	 * @param yesText replaces "Yes" button text
	 * @param noText replaces "No" button text
	 * @param question for the user
	 * @param title for the window
	 * @return zero if yes and one if no, -1 if dialog was closed
	 */
	public static int askUser2Alternatives(Component parent,
			String yesText, String noText, String question, String title) {

		JOptionPane opt = new JOptionPane();
		opt.setIcon(getFrameIcon());

		Object[] numberOptions = {yesText, noText};
		int numberOptionsReturn = JOptionPane.showOptionDialog(
			parent, question, title, JOptionPane.DEFAULT_OPTION,
			JOptionPane.QUESTION_MESSAGE, null, numberOptions, numberOptions[0]);
		opt.setVisible(false);
		return numberOptionsReturn;
	}

	/**
	 * Asks user to choose between three alternatives (or cancel dialog).
	 * If it is possible, use the variant with a parent component, so the dialog is
	 * placed properly relative to the user interface.
	 *
	 * @param firstText replaces first button text
	 * @param secondText replaces second button text
	 * @param thirdText replaces third button text
	 * @param questionText for the user
	 * @param titleText for the window
	 * @return zero if first text, one if second button and two for third,
	 * -1 if dialog was closed
	 */
	public static int askUser3Alternatives(String firstText, String secondText, String thirdText,
			String questionText, String titleText) {

		JOptionPane opt = new JOptionPane();
		opt.setIcon(getFrameIcon());

		Object[] numberOptions = {firstText, secondText, thirdText};
		// With a null parent, the dialog uses the option pane's default frame for placement.
		int numberOptionsReturn = JOptionPane.showOptionDialog(
			null, questionText, titleText, JOptionPane.DEFAULT_OPTION,
			JOptionPane.QUESTION_MESSAGE, null, numberOptions, numberOptions[0]);
		opt.setVisible(false);
		return numberOptionsReturn;
	}

	/**
	 * Asks user to choose between three alternatives (or cancel dialog).
	 *
	 * @param parent the parent whose bounds are used for placing the dialog
	 * @param yesText replaces first button text
	 * @param saveAsText replaces second button text
	 * @param noText replaces third button text
	 * @param questionText for the user
	 * @param titleText for the window
	 * @return zero if first yes text, one if second button and two for third,
	 * -1 if dialog was closed
	 */
	public static int askUser3Alternatives(Component parent, String yesText, String saveAsText,
			String noText, String questionText, String titleText) {

		JOptionPane opt = new JOptionPane();
		opt.setIcon(getFrameIcon());

		Object[] numberOptions = {yesText, saveAsText, noText};
		int numberOptionsReturn = JOptionPane.showOptionDialog(
			parent, questionText, titleText, JOptionPane.DEFAULT_OPTION,
			JOptionPane.QUESTION_MESSAGE, null, numberOptions, numberOptions[0]);
		opt.setVisible(false);
		return numberOptionsReturn;

	}

	/**
	 * One renderer instance serves every list and table that asks for it. It holds only per-paint
	 * state.
	 */
	private static DomainRenderer getDomainRenderer() {
		if (domainRenderer == null) {
			domainRenderer = new DomainRenderer();
		}
		return domainRenderer;
	}

	/** @return domain list cell renderer, for applications passing in lists. */
	public static ListCellRenderer getDomainListCellRenderer() {
		return getDomainRenderer();
	}

	/** @return domain table cell renderer, for use in tables. */
	public static TableCellRenderer getDomainTableCellRenderer() {
		return getDomainRenderer();
	}

	static String getClassDisplayName(Class<?> clazz) {
		String localizedClassName = null;

		// Only Entity itself maps to "any". Geometry entity classes are tried before all other
		// classes, which fall back to SEntity naming.
		if (clazz.equals(Entity.class)) {
			localizedClassName = Messages.getString("Ui.ANY");

		} else if (GEntity.class.isAssignableFrom(clazz)) {
			localizedClassName = GEntity.getLocalizedClassName(clazz);

		} else {
			localizedClassName = SEntity.getLocalizedClassName(clazz);
		}
		return localizedClassName;
	}

	private static ClassRenderer getClassRenderer() {
		if (classRenderer == null) {
			classRenderer = new ClassRenderer();
		}
		return classRenderer;
	}

	/** @return class list cell renderer, for applications passing in lists. */
	public static ListCellRenderer getClassListCellRenderer() {
		return getClassRenderer();
	}

	/** @return class table cell renderer, for use in tables. */
	public static TableCellRenderer getClassTableCellRenderer() {
		return getClassRenderer();
	}

	/**
	 * Table cell editor for construction type.
	 * @param tableModel for the table
	 * @param typeColumnModelIndex for class column, the column from
	 * which the class of the row is defined.
	 * @return cell editor for construction type.
	 */
	public static ComboBoxPanelCellEditor getConstructionTypeCellEditor(TableModel tableModel, int typeColumnModelIndex) {
		return new ConstructionTypeEditor(tableModel, typeColumnModelIndex);
	}

	/**
	 * Table cell editor for construction type.
	 * @param tableModel for the table
	 * @param clazz for the renderer (assuming one value for all)
	 * @return cell editor for construction type.
	 */
	public static ComboBoxPanelCellEditor getConstructionTypeCellEditor(TableModel tableModel, Class<?> clazz) {
		return new ConstructionTypeEditor(tableModel, clazz);
	}

	/**
	 * Returns underlined font derived from the given font.
	 * @param font to be underlined
	 * @return underlined font
	 */
	public static Font getUnderlinedFont(Font font) {

		// Create map containing the font attributes
		@SuppressWarnings("unchecked")
		Map<TextAttribute, Object> map = (Map<TextAttribute, Object>) font.getAttributes();

		// Add text style
		map.put(TextAttribute.UNDERLINE, TextAttribute.UNDERLINE_ON);

		return font.deriveFont(map);
	}

	/**
	 * Returns rectangle that covers all available screens.
	 * @return rectangle that includes all available screens.
	 */
	public static Rectangle getMaximumScreenRectangle() {
		// The union of all screen bounds is computed once. Later changes in screen layout are not
		// picked up.
		if (maximumScreenRectangle == null) {
			maximumScreenRectangle = new Rectangle();

			GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
			GraphicsDevice[] devices = ge.getScreenDevices();
			for (GraphicsDevice device : devices) {
				maximumScreenRectangle.add(device.getDefaultConfiguration().getBounds());
			}
		}
		return maximumScreenRectangle;
	}

	/**
	 * Executes the runnable within AWT event queue.
	 * @param runnable to be executed
	 */
	public static void runInEventQueue(Runnable runnable) {

		// On the event thread the runnable runs before this returns; from other threads it is only
		// queued, so callers cannot rely on it having run.
		if (SwingUtilities.isEventDispatchThread()) {
			runnable.run();
		} else {
			SwingUtilities.invokeLater(runnable);
		}
	}

	/**
	 * Creates a combo box with a preferred width of 300 pixels.
	 * @param items contents immediately to combo box
	 * @param isEditable when true the combo box user can edit the entries
	 * @return a JComboBox that created with the given parameters and has
	 * preferred width 300.
	 */
	public static JComboBox createComboBox(Object[] items, boolean isEditable) {
		@SuppressWarnings("unchecked")
		JComboBox comboBox = (items == null) ? new JComboBox() : new JComboBox(items);
		comboBox.setEditable(isEditable);
		// Only the width is fixed at 300; the preferred height stays at its computed value.
		setPreferredWidth(comboBox, 300);
		return comboBox;
	}

	/**
	 * List model for construction type.
	 */
	private static class ConstructionTypeListModel extends AbstractComboBoxPanelModel {

		private static final long serialVersionUID = 1L;

		private Class<?> clazz = null;

		/** @see AbstractComboBoxPanelModel#getInfoClass() */
		@Override
		protected Class<?> getInfoClass() {
			return clazz;
		}

		/** @see AbstractComboBoxPanelModel#getInfoValue(Object) */
		@Override
		protected Object getInfoValue(Object selectedValue) {
			String value = null;
			// The value is null until the editor has set a class, and for selections that are not
			// SEntity values.
			if (clazz != null) {
				if (selectedValue instanceof SEntity) {
					value = ((SEntity) selectedValue).getType(true);
				}
			}
			return value;
		}
	}

	/**
	 * Cell editor for construction type column.
	 */
	private static class ConstructionTypeEditor extends ComboBoxPanelCellEditor {

		private static final long serialVersionUID = 1L;

		private final ConstructionTypeListModel typeListModel;
		private final TableModel tableModel;
		private final int typeColumn;
		private final Class<?> clazz;

		/**
		 * Default constructor.
		 * @param tableModel for the editor's table
		 * @param typeColumnModelIndex for class column, the column from
		 * which the class of the row is defined.
		 */
		public ConstructionTypeEditor(TableModel tableModel, int typeColumnModelIndex) {
			this(new ConstructionTypeListModel(), tableModel, typeColumnModelIndex, null);
		}

		private ConstructionTypeEditor(
			ConstructionTypeListModel listModel, TableModel tableModel, int typeColumnModelIndex, Class<?> clazz) {

			super(listModel, listModel, true);
			typeListModel = listModel;
			this.tableModel = tableModel;
			this.typeColumn = typeColumnModelIndex;
			this.clazz = clazz;
		}

		/**
		 * Second constructor.
		 * @param tableModel for the editor's table
		 * @param clazz class assumed for all rows
		 */
		public ConstructionTypeEditor(TableModel tableModel, Class<?> clazz) {
			// No type column is used when a class is given, so -1 marks it as unused.
			this(new ConstructionTypeListModel(), tableModel, -1, clazz);
		}

		@Override
		public Component getTableCellEditorComponent(
			JTable table, Object value, boolean isSelected, int row, int column) {

			// Class of this row.
			Class<?> clazz = (this.clazz != null) ? this.clazz : (Class<?>) tableModel.getValueAt(row, typeColumn);
			// The shared list model is pointed at this row's class before the editor component is
			// built. Every edit therefore sees the class of the row being edited.
			typeListModel.clazz = clazz;

			return super.getTableCellEditorComponent(table, value, isSelected, row, column);
		}
	}

	/**
	 * Class renderer.
	 */
	private static class ClassRenderer extends DefaultTableCellRenderer implements ListCellRenderer {

		private static final long serialVersionUID = 1L;

		private static ItemTreeCellRenderer itemTreeCellRenderer = new ItemTreeCellRenderer();

		/**
		 * Any-entity is shown without an icon; other classes take the leaf icon of the shared tree
		 * renderer.
		 */
		private static Icon getClassIcon(Class<?> clazz) {
			// Any entity is shown without an icon.
			return (Entity.class == clazz) ? null : itemTreeCellRenderer.getLeafIcon(clazz);
		}

		@Override
		public Component getListCellRendererComponent(
			JList list, Object value, int index, boolean isSelected, boolean b) {

			// DefaultTableCellRenderer knows nothing of lists, so list colors, font and opacity
			// are applied by hand.
			if (isSelected) {
				setBackground(list.getSelectionBackground());
				setForeground(list.getSelectionForeground());
			} else {
				setBackground(list.getBackground());
				setForeground(list.getForeground());
			}
			if (value instanceof Class<?>) {
				Class<?> clazz = (Class<?>) value;
				setIcon(getClassIcon(clazz));
				setText(getClassDisplayName(clazz));
			} else {
				if (value != null) {
					setIcon(null);
					setText(value.toString());
				} else {
					setIcon(null);
					setText("");
				}
			}
			setEnabled(list.isEnabled());
			setFont(list.getFont());
			setOpaque(true);
			return this;
		}

		@Override
		public Component getTableCellRendererComponent(
			JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {

			String text = null;
			if (value instanceof Class<?>) {
				Class<?> clazz = (Class<?>) value;
				setIcon(getClassIcon(clazz));
				text = getClassDisplayName(clazz);
			} else {
				setIcon(null);
				text = (value != null) ? value.toString() : null;
			}
			setEnabled(table.isEnabled());

			// Only the display text is handed to the superclass, which applies the table's
			// selection colors and sets the text. The icon set above is kept.
			return super.getTableCellRendererComponent(table, text, isSelected, hasFocus, row, column);
		}
	}

	/**
	 * Fills up the gaps where the table doesn't reach the bottom
	 * of the viewport by filling it with the alternating colors.
	 */
	private static class AlternateRowViewPort extends JViewport {

		private static final long serialVersionUID = 1L;

		private final int rowHeight;

		private final JTable table;

		/**
		 * Default constructor.
		 * @param table for the viewport.
		 */
		public AlternateRowViewPort(JTable table) {
			super();
			this.table = table;
			// The row height is read once, here. A later setRowHeight on the table is not
			// reflected in the painted bands, and per-row heights are ignored.
			this.rowHeight = table.getRowHeight();
			this.setView(table);
			this.setBackground(table.getBackground());
		}

		/** @see javax.swing.JViewport#paintChildren(java.awt.Graphics) */
		@Override
		protected void paintChildren(Graphics g) {
			// A zero row height would divide by zero when counting empty rows, so nothing extra is
			// painted then.
			if (rowHeight > 0) {

				// Paint alternating background rectangles below the table rows,
				// fading towards white.
				Color color = AlternateColorHighlighter.ALTERNATE_COLOR;
				g.setColor(color);

				int width = getWidth();
				int viewportHeight = getHeight();

				// How many rows are in the table.
				int rowCount = table.getRowCount();

				// How many pixels are covered by these rows.
				int coveredHeight = rowCount * rowHeight;
				// Any area remaining below rows.
				int remainingHeight = viewportHeight - coveredHeight;

				// How many empty rows visually fit into the remaining height.
				int easyRowCount = remainingHeight / rowHeight;

				// The index starts at the table's row count so the stripe pattern carries on from
				// the last real row. Only odd indices are filled; even ones show the viewport
				// background, which the constructor set to the table background. If the table
				// already fills the viewport, remainingHeight is zero or negative and the loop
				// does not run.
				for (int offset = 0, index = rowCount; offset < easyRowCount; offset++, index++) {

					if (index % 2 != 0) {

						// Each filled band is blended from the alternate color toward white in
						// proportion to its position. For example, with 10 empty rows, the band at
						// offset 5 is mixed half and half. Offset 0 uses the pure alternate color,
						// and no band reaches full white because offset stays below easyRowCount.
						double ratio = (double) offset / easyRowCount;
						double anti = 1 - ratio;

						int anti_r = (int) (anti * color.getRed() + ratio * 255);
						int anti_g = (int) (anti * color.getGreen() + ratio * 255);
						int anti_b = (int) (anti * color.getBlue() + ratio * 255);
						g.setColor(new Color(anti_r, anti_g, anti_b));
						g.fillRect(0, coveredHeight, width, rowHeight);
					}

					coveredHeight += rowHeight;
				}

			}
			// The bands are painted before the children so the table draws over them. Only the
			// area below the last row shows the bands.
			super.paintChildren(g);
		}
	}

}
