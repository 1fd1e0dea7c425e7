/*
 * Turns each row of an imported parameter table into a slide on a presentation, with presentations
 * matched by name and tracking-id prefix. Columns are found by PresentationColumnKey constant name
 * through getCellValue. A row is skipped unless its name, title and description cells are
 * non-blank. Each accepted row gets a presentation from findOrCreatePresentation and a new slide
 * from Presentation.createSlide. It then receives an IssueCoordination built from its cells and a
 * comment list parsed from its comment cell.
 */
package com.renlerex.saf.plugins.presentationplugin;

import static com.renlerex.saf.plugins.presentationplugin.PresentationDataSourceRequirement.PresentationColumnKey.PRESENTATION_NAME;
import static com.renlerex.saf.plugins.presentationplugin.PresentationDataSourceRequirement.PresentationColumnKey.SLIDE_AUTHOR;
import static com.renlerex.saf.plugins.presentationplugin.PresentationDataSourceRequirement.PresentationColumnKey.SLIDE_BCF_STATUS;
import static com.renlerex.saf.plugins.presentationplugin.PresentationDataSourceRequirement.PresentationColumnKey.SLIDE_COMMENT;
import static com.renlerex.saf.plugins.presentationplugin.PresentationDataSourceRequirement.PresentationColumnKey.SLIDE_DESCRIPTION;
import static com.renlerex.saf.plugins.presentationplugin.PresentationDataSourceRequirement.PresentationColumnKey.SLIDE_DUE_DATE;
import static com.renlerex.saf.plugins.presentationplugin.PresentationDataSourceRequirement.PresentationColumnKey.SLIDE_ID;
import static com.renlerex.saf.plugins.presentationplugin.PresentationDataSourceRequirement.PresentationColumnKey.SLIDE_LABELS;
import static com.renlerex.saf.plugins.presentationplugin.PresentationDataSourceRequirement.PresentationColumnKey.SLIDE_RESPONSIBILITIES;
import static com.renlerex.saf.plugins.presentationplugin.PresentationDataSourceRequirement.PresentationColumnKey.SLIDE_STAGE;
import static com.renlerex.saf.plugins.presentationplugin.PresentationDataSourceRequirement.PresentationColumnKey.SLIDE_STATUS;
import static com.renlerex.saf.plugins.presentationplugin.PresentationDataSourceRequirement.PresentationColumnKey.SLIDE_TIME;
import static com.renlerex.saf.plugins.presentationplugin.PresentationDataSourceRequirement.PresentationColumnKey.SLIDE_TITLE;

import com.google.common.collect.ArrayListMultimap;
import com.renlerex.sae.greenox.DefaultTableParameterModel;
import com.renlerex.sae.greenox.IssueViewpoint;
import com.renlerex.sae.redox.IssueCoordination;
import com.renlerex.saf.plugins.presentationplugin.PresentationDataSourceRequirement.PresentationColumnKey;
import com.renlerex.saf.plugins.presentationplugin.ui.PresentationPluginPanel;
import com.renlerex.saf.plugins.unitsettingplugin.UnitSettingPlugin;
import com.renlerex.util.extensions.ExtensionInterface;
import com.renlerex.util.string.StringUtils;

import java.text.DateFormat;
import java.text.ParseException;
import java.util.Date;
import java.util.HashSet;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

@ExtensionInterface
public class PresentationImportUtils
{
    private static final Log log = LogFactory.getLog(PresentationImportUtils.class);

    public static void convertTableModelToPresentation(DefaultTableParameterModel tableModel)
    {
        // The multimap lives for one call only, so presentations are reused only between rows of
        // the same table, never across separate imports.
        ArrayListMultimap<String, Presentation> namePresentationMap = ArrayListMultimap.create();

        // No rows or no column identifiers means nothing is created and the plugin panel is never
        // consulted.
        if (tableModel == null || tableModel.getRowCount() <= 0 || tableModel.getColumnIdentifiers() == null) {
            return;
        }
        PresentationPluginPanel panel = PresentationPlugin.getInstance().getPanel();

        for (int row = 0; row < tableModel.getRowCount(); row++) {
            if (isRowImportable(tableModel, row)) {
                Presentation presentation = findOrCreatePresentation(
                        tableModel, namePresentationMap, panel, row);

                // create new slide
                Slide slide = presentation.createSlide();

                // set the slide details
                IssueCoordination coordination = createCoordination(tableModel, row);
                slide.setCoordination(coordination);

                // set the comments
                IssueViewpoint viewpoint = slide.getIssueViewpoint();
                // Comments are attached only when the new slide has a viewpoint; otherwise the
                // row's comment cell is ignored.
                if (viewpoint != null) {
                    viewpoint.setComments(buildComments(tableModel, row));
                }
            }
        }
    }

