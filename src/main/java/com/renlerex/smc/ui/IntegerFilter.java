package com.renlerex.smc.ui;

import com.renlerex.util.extensions.ExtensionInterface;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.DocumentFilter;

/**
 * A document filter that lets through only edits after which the text is valid: by default an
 * integer or empty text. Subclasses narrow the valid texts by overriding {@link #isValid(String)}.
 */
@ExtensionInterface
public class IntegerFilter extends DocumentFilter
{
    @Override
    public void insertString(FilterBypass fb, int offset, String string, AttributeSet attr)
        throws BadLocationException
    {
        replace(fb, offset, 0, string, attr);
    }

    @Override
    public void remove(FilterBypass fb, int offset, int length) throws BadLocationException
    {
        replace(fb, offset, length, "", null);
    }

    @Override
    public void replace(FilterBypass fb, int offset, int length, String text, AttributeSet attrs)
        throws BadLocationException
    {
        String oldText = fb.getDocument().getText(0, fb.getDocument().getLength());
        String newText = oldText.substring(0, offset) + (text == null ? "" : text)
            + oldText.substring(offset + length);
        if (isValid(newText))
        {
            fb.replace(offset, length, text, attrs);
        }
    }

    /**
     * @param newText the whole text as it would be after the edit
     * @return true when the edit is let through
     */
    protected boolean isValid(String newText)
    {
        if (newText.isEmpty())
        {
            return true;
        }
        try
        {
            Integer.parseInt(newText);
            return true;
        }
        catch (NumberFormatException e)
        {
            return false;
        }
    }
}
