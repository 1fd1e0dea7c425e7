package com.renlerex.saf.core.ui;

import com.renlerex.icons.Icons;
import com.renlerex.sae.ui.OkCancelDialog;
import com.renlerex.sae.ui.Ui;
import com.renlerex.sae.util.BrowserLauncher;
import com.renlerex.saf.core.AbstractSafAction;
import com.renlerex.saf.core.Application;
import com.renlerex.saf.core.DefaultViewToolBar;
import com.renlerex.saf.core.IView;
import com.renlerex.saf.core.Perspective;
import com.renlerex.util.extensions.ExtensionInterface;
import com.renlerex.util.string.StringUtils;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.StringTokenizer;

import javax.swing.Action;
import javax.swing.DefaultListCellRenderer;
import javax.swing.ImageIcon;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.KeyStroke;
import javax.swing.ScrollPaneConstants;
import javax.swing.event.DocumentListener;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.Element;
import javax.swing.text.Keymap;
import javax.swing.text.StyledEditorKit;
import javax.swing.text.View;
import javax.swing.text.ViewFactory;
import javax.swing.text.html.HTML;
import javax.swing.text.html.HTMLDocument;
import javax.swing.text.html.HTMLEditorKit;
import javax.swing.text.html.InlineView;
import javax.swing.text.html.StyleSheet;

/**
 * A panel for an html editor.
 */
