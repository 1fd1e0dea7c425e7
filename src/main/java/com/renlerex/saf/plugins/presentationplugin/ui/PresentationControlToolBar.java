/*
 * Builds the panel shown along the bottom of the 3D canvas in presentation mode, showing the
 * current slide's title, description, comments and navigation controls. setProblemStateInterface
 * stores the state and pushes it to the coordination, comments and selection panels. It then
 * renders the title and description as HTML and attaches the panel to the canvas when the 3D and
 * presentation views are both showing. The continuous-play toggle starts a background worker that
 * advances slides with a delay taken from a popup slider. A hierarchy listener pauses that worker
 * while the toolbar is not showing and resumes it when it shows again.
 */
package com.renlerex.saf.plugins.presentationplugin.ui;

import com.renlerex.icons.Icons;
import com.renlerex.sae.greenox.Problem;
import com.renlerex.sae.greenox.ProblemStateInterface;
import com.renlerex.sae.redox.IssueCoordination;
import com.renlerex.sae.ui.AbstractToggleAction;
import com.renlerex.sae.ui.OkCancelDialog;
import com.renlerex.sae.ui.ComboButtonBar;
import com.renlerex.sae.ui.SwingWorker;
import com.renlerex.sae.ui.Ui;
import com.renlerex.saf.core.AbstractSafAction;
import com.renlerex.saf.core.Application;
import com.renlerex.saf.core.ui.PopupMenuListener;
import com.renlerex.saf.core.ui.ViewPane;
import com.renlerex.saf.core.ui.ViewSplitPane;
import com.renlerex.saf.plugins.hyperlinkplugin.HyperlinkPlugin;
import com.renlerex.saf.plugins.java3dplugin.Java3dPlugin;
import com.renlerex.saf.plugins.java3dplugin.ui.CanvasPanel;
import com.renlerex.saf.plugins.java3dplugin.views.ThreeDView;
import com.renlerex.saf.plugins.presentationplugin.CommentSupport;
import com.renlerex.saf.plugins.presentationplugin.PresentationPlugin;
import com.renlerex.saf.plugins.presentationplugin.PresentationUtils;
import com.renlerex.saf.plugins.presentationplugin.Slide;
import com.renlerex.saf.plugins.unitsettingplugin.UnitSettingPlugin;
import com.renlerex.util.extensions.ExtensionInterface;
import com.renlerex.util.string.StringUtils;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.HierarchyEvent;
import java.awt.event.HierarchyListener;
import java.awt.event.MouseEvent;
import java.util.Date;
import java.util.HashSet;
import java.util.Hashtable;

import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSlider;
import javax.swing.JTextPane;
import javax.swing.JToggleButton;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

/**
 * This class represents the control toolbar, which is shown in the presentation mode.
 */
