package com.dalvinia.trainer.playback.datasource2.browser;

import com.aldelix.param.OutOfDataError;
import com.dalvinia.trainer.playback.datasource2.DataSourceAssembler;

import org.openqa.selenium.WebElement;

import java.io.Serializable;

/**
 * Reads a value from an element of the page.
 */
public interface ElementValueExtractor extends Serializable
{
	String extract(WebElement element, DataSourceAssembler assembler) throws OutOfDataError;
}
