package com.renlerex.saf.plugins.presentationplugin.ui;

import com.google.common.collect.HashMultiset;
import com.google.common.collect.Multiset;
import com.renlerex.sae.greenox.Problem;
import com.renlerex.sae.greenox.ProblemStateInterface;
import com.renlerex.sae.ui.OkCancelDialog;
import com.renlerex.sae.ui.ToolBarButton;
import com.renlerex.sae.ui.Ui;
import com.renlerex.sae.util.Utils;
import com.renlerex.saf.core.AbstractSafAction;
import com.renlerex.saf.plugins.presentationplugin.PresentationPlugin;
import com.renlerex.saf.plugins.presentationplugin.PresentationUtils;
import com.renlerex.util.extensions.ExtensionInterface;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;
import javax.swing.border.TitledBorder;
import javax.swing.plaf.metal.MetalToggleButtonUI;

import org.jdesktop.swingx.WrapLayout;

/**
 * A panel which shows all responsibilities and labels on the system as a toggle button and
 * provides means for modifying them.
 * 
 */
@ExtensionInterface
public class ResponsibilitiesAndLabelsPanel extends JPanel
{
	private static final long serialVersionUID = 1L;

	/**
	 * The action which is used for adding new responsibilities.
	 */
	final class AddPartyAction extends AbstractSafAction
	{
		private static final long serialVersionUID = 1L;

		/**
		 * The dialog to add responsibilities.
		 */
		private class AddResponsibilitiesDialog extends OkCancelDialog
		{
			private static final long serialVersionUID = 1L;

			private final JTextField text = new JTextField();

			/**
			 * Creates a new ok/cancel dialog.
			 */
			public AddResponsibilitiesDialog()
			{
				// The dialog title is the action's short description, taken from the plugin
				// resources.
				super((String)AddPartyAction.this.getValue("ShortDescription"));
				initialize();
				text.setColumns(15);
				text.addActionListener(new ActionListener()
				{
					@Override
					public void actionPerformed(ActionEvent e)
					{
						// Pressing Enter in the field behaves like pressing OK.
						okPressed();
					}
				});
				setFocusComponent(text);
			}

			@Override
			protected JComponent getCustomComponent()
			{
				return text;
			}

			@Override
			protected void okPressed()
			{
				super.okPressed();
				// The text is trimmed first. If it is blank, addResponsibility returns without
				// changing anything.
				ResponsibilitiesAndLabelsPanel.this.addResponsibility(this.text.getText().trim());
			}

		}

		private Container panel;

		/**
		 * Creates the action for adding responsibilities.
		 */
		public AddPartyAction(Container panel)
		{
			// The key prefix selects this action's name, description and icon from the plugin
			// resources.
			super("CoordinationPanel.AddPartyAction",
				PresentationPlugin.getInstance()
					.getResources(),
				1);
			this.panel = panel;
			setEnabled(true);
		}

		@Override
		public void performAction(ActionEvent e)
		{
			AddResponsibilitiesDialog dialog = new AddResponsibilitiesDialog();
			Ui.centerInContainer(dialog, this.panel);
			dialog.setVisible(true);
		}
	}

	/**
	 * The action which is used for adding new labels.
	 */
	final class AddLabelAction extends AbstractSafAction
	{
		private static final long serialVersionUID = 1L;

		/**
		 * The dialog to add labels.
		 */
		private class AddLabelsDialog extends OkCancelDialog
		{
			private static final long serialVersionUID = 1L;

			private final JTextField text = new JTextField();

			/**
			 * Creates a new ok/cancel dialog.
			 */
			public AddLabelsDialog()
			{
				super((String)AddLabelAction.this.getValue("ShortDescription"));
				initialize();
				text.setColumns(15);
				text.addActionListener(new ActionListener()
				{
					@Override
					public void actionPerformed(ActionEvent e)
					{
						okPressed();
					}
				});
				setFocusComponent(text);
			}

			@Override
			protected JComponent getCustomComponent()
			{
				return text;
			}

