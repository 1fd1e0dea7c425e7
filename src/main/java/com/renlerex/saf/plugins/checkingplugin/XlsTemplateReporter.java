package com.renlerex.saf.plugins.checkingplugin;

import com.renlerex.resource.Resource;
import com.renlerex.sae.greenox.IssueViewpoint;
import com.renlerex.sae.greenox.ProblemStateInterface;
import com.renlerex.sae.redox.Issue;
import com.renlerex.sae.redox.ItemFilter;
import com.renlerex.sae.redox.Session;
import com.renlerex.sae.renlerex.construction.SModel;
import com.renlerex.saf.core.Application;
import com.renlerex.saf.core.util.reporting.AbstractExcelReport;
import com.renlerex.saf.core.util.reporting.AbstractReport;
import com.renlerex.saf.plugins.java3dplugin.AnimationKeyFrame;
import com.renlerex.saf.plugins.java3dplugin.Snapshot;
import com.renlerex.saf.plugins.modelhandling.ProductModelHandlingPlugin;
import com.renlerex.saf.plugins.presentationplugin.CommentSupport;
import com.renlerex.saf.plugins.presentationplugin.ComponentReportedIdentity;
import com.renlerex.saf.plugins.presentationplugin.Presentation;
import com.renlerex.saf.plugins.presentationplugin.PresentationContentFilter;
import com.renlerex.saf.plugins.presentationplugin.PresentationPlugin;
import com.renlerex.saf.plugins.presentationplugin.PresentationUtils;
import com.renlerex.saf.plugins.presentationplugin.Slide;
import com.renlerex.saf.plugins.unitsettingplugin.LengthFormat;
import com.renlerex.saf.plugins.unitsettingplugin.UnitSettingPlugin;
import com.renlerex.util.extensions.ExtensionInterface;
import com.renlerex.util.string.StringUtils;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.awt.Dimension;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.vecmath.Point3d;
import javax.vecmath.Tuple3d;

import lombok.SneakyThrows;

import org.apache.poi.hssf.util.CellReference;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.ClientAnchor;
import org.apache.poi.ss.usermodel.Comment;
import org.apache.poi.ss.usermodel.CreationHelper;
import org.apache.poi.ss.usermodel.Drawing;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.Hyperlink;
import org.apache.poi.common.usermodel.HyperlinkType;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.usermodel.PictureData;
import org.apache.poi.ss.usermodel.RichTextString;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.apache.poi.ss.usermodel.CellType;

/**
 * Fills a copy of the template workbook's first sheet, replacing "<KEY>" cells with project,
 * model, presentation and slide data, and repeats rows per model, slide and viewpoint.
 */
@ExtensionInterface
class XlsTemplateReporter
{
    /**
     * Maps whole-cell key text such as "<MODEL_NAME>" to its key. It is filled once in the static
     * block and only read afterwards.
     */
    private static final HashMap<String, TemplateKey> templatesByKey = new HashMap<>();
    private ReportingSettings settings;
    private Drawing drawing;
    private Workbook workbook;
    private CreationHelper creationHelper;
    private Sheet outputSheet;
    private Sheet templateSheet;
    private ReportPicture[] pictures;
    private ItemFilter filter;
    private SModel model = null;
    private Presentation presentation = null;
    private Slide slide = null;
    private ProblemStateInterface problemState = null;
    private int modelIndex = 0;
    private int presentationIndex = 0;
    private int slideIndex = 0;
    private int viewpointIndex = 0;
    private int pictureIndex = 0;
    private int templateRow = 0;
    private CellStyle cellStyle;
    private ArrayList<String> warnings = new ArrayList<>();

    static
    {
        TemplateKey[] keys = TemplateKey.values();
        for (int i = 0; i < keys.length; i++)
        {
            templatesByKey.put(keys[i].key, keys[i]);
        }
    }


    /**
     * Generates the XLS report and saves it to the specified file.
     *
     * @param f
     *            The file where the report will be saved.
     * @param settings
     *            The XLS reporting settings.
     * @param filter
     *            The filter to use when generating the report.
     */
    @SneakyThrows
    public void generate(File f, ReportingSettings settings, ItemFilter filter)
    {
        // State is kept in instance fields for the duration of one call. @SneakyThrows lets
        // checked exceptions from reading and writing pass on undeclared.
        this.settings = settings;
        this.filter = filter;
        Resource r = settings.getXlsTemplateResource();
        // Without a template resource, generation stops with FileNotFoundException.
        if (r == null)
        {
            throw new FileNotFoundException();
        }
        InputStream fis = null;
        try
        {
            fis = r.getInputStream();
            workbook = WorkbookFactory.create(fis);
        }
        catch (IOException e)
        {
            e.printStackTrace();
            throw e;
        }
        finally
        {
            if (fis != null)
            {
                fis.close();
            }
        }

        creationHelper = workbook.getCreationHelper();
        templateSheet = workbook.getSheetAt(0);
        // Loaded before fillSheet adds any snapshot pictures, so the list holds only pictures
        // present in the template file.
        this.pictures = loadPictures(templateSheet);
        // copy the template sheet into a new output sheet with the same name
        String sheetName = workbook.getSheetName(0);
        // Sheet names must be unique within a workbook, so the template sheet is renamed first to
        // let the output sheet take its name.
        workbook.setSheetName(0, "ToBeDeleted");
        outputSheet = workbook.createSheet(sheetName);
        // Created once, before any picture is placed. Every template picture and snapshot is
        // anchored on this one drawing.
        drawing = outputSheet.createDrawingPatriarch();
        fillSheet();

        // Paper size and orientation are taken from the template before it is removed.
        outputSheet.getPrintSetup().setPaperSize(templateSheet.getPrintSetup().getPaperSize());
        outputSheet.getPrintSetup().setLandscape(templateSheet.getPrintSetup().getLandscape());
        // The template is removed only after filling and after the print setup is copied, since
        // both read from it.
        workbook.removeSheetAt(0);
        // Removing sheet 0 shifts the indexes, so the output sheet is moved back to the front and
        // made active.
        workbook.setSheetOrder(sheetName, 0);
        workbook.setActiveSheet(0);

        // export the workbook
        FileOutputStream fos = new FileOutputStream(f);
        try
        {
            workbook.write(fos);
            fos.flush();
        }
        finally
        {
            fos.close();
        }
    }


