/*
 * Base for reports built as a tree of sections under one root section, tying that tree to shared
 * resources, an index, chart settings and template data. The constructor registers the report with
 * ReportManager, builds the root section, adds index and table-of-contents sections, and creates a
 * data provider over the resource manager with an empty parent provider. Subclasses add sections
 * and set a header and footer, whose template names also go to the data provider.
 * initializeSharedDataProvider() loads shared files, strings and links, then lets the root section
 * add its own; file and logo links resolve through the resource manager, registering resources on
 * demand.
 */
package com.dalvinia.report.builder;

import com.aldelix.trainer.model.SystemProperties;
import com.aldelix.util.Debug;
import com.aldelix.util.TextFactory;
import com.dalvinia.datamodel.metrics.renderers.ReportContext;
import com.dalvinia.report.Report2;
import com.dalvinia.report.ReportGuiEventListener;
import com.dalvinia.report.ReportManager;
import com.dalvinia.report.export.IndexSection;
import com.dalvinia.report.export.TableOfContentsSection;
import com.dalvinia.report.provider.EntireReportDataProvider;
import com.dalvinia.report.provider.NullDataProvider;
import com.dalvinia.util.PropertyMap;

import java.awt.Dimension;
import java.io.File;
import java.util.ArrayList;

public abstract class CompoundReport implements Report2 {

    protected CompoundReport(String name) {
        ReportManager.getInstance().register(this);
        _name = name;
        _root_section = new RootSection(this);
        _context = new ReportContext(this);
        _index = new ReportIndex();
        // The resource manager is set by a field initializer, so it already exists here, before
        // the constructor body runs.
        _report_data_provider = new EntireReportDataProvider(this, _resource_manager);
        _report_data_provider.setParent(new NullDataProvider());
        // These two are added before any sections a subclass constructor adds.
        addSection(new IndexSection(getRootSection()));
        addSection(new TableOfContentsSection(getRootSection()));

        // Null means no custom logo, and getLogoLink() then serves the bundled logo.png.
        _logo_path = SystemProperties.getInstance().getReportCustomLogoPath();
    }

    public abstract ReportSection getDefaultSection();

    public abstract String getReportKey() ;

    public RootSection getRootSection() {
        return _root_section;
    }

    /**
     * Helper method that adds a section to the root section of this report.
     */
    protected void addSection(ReportSection section) { _root_section.addSection(section); }

    protected void setHeaderSection(ReportSection header) {
        _root_section.setHeader(header);
        // Keeps the data provider's header template matched to the template of the header section.
        _report_data_provider.setHeaderTemplate(header.getTemplateName());
    }

    protected void setFooterSection(ReportSection footer) {
        _root_section.setFooter(footer);
        _report_data_provider.setFooterTemplate(footer.getTemplateName());
    }

    public int getId() { return _id; }
    public void setId(int id) { _id = id; }

    public String getName() {
        return _name;
    }

    public String getURL() {
        // Resolves through the resource registered under the name Summary, so that resource has to
        // be registered before this is called.
        return getResourceManager().getResourceByName("Summary").getFullUrl();
    }

    public String getUrl(ReportSection section) {
        return getResourceManager().getResource(section.getId()).getUrl();
    }

    public String getFullUrl(ReportSection section) {
        return getResourceManager().getResource(section.getId()).getFullUrl();
    }

    public ReportGuiEventListener getGuiEventListener() { return _gui_event_listener; }
    public void setGuiEventListener(ReportGuiEventListener listener) { _gui_event_listener = listener; }

    public ReportResourceManager getResourceManager() {
        return _resource_manager;
    }

    /**
     * Sets the shown-in-parent flag of every section within this report,
     * depending on whether the section's id is contained in the given list.
     * @param visible_sections
     * @return true if any section's visibility was changed
     */
    public boolean setSectionsVisible(ArrayList<Object> visible_sections) {
        if (visible_sections == null) return false; // no change was made, save effort
        else return setSectionsVisible(getRootSection(), visible_sections);
    }

