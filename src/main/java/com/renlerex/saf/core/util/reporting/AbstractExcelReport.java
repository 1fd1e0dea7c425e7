/*
 * Fills an Excel template from the application's current model and session and saves it.
 * writeTemplateFields copies the first sheet row by row into a new sheet. Each cell whose text
 * names a registered TemplateKey is replaced by that key's value, which may be text, a number, a
 * date, a colour fill or a picture. Keys that share a TemplateKeyGroup make their template row
 * repeat once per group item, such as once per model. Formulas are recorded before the copy and
 * set again afterwards, then evaluated. save writes the finished workbook to disk.
 */
package com.renlerex.saf.core.util.reporting;

import com.renlerex.sae.geometry.MaterialInfo;
import com.renlerex.sae.redox.Item;
import com.renlerex.sae.redox.Session;
import com.renlerex.sae.renlerex.SEntity;
import com.renlerex.sae.renlerex.construction.SModel;
import com.renlerex.saf.core.Application;
import com.renlerex.saf.plugins.java3dplugin.Snapshot;
import com.renlerex.saf.plugins.modelhandling.ProductModelHandlingPlugin;
import com.renlerex.saf.plugins.unitsettingplugin.UnitSettingPlugin;
import com.renlerex.util.extensions.ExtensionInterface;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.hssf.util.HSSFColor;
import org.apache.poi.ss.usermodel.BorderStyle;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.ClientAnchor;
import org.apache.poi.ss.usermodel.Comment;
import org.apache.poi.ss.usermodel.CreationHelper;
import org.apache.poi.ss.usermodel.Drawing;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.FormulaEvaluator;
import org.apache.poi.ss.usermodel.PictureData;
import org.apache.poi.ss.usermodel.RichTextString;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * Subclasses build on the workbook opened or created by a constructor, may register extra keys and
 * groups, then call writeTemplateFields before save; drawingPatriarch only exists after
 * writeTemplateFields has run.
 */
@ExtensionInterface
public abstract class AbstractExcelReport extends AbstractReport {
   // ============================== Template utilities =============================================

   /**
    * Defines valid key format: <NAME>.
    */
   public static abstract class TemplateKey {
      /**
       * Placeholder text including the angle brackets, e.g. name MODEL_NAME gives "<MODEL_NAME>";
       * it is also the lookup key in templateKeysByName.
       */
      private final String key;
      /**
       * Compiled as a literal so that characters in the key are never read as regex syntax; used
       * to find the key inside longer cell text.
       */
      private final Pattern pattern;
      /**
       * Null for keys that produce one value per report; otherwise the group whose row counter
       * picks which item the key reports.
       */
      public final TemplateKeyGroup keyGroup;

      protected TemplateKey(String name, TemplateKeyGroup keyGroup) {
         key = '<' + name + '>';
         this.keyGroup = keyGroup;
         pattern = Pattern.compile(key, Pattern.LITERAL);
      }
      
      /**
       * Raw value for the current group row; callers go through getTemplateValue so the group sees
       * that it was used.
       */
      protected abstract Object getValue();

      /**
       * Marking the group as changed is what tells updateTemplateKeys that the current template
       * row used a group item and may need to be repeated.
       */
      protected Object getTemplateValue() {
         if (keyGroup != null) {
            keyGroup.changed = true;
         }
         return getValue();
      }

      public TemplateKeyGroup getKeyGroup() {
         return keyGroup;
      }

      public String getKey() {
         return key;
      }
   }

   public enum Format {
      xls, xlsx
   }

   /**
    * Row counter shared by related keys: rowNumber indexes the group's items and size is their
    * count, so the group has rows left while rowNumber < size.
    */
   public static class TemplateKeyGroup {
      protected int rowNumber = 0;
      /**
       * Set whenever a key of this group is read; cleared again by update.
       */
      private boolean changed = false;
      private final int size;

      public TemplateKeyGroup(int size) {
         this.size = size;
      }

      /**
       * Moves to the next item only if a key of the group was read since the last call, and
       * reports whether it moved. Rows without group keys therefore leave the counter unchanged.
       */
      public boolean update() {
         if (changed) {
            changed = false;
            ++rowNumber;
            return true;
         } else {
            return false;
         }
      }
      
      public int getRowNumber() {
         return rowNumber;
      }
   }

   public static class ModelTemplateKeyGroup extends TemplateKeyGroup {
      private final SModel[] models;

      /**
       * Collects every SModel found in the current model once, at construction; the group's size
       * is that count.
       */
      public ModelTemplateKeyGroup() {
         super(ProductModelHandlingPlugin.getInstance().getCurrentModel().findAll(SModel.class).length);
         this.models = ProductModelHandlingPlugin.getInstance().getCurrentModel()
               .findAll(SModel.class);
      }

      /**
       * Returns null once the counter passes the last model, and also when there are no models, so
       * the model keys yield null instead of failing.
       */
      protected SModel getModel() {
         int rowNumber = getRowNumber();
         return models.length > 0 && rowNumber < models.length ? models[rowNumber] : null;
      }
   }

   public static final class PictureTemplateKeyGroup extends TemplateKeyGroup {
      private final Picture[] pictures;