    /**
     * Returns the warning message.
     *
     * @return The warning message.
     */
    public String getWarningMessage()
    {
        StringBuilder sb = new StringBuilder();
        // Returns an empty string when nothing was truncated; otherwise the localized prefix
        // followed by cell references such as "B5, C12".
        if (warnings.size() > 0)
        {
            sb.append(Application.getResources().getString("XlsTemplateReporter.WarningText"));
            for (int i = 0; i < warnings.size(); i++)
            {
                if (i > 0)
                {
                    sb.append(", ");
                }
                sb.append(warnings.get(i));
            }
        }
        return sb.toString();
    }


    /**
     * Iterate to the next slide/viewpoint.
     *
     * @param reset
     *            true to reset the iteration, false for a normal iteration to the next slide/
     *            viewpoint.
     */
    private void advance(boolean reset)
    {
        // Each accepted slide is visited once per issue viewpoint: viewpointIndex runs from 0 to
        // size - 1 before slideIndex moves on. Slides the filter rejects are skipped. When slides
        // run out, slide and problemState end up null. Without a presentation nothing changes.
        if (presentation != null)
        {
            // reset slide/viewpoint iteration
            if (reset)
            {
                // Set to -1 so that the next slide step fetches slide 0 through the pre-increment.
                slideIndex = -1;
                viewpointIndex = 0;
                slide = null;
            }
            // iterate through all slides/viewpoints
            do
            {
                if (slide != null && viewpointIndex + 1 < slide.getIssueViewpoints().size())
                {
                    // next viewpoint in slide
                    viewpointIndex++;
                }
                else
                {
                    // next slide, reset viewpoint index
                    slide = presentation.getSlide(++slideIndex);
                    viewpointIndex = 0;
                }
                problemState = slide != null ? slide.getSource() : null;
            } while (slide != null && !filter.accept(slide));
        }
    }


