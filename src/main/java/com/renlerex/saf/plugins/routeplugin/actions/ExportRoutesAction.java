/*
 * Collects the route graph edges selected in the panel, asks the user for a target file and writes
 * every segment of those edges as a DXF LINE entity inside a single ENTITIES section. Each graph
 * edge is expanded into its RouteEdges through the solver's route generator, and each segment is
 * written from its source point to its target point on the layer named by layerName. A thrown
 * exception or an error flagged by the stream ends in the same error dialog.
 */
package com.renlerex.saf.plugins.routeplugin.actions;

import com.renlerex.icons.Icons;
import com.renlerex.sae.geometry.Point;
import com.renlerex.sae.util.FileTypeFilter;
import com.renlerex.saf.core.AbstractPluginAction;
import com.renlerex.saf.core.Application;
import com.renlerex.saf.core.PluginStateChangedEvent;
import com.renlerex.saf.core.ui.FileChooserExtension;
import com.renlerex.saf.plugins.routeplugin.RoutePlugin;
import com.renlerex.saf.plugins.routeplugin.graph.RouteEdge;
import com.renlerex.saf.plugins.routeplugin.graph.RouteGraphEdge;
import com.renlerex.saf.plugins.routeplugin.graph.routegenerators.RouteGenerator;
import com.renlerex.saf.plugins.routeplugin.ui.RouteTreePanel;
import com.renlerex.util.extensions.ExtensionInterface;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.awt.event.ActionEvent;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.util.Collection;
import java.util.Iterator;
import java.util.ResourceBundle;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;

/**
 * Action to export the currently selected routes to a DXF file.
 */
@ExtensionInterface
public final class ExportRoutesAction extends AbstractPluginAction<RoutePlugin> {
  private static final long serialVersionUID = 1L;

  /** The panel for showing route instance and route properties. */
  final RouteTreePanel panel;

  /**
   * Read from the plugin resources in the constructor and written as the layer (group code 8) of
   * every LINE.
   */
  String layerName;

  /**
   * Built on first use by getSaveFileChooser and reused for later exports.
   */
  FileChooserExtension saveFileChooser = null;

  /**
   * Constructor.
   *
   * @param plugin RoutePlugin.
   * @param panel Route instance tree panel.
   */
  public ExportRoutesAction(RoutePlugin plugin, RouteTreePanel panel) {
    super(plugin, "ExportRoutesAction", 1);
    this.panel = panel;
    layerName = plugin.getResources().getString("ExportRoutesAction.DEFAULT_LAYER");
  }

  @Override
  public void reactToPluginEvent(PluginStateChangedEvent event) {
    // Nothing to do here.
  }

  @Override
  public void performAction(ActionEvent event) {
    // Kept as a raw Collection; writeDxfFile casts each element to RouteGraphEdge. An empty
    // selection does nothing and shows no message.
    Collection edges = panel.getSelectedRouteGraphEdges();

    if (!edges.isEmpty()) {
      FileChooserExtension fc = getSaveFileChooser();

      FileChooserExtension.registerIcon(".dxf", Icons.getIcon("/icons/file/dwg_16x16.png"));

      // Only an approved dialog leads to writing; cancelling leaves the file system untouched.
      int result = fc.showSaveDialog(Application.getApplication().getFrame());
      if (result == JFileChooser.APPROVE_OPTION) {
        writeDxfFile(fc.getSelectedFile(), edges);
      }
    }
  }

  private FileChooserExtension getSaveFileChooser() {
    if (saveFileChooser == null) {
      saveFileChooser =
          new FileChooserExtension(
              Application.getUserDataDirectory(), FileTypeFilter.DXF_FILTER);
    }

    return saveFileChooser;
  }

  /**
   * Writes the collection of edges to the given DXF file.
   *
   * @param file File where the edges should be written.
   * @param reportEdges collection of edges to export.
   */
  @SuppressFBWarnings(
      value = "DM_DEFAULT_ENCODING",
      justification = "Keep system default encoding")
  void writeDxfFile(final File file, final Collection<RouteEdge> reportEdges) {
    PrintStream writer = null;
    try {
      File dxfFile = file;
      // Append extension if needed.
      if (dxfFile != null
          && !dxfFile.getName().endsWith(FileTypeFilter.DXF_FILTER.getDefaultExtension())) {
        // The extension is added without checking for case; a name that already ends with it is
        // kept as is. A null file skips this step, and the FileOutputStream constructor then
        // throws NullPointerException, which is caught below.
        dxfFile = new File(dxfFile.getAbsolutePath() + "." + FileTypeFilter.DXF_FILTER.getDefaultExtension());
      }

      // Write the DXF file.
      writer = new PrintStream(new FileOutputStream(dxfFile));
      // DXF is written as pairs of lines, a group code followed by its value; code 0 starts a
      // section or entity and code 2 names the section.
      writer.println("0");
      writer.println("SECTION");
      writer.println("2");
      writer.println("ENTITIES");

      Iterator<RouteEdge> iter = reportEdges.iterator();
      while (iter.hasNext()) {
        // We assume that the edge collection consists of RouteGraphEdges.
        RouteGraphEdge graphEdge = (RouteGraphEdge) iter.next();

        RouteGenerator gen = panel.getSolver().getRouteGenerator();
        // Expands one graph edge into the route segments it stands for.
        RouteEdge[] edgeArray = graphEdge.getRouteEdges(gen);

        for (int i = 0; i < edgeArray.length; i++) {
          Point sourcePoint = edgeArray[i].getSourcePoint();
          Point targetPoint = edgeArray[i].getTargetPoint();

          writer.println("0");
          writer.println("LINE");
          writer.println("8");
          writer.println(layerName);
          // Codes 10, 20 and 30 hold the start point's x, y and z; codes 11, 21 and 31 hold the
          // end point's.
          writer.println("10");
          writer.println(sourcePoint.x);
          writer.println("20");
          writer.println(sourcePoint.y);
          writer.println("30");
          writer.println(sourcePoint.z);
          writer.println("11");
          writer.println(targetPoint.x);
          writer.println("21");
          writer.println(targetPoint.y);
          writer.println("31");
          writer.println(targetPoint.z);
        }
      }

      // Write the end of the file.
      writer.println("0");
      writer.println("ENDSEC");
      writer.println("0");
      writer.print("EOF");
      // PrintStream never throws IOException; checkError flushes the stream and reports whether
      // any write failed.
      if (writer.checkError()) {
        showWriteError();
      }
    } catch (Exception e) {
      // Any exception, including a ClassCastException from an edge that is not a RouteGraphEdge,
      // shows this one dialog.
      showWriteError();
    } finally {
      // Close the file.
      if (writer != null) {
        // Runs after both success and failure, so the stream is closed even when writing stopped
        // partway.
        writer.close();
      }
    }
  }

  /**
   * Shows an error message to user when writing failed.
   */
  void showWriteError() {
    ResourceBundle bundle = getPlugin().getResources();
    // The same resource string serves as both the dialog title and its message.
    String errorTitle = bundle.getString("ExportRoutesAction.ERROR_IN_WRITING_FILE");

    JOptionPane.showMessageDialog(
        Application.getApplication().getFrame(),
        errorTitle,
        errorTitle,
        JOptionPane.ERROR_MESSAGE);
  }
}
