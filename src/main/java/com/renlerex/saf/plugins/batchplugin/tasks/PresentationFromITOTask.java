/*
 * Builds a new presentation from an ITO table, one slide per row or per group of related rows. run
 * creates the named presentation and walks the rows with progress reporting. For each slide it
 * gathers the rows and components to show, sends them to the visualizer, optionally zooms to them,
 * waits for the 3D canvas, then creates an empty slide whose viewpoint is updated and whose title
 * and description come from the chosen columns. The parameters decide whether earlier rows stay in
 * view, whether related rows and components are pulled in, and whether components are linked to
 * the slide. The finished presentation is added to the presentation panel on the Swing event
 * thread.
 */
package com.renlerex.saf.plugins.batchplugin.tasks;

import com.renlerex.sae.geometry.MaterialInfo;
import com.renlerex.sae.greenox.IssueViewpoint;
import com.renlerex.sae.redox.Item;
import com.renlerex.sae.renlerex.SEntity;
import com.renlerex.saf.core.Application;
import com.renlerex.saf.core.PerspectiveStatus;
import com.renlerex.saf.plugins.batchplugin.BatchPlugin;
import com.renlerex.saf.plugins.itoplugin.data.CustomColorColumn;
import com.renlerex.saf.plugins.itoplugin.data.IItoRow;
import com.renlerex.saf.plugins.itoplugin.data.ItoColumn;
import com.renlerex.saf.plugins.itoplugin.data.ItoRow;
import com.renlerex.saf.plugins.itoplugin.data.ItoSettings;
import com.renlerex.saf.plugins.itoplugin.data.RelationColumn;
import com.renlerex.saf.plugins.itoplugin.ui.ItoVisualizationUtils;
import com.renlerex.saf.plugins.java3dplugin.Java3dPlugin;
import com.renlerex.saf.plugins.java3dplugin.Snapshot;
import com.renlerex.saf.plugins.presentationplugin.Presentation;
import com.renlerex.saf.plugins.presentationplugin.PresentationPlugin;
import com.renlerex.saf.plugins.presentationplugin.PresentationUtils;
import com.renlerex.saf.plugins.presentationplugin.Slide;
import com.renlerex.saf.plugins.unitsettingplugin.UnitSettingUtils;
import com.renlerex.saf.plugins.visualizationplugin.VisualizationInterface;
import com.renlerex.saf.plugins.visualizationplugin.VisualizationPlugin;
import com.renlerex.saf.plugins.visualizationplugin.VisualizationTask;
import com.renlerex.saf.plugins.visualizationplugin.VisualizerInterface;
import com.renlerex.util.extensions.ExtensionInterface;

import java.text.Format;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;

import javax.swing.SwingUtilities;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@ExtensionInterface
public final class PresentationFromITOTask extends BatchTask
{
    private final PresentationFromItoParameters parameters;

    private static final Logger logger = LoggerFactory.getLogger( PresentationFromITOTask.class );


    public PresentationFromITOTask( PresentationFromItoParameters parameters )
    {
        this.parameters = parameters;
    }