    /**
     * Fill the output sheet from the template sheet.
     */
    private void fillSheet()
    {
        // get all models of the current project model
        SModel[] models =
            ProductModelHandlingPlugin.getInstance().getCurrentModel()
                .findAll(SModel.class);
        PresentationContentFilter presentationFilter;
        // Presentations come from the filter when it is a PresentationContentFilter; otherwise a
        // new one supplies them.
        if (filter instanceof PresentationContentFilter)
        {
            presentationFilter = ((PresentationContentFilter)filter);
        }
        else
        {
            presentationFilter = new PresentationContentFilter();
        }
        Presentation[] presentations = presentationFilter.getPresentations();
        // initialize iterations
        modelIndex = 0;
        presentationIndex = 0;
        slideIndex = 0;
        // With no models or no presentations, model and presentation stay null, and their keys
        // resolve to empty text.
        if (modelIndex < models.length)
        {
            model = models[modelIndex];
        }
        if (presentations.length > 0)
        {
            presentation = presentations[presentationIndex];
        }
        if (presentation != null)
        {
            advance(true);
        }
        // set default column width and row height from the template
        outputSheet.setDefaultColumnWidth(templateSheet.getDefaultColumnWidth());
        outputSheet.setDefaultRowHeight(templateSheet.getDefaultRowHeight());
        // iterate through all rows
        int width = 0;
        int line = 0;
        int first = 0;
        int last = templateSheet.getLastRowNum();
        int firstPresentation = -1;
        // The loop header has no increment. Row moves only when the current template row is not
        // repeated, while line moves on every pass, so line never falls behind row.
        for (int row = first; row <= last;)
        {
            if (templateSheet.getRow(row) != null)
            {
                // clone row
                Row outputRow = copyRow(templateSheet, row, outputSheet, line);
                templateRow = row;
                boolean newModel = false;
                boolean newSlide = false;
                boolean newPresentation = false;
                // iterate through all cells
                short last2 = outputRow.getLastCellNum();
                // getLastCellNum is one past the last cell index (-1 for a row without cells). The
                // loop therefore also visits one absent index, for which getCell returns null.
                for (int col = 0; col <= last2; col++)
                {
                    Cell cell = outputRow.getCell(col);
                    if (cell != null)
                    {
                        // process cell
                        TemplateKey key = processCell(cell, line, col);
                        if (key != null)
                        {
                            newModel |= key.isModelKey;
                            newSlide |= key.isSlideKey;
                            newPresentation |= key.isPresentationKey;
                        }
                    }
                }
                // Because last2 is one past the last index, width counts columns, and the final
                // loop copies widths for columns 0 to width - 1.
                width = Math.max(width, last2);
                // A template row is written again (line grows, row stays) when it held a MODEL_
                // key and another model exists, or a SLIDE_ key and another accepted slide or
                // viewpoint was reached. Example: three models and one row with <MODEL_NAME> give
                // three output lines.
                boolean newLable = false;
                // advance to next model
                if (newModel)
                {
                    // Once the list is exhausted, the last model stays current and the row is no
                    // longer repeated.
                    if (modelIndex + 1 < models.length)
                    {
                        newLable = true;
                        model = models[++modelIndex];
                    }
                }
                // advance to next presentation
                if (newPresentation)
                {
                    // The latest row carrying a PRESENTATION_ key becomes the start of the block
                    // replayed per presentation.
                    firstPresentation = row;
                }
                // advance to next slide/viewpoint
                if (newSlide)
                {
                    if (presentation != null)
                    {
                        advance(false);
                        // The row is repeated only when another slide or viewpoint was reached.
                        // When iteration ends, slide is null and later SLIDE_ keys resolve to
                        // empty text.
                        if (slide != null)
                        {
                            newLable = true;
                        }
                    }
                    else
                    {
                        slide = null;
                    }
                }
                // do processing once per template row, except if the template row is reused
                if (!newLable)
                {
                    row++;
                }
                // repeat from presentation start if more slides/viewpoints or switch to next
                // presentation and repeat
                if (row > last && firstPresentation >= 0 && presentationIndex + 1 < presentations.length)
                {
                    row = firstPresentation;
                    presentation = presentations[++presentationIndex];
                    advance(true);
                }
            }
            else
            {
                // skip empty template rows
                row++;
            }
            line++;
        }
        // copy column widths from template
        for (int col = 0; col < width; col++)
        {
            outputSheet.setColumnWidth(col, templateSheet.getColumnWidth(col));
        }
        // reset context
        model = null;
        presentation = null;
        slide = null;
    }


    /**
     * Clone the content of a row from one sheet to a row in another sheet. If the source row had
     * merged regions, they are cloned as well.
     *
     * @param from
     *            The source sheet to clone from.
     * @param indexFrom
     *            The index of the row in the source sheet.
     * @param to
     *            The target sheet to clone to.
     * @param indexTo
     *            The index of the target row
     * @return The target row with the cloned content.
     */
    private static Row copyRow(Sheet from, int indexFrom, Sheet to, int indexTo)
    {
        // The source row must exist; fillSheet checks this before calling.
        Row rowFrom = from.getRow(indexFrom);
        Row rowTo = to.createRow(indexTo);
        rowTo.setHeight(rowFrom.getHeight());
        short last = rowFrom.getLastCellNum();
        for (int i = 0; i <= last; i++)
        {
            Cell cellFrom = rowFrom.getCell(i);
            if (cellFrom != null)
            {
                // The cell type is preserved. Blank and error cells receive only style and
                // comment.
                CellType type = cellFrom.getCellType();
                Cell cellTo = rowTo.createCell(i, type);
                CellStyle style = cellFrom.getCellStyle();
                if (style != null)
                {
                    cellTo.setCellStyle(style);
                }
                Comment comment = cellFrom.getCellComment();
                if (comment != null)
                {
                    cellTo.setCellComment(comment);
                }
                switch (type)
                {
                    case NUMERIC:
                        cellTo.setCellValue(cellFrom.getNumericCellValue());
                        break;
                    case STRING:
                        cellTo.setCellValue(cellFrom.getRichStringCellValue());
                        break;
                    case FORMULA:
                        cellTo.setCellFormula(cellFrom.getCellFormula());
                        break;
                    case BOOLEAN:
                        cellTo.setCellValue(cellFrom.getBooleanCellValue());
                        break;
                }
            }
        }
        // copy merged regions
        int numMergedRegions = from.getNumMergedRegions();
        if (numMergedRegions > 0)
        {
            for (int i = 0; i < numMergedRegions; i++)
            {
                CellRangeAddress mergedRegion = from.getMergedRegion(i);
                // A merged region is recreated only when its last template row is copied. It ends
                // on the current output line, extends upward by the same number of rows and keeps
                // its columns. Example: template rows 4-6 with row 6 written to line 10 give
                // output rows 8-10, which matches only if rows 4-5 were just written to lines 8-9.
                if (mergedRegion.getLastRow() == indexFrom)
                {
                    AbstractExcelReport.addMergedRegion(to,
                        indexTo - (mergedRegion.getLastRow() - mergedRegion.getFirstRow()),
                        indexTo,
                        mergedRegion.getFirstColumn(),
                        mergedRegion.getLastColumn());
                }
            }
        }
        return rowTo;
    }


