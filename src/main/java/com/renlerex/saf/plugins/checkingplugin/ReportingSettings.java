/*
 * Holds the report-generation settings for either checking or presentation reports, and reads and
 * writes them in a per-user java.util.prefs node that every instance shares. The constructor
 * builds a set of keys prefixed with "presentation_" or "checking_", so the two modes keep
 * separate values in the same node, and then calls loadSetting. Callers change the fields through
 * setters and must call saveSettings to persist them. getDocument turns the stored page size,
 * orientation and margins into an iText Document. The nested types map report formats to file
 * extensions, wrap iText page sizes with display labels, and pack rule-content filters into an int
 * bitmask that is stored as one preference.
 */
package com.renlerex.saf.plugins.checkingplugin;

import com.lowagie.text.Document;
import com.lowagie.text.PageSize;
import com.lowagie.text.Rectangle;
import com.renlerex.resource.Resource;
import com.renlerex.sae.greenox.DecisionState;
import com.renlerex.sae.redox.IssueSeverity;
import com.renlerex.saf.core.Application;
import com.renlerex.saf.core.util.reporting.AbstractReport;
import com.renlerex.saf.plugins.unitsettingplugin.LengthUnitType;
import com.renlerex.util.extensions.ExtensionInterface;

import java.io.File;
import java.util.ArrayList;
import java.util.prefs.Preferences;

/**
 * Persistent settings for report generation.
 */
@ExtensionInterface
public final class ReportingSettings {

    /**
     * A single static node is shared by every instance and by both modes; only the key prefixes
     * keep their values apart.
     */
    private static Preferences preferences = Preferences.userNodeForPackage(ReportingSettings.class);

    /**
     * Evaluated when the class is loaded, so CheckingPlugin.getInstance() must already return a
     * usable plugin the first time this class is touched.
     */
    private static final String defaultTitle = CheckingPlugin.getInstance().getString("Reporting.RENLEREX_MODEL_CHECKER_REPORT");

    /**
     * The default report directory under the user data directory; loadSetting falls back to it,
     * and setPath uses it whenever the given path is not an existing directory.
     */
    private static final String defaultPath = new File(
            Application.getUserDataDirectory(),
            CheckingPlugin.getInstance().getString("SAMPLES.REPORT.DIR")).getAbsolutePath();

    /**
     * Presentation reports default to landscape and checking reports to portrait.
     */
    private final boolean defaultPortrait;

    private static final PageSizeEnumeration defaultPageSize = PageSizeEnumeration.A4;

    /**
     * Margins are held in internal length units: half an inch is converted in via
     * getInternalValue, and toPoints converts it back out for iText.
     */
    private static final float defaultMargin = (float) LengthUnitType.DECIMAL_INCHES.getInternalValue(0.5);

    private final String pathKey;
    private final String titleKey;
    private final String pdfKey;
    private final String rtfKey;
    private final String xmlKey;
    private final String xlsKey;
    private final String bcfKey;
    private final String formatKey;
    private final String orientationKey;
    private final String marginBottomKey;
    private final String marginLeftKey;
    private final String marginRightKey;
    private final String marginTopKey;
    private final String pageWidthKey;
    private final String pageHeightKey;
    private final String slideBreakKey;
    private final String reportParametersKey;
    private final String imageQualityKey;
    private final String xlsTemplateKey;
    private final String xlsTemplateResourceKey;
    private final String ruleContentKey;

    private String path;
    private String title;

    private boolean portrait;
    private PageSizeEnumeration pageSize;

    private float marginLeft;
    private float marginRight;
    private float marginTop;
    private float marginBottom;

    private boolean pageBreakBetweenSlides = true;
    private boolean reportParameters = false;

    private AbstractReport.ImageQuality imageQuality = AbstractReport.ImageQuality.HIGH;

    private final boolean presentation;

    private String xlsTemplate;
    private Resource xlsTemplateResource;

    /**
     * Bit n set means the flag with ordinal n is enabled; the default enables only REJECTED,
     * ordinal 3, giving mask 8.
     */
    private int enabledRuleReportContentFlags = 1 << RuleReportContentFlags.REJECTED.ordinal();

