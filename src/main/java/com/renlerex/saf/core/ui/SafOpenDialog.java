/*
 * Builds a modal dialog that lets the user pick resources from one of up to three tabs: a tree of
 * resource providers, a file chooser, and a table of recently opened resources. Each tab is a
 * ResourceProviderUI that is added both to the tabbed pane and to a parallel list, so the selected
 * tab index also finds the matching UI. Every tab reports approve and cancel through the shared
 * commandListener, which sets returnValue and hides the dialog. A static registry, keyed by
 * resource type and then by lower-cased extension, supplies the icons that all three tabs draw
 * next to resource names.
 */
package com.renlerex.saf.core.ui;

import com.renlerex.resource.Resource;
import com.renlerex.resource.ResourceFile;
import com.renlerex.resource.ResourceProvider;
import com.renlerex.sae.res.SaeRes;
import com.renlerex.sae.ui.IObjectTreeTableLeafNode;
import com.renlerex.sae.ui.IObjectTreeTableModel;
import com.renlerex.sae.ui.IObjectTreeTableNode;
import com.renlerex.sae.ui.Ui;
import com.renlerex.sae.util.FileTypeFilter;
import com.renlerex.sae.util.Utils;
import com.renlerex.saf.core.Application;
import com.renlerex.saf.core.ExtensionHandler;
import com.renlerex.saf.core.resource.RecentResource;
import com.renlerex.saf.core.resource.ResourceUtils;
import com.renlerex.saf.plugins.unitsettingplugin.UnitSettingPlugin;
import com.renlerex.util.extensions.ExtensionInterface;

import java.awt.Component;
import java.awt.Container;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.ResourceBundle;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JPanel;
import javax.swing.JRootPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTree;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.filechooser.FileView;
import javax.swing.plaf.FileChooserUI;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;
import javax.swing.tree.DefaultTreeCellRenderer;

/**
 * Dialog for opening resources from resource providers, files or recent files.
 */
@ExtensionInterface
public class SafOpenDialog extends JDialog
{
   private static final long serialVersionUID = 1L;

   /**
    * Result codes returned by showOpenDialog; returnValue starts at ERROR_OPTION and keeps it when
    * the dialog is hidden without an approve or cancel command.
    */
   public static final int CANCEL_OPTION = 1;
   public static final int APPROVE_OPTION = 0;
   public static final int ERROR_OPTION = -1;

   /** Registered icons. */
   private static final HashMap<String, HashMap<String, Icon>> iconRegistry =
         new HashMap<>();

   private final JTabbedPane tabbedPane = new JTabbedPane();
   /**
    * Kept in the same order as the tabs in tabbedPane; getSelectedUI depends on the tab index and
    * the list index matching.
    */
   private final ArrayList<ResourceProviderUI> resourceProviderUIs = new ArrayList<>();
   private final Component parentComponent;
   private final boolean showRecentFiles;
   private final String type;
   /**
    * Never null; it is an empty list when recent files are not shown, so the later isEmpty checks
    * can skip the recent tab and the recent-directory lookup.
    */
   private final List<RecentResource> recentResources;
   /**
    * Written by commandListener and read by showOpenDialog after the modal setVisible(true) call
    * returns.
    */
   private int returnValue = ERROR_OPTION;

   /**
    * Registers an icon for resources.
    *
    * @param ext File extension (".xml").
    * @param icon The icon.
    */
   public static void registerIcon(String ext, Icon icon)
   {
      // The empty type acts as the default map, which getResourceIcon uses for any type that has
      // no map of its own.
      registerIcon("", ext, icon);
   }

   /**
    * Registers an icon for resources.
    *
    * @param type Resource type.
    * @param ext File extension (".xml").
    * @param icon The icon.
    */
   public static void registerIcon(String type, String ext, Icon icon)
   {
      // Null arguments are silently ignored, so a null icon never reaches the registry.
      if(type != null && ext != null && icon != null) {
         HashMap<String, Icon> theMap = iconRegistry.get(type);
         if(theMap == null) {
            theMap = new HashMap<>();
            iconRegistry.put(type, theMap);
         }
         // Extensions are stored lower-cased, so ".XML" and ".xml" register under the same key and
         // a later call replaces the earlier icon.
         theMap.put(ext.toLowerCase(), icon);
      }
   }

