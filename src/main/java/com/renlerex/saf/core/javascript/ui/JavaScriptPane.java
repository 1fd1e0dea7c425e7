/*
 * Wraps an editor pane for script text in a scroll pane with a read-only grey line-number gutter
 * as its row header. A listener rebuilds the whole gutter text on every document change. The
 * constructor also sets a tab width of 4 for plain documents, enables editing depending on
 * DefaultPlugIn.isSMCMainUser(), and binds undo and redo keystrokes.
 */
package com.renlerex.saf.core.javascript.ui;

import com.renlerex.sae.util.Utils;
import com.renlerex.saf.core.DefaultPlugIn;
import com.renlerex.util.extensions.ExtensionInterface;

import java.awt.Color;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;

import javax.swing.JEditorPane;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.KeyStroke;
import javax.swing.ScrollPaneConstants;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.Document;
import javax.swing.text.Element;
import javax.swing.text.PlainDocument;

import org.jdesktop.swingx.JXEditorPane;

/**
 * This class wraps the JEditorPane used for editing scripts.
 */
@ExtensionInterface
public final class JavaScriptPane extends JScrollPane {
    /**
     * Serial version UID
     */
    private static final long serialVersionUID = 1L;

    /** Holds the JavaScripts */
    private final JXEditorPane scriptArea = new JXEditorPane();

    public JavaScriptPane(String initialJavaScript) {
        // Setup runs first, so the line-number listener is already installed when the initial text
        // is set and the gutter matches it.
        this();
        scriptArea.setText(initialJavaScript);
    }

    /**
     * Creates an empty script editor pane with line numbers.
     */
    public JavaScriptPane() {

        Document document = scriptArea.getDocument();
        // Only a PlainDocument gets the tab size of 4; other document types keep their default.
        if (document instanceof PlainDocument) {
            final PlainDocument plainDoc = (PlainDocument) document;
            plainDoc.putProperty(PlainDocument.tabSizeAttribute, 4);
        }

        this.setupLineNumbers();

        // Checked once at construction; a false result leaves the editor disabled.
        scriptArea.setEnabled(DefaultPlugIn.isSMCMainUser());

        setViewportView(scriptArea);

        /* Add undo redo mapping, as the JXEditorPane does not have it as default */
        int undoRedoMask = InputEvent.CTRL_DOWN_MASK;
        // On Mac the Command key replaces Ctrl for the shortcuts.
        if (Utils.isMac) {
            undoRedoMask = InputEvent.META_DOWN_MASK;
        }

        // The keystrokes map to the action names "undo" and "redo"; they only work if the editor's
        // action map has actions under those names.
        scriptArea.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_Z, undoRedoMask), "undo");
        scriptArea.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_Y, undoRedoMask), "redo");
    }

    /**
     * @return a reference to the underlying JEditorPane.
     */
    public JEditorPane getScriptPane() {
        return scriptArea;
    }

    /**
     * Adds keylistener to the JEditorPane.
     */
    @Override
    public void addKeyListener(KeyListener listener) {
        // Listeners go to the editor itself, which receives the key events, rather than to the
        // scroll pane.
        scriptArea.addKeyListener(listener);
    }

    private void setupLineNumbers() {
        final JTextPane lines = new JTextPane();
        lines.setBackground(Color.LIGHT_GRAY);
        lines.setEditable(false);

        scriptArea.getDocument().addDocumentListener(new DocumentListener() {
            // getElementIndex gives the zero-based line that holds the document end, so numbers
            // run from 1 to that index plus 1. For the text "a\nb" (length 3) the index is 1 and
            // the result is "1" and "2"; an empty document yields just "1".
            private String buildLineNumbers() {
                final int lastLine = scriptArea.getDocument().getLength();
                final Element root = scriptArea.getDocument().getDefaultRootElement();
                String lineNumbers = "1" + System.getProperty("line.separator");
                for (int i = 2; i < root.getElementIndex(lastLine) + 2; i++) {
                    lineNumbers += i + System.getProperty("line.separator");
                }
                return lineNumbers;
            }

            // Every kind of change, attributes included, rebuilds the full gutter text.
            @Override
            public void changedUpdate(DocumentEvent e) {
                lines.setText(buildLineNumbers());
            }

            @Override
            public void insertUpdate(DocumentEvent e) {
                lines.setText(buildLineNumbers());
            }

            @Override
            public void removeUpdate(DocumentEvent e) {
                lines.setText(buildLineNumbers());
            }
        });

        // As the row header, the gutter scrolls vertically together with the editor.
        setRowHeaderView(lines);

        setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);
    }

    /**
     * Sets the JavaScript shown in the editor
     *
     * @param newScript the string representing the new script text
     */
    public void setScript(String newScript) {
        scriptArea.setText(newScript);
    }

    /**
     * @return the text in the editor
     */
    public String getScript() {
        return scriptArea.getText();
    }
}
