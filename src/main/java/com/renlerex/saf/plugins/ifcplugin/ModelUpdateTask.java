/*
 * Groups IFC, DWG and PDF models that need reloading into one Runnable, which the IFC plugin's
 * update worker runs. Each kind of model is kept in a set, so merge() adds another task's models
 * without repeats, and run() passes each non-empty set to its plugin's import action, first IFC,
 * then DWG, then PDF. toString() lists each file with its modification time on disk and the
 * timestamp stored in the model; run() logs this list.
 */
package com.renlerex.saf.plugins.ifcplugin;

import com.renlerex.sae.redox.ExternalFile;
import com.renlerex.sae.renlerex.construction.SModel;
import com.renlerex.saf.plugins.dwgplugin.DwgPlugin;
import com.renlerex.saf.plugins.pdfplugin.PdfPlugin;
import com.renlerex.util.extensions.ExtensionInterface;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@ExtensionInterface
public class ModelUpdateTask
    implements Runnable
{
    private static final Logger logger = LoggerFactory.getLogger(ModelUpdateTask.class);

    /**
     * Hash sets, so a model named in several merged tasks is updated only once.
     */
    private final HashSet<SModel> ifcModels;
    private final HashSet<SModel> dwgModels;
    private final HashSet<SModel> pdfModels;

    /**
     * SimpleDateFormat is not thread-safe, so every use goes through formatTimestamp, which locks
     * this shared instance.
     */
    private final static SimpleDateFormat timestampFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss.SSS");

    private static String formatTimestamp(Long timestamp)
    {
        Date date = new Date(timestamp);

        synchronized (timestampFormat) {
            return timestampFormat.format(date);
        }
    }

    /**
     * The lists are copied into new sets, so later changes to them do not affect the task.
     */
    public ModelUpdateTask(ArrayList<SModel> ifcModelList, ArrayList<SModel> dwgModelList, ArrayList<SModel> pdfModelList)
    {
        this.ifcModels = new HashSet<SModel>(ifcModelList);
        this.dwgModels = new HashSet<SModel>(dwgModelList);
        this.pdfModels = new HashSet<SModel>(pdfModelList);
    }

    /**
     * Plain set union: after merging, this task updates every model of both tasks, and the
     * merged-in task is left unchanged.
     */
    public void merge(ModelUpdateTask task)
    {
        ifcModels.addAll(task.ifcModels);
        dwgModels.addAll(task.dwgModels);
        pdfModels.addAll(task.pdfModels);
    }

    @Override
    public void run()
    {
        logger.info("Updating {}", toString());

        // Each plugin is called only when it has models, with all of them in one array.
        if (!ifcModels.isEmpty()) {
            IfcPlugin.getInstance().getImportIFCAction()
                .updateIfcModels(ifcModels.toArray(new SModel[ifcModels.size()]));
        }
        if (!dwgModels.isEmpty()) {
            DwgPlugin.getInstance().getImportDwgAction()
                .updateDwgFiles(dwgModels.toArray(new SModel[dwgModels.size()]));
        }
        if (!pdfModels.isEmpty()) {
            PdfPlugin.getInstance().getImportPdfAction()
                .updatePdfFiles(pdfModels.toArray(new SModel[pdfModels.size()]));
        }
    }

    @Override
    public String toString()
    {
        StringBuilder sb = new StringBuilder();

        appendFileInfo(sb, ifcModels, "IFC");
        appendFileInfo(sb, dwgModels, "DWG");
        appendFileInfo(sb, pdfModels, "PDF");

        return sb.toString();
    }

    private void appendFileInfo(StringBuilder sb, Collection<SModel> models, String type)
    {
        Iterator<SModel> it = models.iterator();
        while (it.hasNext()) {
            SModel model = it.next();
            // The type name passed in ("IFC", "DWG" or "PDF") selects which external file of the
            // model is described.
            ExternalFile file = model.getExternalFile(type);

            sb.append(file.getFileName() + " (Modified: " + formatTimestamp(file.getFile().lastModified())
                + ". Timestamp of same file in model was " + formatTimestamp(file.getTimeStamp()) + ")");

            // The ", " separator is only added between models of the same type.
            if (it.hasNext()) {
                sb.append(", ");
            }
        }
    }
}