			@Override
			protected void okPressed()
			{
				super.okPressed();
				ResponsibilitiesAndLabelsPanel.this.addLabel(this.text.getText().trim());
			}

		}

		private Container panel;

		/**
		 * Creates the action for adding labels.
		 */
		public AddLabelAction(Container panel)
		{
			super("CoordinationPanel.AddLabelAction",
				PresentationPlugin.getInstance()
					.getResources(),
				1);
			this.panel = panel;
			setEnabled(true);
		}

		@Override
		public void performAction(ActionEvent e)
		{
			AddLabelsDialog dialog = new AddLabelsDialog();
			Ui.centerInContainer(dialog, this.panel);
			dialog.setVisible(true);
		}
	}

	/**
	 * A text button which does not display itself as selected without the mark if completely
	 * selected set so.
	 */
	abstract class TextToggleButton extends JToggleButton
	{
		private static final long serialVersionUID = 1L;

		private boolean completelySelected = false;

		public boolean eventful = true;

		/**
		 * Called with the full text when the user selects the button while eventful is true.
		 * Subclasses write the change to the problems.
		 */
		public void onSelected(String text)
		{
		};

		public void onDeselected(String text)
		{
		};

		/**
		 * Creates a new text toggle button with given text and selected state.
		 * 
		 * @param text
		 *            the text associated to the object in the button.
		 * @param selected
		 *            true if the status of the button is initially selected.
		 * @param completelySelected
		 *            Whether the object is selected in either all or none of the selected
		 *            percentages.
		 */
		public TextToggleButton(final String text, boolean selected, boolean completelySelected)
		{
			// The face shows only an abbreviation. The full text stays in the tooltip, the
			// selection color and the callbacks.
			super(Utils.createAbbreviation(text), null, selected);
			this.completelySelected = completelySelected;
			addItemListener(new ItemListener()
			{
				@Override
				public void itemStateChanged(ItemEvent e)
				{
					// Unless the item is held by every current problem, an eventful deselect is
					// undone at once. The setSelected(true) call fires a SELECTED event back into this
					// listener, which calls onSelected. So the first click on a partly held item
					// adds it to all problems, and only a later click removes it.
					if (eventful && !TextToggleButton.this.completelySelected)
					{
						if ((e.getStateChange() == ItemEvent.DESELECTED))
						{
							setSelected(true);
							return;
						}
					}
					// The update methods clear this flag while they set selection, so a refresh
					// changes only the button and never writes back to the problems.
					if (eventful)
					{
						if (e.getStateChange() == ItemEvent.SELECTED)
						{
							TextToggleButton.this.onSelected(text);
						}
						else if (e.getStateChange() == ItemEvent.DESELECTED)
						{
							TextToggleButton.this.onDeselected(text);
						}
					}
				}
			});
			setUI(new MetalToggleButtonUI()
			{
				@Override
				protected Color getSelectColor()
				{
					// The fill for the selected state depends on the full text, not on the
					// abbreviation.
					return colorFor(text);
				}

				@Override
				protected Color getFocusColor()
				{
					return Color.GRAY;
				}

			});
			setForeground(Color.WHITE);
			setBackground(Color.LIGHT_GRAY);
			setBorder(new CompoundBorder(new LineBorder(Color.BLACK, 2), new EmptyBorder(2, 4, 2,
				4)));
			setFocusPainted(true);
			setToolTipText(text);
			setFont(getFont().deriveFont(Font.BOLD));
		}

		/**
		 * Sets if the object is selected in either all (button drawn selected) or none (button
		 * deselected when clicked) of the selected percentages. If set true, the button will be
		 * visually selected.
		 * 
		 * @param completelySelected
		 *            whether or not the associated item is selected in all of soon to be selected
		 *            parts.
		 */
		public void setCompletelySelected(boolean completelySelected)
		{
			this.completelySelected = completelySelected;
		}

		@Override
		public void paint(Graphics g)
		{
			// The border is drawn only when the button is selected and held by all problems. A
			// partly held item shows the fill without the border.
			setBorderPainted(isSelected() && this.completelySelected);
			super.paint(g);
		}
	}

