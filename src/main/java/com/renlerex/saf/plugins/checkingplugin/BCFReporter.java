/*
 * Exports presentation slides as a zip archive in BCF layout. Each exported slide gets a folder
 * named by its GUID, holding markup.bcf (header, topic and comments), viewpoint.bcfv (components,
 * camera, lines and clipping planes) and snapshot.png. Both report overloads let the
 * IdentityRecord decide whether to write, pass each slide through writeSlide, and then reset the
 * record, so its state lasts for one report call. When the record is enabled, a topic or comment
 * GUID that was already used in the same report is replaced by a random UUID and written back to
 * the slide or comment.
 */
package com.renlerex.saf.plugins.checkingplugin;

import com.renlerex.sae.greenox.IssueViewpoint;
import com.renlerex.sae.redox.Entity;
import com.renlerex.sae.redox.ItemFilter;
import com.renlerex.sae.redox.Property;
import com.renlerex.sae.redox.PropertySet;
import com.renlerex.sae.renlerex.SEntity;
import com.renlerex.sae.renlerex.construction.SModel;
import com.renlerex.sae.renlerex.construction.SProduct;
import com.renlerex.sae.renlerex.construction.SProject;
import com.renlerex.saf.core.util.reporting.SafElement;
import com.renlerex.saf.plugins.componentviewerplugin.ui.IdentificationType;
import com.renlerex.saf.plugins.java3dplugin.AnimationKeyFrame;
import com.renlerex.saf.plugins.java3dplugin.ClipPlane;
import com.renlerex.saf.plugins.java3dplugin.Java3dPlugin;
import com.renlerex.saf.plugins.modelhandling.ProductModelHandlingPlugin;
import com.renlerex.saf.plugins.presentationplugin.Comment;
import com.renlerex.saf.plugins.presentationplugin.CommentSupport;
import com.renlerex.saf.plugins.presentationplugin.Presentation;
import com.renlerex.saf.plugins.presentationplugin.PresentationContentFilter;
import com.renlerex.saf.plugins.presentationplugin.Slide;
import com.renlerex.saf.plugins.unitsettingplugin.LengthUnitType;
import com.renlerex.saf.plugins.visualizationplugin.Visualization;
import com.renlerex.saf.plugins.visualizationplugin.entities.LineArrayEntity;
import com.renlerex.saf.plugins.visualizationplugin.entities.PolygonEntity;
import com.renlerex.saf.plugins.visualizationplugin.entities.VisualizationEntity;
import com.renlerex.util.extensions.ExtensionInterface;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.vecmath.Point3d;
import javax.vecmath.Tuple3d;
import javax.vecmath.Vector3d;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

@ExtensionInterface
public class BCFReporter
{
   private final File file;
   /**
    * Collects the GUIDs written during the current report. The same instance is reused for every
    * call, and each report ends with reset().
    */
   private IdentityRecord identityRecord;

   public BCFReporter( File file, ReportingSettings reportingSettings )
   {
      this.identityRecord = new IdentityRecord();
      this.file = file;
   }

   public void report( Slide[] slides )
      throws IOException
   {
      // The archive is written only when prepareForSlides accepts the slides. reset() runs whether or not
      // anything was written.
      if ( identityRecord.prepareForSlides( slides ) ) {
         // FileOutputStream truncates an existing file, so each report replaces the archive
         // instead of adding to it.
         FileOutputStream outputStream = new FileOutputStream( file );
         ZipOutputStream out = new ZipOutputStream( new BufferedOutputStream( outputStream ) );
         for( Slide slide : slides )
         {
            writeSlide( slide, out );
         }
         // Closing the ZipOutputStream writes the zip central directory and closes the buffered
         // and file streams it wraps. The archive is only complete after this call.
         out.close();
         outputStream.close();
      }

      identityRecord.reset();
   }

