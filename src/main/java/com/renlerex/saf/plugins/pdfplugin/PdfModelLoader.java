package com.renlerex.saf.plugins.pdfplugin;

import com.renlerex.sae.cad.ImportInterface;
import com.renlerex.sae.renlerex.SEntity;
import com.renlerex.sae.renlerex.construction.SModel;
import com.renlerex.sae.renlerex.construction.SProduct;
import com.renlerex.util.extensions.ExtensionInterface;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.pdfbox.pdmodel.PDDocument;

/**
 * Imports a PDF file as a sub-model that has one drawing entity a page, or updates such a model
 * from its file. The drawings of an updated model keep their alignment; pages that the file no
 * longer has are deleted.
 */
@ExtensionInterface
public final class PdfModelLoader
    extends ImportInterface
{
    /**
     * Loads the file at once.
     *
     * @param updateModel the model to update, or null to import into a new sub-model
     * @param pdfFile the PDF file
     * @throws IOException when the file cannot be read
     */
    public PdfModelLoader(SModel updateModel, File pdfFile) throws IOException
    {
        setRole(PdfPlugin.EXTERNAL_FILE_ROLE_PDF);
        PdfPlugin plugin = PdfPlugin.getInstance();
        if (updateModel != null) {
            plugin.releaseCachedPdf(updateModel);
        }
        SModel model = prepareModelForImport(pdfFile, updateModel);
        try {
            PDDocument document = PDDocument.load(pdfFile);
            plugin.cacheDocument(model, document);
            int pages = document.getNumberOfPages();
            String baseName = model.getName();

            List<SEntity> oldPages = new ArrayList<>();
            for (SEntity entity : model.getImportedObjects().values()) {
                if (PdfUtils.getPageNumber(entity) > pages) {
                    oldPages.add(entity);
                }
            }
            for (SEntity entity : oldPages) {
                model.deleteImportedEntity(entity, false);
            }

            for (int pageNumber = 1; pageNumber <= pages; pageNumber++) {
                String uid = pdfFile.getName() + "#" + pageNumber;
                SEntity page = model.getImportedObjects().get(uid);
                if (page == null || !PdfUtils.isPdfEntity(page)) {
                    page = model.create(SProduct.class);
                    model.addImportedObject(uid, page);
                    page.setUniqueId(uid);
                    PdfUtils.setPageNumber(page, pageNumber);
                    PdfUtils.setDrawingAlignmentData(new DrawingAlignmentData(page));
                }
                page.label.setValue(pages > 1 ? baseName + " (" + pageNumber + ")" : baseName, true);
            }
        }
        finally {
            model.importEnd();
        }
    }
}
