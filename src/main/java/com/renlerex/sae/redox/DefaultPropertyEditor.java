/*
 * Edits a bean property as text. The getter is invoked reflectively on the source to fill a
 * JTextField, and the text is written back through the setter when the field loses focus or Enter
 * is pressed. The field is created lazily and its listener is registered once, while every call to
 * getCustomEditor refreshes the text from the current property value. The setter is invoked with
 * the raw String, so it must accept a String argument.
 */
package com.renlerex.sae.redox;

import com.renlerex.util.extensions.ExtensionInterface;

import java.awt.Component;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.beans.PropertyDescriptor;
import java.lang.reflect.InvocationTargetException;

import javax.swing.JOptionPane;
import javax.swing.JTextField;

/**
 * Default property editor that edits a property value as text.
 */
@ExtensionInterface
public class DefaultPropertyEditor
    extends PropertyEditorBase
{
    public DefaultPropertyEditor(Object source, PropertyDescriptor prop)
    {
        super(source, prop);
    }

    /**
     * @see PropertyEditorBase#registerEditorListener()
     */
    @Override
    protected void registerEditorListener()
    {
        // Assumes the editor is the JTextField created in getCustomEditor.
        JTextField e = (JTextField) editor;
        EditorListener listener = new EditorListener();
        e.addFocusListener(listener);
        e.addKeyListener(listener);
    }

    @Override
    public Component getCustomEditor()
    {
        // The field is created and wired only once, so repeated calls do not add more listeners.
        if (editor == null) {
            editor = new JTextField();
            registerEditorListener();
        }

        String value = "";
        try {
            // A null getter result shows as empty text; reflection failures also leave the text
            // empty and are only printed.
            Object result = prop.getReadMethod().invoke(source, (Object[]) null);
            value = (result != null ? result.toString() : "");
        } catch (InvocationTargetException e1) {
            e1.printStackTrace();
        } catch (IllegalAccessException e2) {
            e2.printStackTrace();
        }
        ((JTextField) editor).setText(value);
        return editor;
    }


    private class EditorListener
        implements FocusListener, KeyListener
    {
        /**
         * Reentrancy guard: the modal error dialog can take focus from the field, and the
         * resulting focusLost would otherwise start a second commit while the first one is still
         * running.
         */
        boolean editing = false;

        @Override
        public void focusGained(FocusEvent e)
        {
        }

        @Override
        public void focusLost(FocusEvent e)
        {
            commitValue(((JTextField) editor).getText());
        }

        @Override
        public void keyPressed(KeyEvent e)
        {
            // Enter is detected by its key character on key press; this commit and a later loss of
            // focus each write the same text.
            if (e.getKeyChar() == '\n') {
                commitValue(((JTextField) editor).getText());
            }
        }

        @Override
        public void keyReleased(KeyEvent e)
        {
        }

        @Override
        public void keyTyped(KeyEvent e)
        {
        }


        private void commitValue(String value)
        {
            if (editing) {
                return;
            }
            editing = true;
            try {
                // The setter receives the text unchanged, so its own conversion decides whether
                // the value is valid.
                prop.getWriteMethod().invoke(source, value);
            } catch (IllegalArgumentException e1) {
                e1.printStackTrace();
            } catch (InvocationTargetException e1) {
                // Only an IllegalArgumentException thrown by the setter is shown to the user in a
                // dialog; every other failure is only printed.
                if (e1.getTargetException() instanceof IllegalArgumentException) {
                    showError(e1.getTargetException().getLocalizedMessage());
                } else {
                    e1.printStackTrace();
                }
            } catch (IllegalAccessException e1) {
                e1.printStackTrace();
            }
            editing = false;
        }

        private void showError(String message)
        {
            JOptionPane.showMessageDialog(editor, message, "Error", JOptionPane.ERROR_MESSAGE);
        }
    }

}