   /**
    * Returns the resource icon.
    *
    * @param type Resource type.
    * @param name Resource name.
    * @return The icon or null, if not found.
    */
   public static Icon getResourceIcon(String type, String name)
   {
      if(name != null) {
         // The extension runs from the last dot, so "model.tar.gz" gives ".gz", and a name without
         // a dot such as "README" returns null.
         final int extPos = name.lastIndexOf('.');
         if(extPos != -1) {
            final String ext = name.substring(extPos);
            HashMap<String, Icon> theMap = iconRegistry.get(type);
            // Falls back to the default ("") map only when the type has no map at all; if the type
            // has a map that lacks the extension, the result is null and the default map is not
            // consulted. A null type also falls back, because HashMap.get(null) finds no entry
            // here.
            if(theMap == null) {
               theMap = iconRegistry.get("");
            }
            if(theMap != null && ext != null) {
               return theMap.get(ext.toLowerCase());
            }
         }
      }
      return null;
   }

   private static Window windowOf(Component component)
   {
      // Resolves the dialog owner: null stays null, a Window is used as is, and any other
      // component yields its enclosing window.
      if(component == null) {
         return null;
      }
      if(component instanceof Window) {
         return (Window)component;
      }
      return SwingUtilities.getWindowAncestor(component);
   }

   /**
    * Constructs open dialog.
    *
    * @param parentComponent The parent component.
    * @param dialogTitle The dialog title.
    * @param type The resource type.
    * @param filters File filters.
    */
   public SafOpenDialog(
      Component parentComponent,
      String dialogTitle,
      String type,
      final FileTypeFilter... filters)
   {
      // Convenience form: both the file chooser and the recent-files tab are on, and the providers
      // come from the global ExtensionHandler.
      this(windowOf(parentComponent),
         dialogTitle,
         true,
         true,
         type,
         ExtensionHandler.getInstance().getResourceProviders(),
         filters);
   }

   /**
    * Constructs open dialog.
    *
    * @param parentComponent The parent component.
    * @param dialogTitle The dialog title.
    * @param hasFileChooser Show file chooser.
    * @param showRecentFiles Show recent files.
    * @param type The resource type.
    * @param providers The resource providers.
    * @param filters File filters.
    */
   public SafOpenDialog(
      Component parentComponent,
      String dialogTitle,
      boolean hasFileChooser,
      boolean showRecentFiles,
      String type,
      List<ResourceProvider> providers,
      final FileTypeFilter... filters)
   {
      // APPLICATION_MODAL makes setVisible(true) block until the dialog is hidden, which is how
      // showOpenDialog can return the result right after showing it.
      super(windowOf(parentComponent), dialogTitle, ModalityType.APPLICATION_MODAL);

      this.parentComponent = parentComponent;
      this.showRecentFiles = showRecentFiles;
      this.type = type;
      // Recent resources are loaded before any tab is built, because the file tab takes its
      // starting directory from them and the recent tab is created only if the list is non-empty.
      if(showRecentFiles) {
         this.recentResources = RecentResource.getRecentResources(type);
         Collections.sort(recentResources, RecentResource.TIME_COMPARATOR);
      }
      else {
         this.recentResources = new ArrayList<>();
      }

      // Uses file-chooser window decorations only when both the global setting and the current
      // look and feel allow it.
      if(JDialog.isDefaultLookAndFeelDecorated()) {
         if(UIManager.getLookAndFeel().getSupportsWindowDecorations()) {
            getRootPane().setWindowDecorationStyle(JRootPane.FILE_CHOOSER_DIALOG);
         }
      }

      // Create new list with providers that has resources matching given type
      final ArrayList<ResourceProvider> treeProviders = new ArrayList<>();
      if(providers != null) {
         for(ResourceProvider provider : providers) {
            // Each provider is included if at least one of its resources has exactly the requested
            // type; the break stops scanning after the first match, so a provider is added at most
            // once.
            final List<Resource> resources = (List<Resource>)(List)provider.getResources();
            for(Resource resource : resources) {
               if(resource.getType().equals(type)) {
                  treeProviders.add(provider);
                  break;
               }
            }
         }
      }

      // The provider tree tab is added first, so when it exists it is tab 0 and the selected tab
      // at start.
      if(!treeProviders.isEmpty()) {
         addResourceProviderUI(new ProviderTreeUI(treeProviders, type));
      }

      // Create a file chooser tab
      if(hasFileChooser) {
         final FileChooserTabUI fileTab =
            new FileChooserTabUI(type, filters, recentResources);
         addResourceProviderUI(fileTab);
         // If the first recent entry after sorting with TIME_COMPARATOR is a file, the file tab is
         // preselected instead of the provider tree.
         if(!recentResources.isEmpty() && recentResources.get(0).getResource() instanceof ResourceFile) {
            tabbedPane.setSelectedComponent(fileTab.getUI());
         }

         // Make the file chooser's default button the dialog's default button
         final JFileChooser chooser = fileTab.chooser;
         final FileChooserUI chooserUI = chooser.getUI();
         try {
            // The chooser UI's getDefaultButton method is looked up by reflection so that pressing
            // Enter anywhere in the dialog triggers the chooser's approve button; a UI without
            // that method throws, and the button is then simply left unset.
            final Object defaultButton =
               chooserUI.getClass().getMethod("getDefaultButton", JFileChooser.class).invoke(chooserUI, chooser);
            if(defaultButton instanceof JButton) {

               getRootPane().setDefaultButton((JButton)defaultButton);
            }
         }
         catch(Exception ignored) {
         }
      }

      // Create a recent files tab
      if(!recentResources.isEmpty()) {
         // The recent tab is added last, so tab order is provider tree, files, recent, with any
         // tab missing when its condition fails.
         addResourceProviderUI(new RecentFilesUI(type, recentResources, filters));
      }

      // Copies the default panel background so the tabbed pane matches ordinary panels.
      tabbedPane.setBackground(new JPanel().getBackground());
      tabbedPane.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
      setContentPane(tabbedPane);

      // Sizes the dialog after every tab has been added so the largest tab fits.
      pack();
   }