    /**
     * Look for a template key in a cell and if found, replace it with the corresponding issue/model
     * property or a picture.
     *
     * @param cell
     *            The cell to process.
     * @param line
     *            The row number where the cell is located.
     * @param col
     *            The column number where the cell is located.
     * @return The TemplateKey that was found in the cell or null, if no key was found.
     */
    private TemplateKey processCell(Cell cell, int line, int col)
    {
        if (cell == null || cell.getCellType() != CellType.STRING)
        {
            return null;
        }
        RichTextString richString = cell.getRichStringCellValue();
        if (richString != null)
        {
            String text = richString.getString().trim();
            // Text without '<' cannot hold a key, and the cell is left as copied.
            if (text == null || text.length() <= 0 || text.indexOf('<') < 0)
            {
                return null;
            }
            // A cell whose whole trimmed text is exactly one key is replaced by the typed value
            // (picture, snapshot, number, date, hyperlink or text). Otherwise keys embedded in
            // longer text are replaced as strings.
            TemplateKey key = templatesByKey.get(text);
            if (key != null)
            {
                Object o = resolveValue(key);
                // 32767 characters is the most an Excel cell holds. Longer text is cut, and the
                // cell reference is recorded as a warning. Example: col 1 and line 4 give "B5",
                // because sheet row labels start at 1.
                if (o instanceof String && o.toString().length() > 32767)
                {
                    o = o.toString().substring(0, 32767);
                    warnings.add(CellReference.convertNumToColString(col) + (line + 1));
                }
                setCellContent(cell, line, col, o);
                return key;
            }
            else
            {
                // Each key is replaced at its first occurrence only, in enum order. The key
                // returned is the last one found, and it drives row repetition. quoteReplacement
                // keeps "$" and "\" in values literal.
                TemplateKey[] keys = TemplateKey.values();
                for (int i = 0; i < keys.length; i++)
                {
                    Matcher m = keys[i].pattern.matcher(text);
                    if (m.find())
                    {
                        Object o = resolveValue(keys[i]);
                        if (o != null)
                        {
                            if (o instanceof Date)
                            {
                                // Dates inside longer text use the user's date format. A
                                // whole-cell date stays a typed date value.
                                o = UnitSettingPlugin.getInstance().getDateFormat().format((Date)o);
                            }
                            m.replaceFirst(Matcher.quoteReplacement(o.toString()));
                            text = m.replaceFirst(Matcher.quoteReplacement(o.toString()));
                            key = keys[i];
                            cell.setCellValue(creationHelper.createRichTextString(text));
                        }
                    }
                }
                return key;
            }
        }
        return null;
    }


    /**
     * Set the content of the cell.
     *
     * @param cell
     *            The destination cell where to set the content.
     * @param line
     *            The row number in the output sheet.
     * @param col
     *            The column number in the output sheet.
     * @param content
     *            The content that should be set to the cell.
     */
    private void setCellContent(Cell cell, int line, int col, Object content)
    {
        if (content instanceof RichTextString)
        {
            cell.setCellValue((RichTextString)content);
        }
        else if (content instanceof String)
        {
            cell.setCellValue(creationHelper.createRichTextString((String)content));
        }
        else if (content instanceof CommentSupport)
        {
            cell.setCellValue(creationHelper.createRichTextString(content.toString()));
        }
        else if (content instanceof Number)
        {
            cell.setCellValue(((Number)content).doubleValue());
        }
        else if (content instanceof Date)
        {
            cell.setCellValue((Date)content);
        }
        else if (content instanceof Snapshot)
        {
            setSnapshotCell(cell, line, col, (Snapshot)content);
        }
        else if (content instanceof ReportPicture)
        {
            setPictureCell(cell, line, col, (ReportPicture)content);
        }
        else if (content instanceof Hyperlink)
        {
            setHyperlinkCell(cell, content);
        }
        else
        {
            // Any other type leaves the cell empty.
            cell.setCellValue((RichTextString)null);
        }
    }


    /**
     * Set the content of the cell with the hyperlink.
     * 
     * @param cell
     *            The destination cell where to set the content.
     * @param content
     *            The content that should be set to the cell.
     */
    private void setHyperlinkCell(Cell cell, Object content)
    {
        Hyperlink link = (Hyperlink)content;
        // The label is shown when present, else the address. The template's style is replaced by
        // the shared hyperlink style.
        cell.setCellValue(link.getLabel() != null ? link.getLabel() : link.getAddress());
        cell.setHyperlink(link);
        cell.setCellStyle(getHyperlinkStyle());
    }


    /**
     * Lazy loading of CellStyle.
     *
     * @return The hyperlink cell style.
     */
    private CellStyle getHyperlinkStyle()
    {
        // One style is shared by all hyperlink cells, so the workbook's style table, which Excel
        // caps, does not grow per cell.
        if (cellStyle == null)
        {
            cellStyle = workbook.createCellStyle();
            Font hlink_font = workbook.createFont();
            hlink_font.setUnderline(Font.U_SINGLE);
            hlink_font.setColor(IndexedColors.BLUE.getIndex());
            cellStyle.setFont(hlink_font);
        }
        return cellStyle;
    }


