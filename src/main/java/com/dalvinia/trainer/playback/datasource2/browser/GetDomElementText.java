/*
 * A stateless extractor that returns the visible text of an element and does not use the
 * assembler.
 */
package com.dalvinia.trainer.playback.datasource2.browser;

import com.dalvinia.trainer.playback.datasource2.DataSourceAssembler;

import org.openqa.selenium.WebElement;

import java.io.ObjectStreamException;

/**
 * Reads the visible text of an element.
 */
public final class GetDomElementText implements ElementValueExtractor
{
	public static final GetDomElementText TEXT = new GetDomElementText();

	private GetDomElementText()
	{
	}

	@Override
	public String extract(WebElement element, DataSourceAssembler assembler)
	{
		return element.getText();
	}

	/**
	 * Deserialization yields the shared TEXT instance, so it stays the only instance in use after
	 * serialization.
	 */
	private Object readResolve() throws ObjectStreamException
	{
		return TEXT;
	}

	@Override
	public String toString()
	{
		return "text";
	}

	private static final long serialVersionUID = 1L;
}
