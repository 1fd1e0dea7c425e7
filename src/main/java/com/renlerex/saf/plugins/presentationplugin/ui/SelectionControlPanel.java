/*
 * Draws a row of numbered, clickable labels for the issue viewpoints of one problem state, plus
 * "<" and ">" arrows that appear only when there are more than MAX_SLIDES labels.
 * initiateSlideControlPanel (also reached through setProblemStateInterfaceInstance setter)
 * rebuilds the labels and window, and setSelectedSlide highlights one label, slides the visible
 * window and lays the row out again. Clicks go through the inner actions, which update this panel
 * first and then call the abstract select methods, so subclasses react to a selection that is
 * already shown. The window bounds lowIndex..highIndex, selectedSlideIndex and allLabels are
 * shared state that every layout call reads.
 */
package com.renlerex.saf.plugins.presentationplugin.ui;

import com.renlerex.sae.greenox.IssueViewpoint;
import com.renlerex.sae.greenox.ProblemStateInterface;
import com.renlerex.saf.core.ui.ActionLabel;
import com.renlerex.util.extensions.ExtensionInterface;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.util.List;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.border.LineBorder;

@ExtensionInterface
public abstract class SelectionControlPanel extends JPanel {
    /**
     * Arrows are hidden by giving them this fully transparent foreground rather than removing
     * them, and setTextColor checks for it to keep hidden arrows hidden.
     */
    private static final Color transparentColor = new Color(0, 0, 0, 0);
    private static final Color blackColor = Color.BLACK;
    private static final Color whiteColor = Color.WHITE;
    /**
     * Only visible on the selected label, because labels are styled non-opaque and
     * setSelectedSlide makes just the selected one opaque.
     */
    private static final Color highlightColor = new Color(0x3399FF);
    private static final Dimension labelSize = new Dimension(24, 20);
    private static final long serialVersionUID = 81726381L;
    /**
     * Upper limit on slide labels shown at once; above it the window scrolls and the arrows are
     * added.
     */
    final int MAX_SLIDES = 5;
    // current slide index
    private int selectedSlideIndex = 0;
    // low bound for showing slides
    // if only 5 slides are showing, then it is 0, 1, 2, 3, 4
    private int lowIndex = -1;
    // high bound for showing slides
    // if only 5 slides are showing, then it is 0, 1, 2, 3, 4
    private int highIndex = -1;
    // window size
    // if only 5 slides are showing, then it is 5
    private int windowSize = 0;
    // the total number slides
    private int totalSlides = 0;
    // action labels for all slides
    private final Vector<ActionLabel> allLabels = new Vector<>();
    // left and right arrow
    private final ActionLabel slideDownLbl = new ActionLabel(new PreviousAction("<"));
    private final ActionLabel slideUpLbl = new ActionLabel(new NextAction(">"));
    private final Font normalFont;

    private ProblemStateInterface psi = null;

    public SelectionControlPanel() {
        setOpaque(false);
        Font f = slideDownLbl.getFont();
        // The derived bold font, two points larger, is stored before the styleLabel calls below
        // because styleLabel applies normalFont to each label.
        normalFont = f.deriveFont(Font.BOLD, f.getSize() + 2);
        slideDownLbl.setFont(normalFont);
        slideUpLbl.setFont(normalFont);

        styleLabel(slideDownLbl);
        styleLabel(slideUpLbl);
    }

    /**
     * select previous slide.
     */
    protected abstract void selectPreviousSlide();

    /**
     * select next slide.
     */
    protected abstract void selectNextSlide();

    /**
     * select slide base on its index.
     *
     * @param index the slide index.
     */
    protected abstract void selectSlide(int index);

    /**
     * set text color.
     *
     * @param color the text color.
     */
    public void setTextColor(Color color) {
        // 不可见的不设置颜色
        if (!transparentColor.equals(slideDownLbl.getForeground())) {
            slideDownLbl.setForeground(color);
        }
        if (!transparentColor.equals(slideUpLbl.getForeground())) {
            slideUpLbl.setForeground(color);
        }
        int index = 0;
        for (ActionLabel lbl : allLabels) {
            // 非当前选中的,设置文本颜色
            lbl.setForeground(index++ == selectedSlideIndex ? whiteColor : color);
        }

    }

    /**
     * Rebuilds only when the slide count or the selected viewpoint differs from the current state,
     * so repeated calls with the same state do no work.
     */
    public void initiateSlideControlPanel(ProblemStateInterface psi) {
        if (psi != null) {
            List<IssueViewpoint> issueViewpoints = psi.getIssueViewpoints();
            IssueViewpoint selectedIssueViewpoint = psi.getIssueViewpoint();
            // indexOf gives -1 when the selected viewpoint is not in the list, and Math.max turns
            // that into 0.
            int index = selectedIssueViewpoint == null ? 0 : Math.max(0, issueViewpoints.indexOf(selectedIssueViewpoint));

            if ((totalSlides != issueViewpoints.size()) || (selectedSlideIndex != index)) {
                totalSlides = issueViewpoints.size();
                // Reset to 0 so setSelectedSlide below clears a label that exists in the freshly
                // built list before it highlights the requested index.
                selectedSlideIndex = 0;

                if (totalSlides > 1) {
                    // Example: 8 viewpoints give a window of 5 covering indexes 0 to 4, while 3
                    // viewpoints give a window of 3 covering 0 to 2.
                    windowSize = totalSlides > MAX_SLIDES ? MAX_SLIDES : totalSlides;
                    lowIndex = 0;
                    highIndex = windowSize - 1;

                    addLabels(issueViewpoints);

                    setSelectedSlide(index);

                    relayout();
                }
                // With zero or one viewpoint there is nothing to choose between, so the whole
                // panel is hidden.
                setVisible(totalSlides > 1);
            }
        }
    }