      /**
       * One group serves both image keys, so a JPG and a PNG placeholder read from the same
       * picture counter.
       */
      public PictureTemplateKeyGroup(Picture[] pictures) {
         super(pictures.length);
         this.pictures = pictures;
      }

      protected Picture getPicture() {
         int rowNumber = getRowNumber();
         return pictures.length > 0 && rowNumber < pictures.length ? pictures[rowNumber] : null;
      }
   }

   /**
    * Returns the group's current picture whatever its format; the JPG and PNG names are just two
    * placeholders for the same list.
    */
   private static final class JpgImageKey extends TemplateKey {

      private JpgImageKey(PictureTemplateKeyGroup keyGroup) {
         super("JPG_IMAGE", keyGroup);
      }

      @Override
      protected Object getValue() {
         return ((PictureTemplateKeyGroup) keyGroup).getPicture();
      }

   }

   private static final class PngImageKey extends TemplateKey {

      private PngImageKey(PictureTemplateKeyGroup keyGroup) {
         super("PNG_IMAGE", keyGroup);
      }

      @Override
      protected Object getValue() {
         return ((PictureTemplateKeyGroup) keyGroup).getPicture();
      }

   }

   /**
    * Image bytes and their Workbook picture type, read from a picture already embedded in the
    * workbook; it is an inner class because adding it uses the enclosing workbook.
    */
   protected final class Picture {

      private final byte[] bytes;
      private final int format;// a Workbook.PICTURE_TYPE_* value, or 0 if unsupported

      /**
       * Only the suggested extensions "jpeg" and "png" map to a picture type; any other extension
       * leaves format at 0, which isValid rejects.
       */
      protected Picture(PictureData pictureData) {
         this.bytes = pictureData.getData();
         String extension = pictureData.suggestFileExtension();

         if ("jpeg".equals(extension)) {
            this.format = Workbook.PICTURE_TYPE_JPEG;
         } else if ("png".equals(extension)) {
            this.format = Workbook.PICTURE_TYPE_PNG;
         } else {// unsupported format
            this.format = 0;
         }
      }

      private boolean isValid() {
         return this.format != 0;
      }

      protected void addPictureToCell(Sheet sheet, Cell cell, int rowIndex, int column) {
         int pictureHandle = workbook.addPicture(bytes, format);

         boolean isXlsx = workbook instanceof XSSFWorkbook;
         // The two file formats measure anchor offsets on different scales, so each gets its own
         // inset value.
         int dx = isXlsx ? 19050 : 16;
         int dy = isXlsx ? 19050 : 4;

         addPictureAnchor(sheet, cell, rowIndex, column, pictureHandle, dx, dy);
      }

   }

   /**
    * Not static, because the title comes from the enclosing report's getReportTitle.
    */
   private final class ReportTitleKey extends TemplateKey {

      private ReportTitleKey() {
         super("REPORT_TITLE", null);
      }

      @Override
      protected Object getValue() {
         return AbstractExcelReport.this.getReportTitle();
      }

   }

   private static final class FileNameKey extends TemplateKey {

      private FileNameKey() {
         super("FILE_NAME", null);
      }

      @Override
      protected Object getValue() {
         return ProductModelHandlingPlugin.getInstance().getCurrentModel().getDisplayName();
      }

   }

   private static final class UserNameKey extends TemplateKey {

      private UserNameKey() {
         super("USER_NAME", null);
      }

      @Override
      protected Object getValue() {
         return Session.getUserName();
      }

   }

   private static final class UserPositionKey extends TemplateKey {

      private UserPositionKey() {
         super("USER_POSITION", null);
      }

      @Override
      protected Object getValue() {
         return Session.getUserPosition();
      }

   }

   private static final class UserOrganizationKey extends TemplateKey {

      private UserOrganizationKey() {
         super("USER_ORGANIZATION", null);
      }

      @Override
      protected Object getValue() {
         return Session.getOrganizationName();
      }

   }

   private static final class CurrentTimeKey extends TemplateKey {

      private CurrentTimeKey() {
         super("CURRENT_TIME", null);
      }

      @Override
      protected Object getValue() {
         return new Date();
      }

   }

   private static final class VersionKey extends TemplateKey {

      private VersionKey() {
         super("SMC_VERSION", null);
      }

      @Override
      protected Object getValue() {
         return Application.getApplication().getVersionNumber();
      }

   }

   private static final class ModelVolumeKey extends TemplateKey {
      private ModelVolumeKey() {
         super("MODEL_VOLUME", null);
      }

      @Override
      protected Object getValue() {
         // Yields null when no model is loaded; otherwise the model's volume is converted into the
         // external unit chosen in the unit settings.
         SModel model = ProductModelHandlingPlugin.getInstance().getCurrentModel();
         double volume = 0.0;
         if (model != null) {
            volume = model.volume.getDoubleValue();
            return UnitSettingPlugin.getInstance().getVolumeFormat().getUnitType()
                  .getExternalValue(volume);
         }
         return null;
      }
   }

   /**
    * Base for keys that read one field of the group's current model.
    */
   private static abstract class ModelBaseKey extends TemplateKey {

      private ModelBaseKey(String name, ModelTemplateKeyGroup keyGroup) {
         super(name, keyGroup);
      }