    public void saveState(PropertyMap properties) {
        _root_section.saveState(properties);
    }

    public void restoreState(PropertyMap properties) {
        _root_section.restoreState(properties);
    }

    /**
     * Walks the tree depth first from the given section, the root included: a section is shown
     * only if its id is in the list, so an empty list hides every section. Example: with list [a],
     * a hidden section a and its shown child b end as a shown and b hidden, and the result is
     * true.
     */
    private boolean setSectionsVisible(ReportSection section, ArrayList<Object> visible_sections) {
        boolean changed = false;
        String section_id = section.getId();
        // contains() compares with equals on the list's objects, so only entries equal to the
        // String id match.
        if (visible_sections.contains(section_id)) {
            if (! section.isShownInParent() ) {
                section.setShowInParent(true);
                changed = true;
            }
        } else {
            if (section.isShownInParent()) {
                section.setShowInParent(false);
                changed = true;
            }
        }
        if (section instanceof CompoundSection) {
            for (ReportSection sub_section : ((CompoundSection) section).getSectionList()) {
                // The recursive call runs before changed is consulted, so every subsection is
                // visited even after a change has been found.
                boolean sub_changed = setSectionsVisible(sub_section, visible_sections);
                if (sub_changed) changed = true;
            }
        }
        return changed;
    }

    public ReportIndex getIndex() {
        return _index;
    }

    public String getFileLink(String name) {
        ReportResource resource = getResourceManager().getResource(name);
        // There are three outcomes: a registered resource gives its URL; an unregistered name that
        // exists as a file is registered now and logged; anything else is returned as given, so
        // full URLs pass through unchanged.
        if (resource == null) {
            if (! FileResource.fileExists(name)) {
                Debug.log.out("ReportSection.getFileLink() - unkown file resource requested: " + name);
                return name;  // allows us to pass straight through URLS
            } else {
                resource = new FileResource(this, name);
                getResourceManager().registerResource(resource);
                Debug.log.out("ReportSection.getFileLink() - unregistered file encountered : "
                        + name + " (automatically registering, but the file should be added to the report file list)");
            }
        }
        return resource.getUrl();
    }

    public String getLogoLink() {
        String name;
        // The resource name selects between the bundled logo and the custom file; a name keeps the
        // file it was bound to when first registered, and later calls reuse that resource.
        if (_logo_path == null) name = "logo.png"; else name = "custom-logo";

        ReportResource resource = getResourceManager().getResource(name);
        if (resource == null) {
            if (_logo_path == null) resource = new FileResource(this, name); else resource = new FileResource(this, name, new File(_logo_path));
            getResourceManager().registerResource(resource);
        }

        return resource.getUrl();
    }

    public void setCustomLogo(String path) {
        // A null or nonexistent path clears the custom logo instead of keeping an earlier one.
        if (path != null && new File(path).exists()) _logo_path = path; else _logo_path = null;
    }

    public String getFooterText() {
        // Gives the same text that initializeSharedDataProvider() stores as the footer.message
        // string.
        return TextFactory.getText("Report.footer_message",
            new Object[] { SystemProperties.getInstance().getWebsiteURL(),
                           SystemProperties.getInstance().getSoftwareVersion().toString()});
    }

    public ReportContext getMetricRenderingContext() {
        return _context;
    }

    public Dimension getDefaultChartSize() {
        return _chart_size;
    }

    public void setDefaultChartSize(Dimension chart_size) {
        _chart_size = chart_size;
    }

    public String getChartTagStart() {
        // Built once, from the chart size at the time of the first call; a later
        // setDefaultChartSize() does not change the cached tag, and the size must be set before
        // the first call. Example: 600x400 gives an img tag with width 600 and height 400, left
        // open at src=" for the chart URL, which getChartTagEnd() closes.
        if (_chart_tag_start == null) {
            int displayWidth = (int)_chart_size.getWidth();
            int displayHeight = (int)_chart_size.getHeight();
            _chart_tag_start = "<img width=\""+displayWidth+"\" height=\""+displayHeight+"\" class=\"chart-image\" style=\"display: block; margin: 0 auto;\" src=\"";
        }
        return _chart_tag_start;
    }

