package com.renlerex.sae.util;

import com.renlerex.sae.res.SaeRes;

import java.awt.Frame;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;

/**
 *
 * JFileChooser with warning of existing file.
 *
 */
class FileChooserWithWarningExistFile extends JFileChooser
{
	private static final long serialVersionUID = 1L;
	Frame frame;

	/**
	 * @param frame of the filechooser
	 */
	FileChooserWithWarningExistFile(Frame frame)
	{
		super();
		this.frame = frame;
	}

	/*
	 * @see javax.swing.JFileChooser#approveSelection()
	 */
	@Override
    public void approveSelection()
	{
		// Check if the file exists before approving.
        if (getSelectedFile().exists()) {
            int answer = JOptionPane.showConfirmDialog(frame,
            		SaeRes.getString("FILEALREADYEXIST"),
            		"",
                JOptionPane.YES_NO_OPTION,
                JOptionPane.WARNING_MESSAGE);
            // Only an explicit No keeps the chooser open for another choice; Yes or closing the
            // confirmation dialog approves the existing file.
            if (answer == JOptionPane.NO_OPTION) {
                return;
            }
        }
        super.approveSelection();
    }
}