    /**
     * saveSettings persists only the first element of this array.
     */
    private ReportFormat[] formats;

    public ReportingSettings(boolean isPresentation) {
        defaultPortrait = !isPresentation;
        this.presentation = isPresentation;

        String prefix = isPresentation ? "presentation_" : "checking_";

        pathKey = prefix + "report_path";
        titleKey = prefix + "report_title";
        pdfKey = prefix + "report_pdf";
        rtfKey = prefix + "report_rtf";
        xmlKey = prefix + "report_xml";
        xlsKey = prefix + "report_xls";
        bcfKey = prefix + "report_bcf";
        formatKey = prefix + "report_format";
        orientationKey = prefix + "page_orientation";
        marginBottomKey = prefix + "margin_bottom";
        marginLeftKey = prefix + "margin_left";
        marginRightKey = prefix + "margin_right";
        marginTopKey = prefix + "margin_top";
        pageWidthKey = prefix + "page_width";
        pageHeightKey = prefix + "page_height";
        slideBreakKey = prefix + "slide_break";
        reportParametersKey = prefix + "report_parameters";
        imageQualityKey = prefix + "image_quality";
        xlsTemplateKey = prefix + "xls_template";
        xlsTemplateResourceKey = prefix + "xls_template_res";
        ruleContentKey = prefix + "rule_content";

        // Must run after every key above is assigned, because loadSetting reads through them.
        loadSetting();
    }

    public void loadSetting() {

        this.path = preferences.get(pathKey, defaultPath);

        this.title = preferences.get(titleKey, defaultTitle);

        // Detect possible formats
        int format = preferences.getInt(formatKey, -1);

        // A negative value means no single format index was stored, so the per-format booleans are
        // read instead. Their order (XML, PDF, RTF, EXCEL, BCF) matches ReportFormat ordinals 0 to
        // 4, so index i maps to values()[i] and the first true one wins. With nothing stored,
        // checking mode gets PDF and presentation mode gets EXCEL; if none is true, formats keeps
        // its previous value.
        if(format < 0){
            boolean[] formats = {preferences.getBoolean(xmlKey, false), preferences.getBoolean(pdfKey, !presentation),
                    preferences.getBoolean(rtfKey, false), preferences.getBoolean(xlsKey, presentation),
                    preferences.getBoolean(bcfKey, false)};

            for (int i = 0; i < formats.length; i++) {
                if(formats[i]){
                    this.formats = new ReportFormat[]{ReportFormat.values()[i]};
                    break;
                }
            }
        }else{
            // The stored ordinal indexes values() directly, so reordering the ReportFormat
            // constants changes what saved numbers mean.
            this.formats = new ReportFormat[]{ReportFormat.values()[format]};
        }

        this.portrait =
                preferences.getBoolean(orientationKey, defaultPortrait);

        this.marginBottom =
                preferences.getFloat(marginBottomKey, defaultMargin);

        this.marginLeft =
                preferences.getFloat(marginLeftKey, defaultMargin);

        this.marginRight =
                preferences.getFloat(marginRightKey, defaultMargin);

        this.marginTop =
                preferences.getFloat(marginTopKey, defaultMargin);

        // The page size is stored as width and height in points; get matches them against the
        // known sizes and falls back to A4.
        this.pageSize = PageSizeEnumeration.get(
                        preferences.getFloat(pageWidthKey, defaultPageSize.getWidth()),
                        preferences.getFloat(pageHeightKey, defaultPageSize.getHeight()));

        this.pageBreakBetweenSlides =
                preferences.getBoolean(slideBreakKey, true);

        this.reportParameters =
                preferences.getBoolean(reportParametersKey, false);

        // Image quality is stored by its enum constant name.
        this.imageQuality = AbstractReport.ImageQuality.getQuality(
                preferences.get(imageQualityKey, AbstractReport.ImageQuality.HIGH.name()));

        this.xlsTemplate = preferences.get(xlsTemplateKey, "");

        // The resource is stored in its string form; saveSettings writes getString(), or an empty
        // string when there is no resource.
        this.xlsTemplateResource = Resource.parse( preferences.get(xlsTemplateResourceKey, "") );

        // Uses the same default as the field initializer, so a missing key means only REJECTED.
        this.enabledRuleReportContentFlags =
                preferences.getInt(
                        ruleContentKey, 1 << RuleReportContentFlags.REJECTED.ordinal());

    }

