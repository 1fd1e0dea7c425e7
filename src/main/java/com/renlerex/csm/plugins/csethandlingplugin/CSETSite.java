/*
 * Models a folder of constraint sets shown in the sites tree: either the single fixed site, built
 * lazily from a resource string, or a site mapped to a folder the user chose. The list of sets is
 * built the first time getConstraintSets is called. It loads the folder through the plugin's load
 * action, adds open models whose file lies directly in the folder, and, on the fixed site, merges
 * the savable constraint models of the current product model. update rebuilds the list from open
 * models and unopened files, and close saves and closes the models of a user site. Every path
 * reads through CSETHandlingPlugin.getInstance, so that plugin must exist first.
 */
package com.renlerex.csm.plugins.csethandlingplugin;

import com.renlerex.csm.plugins.csethandlingplugin.views.CSETSitesView;
import com.renlerex.sae.greenox.ConstraintModel;
import com.renlerex.sae.renlerex.construction.SModel;
import com.renlerex.sae.ui.IObjectTreeTableNode;
import com.renlerex.sae.util.FileTypeFilter;
import com.renlerex.sae.util.Utils;
import com.renlerex.saf.plugins.checkingplugin.CheckingPlugin;
import com.renlerex.saf.plugins.checkingplugin.ui.CheckingViewPanel;
import com.renlerex.saf.plugins.modelhandling.ProductModelHandlingPlugin;
import com.renlerex.util.extensions.ExtensionInterface;

import java.io.File;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import javax.swing.SwingUtilities;

/**
 * A CSETSite represents a folder of constraint sets that the program displays to the user. There is one
 * fixed site holding the constraint sets of the current model; a constraint set added to that site is also
 * added to the current model. Besides this the user can map local folders to sites.
 */
@ExtensionInterface
public class CSETSite
{
    private final File folder;
    /**
     * Null until getConstraintSets first runs; addCset uses it directly, so it must have been
     * created before then.
     */
    private Vector<ConstraintModel> constraintSets;
    /**
     * True only for the fixed site, which is built through the private constructor.
     */
    private final boolean smcSite;
    /**
     * Created on the first call to getFixedSite and shared from then on.
     */
    private static CSETSite fixedSite = null;

    public boolean isSMCSite()
    {
        return smcSite;
    }

    private CSETSite(String folder)
    {
        this.folder = new File(folder);
        smcSite = true;
    }

    public static CSETSite getFixedSite()
    {
        if (fixedSite == null)
        {
            // The folder is built from a resource string, which toString shows by its name only.
            fixedSite = new CSETSite(CSETHandlingPlugin.getInstance().getString("CSETFixedSite.FolderName"));
        }

        return fixedSite;
    }

    public CSETSite(File folder)
    {
        this.folder = folder;
        smcSite = false;
    }

    /**
     * Has effect only on the fixed site: it drops deleted sets, then adds every savable constraint
     * model of the current product model, and addCset skips the ones already listed.
     */
    public void updateFromCurrentModel()
    {
        if (!isSMCSite())
        {
            return;
        }

        // The list may not be loaded yet; removal of deleted sets is then skipped.
        if (constraintSets != null)
        {
            Iterator<ConstraintModel> iter = constraintSets.iterator();
            while (iter.hasNext())
            {
                if (iter.next().isDeleted())
                {
                    iter.remove();
                }
            }
        }

        // The stand-alone Ruleset Manager has no checker model plugin and so no model rulesets.
        ProductModelHandlingPlugin modelPlugin = ProductModelHandlingPlugin.getInstance();
        SModel smodel = modelPlugin == null ? null : modelPlugin.getCurrentModel();
        if (smodel != null)
        {
            Enumeration<ConstraintModel> en = smodel
                .getEntities(ConstraintModel.class, Utils.ACCEPT_ALL_FILTER, false);
            while (en.hasMoreElements())
            {
                ConstraintModel model = en.nextElement();
                // Only savable constraint models are added.
                if (model.isSavable())
                {
                    addCset(model);
                }
            }
        }
    }

    public Vector<ConstraintModel> getConstraintSets()
    {
        if (constraintSets == null)
        {
            constraintSets = new Vector<>();
            CSETHandlingPlugin plugin = CSETHandlingPlugin.getInstance();

            // The load action fills constraintSets directly and is given this site.
            plugin.getLoadCSETsAction().loadCSETs(folder, constraintSets, this);

            for (ConstraintModel rset : (List<ConstraintModel>) (List) plugin.getModels())
            {
                File file = plugin.getFile(rset);
                // Only files directly in the folder qualify; for folder /a, the file /a/b/x.set
                // has parent /a/b and is skipped. File.equals compares abstract paths, not
                // canonical ones.
                if (file != null && folder.equals(file.getParentFile()))
                {
                    addCset(rset);
                }
            }

            // Merges the current product model on the fixed site and does nothing on other sites.
            updateFromCurrentModel();
        }
        return constraintSets;
    }