    @Override
    public void run()
    {
        final String presentationName = parameters.getPresentationName();
        // Without a name nothing is created: no presentation, no progress and no slides.
        if ( presentationName == null || presentationName.isEmpty() )
        {
            logger.info( "Could not create presentation from ITO." );
            return;
        }

        final Presentation presentation = PresentationUtils.getPresentationsModel()
                .createPresentation( presentationName, parameters.getPrefix() );

        ItoRow[] rows = parameters.getIto().getRows();

        PerspectiveStatus perspectiveStatus = Application.getApplication().getStatus();
        String createProgress = BatchPlugin.getInstance().getString(
                "PresentationFromITOTask.Creating" );
        perspectiveStatus.startProgress( createProgress, rows.length );

        // Declared outside the loop and set only when a column is chosen, so with no title or
        // description column every slide gets "".
        String title = "";
        String description = "";

        final VisualizerInterface visualizer = VisualizationPlugin.getInstance().getVisualizer();
        ArrayList<ItoRow> selectedItoRows = new ArrayList<ItoRow>();
        // A set, so components that several rows share are counted once.
        final Collection comp = new HashSet();

        // Discard any prepared snapshot before creating the slides.
        Snapshot.removePreparedSnapshot();

        ItoColumn slideTitleColumn = parameters.getTitleColumn();
        ItoColumn slideDescriptionColumn = parameters.getDescColumn();

        // The body can move i forward through collectSelectedChildRows; rows taken into a slide
        // that way never get a slide of their own.
        for ( int i = 0; i < rows.length; ++i )
        {
            perspectiveStatus.updateProgress( createProgress, i );
            ItoRow row = rows[i];

            // Read the values for slide title and description from column if one was selected.
            if ( slideTitleColumn != null )
            {
                // toDisplayValue turns null into "", so toString here always has a non-null value
                // to work on.
                Object value = row.getValue( slideTitleColumn.getName() );
                Object displayValue = toDisplayValue( value, slideTitleColumn.getColumnClass() );

                title = displayValue.toString();
            }
            if ( slideDescriptionColumn != null )
            {
                Object value = row.getValue( slideDescriptionColumn.getName() );
                description = toDisplayValue( value, slideDescriptionColumn.getColumnClass() )
                        .toString();
            }

            // Without incPreviousRow each slide shows only its own rows. With it, rows and
            // components pile up, so slide n shows rows 0 to n.
            if ( !parameters.isIncPreviousRow() )
            {
                comp.clear();
                selectedItoRows.clear();
            }

            selectedItoRows.add( row );
            comp.addAll( row.getComponents() );

            // Relation columns add the components related to this row. Child rows found by
            // collectSelectedChildRows are added to the visualized rows only, not their components
            // to comp.
            if ( parameters.isLinkCompRelations() )
            {
                ArrayList<CustomColorColumn> colorColumns = getColumns( parameters.getIto(),
                        CustomColorColumn.class );
                ArrayList<RelationColumn> relationColumns = getRelationColumns(
                        parameters.getIto() );
                for ( RelationColumn little : relationColumns )
                {
                    comp.addAll( little.getRelated( row ) );
                }
                if ( relationColumns.size() != 0 )
                {
                    // Example: with i = 0, rows 1 and 2 having a relation value and row 3 having
                    // none, the call adds the suitable rows among 1 and 2 and returns 2. The
                    // loop's ++i then continues at row 3.
                    i = collectSelectedChildRows( i, rows, colorColumns, relationColumns,
                            selectedItoRows );
                }
            }

            // Taken as an array snapshot here, so later changes to selectedItoRows do not reach
            // the task already handed to the visualizer.
            ItoRow[] activeItoRows = selectedItoRows.toArray(
                    new ItoRow[selectedItoRows.size()] );
            visualizer.visualize( new ItoRowsVisualizationTask( activeItoRows ) );

            if ( parameters.isAutoZoom() )
            {
                ItoVisualizationUtils.zoomItoRows( activeItoRows, false );
            }

            // The slide is created only after this wait, so its viewpoint is taken after this
            // row's visualization and zoom were requested.
            Java3dPlugin.getInstance().getCanvasPanel().waitForRender( 3000 );

            Slide slide = presentation.createEmptySlide();
            IssueViewpoint viewpoint = slide.getIssueViewpoint();
            if ( viewpoint != null )
            {
                viewpoint.update( presentation.getModel(), true );
            }

            // Set the title and description of the slide.
            slide.getCoordination().setTitle( title );
            slide.getCoordination().setDescription( description );

            if ( parameters.isLinkComponents() )
            {
                // A copy is stored because comp is cleared or extended for later slides.
                slide.setAssociatedComponents( new HashSet( comp ) );
            }
        }
        perspectiveStatus.endProgress( createProgress );
        // The panel is updated on the Swing event thread, after all slides exist and progress has
        // ended.
        SwingUtilities.invokeLater( new Runnable()
        {
            @Override
            public void run()
            {
                PresentationPlugin.getInstance().getPanel().addToPesentationList( presentation,
                        false );
                logger.info( "Presentation {} created from ITO.", presentationName );
            }
        } );
    }