	/**
	 * A text button which represents responsibilities.
	 */
	private class ResponsibilityToggleButton extends TextToggleButton
	{
		private static final long serialVersionUID = 1L;

		/**
		 * Creates a new TextToggleButton with given text and selected state.
		 * 
		 * @param text
		 *            the text associated to the object in the button.
		 * @param selected
		 *            true if the status of the button is initially selected.
		 * @param completelySelected
		 *            Whether the object is selected in either all or none of the selected
		 *            percentages.
		 */
		public ResponsibilityToggleButton(String text, boolean selected, boolean completelySelected)
		{
			super(text, selected, completelySelected);
		}

		@Override
		public void onSelected(String text)
		{
			ResponsibilitiesAndLabelsPanel.this.addResponsibility(text);
		}

		@Override
		public void onDeselected(String text)
		{
			ResponsibilitiesAndLabelsPanel.this.removeResponsibility(text);
		}
	}

	/**
	 * A text button which represents labels.
	 */
	private class LabelToggleButton extends TextToggleButton
	{
		private static final long serialVersionUID = 1L;

		/**
		 * Creates a new TextToggleButton with given text and selected state.
		 * 
		 * @param text
		 *            the text associated to the object in the button.
		 * @param selected
		 *            true if the status of the button is initially selected.
		 * @param completelySelected
		 *            Whether the object is selected in either all or none of the selected
		 *            percentages.
		 */
		public LabelToggleButton(String text, boolean selected, boolean completelySelected)
		{
			super(text, selected, completelySelected);
		}

		@Override
		public void onSelected(String text)
		{
			addLabel(text);
		}

		@Override
		public void onDeselected(String text)
		{
			removeLabel(text);
		}
	}

	/**
	 * This field initializer runs before the constructor body, which only makes the button
	 * focusable.
	 */
	private ToolBarButton addResponsibilityButton = new ToolBarButton(new AddPartyAction(this));
	private ToolBarButton addLabelsButton;

	private ProblemStateInterface[] psis;
	private HashMap<String, TextToggleButton> responsibilityButtons;
	private HashMap<String, TextToggleButton> labelButtons;
	private FocusListener focuslistener;
	private JPanel responsibilityPanel;
	private JPanel labelsPanel;

	/**
	 * Creates a new set of panels showing all responsibilities and labels in the system as toggle
	 * buttons.
	 */
	ResponsibilitiesAndLabelsPanel()
	{
		addResponsibilityButton.setFocusable(true);
		this.responsibilityButtons = new HashMap<String, ResponsibilitiesAndLabelsPanel.TextToggleButton>();
		this.addLabelsButton = new ToolBarButton(new AddLabelAction(this));
		this.addLabelsButton.setFocusable(true);
		this.labelButtons = new HashMap<String, ResponsibilitiesAndLabelsPanel.TextToggleButton>();
		setBorder(new TitledBorder(PresentationPlugin.getInstance().getString(
			"CoordinationPanel.ResponsibilitiesAndLabels")));
		this.responsibilityPanel = new JPanel();
		this.labelsPanel = new JPanel();
		// Stacks the responsibilities, a separator and the labels from top to bottom.
		this.setLayout(new BoxLayout(ResponsibilitiesAndLabelsPanel.this, BoxLayout.PAGE_AXIS));
		this.add(responsibilityPanel);
		JSeparator separator = new JSeparator();
		separator.setForeground(Color.lightGray);
		separator.setBackground(Color.lightGray.brighter());
		this.add(separator);
		this.add(labelsPanel);
	}

	/**
	 * Sets the ProblemStateInterfaces for which the responsibilities and labels are displayed.
	 * 
	 * @param psis
	 *            ProblemStateInterface[] of the problems which responsibilities and labels are to
	 *            be displayed.
	 */
	public void setProblemStateInterface(ProblemStateInterface[] psis)
	{
		// updateButtons reads this array, so it has to be set before any add or remove action
		// runs.
		this.psis = psis;
		this.updateButtons();
	}