   public void report( ItemFilter filter )
   {
      PresentationContentFilter presentationFilter;
      // A filter that is not a PresentationContentFilter, including null, is used only to select
      // slides below. The presentations then come from a new default PresentationContentFilter.
      if ( filter instanceof PresentationContentFilter ) {
         presentationFilter = (PresentationContentFilter)filter;
      }
      else {
         presentationFilter = new PresentationContentFilter();
      }

      Presentation [] presentations = presentationFilter.getPresentations();
      if ( identityRecord.prepareForPresentations( presentations, filter ) ) {
         try {
            FileOutputStream outputStream = new FileOutputStream( file );
            ZipOutputStream out = new ZipOutputStream( new BufferedOutputStream( outputStream ) );

            for (Presentation presentation : presentations) {
               for (Slide slide : presentation.getSlides()) {
                  // A null filter accepts every slide of every presentation.
                  if ( filter == null || filter.accept( slide ) ) {
                     writeSlide( slide, out );
                  }
               }
            }

            out.close();
            outputStream.close();
         }
         catch (IOException e) {
            // This overload declares no checked exceptions, so the IOException is rethrown
            // unchecked. Callers still receive the original IOException object.
            throw sneakyThrow( e );
         }
      }

      identityRecord.reset();
   }

   private void writeSlide( Slide slide, ZipOutputStream out )
      throws IOException
   {
      // A slide without a viewpoint or snapshot produces no folder at all. Because of this check,
      // the null checks in writeSnapshot and buildComments never see a missing viewpoint when
      // called from here.
      if ( slide.getIssueViewpoint() == null || slide.getIssueViewpoint().getSnapshot() == null ) {
         return;
      }

      // One component set feeds both the header's File list and the viewpoint's Components, so the
      // two files always describe the same models.
      Collection<SEntity> components = collectComponents( slide );
      // Each argument is evaluated at its own call. writeTopic may replace the slide's GUID, and
      // the two calls after it read getGuid() again. This keeps viewpoint.bcfv and snapshot.png in
      // the same folder as markup.bcf.
      writeTopic( slide, slide.getGuid().toString(), components, out );
      writeVisualization( slide, slide.getGuid().toString(), components, out );
      writeSnapshot( slide, slide.getGuid().toString(), out );
   }

   private void writeTopic( Slide slide, String id, Collection<SEntity> components, ZipOutputStream out )
   {
      Element header = buildHeader( components );
      Element topic = new SafElement( "Topic" );

      // A topic id already registered in this report is replaced by a fresh random UUID. The new
      // id is stored on the slide and registered, and setModelModified(false) is called. When the
      // record is disabled, ids are written unchanged.
      if ( identityRecord.isEnabled() && !identityRecord.register( id ) ) {
         slide.setGuid( UUID.randomUUID() );
         id = slide.getGuid().toString();
         identityRecord.register( id );
         ProductModelHandlingPlugin.getInstance().setModelModified( false );
      }

      topic.setAttribute( "Guid", id );

      topic.addContent( new SafElement( "ReferenceLink" ) );
      topic.addContent( new SafElement( "Title" ).addContent( slide.getCoordination().getTitle() ) );
      // Comments are built after any GUID replacement, so each comment's Topic reference carries
      // the final topic id.
      Collection<Element> comments = buildComments( slide, id );

      Element markup = new SafElement( "Markup" );
      markup.addContent( header );
      markup.addContent( topic );
      markup.addContent( comments );

      // serialize the markup element to the topic's markup file
      Format format = Format.getPrettyFormat();
      format.setEncoding( "UTF-8" );
      XMLOutputter outputter = new XMLOutputter( format );
      Document document = new Document( markup );

      // The entry path is '<id>/markup.bcf', which places each topic in its own folder of the
      // archive.
      ZipEntry zipEntry = new ZipEntry( id + "/markup.bcf" );
      try {
         out.putNextEntry( zipEntry );
         outputter.output( document, out );
         out.closeEntry();
      }
      catch( IOException e ) {
         throw sneakyThrow( e );
      }
   }