    /**
     * Get the appropriate value for the given key.
     *
     * @param key
     *            The key for which the value shall be returned.
     * @return The value corresponding to the given key.
     */
    @SuppressFBWarnings({ "CC_CYCLOMATIC_COMPLEXITY" })
    private Object resolveValue(TemplateKey key)
    {
        // slide but prefer problem state
        ProblemStateInterface state = problemState != null ? problemState : slide;
        // State prefers the slide's source problem state and falls back to the slide itself.
        Object result = null;
        switch (key)
        {
            // next template picture in order
            case JPG_IMAGE:
            case PNG_IMAGE:
                // Each image key takes the next template picture in workbook order. The counter
                // advances even past the end, and later image keys then get an empty string.
                result = (pictureIndex < pictures.length) ? pictures[pictureIndex] : null;
                pictureIndex++;
                break;
            case REPORT_TITLE:
                result = settings.getTitle();
                break;
            case FILE_NAME:
                result = ProductModelHandlingPlugin.getInstance().getCurrentModel().getDisplayName();
                break;
            case USER_NAME:
                result = Session.getUserName();
                break;
            case USER_POSITION:
                result = Session.getUserPosition();
                break;
            case USER_ORGANIZATION:
                result = Session.getOrganizationName();
                break;
            case CURRENT_TIME:
                result = new Date();
                break;
            case SMC_VERSION:
                result = Application.getApplication().getVersionNumber();
                break;
            case MODEL_SHORT_NAME:
                result = model != null ? model.getShortName() : null;
                break;
            case MODEL_DISCIPLINE:
                result = model != null ? model.getDomain().toString() : null;
                break;
            case MODEL_NAME:
                result = model != null ? model.getName() : null;
                break;
            case MODEL_TIME:
                result = model != null ? (String)model.getPropertyValue("IFC_FILE_NAME", "TIME_STAMP") : null;
                break;
            case MODEL_APPLICATION:
                result = model != null ? model.getApplicationName() : null;
                break;
            case MODEL_TYPE:
                String schemaName = model != null ? (String)model.getPropertyValue("IFC_FILE_SCHEMA", "SCHEMA_NAME") : null;
                // Shown with an "IFC: " prefix. A missing schema name gives empty text.
                result = schemaName != null ? "IFC: " + schemaName : null;
                break;
            case PRESENTATION_NUMBER:
                // Presentation numbers start at 1.
                result = presentation != null ? Integer.toString(presentationIndex + 1) : null;
                break;
            case PRESENTATION_NAME:
                result = presentation != null ? presentation.getDisplayName() : null;
                break;
            case SLIDE_ID:
                // Slide-level fields resolve only for viewpointIndex 0, so rows repeated for
                // further viewpoints leave them blank and carry only that viewpoint's picture,
                // comment and camera location.
                result = slide != null && viewpointIndex == 0 ? slide.getTrackingWithPrefix() : null;
                break;
            case SLIDE_NUMBER:
                result = slide != null && viewpointIndex == 0 ? Integer.toString(slideIndex + 1) : null;
                break;
            case SLIDE_LOCATION:
                result = state != null && viewpointIndex == 0 ? state.getLocation() : null;
                break;
            case SLIDE_TIME:
                result = state != null && viewpointIndex == 0 ? state.getCoordination().getDate() : null;
                break;
            case CAMERA_LOCATION:
                IssueViewpoint viewpoint = getCurrentViewpoint();
                if (viewpoint != null)
                {
                    AnimationKeyFrame animationKeyFrame = viewpoint.getAnimationKeyFrame();
                    if (animationKeyFrame != null)
                    {
                        result =
                            formatLocation(animationKeyFrame.getTargetLocation(), UnitSettingPlugin.getInstance()
                                    .getLengthFormat());
                    }
                }
                break;
            case SLIDE_PICTURE:
                IssueViewpoint viewpointWithPicture = getCurrentViewpoint();
                result = (viewpointWithPicture != null) ? viewpointWithPicture.getSnapshot() : null;
                break;
            case SLIDE_COMMENT:
                boolean isShowAuthor = PresentationPlugin.getInstance().isShowAuthorInReports();
                boolean isShowDate = PresentationPlugin.getInstance().isShowDateInReports();
                IssueViewpoint viewpointWithComment = getCurrentViewpoint();
                result = (viewpointWithComment != null) ? viewpointWithComment.getComments().toString(isShowAuthor,
                        isShowDate) : null;
                break;
            case SLIDE_STATUS:
                result = state != null && viewpointIndex == 0 ? state.getCoordination().getResolution() : null;
                break;
            case SLIDE_BCF_STATUS:
                result = state != null && viewpointIndex == 0 ? state.getCoordination().getTopicType() : null;
                break;
            case SLIDE_STAGE:
                result = state != null && viewpointIndex == 0 ? state.getCoordination().getStage() : null;
                break;
            case SLIDE_DUE_DATE:
                result =
                    state != null && viewpointIndex == 0 ? PresentationUtils.getFormattedDateAsString(state
                        .getCoordination()
                        .getDueDate()) : null;
                break;
            case SLIDE_RESPONSIBILITIES:
                result =
                    state != null && viewpointIndex == 0 ? StringUtils.toString(state.getCoordination()
                        .getResponsibilities(), ", ") : null;
                break;
            case SLIDE_AUTHOR:
                result = state != null && viewpointIndex == 0 ? state.getCoordination().getAuthor() : null;
                break;
            case SLIDE_TITLE:
                result = state != null && viewpointIndex == 0 ? state.getCoordination().getTitle() : null;
                break;
            case SLIDE_DESCRIPTION:
                result = state != null && viewpointIndex == 0 ? state.getCoordination().getDescription() : null;
                break;
            case SLIDE_HYPERLINK_1:
                // Hyperlink keys 1 to 5 take sorted hyperlinks 0 to 4. A slide with fewer links
                // gives empty text.
                result = getSlideHyperlink(0);
                break;
            case SLIDE_HYPERLINK_2:
                result = getSlideHyperlink(1);
                break;
            case SLIDE_HYPERLINK_3:
                result = getSlideHyperlink(2);
                break;
            case SLIDE_HYPERLINK_4:
                result = getSlideHyperlink(3);
                break;
            case SLIDE_HYPERLINK_5:
                result = getSlideHyperlink(4);
                break;
            case SLIDE_COMPONENTS:
                result = null;
                if (state != null)
                {
                    // Problem and associated components of the state and of every related problem
                    // go into one set, so each component is listed once.
                    Collection relatedProblems = Issue.getAllRelatedProblems(state);
                    HashSet components = new HashSet<>(state.getProblemComponents());
                    components.addAll(state.getAssociatedComponents());
                    for (ProblemStateInterface problem : (Collection<ProblemStateInterface>)relatedProblems)
                    {
                        components.addAll(problem.getAssociatedComponents());
                        components.addAll(problem.getProblemComponents());
                    }
                    result = ComponentReportedIdentity.getInstance().getFormattedIdentity(components);
                }
                break;
            case SLIDE_TOPIC_ID:
                // Topic id and hyperlinks are not limited to the first viewpoint row.
                result = slide != null && slide.getGuid() != null ? slide.getGuid().toString() : null;
                break;
            case SLIDE_LABELS:
                result =
                    state != null && viewpointIndex == 0
                            ? StringUtils.toString(state.getCoordination().getLabels(), ", ") : null;
                break;
            case EMPTY:
                result = "";
                break;
        }
        // A null is replaced by an empty string here. Missing context (no model, presentation or
        // slide) therefore yields empty text, which also clears the key from the cell.
        if (result == null)
        {
            result = "";
        }
        return result;
    }


