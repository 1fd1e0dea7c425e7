package com.renlerex.saf.plugins.java3dplugin.ui;

import com.renlerex.sae.ui.AbstractToggleAction;
import com.renlerex.saf.core.DefaultViewToolBar;
import com.renlerex.saf.plugins.java3dplugin.Java3dPlugin;
import com.renlerex.util.extensions.ExtensionInterface;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;

import javax.swing.DefaultBoundedRangeModel;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.SwingConstants;

/**
 * The Footprints combined user interface. It hosts the ToolBar from where the user can
 * toggle the different footprint elements and also the two sliders linked to the
 * footprint level range models.
 */
@ExtensionInterface
public class FootprintsControlPanel
                                    extends JPanel {

	/** Serial version UID. */
	private static final long serialVersionUID = 1L;

	/** Slider that allows the setting of the lower bounds of the building level. */
	private JSlider bottomSlider = null;

	/** Slider that allows the setting of the upper bounds of the building level. */
	private JSlider topSlider = null;

	/** Model synchronized with the bottom slider. */
	private final DefaultBoundedRangeModel bottomRangeModel;

	/** Model synchronized with the top slider. */
	private final DefaultBoundedRangeModel topRangeModel;

	/**
	 * Constructs the FootprintsControlPanel by initializing sliders' models
	 * and creating the combined panel.
	 *
	 * @param actions
	 *            an array of actions linked to the toggle buttons available
	 *            in this panel.
	 * @param bottomRangeModel
	 *            model synchronized with the bottom slider.
	 * @param topRangeModel
	 *            model synchronized with the top slider.
	 */
	public FootprintsControlPanel(
	                              AbstractToggleAction[] actions,
	                              DefaultBoundedRangeModel bottomRangeModel,
	                              DefaultBoundedRangeModel topRangeModel)
	{
		// The range models are shared with the caller. Each slider is built on its model, so
		// moving a slider changes the model and model changes move the slider.
		super(new GridBagLayout());

		this.bottomRangeModel = bottomRangeModel;
		this.topRangeModel = topRangeModel;

		setName(Java3dPlugin.getInstance().getString("Settings.Footprint.NAME"));
		setBorder(null);
		setOpaque(false);

		GridBagConstraints gbc = new GridBagConstraints();
		gbc.gridx = 0;
		gbc.gridy = 0;
		gbc.weightx = 0.0;
		gbc.anchor = GridBagConstraints.NORTHWEST;
		gbc.fill = GridBagConstraints.NONE;
		gbc.insets = new Insets(10, 0, 0, 0);
		DefaultViewToolBar toolBar = new DefaultViewToolBar();
		toolBar.setThemeSupport(true);
		toolBar.setOrientation(SwingConstants.VERTICAL);
		// The toolbar is sized for five buttons in one column. With more actions, GridLayout adds
		// columns. Null actions are skipped.
		toolBar.setLayout(new GridLayout(5, 1, 0, 5));
		for (AbstractToggleAction abstractToggleAction : actions) {
			if (abstractToggleAction != null) {
				toolBar.add(abstractToggleAction);
			}
		}
		add(toolBar, gbc);
		// With weighty 1 the sliders take the remaining height. The top slider is placed above the
		// bottom one.
		gbc.fill = GridBagConstraints.VERTICAL;
		gbc.anchor = GridBagConstraints.EAST;
		gbc.weighty = 1.0;
		gbc.gridy++;
		add(getTopSlider(), gbc);
		// GridBagLayout copies constraints when a component is added, so these insets apply only
		// to the bottom slider.
		gbc.insets = new Insets(5, 0, 10, 0);
		gbc.gridy++;
		add(getBottomSlider(), gbc);
	}

	/**
	 * Builds the bottom slider part.
	 */
	private JSlider getBottomSlider() {
		// The slider is built once; later calls return the same instance.
		if (bottomSlider == null) {
			bottomSlider = new JSlider(bottomRangeModel);
			bottomSlider.setBorder(null);
			bottomSlider.setOpaque(false);
			bottomSlider.setOrientation(SwingConstants.VERTICAL);
			String toolTip = Java3dPlugin.getInstance().getString("FootprintsControlPanel.BottomSliderToolTip");
			bottomSlider.setToolTipText(toolTip);
			bottomSlider.setFocusable(false);
			bottomSlider.setPaintTicks(true);
		}
		return bottomSlider;
	}

	/**
	 * Builds the upper slider part.
	 */
	private JSlider getTopSlider() {
		if (topSlider == null) {
			topSlider = new JSlider(topRangeModel);
			topSlider.setBorder(null);
			topSlider.setOpaque(false);
			topSlider.setOrientation(SwingConstants.VERTICAL);
			String toolTip = Java3dPlugin.getInstance().getString("FootprintsControlPanel.TopSliderToolTip");
			topSlider.setToolTipText(toolTip);
			topSlider.setFocusable(false);
			topSlider.setPaintTicks(true);
		}
		return topSlider;
	}

}// FootprintsControlPanel ends
