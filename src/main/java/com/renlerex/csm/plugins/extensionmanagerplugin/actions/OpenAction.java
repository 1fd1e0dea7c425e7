/*
 * Lets the user pick an .sre file and open it as the plugin's current SRE. performAction builds a
 * SafOpenDialog whose filter hides files already in the plugin's opened set, starts it in the
 * last-used SRE folder, and reads the approved file through SreUtils. A newly opened file is
 * recorded in the opened set and made current on the plugin. It is then announced with an
 * SREIsOpened event that other actions, such as the save actions, react to. Read failures are
 * logged and reported through a shared error dialog.
 */
package com.renlerex.csm.plugins.extensionmanagerplugin.actions;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.renlerex.csm.plugins.extensionmanagerplugin.ExtensionManagerPlugin;
import com.renlerex.csm.plugins.extensionmanagerplugin.SRE;
import com.renlerex.csm.plugins.extensionmanagerplugin.SREPluginStateChangedEvent;
import com.renlerex.csm.plugins.extensionmanagerplugin.SreUtils;
import com.renlerex.csm.plugins.extensionmanagerplugin.views.AccountExtensionsView;
import com.renlerex.resource.Resource;
import com.renlerex.resource.ResourceFile;
import com.renlerex.sae.ui.Ui;
import com.renlerex.sae.util.FileTypeFilter;
import com.renlerex.saf.core.AbstractPluginAction;
import com.renlerex.saf.core.Application;
import com.renlerex.saf.core.PluginStateChangedEvent;
import com.renlerex.saf.core.ui.ResourceType;
import com.renlerex.saf.core.ui.SafOpenDialog;
import com.renlerex.util.extensions.ExtensionInterface;

import java.awt.Window;
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.IOException;
import java.util.ResourceBundle;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@ExtensionInterface
public final class OpenAction extends AbstractPluginAction<ExtensionManagerPlugin> {
	private static final long serialVersionUID = 1L;
	private static final Logger logger = LoggerFactory.getLogger(OpenAction.class);

	/**
	 * Accepts only files with the sre extension that are not already open, comparing File objects
	 * against the plugin's opened set, so SREs that are already open are left out of the chooser
	 * list.
	 */
	private final FileTypeFilter filter = new FileTypeFilter(new String[] { "sre" }) {
		@Override
		public boolean accept(File f) {
			return super.accept(f) && !getPlugin().getOpenedSres().contains(f);
		}
	};

	public OpenAction(ExtensionManagerPlugin plugin) {
		super(plugin, "OpenAction", 1);
		this.setEnabled(true);
	}

	@Override
	@SuppressWarnings("null")
	public void performAction(ActionEvent evt) {
		File lastSreFolder = getPlugin().getLastSreFolder();
		String dialogTitle = getPlugin().getString("AccountExtensions.ExtensionsDialog.Title");

		String resourceTypeName = ResourceType.SRE.name();
		SafOpenDialog dlg = new SafOpenDialog(Application.getApplication().getFrame(), dialogTitle, resourceTypeName, new FileTypeFilter[] { filter });
		SafOpenDialog.registerIcon(resourceTypeName, ".sre", ExtensionManagerPlugin.SRE_ICON);

		// A remembered folder that has since been deleted is ignored, and the dialog keeps its
		// default directory.
		if (lastSreFolder != null && lastSreFolder.exists()) {
			plugin.setLastSreFolder(lastSreFolder);
			dlg.setDefaultDirectory(lastSreFolder);
			dlg.getFileChooser().setCurrentDirectory(lastSreFolder);
		}

		Ui.centerInContainer(dlg, AccountExtensionsView.getInstance().getPanel());

		int returnVal = dlg.showOpenDialog();
		if (returnVal == JFileChooser.APPROVE_OPTION) {
			SRE temp = null;
			File file;
			Resource selectedResource = dlg.getSelectedResource();
			// Nothing happens unless the selection is a ResourceFile backed by an existing file
			// and the reader returns a non-null SRE.
			if (selectedResource != null) {
				try {
					if (selectedResource instanceof ResourceFile) {
						file = ((ResourceFile) selectedResource).getFile();
						if (file != null && file.exists()) {
							temp = SreUtils.readSreFromFile(file);
							if (temp != null) {
								// The filter hides open files, but this check still stops the same
								// file from being opened twice and shows an information message
								// instead.
								if (!getPlugin().getOpenedSres().contains(file)) {
									// The file goes into the opened set before the SRE is made
									// current and the event fires, so listeners see it already
									// counted as open.
									getPlugin().getOpenedSres().add(file);
									getPlugin().setSre(temp);
									temp.setFile(file);
									temp.updateLinks();
									// Cleared after setFile and updateLinks so the SRE is reported
									// unmodified once opening finishes.
									temp.setModified(false);

									SREPluginStateChangedEvent stateChangedEvent = new SREPluginStateChangedEvent(this, plugin, SREPluginStateChangedEvent.Type.SREIsOpened, temp);
									plugin.firePlugInStateChangedEvent(stateChangedEvent);
								} else {
									Window windowComponentFromEvent = getWindowComponentFromEvent(evt);
									String existsDialogTitle = getPlugin().getString("OpenAction.ExtensionExistsDialog.TITLE");
									JOptionPane.showMessageDialog(windowComponentFromEvent, getPlugin().getString("OpenAction.ExtensionExistsMessage", new Object[] { selectedResource.getName() }),
											existsDialogTitle, JOptionPane.INFORMATION_MESSAGE);
								}

								// The folder is remembered in both branches, so the next dialog
								// starts where this file lives.
								plugin.setLastSreFolder(file.getParentFile());
								// Logged only when the SRE carries an existing file, which the
								// newly opened branch sets.
								if(temp.getFile() != null && temp.getFile().exists())
								{
									logger.info("Opened SRE: {}", temp.getFile().getAbsolutePath());
								}
							}
						}
					}
				} catch (JsonParseException ex) {
					// Both Jackson exception types extend IOException, so they must be caught
					// before the IOException clause. All three end in the same error dialog.
					logger.error("Error in JSon Parsing.", ex);
					this.showReadError(ex);
				} catch (JsonMappingException ex) {
					logger.error("Error in JSon Mapping.", ex);
					this.showReadError(ex);
				} catch (IOException ex) {
					logger.error("Error in reading SRE file.", ex);
					this.showReadError(ex);
				}
			}
		}
	}

	/**
	 * Shows the error through SreUtils with the OpenSRE.Error and OpenSRE.PathNotFound texts from
	 * the plugin's resource bundle, whatever the exception type.
	 */
	private void showReadError(IOException ex) {
		ResourceBundle resources = ExtensionManagerPlugin.getInstance().getResources();
		SreUtils.showErrorMessage(ex, resources.getString("OpenSRE.Error"), resources.getString("OpenSRE.PathNotFound"));
	}

	@Override
	public void reactToPluginEvent(PluginStateChangedEvent event) {
		// nothing
	}
}