    /**
     * Formats the given location as a String with one line per coordinate.
     *
     * @param point
     *            - The location to be formatted
     * @param format
     *            The length format.
     * @return The formatted location or an empty String if no format was given.
     */
    private String formatLocation(Tuple3d point, LengthFormat format)
    {
        // Gives one line each for X, Y and Z, formatted by the length setting, or an empty string
        // when no format is given.
        StringBuilder builder = new StringBuilder();
        if (format != null)
        {
            Point3d point3d = new Point3d(point);
            String x = format.format(point3d.x);
            String y = format.format(point3d.y);
            String z = format.format(point3d.z);
            builder.append("X: ").append(x);
            builder.append("\n");
            builder.append("Y: ").append(y);
            builder.append("\n");
            builder.append("Z: ").append(z);
        }
        return builder.toString();
    }


    /**
     * Returns the link at the given index.
     *
     * @param index
     *            The index for the link.
     * @return An Hyperlink object.
     */
    private Hyperlink getSlideHyperlink(int index)
    {
        if (slide != null)
        {
            com.renlerex.sae.redox.Hyperlink[] hyperlinkArray = slide.getSortedHyperlinks();
            if (hyperlinkArray.length > index)
            {
                return convertHyperlink(hyperlinkArray[index]);
            }
        }
        return null;
    }


    private Hyperlink convertHyperlink(com.renlerex.sae.redox.Hyperlink remodHyperlink)
    {
        HyperlinkType type = remodHyperlink.isFile() ? HyperlinkType.FILE : HyperlinkType.URL;
        Hyperlink excelHyperlink = workbook.getCreationHelper().createHyperlink(type);
        String address = remodHyperlink.getUrl();
        if (!remodHyperlink.isFile() && !address.contains(":/"))
        {
            address = "http://" + address;
        }
        excelHyperlink.setAddress(address);
        // An empty or missing topic makes the address serve as the label.
        String label = remodHyperlink.getTopic();
        if (label != null && label.length() > 0)
        {
            excelHyperlink.setLabel(label);
        }
        else
        {
            excelHyperlink.setLabel(address);
        }
        return excelHyperlink;
    }


    private IssueViewpoint getCurrentViewpoint()
    {
        if (slide != null)
        {
            Collection<IssueViewpoint> issueViewpoints = slide.getIssueViewpoints();
            if (!issueViewpoints.isEmpty())
            {
                ArrayList<IssueViewpoint> viewpoints = new ArrayList<>(issueViewpoints);
                IssueViewpoint issueViewpoint = slide.getIssueViewpoint();
                viewpoints.remove(issueViewpoint);
                viewpoints.add(0, issueViewpoint);
                // The slide's main viewpoint is moved to the front so that index 0 lines up with
                // the row that also carries the slide-level fields. Advance keeps viewpointIndex
                // below the viewpoint count.
                return viewpoints.get(viewpointIndex);
            }
        }
        return null;
    }