    /**
     * Starting at the row after i, takes rows while at least one relation column has a value in
     * them. Each taken row whose color columns are not nearly fully transparent is added to
     * selectedRows. Returns the index of the last row taken, or i if none was taken, so the
     * caller's ++i lands on the first row not taken.
     */
    public static <T extends IItoRow> int collectSelectedChildRows( int i, T[] data,
            ArrayList<CustomColorColumn> colorColumns, ArrayList<RelationColumn> relationColumns,
            ArrayList<T> selectedRows )
    {

        i++;
        while ( i < data.length && relationColumnsHaveValue( data[i], relationColumns ) )
        {
            if ( colorColumnHasCorrectTransparency( data[i], colorColumns ) )
            {
                selectedRows.add( data[i] );
            }
            i++;
        }
        i--;
        return i;
    }


    /**
     * Turns a cell value into slide text: booleans become localized words, integers become
     * strings, doubles use the unit format for the column class, SEntity classes become localized
     * class names, and items become their display name. Any other value is returned as is, and
     * null becomes "".
     */
    private Object toDisplayValue( Object value, Class<?> columnClass )
    {
        if ( value instanceof Boolean )
        {
            boolean b = ( (Boolean)value ).booleanValue();
            if ( b )
            {
                value = Application.getResources().getString( "BooleanTableCellRenderer.TRUE" );
            }
            else
            {
                value = Application.getResources().getString( "BooleanTableCellRenderer.FALSE" );
            }
        }
        else if ( value instanceof Integer )
        {
            value = ( (Integer)value ).toString();
        }
        else if ( value instanceof Double )
        {
            // Without a format for the column class the Double is returned unchanged, and the
            // caller's toString shows its raw form.
            Format format = UnitSettingUtils.getFormatByType( columnClass );
            if ( format != null )
            {
                value = format.format( value );
            }
        }
        else if ( value instanceof Class<?> )
        {
            Class< ? extends SEntity> seClass = (Class< ? extends SEntity>)value;
            value = SEntity.getLocalizedClassName( seClass );
        }
        else if ( value instanceof Item )
        {
            value = ( (Item)value ).getDisplayName();
        }
        return value == null ? "" : value;
    }


    public static ArrayList<RelationColumn> getRelationColumns( ItoSettings settings )
    {

        return getColumns( settings, RelationColumn.class );
    }


    /**
     * Matches the column's exact class with equals, so subclasses of classInstance are not
     * returned; with no matches the list is empty.
     */
    public static <T extends ItoColumn> ArrayList<T> getColumns(
            ItoSettings settings, Class<T> classInstance )
    {

        ArrayList<T> columns = new ArrayList<T>( 1 );
        for ( ItoColumn column : settings.getColumns() )
        {
            if ( column.getClass().equals( classInstance ) )
            {
                columns.add( (T)column );
            }
        }
        return columns;
    }


    /**
     * True as soon as any relation column has a non-null value in the row; false for an empty
     * column list.
     */
    public static boolean relationColumnsHaveValue(
            IItoRow r, ArrayList<RelationColumn> relationColumns )
    {
        Object value;
        for ( RelationColumn little : relationColumns )
        {
            value = r.getValue( little.getName() );
            if ( value != null )
            {
                return true;
            }
        }
        return false;
    }


    /**
     * False as soon as any color column holds a MaterialInfo with transparency of 0.99 or more.
     * For example, 1.0 excludes the row and 0.5 keeps it. Non-MaterialInfo values and an empty
     * column list give true.
     */
    public static boolean colorColumnHasCorrectTransparency(
            IItoRow r, ArrayList<CustomColorColumn> colorColumns )
    {
        Object value;
        for ( ItoColumn column : colorColumns )
        {
            value = r.getValue( column.getName() );
            if ( value != null && value instanceof MaterialInfo )
            {
                if ( ( (MaterialInfo)value ).transparency >= 0.99 )
                {
                    return false;
                }
            }
        }
        return true;
    }


    /**
     * Carries a fixed array of rows to the visualizer; visualize draws exactly those rows through
     * ItoVisualizationUtils with the flag true.
     */
    private static class ItoRowsVisualizationTask extends VisualizationTask
    {
        private final ItoRow[] rows;


        private ItoRowsVisualizationTask( ItoRow[] rows )
        {
            this.rows = rows;
        }


        @Override
        public void visualize( VisualizationInterface vi )
        {
            ItoVisualizationUtils.vizualizeItoRows( vi, rows, true );
        }
    }

}