   /**
    * Returns the return value.
    *
    * @return One of the values CANCEL_OPTION, APPROVE_OPTION, ERROR_OPTION.
    */
   public int getReturnValue()
   {
      return returnValue;
   }

   /**
    * Shows the open dialog.
    *
    * @return the return value.
    */
   public int showOpenDialog()
   {
      // Blocks until commandListener hides the dialog, then returns the value it stored.
      setVisible(true);
      return returnValue;
   }

   /** {@inheritDoc} */
   @Override
   public void setVisible(boolean b)
   {
      // Centering happens on every show and only when the parent is a Container; otherwise the
      // default position is kept.
      if(b && parentComponent instanceof Container) {
         Ui.centerInContainer(this, (Container)parentComponent);
      }
      super.setVisible(b);
   }

   /**
    * The listener must be attached here as well as the tab added, or the tab's open and cancel
    * buttons would never close the dialog.
    */
   public void addResourceProviderUI(ResourceProviderUI ui)
   {
      resourceProviderUIs.add(ui);
      ui.addActionListener(commandListener);
      tabbedPane.add(ui.getName(), ui.getUI());
   }

   /**
    * Enables or disables multi-selection.
    *
    * @param multi If true enables multi-selection mode.
    */
   public void setMultiSelectionEnabled(boolean multi)
   {
      // Applies only to tabs already added, so it must be called after construction and after any
      // extra addResourceProviderUI calls.
      for(ResourceProviderUI ui : resourceProviderUIs) {
         ui.setMultiSelectionEnabled(multi);
      }
   }

   private ResourceProviderUI getSelectedUI()
   {
      final int index = tabbedPane.getSelectedIndex();
      // Relies on the tab index and list index matching; with tabs added only through
      // addResourceProviderUI they stay aligned.
      return resourceProviderUIs.get(index);
   }

   /**
    * Returns selected resources.
    *
    * @return The selected resources.
    */
   public List<Resource> getSelectedResources()
   {
      final List<Resource> selected =
         getSelectedUI().getSelectedResources();
      // Each call records the selection as recent again, and commandListener already calls this on
      // approve, so a caller who reads the selection afterwards records it a second time.
      if(showRecentFiles) {
         RecentResource.addRecentResources(type, 0, selected);
      }
      return selected;
   }

   /**
    * Returns selected resource.
    *
    * @return The selected resource or null, if none selected.
    */
   public Resource getSelectedResource()
   {
      final List<Resource> selected =
         getSelectedUI().getSelectedResources();
      if(showRecentFiles) {
         RecentResource.addRecentResources(type, 0, selected);
      }
      // Returns only the first of several selected resources; an empty or null list gives null.
      return selected != null && !selected.isEmpty() ? selected.get(0) : null;
   }

