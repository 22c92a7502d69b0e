/*
 * Reads a value from one element of the current page during assembly. The locator finds the
 * element in the browser of the running step, the extractor turns it into a string, and that
 * string is added as one UTF-8 buffer. A missing element ends assembly with OutOfDataError, just
 * as a missing browser does.
 */
package com.dalvinia.trainer.playback.datasource2.browser;

import com.aldelix.param.OutOfDataError;
import com.dalvinia.realbrowsers.model.locators.ElementLocator;
import com.dalvinia.trainer.playback.datasource2.BaseDataSource;
import com.dalvinia.trainer.playback.datasource2.DataSourceAssembler;
import com.dalvinia.trainer.playback.datasource2.DataSourceInitializer;
import com.dalvinia.trainer.playback.datasource2.RealBrowser;

import org.openqa.selenium.NoSuchElementException;
import org.openqa.selenium.WebElement;

import java.nio.ByteBuffer;
import java.util.List;

/**
 * A value read from an element of the page: the element is found with a locator, and the value is
 * taken from it by an extractor (its text or an attribute).
 */
public class ElementLocatorDataSource extends BaseDataSource<RealBrowser>
{
	public ElementLocatorDataSource(ElementLocator locator, ElementValueExtractor extractor)
	{
		super(DataSourceInitializer.createAutomaticContext());
		if (locator == null)
			throw new NullPointerException("locator");
		_locator = locator;
		_extractor = extractor;
	}

	public ElementLocator getLocator()
	{
		return _locator;
	}

	public ElementValueExtractor getExtractor()
	{
		return _extractor;
	}

	@Override
	public void assemble(DataSourceAssembler assembler, List<ByteBuffer> into) throws OutOfDataError
	{
		WebElement element;
		try
		{
			// getDriver throws OutOfDataError itself when no browser is available. Only a
			// NoSuchElementException from the lookup is converted here.
			element = _locator.findElement(BrowserSources.getDriver());
		}
		catch (NoSuchElementException e)
		{
			OutOfDataError error = new OutOfDataError("element not found: " + _locator);
			error.initCause(e);
			throw error;
		}
		// The assembler is passed on so that an extractor can assemble sources of its own, such as
		// an attribute name. A null string from the extractor becomes an empty value.
		into.add(BrowserSources.toBuffer(_extractor.extract(element, assembler)));
	}

	@Override
	public String toString()
	{
		return "{" + _extractor + " of " + _locator + "}";
	}

	private final ElementLocator _locator;
	private final ElementValueExtractor _extractor;
	private static final long serialVersionUID = 1L;
}