      protected SModel getModel() {
         return ((ModelTemplateKeyGroup) this.keyGroup).getModel();
      }

   }

   private static final class ModelNameKey extends ModelBaseKey {

      private ModelNameKey(ModelTemplateKeyGroup keyGroup) {
         super("MODEL_NAME", keyGroup);
      }

      @Override
      protected Object getValue() {
         SModel model = getModel();
         return model != null ? model.getName() : null;
      }

   }

   private static final class ModelShortNameKey extends ModelBaseKey {

      private ModelShortNameKey(ModelTemplateKeyGroup keyGroup) {
         super("MODEL_SHORT_NAME", keyGroup);
      }

      @Override
      protected Object getValue() {
         SModel model = getModel();
         return model != null ? model.getShortName() : null;
      }

   }

   private static final class ModelDisciplineKey extends ModelBaseKey {

      private ModelDisciplineKey(ModelTemplateKeyGroup keyGroup) {
         super("MODEL_DISCIPLINE", keyGroup);
      }

      @Override
      protected Object getValue() {
         SModel model = getModel();
         return model != null ? model.getDomain().toString() : null;
      }

   }

   private static final class ModelTimeKey extends ModelBaseKey {

      private ModelTimeKey(ModelTemplateKeyGroup keyGroup) {
         super("MODEL_TIME", keyGroup);
      }

      @Override
      protected Object getValue() {
         SModel model = getModel();
         // Reads the TIME_STAMP entry of the IFC_FILE_NAME property; null if the model or the
         // entry is missing.
         return model != null ? (String) model.getPropertyValue("IFC_FILE_NAME", "TIME_STAMP")
               : null;
      }

   }

   private static final class ModelApplicationKey extends ModelBaseKey {

      private ModelApplicationKey(ModelTemplateKeyGroup keyGroup) {
         super("MODEL_APPLICATION", keyGroup);
      }

      @Override
      protected Object getValue() {
         SModel model = getModel();
         return model != null ? model.getApplicationName() : null;
      }
   }


   private static final class ModelTypeKey extends ModelBaseKey {

      private ModelTypeKey(ModelTemplateKeyGroup keyGroup) {
         super("MODEL_TYPE", keyGroup);
      }

      @Override
      protected Object getValue() {
         // Prefixes the schema name, e.g. "IFC2X3" becomes "IFC: IFC2X3"; null when there is no
         // model or no schema entry.
         String value = null;
         SModel model = getModel();
         if (model != null) {
            String schemaName =
                  (String) model.getPropertyValue("IFC_FILE_SCHEMA", "SCHEMA_NAME");
            value = schemaName != null ? "IFC: " + schemaName : null;
         }
         return value;
      }

   }

   protected final Workbook workbook;

   protected final CreationHelper creationHelper;

   /**
    * Drawing of the output sheet, created by writeTemplateFields; every picture is placed on it.
    */
   protected Drawing drawingPatriarch = null;
   /**
    * Groups whose counters updateTemplateKeys advances after each copied row.
    */
   private final ArrayList<TemplateKeyGroup> templateGroups = new ArrayList<TemplateKeyGroup>();
   /**
    * Insertion order decides the order in which keys are searched inside mixed text.
    */
   private final ArrayList<TemplateKey> templateKeys = new ArrayList<TemplateKey>();
   /**
    * Used for the fast path where the whole trimmed cell text is exactly one key.
    */
   private final HashMap<String, TemplateKey> templateKeysByName = new HashMap<String, TemplateKey>();

   /*
    * Removes characters not allowed in sheet names and limits the length to 31 characters.
    */
   protected static String toValidSheetName(String name) {
      // Builds the name in a StringBuilder, then applies the three rules in order.
      StringBuilder sb = new StringBuilder(name);
      // Deleting from the end backwards keeps the indices of unvisited characters stable.
      for (int i = sb.length() - 1; i >= 0; --i) {
         if ("/\\*?[]{}:".indexOf(sb.charAt(i)) != -1) {// 1. invalid
            sb.deleteCharAt(i);
         }
      }

      if (sb.length() == 0) { // 2. cannot be empty
         sb.append("Sheet");
      }

      // A 40-character name is cut to 31 characters and its last three become dots, so the result
      // is 28 original characters followed by "...".
      if (sb.length() > 31) { // 3. at most 31 characters
         sb.setLength(31);
         sb.setCharAt(30, '.');
         sb.setCharAt(29, '.');
         sb.setCharAt(28, '.');
      }

      return sb.toString();
   }

   /**
    * Reads xls or xlsx through WorkbookFactory. The stream is closed on success and on failure,
    * and any error, checked or not, is rethrown unchanged without being declared.
    */
   protected AbstractExcelReport(InputStream is) {
      try {
         workbook = WorkbookFactory.create(is);
         creationHelper = workbook.getCreationHelper();
         is.close();
      } catch (Throwable e) {
         try {
            is.close();
         } catch (Throwable ignored) {
         }
         throw sneakyThrow(e);
      }
   }

   protected AbstractExcelReport(Workbook workbook) {
      this.workbook = workbook;
      creationHelper = workbook.getCreationHelper();
   }