	/**
	 * Updates the responsibility and label buttons according to the coordination elements of the
	 * problems.
	 */
	private void updateButtons()
	{
		updateResponsibilityButtons();
		updateLabelButtons();
	}

	/**
	 * Updates all the label buttons according to the coordination elements of the problems.
	 */
	private void updateLabelButtons()
	{
		// The TreeSet sorts the names and removes duplicates. It joins the globally known labels
		// with those on the current problems.
		TreeSet<String> allLabels = new TreeSet<String>(Arrays.asList(PresentationUtils
			.getAllLabels()));
		HashMultiset<String> problemLabels = HashMultiset.create();
		for (ProblemStateInterface psi : this.psis)
		{
			if (psi != null)
			{
				ProblemStateInterface sourcePSI = Problem.getSourceProblem(psi);
				problemLabels.addAll(sourcePSI.getCoordination()
					.getLabels());
			}
		}
		allLabels.addAll(problemLabels);
		labelsPanel.removeAll();
		labelsPanel.setLayout(new WrapLayout(FlowLayout.LEFT, 4, 4));

		// Every known button is first reset quietly, so a button that is no longer on any problem
		// ends up deselected without firing removeLabel.
		for (TextToggleButton label : this.labelButtons.values())
		{
			label.eventful = false;
			label.setSelected(false);
			label.eventful = true;
		}
		for (Iterator<Map.Entry<String, TextToggleButton>> iterator = this.labelButtons.entrySet()
			.iterator(); iterator.hasNext();)
		{
			Map.Entry<String, TextToggleButton> entry = iterator.next();
			// removeAll above has already detached all children. Dropping the map entry keeps the
			// stale button from being added again below.
			if (!allLabels.contains(entry.getKey()))
			{
				remove(entry.getValue());
				iterator.remove();
			}
		}

		for (String label : allLabels)
		{
			// Null or empty labels never get a button.
			if (label != null && !label.isEmpty())
			{
				TextToggleButton labelButton = this.labelButtons.get(label);
				if (labelButton == null)
				{
					// New buttons start deselected and partial. The quiet selection step below
					// then sets their real state.
					labelButton = new LabelToggleButton(label, false, false);
					if (this.focuslistener != null)
					{
						labelButton.addFocusListener(this.focuslistener);
					}
					this.labelButtons.put(label, labelButton);
					this.labelsPanel.add(labelButton);
					labelButton.requestFocus();
				}
				else
				{
					this.labelsPanel.add(labelButton);
				}
				// For example, with three problems and a label on two of them, the button is
				// selected but not completely selected. The count reaches psis.length only when no
				// entry is null and every problem has the label.
				labelButton.eventful = false;
				if (problemLabels.contains(label))
				{
					labelButton.setSelected(true);
				}
				else
				{
					labelButton.setSelected(false);
				}
				labelButton.eventful = true;
				if (problemLabels.count(label) == this.psis.length)
				{
					labelButton.setCompletelySelected(true);
				}
				else
				{
					labelButton.setCompletelySelected(false);
				}
			}
		}

		// The add button is appended after the toggle buttons, so it always ends the row.
		this.labelsPanel.add(addLabelsButton);
		this.labelsPanel.revalidate();
		this.labelsPanel.repaint();
	}