    /**
     * Saves settings to persistent storage.
     */
    public void saveSettings() {

        // Preferences.put rejects null values with a NullPointerException, so path, title and
        // xlsTemplate must be non-null here.
        preferences.put(pathKey, this.path);

        preferences.put(titleKey, this.title);

        // Only the first selected format is saved, as its ordinal, so formats must be non-null and
        // non-empty.
        preferences.putInt(formatKey, formats[0].ordinal());

        preferences.putBoolean(orientationKey, this.portrait);

        preferences.putFloat(marginBottomKey, this.marginBottom);
        preferences.putFloat(marginLeftKey, this.marginLeft);
        preferences.putFloat(marginRightKey, this.marginRight);
        preferences.putFloat(marginTopKey, this.marginTop);

        // The dimensions of the unrotated page are saved; orientation is kept separately under
        // orientationKey.
        preferences.putFloat(pageWidthKey, this.pageSize.getWidth());
        preferences.putFloat(pageHeightKey, this.pageSize.getHeight());

        preferences.putBoolean(reportParametersKey, this.reportParameters);

        preferences.putBoolean(slideBreakKey, this.pageBreakBetweenSlides);

        preferences.put(imageQualityKey, this.imageQuality.name());

        preferences.put(xlsTemplateKey, this.xlsTemplate);

        String resource = this.xlsTemplateResource != null ? this.xlsTemplateResource.getString() : "";
        preferences.put(xlsTemplateResourceKey, resource);

        preferences.putInt(ruleContentKey, this.enabledRuleReportContentFlags);

    }

    public boolean isPresentation() {
        return presentation;
    }

    public String getPath() {
        return path;
    }

    public String getTitle() {
        return title;
    }

    /**
     * Converts the array to a bitmask; listing a flag twice just sets the same bit again.
     */
    public void setEnabledRuleReportContentFlags(RuleReportContentFlags[] enabledRuleReportContentFlags) {
        this.enabledRuleReportContentFlags = RuleReportContentFlags.toMask(enabledRuleReportContentFlags);
    }

    public AbstractReport.ImageQuality getImageQuality() {
        return imageQuality;
    }

    public void setImageQuality(AbstractReport.ImageQuality imageQuality) {
        this.imageQuality = imageQuality;
    }

    public boolean isPortrait() {
        return portrait;
    }

    public PageSizeEnumeration getPageSize() {
        return pageSize;
    }

    public float getMarginBottom() {
        return marginBottom;
    }

    public float getMarginLeft() {
        return marginLeft;
    }

    public float getMarginRight() {
        return marginRight;
    }

    public float getMarginTop() {
        return marginTop;
    }

    /**
     * @deprecated Use {@link #getXlsTemplateResource()}.
     */
    @Deprecated
    public String getXlsTemplate() {
        return xlsTemplate;
    }

    public Resource getXlsTemplateResource() {
        return this.xlsTemplateResource;
    }

    /**
     * Builds a new array from the mask on each call, in enum declaration order.
     */
    public RuleReportContentFlags[] getEnabledRuleReportContentFlags() {
        return RuleReportContentFlags.fromMask(this.enabledRuleReportContentFlags);
    }

    /**
     * @deprecated Use {@link #setXlsTemplateResource(Resource)}.
     */
    @Deprecated
    public void setXlsTemplate(String template) {
        this.xlsTemplate = template;
    }

    public void setXlsTemplateResource(Resource template) {
        this.xlsTemplateResource = template;
    }