   /**
    * Opening the file can fail with FileNotFoundException; the stream is then handed to the
    * InputStream constructor, which closes it.
    */
   protected AbstractExcelReport(File file) throws FileNotFoundException {
      this(new FileInputStream(file));
   }

   /**
    * Any value other than xlsx, null included, gives an xls workbook.
    */
   protected AbstractExcelReport(Format format) {
      this(format == Format.xlsx ? new XSSFWorkbook() : new HSSFWorkbook());
   }

   /**
    * try-with-resources closes the stream even if write fails; failures are rethrown unchecked.
    */
   public void save(File file) {
      try {
         try (FileOutputStream fileOutputStream = new FileOutputStream(file)) {
            workbook.write(fileOutputStream);
            fileOutputStream.flush();
         }
      } catch (Throwable e) {
         throw sneakyThrow(e);
      }
   }

   /**
    * A second key with the same text replaces the map entry used for exact matches, but both stay
    * in the list used for substring matches.
    */
   protected void addTemplateKey(TemplateKey key) {
      templateKeys.add(key);
      templateKeysByName.put(key.key, key);
   }

   /**
    * Only registered groups take part in row repetition.
    */
   protected void addTemplateKeyGroup(TemplateKeyGroup group) {
      templateGroups.add(group);
   }

   /**
    * Picks the palette colour with the smallest squared RGB distance to the material. Components
    * are scaled from 0..1 to 0..255, so red=1, green=0, blue=0 is compared as (255,0,0). With a
    * strict less-than, the first colour found wins a tie, and 0 is returned if the palette is
    * empty.
    */
   private short findClosestColorIndex(MaterialInfo material) {
      short index = 0;
      int diff_min = Integer.MAX_VALUE;

      Map indexHash = HSSFColor.getIndexHash();
      for (Iterator it = indexHash.keySet().iterator(); it.hasNext();) {
         Integer i = (Integer) it.next();
         HSSFColor color = (HSSFColor) indexHash.get(i);
         short[] triplets = color.getTriplet();

         int diff_red = triplets[0] - (int) (material.red * 255);
         int diff_green = triplets[1] - (int) (material.green * 255);
         int diff_blue = triplets[2] - (int) (material.blue * 255);
         int diff = diff_red * diff_red + diff_green * diff_green + diff_blue * diff_blue;

         if (diff < diff_min) {
            diff_min = diff;
            index = i.shortValue();
         }
      }
      return index;
   }

   /**
    * Maps Java values to typed cell content, so numbers, dates and booleans stay typed instead of
    * being written as text. Null clears the cell, and unknown types are written as their toString
    * text.
    */
   protected void setCellValue(Object value, Cell cell) {
      if (value == null) {
         cell.setCellValue((RichTextString) null);
      } else if (value instanceof RichTextString) {
         cell.setCellValue((RichTextString) value);
      } else if (value instanceof String) {
         cell.setCellValue(creationHelper.createRichTextString((String) value));
      } else if (value instanceof Double) {
         cell.setCellValue((Double) value);
      } else if (value instanceof Integer) {
         cell.setCellValue((Integer) value);
      } else if (value instanceof Date) {
         cell.setCellValue((Date) value);
      } else if (value instanceof Boolean) {
         cell.setCellValue((Boolean) value);
      } else if (value instanceof Class) {
         String localizedClassName = SEntity.getLocalizedClassName((Class) value);
         cell.setCellValue(creationHelper.createRichTextString(localizedClassName.toString()));
      } else if (value instanceof MaterialInfo) {
         // A material becomes a solid fill in the nearest palette colour with empty text; each
         // call creates a new CellStyle in the workbook.
         short index = findClosestColorIndex((MaterialInfo) value);

         CellStyle cellStyle = workbook.createCellStyle();
         cellStyle.setFillForegroundColor(index);
         cellStyle.setFillPattern(FillPatternType.SOLID_FOREGROUND);
         cellStyle.setDataFormat((short) 10);
         cell.setCellStyle(cellStyle);
         cell.setCellValue(creationHelper.createRichTextString(null));
      } else if (value instanceof Item) {
         String displayName = ((Item) value).getDisplayName();
         cell.setCellValue(creationHelper.createRichTextString(displayName.toString()));
      } else {
         cell.setCellValue(value.toString());
      }
   }