   private Collection<Element> buildComments( Slide slide, String topicId )
   {
      Collection<Element> comments = new ArrayList<Element>();

      IssueViewpoint issueViewpoint = slide.getIssueViewpoint();
      CommentSupport commentSupport = issueViewpoint == null ? null : issueViewpoint.getComments();
      // The latest comment receives the coordination's resolution and topic type as its vstat and
      // stat. It therefore shows those values when the loop below reads it back.
      Comment latestComment = commentSupport == null ? null : commentSupport.getLatestComment();
      if ( latestComment != null )
      {
         latestComment.setVstat( slide.getCoordination().getResolution() );
         latestComment.setStat( slide.getCoordination().getTopicType() );
      }

      // When there are no comments, a single synthetic Comment is built from the coordination
      // data. It gets a random GUID and the fixed status 'Error'.
      if ( commentSupport == null || commentSupport.isEmpty() ) {
         String commentString = slide.getIssueViewpoint().getComments().toString();

         Element comment = new SafElement( "Comment" );
         comment.setAttribute( "Guid", UUID.randomUUID().toString() );

         Element commentElement = new SafElement( "Comment" );
         commentElement.addContent( commentString );

         Element verbalStatus = new SafElement( "VerbalStatus" );
         String safVerbalStatus = slide.getCoordination().getResolution();
         verbalStatus.addContent( safVerbalStatus );

         Element author = new SafElement( "Author" );
         String safAuthor = slide.getCoordination().getAuthor();
         // A null or empty author still leaves an empty Author element, so the element is always
         // present.
         if ( safAuthor != null && safAuthor.length() > 0 )
         {
            author.addContent( safAuthor );
         }
         Date date = slide.getCoordination().getDate();

         Element topic = new SafElement( "Topic" );
         topic.setAttribute( "Guid", topicId );

         Element status = new SafElement( "Status" );
         String safStatus = "Error";
         status.addContent( safStatus );

         // Both branches add children in the same order: VerbalStatus, Status, Date, Author,
         // Comment, Topic.
         comment.addContent( verbalStatus );
         comment.addContent( status );

         Element dateElement = new SafElement( "Date" );
         dateElement.addContent( BCFDate.getDateString( date ) );
         comment.addContent( dateElement );

         comment.addContent( author );
         comment.addContent( commentElement );
         comment.addContent( topic );

         comments.add( comment );
      }
      else {
         for ( Comment safComment : commentSupport )
         {

            String commentId = safComment.getGUID().toString();
            // Duplicate comment GUIDs are handled like topic GUIDs: a fresh UUID is generated,
            // stored on the comment and registered.
            if ( identityRecord.isEnabled() && !identityRecord.register( commentId ) ) {
               commentId = UUID.randomUUID().toString();
               safComment.setGUID( commentId );
               identityRecord.register( commentId );
               ProductModelHandlingPlugin.getInstance().setModelModified( false );
            }

            Element comment = new SafElement( "Comment" );
            comment.setAttribute( "Guid", commentId );

            Element commentElement = new SafElement( "Comment" );
            commentElement.addContent( safComment.getText() );

            Element verbalStatus = new SafElement( "VerbalStatus" );
            String safVerbalStatus = safComment.getVstat();
            // A comment without its own verbal status falls back to the coordination's resolution.
            verbalStatus.addContent( safVerbalStatus != null ? safVerbalStatus : slide.getCoordination().getResolution() );

            Element author = new SafElement( "Author" );
            // The author falls back to the coordination author. An empty result leaves the Author
            // element without text.
            String safAuthor = safComment.getAuthor() != null ? safComment.getAuthor() : slide.getCoordination().getAuthor();
            if ( safAuthor != null && safAuthor.length() > 0 )
            {
               author.addContent( safAuthor );
            }

            Element topic = new SafElement( "Topic" );
            topic.setAttribute( "Guid", topicId );

            Element status = new SafElement( "Status" );
            String safStatus = safComment.getStat();
            status.addContent( safStatus );

            comment.addContent( verbalStatus );
            comment.addContent( status );

            // A comment without its own date uses the coordination date.
            Date date = safComment.getDate() != null ? safComment.getDate() : slide.getCoordination().getDate();
            Element dateElement = new SafElement( "Date" );
            dateElement.addContent( BCFDate.getDateString( date ) );
            comment.addContent( dateElement );

            comment.addContent( author );
            comment.addContent( commentElement );
            comment.addContent( topic );

            comments.add( comment );
         }
      }
      return comments;
   }

