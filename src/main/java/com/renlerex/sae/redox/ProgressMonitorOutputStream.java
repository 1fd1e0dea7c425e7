/*
 * Buffers writes to a file while showing an application-modal progress dialog that reports the
 * number of bytes written. Both write methods count bytes and check the dialog's cancel state. On
 * cancel they close the stream and delete the file, then throw an InterruptedIOException that is
 * passed through without being declared, and isCanceled afterwards reports true.
 */
package com.renlerex.sae.redox;

import com.renlerex.sae.res.SaeRes;
import com.renlerex.sae.ui.ProgressBarDialog;
import com.renlerex.saf.core.Application;
import com.renlerex.util.extensions.ExtensionInterface;

import java.awt.Dialog;
import java.awt.Frame;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.OutputStream;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * A FilterOutputStream subclass which sets up a ProgressBarDialog with a cancel button.
 * When closed, the progress dialog will be hidden.
 *
 */
@ExtensionInterface
public class ProgressMonitorOutputStream
    extends BufferedOutputStream
{
    private ProgressBarDialog progressDialog = null;
    private File file = null;
    private long bytesWritten = 0;
    private long lastStep = 0;
    private long step = 0;
    /**
     * Bytes per progress step; the dialog note changes only when a whole new step is reached.
     */
    private long stepSize = 100000;
    private boolean canceled = false;

    /**
     * Formats the message which displayed in the Progress Bar Dialog.
     * @return A formatted String which contains the filesize of the written file.
     */
    private String buildNoteText()
    {
        String message = SaeRes.getString("SIZE");
        String mb = SaeRes.getString("MB");

        // Integer division first, then division by ten: 2,500,000 bytes gives 25 steps, shown as
        // 2.5.
        message += ": " + (bytesWritten / stepSize / 10.0) + " " + mb;

        return message;
    }

    public boolean isCanceled()
    {
        return canceled;
    }

    public ProgressMonitorOutputStream(OutputStream out, File file)
    {
        super(out);
        this.file = file;

        Frame frame = null;
        Application app = Application.getApplication();
        if (app != null)
        {
            frame = app.getFrame();
        }
        else
        {
            frame = JOptionPane.getRootFrame();
        }
        this.progressDialog = new ProgressBarDialog(
            frame,
            SaeRes.getString("SAVING") + " " + file,
            buildNoteText(),
            0,
            (int)stepSize);
        progressDialog.setMillisToDecideToPopup(0);
        progressDialog.setMillisToPopup(0);
        // With the bar indeterminate, the range set above is not used to show progress; only the
        // note text changes.
        progressDialog.getProgressBar().setIndeterminate(true);

        // The dialog is shown later on the Swing event thread, so a modal dialog does not block
        // this constructor.
        SwingUtilities.invokeLater(
            new Runnable()
        {
            @Override
            public void run()
            {
                JDialog dialog = progressDialog.getDialog(1);
                dialog.setModalityType(Dialog.ModalityType.APPLICATION_MODAL);

                dialog.setVisible(true);
            }
        });
    }

    @Override
    public void write(byte[] buffer, int offset, int length)
    {
        try
        {
            super.write(buffer, offset, length);

            bytesWritten += length;
            step = bytesWritten / stepSize;

            if (step > lastStep)
            {
                lastStep = step;
                progressDialog.setNote(buildNoteText());
            }
            // Cancellation is checked after the chunk is buffered; close() flushes the buffer to
            // the underlying stream before the file is deleted.
            if (progressDialog.isCanceled())
            {
                canceled = true;
                close();
                file.delete();
                throw new InterruptedIOException("Saving of "+file+" was cancelled");
            }
        }
        catch(IOException e)
        {
            throw sneakyThrow(e);
        }
    }

    @Override
    public void write(int oneByte)
    {
        try
        {
            // Here the byte is counted before cancellation is checked and before it is written,
            // and the note text is not refreshed.
            bytesWritten ++;

            if (progressDialog.isCanceled())
            {
                canceled = true;
                close();
                file.delete();
                throw new InterruptedIOException("Saving of "+file+" was cancelled");
            }

            super.write(oneByte);
        }
        catch(IOException e)
        {
            throw sneakyThrow(e);
        }
    }

    @Override
    public void close()
        throws IOException
    {
        // Hides the progress dialog before the underlying stream is flushed and closed.
        progressDialog.close();
        super.close();
    }

    /**
     * Rethrows a checked exception without declaring it.
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown)
        throws T
    {
        // The type parameter is inferred as RuntimeException at each call site and erased at run
        // time, so the checked exception escapes unchanged; returning a RuntimeException lets
        // callers write throw sneakyThrow(e).
        throw (T) thrown;
    }
}
