package com.renlerex.saf.plugins.pdfplugin;

import com.renlerex.icons.Icons;
import com.renlerex.sae.redox.Entity;
import com.renlerex.sae.redox.Session;
import com.renlerex.sae.renlerex.SEntity;
import com.renlerex.sae.renlerex.construction.SModel;
import com.renlerex.saf.core.PluginStateChangedEvent;
import com.renlerex.saf.core.ui.ResourceType;
import com.renlerex.saf.core.ui.SafOpenDialog;
import com.renlerex.saf.plugins.cadplugin.CadPlugin;
import com.renlerex.saf.plugins.modelhandling.ModelHandlingPluginStateChangedEvent;
import com.renlerex.saf.plugins.modelhandling.ModelHandlingPluginStateEventTypes;
import com.renlerex.saf.plugins.modelhandling.ProductModelHandlingPlugin;
import com.renlerex.saf.plugins.selectionplugin.ui.DrawingDialog;
import com.renlerex.util.extensions.ExtensionInterface;

import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.WritableRaster;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.concurrent.ConcurrentHashMap;

import javax.swing.Icon;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Class {@code PdfPlugin} imports PDF drawings and caches their rendered
 * images and parsed documents.
 */
@ExtensionInterface
public final class PdfPlugin extends CadPlugin {

  private static final Logger logger = LoggerFactory.getLogger(PdfPlugin.class);

  private static final Object instanceLock = new Object();
  private static volatile PdfPlugin instance = null;

  private final PdfImportAction importAction;

  public static final String EXTERNAL_FILE_ROLE_PDF = "PDF";

  /**
   * Concurrent maps let update() remove entries through iterators while other threads read. They
   * also reject null keys and values.
   */
  private final Map<SEntity, BufferedImage> imageCache = new ConcurrentHashMap<>();

  private final Map<SModel, PDDocument> documentCache = new ConcurrentHashMap<>();

  /**
   * Returns the singleton instance, creating it on first use.
   *
   * @return PdfPlugin object.
   */
  public static PdfPlugin getInstance() {
    if (instance == null) {
      synchronized (instanceLock) {
        // avoid wasting time when trying to acquire a lock
        if (instance == null) {
          instance = new PdfPlugin();
        }
      }
    }
    return instance;
  }

  private PdfPlugin() {
    // Created in the constructor, so getImportPdfAction always returns the same non-null action.
    this.importAction = new PdfImportAction(this);

    // Register icon for ".pdf" file extension.
    SafOpenDialog.registerIcon(ResourceType.Model.name(), ".pdf",
                               Icons.getIcon("/icons/file/pdf_16x16.png"));
  }

  /**
   * Caches PDF image in memory. Use only if doing heavy drawing on the image.
   * Does not create a copy of the image, so the image should <b>not be altered</b>.
   *
   * @param entity Associated entity
   * @param image Rendered PDF or modified PDF
   */
  public void cachePdfImage(SEntity entity, BufferedImage image) {
    this.imageCache.put(entity, image);
  }

  /**
   * Gets a cached PDF image.
   *
   * @param entity Associated entity
   * @return Image for the SEntity, or <code>null</code>.
   */
  public BufferedImage getCachedPdfImage(SEntity entity) {
    return this.imageCache.get(entity);
  }

  /**
   * Gets a cached PDF image as copy. Creates a copy so the cached image remains valid.
   *
   * @param entity Associated entity
   * @return Copy of the image for the SEntity.
   */
  public BufferedImage getCachedPdfImageCopy(SEntity entity) {
    // An image must already be cached for the entity. The raster copy means later drawing on the
    // result leaves the cached image unchanged.
    BufferedImage cachedImage = getCachedPdfImage(entity);
    ColorModel cm = cachedImage.getColorModel();
    boolean isAlphaPremultiplied = cm.isAlphaPremultiplied();

    // Create a deep copy of the WritableRaster
    // so the BufferedImage instance creates has an isolated copy of the data
    WritableRaster raster = cachedImage.copyData(null);
    return new BufferedImage(cm, raster, isAlphaPremultiplied, null);
  }

