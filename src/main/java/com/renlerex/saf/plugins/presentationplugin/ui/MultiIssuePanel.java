/*
 * Shows and edits coordination fields shared by a set of problems: a resolution box, a status box,
 * a responsibilities and labels panel, and a one-line comment editor. setProblemStateInterfaces
 * first saves any pending comment, then stores the array and rebuilds both boxes from the allowed
 * values and the current values of all problems. Picking an item writes it to the source problem
 * of every stored entry, marks that problem modified and propagates its coordination. The item
 * listeners are attached only by refreshComboBox, so the boxes write nothing until
 * setProblemStateInterfaces has supplied the array.
 */
package com.renlerex.saf.plugins.presentationplugin.ui;

import com.renlerex.sae.greenox.IssueViewpoint;
import com.renlerex.sae.greenox.Problem;
import com.renlerex.sae.greenox.ProblemStateInterface;
import com.renlerex.sae.redox.IssueCoordination;
import com.renlerex.sae.redox.Session;
import com.renlerex.sae.util.Utils;
import com.renlerex.saf.core.DefaultViewToolBar;
import com.renlerex.saf.plugins.presentationplugin.Comment;
import com.renlerex.saf.plugins.presentationplugin.PresentationPlugin;
import com.renlerex.saf.plugins.presentationplugin.PresentationUtils;
import com.renlerex.util.extensions.ExtensionInterface;

import java.awt.Color;
import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.HierarchyEvent;
import java.awt.event.HierarchyListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * Panel for queries that have multiple problems in the result.
 * <p>
 * It contains global properties like Resolution or BCF Status that can be set for all problems at
 * once. It also contains a comment editor which allows inserting the same comment for all problems
 * in the query result.
 *
 */