   private FileChooserTabUI getFileChooserUI()
   {
      // Returns the first file tab found, or null when the dialog was built without a file
      // chooser, which turns the directory methods below into no-ops.
      for(ResourceProviderUI ui : resourceProviderUIs) {
         if(ui instanceof FileChooserTabUI) {
            return (FileChooserTabUI)ui;
         }
      }
      return null;
   }

   /**
    * Returns the file chooser.
    *
    * @return The file chooser, if exists, or null.
    */
   public JFileChooser getFileChooser()
   {
      final FileChooserTabUI ui = getFileChooserUI();
      return ui != null ? ui.chooser : null;
   }

   /**
    * Sets the current directory.
    *
    * @param dir The current directory.
    */
   public void setCurrentDirectory(File dir)
   {
      final FileChooserTabUI ui = getFileChooserUI();
      // Directories that do not exist are ignored, leaving the chooser where it was.
      if(ui != null && dir != null && dir.exists()) {
         // A relative directory is turned into an absolute one on Mac only.
         if(Utils.isMac && !dir.isAbsolute()) {
            // Use an absolute path on Mac
            dir = new File(dir.getAbsolutePath());
         }
         ui.chooser.setCurrentDirectory(dir);
      }
   }

   /**
    * Returns the current directory.
    *
    * @return The current or null, if no file chooser exists.
    */
   public File getCurrentDirectory()
   {
      final FileChooserTabUI ui = getFileChooserUI();
      if(ui != null) {
         return ui.chooser.getCurrentDirectory();
      }
      return null;
   }

   /**
    * Sets the default directory. Unlike the setCurrentDirectory this
    * may be overridden by the recent files directory, if exists.
    *
    * @param dir The default directory.
    */
   public void setDefaultDirectory(File dir)
   {
      final FileChooserTabUI ui = getFileChooserUI();
      // A directory taken from recent files has priority, so this only applies when no recent file
      // gave a parent directory.
      if(ui != null && !ui.hasRecentDirectory) {
         setCurrentDirectory(dir);
      }
   }

   /**
    * Shared by all tabs; the command strings match the ones JFileChooser fires ("ApproveSelection"
    * and "CancelSelection"), so chooser events and the custom open and cancel buttons are handled
    * alike.
    */
   private final ActionListener commandListener = new ActionListener()
   {
      @Override
      public void actionPerformed(ActionEvent e)
      {
         if(ResourceProviderUI.APPROVE_SELECTION.equals(e.getActionCommand())) {
            final List<Resource> selected = getSelectedResources();
            // An approve that resolves to no resources, such as a typed file name that does not
            // exist, leaves the dialog open and returnValue unchanged.
            if(!selected.isEmpty()) {
               returnValue = APPROVE_OPTION;
               setVisible(false);
            }
         }
         else if(ResourceProviderUI.CANCEL_SELECTION.equals(e.getActionCommand())) {
            // Cancel always closes the dialog, whatever is selected.
            returnValue = CANCEL_OPTION;
            setVisible(false);
         }
      }
   };

   /**
    * Wraps a JFileChooser as a tab; the chooser itself is the tab component and fires the approve
    * and cancel commands directly.
    */
   private final static class FileChooserTabUI implements ResourceProviderUI
   {
      private final JFileChooser chooser = new JFileChooser();
      private final String type;
      /**
       * Set once the constructor has moved the chooser to the folder of a recent file, so
       * setDefaultDirectory no longer overrides it.
       */
      private boolean hasRecentDirectory = false;

      private FileChooserTabUI(String type, final FileTypeFilter[] filters, List<RecentResource> recentResources)
      {
         this.type = type;

         chooser.setOpaque(true);
         // Hides the "All files" filter, so only the given filters can be chosen.
         chooser.setAcceptAllFileFilterUsed(false);
         if(filters != null && filters.length > 0) {
            for(FileTypeFilter filter : filters) {
               chooser.addChoosableFileFilter(filter);
            }
            // The first filter becomes the active one; with no filters the chooser keeps its own
            // default filter.
            chooser.setFileFilter(filters[0]);
         }

         // Non-file resources are skipped; the first file entry that has a parent directory sets
         // the starting folder and ends the loop.
         for(RecentResource recentResource : recentResources) {
            final Resource resource = recentResource.getResource();
            if(!(resource instanceof ResourceFile)) {
               continue;
            }
            final File file = ((ResourceFile)resource).getFile();
            final File dir = file.getParentFile();
            if(dir != null) {
               chooser.setCurrentDirectory(dir);
               hasRecentDirectory = true;
               break;
            }
         }

         // Makes the chooser show registry icons for known extensions.
         chooser.setFileView(new FileIconView());
      }

