/*
 * Builds an HTML report listing the names and descriptions of roles, classifications, ITOs and
 * rulesets found in folders the user picks, then opens it in a browser. performAction shows the
 * nested ExportHTMLDialog, whose FileChooserPanel rows each resolve to a File or null.
 * buildRulesetSection then assembles one two-column table per chosen folder, and the small
 * tableStart, tableRow, cell and tableEnd helpers produce all the markup. The page is written with
 * the platform default charset, and the same charset name goes into the page's meta tag so a
 * browser decodes it the same way.
 */
package com.renlerex.saf.plugins.presentationplugin.actions;

import com.renlerex.resource.ResourceFile;
import com.renlerex.sae.greenox.Constraint;
import com.renlerex.sae.greenox.ConstraintModel;
import com.renlerex.sae.redox.Entity;
import com.renlerex.sae.redox.Model;
import com.renlerex.sae.ui.OkCancelDialog;
import com.renlerex.sae.ui.ToolBarButton;
import com.renlerex.sae.ui.Ui;
import com.renlerex.sae.util.BrowserLauncher;
import com.renlerex.saf.core.AbstractPluginAction;
import com.renlerex.saf.core.AbstractSafAction;
import com.renlerex.saf.core.Application;
import com.renlerex.saf.core.PluginStateChangedEvent;
import com.renlerex.saf.core.PluginTask;
import com.renlerex.saf.core.ui.ResourceType;
import com.renlerex.saf.plugins.classificationplugin.Classification;
import com.renlerex.saf.plugins.classificationplugin.ClassificationPlugin;
import com.renlerex.saf.plugins.itoplugin.ItoPlugin;
import com.renlerex.saf.plugins.itoplugin.data.ItoSettings;
import com.renlerex.saf.plugins.presentationplugin.PresentationPlugin;
import com.renlerex.saf.plugins.roleplugin.Role;
import com.renlerex.saf.plugins.roleplugin.RolePlugin;
import com.renlerex.util.extensions.ExtensionInterface;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;