    public String getChartTagEnd() {
        return "\"/>";
    }

    public EntireReportDataProvider getReportDataProvider() {
        return _report_data_provider;
    }

    public void initializeSharedDataProvider() {
        // Registers the shared static files (both template sets, stylesheets and images) so they
        // can be linked through the resource manager.
        _report_data_provider.registerFileResource("screencast-link-left.png");
        _report_data_provider.registerFileResource("screencast-link-right.png");
        _report_data_provider.registerFileResource("macros.ftl");
        _report_data_provider.registerFileResource("Header.ftl");
        _report_data_provider.registerFileResource("Footer.ftl");
        _report_data_provider.registerFileResource("report.css");
        _report_data_provider.registerFileResource("modernized-Header.ftl");
        _report_data_provider.registerFileResource("modernized-Footer.ftl");
        _report_data_provider.registerFileResource("modernized-report.css");
        _report_data_provider.registerFileResource("modernized-macros.ftl");
        _report_data_provider.registerFileResource("chart-centering.css");
        _report_data_provider.registerFileResource("print.css");
        _report_data_provider.registerFileResource("export.gif");
        _report_data_provider.registerFileResource("help.gif");
        _report_data_provider.registerFileResource("goalfail.gif");
        _report_data_provider.registerFileResource("pass.gif");
        _report_data_provider.registerFileResource("fail.gif");
        _report_data_provider.registerFileResource("question.png");
        _report_data_provider.registerFileResource("chart-placeholder.png");

        _report_data_provider.addString("footer.message",
            TextFactory.getText("Report.footer_message",
                            new Object[] { SystemProperties.getInstance().getWebsiteURL(),
                                           SystemProperties.getInstance().getSoftwareVersion().toString()}));

        _report_data_provider.addString("software-version", SystemProperties.getInstance().getSoftwareVersion().toString());

        // default the variables to empty
        _report_data_provider.addString( "top-level-metrics.start-time", "");
        _report_data_provider.addString( "top-level-metrics.duration", "");
        _report_data_provider.addString( "top-level-metrics.completed-pages", "");
        _report_data_provider.addString( "top-level-metrics.total-hits", "");
        _report_data_provider.addString( "top-level-metrics.peak-hits-sec", "");
        _report_data_provider.addString( "top-level-metrics.peak-transfer-speed", "");
        _report_data_provider.addString( "top-level-metrics.peak-cases-min", "" );
        _report_data_provider.addString( "top-level-metrics.total-pages-failed", "" );

        // Each link key is resolved through the root section to a permanent link of the same name.
        _report_data_provider.addLink("perfgoals-vid", getRootSection().getPermlink("perfgoals-vid"));
        _report_data_provider.addLink("userlevel-vid", getRootSection().getPermlink("userlevel-vid"));
        _report_data_provider.addLink("waitingusers-vid", getRootSection().getPermlink("waitingusers-vid"));
        _report_data_provider.addLink("usercap-vid", getRootSection().getPermlink("usercap-vid"));
        _report_data_provider.addLink("bandwidth-vid", getRootSection().getPermlink("bandwidth-vid"));

        _report_data_provider.addLink("report-logo", getRootSection().getLogoLink());

        // Runs last, after the shared files, strings and links are in place.
        _root_section.initializeSharedDataProvider(_report_data_provider);
    }

    private ReportResourceManager _resource_manager = new ReportResourceManager();

    private int _id;
    private String _name;
    private RootSection _root_section;
    private ReportIndex _index;
    private ReportContext _context;
    /**
     * Null until setDefaultChartSize() is called; getChartTagStart() reads it.
     */
    private Dimension _chart_size;
    private String _logo_path;

    private ReportGuiEventListener _gui_event_listener; // used when talking to the GUI

    /**
     * Cache for getChartTagStart(); null means the tag has not been built yet.
     */
    private String _chart_tag_start = null;
    private EntireReportDataProvider _report_data_provider;
}
