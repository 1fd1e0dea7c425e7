package com.renlerex.sae.redox;

import com.renlerex.sae.TaskProgressMonitor;
import com.renlerex.sae.res.SaeRes;
import com.renlerex.saf.plugins.modelfactory.ProductModelFactory;
import com.renlerex.util.extensions.ExtensionInterface;

import java.awt.Component;
import java.io.File;
import java.io.FileNotFoundException;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Redox class for the interface of an aggregation tool. The extension will use this
 * class to present valid Entities inside the external program. Note that it is
 * very important to inherit from this class for aggregation tools to work properly.
 */
@ExtensionInterface
public abstract class ExternalProgramInterface <T extends Entity>
{
   // -------------------------------------------------------
   // Data members
   // -------------------------------------------------------

   /**
    * hashtable of the presented entities by their presentation key
    */
   public final Hashtable<String, T> keyTable = new Hashtable<String, T>(501);

   /**
    * the current external file
    */
   private ExternalFile externalFile = null;

   /**
    * the command to start the aggregation tool
    */
   private String applicationCommand = "";

   // constants defining the state of an ExternalProgramInterface
   /**
    * state before the external file has been started
    */
   public static final int NOT_STARTED = 0;

   /**
    * state after the external file has been started
    */
   public static final int STARTED = 1;

   /**
    * state after the external file has been opened
    */
   public static final int OPENED = 2;

   /**
    * state after the external file has been saved
    */
   public static final int SAVED = 3;

   /**
    * state after the external file has been closed
    */
   public static final int CLOSED = 4;

   /**
    * state after the interface object has been deleted
    */
   public static final int DELETED = 5;

   /**
    * state after the external program has been exited
    */
   public static final int EXITED = 6;

   /**
    * the current status of the interface
    */
   protected int status = NOT_STARTED;

   /**
    * the role of this interface
    */
   private String role = "defaultInterface";

   // -------------------------------------------------------
   // Control methods
   // -------------------------------------------------------

   /**
    * returns the status of the external application or the tool that
    * owns this external program interface
    * @return <b>status</b> the status of this interface
    */
   public int getStatus()
   {
      return status;
   }

   /**
    * set the status. While the interface has not been started, only
    * {@link #STARTED} is accepted.
    * @param status <b>status</b> the status of this interface
    */
   protected void setStatus(int status)
   {
      // Before the start, any value other than STARTED is silently ignored. For example,
      // setStatus(OPENED) leaves NOT_STARTED. After the start, every value is accepted.
      if (status != STARTED && this.status == NOT_STARTED)
      {
         return;
      }
      this.status = status;
   }

   /**
    * returns the role of this ExternalProgramInterface implementation
    * @return the role
    */
   public String getRole()
   {
      return role;
   }

   /**
    * set the role to a specific role name.
    * @param role the role
    */
   public void setRole(String role)
   {
      this.role = role;
   }

   /**
    * set the owner file of the interface.
    * @param owner the owner file
    */
   public void setExternalFile(ExternalFile owner)
   {
      this.externalFile = owner;
   }

   /**
    * returns the file of which this interface has been created
    * @return owner
    */
   public ExternalFile getExternalFile()
   {
      return externalFile;
   }

   /**
    * set the command for starting the external program
    * @param command the command to start the aggregation tool
    */
   public void setApplicationCommand(String command)
   {
      this.applicationCommand = command;
   }

   /**
    * return the command to start the aggregation tool
    * @return the command to start the external program
    */
   public String getApplicationCommand()
   {
      return applicationCommand;
   }

   /**
    * starts the aggregation tool
    * @param applicationCommand the external file to start with
    */
   public abstract void start(ExternalFile applicationCommand);

   /**
    * exit the aggregation tool
    */
   public abstract void exit();

   /**
    * opens a file in the aggregation tool
    * @param file the file to be opened in the aggregation tool
    */
   public abstract void open(ExternalFile file)
      throws FileNotFoundException;

