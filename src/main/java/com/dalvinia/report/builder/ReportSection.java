package com.dalvinia.report.builder;

import com.aldelix.util.TextFactory;
import com.dalvinia.report.provider.EntireReportDataProvider;
import com.dalvinia.util.PropertyMap;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A part of a report that is rendered from a template into a page (or into its parent's page).
 */
public abstract class ReportSection {

	/**
	 * @param parent the section this one belongs to, or null for the root
	 * @param id identifies the section within the report; also its resource name
	 * @param template_name the template the section is rendered with
	 */
	protected ReportSection(CompoundSection parent, String id, String template_name) {
		_parent = parent;
		_id = id;
		_template_name = template_name;
	}

	public String getId() {
		return _id;
	}

	/** The title of the section, looked up as text "ReportSection.&lt;id&gt;". */
	public String getTitle() {
		String key = "ReportSection." + _id;
		if (TextFactory.isTextExists(key))
			return TextFactory.getText(key);
		return _id;
	}

	public String getTemplateName() {
		return _template_name;
	}

	public CompoundSection getParent() {
		return _parent;
	}

	/** The root section of the report. */
	public RootSection getRootSection() {
		ReportSection section = this;
		while (section.getParent() != null)
			section = section.getParent();
		return section instanceof RootSection ? (RootSection) section : null;
	}

	/** Whether the section is shown within its parent. */
	public boolean isShownInParent() {
		return _shown_in_parent;
	}

	public void setShowInParent(boolean show) {
		_shown_in_parent = show;
	}

	/**
	 * The values the template of this section is rendered with. Built on first use by
	 * {@link #buildModel(Map)}.
	 */
	public synchronized Map<String, Object> getModel() {
		if (_model == null) {
			Map<String, Object> model = new LinkedHashMap<String, Object>();
			model.put("section", this);
			buildModel(model);
			_model = model;
		}
		return _model;
	}

	/** Fills the template values of this section. */
	protected void buildModel(Map<String, Object> model) {
	}

	/** Registers the files and values this section needs with the report-wide data provider. */
	public void initializeSharedDataProvider(EntireReportDataProvider provider) {
	}

	/** Stores the state of the section (its visibility) in the properties. */
	public void saveState(PropertyMap properties) {
		properties.setBoolean(getStateKey(), _shown_in_parent);
	}

	/** Restores the state stored by {@link #saveState(PropertyMap)}. */
	public void restoreState(PropertyMap properties) {
		_shown_in_parent = properties.getBoolean(getStateKey(), _shown_in_parent);
	}

	private String getStateKey() {
		return "section." + _id + ".visible";
	}

	@Override
	public String toString() {
		return _id;
	}

	private final CompoundSection _parent;
	private final String _id;
	private final String _template_name;
	private boolean _shown_in_parent = true;
	private Map<String, Object> _model;
}