	/**
	 * Updates all the responsibilities buttons according to the coordination elements of the
	 * problems.
	 */
	private void updateResponsibilityButtons()
	{
		List<String> list = Arrays.asList(PresentationUtils.getAllResponsibilities());
		HashMultiset<String> problemResponsibilities = HashMultiset.create();
		for (ProblemStateInterface psi : this.psis)
		{
			if (psi != null)
			{
				ProblemStateInterface sourcePSI = Problem.getSourceProblem(psi);
				problemResponsibilities.addAll(sourcePSI.getCoordination()
					.getResponsibilities());
			}
		}
		TreeSet<String> allResponsibilities = new TreeSet<String>(list);
		allResponsibilities.addAll(problemResponsibilities);
		responsibilityPanel.removeAll();
		responsibilityPanel.setLayout(new WrapLayout(FlowLayout.LEFT, 4, 4));

		for (TextToggleButton button : responsibilityButtons.values())
		{
			button.eventful = false;
			button.setSelected(false);
			button.eventful = true;
		}

		for (Iterator<Map.Entry<String, TextToggleButton>> iterator = this.responsibilityButtons
			.entrySet()
			.iterator(); iterator.hasNext();)
		{
			Map.Entry<String, TextToggleButton> entry = iterator.next();
			if (!allResponsibilities.contains(entry.getKey()))
			{
				remove(entry.getValue());
				iterator.remove();
			}
		}

		for (String responsibility : allResponsibilities)
		{
			TextToggleButton responsibilityButton = this.responsibilityButtons.get(responsibility);
			if (responsibilityButton == null)
			{
				responsibilityButton = new ResponsibilityToggleButton(responsibility, false, false);
				if (focuslistener != null)
				{
					responsibilityButton.addFocusListener(focuslistener);
				}
				this.responsibilityButtons.put(responsibility, responsibilityButton);
				responsibilityPanel.add(responsibilityButton);
				responsibilityButton.requestFocus();
			}
			else
			{
				responsibilityPanel.add(responsibilityButton);
			}
			// Selected when at least one source problem has the responsibility. Completely
			// selected only when the count equals psis.length, so a null entry in psis keeps the
			// count below the length.
			responsibilityButton.eventful = false;
			if (problemResponsibilities.contains(responsibility))
			{
				responsibilityButton.setSelected(true);
			}
			else
			{
				responsibilityButton.setSelected(false);
			}
			responsibilityButton.eventful = true;
			if (problemResponsibilities.count(responsibility) == this.psis.length)
			{
				responsibilityButton.setCompletelySelected(true);
			}
			else
			{
				responsibilityButton.setCompletelySelected(false);
			}
		}

		this.responsibilityPanel.add(addResponsibilityButton);
		this.responsibilityPanel.revalidate();
		this.responsibilityPanel.repaint();
	}

	/**
	 * Adds the given responsibility to each of the current problems that doesn't have it yet.
	 * Also, if some other spelling already exists for the same responsibility, that is used
	 * instead.
	 * 
	 * @param responsibility
	 *            String responsibility to add.
	 */
	private void addResponsibility(String responsibility)
	{
		// A blank name is ignored, for example when OK is pressed with an empty field.
		if (responsibility.trim()
			.isEmpty())
		{
			return;
		}
		for (ProblemStateInterface psi : this.psis)
		{
			List<String> responsibilities = new ArrayList<String>(Problem
				.getSourceProblem(psi)
				.getCoordination()
				.getResponsibilities());
			// The check ignores case, and an existing spelling from the global list replaces the
			// typed one: typing "hvac" where "HVAC" exists stores "HVAC". The replaced value
			// carries over to later problems in the loop.
			if (!containsIgnoreCase(responsibility, responsibilities))
			{
				for (String all : Arrays.asList(PresentationUtils.getAllResponsibilities()))
				{
					if (all.toLowerCase()
						.equals(responsibility.toLowerCase()))
					{
						responsibility = all;
						break;
					}
				}
				responsibilities.add(responsibility);
				// Changes go to the source problem, not to the given one. It is marked modified
				// and then propagated forward.
				ProblemStateInterface alter = Problem.getSourceProblem(psi);
				alter.getCoordination()
					.setResponsibilities(responsibilities);
				Problem.markProblemModified(alter);
				Problem.propagateForward(alter);
			}
		}
		// The global list is rebuilt before updateButtons, because updateButtons builds its
		// buttons from that list.
		PresentationUtils.updateAllResponsibilities();
		this.updateButtons();
		PresentationUtils.fireSlideDataChanged(PresentationPlugin.getInstance()
			.getIssueDetailsView());
	}