@ExtensionInterface
public class MultiIssuePanel
    extends JPanel
{
	private static final long serialVersionUID = 1L;

	/** Problem state interfaces associated with content of the browser */
	private ProblemStateInterface[] psis;
	private final JLabel resolutionLabel = new JLabel(
	    PresentationPlugin.getInstance().getString("CoordinationPanel.Resolution"));
	private final JLabel bcfStatusLabel = new JLabel(
	    PresentationPlugin.getInstance().getString("CoordinationPanel.BCFStatus"));
	/**
	 * The boxes hold Object because a null item and the multipleValues text are mixed in with real
	 * values.
	 */
	private final JComboBox<Object> resolutionComboBox = new JComboBox<>();
	private final JComboBox<Object> bcfStatusComboBox = new JComboBox<>();

	private final ResponsibilitiesAndLabelsPanel responsibilityListPanel =
	    new ResponsibilitiesAndLabelsPanel();

	/**
	 * Built once in the constructor, then detached and reattached around each rebuild so that
	 * selections made in code are not written back to the problems.
	 */
	private ItemListener resolutionListener;
	private ItemListener bcfStatusListener;
	/**
	 * Set on the issue details view by each setProblemStateInterfaces call; its label shows the
	 * number of problems.
	 */
	private DefaultViewToolBar tb = new DefaultViewToolBar();
	private JLabel tbLabel = new JLabel();
	private JTextField commentEditor = new JTextField();
	private JLabel commentUserLabel = new JLabel();
	/**
	 * Added as a real item when the problems disagree, and removed again by the listeners once the
	 * user picks a value.
	 */
	private String multipleValues =
	    PresentationPlugin.getInstance().getString("CoordinationPanel.Multiple");

	/**
	 * Constructs the multi issue panel.
	 */
	public MultiIssuePanel()
	{
		setLayout(new GridBagLayout());

		tb.add(tbLabel);
		GridBagConstraints labelConstraints = new GridBagConstraints(0, 0, 1, 1, 0, 0,
		    GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(10, 10, 0, 10), 0, 0);

		// Components go in column 1 and stretch horizontally, while labels go in column 0 without
		// fill; the pre-increments below start the first row at 1.
		GridBagConstraints componentConstraints = new GridBagConstraints(1, 0, 1, 1, 1, 0,
		    GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(10, 0, 0, 10), 0,
		    0);

		labelConstraints.gridy = ++componentConstraints.gridy;
		add(this.resolutionLabel, labelConstraints);
		this.resolutionComboBox.setEnabled(!Session.isViewer());
		// Editable so that a new resolution can be typed; the listener records it with
		// PresentationUtils.addResolution.
		this.resolutionComboBox.setEditable(true);
		this.resolutionComboBox.setRenderer(new DefaultListCellRenderer()
		{
			private static final long serialVersionUID = 1L;

			@Override
			public Component getListCellRendererComponent(JList<?> list, Object value, int index,
			    boolean isSelected, boolean cellHasFocus)
			{
				JLabel result = (JLabel)super.getListCellRendererComponent(list, value, index, isSelected,
				    cellHasFocus);

				// Index -1 is the closed box's own display; a null selection there, which
				// refreshComboBox makes when the one shared resolution is an empty string, is
				// shown with the multipleValues text.
				if (index == -1 && value == null)
				{
					result.setText(MultiIssuePanel.this.multipleValues);
				}

				return result;
			}
		});

		add(this.resolutionComboBox, componentConstraints);

		this.resolutionListener = new ItemListener()
		{
			@Override
			public void itemStateChanged(ItemEvent e)
			{
				if (e.getStateChange() == ItemEvent.SELECTED)
				{
					// Drops the placeholder items once a real value is chosen; removeItem on an
					// item not in the list changes nothing.
					MultiIssuePanel.this.resolutionComboBox.removeItem(null);
					MultiIssuePanel.this.resolutionComboBox.removeItem(MultiIssuePanel.this.multipleValues);
					for (ProblemStateInterface problemStateInterface : MultiIssuePanel.this.psis)
					{
						ProblemStateInterface psi = Problem.getSourceProblem(problemStateInterface);
						IssueCoordination ic = psi.getCoordination();
						// Each problem's current resolution is compared with the selection, so
						// only problems whose value differs are marked modified and propagated.
						String newResolution = (String)MultiIssuePanel.this.resolutionComboBox.getSelectedItem();
						if (!ic.getResolution().equals(newResolution))
						{
							ic.setResolution(newResolution);
							PresentationUtils.addResolution(newResolution);
							Problem.markProblemModified(psi);
							Problem.propagateCoordination(psi);
						}
					}

					PresentationUtils.fireSlideDataChanged(this);
				}
			}
		};

		labelConstraints.gridy = ++componentConstraints.gridy;
		add(this.bcfStatusLabel, labelConstraints);
		this.bcfStatusComboBox.setEnabled(!Session.isViewer());
		// Not editable, so only listed statuses can be chosen; the value is stored as the
		// coordination's topic type.
		this.bcfStatusComboBox.setEditable(false);
		add(this.bcfStatusComboBox, componentConstraints);
		this.bcfStatusListener = new ItemListener()
		{
			@Override
			public void itemStateChanged(ItemEvent e)
			{
				if (e.getStateChange() == ItemEvent.SELECTED)
				{
					MultiIssuePanel.this.bcfStatusComboBox.removeItem(null);
					MultiIssuePanel.this.bcfStatusComboBox.removeItem(MultiIssuePanel.this.multipleValues);
					for (ProblemStateInterface problemStateInterface : MultiIssuePanel.this.psis)
					{
						ProblemStateInterface psi = Problem.getSourceProblem(problemStateInterface);
						IssueCoordination ic = psi.getCoordination();
						String newStatus = (String)MultiIssuePanel.this.bcfStatusComboBox.getSelectedItem();
						if (!ic.getTopicType().equals(newStatus))
						{
							ic.setTopicType(newStatus);
							Problem.markProblemModified(psi);
							Problem.propagateCoordination(psi);
						}
					}

					PresentationUtils.fireSlideDataChanged(this);
				}
			}
		};

		labelConstraints.gridy = ++componentConstraints.gridy;
		// The responsibilities panel spans both columns; the constraints are reset afterwards so
		// later label rows use one column with no fill again.
		labelConstraints.gridwidth = 2;
		labelConstraints.fill = GridBagConstraints.HORIZONTAL;
		add(this.responsibilityListPanel, labelConstraints);
		labelConstraints.gridwidth = 1;
		labelConstraints.fill = GridBagConstraints.NONE;

		labelConstraints.gridy = ++componentConstraints.gridy;
		this.commentUserLabel.setOpaque(true);
		this.commentUserLabel.setForeground(Color.WHITE);
		// Refreshes the author badge each time the label is shown or hidden, so it shows whoever
		// is the current user at that moment.
		this.commentUserLabel.addHierarchyListener(new HierarchyListener()
		{
			@Override
			public void hierarchyChanged(HierarchyEvent e)
			{
				if ((e.getChangeFlags() & HierarchyEvent.SHOWING_CHANGED) != 0)
				{
					refreshCommentUser();
				}
			}
		});
		add(this.commentUserLabel, labelConstraints);
		add(this.commentEditor, componentConstraints);
		this.commentEditor.addKeyListener(new KeyAdapter()
		{
			@Override
			public void keyTyped(KeyEvent e)
			{
				super.keyTyped(e);
				// Enter commits the text, and losing focus commits it too.
				if (e.getKeyChar() == '\n')
				{
					saveComment();
				}
			}
		});
		this.commentEditor.addFocusListener(new FocusListener()
		{
			@Override
			public void focusLost(FocusEvent e)
			{
				saveComment();
			}

			@Override
			public void focusGained(FocusEvent e)
			{
			}
		});
	}

	/**
	 * Appends the editor text as a new Comment to each source problem's viewpoint, clears the
	 * editor and fires one comment-added event. Empty text does nothing. Problems without a
	 * viewpoint are still marked modified and propagated forward. Clearing the text makes a second
	 * call, such as focus loss right after Enter, a no-op rather than a duplicate comment.
	 */
	private void saveComment()
	{
		String comment = this.commentEditor.getText();
		if (comment != null && !comment.isEmpty())
		{
			for (ProblemStateInterface problemStateInterface : this.psis)
			{
				ProblemStateInterface psi = Problem.getSourceProblem(problemStateInterface);
				if (psi != null)
				{
					IssueViewpoint viewpoint = psi.getIssueViewpoint();
					if (viewpoint != null)
					{
						viewpoint.getComments().add(new Comment(comment));
					}
					Problem.markProblemModified(psi);
					Problem.propagateForward(psi);
				}
			}
			this.commentEditor.setText("");
			PresentationUtils.fireCommentAdded(this);
		}
	}

	/**
	 * Set {@link ProblemStateInterface problem state interfaces} associated with content of the
	 * browser.
	 *
	 * @param psis the problem state interfaces that this panel is associated with
	 */
	public void setProblemStateInterfaces(ProblemStateInterface[] psis)
	{
		// Pending text is saved against the previous problems before the array is replaced.
		saveComment();
		this.psis = psis;
		PresentationPlugin plugin = PresentationPlugin.getInstance();
		this.tbLabel.setText(plugin.getString("MultiIssuePanel.tb.text", this.psis.length));
		plugin.getIssueDetailsView().setToolBar(this.tb);

		// The common sets gather the allowed choices across all problems; resolutions and statuses
		// gather current values. For example, resolutions A, A and B give the set {A, B}, so the
		// placeholder is selected.
		HashSet<Object> commonResolutions = new HashSet<>();
		HashSet<Object> commonStatuses = new HashSet<>();
		HashSet<Object> resolutions = new HashSet<>();
		HashSet<Object> statuses = new HashSet<>();
		for (ProblemStateInterface problemStateInterface : this.psis)
		{
			ArrayList<Object> result = new ArrayList<>(3);
			plugin.getResolutions(problemStateInterface, result);
			commonResolutions.addAll(result);

			ArrayList<Object> statusResult = new ArrayList<>(3);
			plugin.getStatuses(problemStateInterface, commonStatuses);
			commonStatuses.addAll(statusResult);

			resolutions.add(problemStateInterface.getCoordination().getResolution());
			statuses.add(problemStateInterface.getCoordination().getTopicType());
		}

		refreshComboBox(this.resolutionComboBox, this.resolutionListener, commonResolutions, resolutions);
		refreshComboBox(this.bcfStatusComboBox, this.bcfStatusListener, commonStatuses, statuses);

		this.responsibilityListPanel.setProblemStateInterface(this.psis);
	}

	/**
	 * Rebuilds the items with the listener detached, adding every allowed value. When exactly one
	 * distinct current value exists it is selected, and an empty string becomes a null item drawn
	 * as multipleValues. When there are several, the placeholder is added and selected. With no
	 * problems, nothing is selected explicitly.
	 */
	@SuppressWarnings("javadoc")
	private void refreshComboBox(JComboBox<Object> comboBox, ItemListener listener,
	    HashSet<Object> commonItems, Collection<Object> problemItems)
	{
		comboBox.removeItemListener(listener);
		comboBox.removeAllItems();
		for (Object item : commonItems)
		{
			comboBox.addItem(item);
		}
		if (problemItems.size() == 1)
		{
			Object item = problemItems.toArray()[0];
			if ("".equals(item))
			{
				comboBox.addItem(null);
				comboBox.setSelectedItem(null);
			}
			else
			{
				comboBox.setSelectedItem(item);
			}
		}
		else if (problemItems.size() > 1)
		{
			comboBox.addItem(this.multipleValues);
			comboBox.setSelectedItem(this.multipleValues);
		}
		comboBox.addItemListener(listener);
	}

	/**
	 * Shows the current user's abbreviation padded with spaces in white on an opaque background
	 * coloured by ResponsibilitiesAndLabelsPanel.colorFor, with the full name as tooltip.
	 */
	private void refreshCommentUser()
	{
		String fullName = Utils.getCurrentUser();
		String abbrName = Utils.createAbbreviation(fullName);
		this.commentUserLabel.setText(" " + abbrName + " ");
		this.commentUserLabel.setToolTipText(fullName);
		this.commentUserLabel.setBackground(ResponsibilitiesAndLabelsPanel.colorFor(fullName));
	}
}