    /**
     * Load the pictures in the template.
     *
     * @param sheet
     *            The sheet from which pictures are loaded.
     * @return An array with the pictures.
     */
    private ReportPicture[] loadPictures(Sheet sheet)
    {
        ArrayList<ReportPicture> pictures = new ArrayList<>();
        try
        {
            // The order of this workbook-wide list decides which picture each image key receives.
            // On an error, the pictures gathered so far are returned.
            for (PictureData picture : workbook.getAllPictures())
            {
                ReportPicture reportPicture = new ReportPicture(picture);
                if (reportPicture.isSupported())
                {
                    pictures.add(reportPicture);
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return pictures.toArray(new ReportPicture[pictures.size()]);
    }


    /**
     * Gets the merged region which contains a specified cell.
     *
     * @param sheet
     *            The worksheet where to look for the merged region.
     * @param row
     *            The row index of the specified cell.
     * @param column
     *            The column index of the specified cell.
     * @return The merged range which contains the specified cell, or null in case there is no such
     *         merged region which contains the cell in 'sheet'.
     */
    private static CellRangeAddress getMergedRegionAt(final Sheet sheet, final int row,
            final int column)
    {
        int nregions = sheet.getNumMergedRegions();
        if (nregions > 0)
        {
            for (int i = 0; i < nregions; i++)
            {
                // Returns the first region containing the cell, or null when none does.
                CellRangeAddress region = sheet.getMergedRegion(i);
                if (region.isInRange(row, column))
                {
                    return region;
                }
            }
        }
        return null;
    }


    /**
     * Add and set a snapshot picture to the output cell.
     *
     * @param cell
     *            The cell where to insert the snapshot picture.
     * @param line
     *            The row number of the output sheet.
     * @param col
     *            The column number of the output sheet.
     * @param snapshot
     *            The snapshot.
     */
    private void setSnapshotCell(Cell cell, int line, int col, Snapshot snapshot)
    {
        // PNG unless a lower quality setting re-encodes the bytes as JPEG below. The type passed
        // to addPicture must match the bytes.
        int imageFormat = Workbook.PICTURE_TYPE_PNG;
        // snapshot width/height
        int swidth = snapshot.getWidth();
        int sheight = snapshot.getHeight();
        // snapshot crop width/height
        Dimension d = snapshot.getCropDimension(swidth, sheight);
        int width = (int)d.getWidth();
        int height = (int)d.getHeight();
        BufferedImage image = (BufferedImage)snapshot.getImage(width, height);
        ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
        try
        {
            ImageIO.write(image, "png", byteStream);
        }
        catch (IOException e)
        {
            // ignore
        }
        byte[] imageData = byteStream.toByteArray();
        if (AbstractReport.ImageQuality.MEDIUM.equals(settings.getImageQuality()))
        {
            // medium quality: 2/3 of original size, jpeg
            double scale = 2.0 / 3.0;
            imageData = Snapshot.convertBytes(imageData, scale, scale, "jpg");
            imageFormat = Workbook.PICTURE_TYPE_JPEG;
        }
        else if (AbstractReport.ImageQuality.LOW.equals(settings.getImageQuality()))
        {
            // low quality: 1/3 of original size, jpeg
            double scale = 1.0 / 3.0;
            imageData = Snapshot.convertBytes(imageData, scale, scale, "jpg");
            imageFormat = Workbook.PICTURE_TYPE_JPEG;
        }
        int pictureIndex = workbook.addPicture(imageData, imageFormat);
        // inset the picture from the cell borders
        final boolean isNewExcelFormat = (workbook instanceof XSSFWorkbook);
        // Insets from the cell edges. XLSX anchor offsets are in EMU, and 19050 EMU is 1.5 pt at
        // 12700 EMU per point. XLS offsets are fractions of the cell: 16/1024 of the column width
        // and 4/256 of the row height.
        final int dx = isNewExcelFormat ? 19050 : 16;
        final int dy = isNewExcelFormat ? 19050 : 4;

        int col1 = col;
        int col2 = col;
        int row1 = line;
        int row2 = line;
        // The snapshot spans the merged region holding the key cell among those copyRow has added
        // to the output sheet so far; otherwise it spans just the cell.
        CellRangeAddress region = getMergedRegionAt(outputSheet, line, col);
        if (region != null)
        {
            col1 = region.getFirstColumn();
            col2 = region.getLastColumn();
            row1 = region.getFirstRow();
            row2 = region.getLastRow();
        }

        ClientAnchor anchor = creationHelper.createClientAnchor();
        anchor.setDx1(dx);
        anchor.setDy1(dy);
        // Negative end offsets, together with col2 + 1 and row2 + 1, put the lower-right corner
        // just short of the boundary after the last column and row. The picture thus covers the
        // cell or merged region less the inset on every side.
        anchor.setDx2(-dx);
        anchor.setDy2(-dy);
        anchor.setCol1(col1);
        anchor.setCol2(col2 + 1);
        anchor.setRow1(row1);
        anchor.setRow2(row2 + 1);
        // The picture moves with its cells but keeps its size when columns or rows are resized.
        anchor.setAnchorType(ClientAnchor.AnchorType.MOVE_DONT_RESIZE);

        drawing.createPicture(anchor, pictureIndex);

        // replace the key text with empty content
        cell.setCellValue(creationHelper.createRichTextString(""));
    }


    /**
     * Add and set a template picture to the output cell.
     *
     * @param cell
     *            The cell where to insert the picture.
     * @param line
     *            The row number of the output sheet.
     * @param col
     *            The column number of the output sheet.
     * @param picture
     *            The template picture.
     */
    private void setPictureCell(Cell cell, int line, int col, ReportPicture picture)
    {
        int pictureIndex = workbook.addPicture(picture.imageData, picture.imageFormat);
        // inset the picture from the cell borders
        final boolean isNewExcelFormat = (workbook instanceof XSSFWorkbook);
        final int dx = isNewExcelFormat ? 19050 : 16;
        final int dy = isNewExcelFormat ? 19050 : 4;

        int col1 = col;
        int col2 = col;
        int row1 = line;
        int row2 = line;
        CellRangeAddress region = getMergedRegionAt(templateSheet, templateRow, col);
        if (region != null)
        {
            col1 = region.getFirstColumn();
            col2 = region.getLastColumn();
            row1 = region.getFirstRow() + line - templateRow;
            row2 = region.getLastRow() + line - templateRow;
        }

        ClientAnchor anchor = creationHelper.createClientAnchor();
        anchor.setDx1(dx);
        anchor.setDy1(dy);
        anchor.setDx2(-dx);
        anchor.setDy2(-dy);
        anchor.setCol1(col1);
        anchor.setCol2(col2 + 1);
        anchor.setRow1(row1);
        anchor.setRow2(row2 + 1);
        anchor.setAnchorType(ClientAnchor.AnchorType.MOVE_DONT_RESIZE);

        drawing.createPicture(anchor, pictureIndex);

        // replace the key text with empty content
        cell.setCellValue(creationHelper.createRichTextString(""));
    }

    /**
     * A template picture with its data and picture format extracted.
     */
    private static class ReportPicture
    {
        /**
         * Raw bytes plus the matching picture type, as addPicture expects them.
         */
        private final byte[] imageData;
        private final int imageFormat;


        public ReportPicture(PictureData picture)
        {
            imageData = picture.getData();
            String ext = picture.suggestFileExtension();
            // Only JPEG and PNG data are kept. suggestFileExtension reports "jpeg" for JPEG
            // pictures.
            if ("jpeg".equals(ext))
            {
                imageFormat = Workbook.PICTURE_TYPE_JPEG;
            }
            else if ("png".equals(ext))
            {
                imageFormat = Workbook.PICTURE_TYPE_PNG;
            }
            else
            {
                // 0 is neither the JPEG nor the PNG picture-type constant, so it marks every other
                // format, which loadPictures drops.
                imageFormat = 0; // unsupported
            }
        }


        private boolean isSupported()
        {
            return imageFormat != 0;
        }
    }

    /** Key constants in columns of the template xls. */
    private enum TemplateKey
    {
        JPG_IMAGE,
        PNG_IMAGE,
        CURRENT_TIME,
        SMC_VERSION,
        REPORT_TITLE,
        USER_NAME,
        USER_POSITION,
        USER_ORGANIZATION,
        FILE_NAME,
        MODEL_DISCIPLINE,
        MODEL_SHORT_NAME,
        MODEL_NAME,
        MODEL_TIME,
        MODEL_APPLICATION,
        MODEL_TYPE,
        PRESENTATION_NUMBER,
        PRESENTATION_NAME,
        SLIDE_ID,
        SLIDE_NUMBER,
        SLIDE_LOCATION,
        SLIDE_TIME,
        SLIDE_TITLE,
        SLIDE_DESCRIPTION,
        SLIDE_PICTURE,
        SLIDE_COMMENT,
        SLIDE_STATUS,
        SLIDE_RESPONSIBILITIES,
        SLIDE_AUTHOR,
        SLIDE_HYPERLINK_1,
        SLIDE_HYPERLINK_2,
        SLIDE_HYPERLINK_3,
        SLIDE_HYPERLINK_4,
        SLIDE_HYPERLINK_5,
        SLIDE_COMPONENTS,
        SLIDE_TOPIC_ID,
        CAMERA_LOCATION,
        SLIDE_BCF_STATUS,
        SLIDE_STAGE,
        SLIDE_DUE_DATE,
        EMPTY,
        SLIDE_LABELS;

        private final String key;
        private final Pattern pattern;
        private final boolean isModelKey;
        private final boolean isSlideKey;
        private final boolean isPresentationKey;


        private TemplateKey()
        {
            // Template text is the constant name in angle brackets, so renaming a constant changes
            // what templates must contain. The prefix flags decide repetition: MODEL_ keys repeat
            // a row per model, SLIDE_ keys per slide and viewpoint, and PRESENTATION_ keys mark
            // where a presentation block starts. CAMERA_LOCATION has none of these prefixes and so
            // advances nothing by itself.
            key = "<" + name() + ">";
            // LITERAL makes the key text match as plain characters rather than as a regular
            // expression.
            pattern = Pattern.compile(key, Pattern.LITERAL);
            isModelKey = name().startsWith("MODEL_");
            isSlideKey = name().startsWith("SLIDE_");
            isPresentationKey = name().startsWith("PRESENTATION_");
        }
    }

}
