/*
 * Builds the settings page where the user picks the report font and character set: a description,
 * a font label, a placeholder progress bar, a sample label drawn in the chosen font and a
 * character set chooser, stacked in grid rows. Font names are gathered in a SwingWorker because
 * the plugin's first call scans font directories. When that finishes, the progress bar is swapped
 * for a drop-down of the names and the font controls are enabled. Choosing a font restyles the
 * sample label, and commit copies the sample label's font name and the chooser's selection into
 * the plugin and saves them.
 */
package com.renlerex.saf.plugins.reportsettingplugin.ui;

import com.renlerex.sae.ui.CharacterSetChooserPanel;
import com.renlerex.sae.ui.SwingWorker;
import com.renlerex.saf.core.Application;
import com.renlerex.saf.core.PluginSettingsPanel;
import com.renlerex.saf.core.ui.CoreUtils;
import com.renlerex.saf.plugins.reportsettingplugin.ReportSettingPlugin;
import com.renlerex.util.extensions.ExtensionInterface;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Arrays;
import java.util.List;
import java.util.ResourceBundle;
import java.util.prefs.Preferences;

import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JProgressBar;

/**
 * <p>
 * Report Setting Panel.
 * </p>
 */
@ExtensionInterface
public final class ReportSettingPanel
    extends PluginSettingsPanel
{
    /**
     * Point size for the sample label and for every drop-down entry.
     */
    private static int fontSize = 16;

    private static final long serialVersionUID = 1L;

    private final ReportSettingPlugin plugin;

    private JLabel sampleLabel;

    /**
     * Added to the panel only after font loading finishes, taking the grid cell the progress bar
     * held.
     */
    JComboBox fontName = new JComboBox();
    
    private final CharacterSetChooserPanel characterSetChooser;

    /**
     * The bar shown while the fonts are being registered.
     */
    JProgressBar progressBar = new JProgressBar();

    /**
     * Renders the list entries with their specific fonts.
     */
    private static class FontListCellRenderer
        extends DefaultListCellRenderer
    {

        private static final long serialVersionUID = 1L;

        @Override
        public Component getListCellRendererComponent( JList list, Object value, int index,
            boolean isSelected, boolean cellHasFocus )
        {
            // DefaultListCellRenderer copies the list's font onto the cell, so setting the list
            // font just before delegating draws each name in its own typeface at fontSize.
            list.setFont( new Font( (String)value, Font.PLAIN, fontSize ) );

            return super.getListCellRendererComponent( list, value, index, isSelected, cellHasFocus );
        }
    }

    /**
     * Constructor
     * 
     * @param plugIn
     *            the plugin
     */
    public ReportSettingPanel( ReportSettingPlugin plugIn )
    {
        this.plugin = plugIn;
        setName( plugIn.getString( "ReportSettingPanel.NAME" ) );
        // Opens the same preferences node the plugin stores its settings in.
        characterSetChooser = CoreUtils.createCharsetChooser( 
            Preferences.userNodeForPackage( ReportSettingPlugin.class ), 
            "Identity-H", "Identity-V" );
        buildLayout();
    }

    private void buildLayout()
    {
        this.setLayout( new GridBagLayout() );

        // The plugin's font name at construction seeds the sample label, so if no font is ever
        // chosen it is also what commit stores.
        String selectedFontName = plugin.getFontName();
        sampleLabel = new JLabel( selectedFontName, JLabel.CENTER );
        sampleLabel.setFont( new Font( selectedFontName, Font.PLAIN, fontSize ) );
        sampleLabel.setPreferredSize( new Dimension( 300, 100 ) );
        sampleLabel.setBorder( BorderFactory.createTitledBorder( plugin
            .getString( "ReportSettingPanel.Sample" ) ) );

        fontName.setRenderer( new FontListCellRenderer() );

        Dimension preferredSize = fontName.getPreferredSize();
        preferredSize.width = 300;
        fontName.setPreferredSize( preferredSize );
        fontName.setEditable( false ); // by default

        progressBar.setPreferredSize( preferredSize );
        progressBar.setIndeterminate( true );
        progressBar.setString( plugin.getString( "ReportSettingPanel.RegisteringFonts" ) );
        progressBar.setStringPainted( true );

        // Rows by gridy are 0 for the description, 1 for the font label, 2 for the progress bar
        // and later the drop-down, 3 for the sample label and 4 for the character set row; the
        // last two span two columns and take the spare vertical space.
        GridBagConstraints constraints =
            new GridBagConstraints( 0, 0, 1, 1, 1.0, 0.0, GridBagConstraints.NORTHWEST,
                GridBagConstraints.HORIZONTAL, new Insets( 5, 5, 0, 5 ), 0, 0 );
        this.add( new JLabel( plugin.getString( "ReportSettingPanel.Description" ) ), constraints );
        constraints.gridy++;
        this.add( new JLabel( plugin.getString( "ReportSettingPanel.Font" ) ), constraints );
        constraints.gridy++;
        this.add( progressBar, constraints );
        constraints.gridy++;
        constraints.gridwidth = 2;
        constraints.insets = new Insets( 5, 0, 0, 0 );
        constraints.weighty = 1.0;
        this.add( sampleLabel, constraints );
        constraints.gridy++;
        JPanel characterSetPanel = new JPanel( new BorderLayout( 5, 5 ) );
        ResourceBundle resources = Application.getResources();
        JLabel label = new JLabel( resources.getString( "CharacterSetChooserPanel.CharacterSet" ) );                                         
        label.setToolTipText( resources.getString( "CharacterSetChooserPanel.ReportSetting.CharacterSet.Tooltip" ) ); 
        characterSetPanel.add( label, BorderLayout.WEST );
        characterSetPanel.add( characterSetChooser, BorderLayout.CENTER );
        this.add( characterSetPanel, constraints );    

        // Disabled until the names arrive, so the user cannot edit before the list exists.
        setFontControlsEnabled( false );
        populateFontNames();
    }

    private void setFontControlsEnabled( boolean enable )
    {
        this.sampleLabel.setEnabled( enable );
        this.fontName.setEnabled( enable );
    }

    private void populateFontNames()
    {
        new SwingWorker()
        {
            private String selectedFontName;

            private String[] fontNames;

            @Override
            public Object construct()
            {
                // Example: a stored font Arial that is absent from the list but present as arial
                // is replaced by arial; a name that matches in neither form falls back to the
                // first sorted name; with no registered fonts the stored name is kept and the
                // drop-down stays empty.
                selectedFontName = plugin.getFontName();
                fontNames = ReportSettingPlugin.getInstance().getRegisteredFontNames();
                if( fontNames.length > 0 )
                {
                    List fontList = Arrays.asList( fontNames );
                    if( !fontList.contains( selectedFontName ) )
                    {
                        selectedFontName = selectedFontName.toLowerCase();
                        if( !fontList.contains( selectedFontName ) )
                        {
                            selectedFontName = fontNames[0];
                        }
                    }
                }
                return null;
            }

            @Override
            public void finished()
            {
                // Runs after construct and uses the fields it filled.
                populateFontList( fontNames, selectedFontName );

                // replace the progress bar with font list
                ReportSettingPanel.this.remove( ReportSettingPanel.this.progressBar );
                // Row 2 matches where buildLayout placed the progress bar, so the drop-down
                // appears in its place.
                GridBagConstraints constraints =
                    new GridBagConstraints( 0, 2, 1, 1, 1.0, 0.0, GridBagConstraints.NORTHWEST,
                        GridBagConstraints.HORIZONTAL, new Insets( 5, 5, 0, 5 ), 0, 0 );
                ReportSettingPanel.this.add( fontName, constraints );
                setFontControlsEnabled( true );
                // Without revalidate, the removed bar and the added drop-down would not be laid
                // out again.
                ReportSettingPanel.this.revalidate();
            }
        }.start();
    }

    private void populateFontList( String[] fontNames, String selectedFontName )
    {
        fontName.setSelectedItem( selectedFontName );

        for( String element : fontNames )
        {
            fontName.addItem( element );
        }
        fontName.setEditable( false );
        // Selection is applied again after the items are added, so the matched name shows as
        // selected in the filled list.
        fontName.setSelectedItem( selectedFontName );

        /** Listener for font dropdown */
        ActionListener fontActionListener = new ActionListener()
        {
            @Override
            public void actionPerformed( ActionEvent e )
            {
                String fontName = (String)ReportSettingPanel.this.fontName.getSelectedItem();
                ReportSettingPanel.this.sampleLabel
                    .setFont( new Font( fontName, Font.PLAIN, fontSize ) );
                ReportSettingPanel.this.sampleLabel.setText( fontName );
            }
        };

        // The listener is attached after the selection is set, so filling the list does not
        // restyle the sample label.
        fontName.addActionListener( fontActionListener );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean commit()
    {
        storeSelectedFont();
        // The setters run first and then the save, so the stored values are the ones just taken
        // from the controls.
        plugin.saveSettings();
        return true;
    }

    private void storeSelectedFont()
    {
        // The font comes from the sample label rather than the drop-down; the listener keeps the
        // two in step on every selection.
        plugin.setFontName( sampleLabel.getFont().getName() );
        plugin.setCharacterSet( characterSetChooser.getSelectedItem().toString() );
    }
}