	/**
	 * Adds the given label to each of the current problems that doesn't have it yet. Also, if some
	 * other spelling already exists for the same label, that is used instead.
	 * 
	 * @param label
	 *            String label to add.
	 */
	private void addLabel(String label)
	{
		if (label.trim()
			.isEmpty())
		{
			return;
		}
		for (ProblemStateInterface psi : this.psis)
		{
			List<String> labelList = new ArrayList<String>(Problem.getSourceProblem(psi)
				.getCoordination()
				.getLabels());
			if (!containsIgnoreCase(label, labelList))
			{
				for (String all : Arrays.asList(PresentationUtils.getAllLabels()))
				{
					if (all.toLowerCase()
						.equals(label.toLowerCase()))
					{
						label = all;
						break;
					}
				}
				labelList.add(label);
				ProblemStateInterface alter = Problem.getSourceProblem(psi);
				alter.getCoordination()
					.setLabels(new HashSet<String>(labelList));
				Problem.markProblemModified(alter);
				Problem.propagateForward(alter);
			}
		}
		PresentationUtils.updateAllLabels();
		this.updateButtons();
		PresentationUtils.fireSlideDataChanged(PresentationPlugin.getInstance()
			.getIssueDetailsView());
	}

	/**
	 * Checks if the given list of strings contains already the string in a case insensitive manner.
	 * 
	 * @param responsibility
	 *            String responsibilty
	 * @param responsibilities
	 *            List<String> responsibilities
	 * @return boolean True if the list contains the given responsibility in a case-insensitive
	 *         manner, false otherwise.
	 */
	private boolean containsIgnoreCase(String responsibility, List<String> responsibilities)
	{
		for (String string : responsibilities)
		{
			if (string.equalsIgnoreCase(responsibility))
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * Removes the given responsibility from the current problems.
	 * 
	 * @param responsibility
	 *            String responsibility to be removed.
	 */
	private void removeResponsibility(String responsibility)
	{
		for (ProblemStateInterface psi : this.psis)
		{
			List<String> responsibilities = new ArrayList<String>(Problem
				.getSourceProblem(psi)
				.getCoordination()
				.getResponsibilities());
			// Removal needs an exact, case-sensitive match, unlike the case-insensitive check in
			// addResponsibility.
			if (responsibilities.contains(responsibility))
			{
				responsibilities.remove(responsibility);
			}
			// Every current problem is written, marked modified and propagated, even one that
			// never had the responsibility.
			ProblemStateInterface alter = Problem.getSourceProblem(psi);
			alter.getCoordination()
				.setResponsibilities(responsibilities);
			Problem.markProblemModified(alter);
			Problem.propagateForward(alter);
		}
		PresentationUtils.updateAllResponsibilities();
		this.updateButtons();
		PresentationUtils.fireSlideDataChanged(PresentationPlugin.getInstance()
			.getIssueDetailsView());
	}

	/**
	 * Removes the given label from the current problems.
	 * 
	 * @param label
	 *            String label to be removed.
	 */
	private void removeLabel(String label)
	{
		for (ProblemStateInterface psi : this.psis)
		{
			HashSet<String> labels = Problem.getSourceProblem(psi)
				.getCoordination()
				.getLabels();
			if (labels.contains(label))
			{
				labels.remove(label);
			}
			// The set from getLabels is edited in place and then passed back through setLabels.
			ProblemStateInterface alter = Problem.getSourceProblem(psi);
			alter.getCoordination()
				.setLabels(labels);
			Problem.markProblemModified(alter);
			Problem.propagateForward(alter);
		}
		PresentationUtils.updateAllLabels();
		this.updateButtons();
		PresentationUtils.fireSlideDataChanged(PresentationPlugin.getInstance()
			.getIssueDetailsView());
	}

	/**
	 * Generates a color for the given text from its hash code.
	 * 
	 * @param text
	 *            The text to generate a color for.
	 * @return the Color generated for the given text.
	 */
	static Color colorFor(String text)
	{
		int hashCode = text.hashCode();
		// Keeps the low 24 bits of the hash as RGB, so the same text always gets the same color. A
		// hash of 0x12345678 gives "#345678", and the mask also removes the sign of a negative
		// hash.
		return Color.decode(String.format("#%06X", 0xFFFFFF & hashCode));
	}
}