   /**
    * The template must be sheet 0. Its rows are copied into a fresh sheet with the same name and
    * placeholders are filled in. The template is then removed and the new sheet is moved first and
    * made active.
    */
   public Sheet writeTemplateFields() {
      // Formulas are captured before any row is copied, because copying and key replacement can
      // change cell contents.
      Map formulas = getFormulas();
      initTemplateKeys();

      Sheet source = workbook.getSheetAt(0);
      String sheetName = workbook.getSheetName(0);
      // Renaming frees the original name for the output sheet, which createSheet appends at the
      // end.
      workbook.setSheetName(0, "ToBeDeleted");
      Sheet destination = workbook.createSheet(sheetName);

      // Must exist before any picture is added, since addPictureAnchor draws on it.
      drawingPatriarch = destination.createDrawingPatriarch();

      destination.setDefaultColumnWidth(source.getDefaultColumnWidth());
      destination.setDefaultRowHeight(source.getDefaultRowHeight());

      int maxColumnNum = 0;
      int newRowIdx = 0;

      int last = source.getLastRowNum();
      int idx = 0;
      while (idx <= last) {
         // Empty template rows advance idx, and newRowIdx is still advanced below, so each empty
         // row leaves an empty row in the output.
         if (source.getRow(idx) == null) {
            ++idx;
         } else {
            // Example: template row 3 holds <MODEL_NAME> and there are two models. The first pass
            // writes model 0 to output row 3 and the counter moves to 1, so row 3 is copied again
            // into output row 4 with model 1. The counter then reaches 2, which is not less than
            // 2, so idx advances.
            Row row = copyRow(source, idx, destination, newRowIdx);
            short maxColIx = row.getLastCellNum();
            // getLastCellNum is one past the last cell, so the last step finds no cell and is
            // skipped by the null check.
            for (short colIx = 0; colIx <= maxColIx; colIx++) {
               Cell cell = row.getCell(colIx);
               if (cell != null) {
                  replaceCellValueWithKeyValue(destination, cell, newRowIdx, colIx);
               }
            }

            maxColumnNum = Math.max(maxColumnNum, maxColIx);

            // a template row is repeated while its key groups still have rows left
            if (!updateTemplateKeys()) {
               ++idx;
            }
         }
         ++newRowIdx;
      }

      // Widths are copied only for columns that some copied row reached.
      for (short ix = 0; ix < maxColumnNum; ix++) {
         destination.setColumnWidth(ix, source.getColumnWidth(ix));
      }

      // The renamed template is still at index 0 at this point, so this removes it.
      workbook.removeSheetAt(0);

      workbook.setSheetOrder(sheetName, 0);
      workbook.setActiveSheet(0);
      // The formulas are set again on the recorded cells and then evaluated, so the written file
      // holds computed results.
      setFormulas(formulas);
      evaluateAllCells();
      return destination;
   }

   /**
    * Snapshots and pictures become drawings anchored over the cell; every other value goes through
    * setCellValue.
    */
   protected void replaceCellValue(Sheet sheet, Cell cell, int rowIndex, int column, Object value) {
      if (value instanceof Snapshot) {
         addPictureToCell(sheet, cell, rowIndex, column, (Snapshot) value);
      } else if (value instanceof Picture) {
         addPictureToCell(sheet, cell, rowIndex, column, (Picture) value);
      } else {
         setCellValue(value, cell);
      }
   }

   /**
    * Records every formula cell of every sheet, keyed by the cell object itself.
    */
   protected Map<Cell, String> getFormulas() {
      Map map = new HashMap();
      int numSheets = workbook.getNumberOfSheets();

      for (int i = 0; i < numSheets; i++) {
         Sheet sheet = workbook.getSheetAt(i);
         Iterator rowIter = sheet.rowIterator();

         while (rowIter.hasNext()) {
            Row row = (Row) rowIter.next();
            Iterator cellIter = row.cellIterator();

            while (cellIter.hasNext()) {
               Cell cell = (Cell) cellIter.next();
               if (cell.getCellType() == CellType.FORMULA) {
                  String formula = cell.getCellFormula();
                  if (formula != null) {
                     map.put(cell, formula);
                  }
               }
            }
         }
      }
      return map;
   }

   protected void setFormulas(Map<Cell, String> formulas) {
      Iterator it = formulas.keySet().iterator();

      while (it.hasNext()) {
         Cell cell = (Cell) it.next();
         String formula = formulas.get(cell);
         cell.setCellFormula(formula);
      }
   }

   /**
    * Evaluates formulas so their cached results are stored in the file, skipping formulas with the
    * _xlfn prefix. The try surrounds the whole loop, so the first failure stops evaluation of all
    * remaining cells.
    */
   protected void evaluateAllCells() {
      try {
         FormulaEvaluator evaluator =
               workbook.getCreationHelper().createFormulaEvaluator();
         int numSheets = workbook.getNumberOfSheets();

         for (int i = 0; i < numSheets; i++) {
            Sheet sheet = workbook.getSheetAt(i);
            Iterator rowIter = sheet.rowIterator();

            while (rowIter.hasNext()) {
               Row row = (Row) rowIter.next();
               Iterator cellIter = row.cellIterator();

               while (cellIter.hasNext()) {
                  Cell cell = (Cell) cellIter.next();
                  if (cell.getCellType() == CellType.FORMULA) {
                     String formula = cell.getCellFormula();
                     if (formula.contains("_xlfn")) {
                        continue;
                     }
                     evaluator.evaluateFormulaCell(cell);
                  }
               }
            }
         }
      } catch (Exception ex) {
         // Failures are only printed, so report creation goes on with unevaluated formulas.
         ex.printStackTrace();
      } catch (Error err) {
         err.printStackTrace();
      }
   }