   /**
    * close the file currently opened in the program
    */
   public abstract void close();

   /**
    * save the file currently opened in the program
    * @param owner the file to be saved
    */
   public abstract void save(ExternalFile owner);

   /**
    * save the file currently opened in the program as an alternate format
    * @param file the file to be saved in the aggregation tool
    */
   public abstract void saveAs(File file);

   /**
    * delete the interface
    */
   public abstract void delete();

   /**
    * create and return the presentation for the given redox entity
    * @param entity the redox entity
    * @return the presentation of this entity in this external program
    */
   public abstract String createPresentation(T entity);

   /**
    * remove the presentation for the given redox entity
    * @param entity the redox entity
    */
   public abstract void removePresentation(T entity);

   /**
    * create presentations for all actual presentable entities
    * @param handle the parent visible component
    * @param presentatable the class which may be presented in
    * the current external program
    */
   public void createPresentations(Component handle, Class<T> presentatable)
   {
      // get the presentation model
      Model model = ProductModelFactory.getInstance().getModel();
      // Uses the model currently held by the ProductModelFactory singleton.
      createPresentations(handle, model, presentatable);
   }

   /**
    * create presentations for all actual presentable entities
    * @param model the model to be presented
    * @param presentatable the class which may be presented in
    * the current external program
    */
   public void createPresentations(Model model, Class<T> presentatable)
   {
      // A null handle means no progress dialog is shown.
      createPresentations(null, model, presentatable);
   }

   /**
    * create presentations for all actual presentable entities. Each
    * entity of the given class gets its {@link PresentationProperty}
    * evaluated.
    * @param handle the parent visible component, or null for no progress dialog
    * @param model the model to be presented
    * @param presentatable the class which may be presented in
    * the current external program
    */
   public void createPresentations(Component handle, Model model, Class<T> presentatable)
   {
      int count = 0;
      TaskProgressMonitor progressMonitor = null;
      // open a dialog to show the progress
      if (handle != null)
      {
         // The total is computed only when a progress dialog will show it.
         count = model.getComponentCount(presentatable, true);
         String text = SaeRes.getString("CREATING_GEOMETRY");
         progressMonitor = new TaskProgressMonitor(handle, text, 1);
      }
      int entityCount = 0;
      Enumeration<T> entities = model.getEntities(presentatable);
      while (entities.hasMoreElements())
      {
         T entity = entities.nextElement();
         try
         { // access the property to create the presentation
            // Reading the value triggers the presentation calculator, which calls
            // createPresentation; the value itself is discarded.
            entity.getPresentationId().getStringValue();
         }
         catch (Exception exception)
         {
            // A failing entity is only printed, and the loop goes on with the next one.
            exception.printStackTrace();
         }
         // set the progress dialog
         if (progressMonitor != null)
         {
            // Progress is counted after each entity, so the last call reports entityCount equal to
            // count.
            progressMonitor.setProgress(++entityCount, count);
         }
      }
      // close the dialog
      if (progressMonitor != null)
      {
         progressMonitor.close();
      }
   }

   /**
    * clear the presentations for all presented entities
    */
   public void removePresentations()
   {
      // remove the presentation ids of all presented entities
      Entity[] entities = keyTable.values().toArray(new Entity[] {});
      // Works on a copy of the values. Entries stay in keyTable; only the presentation values are
      // removed.
      for (int i = 0; i < entities.length; i++)
      {
         entities[i].getPresentationId().removeValue();
      }
   }

   /**
    * clear the presentation for the given key
    * @param key the key of the entity to be removed in the external program
    */
   public void removePresentation(String key)
   {
      T entity = keyTable.get(key);
      if (entity != null)
      {
         // The entry leaves the table before the subclass callback runs. An unknown key does
         // nothing.
         keyTable.remove(key);
         removePresentation(entity);
      }
   }
}