      /** {@inheritDoc} */
      @Override
      public String getName()
      {
         // The tab title comes from the application resource bundle.
         return Application.getResources().getString("SafOpenDialog.Files");
      }

      /** {@inheritDoc} */
      @Override
      public Component getUI()
      {
         return chooser;
      }

      /** {@inheritDoc} */
      @Override
      public void setMultiSelectionEnabled(boolean multi)
      {
         chooser.setMultiSelectionEnabled(multi);
      }

      /** {@inheritDoc} */
      @Override
      public void addActionListener(ActionListener listener)
      {
         chooser.addActionListener(listener);
      }

      /** {@inheritDoc} */
      @Override
      public List<Resource> getSelectedResources()
      {
         final ArrayList<Resource> result = new ArrayList<>();
         // Reads the multi-file or single-file selection according to the chooser's current mode.
         if(chooser.isMultiSelectionEnabled()) {
            final File[] files = chooser.getSelectedFiles();
            if(files != null) {
               addFiles(result, files);
            }
         }
         else {
            final File file = chooser.getSelectedFile();
            if(file != null) {
               addFiles(result, file);
            }
         }
         return result;
      }

      /**
       * Files that do not exist are dropped, so the result can be shorter than the chooser
       * selection or empty; each kept file is wrapped as a ResourceFile with this tab's type.
       */
      private void addFiles(ArrayList<Resource> selected, File... files)
      {
         for(File file : files) {
            if(file != null && file.exists()) {
               final ResourceFile resourceFile = new ResourceFile(file, type);
               selected.add(resourceFile);
            }
         }
      }

      private final class FileIconView extends FileView
      {
         /** {@inheritDoc} */
         @Override
         public Icon getIcon(File file)
         {
            Icon icon = null;
            // Directories always keep the look and feel icon; files use the registry icon for this
            // tab's type when one exists.
            if(file != null && !file.isDirectory()) {
               icon = getResourceIcon(type, file.getName());
            }
            if(icon == null) {
               // Falling back to the base FileView lets the chooser use its default icon when this
               // returns null.
               icon = super.getIcon(file);
            }
            return icon;
         }
      }
   }

   /**
    * Shows recent resources in a read-only table with open and cancel buttons that fire the shared
    * approve and cancel commands.
    */
   private final static class RecentFilesUI implements ResourceProviderUI
   {
      /**
       * Date format taken from the unit settings plugin, used for the "date opened" column.
       */
      private final DateFormat dateFormat = UnitSettingPlugin.getInstance().getDateFormat();
      private final SafTable table;
      private final JButton cancelButton = new JButton(SaeRes.getString("CANCEL"));
      private final JButton openButton = new JButton(SaeRes.getString("OPEN"));
      private final Component panel;
      private final String type;