   /**
    * Recreates one source row at the destination index with its height, cell styles, comments and
    * values. Formulas are adjusted to the new row, and merged regions ending in the source row are
    * rebuilt.
    */
   protected Row copyRow(Sheet source, int sourceRowIndex, Sheet destination,
         int destiontaionRowIndex) {
      Row sourceRow = source.getRow(sourceRowIndex);
      Row destinationRow = destination.createRow(destiontaionRowIndex);
      // A height of 0 or less leaves the destination row at the sheet default.
      if (sourceRow.getHeight() > 0) {
         destinationRow.setHeight(sourceRow.getHeight());
      }

      short sourceMaxIndex = sourceRow.getLastCellNum();
      for (int i = 0; i <= sourceMaxIndex; i++) {
         Cell sourceCell = sourceRow.getCell(i);
         if (sourceCell != null) {
            CellType type = sourceCell.getCellType();
            // Cells are created with the source type so that the switch below only has to copy the
            // value.
            Cell destinationCell = destinationRow.createCell(i, type);
            CellStyle cellStyle = sourceCell.getCellStyle();
            if (cellStyle != null) {
               destinationCell.setCellStyle(cellStyle);
            }
            Comment cellComment = sourceCell.getCellComment();
            if (cellComment != null) {
               destinationCell.setCellComment(cellComment);
            }

            switch (type) {
            case BOOLEAN:
               destinationCell.setCellValue(sourceCell.getBooleanCellValue());
               break;
            case NUMERIC:
               destinationCell.setCellValue(sourceCell.getNumericCellValue());
               break;
            case STRING:
               destinationCell.setCellValue(sourceCell.getRichStringCellValue());
               break;
            case FORMULA:
               String sourceFormula = sourceCell.getCellFormula();
               // Formulas with the _xlfn prefix are not copied; the destination cell is kept with
               // style and comment but gets no formula.
               if (sourceFormula.contains("_xlfn")) {
                  continue;
               }
               // Only references to the source row itself are moved. For source index 4 and
               // destination index 6, "A5+B$5*C15+D50" becomes "A7+B$7*C15+D50": the lookbehind
               // needs a letter or $ right before the number, and the lookahead rejects longer
               // numbers.
               String newFormula = sourceFormula.replaceAll(
                  "(?<=[A-Za-z$])" + Integer.toString(sourceRowIndex + 1) + "(?![0-9])",
                  Integer.toString(destiontaionRowIndex + 1));
               destinationCell.setCellFormula(newFormula);
            default:
               break;

            }
         }

      }

      // Copy merged regions that end in the source row to the new row
      int numMergedRegions = source.getNumMergedRegions();
      if (numMergedRegions > 0) {
         for (int i = 0; i < numMergedRegions; i++) {
            CellRangeAddress mergedRegion = source.getMergedRegion(i);
            if (mergedRegion.getLastRow() == sourceRowIndex) {
               // The region keeps its height and ends on the new row. A region spanning rows 2 to
               // 3 whose last row is copied to row 5 becomes rows 4 to 5 with the same columns.
               addMergedRegion(destination, destiontaionRowIndex
                     - (mergedRegion.getLastRow() - mergedRegion.getFirstRow()),
                  destiontaionRowIndex, mergedRegion.getFirstColumn(),
                  mergedRegion.getLastColumn());
            }
         }
      }

      return destinationRow;
   }

   /**
    * The short code is converted through BorderStyle.valueOf and applied to all four sides.
    */
   protected void setBorder(CellStyle cellStyle, short borderStyle) {
      cellStyle.setBorderTop(BorderStyle.valueOf(borderStyle));
      cellStyle.setBorderBottom(BorderStyle.valueOf(borderStyle));
      cellStyle.setBorderRight(BorderStyle.valueOf(borderStyle));
      cellStyle.setBorderLeft(BorderStyle.valueOf(borderStyle));
   }

   /**
    * Embeds the picture bytes in the workbook and anchors them over the target cell.
    */
   protected void addPictureToCell(Sheet sheet, Cell cell, int rowIndex, int column,
         Picture pic) {
      int pictureHandle = workbook.addPicture(pic.bytes, pic.format);

      boolean isXlsx = workbook instanceof XSSFWorkbook;
      int dx = isXlsx ? 19050 : 16;
      int dy = isXlsx ? 19050 : 4;

      addPictureAnchor(sheet, cell, rowIndex, column, pictureHandle, dx, dy);
   }

   /**
    * The picture spans the merged region that contains the cell, or the cell alone. Equal insets
    * on both corners keep it slightly inside the border.
    */
   private void addPictureAnchor(Sheet sheet, Cell cell, int rowIndex, int column,
         int pictureHandle, int dx, int dy) {
      int endRowIndex = rowIndex;
      int endColumnIndex = column;
      int startColumnIndex = column;
      int startRowIndex = rowIndex;

      CellRangeAddress mergedRegion = findMergedRegionAt(sheet, rowIndex, column);
      if (mergedRegion != null) {
         startColumnIndex = mergedRegion.getFirstColumn();
         endColumnIndex = mergedRegion.getLastColumn();
         startRowIndex = mergedRegion.getFirstRow();
         endRowIndex = mergedRegion.getLastRow();
      }

      ClientAnchor anchor = creationHelper.createClientAnchor();
      anchor.setDx1(dx); // inset from the top-left corner
      anchor.setDy1(dy);

      anchor.setDx2(-dx); // same inset from the bottom-right corner
      anchor.setDy2(-dy);
      anchor.setCol1(startColumnIndex);
      // Col2 and Row2 point one past the covered range; with the negative offsets the bottom-right
      // corner ends just inside the last covered cell.
      anchor.setCol2(endColumnIndex + 1); // exclusive destination cell
      anchor.setRow1(startRowIndex);
      anchor.setRow2(endRowIndex + 1); // exclusive destination cell
      anchor.setAnchorType(ClientAnchor.AnchorType.MOVE_AND_RESIZE);

      // Requires writeTemplateFields to have created drawingPatriarch.
      drawingPatriarch.createPicture(anchor, pictureHandle);
      // Clears the placeholder text so that only the picture shows.
      cell.setCellValue(creationHelper.createRichTextString(""));
   }