   private Collection<SEntity> collectComponents( Slide slide )
   {
      // Starts from the components visible in the viewpoint's visualization. Without a
      // visualization this set stays empty and the result is empty.
      final Visualization visualization = slide.getIssueViewpoint() == null ? null : slide.getIssueViewpoint().getVisualization();
      final HashSet<SEntity> visibleComponents = new HashSet<SEntity>();
      if ( visualization != null ) {
         visualization.getVisibleComponents( visibleComponents );
      }

      // Problem components that are SEntity instances are added into the set returned by
      // getAssociatedComponents; problem components of other types are ignored.
      final Set<Entity> components = slide.getAssociatedComponents();
      for(final Entity problemComponent : slide.getProblemComponents()) {
         if( problemComponent instanceof SEntity ) {
            components.add( (SEntity)problemComponent );
         }
      }

      // Only in case we found associated components that are visible are we going do use
      // them as a filter. Otherwise just use all the visible components.
      if (!components.isEmpty() && !visibleComponents.isEmpty()) {
         // Example: visible {A,B,C}, associated {B} and problem {D} gives {B}. Visible {A,B} with
         // associated {D} has an empty intersection, so {A,B} is returned unchanged.
         final HashSet<SEntity> componentsCopy = new HashSet<SEntity>( visibleComponents );
         componentsCopy.retainAll( components );
         if( !componentsCopy.isEmpty() ) {
            // We set the components that will be used for the component identification to the
            // intersection
            // of associated and visible components.
            visibleComponents.clear();
            visibleComponents.addAll( componentsCopy );
         }
      }

      return visibleComponents;
  }

   private Element buildHeader( Collection<SEntity> components )
   {
      Element header = new SafElement( "Header" );

      // The HashSet keeps one File element per distinct model, even when many components share a
      // model. The order of the File elements follows HashSet iteration and is unspecified. An
      // empty component set gives an empty Header.
      Set<SModel> models = new HashSet<SModel>();
      for( SEntity component : components ) {
         models.add( component.getModel() );
      }

      for( SModel model : models ) {

         Element file = new SafElement( "File" );
         header.addContent( file );

         SProject project = model.find(SProject.class);
         if(project != null) {
            file.setAttribute( "IfcProject", project.getUniqueId() );
         }

         // Filename and Date come from the NAME and TIME_STAMP values of the model's IFC_FILE_NAME
         // property set. Each child is added only when its property exists and holds a value.
         PropertySet extensionProperty = (PropertySet) model.getExtensionProperty( "IFC_FILE_NAME" );
         if( extensionProperty != null ) {
            Property property = extensionProperty.getProperty( "NAME" );
            if ( property != null && property.isValue() ) {
               String fileName = property.getValue().toString();
               file.addContent( new SafElement( "Filename" ).addContent( fileName ) );
            }
            property = extensionProperty.getProperty( "TIME_STAMP" );
            if ( property != null && property.isValue() ) {
               Element dateElement = new SafElement( "Date" );
               dateElement.addContent(
                     BCFDate.getDateString( BCFDate.parseIfcDate( property.getValue().toString() ) ) );
               file.addContent( dateElement );
            }
         }
      }

      return header;
   }

   private void writeVisualization( Slide slide, String id, Collection<SEntity> components, ZipOutputStream out )
   {
      Element visualizationInfo = new SafElement( "VisualizationInfo" );

      // Components always comes first and is added even when empty. It is followed by the camera
      // (only when a key frame exists), then Lines and ClippingPlanes (only when they have
      // content).
      components( components, visualizationInfo );

      IssueViewpoint issueViewpoint = slide.getIssueViewpoint();

      AnimationKeyFrame animationKeyFrame = issueViewpoint == null ? null : issueViewpoint.getAnimationKeyFrame();
      if ( animationKeyFrame != null ) {
         cameraInformation( animationKeyFrame, visualizationInfo );
      }

      Visualization visualization = issueViewpoint == null ? null : issueViewpoint.getVisualization();
      if ( visualization != null ) {
         lines( visualization, visualizationInfo );
      }
      if ( visualization != null ) {
         clippingPlanes( visualization, visualizationInfo );
      }

      // The entry path is '<id>/viewpoint.bcfv', in the same folder as the topic's markup.
      ZipEntry entry = new ZipEntry( id + "/viewpoint.bcfv" );

      Format format = Format.getPrettyFormat();
      format.setEncoding( "UTF-8" );
      XMLOutputter outputter = new XMLOutputter( format );
      Document document = new Document( visualizationInfo );

      try {
         out.putNextEntry( entry );
         outputter.output( document, out );
         out.closeEntry();
      }
      catch( IOException e ) {
         throw sneakyThrow( e );
      }
  }