@ExtensionInterface
public class HtmlEditorPanel
    extends JPanel
{
    private static final long serialVersionUID = 1L;

    /**
     * One style sheet for every panel. It is filled once in the static initializer and given to
     * each instance's kit in the constructor, so body text follows the look and feel's label font.
     */
    private static final StyleSheet styleSheet = new StyleSheet();
    static {
        JLabel label = new JLabel();
        // Worked case: a default label font of family Dialog at size 12 yields the rule body
        // {font-family: Dialog; font-size: 12pt; font-style: normal; font-weight: normal;}.
        int fontSize = label.getFont().getSize();
        String fontName = label.getFont().getFamily();
        styleSheet
            .addRule("body {font-family: " + fontName + "; font-size: " + fontSize
                + "pt; font-style: normal; font-weight: normal;}");
        styleSheet.addRule("a {color: blue; text-decoration: underline}");
        // Instantiated once during class initialization.
        new HtmlEditorPanel(false);
    }

    // The last set text, also the self-consistent text.
    private String text = "";

    // The prompt text set through setPromptText.
    private String promptText = "";

    /**
     * Renders the HTML and, in Editor mode, edits it. Within this class only the Editor branch of
     * the constructor calls setEditable(true) on it, so Editable and Uneditable panels keep a
     * read-only pane.
     */
    private final JTextPane textPane;

    /**
     * Always created, but added to the panel only when the constructor is asked to scroll;
     * otherwise the pane sits directly in the center.
     */
    private final JScrollPane scrollPane;

    /**
     * Visible only while updateToolBar(true) has placed it north. It holds the formatting and link
     * buttons in Editor mode and just the editable action otherwise.
     */
    private final DefaultViewToolBar toolBar;

    /**
     * Uneditable is read-only with no toolbar. Editable keeps the pane read-only but adds a
     * toolbar button and a double click that open the editor dialog. Editor makes the pane itself
     * editable, with formatting and link tools.
     */
    public static enum EditorType
    {
        Uneditable, Editable, Editor
    }

    /**
     * Installed on the pane, and also called directly by insertLink and BreakAction to insert HTML
     * at an offset.
     */
    private final EditorKit htmlEditorKit;

    private final Action boldAction;

    private final Action underlineAction;

    private final Action italicAction;

    private final Action addExternalLinkAction;

    private final Action addInternalLinkAction;

    private final BreakAction breakAction;

    /**
     * Changes after construction only through setEditable, which switches between Editable and
     * Uneditable. The Editor key listener checks it on every key press, so its shortcuts stop once
     * the type leaves Editor.
     */
    private EditorType editorType;

    /**
     * Opens the HTMLEditorDialog. It is reached from the toolbar button or by a double click on an
     * Editable panel.
     */
    private final EditableAction editableAction;

    // Replaces inline views, except line break views, with MinSizeInlineView.
    class EditorKit
        extends HTMLEditorKit
    {
        private static final long serialVersionUID = 1L;

        private EditorKit()
        {
        }

        /**
         * Builds a fresh HTMLFactory on every call. Each element's view is first made by the
         * standard factory, and only inline views whose class is not named BRView are swapped, so
         * line breaks keep their own view.
         */
        @Override
        public ViewFactory getViewFactory()
        {
            return new HTMLEditorKit.HTMLFactory() {
                @Override
                public View create(Element elem)
                {
                    View view = super.create(elem);

                    if (view instanceof InlineView && !"BRView".equals(view.getClass().getSimpleName())) {
                        view = new MinSizeInlineView(this, elem);
                    }

                    return view;
                };
            };
        }
    }

    /**
     * Constructor.
     *
     * @param editable
     *            Determines whether the text field is editable or not, not permanently.
     */
    public HtmlEditorPanel(boolean editable)
    {
        // Scrolling is on by default, so this form also gets the 100 by 100 preferred size.
        this(editable, true);
    }

    /**
     * Constructor.
     *
     * @param editable
     *            Determines whether the text field is editable or not, not permanently.
     * @param scrollable
     *            Determines whether the scrolling is allowed or not, permanently.
     */
    public HtmlEditorPanel(boolean editable, boolean scrollable)
    {
        // true maps to Editable and false to Uneditable; Editor is reachable only through the
        // EditorType constructor, which the editor dialog uses.
        this(editable ? EditorType.Editable : EditorType.Uneditable, scrollable);
    }

    /**
     * Constructor.
     *
     * @param editorType
     *            Determines whether the text field is editable or not
     * @param scrollable
     *            Determines whether the scrolling is allowed or not
     */
    public HtmlEditorPanel(EditorType editorType, boolean scrollable)
    {
        // Every action and component is created before any configuration, because the listeners
        // and toolbar calls below refer to these final fields.
        htmlEditorKit = new EditorKit();
        boldAction = new StyledEditorKit.BoldAction();
        underlineAction = new StyledEditorKit.UnderlineAction();
        italicAction = new StyledEditorKit.ItalicAction();
        addExternalLinkAction = new AddExternalLinkAction();
        addInternalLinkAction = new AddInternalLinkAction();
        breakAction = new BreakAction();
        editableAction = new EditableAction();
        toolBar = new DefaultViewToolBar("");
        textPane = new JTextPane();
        scrollPane = new JScrollPane(textPane);
        setLayout(new BorderLayout());
        // Starts read-only; only the Editor branch turns editing on, after its key bindings and
        // listeners are in place.
        textPane.setEditable(false);
        this.editorType = editorType;
        if (scrollable) {
            // Gives the scroll pane a small starting size; a non-scrolling panel keeps the size
            // its text pane asks for.
            this.setPreferredSize(new Dimension(100, 100));
        }
        // The content type is set first and then replaced by the custom kit. setEditorKit also
        // installs a new document from that kit, which is why getDocument can cast to
        // HTMLDocument.
        textPane.setContentType("text/html");
        // HTMLEditorKit fires ACTIVATED link events only while the pane is not editable, so in
        // Editor mode links are edited rather than followed.
        textPane.addHyperlinkListener(new HyperlinkHandler(this));
        textPane.setEditorKit(htmlEditorKit);
        // HTMLEditorKit.setStyleSheet sets the default sheet shared by HTMLEditorKit instances, so
        // each panel reinstalls the same static sheet.
        htmlEditorKit.setStyleSheet(styleSheet);
        // Configurations for toolbar buttons.
        configureAction(boldAction, "HtmlEditorPanel.BOLD", "/icons/toolbar/bold_16x16.png");
        configureAction(italicAction, "HtmlEditorPanel.ITALIC", "/icons/toolbar/italic_16x16.png");
        configureAction(underlineAction, "HtmlEditorPanel.UNDERLINE", "/icons/toolbar/underline_16x16.png");

        // Editor branch: the toolbar gets formatting and link buttons instead of the editable
        // action, and the pane becomes editable at the end.
        if (this.editorType == EditorType.Editor) {
            textPane.setEditable(false);
            // Toolbar buttons.
            toolBar.add(boldAction);
            toolBar.add(italicAction);
            toolBar.add(underlineAction);
            toolBar.addSeparator();
            toolBar.add(addExternalLinkAction);
            toolBar.add(addInternalLinkAction);

            // Add the enter key handling for 'single' line breaks
            Keymap keymap = textPane.getKeymap();
            // Enter is removed from the keymap and rebound through the input and action maps to
            // BreakAction. It therefore inserts a <br> instead of running the default insert-break
            // action.
            final KeyStroke keystroke = KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0);
            keymap.removeKeyStrokeBinding(keystroke);
            textPane.getInputMap().put(keystroke, "InsertHardBreak");
            textPane.getActionMap().put("InsertHardBreak", breakAction);

            // Keylistener for fixing caret when deleting from an end of a hyperlink and
            // for keybindings
            textPane.addKeyListener(new KeyAdapter() {
                @Override
                public void keyPressed(KeyEvent e)
                {
                    // If not in edit mode, return immediately
                    if (HtmlEditorPanel.this.editorType != EditorType.Editor)
                        return;

                    int keyCode = e.getKeyCode();
                    // Runs before the key's bound delete action, so with no selection the caret is
                    // re-anchored at its own position first. With a selection nothing is touched
                    // and the selection is deleted normally.
                    if (e.getKeyCode() == KeyEvent.VK_BACK_SPACE) {
                        if (textPane.getSelectionStart() == textPane.getSelectionEnd()) {
                            JEditorPane edPan = (JEditorPane) e.getComponent();
                            edPan.getCaret().setDot(edPan.getCaretPosition());
                        }
                    } else if (e.isControlDown()) {
                        if (keyCode == KeyEvent.VK_B) {
                            boldAction.actionPerformed(new ActionEvent(textPane, 0, ""));
                        } else if (keyCode == KeyEvent.VK_U) {
                            underlineAction.actionPerformed(new ActionEvent(textPane, 0, ""));
                        } else if (keyCode == KeyEvent.VK_I) {
                            italicAction.actionPerformed(new ActionEvent(textPane, 0, ""));
                        }
                    }
                }
            });

            textPane.setEditable(true);
            // Editor panels show their toolbar from the start.
            updateToolBar(true);
        } else {
            // Editable button will be added only in uneditable or editable states.
            // It calls editor.
            toolBar.add(editableAction);
            textPane.addMouseListener(new MouseAdapter() {
                @Override
                public void mouseClicked(MouseEvent e)
                {
                    // A double click opens the editor dialog only while the type is Editable, so
                    // setEditable(false) also closes this route.
                    if (e.getClickCount() == 2 && HtmlEditorPanel.this.editorType == EditorType.Editable) {
                        ActionEvent ae = new ActionEvent(e.getSource(), e.getID(), "");
                        editableAction.actionPerformed(ae);
                    }
                }
            });
            if (this.editorType == EditorType.Editable) {
                updateToolBar(true);
            }
        }

        // With no horizontal scroll bar, lines wrap rather than scroll sideways.
        scrollPane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
        // A non-scrollable panel holds the text pane directly, and its scroll pane is never shown.
        this.add(scrollable ? scrollPane : textPane, BorderLayout.CENTER);
    }

    /**
     * Sets the background color for the text pane and the scroll pane view.
     *
     * @param c
     *            the desired background color
     */
    @Override
    public void setBackground(Color c)
    {
        super.setBackground(c);
        // The null checks matter because JPanel's constructor installs look-and-feel colors
        // through this override before the subclass fields are assigned.
        if (scrollPane != null) {
            scrollPane.setBackground(c);
            scrollPane.getViewport().setBackground(c);
        }
        if (textPane != null) {
            textPane.setBackground(c);
        }
    }

    /**
     * Sets only the icon and tooltip text and leaves the action name as it is. Called from the
     * constructor for the style actions and from the link actions' constructors.
     */
    private static void configureAction(Action action, String actionNameKey, String iconPath)
    {
        ImageIcon icon = Icons.getIcon(iconPath);
        String fullName = Application.getResources().getString(actionNameKey);
        action.putValue(Action.SMALL_ICON, icon);
        action.putValue(Action.SHORT_DESCRIPTION, fullName);
    }

    // Updates toolbar when it is need to be updated
    private void updateToolBar(boolean editable)
    {
        if (editable) {
            // Adding places the toolbar north; removing a toolbar that is not present changes
            // nothing. revalidate lays the panel out again either way.
            this.add(toolBar, BorderLayout.NORTH);
        } else {
            this.remove(toolBar);
        }
        revalidate();
    }

    /**
     * @return true if the editor type is {@code Editable}.
     */
    public boolean isEditable()
    {
        // Editor panels report false here, so setText never shows the prompt text in the dialog's
        // own panel.
        return editorType == EditorType.Editable;
    }

    public void setEditable(boolean editable)
    {
        // Any call leaves Editor behind: true gives Editable and false gives Uneditable, and the
        // toolbar follows. The pane stays read-only in both cases.
        this.editorType = editable ? EditorType.Editable : EditorType.Uneditable;
        updateToolBar(editable);
        textPane.setBackground(this.getBackground());
        revalidate();
    }

    public HTMLDocument getDocument()
    {
        // The cast holds because the constructor's setEditorKit installed an HTMLDocument.
        return (HTMLDocument) textPane.getDocument();
    }

    /**
     * Adds a document listener to the text pane. A convenience method.
     *
     * @param l
     *            The listener to add.
     */
    public void addDocumentListener(DocumentListener l)
    {
        // Registers on whatever document getDocument returns at the time of the call.
        this.getDocument().addDocumentListener(l);
    }

    /**
     * Removes the document listener from the text pane. A convenience method.
     *
     * @param l
     *            The listener to remove.
     */
    public void removeDocumentListener(DocumentListener l)
    {
        this.getDocument().removeDocumentListener(l);
    }

    public JTextPane getTextPane()
    {
        return textPane;
    }

    public JScrollPane getScrollPane()
    {
        return scrollPane;
    }

    public String getText()
    {
        // An HTML kit writes the pane out as a document beginning with <html>, so toHtml only
        // strips comments here.
        String text = textPane.getText();
        return toHtml(text);
    }

    /**
     * Sets the given text in the text field. If the text is empty or {@code null} {@code ""} will be
     * set for non-editable text or the prompt text for editable fields. Note that {@code getText} returns
     * basically the same text what was given to the method {@code setText}. The only difference is that
     * the HTML is fixed so that it is valid.
     *
     * @param text
     *            The text to set.
     */
    public void setText(String text)
    {
        // Assume self-consistent text
        this.text = toHtml(text);

        // Set text, handle empty and prompted
        if (text != null && !text.isEmpty()) {
            // The pane gets the converted form kept in this.text. The
            // editor dialog starts from this.text, so a shown prompt is never edited as content.
            setPaneText(this.text);
        } else if (isEditable() && promptText != null && !promptText.isEmpty()) {
            // The prompt appears only on Editable panels with no text. this.text still holds
            // <html><body></body></html>, so the editor dialog opens empty rather than on the
            // prompt.
            setPaneText(promptText);
        } else {
            // Uneditable and Editor panels, or a missing prompt, get a cleared pane.
            setPaneText("");
        }
    }

    private void setPaneText(String text)
    {
        // The caret goes back to the start so a scrolling panel shows the top of the new text.
        textPane.setText(text);
        textPane.setCaretPosition(0);
    }

    /*
     * Makes a text into valid html, and if it is already html, removes the html comments.
     */
    private String toHtml(String text)
    {
        // Null becomes empty, so toHtml never returns null; empty input still gives
        // <html><body></body></html>.
        if (text == null) {
            text = "";
        }

        final String newText;
        // Input that starts with exactly <html>, lowercase and with no leading whitespace, is kept
        // as HTML apart from comment removal. Anything else is treated as plain text.
        if (text.startsWith("<html>")) {
            newText = StringUtils.removeHtmlComments(text);
        } else {
            StringBuilder textBuilder = new StringBuilder();
            textBuilder.append("<html><body>");
            // StringTokenizer skips empty tokens, so blank lines vanish: a\n\nb becomes
            // <html><body>a<br>b<br></body></html>, with a <br> after every line, including the
            // last.
            StringTokenizer tokenizer = new StringTokenizer(text, "\n");
            while (tokenizer.hasMoreTokens()) {
                textBuilder.append(tokenizer.nextToken());
                textBuilder.append("<br>");
            }

            textBuilder.append("</body></html>");
            newText = textBuilder.toString();
        }
        return newText;
    }

    /**
     * Sets the default text for the text pane. The default text will be shown, if the
     * given base text is empty or undefined.
     *
     * @param promptText
     *            The desired default text.
     */
    public void setPromptText(String promptText)
    {
        // Stored converted. The pane is filled here only while this.text is still empty, which no
        // longer holds after any setText call, because toHtml never returns an empty string.
        this.promptText = toHtml(promptText);
        if (text == null || text.isEmpty()) {
            setPaneText(promptText);
        }
    }

    /**
     * Adds the given HTML to the end of the text field.
     *
     * @param htmlString
     *            An HTML string that does not contain head, body, or html tags.
     */
    public void addHtmlToEnd(String htmlString)
    {
        // Null or empty input does nothing.
        if (htmlString != null && htmlString.length() > 0) {
            String text = getText();
            // Example: for a read-back text ending in a</body></html> and the input <b>x</b>, the
            // insert before </body> gives a<b>x</b>\n</body></html>.
            int insertIndex = text.indexOf("</body>");
            // If the insert index is less than zero, it means that
            // the HTML does not exist, or it is not in correct form.
            if (insertIndex > 0) {
                StringBuilder builder = new StringBuilder(text);
                builder.insert(insertIndex, htmlString + '\n');
                // setText runs the result through toHtml again and replaces the pane content.
                setText(builder.toString());
            }
        }
    }

    /**
     * Listens to link click events and opens the corresponding links.
     */
    private static class HyperlinkHandler
        implements HyperlinkListener
    {
        /**
         * The panel that owns the pane, used as parent for the message dialogs.
         */
        private final Component owner;

        private HyperlinkHandler(Component owner)
        {
            this.owner = owner;
        }

        private void showMessage(String msg)
        {
            JOptionPane.showMessageDialog(owner, msg);
        }

        @Override
        public void hyperlinkUpdate(HyperlinkEvent e)
        {
            // Only clicks act; ENTERED and EXITED hover events are ignored.
            if (e.getEventType() == HyperlinkEvent.EventType.ACTIVATED) {
                try {
                    String link = e.getDescription();

                    if (link.startsWith("internal://")) {
                        String linkName = link.substring("internal://".length());
                        Perspective perspective = Application.getApplication().getPerspective();

                        IView view = perspective.getView(linkName);
                        if (view != null) {
                            perspective.showView(view);
                        } else {
                            // The message pattern is formatted with the perspective name as its
                            // first argument.
                            String title = MessageFormat.format(
                                Application.getResources().getString("HtmlEditorPanel.CANNOT_OPEN_VIEW"),
                                perspective.getName());
                            showMessage(title);
                        }
                    } else {
                        // HyperlinkEvent carries a null URL when the href does not parse as a URL,
                        // and the user is then told the link cannot be opened instead of a browser
                        // being launched.
                        if (e.getURL() != null) {
                            // The raw description goes to the launcher, and an IOException from it
                            // shows the same cannot-open message.
                            BrowserLauncher.openURL(e.getDescription());
                        } else {
                            showMessage(Application.getResources().getString("HtmlEditorPanel.CANNOT_OPEN_LINK"));
                        }
                    }
                } catch (IOException badThings) {
                    showMessage(Application.getResources().getString("HtmlEditorPanel.CANNOT_OPEN_LINK"));
                }
            }
        }
    }

    /**
     * Base for the two link actions. Subclasses override actionPerformed, so the HTML given to the
     * super constructor is not what gets inserted; insertLink builds the anchor instead.
     */
    private abstract class AddLinkAction
        extends HTMLEditorKit.InsertHTMLTextAction
    {
        private static final long serialVersionUID = 1L;

        private AddLinkAction()
        {
            super("InsertLink", "<a href=\" www.vendor.example \">TEST</a>", null, HTML.Tag.A, null, null);
        }

        /**
         * Builds and fills the dialog for the element at the caret, with the selected text as
         * fallback display text.
         */
        protected abstract LinkDialog createDialog(String defaultDisplayText);

        protected void insertLink(String displayText, String url, Element elem)
        {
            // Both the URL and the display text must be non-empty or nothing is inserted. This is
            // where InternalLinkDialog's null URL ends up when no view is selected.
            if (url != null && url.length() > 0 && displayText != null && displayText.length() > 0) {
                String link = "<a href=\"" + url + "\">" + displayText + "</a> ";
                try {
                    HTMLDocument doc = getDocument();
                    int startOffset = textPane.getSelectionStart();
                    int endOffset = textPane.getSelectionEnd();
                    // A selection is replaced: its text is removed and the anchor inserted at its
                    // start. Only when both selection ends sit at offset 1 is the anchor put after
                    // the start of that paragraph element instead.
                    if ((startOffset != 1) || (endOffset != 1)) {
                        if (endOffset > startOffset) {
                            doc.remove(startOffset, endOffset - startOffset);
                        }
                        // popDepth and pushDepth of 0 insert the anchor inline in the current
                        // paragraph.
                        htmlEditorKit.insertHTML(doc, startOffset, link, 0, 0, HTML.Tag.A);
                    } else {
                        doc.insertAfterStart(doc.getParagraphElement(endOffset), link);
                    }
                } catch (BadLocationException e1) {
                    e1.printStackTrace();
                } catch (IOException e2) {
                    e2.printStackTrace();
                }
            }
        }
    }

    /**
     * Common base of the two link dialogs. populate pre-fills them from the caret's element, and
     * the subclass fields supply the display text and URL that are read back after OK.
     */
    private abstract static class LinkDialog
        extends OkCancelDialog
    {
        private static final long serialVersionUID = 1L;

        public LinkDialog(String title)
        {
            super(title);
        }

        /**
         * Set only when populate finds an anchor with an href, which marks the dialog as editing
         * an existing link; otherwise it stays null.
         */
        private Element element;

        private void populate(Element selectedElement, String defaultDisplayText)
        {
            // An anchor shows up as an A attribute whose value is itself an attribute set holding
            // HREF. A missing anchor or href leaves url null.
            AttributeSet anchor = (AttributeSet) selectedElement.getAttributes().getAttribute(HTML.Tag.A);
            String url = anchor != null ? (String) anchor.getAttribute(HTML.Attribute.HREF) : null;

            // Get the text of the element
            String text = "";
            try {
                // This is the whole text of the character element, the run that shares the caret's
                // attributes. An existing link's full text is therefore shown, not just the
                // selection.
                text = selectedElement.getDocument().getText(selectedElement.getStartOffset(),
                    selectedElement.getEndOffset() - selectedElement.getStartOffset());
            } catch (BadLocationException e) {
                e.printStackTrace();
            }

            // We only want to store the anchor if it contains a href,
            // since we want to know if we are adding or editing.
            if (url != null) {
                this.element = selectedElement;
            }
            // Editing keeps the link's current text. Adding uses the selected text, which is null
            // when nothing is selected.
            String displayText = url != null ? text : defaultDisplayText;

            // Set the display text and the URL field.
            setDisplayText(displayText);
            // Both subclasses ignore null or empty values here, so for a new link the fields keep
            // their initial contents.
            setUrl(url);
        }

        protected abstract void setDisplayText(String displayText);

        protected abstract void setUrl(String url);

        /**
         * Handed to insertLink after OK.
         */
        private Element getElement()
        {
            return element;
        }

        protected abstract String getDisplayText();

        protected abstract String getUrl();
    }

    /**
     * Two-field dialog for a display text and a typed URL.
     */
    private static class ExternalLinkDialog
        extends LinkDialog
    {
        private static final long serialVersionUID = 1L;

        private final JTextField textField;

        private final JTextField urlField;

        private ExternalLinkDialog(String title)
        {
            super(title);
            // These initial values stay unless populate supplies non-empty ones.
            textField = new JTextField("Example", 40);
            urlField = new JTextField("http://www.vendor.example", 40);
            initialize();
        }

        @Override
        protected JComponent getCustomComponent()
        {
            JPanel panel = new JPanel();
            panel.setLayout(new GridBagLayout());

            JLabel displayTextLabel = new JLabel(Application.getResources().getString("HtmlEditorPanel.TEXT"));
            JLabel urlLabel = new JLabel(Application.getResources().getString("HtmlEditorPanel.LINK"));

            // Labels go in column 0 and fields in column 1. Row 1 takes the spare height and
            // anchors north-west, so both rows stay at the top when the dialog grows.
            GridBagConstraints labelConstraints = new GridBagConstraints();
            labelConstraints.gridx = 0;
            labelConstraints.gridy = 0;
            labelConstraints.insets = new Insets(0, 0, 0, 0);

            GridBagConstraints urlLabelConstraints = new GridBagConstraints();
            urlLabelConstraints.gridx = 0;
            urlLabelConstraints.gridy = 1;
            urlLabelConstraints.insets = new Insets(10, 0, 0, 0);
            urlLabelConstraints.weighty = 1.0;
            urlLabelConstraints.anchor = GridBagConstraints.NORTHWEST;

            GridBagConstraints textFieldConstraints = new GridBagConstraints();
            textFieldConstraints.gridx = 1;
            textFieldConstraints.gridy = 0;
            textFieldConstraints.insets = new Insets(0, 10, 0, 0);
            // Only the fields take spare width, and they stretch horizontally.
            textFieldConstraints.weightx = 1.0;
            textFieldConstraints.fill = GridBagConstraints.HORIZONTAL;

            GridBagConstraints urlFieldConstraints = new GridBagConstraints();
            urlFieldConstraints.gridx = 1;
            urlFieldConstraints.gridy = 1;
            urlFieldConstraints.insets = new Insets(10, 10, 0, 0);
            urlFieldConstraints.weightx = 1.0;
            urlFieldConstraints.weighty = 1.0;
            urlFieldConstraints.anchor = GridBagConstraints.NORTHWEST;
            urlFieldConstraints.fill = GridBagConstraints.HORIZONTAL;

            panel.add(displayTextLabel, labelConstraints);
            panel.add(urlLabel, urlLabelConstraints);
            panel.add(textField, textFieldConstraints);
            panel.add(urlField, urlFieldConstraints);

            return panel;
        }

        @Override
        protected String getDisplayText()
        {
            return textField.getText();
        }

        @Override
        protected String getUrl()
        {
            return urlField.getText();
        }

        @Override
        protected void setDisplayText(String displayText)
        {
            // Blank values keep the current field text.
            if (displayText != null && displayText.length() > 0) {
                textField.setText(displayText);
            }
        }

        @Override
        protected void setUrl(String url)
        {
            if (url != null && url.length() > 0) {
                urlField.setText(url);
            }
        }
    }

    /**
     * Dialog that picks a view instead of taking a typed URL; both the URL and the display text
     * are derived from the chosen view.
     */
    private static class InternalLinkDialog
        extends LinkDialog
    {
        private static final long serialVersionUID = 1L;

        /**
         * Holds IView items in the order the matching perspectives return them.
         */
        private final JComboBox linkComboBox;

        private InternalLinkDialog(String title)
        {
            super(title);
            linkComboBox = new JComboBox();

            // Only views of perspectives whose id is SMC are offered, whichever perspective is
            // current; if none match, the box is empty.
            Perspective[] perspectives = Application.getApplication().getPerspectives();
            for (int i = 0; i < perspectives.length; i++) {
                if ("SMC".equals(perspectives[i].getId())) {
                    IView[] views = perspectives[i].getViews();
                    for (int j = 0; j < views.length; j++) {
                        linkComboBox.addItem(views[j]);
                    }
                }
            }

            linkComboBox.setRenderer(new DefaultListCellRenderer() {
                private static final long serialVersionUID = 1L;

                @Override
                public Component getListCellRendererComponent(JList list, Object value, int index,
                                                              boolean isSelected, boolean cellHasFocus)
                {
                    // Views render with their name and icon; any other value falls back to the
                    // default renderer.
                    if (value instanceof IView) {
                        IView view = (IView) value;
                        this.setText(view.getName());
                        this.setIcon(view.getIcon());
                        return this;
                    } else {
                        return super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
                    }
                }
            });
            initialize();
        }

        @Override
        protected JComponent getCustomComponent()
        {
            JPanel panel = new JPanel();
            panel.setLayout(new GridBagLayout());
            JLabel urlLabel = new JLabel(Application.getResources().getString("HtmlEditorPanel.LINK"));

            GridBagConstraints labelConstraints = new GridBagConstraints();
            labelConstraints.gridx = 0;
            labelConstraints.gridy = 0;
            labelConstraints.insets = new Insets(0, 0, 0, 0);

            GridBagConstraints comboBoxConstraints = new GridBagConstraints();
            comboBoxConstraints.gridx = 1;
            comboBoxConstraints.gridy = 0;
            comboBoxConstraints.insets = new Insets(0, 10, 0, 0);
            comboBoxConstraints.weightx = 1.0;
            comboBoxConstraints.fill = GridBagConstraints.HORIZONTAL;

            panel.add(urlLabel, labelConstraints);
            panel.add(linkComboBox, comboBoxConstraints);

            return panel;
        }

        @Override
        protected String getDisplayText()
        {
            // The resource pattern gets the view name as argument 0. The literal view is used when
            // nothing is selected, though getUrl then returns null and insertLink adds nothing.
            String viewDefaultDisplayText = Application.getResources().getString("HtmlEditorPanel.VIEW");
            Object selectedItem = linkComboBox.getSelectedItem();
            if (selectedItem instanceof IView) {
                IView selectedView = (IView) selectedItem;
                return MessageFormat.format(viewDefaultDisplayText, selectedView.getName());
            } else {
                return "view";
            }
        }

        @Override
        protected String getUrl()
        {
            Object selectedItem = linkComboBox.getSelectedItem();
            if (selectedItem instanceof IView) {
                IView selectedView = (IView) selectedItem;
                return "internal://" + selectedView.getUniqueId();
            }
            return null;
        }

        @Override
        protected void setDisplayText(String displayText)
        {
            // The display text is derived from the selected view
            return;
        }

        @Override
        protected void setUrl(String url)
        {
            // Selects the first item whose unique id, as a string, ends the URL; a URL that
            // matches nothing leaves the default selection.
            if (url != null && url.length() > 0) {
                for (int i = 0; i < linkComboBox.getItemCount(); i++) {
                    IView view = (IView) linkComboBox.getItemAt(i);
                    if (url.endsWith(view.getUniqueId().toString())) {
                        linkComboBox.setSelectedIndex(i);
                        break;
                    }
                }
            }
        }
    }

    /**
     * Action to bring up an HTML editor.
     */
    private class EditableAction
        extends AbstractSafAction
    {
        private static final long serialVersionUID = 1L;

        private EditableAction()
        {
            super("HtmlEditorPanel.EditableAction", Application.getResources(), 1);
            setEnabled(true);
        }

        @Override
        public void performAction(ActionEvent event)
        {
            // Each invocation builds a new dialog holding a fresh Editor-type panel.
            HTMLEditorDialog editor = new HTMLEditorDialog(Application.getResources().getString(
                "HtmlEditorPanel.EditableAction.SHORT_NAME"));
            // Center to proper position
            Window window = getWindowComponentFromEvent(event);
            Ui.centerInContainer(editor, window);

            // Set visible
            editor.setVisible(true);

            // Dialog has been closed; value of the 'Ok' button is 1
            if (editor.getButton() == OkCancelDialog.OK) {
                // Content is updated. Set panel's text as the editor's html text.
                HtmlEditorPanel.this.setText(editor.panel.getText());
            }
        }
    }

    /**
     * OK/Cancel wrapper around an Editor panel. It edits the outer panel's stored text, and
     * EditableAction writes the result back only on OK.
     */
    private class HTMLEditorDialog
        extends OkCancelDialog
    {
        private static final long serialVersionUID = 1L;

        private final HtmlEditorPanel panel;

        public HTMLEditorDialog(String title)
        {
            super(title);
            // EditorType.Editor gives the inner panel its toolbar and an editable pane, and true
            // wraps it in a scroll pane.
            this.panel = new HtmlEditorPanel(EditorType.Editor, true);
            initialize();
        }

        @Override
        protected JComponent getCustomComponent()
        {
            // This fixed 500 by 300 preferred size replaces the 100 by 100 the scrollable
            // constructor set.
            panel.setPreferredSize(new Dimension(500, 300));
            // Starts from the outer panel's converted text, never from a prompt shown in its pane,
            // so cancelling leaves the outer text unchanged.
            panel.setText(HtmlEditorPanel.this.text);
            return panel;
        }
    }

    private class AddExternalLinkAction
        extends AddLinkAction
    {
        private static final long serialVersionUID = 1L;

        private AddExternalLinkAction()
        {
            super();
            configureAction(this, "HtmlEditorPanel.ADD_EXTERNAL_LINK",
                "/icons/file/hyperlink_manager_16x16.png");
        }

        @Override
        public void actionPerformed(ActionEvent e)
        {
            // The selected text, null when nothing is selected, becomes the default display text
            // for a new link.
            String selectedText = textPane.getSelectedText();
            LinkDialog dialog = createDialog(selectedText);
            Ui.centerInContainer(dialog, HtmlEditorPanel.this);
            dialog.setVisible(true);

            // Value of the 'Ok' button is 1
            if (dialog.getButton() == OkCancelDialog.OK) {
                insertLink(dialog.getDisplayText(), dialog.getUrl(), dialog.getElement());
            }
        }

        @Override
        protected LinkDialog createDialog(String displayText)
        {
            // The caret's character element lets populate tell whether the caret is inside an
            // existing link.
            Element element = getDocument().getCharacterElement(textPane.getCaretPosition());
            ExternalLinkDialog dialog = new ExternalLinkDialog((String) getValue(Action.SHORT_DESCRIPTION));
            ((LinkDialog) dialog).populate(element, displayText);
            return dialog;
        }
    }

    private class AddInternalLinkAction
        extends AddLinkAction
    {
        private static final long serialVersionUID = 1L;

        private AddInternalLinkAction()
        {
            super();
            configureAction(this, "HtmlEditorPanel.ADD_INTERNAL_LINK",
                "/icons/toolbar/maximize_view_16x16.png");
        }

        @Override
        public void actionPerformed(ActionEvent e)
        {
            String selectedText = textPane.getSelectedText();
            LinkDialog dialog = createDialog(selectedText);
            // Widens the dialog to at least 300 pixels: a width of 220 becomes 300, while 420
            // stays 420.
            dialog.setSize(Math.max(dialog.getWidth(), 300), dialog.getHeight());
            Ui.centerInContainer(dialog, HtmlEditorPanel.this);
            dialog.setVisible(true);

            // Value of the 'Ok' button is 1
            if (dialog.getButton() == OkCancelDialog.OK) {
                insertLink(dialog.getDisplayText(), dialog.getUrl(), dialog.getElement());
            }
        }

        @Override
        protected LinkDialog createDialog(String displayText)
        {
            Element element = getDocument().getCharacterElement(textPane.getCaretPosition());
            InternalLinkDialog dialog = new InternalLinkDialog((String) getValue(Action.SHORT_DESCRIPTION));
            ((LinkDialog) dialog).populate(element, displayText);
            return dialog;
        }
    }

    // Inserts a <br> tag at the start of the selection.
    private class BreakAction
        extends HTMLEditorKit.InsertHTMLTextAction
    {
        private static final long serialVersionUID = 1L;

        /**
         * Creates a new BreakAction.
         */
        public BreakAction()
        {
            // The super arguments describe a <br> insertion, but actionPerformed is overridden and
            // inserts the break itself.
            super("InsertBR", "<br>", null, HTML.Tag.BR, null, null);
        }

        /**
         * The operation to perform when this action is triggered.
         *
         * @param e
         *            The event to perform the break on.
         */
        @Override
        public void actionPerformed(ActionEvent e)
        {
            JEditorPane editor = getEditor(e);
            if (editor != null) {
                try {
                    HTMLDocument doc = getHTMLDocument(editor);

                    int offset = editor.getSelectionStart();
                    // Inserted at the selection start without removing any selected text; depths
                    // of 0 keep the break inside the current paragraph.
                    htmlEditorKit.insertHTML(doc, offset, "<br>", 0, 0, HTML.Tag.BR);
                    // setDot at the caret's position drops any selection mark left after the
                    // insert.
                    editor.getCaret().setDot(editor.getCaretPosition());
                } catch (Exception ex) {
                    // Any failure is printed, and the key press then has no further effect.
                    ex.printStackTrace();
                }
            }
        }
    }
}