@ExtensionInterface
public final class PresentationControlToolBar
    extends JPanel
{
    private static final long serialVersionUID = 1L;

    /**
     * Applied as preferred, minimum and maximum size of every PresentationButton and of the
     * continuous-play toggle, so all the small controls in the button row share one size.
     */
    private static final Dimension BUTTON_SIZE = new Dimension(30, 24);

    /**
     * A JButton driven entirely by its Action (icon, text, enabled state), fixed to BUTTON_SIZE.
     */
    private final class PresentationButton
        extends JButton
    {
        private static final long serialVersionUID = 1L;

        public PresentationButton(Action action)
        {
            super(action);
            setPreferredSize(BUTTON_SIZE);
            setMinimumSize(BUTTON_SIZE);
            setMaximumSize(BUTTON_SIZE);
        }
    }

    /**
     * The button fields below start as null and are created on first call of their getters, which
     * getButtonRow makes in a fixed left-to-right order.
     */
    private JButton startButton = null;
    private JButton backwardIssueButton = null;
    private JButton forwardIssueButton = null;
    private JButton endButton = null;
    private JToggleButton continuousButton = null;

    /**
     * Holds the HTML built by buildToolbarHtml; replaced on every setToolbarText call.
     */
    private JTextPane textPane = null;
    private JButton closeButton = null;
    /**
     * Delay between slides in milliseconds (0 to 10000); the worker adds one second to it.
     */
    private JSlider continuousPlaySlider = null;
    /**
     * Its selected state is passed to showNextSlide on every step of continuous play.
     */
    private JCheckBox continuosCheckBox = null;

    /**
     * Non-null from the moment continuous play is switched on until it is switched off or the
     * presentation view is restored from maximized; the hierarchy listener only pauses or resumes
     * it when it exists and is running.
     */
    private ContinuousPlayWorker continuousPlay = null;
    private JPanel buttonRow = null;
    private EditResponsibilitiesAction editResponsibilitiesAction = null;

    /**
     * Bound to the close button; toggles the maximized state of the enclosing view pane.
     */
    private final PresentationModeAction presentationModeAction = new PresentationModeAction();
    /**
     * Created with the instance, so its button model exists before getContinuousButton installs it
     * on the toggle.
     */
    private final ContinuousPlayAction continuousPlayAction = new ContinuousPlayAction();

    private JScrollPane scrollPane = null;
    private final CoordinationPanel coordinationHorizontalPanel;
    private final CommentsPanel commentsPanel;
    /**
     * Read directly by updateProblemState, so getSelectionControlPanel must have run first; the
     * constructor ensures this through getButtonRow.
     */
    private SelectionControlPanel selectionControlPanel = null;

    /**
     * Set by updateUI from the 3D background colour and read by buildToolbarHtml to pick title and
     * description colours, so the HTML uses the value from the most recent updateUI call.
     */
    private boolean isBlackText = true;
    /**
     * The last non-null state passed to setProblemStateInterface; the edit action and the slide
     * selection panel read it back.
     */
    private ProblemStateInterface psi;

    /**
     * Creates the toolbar panel showing {@link Slide} data and the slide controls in the Presentation mode.
     */
    PresentationControlToolBar()
    {
        super(new BorderLayout());
        setOpaque(true);
        // Hidden until updateProblemState receives a non-null state.
        setVisible(false);
        // Only the height of 150 matters in practice, because the panel is added to the canvas at
        // BorderLayout.SOUTH, where the width comes from the parent.
        setPreferredSize(new Dimension(1, 150));
        addHierarchyListener(new HierarchyListener()
        {
            @Override
            public void hierarchyChanged(HierarchyEvent event)
            {
                // Only a running worker reacts, and only to SHOWING_CHANGED events; the pause flag
                // mirrors isShowing, so hiding the view pauses play and showing it again resumes
                // play where it stopped.
                if (continuousPlay != null && continuousPlay.running
                    && (event.getChangeFlags() & HierarchyEvent.SHOWING_CHANGED) == HierarchyEvent.SHOWING_CHANGED)
                {
                    continuousPlay.setPaused(!isShowing());
                }
            }
        });
        // Must be created before getButtonRow runs at the end of the constructor, because the
        // button row adds this panel directly.
        coordinationHorizontalPanel = new CoordinationPanel(true);
        coordinationHorizontalPanel.setOpaque(false);
        HyperlinkPlugin.getInstance().addPlugInStateChangedListener(coordinationHorizontalPanel);
        commentsPanel = new CommentsPanel(4, true);

        // The left side holds the text and the button row and takes 70% of the width; the comments
        // panel takes the remaining 30%.
        ViewSplitPane splitPane = new ViewSplitPane(SwingConstants.HORIZONTAL);
        splitPane.setBorder(null);
        splitPane.setOpaque(false);
        JPanel commentArea = new JPanel(new GridBagLayout());
        commentArea.setPreferredSize(new Dimension(50, 150));
        GridBagConstraints gc = new GridBagConstraints();
        gc.fill = GridBagConstraints.BOTH;
        gc.gridx = 0;
        gc.gridy = 0;
        gc.weightx = 1;
        gc.weighty = 1;
        gc.gridwidth = 3;
        gc.gridheight = 1;
        gc.insets = new Insets(5, 5, 5, 5);
        gc.anchor = GridBagConstraints.NORTHWEST;

        // Row 0 holds the scroll pane with weight 1 in both directions, so it takes all spare
        // space in the comment area.
        commentArea.add(getScrollPane(), gc);
        // Row 1 holds the button row with zero weight, so it keeps its preferred height under the
        // text.
        gc.gridy = 1;
        gc.weightx = 0.0;
        gc.weighty = 0.0;

        commentArea.add(getButtonRow(), gc);
        splitPane.add(commentArea, 0, 0.7);
        splitPane.add(commentsPanel, 1, 0.3);

        add(splitPane);
    }

    @Override
    public void updateUI()
    {
        // Text colour follows the bottom colour of the 3D background so it stays readable; see
        // getContrastingTextColor.
        Color foreGround = getContrastingTextColor(Java3dPlugin.getInstance().backgroundBottomColor.getValue());
        isBlackText = Color.BLACK.equals(foreGround);
        getTextPane().setForeground(foreGround);
        getSelectionControlPanel().setTextColor(foreGround);
        // JPanel's constructor calls updateUI before this class's constructor body runs, so this
        // final field can still be null on that first call.
        if (coordinationHorizontalPanel != null)
        {
            coordinationHorizontalPanel.setTextColor(foreGround);
        }
        super.updateUI();
    }

    /**
     * Hides or shows the buttons.
     *
     * @param visible <code>true</code> to make buttons visible, <code>false</code> otherwise
     */
    public void hideButtons(boolean visible)
    {
        getButtonRow().setVisible(visible);
    }

    /**
     * Refresh comments.
     */
    public void refreshComments()
    {
        commentsPanel.update();
    }

    /**
     * Sets the problem state interface to be shown in the slide data panel in the toolbar.
     *
     * @param psi problem state interface
     */
    public void setProblemStateInterface(ProblemStateInterface psi)
    {
        // A null argument is ignored, so the toolbar keeps showing the previous state.
        if (psi != null)
        {
            this.psi = psi;

            coordinationHorizontalPanel.update(false);

            commentsPanel.update();
            // Panels are fed the source problem of the given state, and viewpoint counting is
            // switched on, so the selection panel appears for multi-viewpoint slides.
            updateProblemState(Problem.getSourceProblem(psi), true);

            setToolbarText(Problem.getSourceProblem(psi));
            updateUI();
        }
    }

    /**
     * Shows the selection panel only when vp is true and the state has more than one viewpoint,
     * hides the whole toolbar when the state is null, and refreshes the responsibilities icon.
     */
    void updateProblemState(ProblemStateInterface psi, boolean vp)
    {
        boolean multipleViewpoints = false;

        if (vp && psi != null)
        {
            multipleViewpoints = psi.getIssueViewpoints().size() > 1;
        }
        // Tracking text and GUID exist only for Slide instances; any other state gets empty
        // strings for both.
        coordinationHorizontalPanel.setProblemStateInterface(psi, psi != null && psi instanceof Slide ?
            ((Slide)psi).getTrackingWithPrefix() : "", psi instanceof Slide ? ((Slide)psi).getGuid().toString() : "");
        selectionControlPanel.setVisible(multipleViewpoints);
        setVisible(psi != null);
        if (psi != null)
        {
            selectionControlPanel.setProblemStateInterface(psi);
        }
        getEditResponsibilitiesAction().updateIcon(psi);
    }

    /**
     * Returns the selection control panel, creating it on first use.
     *
     * @return the selection control panel
     */
    protected SelectionControlPanel getSelectionControlPanel()
    {
        // Lazily created so that the constructor, through getButtonRow, and updateUI share one
        // instance.
        if (selectionControlPanel == null)
        {
            selectionControlPanel = new SlideSelectionControlPanel();
        }
        return selectionControlPanel;
    }

    /**
     * Returns the buttonRow
     *
     * @return JPanel
     */
    private JPanel getButtonRow()
    {
        // Controls are placed left to right at increasing gridx; the final empty panel takes
        // weightx 1, so it absorbs the spare width and keeps the controls packed at the left.
        if (buttonRow == null)
        {
            buttonRow = new JPanel();
            buttonRow.setLayout(new GridBagLayout());
            GridBagConstraints gc = new GridBagConstraints();
            gc.gridx = 0;
            gc.gridy = 0;
            gc.gridwidth = 1;
            gc.gridheight = 1;
            gc.weightx = 0;
            gc.weighty = 1;
            gc.anchor = GridBagConstraints.NORTHWEST;
            gc.fill = GridBagConstraints.VERTICAL;
            // Five pixels of space on the top, left and bottom of each cell, and none on the
            // right.
            gc.insets = new Insets(5, 5, 5, 0);
            buttonRow.add(getStartButton(), gc);
            gc.gridx++;
            buttonRow.add(getBackwardIssueButton(), gc);
            gc.gridx++;
            buttonRow.add(getForwardIssueButton(), gc);
            gc.gridx++;
            buttonRow.add(getEndButton(), gc);
            gc.gridx++;
            buttonRow.add(getContinuousButton(), gc);
            gc.gridx++;
            buttonRow.add(getCloseButton(), gc);
            gc.gridx++;
            buttonRow.add(coordinationHorizontalPanel, gc);
            gc.gridx++;
            buttonRow.add(getSelectionControlPanel(), gc);
            gc.gridx++;
            // The viewpoint bar is built on each call, but getButtonRow runs this block only once.
            buttonRow.add(createViewPointBar(), gc);
            gc.gridx++;
            final PresentationButton presentationButton = new PresentationButton(getEditResponsibilitiesAction());
            buttonRow.add(presentationButton, gc);
            gc.gridx++;
            gc.weightx = 1.0;
            buttonRow.add(new JPanel(), gc);
        }
        return buttonRow;
    }

    private EditResponsibilitiesAction getEditResponsibilitiesAction()
    {
        if (editResponsibilitiesAction == null)
        {
            editResponsibilitiesAction = new EditResponsibilitiesAction();
        }
        return editResponsibilitiesAction;
    }

    /**
     * Reuses the viewpoint actions of the slide detail panel, so the toolbar and that panel
     * trigger the same actions; the issue details view must already exist when the button row is
     * built.
     */
    private Component createViewPointBar()
    {
        ViewPointPanel viewPointPanel =
            PresentationPlugin.getInstance().getIssueDetailsView().getIssueDetailsViewPanel().getSlideDetailPanel()
                .getViewpointPanel();

        ComboButtonBar viewpointsToolbar = new ComboButtonBar(ComboButtonBar.ICON);
        viewpointsToolbar.setActions(viewPointPanel.getViewPointActions());

        return viewpointsToolbar;
    }

    /**
     * Returns the start button
     *
     * @return the start button
     */
    private JButton getStartButton()
    {
        // Bound to the plugin panel's first-slide action; the back, forward and end buttons follow
        // the same pattern with their matching actions.
        if (startButton == null)
        {
            PresentationPluginPanel panel = PresentationPlugin.getInstance().getPanel();
            startButton = new PresentationButton(panel.getFirstSlideAction());
            startButton.setOpaque(false);
            startButton.setFocusPainted(false);
        }
        return startButton;
    }

    /**
     * Returns the backward issue button
     *
     * @return the backward issue button
     */
    private JButton getBackwardIssueButton()
    {
        if (backwardIssueButton == null)
        {
            PresentationPluginPanel panel = PresentationPlugin.getInstance().getPanel();
            backwardIssueButton = new PresentationButton(panel.getPreviousSlideAction());
            backwardIssueButton.setOpaque(false);
            backwardIssueButton.setFocusPainted(false);
        }
        return backwardIssueButton;
    }

    /**
     * Returns the forward issue button
     *
     * @return the forward issue button
     */
    private JButton getForwardIssueButton()
    {
        if (forwardIssueButton == null)
        {
            PresentationPluginPanel panel = PresentationPlugin.getInstance().getPanel();
            forwardIssueButton = new PresentationButton(panel.getNextSlideAction());
            forwardIssueButton.setOpaque(false);
            forwardIssueButton.setFocusPainted(false);
        }
        return forwardIssueButton;
    }

    /**
     * Returns the close button
     *
     * @return the close button
     */
    private JButton getCloseButton()
    {
        // Unlike the navigation buttons, its action belongs to this toolbar and not to the plugin
        // panel.
        if (closeButton == null)
        {
            closeButton = new PresentationButton(this.presentationModeAction);
            closeButton.setOpaque(false);
            closeButton.setFocusPainted(false);
        }
        return closeButton;
    }

    /**
     * Returns the end button
     *
     * @return the end button
     */
    private JButton getEndButton()
    {
        if (endButton == null)
        {
            PresentationPluginPanel panel = PresentationPlugin.getInstance().getPanel();
            endButton = new PresentationButton(panel.getLastSlideAction());

            endButton.setOpaque(false);
            endButton.setFocusPainted(false);
        }
        return endButton;
    }

    /**
     * Returns the continuous button.
     *
     * @return the continuous button
     */
    private JToggleButton getContinuousButton()
    {
        if (continuousButton == null)
        {
            continuousButton = new JToggleButton(continuousPlayAction);
            continuousButton.setPreferredSize(BUTTON_SIZE);
            continuousButton.setMinimumSize(BUTTON_SIZE);
            continuousButton.setMaximumSize(BUTTON_SIZE);
            continuousButton.setOpaque(false);
            continuousButton.setFocusPainted(false);

            // Replaces the toggle's own model with the action's model, so the button's selected
            // state and the action's selected state are the same object.
            continuousButton.setModel(continuousPlayAction.getButtonModel());

            String message =
                PresentationPlugin.getInstance().getString("PresentationControlToolBar.DELAY_BETWEEN_SLIDES");
            final JLabel delayLabel = new JLabel(message);
            delayLabel.setOpaque(true);
            // Matching the slider's background keeps the opaque label from standing out inside the
            // popup.
            delayLabel.setBackground(getContinuousPlaySlider().getBackground());

            JPanel delayPanel = new JPanel(new BorderLayout());
            delayPanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
            delayPanel.add(delayLabel, BorderLayout.NORTH);
            delayPanel.add(getContinuousPlaySlider(), BorderLayout.CENTER);
            delayPanel.add(getContinuousCheckBox(), BorderLayout.SOUTH);

            final JPopupMenu popupMenu = new JPopupMenu();
            popupMenu.add(delayPanel);

            // Right-click style popup holding the delay label, slider and checkbox, opened at the
            // mouse position whenever the listener reports a popup request.
            continuousButton.addMouseListener(new PopupMenuListener()
            {
                @Override
                public void showPopup(MouseEvent event)
                {
                    popupMenu.show(event.getComponent(), event.getX(), event.getY());
                }
            });
        }
        return continuousButton;
    }

    /**
     * Returns the scroll pane.
     *
     * @return the scroll pane
     */
    private JScrollPane getScrollPane()
    {
        if (scrollPane == null)
        {
            scrollPane = new JScrollPane(getTextPane());
            scrollPane.setBorder(null);
            scrollPane.setOpaque(false);
            scrollPane.getViewport().setOpaque(false);
            // On each resize, the preferred height is capped at a quarter of the canvas height
            // (when the canvas is taller than 80 pixels) and at 500 pixels. Example: a
            // 300-pixel-high pane over an 800-pixel canvas becomes 200; over a 60-pixel canvas it
            // stays 300.
            scrollPane.addComponentListener(new ComponentAdapter()
            {
                @Override
                public void componentResized(ComponentEvent event)
                {
                    // For resizing the toolbar component
                    revalidate();

                    // If the canvas is large enough, limit the height to a quarter of the canvas height
                    Dimension prefSize = event.getComponent().getSize();
                    final CanvasPanel panel = Java3dPlugin.getInstance().getCanvasPanel();
                    if (panel != null && panel.getHeight() > 80)
                    {
                        prefSize.height = Math.min(prefSize.height, panel.getHeight() / 4);
                    }
                    // Limit the toolbar's height to 500 pixels maximum.
                    prefSize.height = Math.min(prefSize.height, 500);
                    // Revalidating before and after the size change lets the toolbar and then the
                    // split pane re-layout with the capped height.
                    event.getComponent().setPreferredSize(prefSize);
                    // For resizing the splitpane component
                    revalidate();
                }
            });
        }
        return scrollPane;
    }

    private static Color getContrastingTextColor(Color color)
    {
        // Sums the three channels and compares them with 382. Example: (200, 200, 0) sums to 400
        // and gets black text; (100, 100, 100) sums to 300 and gets white text.
        return color.getRed() + color.getGreen() + color.getBlue() > 255 + 127 ? Color.BLACK : Color.WHITE;
    }

    /**
     * Returns the text pane.
     *
     * @return the text pane
     */
    private JTextPane getTextPane()
    {
        if (textPane == null)
        {
            textPane = new JTextPane();
            // Rendered as HTML because buildToolbarHtml emits font, bold and break tags.
            textPane.setContentType("text/html");
            textPane.setOpaque(false);
            textPane.setEditable(false);
            textPane.setBackground(getBackground());
        }
        return textPane;
    }

    /**
     * Returns the slider.
     *
     * @return the slider
     */
    private JSlider getContinuousPlaySlider()
    {
        if (continuousPlaySlider == null)
        {
            // Default 2000 ms; the worker sleeps value plus 1000 ms, so the labels at 0, 5 and 10
            // s show the slider value and not the actual pause of 1 to 11 seconds.
            continuousPlaySlider = new JSlider(0, 10000, 2000);
            continuousPlaySlider.setPaintTicks(true);
            continuousPlaySlider.setPaintLabels(true);
            continuousPlaySlider.setMajorTickSpacing(1000);
            continuousPlaySlider.setMinorTickSpacing(500);

            Hashtable<Integer, JLabel> labels = new Hashtable<Integer, JLabel>();
            labels.put(new Integer(0), new JLabel("0 s"));
            labels.put(new Integer(5000), new JLabel("5 s"));
            labels.put(new Integer(10000), new JLabel("10 s"));
            continuousPlaySlider.setLabelTable(labels);
        }
        return continuousPlaySlider;
    }

    private JCheckBox getContinuousCheckBox()
    {
        if (continuosCheckBox == null)
        {
            String message =
                PresentationPlugin.getInstance().getString("PresentationControlToolBar.CONTINUOUS_PLAY");
            // Starts selected.
            continuosCheckBox = new JCheckBox(message, true);
        }
        return continuosCheckBox;
    }

    /**
     * Appends this toolbar to the 3D Canvas.
     */
    private void attachToCanvas()
    {
        // Do not add in temporary view layout.
        if (!Application.getApplication().getPerspective().getPerspectivePanel().isTemporaryViewLayout())
        {
            final ThreeDView view = Java3dPlugin.getInstance().getThreeDView();
            final CanvasPanel panel = view.getCanvasPanel();
            if (panel != null)
            {
                boolean is3DShowing = Java3dPlugin.getInstance().getThreeDView().getViewPanel().isShowing();
                boolean isPresentationShowing = PresentationPlugin.getInstance().getView().getViewPanel().isShowing();
                if (is3DShowing && isPresentationShowing)
                {
                    updateUI();
                    panel.add(this, BorderLayout.SOUTH);
                }
                else
                {
                    panel.remove(this);
                }
                // Revalidate and repaint are needed after either add or remove so the canvas lays
                // out its children again.
                panel.revalidate();
                panel.repaint();
            }
        }
    }

    /**
     * Sets the text for the toolbar from the title and description of the given problem state. The
     * text is rendered in black or white depending on the current 3D background.
     *
     * @param psi problem state whose coordination data is shown
     */
    public void setToolbarText(ProblemStateInterface psi)
    {
        // The caret is reset to 0 so the scroll pane shows the start of the new text rather than
        // keeping the old position.
        String msg = buildToolbarHtml(psi);
        getTextPane().setText(msg);
        getTextPane().setCaretPosition(0);

        // Trigger refresh comments in the comments panel.
        commentsPanel.setProblemStateInterface(psi);

        // Attaches only while the toolbar is not showing; once it is on the canvas, later calls
        // just replace the text.
        if (!isShowing())
        {
            attachToCanvas();
        }
    }

    /**
     * Author and date appear only if both the plugin setting for the 3D view and CommentSupport
     * allow them. A comma separates them only when both are present, and the comment follows after
     * a break. Example: author shown and date shown give "author, date<br />comment"; with neither
     * shown the result is "<br />comment".
     */
    private String buildCommentHeader(String commentString, String author, Date date)
    {
        final PresentationPlugin plugin = PresentationPlugin.getInstance();
        boolean showCommentAuthorAndDate = CommentSupport.isShowAuthorAndDate();
        final boolean isShowAuthor = plugin.isShowAuthorIn3D() && showCommentAuthorAndDate;
        final boolean isShowDate = plugin.isShowDateIn3D() && showCommentAuthorAndDate;

        StringBuilder sbHeader = new StringBuilder();
        if (isShowAuthor && author != null && !author.trim().isEmpty())
        {
            // Only the author is escaped here; the comment string is expected to arrive already
            // converted by toHtmlText.
            sbHeader.append(StringUtils.getHtmlEscapedString(author, false));
            if (isShowDate && date != null)
            {
                sbHeader.append(", ");
            }
        }

        if (isShowDate && date != null)
        {
            sbHeader.append(UnitSettingPlugin.getInstance().getDateOnlyFormat().format(date));
        }

        // Comment in new Line.
        if (commentString != null && !commentString.trim().isEmpty())
        {
            sbHeader.append("<br />").append(commentString);
        }

        return sbHeader.toString();
    }

    /**
     * Trims, escapes, then turns each newline into a break tag; null gives an empty string.
     * Example: "a\nb " becomes "a<br/>b".
     */
    private String toHtmlText(String text)
    {
        StringBuilder result = new StringBuilder();
        if (text != null)
        {
            String escaped = StringUtils.getHtmlEscapedString(text.trim(), false);
            for (int i = 0; i < escaped.length(); i++)
            {
                if (escaped.charAt(i) == '\n')
                {
                    result.append("<br/>");
                }
                else
                {
                    result.append(escaped.charAt(i));
                }
            }
        }
        return result.toString();
    }

    /**
     * Reads title and description from the state's coordination; either may be missing. The title
     * goes first in bold, then the description with its author/date header on the next line.
     */
    private String buildToolbarHtml(ProblemStateInterface psi)
    {
        String title = null;
        String description = null;
        IssueCoordination coordination = null;
        if (psi != null)
        {
            coordination = psi.getCoordination();
            if (coordination != null)
            {
                title = coordination.getTitle();
                description = coordination.getDescription();
            }
        }

        // Title and description colours follow the isBlackText flag, so they contrast with the 3D
        // background.
        final String titleColor = isBlackText ? "#000000" : "#ffffff"; // black or white
        final String descriptionColor = isBlackText ? "#303030" : "#C0C0C0"; // dark gray or light gray

        StringBuilder msg = new StringBuilder();
        // Uses the text pane's own font family, so the HTML renders in the same face as the pane.
        final String fontInfo = "face=\"" + getTextPane().getFont().getFamily() + "\"";

        boolean hasTitle = false;
        if (title != null)
        {
            String titleStr = title.trim();
            // A title of only whitespace counts as absent, so it adds no markup and no following
            // break.
            hasTitle = !titleStr.isEmpty();
            if (hasTitle)
            {
                msg.append("<font size=\"5\" color=\"" + titleColor + "\" " + fontInfo + "><b>"); //$NON-NLS-1
                msg.append(StringUtils.getHtmlEscapedString(titleStr, false));
                msg.append("</b></font>");
            }
        }

        if (description != null && coordination != null)
        {
            String descriptionStr = toHtmlText(description);

            // With a title present, the header is built even for an empty description, so author
            // and date can appear alone under the title.
            if (!descriptionStr.isEmpty() || msg.length() > 0)
            {
                // add comment header if description is non-empty || there is a title
                descriptionStr = buildCommentHeader(descriptionStr, coordination.getAuthor(), coordination.getDate());
            }

            if (!descriptionStr.isEmpty())
            {
                // Make a new line after the title , if there is a title.
                if (msg.length() > 0)
                {
                    msg.append("<br/>");
                }

                msg.append("<font size=\"5\" color=\"" + descriptionColor + "\" " + fontInfo + ">");
                msg.append(descriptionStr);
                msg.append("</font>");
            }
        }

        // Keep the body non-empty.
        if (msg.length() == 0)
        {
            // An empty body is avoided by inserting a non-breaking space when neither title nor
            // description produced markup.
            msg.append("&nbsp;");
        }

        return "<html><body>" + msg + "</body></html>";
    }

    /**
     * Forwards previous, next and numbered selection to the plugin panel's viewpoint controls,
     * passing a null event to the actions.
     */
    private final class SlideSelectionControlPanel
        extends SelectionControlPanel
    {
        private static final long serialVersionUID = 1L;

        @Override
        protected void selectPreviousSlide()
        {
            getPresentationPanel().getPreviousViewPointAction().actionPerformed(null);
        }

        @Override
        protected void selectNextSlide()
        {
            getPresentationPanel().getNextViewPointAction().actionPerformed(null);
        }

        @Override
        protected void selectSlide(int slideNumber)
        {
            // Refresh with each change of the selected slide
            setProblemStateInterface(PresentationControlToolBar.this.psi);
            getPresentationPanel().setCurrentSlideViewpoint(slideNumber);
        }

        private PresentationPluginPanel getPresentationPanel()
        {
            return PresentationPlugin.getInstance().getPanel();
        }
    }

    /**
     * Worker thread for continuous play. It can be paused while the toolbar is not showing.
     */
    private class ContinuousPlayWorker
        extends SwingWorker
    {
        /**
         * Cleared by stop, by a false result from showNextSlide, by an interrupt, or directly by
         * PresentationModeAction.
         */
        private boolean running = true;
        private boolean paused = false;

        private ContinuousPlayWorker()
        {
            super("ContinuosPlay");
        }

        @Override
        public Object construct()
        {
            while (running)
            {
                try
                {
                    // Waiting inside the worker's monitor lets setPaused, which locks the same
                    // object, wake this loop with notify.
                    synchronized (this)
                    {
                        while (paused)
                        {
                            this.wait();
                        }
                    }
                    // The loop ends when showNextSlide returns false.
                    this.running = PresentationPlugin.getInstance().getPanel()
                        .showNextSlide(getContinuousCheckBox().isSelected());

                    if (this.running)
                    {
                        // With the default slider value of 2000 the worker sleeps 3000 ms between
                        // slides.
                        Thread.sleep(getContinuousPlaySlider().getValue() + 1000);
                    }
                }
                catch (InterruptedException e)
                {
                    this.running = false;
                }
            }
            return null;
        }

        /**
         * Notifies only when resuming; setting paused to true takes effect the next time the loop
         * checks the flag before showing a slide.
         */
        public void setPaused(boolean paused)
        {
            synchronized (this)
            {
                this.paused = paused;
                if (!this.paused)
                {
                    this.notify();
                }
            }
        }

        /**
         * Stops continuous play. Does not wait for completion.
         */
        public void stop()
        {
            this.running = false;
            this.interrupt();
        }
    }

    private class ContinuousPlayAction
        extends AbstractToggleAction
    {
        private static final long serialVersionUID = 1L;

        public ContinuousPlayAction()
        {
            // Starts disabled; enabling it is left to code outside this class.
            super(Icons.getIcon("/icons/presentation/movie_16x16.png"), //$NON-NLS-1$
                PresentationPlugin.getInstance().getString("ContinuousPlayAction.SHORT_DESCRIPTION")); //$NON-NLS-1$
            setEnabled(false);
        }

        @Override
        public void buttonSelectedStateChanged(boolean isSelected)
        {
            if (isSelected)
            {
                // create and start the continuous play worker thread
                if (continuousPlay == null)
                {
                    continuousPlay = new ContinuousPlayWorker();
                    continuousPlay.start();
                }
            }
            else
            {
                // if the worker is running, stop
                if (continuousPlay != null)
                {
                    // Holding the worker's monitor makes stop exclusive with setPaused, which
                    // locks the same object.
                    synchronized (continuousPlay)
                    {
                        continuousPlay.stop();
                        continuousPlay = null;
                    }
                }
            }
        }
    }

    /*
     *  Action implementation for the "toggle" button in the toolbar for presentation mode.
     */
    private class PresentationModeAction
        extends AbstractSafAction
    {
        private static final long serialVersionUID = 1L;

        private PresentationModeAction()
        {
            super("PresentationModeAction", PresentationPlugin.getInstance().getResources(), 0);
            setEnabled(true);
        }

        @Override
        public void performAction(ActionEvent event)
        {
            // Looks for the ViewPane that encloses the toolbar's parent; without one the action
            // does nothing.
            Container container = PresentationControlToolBar.this.getParent();
            ViewPane viewPane = (ViewPane)SwingUtilities.getAncestorOfClass(ViewPane.class, container);
            if (viewPane != null)
            {
                boolean toBeMaximized = viewPane.isMaximized();
                boolean toBeDocked = viewPane.isDocked();
                ThreeDView threeDView = Java3dPlugin.getInstance().getThreeDView();

                // Leaving the maximized state ends continuous play: the toggle is deselected and
                // the worker's running flag is cleared, so its loop exits after its current wait
                // or sleep.
                if (toBeMaximized)
                {
                    // cancel continuous play
                    getContinuousButton().setSelected(false);
                    if (continuousPlay != null)
                    {
                        continuousPlay.running = false;
                        continuousPlay = null;
                    }
                }
                // Shows the 3D view with its docking unchanged and the maximized state inverted,
                // then refreshes the status bar indicators for the current slide.
                Application.getApplication().getPerspective().showView(threeDView, toBeDocked, !toBeMaximized);
                PresentationPlugin.getInstance().getPanel().updateStatusBarIndicators(PresentationPlugin.getInstance()
                    .getPanel().getCurrentSlide());
            }
        }
    }

    /**
     * Action for invoking the responsibilities change dialog.
     */
    private final class EditResponsibilitiesAction
        extends AbstractSafAction
    {
        private static final long serialVersionUID = 1L;

        private String defaultIcon;
        private String emptyStateIcon;

        private EditResponsibilitiesAction()
        {
            super("ResponsiblesEditDialogBox", PresentationPlugin.getInstance().getResources(), 1);
            setEnabled(true);

            // Resource keys, not file paths; updateIcon resolves them through the plugin
            // resources.
            defaultIcon = "ResponsiblesEditDialogBox.SMALL_ICON"; //$NON-NLS-1$
            emptyStateIcon = "ResponsiblesEditDialogBox_EMPTY.SMALL_ICON"; //$NON-NLS-1$
        }

        @Override
        public void performAction(ActionEvent event)
        {
            // The dialog opens for the stored state, and its result is read once setVisible
            // returns.
            EditResponsibilitiesDialog dialog = new EditResponsibilitiesDialog(PresentationControlToolBar.this.psi);
            Ui.centerInContainer(dialog, PresentationPlugin.getInstance().getPanel().getSlideShowControls());
            dialog.setVisible(true);

            if (dialog.getButton() == OkCancelDialog.OK)
            {
                // Check whether the person selection was changed.
                ProblemStateInterface state = Problem.getSourceProblem(PresentationControlToolBar.this.psi);

                // Compared as sets, so order and duplicates are ignored: [A, B] against [B, A]
                // counts as unchanged and writes nothing.
                if (!new HashSet<>(dialog.getResponsibilities())
                    .equals(new HashSet<>(state.getCoordination().getResponsibilities())))
                {
                    // On a real change, writes the list to the source problem, marks it modified,
                    // propagates it forward, refreshes responsibilities everywhere and announces
                    // the slide data change.
                    state.getCoordination().setResponsibilities(dialog.getResponsibilities());
                    Problem.markProblemModified(state);
                    Problem.propagateForward(state);
                    PresentationUtils.updateAllResponsibilities();
                    PresentationUtils.fireSlideDataChanged(this);
                }
            }
        }

        /**
         * Chooses the default icon when the coordination lists at least one responsible and the
         * empty-state icon otherwise.
         */
        public void updateIcon(ProblemStateInterface sourceSlide)
        {
            if (sourceSlide.getCoordination().getResponsibilities().size() > 0)
            {
                setIcon(this.tryGetString(PresentationPlugin.getInstance().getResources(), defaultIcon));
            }
            else
            {
                setIcon(this.tryGetString(PresentationPlugin.getInstance().getResources(), emptyStateIcon));
            }
        }
    }

}