      private RecentFilesUI(
         String type,
         List<RecentResource> recentResources,
         final FileTypeFilter... filters)
      {
         this.type = type;
         final ResourceBundle resources = Application.getResources();
         final String name = resources.getString("SafOpenDialog.Name");
         final String location = resources.getString("SafOpenDialog.Location");
         final String date = resources.getString("SafOpenDialog.DateOpened");
         // The model is created with one row per recent resource; rows for entries that no filter
         // accepts stay empty at the end.
         final DefaultTableModel tableModel = new DefaultTableModel(new Object[]{name, location, date}, recentResources.size());
         table = new SafTable(tableModel);

         int rowIndex = 0;
         for(RecentResource recentResource : recentResources) {
            final Resource resource = recentResource.getResource();
            final String fileName = resource.getName();
            // A resource is listed only if at least one filter accepts its name; the break keeps
            // it to one row, and with no filters no row is filled. Example: three recent entries
            // where only the second matches fill row 0 and leave rows 1 and 2 empty.
            for(FileTypeFilter filter : filters) {
               if(filter.acceptName(fileName)) {
                  final String fileLocation = ResourceUtils.getPrettyLocation(resource);
                  final String fileDate = dateFormat.format(recentResource.getDate());
                  table.setValueAt(resource, rowIndex, 0);
                  table.setValueAt(fileLocation, rowIndex, 1);
                  table.setValueAt(fileDate, rowIndex, 2);
                  rowIndex++;
                  break;
               }
            }
         }

         table.setEditable(false);
         // Column 0 holds the Resource object itself, so this renderer is needed to show its name
         // and icon instead of its toString value.
         table.getColumnModel().getColumn(0).setCellRenderer(new ResourceRenderer());
         table.setRowSelectionAllowed(true);
         table.setColumnSelectionAllowed(false);
         // Limits the date column width so the name and location columns get most of the space.
         table.getColumnModel().getColumn(2).setMaxWidth(150);
         table.getColumnModel().getColumn(2).setPreferredWidth(130);
         table.addMouseListener(new MouseAdapter()
         {
            @Override
            public void mouseClicked(MouseEvent e)
            {
               // A left double-click on a selected row acts like pressing Open, which sends the
               // approve command to the dialog.
               if(SwingUtilities.isLeftMouseButton(e) && e.getClickCount() == 2 && getSelectedResources().size() > 0) {
                  openButton.doClick();
               }
            }
         });

         // Enter is bound while the table or its children have focus, and also triggers Open only
         // when a row is selected.
         table.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "Enter");
         table.getActionMap().put("Enter", new AbstractAction()
         {
            private static final long serialVersionUID = 1L;
            @Override
            public void actionPerformed(ActionEvent ev) 
            {
               if(getSelectedResources().size() > 0) {
                  openButton.doClick();
               }
            }
         });
         
         // These commands are the ones commandListener checks for.
         cancelButton.setActionCommand(CANCEL_SELECTION);
         openButton.setActionCommand(APPROVE_SELECTION);

         final JPanel panel = new JPanel(new GridBagLayout());
         // The table spans both columns and takes all spare space; the open button's horizontal
         // weight pushes it right, next to the cancel button.
         panel.add(Ui.createScrollPane(table),
            new GridBagConstraints(0, 0, 2, 1, 1, 1, GridBagConstraints.NORTHWEST,
               GridBagConstraints.BOTH, new Insets(10, 10, 0, 10), 0, 0));
         panel.add(openButton,
            new GridBagConstraints(0, 1, 1, 1, 1, 0, GridBagConstraints.SOUTHEAST,
               GridBagConstraints.NONE, new Insets(10, 10, 10, 0), 0, 0));
         panel.add(cancelButton,
            new GridBagConstraints(1, 1, 1, 1, 0, 0, GridBagConstraints.SOUTHEAST,
               GridBagConstraints.NONE, new Insets(10, 5, 10, 10), 0, 0));

         this.panel = panel;
      }

      /** {@inheritDoc} */
      @Override
      public String getName()
      {
         return Application.getResources().getString("SafOpenDialog.Recent");
      }

      /** {@inheritDoc} */
      @Override
      public Component getUI()
      {
         return panel;
      }

      /** {@inheritDoc} */
      @Override
      public void setMultiSelectionEnabled(boolean multi)
      {
         // Switches between one row and any number of row ranges.
         if(multi) {
            table.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
         }
         else {
            table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
         }
      }

      /** {@inheritDoc} */
      @Override
      public void addActionListener(ActionListener listener)
      {
         // Both buttons report to the same listener, which tells them apart by action command.
         cancelButton.addActionListener(listener);
         openButton.addActionListener(listener);
      }

      /** {@inheritDoc} */
      @Override
      public List<Resource> getSelectedResources()
      {
         final ArrayList<Resource> selected = new ArrayList<>();
         for(int row : table.getSelectedRows()) {
            final Object value = table.getValueAt(row, 0);
            // Empty rows hold no Resource and are skipped, so selecting one of them yields
            // nothing.
            if(value instanceof Resource) {
               selected.add((Resource)value);
            }
         }
         return selected;
      }

      /**
       * Draws the resource name with its registered icon; other values are shown as is with no
       * icon, so an icon from a previous cell is not reused.
       */
      private final class ResourceRenderer extends DefaultTableCellRenderer
      {
         private static final long serialVersionUID = 1L;

