/*
 * Provides three shared page sources, plus helpers that browser sources use to reach the current
 * browser and to turn strings into bytes. Each PageSource reads from the WebDriver of the testcase
 * context that is current on the calling thread at assembly time, so assembling outside a running
 * step fails with OutOfDataError. A kind number chooses what is read, and readResolve maps a
 * deserialized PageSource back to the matching constant.
 */
package com.dalvinia.trainer.playback.datasource2.browser;

import com.aldelix.param.OutOfDataError;
import com.dalvinia.realbrowsers.model.exceptions.TestcaseFailure;
import com.dalvinia.realbrowsers.model.testcase.SteppedTestcaseExecutionContext;
import com.dalvinia.trainer.playback.datasource2.BaseDataSource;
import com.dalvinia.trainer.playback.datasource2.DataSource;
import com.dalvinia.trainer.playback.datasource2.DataSourceAssembler;
import com.dalvinia.trainer.playback.datasource2.DataSourceInitializer;
import com.dalvinia.trainer.playback.datasource2.RealBrowser;

import org.openqa.selenium.By;
import org.openqa.selenium.WebDriver;

import java.io.ObjectStreamException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.List;

/**
 * Sources that read the page shown in the browser of the virtual user being played.
 */
public final class BrowserSources
{
	private BrowserSources()
	{
	}

	/** The title of the page. */
	public static final DataSource<RealBrowser> TITLE = new PageSource(PageSource.TITLE_KIND);
	/** The URL of the page. */
	public static final DataSource<RealBrowser> URL = new PageSource(PageSource.URL_KIND);
	/** The visible text of the page. */
	public static final DataSource<RealBrowser> TEXT_ON_PAGE = new PageSource(PageSource.TEXT_KIND);

	/**
	 * Returns the browser of the virtual user whose testcase step is being executed on this
	 * thread.
	 */
	static WebDriver getDriver() throws OutOfDataError
	{
		SteppedTestcaseExecutionContext context = SteppedTestcaseExecutionContext.getCurrentContext();
		// No context means this thread is not executing a testcase step, and that is reported as
		// missing data.
		if (context == null)
			throw new OutOfDataError("no browser is available to read from");
		try
		{
			return context.getBrowserInstance().getDriver();
		}
		catch (TestcaseFailure e)
		{
			// A TestcaseFailure while getting the browser becomes an OutOfDataError, with the
			// failure kept as its cause, so callers handle only the error that assemble declares.
			OutOfDataError error = new OutOfDataError("the browser is not available: " + e.getMessage());
			error.initCause(e);
			throw error;
		}
	}

	static ByteBuffer toBuffer(String text)
	{
		// A null string becomes an empty buffer rather than an exception, and text is encoded as
		// UTF-8.
		return ByteBuffer.wrap((text == null ? "" : text).getBytes(StandardCharsets.UTF_8));
	}

	private static final class PageSource extends BaseDataSource<RealBrowser>
	{
		PageSource(int kind)
		{
			super(DataSourceInitializer.createAutomaticContext());
			_kind = kind;
		}

		@Override
		public void assemble(DataSourceAssembler assembler, List<ByteBuffer> into) throws OutOfDataError
		{
			WebDriver driver = getDriver();
			String value;
			switch (_kind)
			{
				case TITLE_KIND:
					value = driver.getTitle();
					break;
				case URL_KIND:
					value = driver.getCurrentUrl();
					break;
				// Any kind other than title or URL, which here means TEXT_KIND, reads the text of
				// the body element.
				default:
					value = driver.findElement(By.tagName("body")).getText();
					break;
			}
			into.add(toBuffer(value));
		}

		/**
		 * Returns the matching shared constant, so code that compares with TITLE, URL or
		 * TEXT_ON_PAGE by identity still matches after deserialization. An unknown kind maps to
		 * TEXT_ON_PAGE.
		 */
		private Object readResolve() throws ObjectStreamException
		{
			switch (_kind)
			{
				case TITLE_KIND:
					return TITLE;
				case URL_KIND:
					return URL;
				default:
					return TEXT_ON_PAGE;
			}
		}

		@Override
		public String toString()
		{
			switch (_kind)
			{
				case TITLE_KIND:
					return "{page title}";
				case URL_KIND:
					return "{page URL}";
				default:
					return "{text on page}";
			}
		}

		/**
		 * These kinds are switched on in assemble, readResolve and toString, and each switch falls
		 * back to the text case, so a new kind must be added to all three.
		 */
		static final int TITLE_KIND = 0, URL_KIND = 1, TEXT_KIND = 2;
		private final int _kind;
		private static final long serialVersionUID = 1L;
	}
}