   /**
    * Embeds a rendered view, converting it to a smaller JPEG depending on the report's image
    * quality.
    */
   protected void addPictureToCell(Sheet sheet, Cell cell, int rowIndex, int column,
         Snapshot snapshot) {
      int pictureType = Workbook.PICTURE_TYPE_PNG;
      byte[] pictureBytes = snapshot.getPngBytes();
      // Without PNG bytes nothing is added and the placeholder text stays in the cell.
      if (pictureBytes == null) {
         return;
      }

      // MEDIUM scales both sides to two thirds and LOW to one third, both as JPEG; any other
      // quality keeps the full-size PNG.
      if (this.getImageQuality() == ImageQuality.MEDIUM) {
         pictureType = Workbook.PICTURE_TYPE_JPEG;
         double sizeRatio = 0.6666666666666666D;
         pictureBytes =
               Snapshot.convertBytes(pictureBytes, sizeRatio, sizeRatio, "jpg");
      } else if (this.getImageQuality() == ImageQuality.LOW) {
         pictureType = Workbook.PICTURE_TYPE_JPEG;
         double sizeRatio = 0.3333333333333333D;
         pictureBytes =
               Snapshot.convertBytes(pictureBytes, sizeRatio, sizeRatio, "jpg");
      }

      int pictureHandle = workbook.addPicture(pictureBytes, pictureType);

      boolean isXlsx = workbook instanceof XSSFWorkbook;
      int dx = isXlsx ? 19050 : 16;
      int dy = isXlsx ? 19050 : 4;

      addPictureAnchor(sheet, cell, rowIndex, column, pictureHandle, dx, dy);
   }

   /**
    * Collects the pictures embedded anywhere in the workbook, in the order getAllPictures returns
    * them, dropping unsupported formats. An error is printed and the pictures gathered so far are
    * returned.
    */
   protected Picture[] extractPictures(Sheet sheet) {
      ArrayList pictures = new ArrayList();
      try {
         for (Object pictureData : workbook.getAllPictures()) {
            Picture pict = new Picture((PictureData) pictureData);
            if (pict.isValid()) {
               pictures.add(pict);
            }
         }
      } catch (Exception e) {
         e.printStackTrace();
      }
      return (Picture[]) pictures.toArray(new Picture[pictures.size()]);
   }

   /**
    * Returns the first merged region containing the cell, or null when none does.
    */
   private static CellRangeAddress findMergedRegionAt(Sheet sheet, int rowIndex,
         int columnIndex) {
      int num = sheet.getNumMergedRegions();
      if (num > 0) {
         for (int i = 0; i < num; i++) {
            CellRangeAddress addr = sheet.getMergedRegion(i);
            if (rowIndex >= addr.getFirstRow() && rowIndex <= addr.getLastRow()
                  && columnIndex >= addr.getFirstColumn()
                  && columnIndex <= addr.getLastColumn()) {
               return addr;
            }
         }
      }
      return null;
   }

   /**
    * Works only on text cells that contain '<'. If the trimmed text is exactly a key, the typed
    * value replaces the whole cell, so pictures and dates keep their kind. Otherwise each key
    * found inside the text is replaced by its string form.
    */
   protected void replaceCellValueWithKeyValue(Sheet sheet, Cell cell, int rowIndex,
         int column) {
      if (cell.getCellType() == CellType.STRING) {
         RichTextString value = cell.getRichStringCellValue();
         if (value != null) {
            String text = value.getString().trim();
            if (text != null && text.length() > 0 && text.indexOf('<') >= 0) {
               TemplateKey answer = templateKeysByName.get(text);
               if (answer != null) {
                  replaceCellValue(sheet, cell, rowIndex, column,
                     answer.getTemplateValue());
               } else {
                  // Example: "By <USER_NAME> on <CURRENT_TIME>" has both keys replaced one after
                  // the other in the same text. Only the first occurrence of each key is replaced,
                  // and the trimmed text is what gets written back.
                  for (TemplateKey templateKey : templateKeys) {
                     Matcher matcher = templateKey.pattern.matcher(text);
                     if (matcher.find()) {
                        Object templateValue = templateKey.getTemplateValue();
                        // A null value leaves that placeholder in the text, but the key's group is
                        // still marked as used.
                        if (templateValue != null) {
                           // Dates use the date format from the unit settings; classes and items
                           // are shown by their localized or display names.
                           if (templateValue instanceof Date) {
                              templateValue = UnitSettingPlugin.getInstance().getDateFormat()
                                    .format((Date) templateValue);
                           } else if (templateValue instanceof Class) {
                              templateValue =
                                    SEntity.getLocalizedClassName((Class) templateValue);
                           } else if (templateValue instanceof Item) {
                              templateValue = ((Item) templateValue).getDisplayName();
                           }
                           // quoteReplacement keeps '$' and '\' in values from being read as group
                           // references.
                           text = matcher
                              .replaceFirst(Matcher.quoteReplacement(templateValue.toString()));
                           cell.setCellValue(creationHelper.createRichTextString(text));
                        }
                     }
                  }

               }
            }
         }
      }
   }

