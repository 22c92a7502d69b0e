/*
 * Extracts an attribute of a page element whose name is computed at extraction time. The name
 * source is assembled with the same assembler, decoded as UTF-8, and passed to
 * WebElement.getAttribute.
 */
package com.dalvinia.trainer.playback.datasource2.browser;

import com.aldelix.param.OutOfDataError;
import com.dalvinia.trainer.playback.datasource2.DataSource;
import com.dalvinia.trainer.playback.datasource2.DataSourceAssembler;

import org.openqa.selenium.WebElement;

import java.nio.charset.StandardCharsets;

/**
 * Reads an attribute of an element; the attribute name is itself the value of a source.
 */
public class GetDomAttributeText implements ElementValueExtractor
{
	public GetDomAttributeText(DataSource<?> attribute_name)
	{
		if (attribute_name == null)
			throw new NullPointerException("attribute_name");
		_attribute_name = attribute_name;
	}

	@Override
	public String extract(WebElement element, DataSourceAssembler assembler) throws OutOfDataError
	{
		String name = new String(DataSourceAssembler.getValueAsByteArray(assembler, _attribute_name), StandardCharsets.UTF_8);
		// The attribute's string is returned unchanged. A null result becomes an empty value in
		// ElementLocatorDataSource through BrowserSources.toBuffer.
		return element.getAttribute(name);
	}

	@Override
	public String toString()
	{
		return "attribute " + _attribute_name;
	}

	private final DataSource<?> _attribute_name;
	private static final long serialVersionUID = 1L;
}