  /**
   * Cache the {@code document} of the {@code model} so that it can be used later.
   *
   * @param model      original model
   * @param document   parsed document
   */
  public void cacheDocument(SModel model, PDDocument document) {
    // Nulls are ignored because the concurrent map cannot store them.
    if (model != null && document != null) {
      documentCache.put(model, document);
    }
  }

  /**
   * Get the cached document of the {@code model}. May be {@code null}
   * if model was not added via {@link PdfPlugin#cacheDocument(SModel, PDDocument)} method.
   *
   * @param model      original model to get the document for
   *
   * @return the parsed document
   */
  public PDDocument getCachedDocument(SModel model) {
    // A null model is answered with null here, because the concurrent map cannot look up a null
    // key.
    return model != null ? documentCache.get(model) : null;
  }

  /**
   * Releases references of cached PDFImages and PDDocument
   * Use when SModel is closed
   *
   * @param model SModel to clear PDF from
   */
  public void releaseCachedPdf(SModel model) {
    if (model != null) {
      // remove returns null when nothing was cached, and closeDocument skips null.
      closeDocument(documentCache.remove(model));

      // Only images keyed by this model's entities are dropped. Images of other models stay
      // cached.
      Enumeration entities = model.getEntities(SEntity.class);
      while (entities.hasMoreElements()) {
        Object entity = entities.nextElement();
        imageCache.remove(entity);
      }
    }
  }

  private void closeDocument(PDDocument document) {
    if (document != null) {
      try  {
        document.close();
      } catch (IOException e) {
        logger.warn("Failed to close PDF Document", e);
      }
    }
  }

  /**
   * Releases the references for all cached PDFImages and PDDocuments
   */
  public void releaseCache() {
    imageCache.clear();
    // Documents are closed before the map is cleared, because afterwards no references to them
    // remain.
    for (PDDocument document : documentCache.values()) {
      closeDocument(document);
    }
    documentCache.clear();
  }

  public PdfImportAction getImportPdfAction() {
    return this.importAction;
  }

  public boolean isAvailable() {
    return !Session.isViewer();
  }

  @Override
  public ResourceBundle initResources(Locale locale) {
    return ResourceBundle.getBundle("com.renlerex.saf.plugins.pdfplugin.res.PdfPlugin", locale);
  }

  @Override
  public void exit() {
    // Cached documents are closed and the singleton is cleared, so the next getInstance builds a
    // new plugin.
    releaseCache();
    PdfPlugin.resetInstance();
  }

  /**
   * Reset has to be used when exiting SAF
   */
  private static void resetInstance() {
    PdfPlugin.instance = null;
  }

  @Override
  public void update(PluginStateChangedEvent event) {
    // Every event reaches the import action and the drawing dialog before the caches are handled.
    getImportPdfAction().reactToPluginEvent(event);
    DrawingDialog.reactToPluginEvent(event);

    if (event instanceof ModelHandlingPluginStateChangedEvent
            && event.getPlugin() == ProductModelHandlingPlugin.getInstance()) {
      ModelHandlingPluginStateEventTypes type =
              ((ModelHandlingPluginStateChangedEvent) event).getType();
      if (type == ModelHandlingPluginStateEventTypes.MODEL_CLOSED) {
        releaseCache();
      } else if (type == ModelHandlingPluginStateEventTypes.MODEL_MODIFIED) {
        // Remove deleted entities from the caches
        for (Iterator entityIter = imageCache.keySet().iterator(); entityIter.hasNext();) {
          // Keys are treated as Entity only to test isDeleted.
          Entity entity = (Entity) entityIter.next();
          if (entity.isDeleted()) {
            entityIter.remove();
          }
        }

        for (Iterator docIter = documentCache.keySet().iterator(); docIter.hasNext();) {
          Entity entity = (Entity) docIter.next();
          if (entity.isDeleted()) {
            try {
              // The document is closed before its entry is removed, while it can still be looked
              // up by key.
              PDDocument document = documentCache.get(entity);
              if (document != null) {
                document.close();
              }
            } catch (Exception e) {
              logger.warn("Failed to close PDF document");
            }
            docIter.remove();
          }
        }
      }
    }
  }

  @Override
  public Icon getIcon() {
    return Icons.getIcon("/icons/file/pdf_16x16.png");
  }
}
