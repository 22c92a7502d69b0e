package com.dalvinia.report.export;

import com.aldelix.util.Debug;
import com.dalvinia.chart.ChartImageWriter;
import com.dalvinia.chart.WpiChart;
import com.dalvinia.report.builder.CompoundReport;
import com.dalvinia.report.builder.FileResource;
import com.dalvinia.report.builder.ReportResource;
import com.dalvinia.report.builder.ReportSection;
import com.dalvinia.report.builder.SectionResource;
import com.dalvinia.report.provider.EntireReportDataProvider;

import freemarker.cache.ClassTemplateLoader;
import freemarker.core.HTMLOutputFormat;
import freemarker.template.Configuration;
import freemarker.template.DefaultObjectWrapper;
import freemarker.template.DefaultObjectWrapperBuilder;
import freemarker.template.TemplateException;
import freemarker.template.TemplateExceptionHandler;
import freemarker.template.TemplateMethodModelEx;
import freemarker.template.TemplateModelException;
import freemarker.template.utility.DeepUnwrap;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

/**
 * Writes a report to a folder: each shown section is rendered with its FreeMarker template (between
 * the report's header and footer templates) into the page its resource names, the charts the
 * pages show are drawn to PNG images, and the report's files (logo, style sheets, images) are
 * copied next to them. The main page is the index section's page.
 */
public class ReportExporter {

	public ReportExporter(CompoundReport report) {
		_report = report;
		_config = new Configuration(Configuration.VERSION_2_3_34);
		_config.setTemplateLoader(new ClassTemplateLoader(FileResource.class, "/" + FileResource.RESOURCE_FOLDER));
		_config.setDefaultEncoding("UTF-8");
		_config.setOutputFormat(HTMLOutputFormat.INSTANCE);
		_config.setTemplateExceptionHandler(TemplateExceptionHandler.RETHROW_HANDLER);
		_config.setLogTemplateExceptions(false);
		_wrapper = new DefaultObjectWrapperBuilder(Configuration.VERSION_2_3_34).build();
		_config.setObjectWrapper(_wrapper);
	}

	/** Writes the report into the folder and returns its main page. */
	public File export(File folder) throws IOException, TemplateException {
		folder.mkdirs();
		_folder = folder;
		_report.getResourceManager().setBaseDirectory(folder);
		for (ReportResource resource : _report.getResourceManager().getResources()) {
			if (resource instanceof SectionResource && ((SectionResource) resource).getSection().isShownInParent())
				writePage(((SectionResource) resource).getSection(), new File(folder, resource.getUrl()));
		}
		// files are copied last: pages may register more of them while they are rendered
		List<String> missing = new ArrayList<String>();
		for (ReportResource resource : _report.getResourceManager().getResources()) {
			if (resource instanceof FileResource && !resource.getName().endsWith(".ftl")
					&& !copy((FileResource) resource, new File(folder, resource.getUrl())))
				missing.add(resource.getName());
		}
		if (!missing.isEmpty())
			Debug.log.out("ReportExporter.export() - report files not found: " + missing);
		return new File(folder, _report.getResourceManager().getResourceByName("Summary").getUrl());
	}

	private void writePage(ReportSection section, File file) throws IOException, TemplateException {
		EntireReportDataProvider provider = _report.getReportDataProvider();
		Map<String, Object> model = createModel(section);
		try (Writer out = new OutputStreamWriter(Files.newOutputStream(file.toPath()), StandardCharsets.UTF_8)) {
			if (provider.getHeaderTemplate() != null)
				_config.getTemplate(provider.getHeaderTemplate()).process(model, out);
			_config.getTemplate(section.getTemplateName()).process(model, out);
			if (provider.getFooterTemplate() != null)
				_config.getTemplate(provider.getFooterTemplate()).process(model, out);
		}
	}

	/**
	 * The values a template sees: the report-wide values (also as "data", for names that are not
	 * identifiers), then the section's own values, the report, the metric catalogue ("metrics"),
	 * "chart" (draws a chart and gives its image tag) and "body" (the content of another section).
	 */
	private Map<String, Object> createModel(ReportSection section) throws TemplateModelException {
		Map<String, Object> values = _report.getReportDataProvider().getValues();
		Map<String, Object> model = new HashMap<String, Object>(values);
		model.put("data", values);
		model.putAll(section.getModel());
		model.put("report", _report);
		model.put("metrics", _wrapper.getStaticModels().get("com.dalvinia.datamodel.metrics.PredefinedMetricDefinition"));
		model.put("chart", (TemplateMethodModelEx) args -> HTMLOutputFormat.INSTANCE.fromMarkup(chartTag((WpiChart) DeepUnwrap.unwrap((freemarker.template.TemplateModel) args.get(0)))));
		model.put("body", (TemplateMethodModelEx) args -> HTMLOutputFormat.INSTANCE.fromMarkup(renderBody((ReportSection) DeepUnwrap.unwrap((freemarker.template.TemplateModel) args.get(0)))));
		return model;
	}

	private String renderBody(ReportSection section) throws TemplateModelException {
		StringWriter out = new StringWriter();
		try {
			_config.getTemplate(section.getTemplateName()).process(createModel(section), out);
		} catch (IOException | TemplateException e) {
			throw new TemplateModelException("cannot render section " + section.getId(), e);
		}
		return out.toString();
	}

	/** Draws the chart (once) into the report's folder and returns the image tag that shows it. */
	private String chartTag(WpiChart chart) throws TemplateModelException {
		String name = _charts.get(chart);
		if (name == null) {
			name = "chart" + (_charts.size() + 1) + ".png";
			try {
				ChartImageWriter.writePNG(chart, new File(_folder, name), _report.getDefaultChartSize());
			} catch (IOException e) {
				throw new TemplateModelException("cannot write " + name, e);
			}
			_charts.put(chart, name);
		}
		return _report.getChartTagStart() + name + _report.getChartTagEnd();
	}

	/** Copies the file; false when it does not exist. */
	private static boolean copy(FileResource resource, File target) throws IOException {
		try (InputStream in = resource.openStream()) {
			if (in == null)
				return false;
			target.getParentFile().mkdirs();
			Files.copy(in, target.toPath(), StandardCopyOption.REPLACE_EXISTING);
			return true;
		}
	}

	private final CompoundReport _report;
	private final Configuration _config;
	private final DefaultObjectWrapper _wrapper;
	private final Map<WpiChart, String> _charts = new IdentityHashMap<WpiChart, String>();
	private File _folder;
}