import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.filechooser.FileNameExtensionFilter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@ExtensionInterface
public class HtmlReportAction
    extends
    AbstractPluginAction<PresentationPlugin>
{
    private final static Logger log = LoggerFactory.getLogger(HtmlReportAction.class);

    private static final long serialVersionUID = 1L;

    public HtmlReportAction()
    {
        // The plugin comes from the shared PresentationPlugin instance instead of a constructor
        // argument, and the action is enabled straight away, independent of any plugin event.
        super( PresentationPlugin.getInstance(), "", 1 );
        setEnabled( true );
        putValue( Action.NAME, "HTML Report" );
        putValue( Action.SHORT_DESCRIPTION, "HTML Report of Name and Description" );
    }

    @Override
    @SuppressFBWarnings(value = "DM_DEFAULT_ENCODING", justification = "We keep default encoding system dependent as before")
    public void performAction( ActionEvent e )
    {
        // A new dialog is built on every invocation, so no folder choices carry over between runs.
        ExportHTMLDialog dlg = new ExportHTMLDialog();
        Ui.centerInContainer( dlg, Application.getApplication().getFrame() );
        dlg.setVisible( true );

        // Any button other than OK ends the action without writing anything.
        if ( dlg.getButton() == OkCancelDialog.OK )
        {

            // A null target means neither the chooser nor the typed path gave a file; a typed path
            // counts only if it already exists on disk.
            File fReportFile = dlg.reportFilePanel.getSelectedFile();

            if ( fReportFile == null )
            {
                return;
            }

            // All report sections are assembled before the output file is opened, so a failure
            // while opening the file leaves no half-built page behind.
            StringBuilder sb = buildRulesetSection( dlg );

            BufferedWriter out;
            try
            {
                // FileWriter uses the default charset, which matches the charset name placed in
                // the meta tag below.
                out = new BufferedWriter( new FileWriter( fReportFile ) );
                String text;

                text =
                    "<html>\n<head>\n<META http-equiv=\"Content-Type\" content=\"text/html; "
                        + "charset=" + Charset.defaultCharset().name() + "\">\n<title>Extract of the names and discriptions of "
                        + "SMC Resources</title>\n"
                        + "<link title=\"Style\" type=\"text/css\" rel=\"stylesheet\" href=\"stylesheet.css\">\n</head>\n"
                        + "<body>\n <h1>Extract of the names and discriptions of SMC Resources</h1><br>" + sb.toString() + "</body>\n"
                        + "</html>\n";

                try
                {
                    out.write( text );
                }
                finally
                {
                    // Closing in finally releases the file even when write throws; that
                    // IOException still reaches the catch below, so the browser is not opened.
                    out.close();
                }

                // The browser is opened only after the file is closed, so it reads the complete
                // page.
                BrowserLauncher.openURL( fReportFile );

            }
            catch ( IOException ex )
            {
                ex.printStackTrace();
                JOptionPane.showMessageDialog( Application.getApplication().getFrame(),
                                               "The report file could not be written: " + ex.getMessage(),
                                               "Report Not Written", JOptionPane.ERROR_MESSAGE );
                // Returning here skips the completion message, so it is printed only after a
                // successful write.
                return;
            }
            System.out.println( "Writing extraction done" );
        } // Ok Button Proccesed

    }

    /**
     * Despite the name, this builds every section in a fixed order: roles, classifications, ITOs,
     * then rulesets. A section is added only when its folder field resolves to a File, so a blank
     * field omits that table entirely.
     */
    private StringBuilder buildRulesetSection( ExportHTMLDialog dlg )
    {
        StringBuilder result = new StringBuilder();

        File reportTarget = dlg.reportFilePanel.getSelectedFile();
        if ( reportTarget != null )
        {
            File roleFolder = dlg.roleFolderPanel.getSelectedFile();
            if ( roleFolder != null )
            {
                result.append( buildRoleSection( dlg ) );
            }

            File classificationFolder = dlg.classificationFolderPanel.getSelectedFile();
            if ( classificationFolder != null )
            {
                result.append( buildClassificationSection( dlg ) );
            }

            File ITOFolder = dlg.itoFolderPanel.getSelectedFile();
            if ( ITOFolder != null )
            {
                result.append( buildItoSection( dlg ) );
            }

            File rulesetFolder = dlg.rulesetFolderPanel.getSelectedFile();
            if ( rulesetFolder != null )
            {
                result.append( buildRulesetFolderSection( dlg ) );
            }

        }
        else
        {
            // With no target file no section is built and an empty builder is returned.
            JOptionPane.showMessageDialog( Application.getApplication().getFrame(), "No Target File Selected", "No Target File",
                                           JOptionPane.ERROR_MESSAGE );
        }

        return result;
    }

    /**
     * A null sub-folder name makes the top-level call read the chosen folder itself without
     * creating a sub-path.
     */
    private StringBuilder buildRulesetFolderSection( ExportHTMLDialog dlg )
    {
        StringBuilder result = new StringBuilder();
        String subFolderPath = null;
        try
        {
            File rulesetFolder = dlg.rulesetFolderPanel.getSelectedFile();
            File rulesetResultFolder = dlg.reportFilePanel.getSelectedFile();

            // The append runs only after collectRulesets returns, so an exception anywhere in the
            // walk drops the whole ruleset section instead of keeping the part already built.
            result.append( collectRulesets( rulesetFolder, rulesetResultFolder, subFolderPath ) );

        }
        catch ( Exception e )
        {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Walks f_ depth-first in sorted name order, recursing into sub-folders and describing each
     * file whose name ends in .cset, ignoring case. listFiles returns null when f_ is not a
     * readable directory, and an empty builder is returned then.
     */
    private StringBuilder collectRulesets( File f_, File resultRepositoryPath_, String subDir )
    {
        StringBuilder result = new StringBuilder();
        File[] sourceFiles = f_.listFiles();
        File subResultRepositoryPath = resultRepositoryPath_;
        if ( sourceFiles != null )
        {
            Arrays.sort( sourceFiles );
            if ( subDir != null )
            {
                // For nested calls a directory named after the current sub-folder is created under
                // the path passed in; mkdir's result is not checked.
                subResultRepositoryPath = new File( resultRepositoryPath_, subDir );
                subResultRepositoryPath.mkdir();
            }
            for ( File file : sourceFiles )
            {
                String name = file.getName();
                if ( file.isDirectory() )
                {
                    result.append( collectRulesets( file, subResultRepositoryPath, name ) );
                }
                else if ( name.toLowerCase().endsWith( ".cset" ) )
                {
                    // The cast assumes every .cset file opens as a ConstraintModel; a
                    // ClassCastException or an opening failure propagates to
                    // buildRulesetFolderSection.
                    ConstraintModel cModel = (ConstraintModel) Model.openModel( file, false );
                    result.append( describeRuleset( cModel ) );
                }

            }
        }
        return result;
    }

    /**
     * Emits one table per ruleset: a header, a row with the ruleset name and description, one row
     * per plugin task, then one row per contained rule. Nested rulesets recurse, so their tables
     * are appended inside the parent's table before its closing tag.
     */
    private StringBuilder describeRuleset( ConstraintModel cModel )
    {
        StringBuilder result = new StringBuilder();
        result.append( tableStart() + "<tr><th>Ruleset Name </th><th>Ruleset Description </th></tr>" );
        String rulesetFileName = cModel.getFileName();
        // The file name, when present, goes under the descriptive name in the same cell, e.g.
        // "Basic <br>( basic.cset ) ".
        result.append( tableRow( cell( cModel.getLocalizedDescriptiveName().getValue()
            + ( rulesetFileName == null ? "" : " <br>( " + rulesetFileName + " ) " ) )
            + cell( cModel.getLocalizedDescription().getValue() ) ) );

        List<PluginTask> tasks = cModel.getPluginTasks();
        result.append( describeTasks( tasks ) );

        // Entities are visited in the order the model's enumeration yields them; entities that are
        // neither rulesets nor rules are skipped.
        Enumeration entities = cModel.getEntities( Entity.class, null, false );
        while ( entities.hasMoreElements() )
        {
            Entity entity = (Entity) entities.nextElement();
            if ( entity instanceof ConstraintModel )
            {
                result.append( describeRuleset( (ConstraintModel) entity ) );
            }
            else if ( entity instanceof Constraint )
            {
                Constraint rule = (Constraint) entity;

                // Rules without a localized name or explanation get blank text, so the row still
                // renders with both labels.
                String ruleName =
                    ( rule.getLocalizedName() != null ) ? rule.getLocalizedName().getValue() : "  ";

                String ruleExplanation =
                    ( rule.getLocalizedExplanation() != null ) ? rule.getLocalizedExplanation().getValue() : "   ";

                // The blank first cell indents the rule under the ruleset row.
                result.append( tableRow( cell( "  " ) + cell(
                                                              "<br><b>Rule Name : </b>" + ruleName
                                                                  + "<br><b>Rule Description : </b>" + ruleExplanation ) ) );
            }
        }
        result.append( tableEnd() );
        return result;
    }

    private String tableStart()
    {
        // The colgroup fixes the first column at a quarter of the page width, leaving the rest for
        // descriptions.
        return "<table border=\"1\" width = \"100%\"> <colgroup span=\"1\" width=\"25%\"></colgroup>";
    }

    /**
     * Returns a StringBuilder typed as Object; callers append it, which uses its toString. An
     * empty task list adds no rows.
     */
    private Object describeTasks( List<PluginTask> tasks )
    {
        StringBuilder result = new StringBuilder();
        for ( PluginTask task : tasks )
        {

            // Like rule rows, each task row has a blank first cell and puts the name and
            // description together in the second.
            result.append( tableRow( cell( "    " )
                + cell( "<br><b> Task Name : </b>" + task.getName() + "<br> <b>Task Description : </b>" + task.getDescription() ) ) );
        }
        return result;
    }

    private Object buildItoSection( ExportHTMLDialog dlg )
    {
        StringBuilder result = new StringBuilder();
        File source = dlg.itoFolderPanel.getSelectedFile();
        // Only files accepted by the ITO plugin's filter are listed; a null result (not a
        // directory, or an I/O error) omits the ITO table entirely.
        File[] sourceFiles = source.listFiles( ItoPlugin.ITO_FILE_FILTER );

        if ( sourceFiles != null )
        {
            ArrayList<File> files = nonDirectoryFiles( sourceFiles );

            // This array is sized to the filtered list, so it holds no null slots.
            File[] list = files.toArray( new File[files.size()] );
            try
            {
                // A sorting failure is only logged, and the files are then reported in listing
                // order.
                Arrays.sort( list );
            }
            catch ( Exception e )
            {
                log.error( "Array sorting failed: {}", e.getMessage() );
            }

            result.append( tableStart() + "<tr><th>ITO Name </th><th>ITO Description </th></tr>" );

            for ( File file : list )
            {
                if ( file != null )
                {
                    // Each file is opened in its own try, so one unreadable ITO is logged and
                    // skipped while the remaining files are still reported.
                    try
                    {
                        ItoSettings model = (ItoSettings) ItoSettings.openModel( file, false );
                        result.append( tableRow( cell( model.getName() ) + cell( model.getDescription() ) ) );

                        List<PluginTask> tasks = model.getPluginTasks();
                        result.append( describeTasks( tasks ) );
                    }

                    catch ( Exception e )
                    {
                        log.error( "{}", e.getMessage() );
                    }
                }
            }
            result.append( tableEnd() );
        }
        return result;
    }

    private StringBuilder buildClassificationSection( ExportHTMLDialog dlg )
    {
        StringBuilder result = new StringBuilder();
        File source = dlg.classificationFolderPanel.getSelectedFile();
        // A null listing omits the whole table, as in the ITO section.
        File[] sourceFiles = source.listFiles( ClassificationPlugin.CLASSIFICATION_FILTER );

        if ( sourceFiles != null )
        {
            ArrayList<File> files = nonDirectoryFiles( sourceFiles );

            // The array is sized to the unfiltered listing, so when folders were removed the
            // trailing slots stay null; the null check in the loop skips them. This section is not
            // sorted.
            File[] list = files.toArray( new File[sourceFiles.length] );

            result.append( tableStart() + "<tr><th>Classification Name </th><th>Classification Description </th></tr>" );

            for ( File file : list )
            {
                if ( file != null )
                {
                    // Opening failures are not caught here, unlike in the ITO section.
                    Classification model = Classification.openClassification( file );
                    result.append( tableRow( cell( model.getName() ) + cell( model.getDescription() ) ) );
                }
            }
            result.append( tableEnd() );
        }
        return result;
    }

    private String tableRow( String string )
    {
        return "<tr>" + string + "</tr>";
    }

    /**
     * Keeps the input order and drops only directories, so plain files of any name pass.
     */
    private ArrayList<File> nonDirectoryFiles( File[] sourceFiles )
    {
        ArrayList<File> files = new ArrayList<File>();
        for ( File file : sourceFiles )
        {
            if ( !file.isDirectory() )
            {
                files.add( file );
            }
        }
        return files;
    }

    /**
     * Unlike the other sections, the table header is written even when no role files are found.
     */
    private Object buildRoleSection( ExportHTMLDialog dlg )
    {
        StringBuilder result = new StringBuilder();
        RolePlugin roleplugin = RolePlugin.getInstance();
        File source = dlg.roleFolderPanel.getSelectedFile();

        // Role selection is delegated to the role plugin, which receives the raw, unsorted
        // directory listing.
        ArrayList<File> roleFiles = roleplugin.filterRoleFiles( source.listFiles() );
        ArrayList<File> list = nonDirectoryFiles( roleFiles.toArray( new File[roleFiles.size()] ) );

        result.append( tableStart() + "<tr><th>Role Name </th><th>Role Description </th></tr>" );

        for ( File file : list )
        {
            if ( file != null )
            {
                // Each file is wrapped as a Role resource before opening, as Role.openRole takes a
                // ResourceFile.
                ResourceFile roleResource = new ResourceFile( file, ResourceType.Role.name() );
                Role model = Role.openRole( roleResource, false );
                result.append( tableRow( cell( model.getName() ) + cell( model.getDesription() ) ) );
            }
        }
        result.append( tableEnd() );
        return result;
    }

    private String tableEnd()
    {
        return "</table><br>";
    }

    private String cell( String cellName_ )
    {
        // The text is inserted as given, so any markup in names or descriptions is rendered by the
        // browser.
        return "<td>" + cellName_ + "</td>";
    }

    /**
     * Plugin state changes do not affect this action.
     */
    @Override
    public void reactToPluginEvent( PluginStateChangedEvent event )
    {
    }

    /**
     * Collects four source folders and one report file; performAction and the section builders
     * read its panel fields directly.
     */
    private final class ExportHTMLDialog
        extends
        OkCancelDialog
    {
        private static final long serialVersionUID = 1L;

        private FileChooserPanel roleFolderPanel, rulesetFolderPanel, classificationFolderPanel, itoFolderPanel, reportFilePanel;

        private JPanel htmlReportPanel = null;

        public ExportHTMLDialog()
        {
            super( "Export HTML" );
            initialize();
        }

        @Override
        protected JComponent getCustomComponent()
        {
            // The panels are created only here, on first request, so the five panel fields stay
            // null until the dialog asks for its custom component; later calls return the same
            // panel.
            if ( htmlReportPanel == null )
            {
                roleFolderPanel = new FileChooserPanel();
                rulesetFolderPanel = new FileChooserPanel();
                classificationFolderPanel = new FileChooserPanel();
                itoFolderPanel = new FileChooserPanel();
                // Only the report row uses file mode, which opens a save dialog and forces an
                // .html suffix.
                reportFilePanel = new FileChooserPanel( false );

                htmlReportPanel = new JPanel( new GridBagLayout() );
                htmlReportPanel.setPreferredSize( new Dimension( 500, 150 ) );
                // Column 0 holds the labels; each add advances gridy so label rows 0 to 4 line up
                // with the chooser rows added afterwards.
                GridBagConstraints constraints =
                    new GridBagConstraints( 0, 0, 1, 1, 0.0, 1.0, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE,
                                            new Insets( 0, 0, 5, 0 ), 0, 0 );
                htmlReportPanel.add( new JLabel( "Roles Folder : " ), constraints );
                constraints.gridy++;
                htmlReportPanel.add( new JLabel( "Rulesets Folder: " ), constraints );
                constraints.gridy++;
                htmlReportPanel.add( new JLabel( "Classifications Folder: " ), constraints );
                constraints.gridy++;
                htmlReportPanel.add( new JLabel( "ITOs Folder: " ), constraints );
                constraints.gridy++;
                htmlReportPanel.add( new JLabel( "Report File : " ), constraints );
                // Switching to column 1 with weightx 1.0 and fill BOTH lets the choosers absorb
                // extra width while the labels keep their natural size.
                constraints.gridx = 1;
                constraints.weightx = 1.0;
                constraints.gridy = 0;
                constraints.fill = GridBagConstraints.BOTH;
                htmlReportPanel.add( roleFolderPanel, constraints );
                constraints.gridy++;
                htmlReportPanel.add( rulesetFolderPanel, constraints );
                constraints.gridy++;
                htmlReportPanel.add( classificationFolderPanel, constraints );
                constraints.gridy++;
                htmlReportPanel.add( itoFolderPanel, constraints );
                constraints.gridy++;
                constraints.weighty = 1.0;
                htmlReportPanel.add( reportFilePanel, constraints );

            }
            return htmlReportPanel;
        }

    }

    /**
     * Pairs an editable path field with a button that opens a chooser; the resolved File is cached
     * in the file field.
     */
    private final class FileChooserPanel
        extends
        JPanel
    {
        private static final long serialVersionUID = 1L;

        private final JTextField pathField = new JTextField();

        private File file = null;

        public FileChooserPanel()
        {
            this( true );
        }

        public FileChooserPanel( boolean allowDirSelection )
        {
            super();

            setLayout( new GridBagLayout() );
            FileChooserAction fileChooserAction = new FileChooserAction( allowDirSelection );
            GridBagConstraints constraints =
                new GridBagConstraints( 0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
                                        new Insets( 0, 0, 0, 5 ), 0, 0 );

            constraints.weightx = 1.0;
            constraints.fill = GridBagConstraints.BOTH;
            // Mirrors any selection already held into the text field.
            pathField.setText( getSelectedFile() == null ? "" : getSelectedFile().getAbsolutePath() );
            Ui.setPreferredWidth( pathField, 300 );
            add( pathField, constraints );

            constraints.gridx++;
            constraints.weightx = 0.0;
            constraints.fill = GridBagConstraints.BOTH;
            constraints.insets.right = 0;

            ToolBarButton button = new ToolBarButton( fileChooserAction );
            button.setText( " ... " );
            button.setBorderPainted( true );
            add( button, constraints );
        }

        /**
         * A chosen file is returned as is; otherwise the typed text is turned into a File and
         * cached only if that path exists, so a typed path to a new report file is never accepted.
         */
        private File getSelectedFile()
        {
            if ( file == null )
            {
                File f = new File( pathField.getText() );
                if ( f.exists() )
                {
                    file = f;
                }
            }
            return file;
        }

        private void setSelectedFile( File file )
        {
            this.file = file;
        }

        /**
         * Opens a chooser in directory or file mode and stores the approved choice in the
         * enclosing panel.
         */
        private final class FileChooserAction
            extends
            AbstractSafAction
        {

            private static final long serialVersionUID = 1L;

            private boolean isDir;

            private FileChooserAction( boolean allowDirSelection )
            {
                super( "", PresentationPlugin.getInstance().getResources(), 1 );
                isDir = allowDirSelection;
                setEnabled( true );
            }

            @Override
            public void performAction( ActionEvent e )
            {
                JFileChooser fc = new JFileChooser();
                // Starts in the parent of the current selection, or in the user data directory
                // when there is none.
                fc.setCurrentDirectory( getSelectedFile() == null ? Application.getUserDataDirectory()
                                        : getSelectedFile().getParentFile() );
                fc.setDialogTitle( "Choose folder" );
                fc.setAcceptAllFileFilterUsed( false );
                // The selection is cleared before the dialog opens, so after a cancel the panel
                // falls back to whatever path is typed in the field.
                setSelectedFile( null );
                int option = JFileChooser.CANCEL_OPTION;
                if ( isDir )
                {

                    fc.setFileFilter( new FileNameExtensionFilter( "Directories", "  " ) );
                    fc.setFileSelectionMode( JFileChooser.DIRECTORIES_ONLY );
                    option = fc.showOpenDialog( Application.getApplication().getFrame() );
                }
                else
                {
                    fc.setFileSelectionMode( JFileChooser.FILES_ONLY );
                    fc.setFileFilter( new FileNameExtensionFilter( "HTML File", "html", "htm" ) );
                    option = fc.showSaveDialog( Application.getApplication().getFrame() );
                }
                if ( option == JFileChooser.APPROVE_OPTION )
                {
                    setSelectedFile( fc.getSelectedFile() );
                    String path = getSelectedFile().getAbsolutePath();
                    // In file mode a missing .html suffix is appended: "report" becomes
                    // "report.html", and "report.htm" becomes "report.htm.html".
                    if ( !isDir && !path.endsWith( ".html" ) )
                    {
                        path = path.concat( ".html" );
                        setSelectedFile( new File( path ) );
                    }
                    // The field shows the final path, including any suffix that was added.
                    pathField.setText( path );
                }

            }
        }

    }
}