    /**
     * Converts the margins to points and caps each at half the page's width or height, so opposite
     * margins can never overlap. The caps use the unrotated page even in landscape. For example,
     * A4 is 595 by 842 points, so the default 0.5-inch margin of 36 points stays well under the
     * 297.5 and 421 caps. In landscape the page is rotated but the margins are not swapped.
     */
    public Document getDocument () {
        Rectangle pageRect = new Rectangle(pageSize);

        float leftMargin = toPoints(marginLeft);
        float rightMargin = toPoints(marginRight);
        float topMargin = toPoints(marginTop);
        float bottomMargin = toPoints(marginBottom);

        leftMargin = Math.min(leftMargin, pageRect.getWidth() * 0.5f);
        rightMargin = Math.min(rightMargin, pageRect.getWidth() * 0.5f);
        topMargin = Math.min(topMargin, pageRect.getHeight() * 0.5f);
        bottomMargin = Math.min(bottomMargin, pageRect.getHeight() * 0.5f);

        return new Document(
                isPortrait() ? pageRect : pageRect.rotate()
                , leftMargin, rightMargin, topMargin, bottomMargin);

    }

    /**
     * Internal units are converted to decimal inches, then multiplied by 72 points per inch; the
     * default margin comes back as 0.5 × 72 = 36 points.
     */
    private float toPoints (float value) {
        return 72 * (float) LengthUnitType.DECIMAL_INCHES.getExternalValue(value);
    }

    public boolean isPageBreakBetweenSlides() {
        return pageBreakBetweenSlides;
    }