   private void clippingPlanes( Visualization visualization, Element visualizationInfo )
   {
      Element clippingPlanesElement = new SafElement( "ClippingPlanes" );
      Collection<? extends ClipPlane> clipPlanes = visualization.getClipPlanes();
      // location and direction are reused for every plane as output buffers for ClipPlane.get.
      // addPoint reads them right away, before the next plane overwrites them.
      Point3d location = new Point3d();
      Vector3d direction = new Vector3d();
      for( ClipPlane clipPlane : clipPlanes ) {
         Element location2 = new SafElement( "Location" );
         clipPlane.get( location, direction );
         // The location is converted with the METER unit's getExternalValue. The direction is
         // written unconverted because its unit is null.
         addPoint( location2, location, LengthUnitType.METER );
         Element direction2 = new SafElement( "Direction" );
         addPoint( direction2, direction, null );

         Element clippingPlaneElement = new SafElement( "ClippingPlane" );
         clippingPlaneElement.addContent( location2 );
         clippingPlaneElement.addContent( direction2 );

         clippingPlanesElement.addContent( clippingPlaneElement );
      }
      if( clippingPlanesElement.getContentSize() > 0 ) {
         visualizationInfo.addContent( clippingPlanesElement );
      }
   }

   private void lines( Visualization visualization, Element visualizationInfo )
   {
      Element linesElement = new SafElement( "Lines" );

      for( VisualizationEntity entity : visualization.getVisualizationEntities() ) {
         if ( entity instanceof LineArrayEntity ) {
            LineArrayEntity lineArrayEntity = (LineArrayEntity)entity;
            Point3d[] points = lineArrayEntity.getPoints();
            // Points are taken in pairs, each pair forming one segment: p0..p3 gives p0-p1 and
            // p2-p3. With 5 points, i takes the values 0 and 2, then 4<4 fails, so the unpaired
            // last point is dropped. An empty array gives no lines.
            for( int i = 0; i < points.length - 1; ) {
               Element line = new SafElement( "Line" );
               Element startPoint2 = new SafElement( "StartPoint" );
               Element endPoint2 = new SafElement( "EndPoint" );

               addPoint( startPoint2, points[i++], LengthUnitType.METER );
               addPoint( endPoint2, points[i++], LengthUnitType.METER );

               line.addContent( startPoint2 );
               line.addContent( endPoint2 );

               linesElement.addContent( line );
            }
         }
         else if ( entity instanceof PolygonEntity ) {
            PolygonEntity polygon = (PolygonEntity)entity;
            Point3d[][] profiles = polygon.getProfiles();
            for( int i = 0; i < profiles.length; i++ ) {
               for( int j = 0; j < profiles[i].length; j++ ) {
                  Element line = new SafElement( "Line" );
                  Element startPoint2 = new SafElement( "StartPoint" );
                  Element endPoint2 = new SafElement( "EndPoint" );

                  addPoint( startPoint2, profiles[i][j], LengthUnitType.METER );
                  // Each profile is closed: its last point connects back to the first. For
                  // example, a, b, c gives a-b, b-c and c-a, and a single-point profile gives one
                  // zero-length line.
                  if (j + 1 == profiles[i].length) {
                     addPoint( endPoint2, profiles[i][0], LengthUnitType.METER );
                  }
                  else {
                     addPoint( endPoint2, profiles[i][ j + 1], LengthUnitType.METER );
                  }

                  line.addContent( startPoint2 );
                  line.addContent( endPoint2 );

                  linesElement.addContent( line );
               }
            }
         }
      }
      if ( linesElement.getContentSize() > 0 ) {
         visualizationInfo.addContent( linesElement );
      }
   }

   private void cameraInformation( AnimationKeyFrame animationKeyFrame, Element visualizationInfo )
   {
      boolean orthogonal = animationKeyFrame.isOrthogonalMode();
      String key = orthogonal ? "OrthogonalCamera" : "PerspectiveCamera";
      Element camera2 = new SafElement( key );
      visualizationInfo.addContent( camera2 );

      SafElement cameraViewPoint = new SafElement( "CameraViewPoint" );
      SafElement cameraDirection = new SafElement( "CameraDirection" );
      SafElement cameraUpVector = new SafElement( "CameraUpVector" );

      addPoint( cameraViewPoint, animationKeyFrame.getTargetLocation(), LengthUnitType.METER );
      addPoint( cameraDirection, animationKeyFrame.getTargetDirection(), null );
      addPoint( cameraUpVector, animationKeyFrame.getTargetUpDirection(), null );

      camera2.addContent( cameraViewPoint );
      camera2.addContent( cameraDirection );
      camera2.addContent( cameraUpVector );

      if( orthogonal ) {
         // The orthographic scale is getOrthoScale multiplied by 0.001, so 5000 is written as
         // '5.0'.
         double scale = 0.001 * animationKeyFrame.getOrthoScale();
         camera2.addContent( new SafElement( "ViewToWorldScale" )
               .addContent( Double.toString( scale ) ) );
      }
      else {
         // The perspective field of view comes from the global Java3dPlugin setting, not from the
         // key frame. It is truncated by intValue before being written, so 45.7 becomes '45.0'.
         double fov = Java3dPlugin.getInstance().fieldOfView.getValue().intValue();
         camera2.addContent( new SafElement( "FieldOfView" ).addContent( Double.toString( fov ) ) );
      }
   }