    private static Presentation findOrCreatePresentation(
            DefaultTableParameterModel tableModel,
            ArrayListMultimap<String, Presentation> namePresentationMap,
            PresentationPluginPanel panel,
            int row)
    {
        Presentation presentation;

        // toString is safe here because isRowImportable has already required a non-blank name; a
        // missing prefix cell becomes an empty prefix.
        String name = getCellValue(PRESENTATION_NAME, tableModel, row).toString().trim();
        Object prefixObj = getCellValue(SLIDE_ID, tableModel, row);
        String prefix = prefixObj == null ? "" : prefixObj.toString().trim();

        // Reuses a presentation only when both the name and, ignoring case, the tracking-id prefix
        // match. Example: rows (A,X), (A,Y), (A,x) give presentation A, then "A-1 ", and the third
        // row goes back to A.
        List<Presentation> presentationsWithTheSameNames = namePresentationMap.get(name);
        if (presentationsWithTheSameNames == null || presentationsWithTheSameNames.isEmpty()) {
            // create the presentation if none with this name exists yet
            presentation = panel.newPresentation(name, prefix, false);
            namePresentationMap.put(name, presentation);
        } else {
            // reuse a presentation with the same name and tracking id prefix
            for (Presentation namedPresentation : presentationsWithTheSameNames) {
                if (prefix.equalsIgnoreCase(namedPresentation.getTrackingIdPrefix())) {
                    return namedPresentation;
                }
            }
            // The suffix counts the presentations already created for this name, so the second
            // prefix gets "-1 " and the third "-2 ", each with a trailing space.
            presentation = panel.newPresentation(
                    name + "-" + presentationsWithTheSameNames.size() + " ", prefix, false);
            namePresentationMap.put(name, presentation);
        }
        return presentation;
    }

    private static IssueCoordination createCoordination(DefaultTableParameterModel tableModel, int row)
    {
        // A creation date that fails to parse with the date-only format is logged and ignored, and
        // the no-argument constructor is used instead.
        Object creationDateObj = getCellValue(SLIDE_TIME, tableModel, row);
        Date creationDate = null;
        if (creationDateObj != null) {
            DateFormat dateFormat = UnitSettingPlugin.getInstance().getDateOnlyFormat();
            try {
                creationDate = dateFormat.parse(creationDateObj.toString());
            } catch (ParseException e) {
                log.warn("Date format of " + creationDateObj.toString() + " is incorrect or not supported");
            }
        }
        IssueCoordination coordination = creationDate != null ? new IssueCoordination(creationDate)
                : new IssueCoordination();

        // Title and description are non-null, because the row was accepted only after both were
        // checked.
        coordination.setTitle(getCellValue(SLIDE_TITLE, tableModel, row).toString().trim());

        String description = getCellValue(SLIDE_DESCRIPTION, tableModel, row).toString().trim();
        coordination.setDescription(description);

        Object responsibilitiesObj = getCellValue(SLIDE_RESPONSIBILITIES, tableModel, row);
        if (hasValue(responsibilitiesObj)) {
            // Runs of commas or semicolons separate names: "a, b;;c" splits into "a", " b" and "c"
            // before the list is trimmed.
            String[] responsibilities = responsibilitiesObj.toString().trim().split("[,;]+");
            coordination.setResponsibilities(StringUtils.getTrimmedListFromArray(responsibilities, true));
        }

        Object authorObj = getCellValue(SLIDE_AUTHOR, tableModel, row);
        if (hasValue(authorObj)) {
            coordination.setAuthor(authorObj.toString().trim());
        }

        Object dueDateObject = getCellValue(SLIDE_DUE_DATE, tableModel, row);
        // Only null is skipped here; any other text goes to parse, and a ParseException is logged
        // and leaves the due date unset.
        if (dueDateObject != null) {
            DateFormat dateFormat = UnitSettingPlugin.getInstance().getDateOnlyFormat();
            try {
                coordination.setDueDate(dateFormat.parse(dueDateObject.toString()));
            } catch (ParseException e) {
                log.warn("Date format of " + dueDateObject.toString() + " is incorrect or not supported");
            }
        }

        Object labelsObject = getCellValue(SLIDE_LABELS, tableModel, row);
        // Labels are split like responsibilities and stored in a set, so repeated labels are kept
        // once.
        if (labelsObject != null) {
            String[] labels = labelsObject.toString().split("[,;]+");
            coordination.setLabels(new HashSet<String>(
                    StringUtils.getTrimmedListFromArray(labels, true)));
        }

        // The status column becomes the resolution, and the BCF status column below becomes the
        // topic type; only the topic type is trimmed.
        Object resolutionObject = getCellValue(SLIDE_STATUS, tableModel, row);
        if (hasValue(resolutionObject)) {
            coordination.setResolution(resolutionObject.toString());
        }

        Object stageObject = getCellValue(SLIDE_STAGE, tableModel, row);
        if (hasValue(stageObject)) {
            coordination.setStage(stageObject.toString());
        }

        Object topicTypeObject = getCellValue(SLIDE_BCF_STATUS, tableModel, row);
        if (hasValue(topicTypeObject)) {
            coordination.setTopicType(topicTypeObject.toString().trim());
        }

        return coordination;
    }