    /**
     * Any path that is not an existing directory is silently replaced with defaultPath.
     */
    public void setPath(String path) {
        File f = new File(path);
        if (f.exists() && f.isDirectory()){
            this.path = path;
        }else{
            this.path = defaultPath;
        }
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setPageSize(PageSizeEnumeration pageSize) {
        this.pageSize = pageSize;
    }

    /**
     * Negative values are stored as their absolute values. No upper bound is applied here;
     * getDocument caps the margins against the page size.
     */
    public void setMargins(float left, float right, float top, float bottom) {
        this.marginLeft = Math.abs(left);
        this.marginRight = Math.abs(right);
        this.marginTop = Math.abs(top);
        this.marginBottom = Math.abs(bottom);
    }

    public void setPortrait(boolean portrait) {
        this.portrait = portrait;
    }

    public void setPageBreakBetweenSlides(boolean pageBreakBetweenSlides) {
        this.pageBreakBetweenSlides = pageBreakBetweenSlides;
    }

    public void setReportParameters(boolean reportParameters) {
        this.reportParameters = reportParameters;
    }

    public boolean isReportParameters() {
        return reportParameters;
    }

    /**
     * The array is stored by reference. Its first element is the one saveSettings persists.
     */
    public void setFormats(ReportFormat[] formats) {
        this.formats = formats;
    }

    public ReportFormat[] getFormats() {
        return formats;
    }

    /**
     * The ordinals serve both as saved preference values and as indexes for the legacy per-format
     * flags in loadSetting, so the constant order matters.
     */
    public enum ReportFormat
    {
        XML(".xml", "XML"), PDF(".pdf", "PDF"), RTF(".rtf", "RTF"), EXCEL(new String[] {".xlsx",".xls"}, "Excel"),
        /**
         * BCF and BCF2 share the ".bcfzip" extension, so accept cannot tell them apart.
         */
        BCF(".bcfzip", "v1.0"), BCF2(".bcfzip", "v2.0"), BCF2_1(".bcf", "v2.1");

        private final String name;
        private final String defaultExtension;

        private final String[] extensions;

        ReportFormat(String extension, String name){
            this(new String[]{extension}, name);
        }

        /**
         * The first extension becomes the default, for example ".xlsx" for EXCEL.
         */
        ReportFormat(String[] extensions, String name){
            this.name = name;
            this.extensions = extensions;
            this.defaultExtension = extensions[0];
        }

        /**
         * Returns the file name, with the default extension of this format appended if it is missing.
         */
        public String getFileName( String fileName ) {
            // The check is case-sensitive, unlike accept: "report.PDF" becomes "report.PDF.pdf".
            if ( fileName.endsWith( this.defaultExtension ) ) {
                return fileName;
            }
            return fileName + this.defaultExtension;
        }

        @Override
        public String toString()
        {
            return name;
        }

        /**
         * The name is lower-cased and then matched against every extension of this format, so
         * "Data.XLS" is accepted by EXCEL. A null name returns false.
         */
        public boolean accept(String fileName) {

            if(fileName == null)
                return false;

            fileName = fileName.toLowerCase();

            for( String ext : extensions ) {
                if(fileName.endsWith(ext))
                    return true;
            }

            return false;

        }

    }


    /**
     * A fixed set of iText Rectangles, each with a label read from the plugin's strings; the
     * private constructor makes the constants below the only instances.
     */
    public static class PageSizeEnumeration extends Rectangle{
        private final String label;

        public static final PageSizeEnumeration A5 = new PageSizeEnumeration(PageSize.A5, CheckingPlugin.getInstance().getString("PageSize.A5"));
        public static final PageSizeEnumeration A4 = new PageSizeEnumeration(PageSize.A4, CheckingPlugin.getInstance().getString("PageSize.A4"));
        public static final PageSizeEnumeration A3 = new PageSizeEnumeration(PageSize.A3, CheckingPlugin.getInstance().getString("PageSize.A3"));
        public static final PageSizeEnumeration LETTER = new PageSizeEnumeration(PageSize.LETTER, CheckingPlugin.getInstance().getString("PageSize.LETTER"));
        public static final PageSizeEnumeration LEDGER = new PageSizeEnumeration(PageSize.LEDGER, CheckingPlugin.getInstance().getString("PageSize.LEDGER"));
        public static final PageSizeEnumeration HALFLETTER = new PageSizeEnumeration(PageSize.HALFLETTER, CheckingPlugin.getInstance().getString("PageSize.HALFLETTER"));

        /**
         * The order here decides which size get returns when two sizes have the same dimensions.
         */
        public static final PageSizeEnumeration[] ALL = new PageSizeEnumeration[]
                {A5,A4,A3,LETTER,LEDGER,HALFLETTER};

        public static PageSizeEnumeration[] getAll(){
            return ALL;
        }

        /**
         * Uses exact float equality. Values written with putFloat read back unchanged, so saved
         * known sizes round-trip; any other width and height pair yields A4.
         */
        public static PageSizeEnumeration get(float width, float height){

            PageSizeEnumeration pageSize = A4;

            for (int i = 0; i < ALL.length; i++) {
                if(ALL[i].getWidth() == width && ALL[i].getHeight() == height){
                    pageSize = ALL[i];
                    break;
                }
            }
            return pageSize;
        }

        private PageSizeEnumeration(Rectangle pageSize, String label){
            super(pageSize);
            this.label = label;
        }

        @Override
        public String toString(){
            return label;
        }

    }

    /**
     * Each constant carries either a severity or a decision state, and the other field is null.
     * The ordinal is the bit position in the saved mask.
     */
    public enum RuleReportContentFlags {

        CRITICAL(IssueSeverity.MAJOR), MODERATE(IssueSeverity.NORMAL), LOW(IssueSeverity.MINOR),
        REJECTED(DecisionState.REJECTED), ACCEPTED(DecisionState.ACCEPTED);

        private final DecisionState state;
        private final IssueSeverity severity;

        RuleReportContentFlags(DecisionState decisionState){
            this.state = decisionState;
            this.severity = null;
        }

        RuleReportContentFlags(IssueSeverity issueSeverity){
            this.severity = issueSeverity;
            this.state = null;
        }

        public IssueSeverity getSeverity() {
            return severity;
        }

        public DecisionState getState() {
            return state;
        }

        /**
         * For example, {CRITICAL, REJECTED} gives 1 | 8 = 9.
         */
        private static int toMask( RuleReportContentFlags[] flags ){
            int mask = 0;
            for(RuleReportContentFlags f : flags)
                mask |= 1 << f.ordinal();
            return mask;
        }

        /**
         * Tests one bit per constant, so any higher bits in the mask are ignored; mask 9 yields
         * [CRITICAL, REJECTED].
         */
        private static RuleReportContentFlags[] fromMask( int mask ){
            ArrayList<RuleReportContentFlags> flagArray = new ArrayList<>();
            for( RuleReportContentFlags flag : RuleReportContentFlags.values()) {
                if( (mask & (1 << flag.ordinal()) ) != 0){
                    flagArray.add(flag);
                }
            }
            return flagArray.toArray(new RuleReportContentFlags[flagArray.size()]);
        }

    }

}
