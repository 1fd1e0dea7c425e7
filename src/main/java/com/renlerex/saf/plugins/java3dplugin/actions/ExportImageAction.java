/*
 * Exports the 3D view as a PNG or JPEG image. performAction runs only when isEnoughModules allows
 * it, shows an ExportImageDialog and, on OK, asks chooseFile for a target. saveImage then writes
 * the dialog's image and opens the written file. The last chosen file is held in a static field,
 * so every instance starts its chooser where the previous export went.
 */
package com.renlerex.saf.plugins.java3dplugin.actions;

import com.renlerex.sae.ui.OkCancelDialog;
import com.renlerex.sae.ui.Ui;
import com.renlerex.sae.util.BrowserLauncher;
import com.renlerex.sae.util.FileTypeFilter;
import com.renlerex.saf.core.Application;
import com.renlerex.saf.core.ui.FileChooserExtension;
import com.renlerex.saf.plugins.java3dplugin.Java3dPlugin;
import com.renlerex.saf.plugins.java3dplugin.ui.ExportImageDialog;
import com.renlerex.saf.plugins.java3dplugin.views.ThreeDView;
import com.renlerex.util.extensions.ExtensionInterface;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.event.ActionEvent;
import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;

@ExtensionInterface
public final class ExportImageAction
    extends ThreeDViewAction
{
  private static final long serialVersionUID = 1L;
  /**
   * Shared chooser filter for the two extensions saveImage can write, described by a localized
   * string.
   */
  private static final FileTypeFilter imageFilter = new FileTypeFilter(
      new String[]{"jpg","png"}, Java3dPlugin.getInstance().getString("ExportImageAction.Image"));
  
  /**
   * Static, so shared by all instances. The first construction sets it to a file in the user data
   * directory with the localized untitled name, and each approved choice replaces it.
   */
  private static File lastFile = null;
  
  public ExportImageAction(ThreeDView view)
  {
    super(view, "ExportImageAction", 1);

    setEnabled(true);

    if (lastFile == null)
      lastFile = new File(Application.getUserDataDirectory(), Java3dPlugin.getInstance()
          .getString("ExportImageAction.Untitled"));
  }

  @Override
  public void performAction(ActionEvent e)
  {
    if (isEnoughModules())
    {
      ExportImageDialog optionDialog = new ExportImageDialog();

      Ui.centerInContainer(optionDialog, getWindowComponentFromEvent(e));
      optionDialog.setVisible(true);
      // Only OK goes on to the file chooser; any other result ends the action without saving.
      if (optionDialog.getButton() == OkCancelDialog.OK)
      {
        File file = chooseFile(e);

        if (file != null)
        {
          saveImage(optionDialog.getBufferedImage(), file);
        }
      }

    }
  }

  private File chooseFile(ActionEvent e)
  {
    File result = null;

    String title = (String)getValue(NAME);
    // The chooser title is the action name without a trailing ellipsis, e.g. "Export Image..."
    // becomes "Export Image".
    if (title.endsWith("..."))
      title = title.substring(0, title.length() - 3);
    FileChooserExtension chooser = new FileChooserExtension(title, lastFile, imageFilter);
    int choice = chooser.showSaveDialog(getWindowComponentFromEvent(e));

    // Only an approved choice takes the selection; otherwise result stays null and lastFile is
    // left unchanged.
    if (choice == JFileChooser.APPROVE_OPTION)
    {
      result = chooser.getSelectedFile();
      
      //check file name extension
      if (!isPngFile(result) && !isJpgFile(result))
      {
        result = new File(result.getAbsolutePath() + ".png");
      }
    }
    
    if (result != null)
      lastFile = result;

    return result;
  }
  
  private static boolean isPngFile(File file)
  {
    return file.getName().toLowerCase().endsWith("png");
  }

  private static boolean isJpgFile(File file)
  {
    return file.getName().toLowerCase().endsWith("jpg");
  }
  
  private void saveImage(BufferedImage image, File selectedFile)
  {
    try
    {
      if (isPngFile(selectedFile))
      {
        ImageIO.write(image, "png", selectedFile);
      }
      else if (isJpgFile(selectedFile))
      {
        // JPEG has no alpha, so the image is first drawn onto an RGB one; else nothing is written.
        BufferedImage rgbImage = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_INT_RGB);
        Graphics g = rgbImage.getGraphics();
        // The white background color fills transparent pixels, which would otherwise stay black in
        // the new RGB image.
        g.drawImage(image, 0, 0, Color.WHITE, null);
        g.dispose();
        ImageIO.write(rgbImage, "jpg", selectedFile);
      }
      
      // Runs after either write and opens the file through BrowserLauncher; a failure here also
      // reaches the catch block.
      BrowserLauncher.openURL(selectedFile);
    } catch (Exception ex)
    {
      // Any exception from writing or opening shows the localized error text, with the exception
      // message as the dialog title.
      String msg = Java3dPlugin.getInstance().getString("ExportImageAction.Error");

      JOptionPane.showMessageDialog(
          Java3dPlugin.getInstance().getCanvasPanel(),
          msg,
          ex.getMessage(), JOptionPane.ERROR_MESSAGE);
    }
  }
}
