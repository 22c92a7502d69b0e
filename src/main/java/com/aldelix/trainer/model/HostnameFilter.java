package com.aldelix.trainer.model;

import com.aldelix.net.WebPage;

import java.util.function.Predicate;

/**
 * Lets through the pages of a testcase that are not hidden by the hostname selection (see
 * {@link HTTPTestCase#setFilteredHostnames(java.util.Set)}).
 */
public class HostnameFilter implements Predicate<WebPage>
{
	@Override
	public boolean test(WebPage page)
	{
		return !page.getFilteredByHostname();
	}
}
