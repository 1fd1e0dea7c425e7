/*
 * A text field whose document rejects any insertion that would leave text other than an optional
 * leading minus sign followed by digits. setValue writes the decimal form of the number, and
 * getValue parses it back.
 */
package com.renlerex.sae.ui;

import com.renlerex.util.extensions.ExtensionInterface;

import java.awt.Toolkit;

import javax.swing.JTextField;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

/**
 * A text field that takes whole numbers only: digits, with a minus sign in front.
 */
@ExtensionInterface
public class WholeNumberField extends JTextField
{
    private static final long serialVersionUID = 1L;

    public WholeNumberField(int value, int columns)
    {
        // The filtering document is installed before any text exists, so the initial value written
        // next passes through the same check.
        super(new WholeNumberDocument(), null, columns);
        setValue(value);
    }

    /**
     * The number, or 0 when the field is empty or holds only a minus sign.
     */
    public int getValue()
    {
        try
        {
            return Integer.parseInt(getText());
        }
        catch (NumberFormatException e)
        {
            // Also reached when the digits exceed the int range, e.g. "3000000000".
            return 0;
        }
    }

    public void setValue(int value)
    {
        setText(Integer.toString(value));
    }

    private static final class WholeNumberDocument extends PlainDocument
    {
        private static final long serialVersionUID = 1L;

        @Override
        public void insertString(int offs, String str, AttributeSet a) throws BadLocationException
        {
            if (str == null)
            {
                return;
            }
            String current = getText(0, getLength());
            // Tests the text as it would read after the insert. Typing "-" at offset 1 into "12"
            // gives "1-2", which fails, so the whole insert is dropped with a beep.
            String result = current.substring(0, offs) + str + current.substring(offs);
            if (result.matches("-?\\d*"))
            {
                super.insertString(offs, str, a);
            }
            else
            {
                Toolkit.getDefaultToolkit().beep();
            }
        }
    }
}