   /**
    * Advances every registered group and returns true if at least one group was used in this row
    * and still has items left, which makes writeTemplateFields copy the same template row again.
    */
   protected boolean updateTemplateKeys() {
      boolean hasRows = false;
      Iterator it = templateGroups.iterator();
      while (it.hasNext()) {
         TemplateKeyGroup group = (TemplateKeyGroup) it.next();
         // The update call is on the left of &&, so every group that was used advances even when
         // another group has already set hasRows.
         hasRows |= group.update() && group.rowNumber < group.size;
      }
      return hasRows;
   }

   /**
    * Registers the built-in keys. The picture group is shared by the two image keys but not
    * registered, so it never repeats a row. The model group is registered, so rows holding model
    * keys repeat once per model.
    */
   protected void initTemplateKeys() {
      addTemplateKey(new ReportTitleKey());
      addTemplateKey(new FileNameKey());
      addTemplateKey(new UserNameKey());
      addTemplateKey(new UserPositionKey());
      addTemplateKey(new UserOrganizationKey());
      addTemplateKey(new CurrentTimeKey());
      addTemplateKey(new ModelVolumeKey());
      addTemplateKey(new VersionKey());

      // Pictures are read before the template sheet is replaced, while sheet 0 is still the
      // template.
      Picture[] pictures = extractPictures(workbook.getSheetAt(0));
      PictureTemplateKeyGroup keyGroup = new PictureTemplateKeyGroup(pictures);
      addTemplateKey(new JpgImageKey(keyGroup));
      addTemplateKey(new PngImageKey(keyGroup));

      ModelTemplateKeyGroup modelGroup = new ModelTemplateKeyGroup();
      addTemplateKeyGroup(modelGroup);
      addTemplateKey(new ModelTypeKey(modelGroup));
      addTemplateKey(new ModelApplicationKey(modelGroup));
      addTemplateKey(new ModelTimeKey(modelGroup));
      addTemplateKey(new ModelNameKey(modelGroup));
      addTemplateKey(new ModelDisciplineKey(modelGroup));
      addTemplateKey(new ModelShortNameKey(modelGroup));
   }

   /**
    * Removes every merged region covering the cell. Walking the indices backwards keeps the
    * remaining indices valid after each removal.
    */
   public static void removeMergedRegion(Sheet sheet, int rowIndex, int columnIndex) {
      for (int i = sheet.getNumMergedRegions() - 1; i >= 0; --i) {
         if (sheet.getMergedRegion(i).isInRange(rowIndex, columnIndex)) {
            sheet.removeMergedRegion(i);
         }
      }
   }

   /**
    * Merges the rectangle after making sure every row and cell in it exists and removing older
    * merged regions that overlap it. In each row, the style and type of the first existing cell
    * are applied to all cells of that row.
    */
   public static void addMergedRegion(Sheet sheet, int first, int last, int firstCol,
         int lastCol) {
      Row r;
      CellStyle s;
      CellType cType;
      // Marks that no existing cell has given a type yet.
      CellType unset = null;
      for (int rIx = first; rIx <= last; rIx++) {
         r = sheet.getRow(rIx);
         if (r == null) {
            r = sheet.createRow(rIx);
         }
         s = null;
         cType = unset;
         for (int cIx = firstCol; cIx <= lastCol; cIx++) {
            // Older merges are removed first, because adding one that overlaps an existing region
            // is not allowed.
            removeMergedRegion(sheet, rIx, cIx);
            Cell c = r.getCell(cIx);
            if (c == null) {
               c = r.createCell(cIx);
            } else {
               if (s == null) {
                  s = c.getCellStyle();
               }
               if (cType == unset) {
                  cType = c.getCellType();
               }
            }
         }
         // Cells created just above take the first existing cell's style, so the merged area looks
         // uniform.
         if (s != null) {
            for (int cIx = firstCol; cIx <= lastCol; cIx++) {
               Cell c = r.getCell(cIx);
               c.setCellStyle(s);
            }
         }
         if (cType != unset) {
            for (int cIx = firstCol; cIx <= lastCol; cIx++) {
               Cell c = r.getCell(cIx);
               c.setCellType(cType);
            }
         }
      }
      CellRangeAddress cra = new CellRangeAddress(first, last, firstCol, lastCol);
      sheet.addMergedRegion(cra);
   }

   /**
    * Because generics are erased, the cast is unchecked and the exception is thrown as it is.
    * Checked exceptions therefore escape without a throws clause, and the return type lets callers
    * write "throw sneakyThrow(e)".
    */
   private static <T extends Throwable> RuntimeException sneakyThrow(Throwable ex)
         throws T {
      throw (T) ex;
   }

}