    /**
     * Every line of the trimmed comment cell becomes one comment, in line order.
     */
    private static CommentSupport buildComments(DefaultTableParameterModel tableModel, int rowNumber)
    {
        CommentSupport commentSupport = new CommentSupport();

        Object commentObj = getCellValue(SLIDE_COMMENT, tableModel, rowNumber);
        if (hasValue(commentObj)) {
            String[] comments = commentObj.toString().trim().split("\n");
            for (String comment : comments) {
                if (comment != null) {
                    commentSupport.add(parseComment(comment));
                }
            }
        }
        return commentSupport;
    }

    /**
     * Text containing '@' before its first comma is read as "author, rest". If the rest has a
     * non-blank part after its first colon, only that part is kept. Example: "x@y, when: Move
     * duct" gives author x@y and text "Move duct". Text without such an author keeps the whole
     * line as the comment.
     */
    private static Comment parseComment(String commentString)
    {
        Comment comment;
        if (commentString.contains("@")) {
            String[] authorAndComment = commentString.split(",", 2);
            if (authorAndComment[0].contains("@") && authorAndComment.length > 1) {
                String[] dateAndComment = authorAndComment[1].split(":", 2);
                // check if there're date info
                if (dateAndComment.length > 1 && !dateAndComment[1].trim().isEmpty()) {
                    comment = new Comment(dateAndComment[1].trim());
                } else {
                    comment = new Comment(authorAndComment[1].trim());
                }
                comment.setAuthor(authorAndComment[0].trim());
            } else {
                comment = new Comment(commentString.trim());
            }
        } else {
            comment = new Comment(commentString.trim());
        }

        return comment;
    }

    /**
     * Rows missing any of the name, title or description cells are skipped without any message.
     */
    private static boolean isRowImportable(DefaultTableParameterModel tableModel, int row)
    {
        boolean importable = hasCellValue(PRESENTATION_NAME, tableModel, row)
                && hasCellValue(SLIDE_TITLE, tableModel, row)
                && hasCellValue(SLIDE_DESCRIPTION, tableModel, row);
        return importable;
    }

    private static boolean hasValue(Object obj)
    {
        // Treats null and whitespace-only values as missing.
        return obj != null && !obj.toString().trim().isEmpty();
    }

    private static boolean hasCellValue(
            PresentationColumnKey key, DefaultTableParameterModel tableModel, int row)
    {
        return hasValue(getCellValue(key, tableModel, row));
    }

    /**
     * The column is looked up by the key's constant name. A column number not below the identifier
     * count, or a table without identifiers, yields null.
     */
    private static Object getCellValue(
            PresentationColumnKey key, DefaultTableParameterModel tableModel, int row)
    {
        if (tableModel.getColumnIdentifiers() != null) {
            int columnNumber = tableModel.getColumnNumber(key.toString());
            if (columnNumber < tableModel.getColumnIdentifiers().size()) {
                return tableModel.getValueAt(row, columnNumber);
            }
        }
        return null;
    }
}