         /** {@inheritDoc} */
         @Override
         public Component getTableCellRendererComponent(
            JTable table,
            Object value,
            boolean isSelected,
            boolean hasFocus,
            int row,
            int column)
         {
            if(value instanceof Resource) {
               final Resource resource = (Resource)value;
               value = resource.getName();
               // The icon lookup uses the tab's resource type with the default-type fallback
               // described in getResourceIcon.
               setIcon(getResourceIcon(type, resource.getName()));
            }
            else {
               setIcon(null);
            }
            return super.getTableCellRendererComponent(table, value, isSelected,
               hasFocus, row, column);
         }
      }
   }

   /**
    * Shows the providers as a tree table: a hidden root whose children are providers, each
    * provider's children being its resources of the requested type.
    */
   private final static class ProviderTreeUI implements ResourceProviderUI
   {
      /**
       * The tree table is the table the open and cancel buttons act on, and also supplies the
       * selected rows.
       */
      private final SafTreeTable treeTable = new SafTreeTable();
      private final JButton cancelButton = new JButton(SaeRes.getString("CANCEL"));
      private final JButton openButton = new JButton(SaeRes.getString("OPEN"));
      private final Component panel;
      private final List<ResourceProvider> providers;
      private final String type;

      private ProviderTreeUI(List<ResourceProvider> providers, String type)
      {
         this.providers = providers;
         this.type = type;

         // Uses the interface constants so commandListener handles these buttons like the
         // chooser's.
         cancelButton.setActionCommand(ResourceProviderUI.CANCEL_SELECTION);
         openButton.setActionCommand(ResourceProviderUI.APPROVE_SELECTION);

         treeTable.setRowSelectionAllowed(true);
         // Removing the header leaves only the tree column visible with no column title.
         treeTable.setTableHeader(null);
         treeTable.setColumnSelectionAllowed(false);
         final RootProviderNode node = new RootProviderNode();
         // The root node creates ProviderNode children, which in turn create leaf nodes for
         // resources.
         treeTable.setTreeTableModel(new IObjectTreeTableModel(node));

         treeTable.setTreeCellRenderer(new DefaultTreeCellRenderer()
         {
            private static final long serialVersionUID = 1L;

            /** {@inheritDoc} */
            @Override
            public Component getTreeCellRendererComponent(
               JTree tree, Object value, boolean sel, boolean expanded, boolean leaf, int row, boolean hasFocus)
            {
               super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, hasFocus);
               // Only resource leaves get a registry icon; provider nodes and resources with no
               // registered icon keep the icon set by the default renderer.
               if(value instanceof IObjectTreeTableLeafNode) {
                  final Object obj = ((IObjectTreeTableLeafNode)value).getUserObject();
                  if(obj instanceof Resource) {
                     final Resource resource = (Resource)obj;
                     final Icon icon = getResourceIcon(ProviderTreeUI.this.type,resource.getName());
                     if(icon != null) {
                        setIcon(icon);
                     }
                  }
               }
               return this;
            }
         });

         // The panel is built after the tree table is configured, so the scroll pane wraps the
         // finished table.
         panel = createPanel();
         treeTable.addMouseListener(new MouseAdapter()
         {
            @Override
            public void mouseClicked(MouseEvent e)
            {
               if(SwingUtilities.isLeftMouseButton(e) && e.getClickCount() == 2 && getSelectedResources().size() > 0) {
                  openButton.doClick();
               }
            }
         });

         // Everything is expanded when countLeafs(true) reports fewer than 20 leaves; larger trees
         // open collapsed.
         if(node.countLeafs(true) < 20) {
            treeTable.expandAll();
         }

         // As in the recent tab, Enter triggers Open only when a selected row maps to a resource.
         treeTable.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "Enter");
         treeTable.getActionMap().put("Enter", new AbstractAction()
         {
            private static final long serialVersionUID = 1L;
            @Override
            public void actionPerformed(ActionEvent ev) 
            {
               if(getSelectedResources().size() > 0) {
                  openButton.doClick();
               }
            }
         });         
      }

      private JPanel createPanel()
      {
         final JPanel _panel = new JPanel(new GridBagLayout());
         // Same layout as the recent tab: the tree table fills the top row, buttons sit at the
         // lower right.
         _panel.add(Ui.createScrollPane(treeTable),
            new GridBagConstraints(0, 0, 2, 1, 1, 1, GridBagConstraints.NORTHWEST,
               GridBagConstraints.BOTH, new Insets(10, 10, 0, 10), 0, 0));
         _panel.add(openButton,
            new GridBagConstraints(0, 1, 1, 1, 1, 0, GridBagConstraints.SOUTHEAST,
               GridBagConstraints.NONE, new Insets(10, 10, 10, 0), 0, 0));
         _panel.add(cancelButton,
            new GridBagConstraints(1, 1, 1, 1, 0, 0, GridBagConstraints.SOUTHEAST,
               GridBagConstraints.NONE, new Insets(10, 5, 10, 10), 0, 0));
         return _panel;
      }

      /** {@inheritDoc} */
      @Override
      public String getName()
      {
         return Application.getResources().getString("SafOpenDialog.Resources");
      }

      /** {@inheritDoc} */
      @Override
      public Component getUI()
      {
         return panel;
      }

      /** {@inheritDoc} */
      @Override
      public void setMultiSelectionEnabled(boolean multi)
      {
         // The selection mode decides whether several resources can be returned at once.
         if(multi) {
            treeTable.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
         }
         else {
            treeTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
         }
      }

      /** {@inheritDoc} */
      @Override
      public void addActionListener(ActionListener listener)
      {
         cancelButton.addActionListener(listener);
         openButton.addActionListener(listener);
      }

      /** {@inheritDoc} */
      @Override
      public List<Resource> getSelectedResources()
      {
         final int[] rows = treeTable.getSelectedRows();
         if(rows.length > 0) {
            final List<Resource> selected = new ArrayList<>();
            for(final int row : rows) {
               // Column 0 of each row holds the tree node, whose user object is either a provider
               // or a resource.
               final IObjectTreeTableNode node = (IObjectTreeTableNode)treeTable.getValueAt(row, 0);
               // Provider rows are skipped, so selecting only providers gives an empty list and
               // approve keeps the dialog open.
               if(node.getUserObject() instanceof Resource) {
                  selected.add((Resource)node.getUserObject());
               }
            }
            return selected;
         }
         // With no row selected, an immutable empty list is returned.
         return Collections.emptyList();
      }

      /**
       * Root node with no user object; its children are the providers passed to this tab.
       */
      private final class RootProviderNode extends IObjectTreeTableNode
      {
         private RootProviderNode()
         {
            super(null);
         }

         /** {@inheritDoc} */
         @Override
         protected IObjectTreeTableNode create(Object object)
         {
            // Every child object of the root is a provider and is cast as such.
            return new ProviderNode((ResourceProvider)object);
         }

         /** {@inheritDoc} */
         @Override
         protected Collection getChildren()
         {
            return providers;
         }
      }

      /**
       * Node for one provider; its resources become leaf nodes.
       */
      private final class ProviderNode extends IObjectTreeTableNode
      {
         private ProviderNode(ResourceProvider provider)
         {
            super(provider);
         }

         /** {@inheritDoc} */
         @Override
         protected IObjectTreeTableNode create(Object object)
         {
            return new IObjectTreeTableLeafNode(object);
         }

         /** {@inheritDoc} */
         @Override
         protected Collection getChildren()
         {
            final ResourceProvider provider = (ResourceProvider)getUserObject();
            // Asks the provider for resources of this tab's type only, matching the type check
            // used when the providers were chosen.
            return provider.getResources(type);
         }
      }
   }

   /**
    * The resource provider UI interface.
    */
   public interface ResourceProviderUI
   {
      /**
       * These values equal JFileChooser's approve and cancel command strings, which lets the file
       * tab forward chooser events unchanged.
       */
      String CANCEL_SELECTION = "CancelSelection";
      String APPROVE_SELECTION = "ApproveSelection";

      /**
       * Returns the name of the tab.
       *
       * @return The name.
       */
      String getName();

      /**
       * Returns the selected resources;
       *
       * @return The selected resources.
       */
      List<Resource> getSelectedResources();

      /**
       * Returns the UI part.
       *
       * @return The UI component.
       */
      Component getUI();

      /**
       * Enables or disables multi selection.
       *
       * @param multi true to enables multi selection.
       */
      void setMultiSelectionEnabled(boolean multi);

      /**
       * Adds action listener.
       *
       * @param listener The action listener.
       */
      void addActionListener(ActionListener listener);
   }
}