    /**
     * Label i is bound to a SelectSlideAction for index i, so list order and label order stay
     * aligned with viewpoint order.
     */
    void addLabels(List<IssueViewpoint> issueViewpoints) {
        allLabels.clear();
        int i = 0;
        for (IssueViewpoint isp : issueViewpoints) {
            ActionLabel al = new ActionLabel(new SelectSlideAction(i));
            styleLabel(al);
            if (isp.getComments().size() > 0) {
                // A black border marks viewpoints that carry at least one comment.
                al.setBorder(new LineBorder(blackColor));
            }
            al.setPreferredSize(labelSize);
            allLabels.add(al);
            i++;
        }
    }

    private void styleLabel(ActionLabel label) {
        label.setFont(normalFont);
        label.setOpaque(false);
        label.setBackground(highlightColor);
        label.setHorizontalAlignment(SwingConstants.CENTER);
    }

    void relayout() {
        removeAll();

        // Fewer than MAX_SLIDES slides give one column per slide; otherwise MAX_SLIDES + 2 leaves
        // room for the two arrows.
        int cols = getVisibleSlideCount(totalSlides);
        setLayout(new GridLayout(1, cols, 3, 0));

        if ((highIndex - lowIndex) == 0) {
            // nothing to add
            return;
        }

        // The left arrow is transparent on the first slide and the right arrow on the last slide,
        // so neither suggests a move that moveToPreviousSlide or moveToNextSlide would refuse.
        slideDownLbl.setForeground(selectedSlideIndex > 0 ? blackColor : transparentColor);

        boolean showNextPrevious = allLabels.size() > MAX_SLIDES ? true : false;

        if (showNextPrevious) {
            add(slideDownLbl);
        }

        // Only the labels inside the current window are added; e.g. with low 2 and high 6, labels
        // 3 to 7 are shown.
        for (int i = lowIndex; i <= highIndex; i++) {
            add(allLabels.get(i));
        }
        slideUpLbl.setForeground(selectedSlideIndex < totalSlides - 1 ? blackColor : transparentColor);
        if (showNextPrevious) {
            add(slideUpLbl);
        }
    }

    private boolean moveToNextSlide() {
        // Returns false on the last slide so NextAction skips selectNextSlide.
        if (selectedSlideIndex + 1 == totalSlides) {
            return false;
        } else {
            setSelectedSlide(selectedSlideIndex + 1);
            return true;
        }
    }

    /**
     * Expects index to lie within allLabels; the previously selected label is reset to normal
     * styling first.
     */
    void setSelectedSlide(int index) {
        ActionLabel al = allLabels.get(selectedSlideIndex);
        al.setFont(normalFont);
        al.setOpaque(false);
        al.setForeground(blackColor);

        selectedSlideIndex = index;
        al = allLabels.get(selectedSlideIndex);
        al.setFont(normalFont);
        al.setOpaque(true);
        al.setForeground(whiteColor);

        // Shifts the window one step at a time until it contains the selection. Example: 8 slides,
        // window 0..4, selecting index 6 runs the second loop twice and gives 2..6.
        while (selectedSlideIndex < lowIndex) {
            lowIndex--;
            highIndex--;
        }
        while (selectedSlideIndex > highIndex) {
            lowIndex++;
            highIndex++;
        }

        // The grid is rebuilt from scratch, so revalidate and repaint are needed for the changed
        // children to show.
        relayout();
        revalidate();
        repaint();
    }

    private boolean moveToPreviousSlide() {
        if (selectedSlideIndex - 1 < 0) {
            return false;
        } else {
            setSelectedSlide(selectedSlideIndex - 1);
            return true;
        }
    }

    /**
     * get visible slide count
     */
    private int getVisibleSlideCount(int slideCount) {
        final int visibleSlides = slideCount < MAX_SLIDES ? slideCount : MAX_SLIDES + 2;
        return visibleSlides;
    }

    public void setProblemStateInterface(ProblemStateInterface psi) {
        this.psi = psi;
        this.initiateSlideControlPanel(this.psi);
    }

    private final class SelectSlideAction extends AbstractAction {

        private static final long serialVersionUID = 1L;
        private int index;

        private SelectSlideAction(int index) {
            this.index = index;
            // The label text is 1-based, so index 0 shows as "1".
            putValue(Action.NAME, Integer.toString(index + 1));
        }

        public void actionPerformed(ActionEvent actionEvent) {
            // This panel's highlight is updated before the subclass is told about the selection.
            SelectionControlPanel.this.setSelectedSlide(index);
            SelectionControlPanel.this.selectSlide(index);
        }
    }

    private final class NextAction extends AbstractAction {

        private static final long serialVersionUID = 1L;

        private NextAction(String s) {
            putValue(Action.NAME, s);
        }

        public void actionPerformed(ActionEvent actionEvent) {
            // selectNextSlide runs only when the move actually happened, i.e. never past the last
            // slide.
            if (moveToNextSlide()) {
                selectNextSlide();
            }
        }
    }

    private final class PreviousAction extends AbstractAction {

        private static final long serialVersionUID = 1L;

        private PreviousAction(String s) {
            putValue(Action.NAME, s);
        }

        public void actionPerformed(ActionEvent actionEvent) {
            // selectPreviousSlide runs only when a previous slide exists.
            if (moveToPreviousSlide()) {
                selectPreviousSlide();
            }
        }
    }

}