   private void addPoint( Element e, Tuple3d point, LengthUnitType lengthUnitType )
   {
      double x;
      double y;
      double z;

      // With a unit, each coordinate is converted by getExternalValue; with null, it is written as
      // is. Double.toString switches to exponent form outside roughly 1e-3 to 1e7, for example
      // '1.0E-4'.
      if ( lengthUnitType != null ) {
         Point3d external = new Point3d( point );
         x = lengthUnitType.getExternalValue( external.x );
         y = lengthUnitType.getExternalValue( external.y );
         z = lengthUnitType.getExternalValue( external.z );
      }
      else {
         x = point.x;
         y = point.y;
         z = point.z;
      }
      e.addContent( new SafElement( "X" ).addContent( Double.toString( x ) ) );
      e.addContent( new SafElement( "Y" ).addContent( Double.toString( y ) ) );
      e.addContent( new SafElement( "Z" ).addContent( Double.toString( z ) ) );
   }

   private Element components( Collection<SEntity> visibleComponents, Element visualizationInfo )
   {
      Element components = new SafElement( "Components" );
      visualizationInfo.addContent( components );
      for ( Entity component : visibleComponents ) {
         if ( component instanceof SEntity ) {
            SEntity skEntity = (SEntity)component;

            // IfcGuid comes from getUniqueId. AuthoringToolId is added only for an SProduct whose
            // bimToolId is non-empty; other entities keep the empty default and get no such child.
            String ifcGuid = skEntity.getUniqueId();
            String authoringToolId = "";
            if ( skEntity instanceof SProduct ) {
               authoringToolId = ( (SProduct)skEntity ).bimToolId;
            }
            Element comp = new SafElement( "Component" );
            components.addContent( comp );

            comp.setAttribute( "IfcGuid", ifcGuid );

            SModel model = skEntity.getModel();
            String modelType = IdentificationType.APPLICATION.getStringValue( model );
            // OriginatingSystem is always added. It stays empty when the model's APPLICATION
            // identification string is null or empty.
            Element originatingSystemElement = new SafElement( "OriginatingSystem" );
            comp.addContent( originatingSystemElement );
            if (modelType != null && ! modelType.isEmpty() ) {
               originatingSystemElement.addContent( modelType );
            }

            if ( authoringToolId != null && authoringToolId.length() > 0 ) {
               comp.addContent( new SafElement( "AuthoringToolId" ).addContent( authoringToolId ) );
            }
         }
      }
      return components;
   }

   private void writeSnapshot( Slide slide, String id, ZipOutputStream out )
      throws IOException
   {
      IssueViewpoint issueViewpoint = slide.getIssueViewpoint();
      byte[] imageBytes = issueViewpoint != null && issueViewpoint.getSnapshot() != null
            ? issueViewpoint.getSnapshot().getPngBytes() : null;
      // PNG bytes are written to '<id>/snapshot.png' only when non-empty. A snapshot with zero
      // bytes leaves the topic folder without an image.
      if ( imageBytes != null && imageBytes.length > 0 ) {
         ZipEntry entry = new ZipEntry( id + "/snapshot.png" );
         out.putNextEntry( entry );
         out.write( imageBytes );
         out.closeEntry();
      }

   }

   /**
    * Rethrows the given throwable without the compiler requiring it to be declared.
    */
   @SuppressWarnings( "unchecked" )
   private static <T extends Throwable> RuntimeException sneakyThrow( Throwable thrown )
      throws T
   {
      // Generic casts are erased, so this cast never fails and the checked exception propagates
      // unchanged. The RuntimeException return type only lets callers write 'throw
      // sneakyThrow(e)', which tells the compiler that the branch ends there.
      throw (T)thrown;
   }
}