    public void update()
    {
        // Makes sure the list exists before it is changed below.
        getConstraintSets();
        // Find and remove deleted CSET models
        {
            Iterator<ConstraintModel> iter = constraintSets.iterator();
            while (iter.hasNext())
            {
                if (iter.next().isDeleted())
                {
                    iter.remove();
                }
            }
        }

        CSETHandlingPlugin plugin = CSETHandlingPlugin.getInstance();
        // The list is rebuilt from scratch: first from the models that are already open in this
        // folder, then from the folder's files that have no model yet.
        constraintSets.clear();
        // Files of models added here are recorded, so the loop below does not open them a second
        // time.
        HashSet<File> addedFiles = new HashSet<>();
        for (ConstraintModel rset : (List<ConstraintModel>) (List) CSETHandlingPlugin.getInstance().getModels())
        {
            File file = plugin.getFile(rset);
            if (file != null && folder.equals(file.getParentFile()))
            {
                addedFiles.add(file);
                constraintSets.add(rset);
            }
        }

        // Open the files of the folder that are not loaded yet
        FileTypeFilter filter = CSETHandlingPlugin.getInstance().getFileFilter();
        // listFiles returns null when the folder is not a directory or cannot be read, and then no
        // files are opened.
        File[] files = folder.listFiles(filter);
        if (files != null)
        {
            for (int i = 0; i < files.length; i++)
            {
                File file = files[i];
                // The file filter may let folders through, so they are skipped here.
                if (file.isDirectory())
                {
                    continue;
                }
                if (!addedFiles.contains(file))
                {
                    ConstraintModel rset = CSETHandlingPlugin.getInstance().getOpenAction()
                        .openModel(file, false);
                    constraintSets.add(rset);
                }
            }
        }

        updateFromCurrentModel();

        // Sorting comes last, so that the models merged from the current product model are sorted
        // with the rest.
        Collections.sort(constraintSets, IObjectTreeTableNode.DISPLAY_NAME_COMPARATOR);
    }

    /**
     * Closes all csets paired with this site.
     * @return true if all models were closed, false otherwise
     */
    public boolean close()
    {
        // If no modified models belong to this site, no dialog is shown and allclosed stays true.
        boolean allclosed = true;

        if (isSMCSite())
        {
            // The fixed site is never closed, and false tells the caller so.
            return false;
        }

        CSETHandlingPlugin plugin = CSETHandlingPlugin.getInstance();
        Vector<ConstraintModel> models = getConstraintSets();

        if (models.size() > 0)
        {
            Vector<ConstraintModel> modified = plugin.getModifiedFiles();
            // The plugin's list of modified models is narrowed to this site's models, and the
            // saving dialog's result decides whether the closing goes on.
            modified.retainAll(models);
            if (modified.size() > 0)
            {
                allclosed = plugin.launchSavingDialog(modified, SwingUtilities
                    .getWindowAncestor(CSETSitesView.getInstance().getViewPanel()));
            }

        }

        if (allclosed)
        {

            for (ConstraintModel model : getConstraintSets())
            {
                // Every model of the site is closed only after the saving dialog has allowed it.
                CSETHandlingPlugin.getInstance().getCloseAction().closeModel(null, model, true);
            }
        }

        return allclosed;
    }

    public File getFolder()
    {
        return folder;
    }

    @Override
    public String toString()
    {
        // The fixed site shows only its folder name, and other sites show the full absolute path.
        return isSMCSite() ? folder.getName() : folder.getAbsolutePath();
    }

    /**
     * Adds the set to this site's list without duplicates. On the fixed site it is also added to
     * CheckingPlugin, to the current product model and to the checking view, unless CheckingPlugin
     * already holds it. That path needs the product plugin and a current model to exist.
     */
    public void addCset(ConstraintModel rset)
    {
        if (!constraintSets.contains(rset))
        {
            constraintSets.add(rset);
        }

        // On the fixed site the constraint set also goes into the current model and the checking view
        if (smcSite && !CheckingPlugin.getInstance().getModels().contains(rset))
        {
            CheckingPlugin.getInstance().addModel(rset);
            ProductModelHandlingPlugin.getInstance().getCurrentModel().add(rset);
            ((CheckingViewPanel) CheckingPlugin.getInstance().getCheckingView().getViewPanel())
                .addConstraintModel(rset);
        }
    }

}
