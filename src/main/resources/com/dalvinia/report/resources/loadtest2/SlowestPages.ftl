<h2>${section.title}</h2>
<#if pages_by_time??>
<h3>Highest page durations over time</h3>
<table class="metrics slowest-pages">
<tr><th>Page</th><th>Peak duration</th><th>Average duration</th></tr>
<#list pages_by_time as item>
<tr><td>${item.name}</td><td>${item.peakValueString}</td><td>${item.page.renderMetricOverall(metrics.AVG_DUR)}</td></tr>
</#list>
</table>
<#if chart_by_time??><div class="chart">${chart(chart_by_time)}</div></#if>
</#if>
<#if pages_by_users??>
<h3>Highest average page durations by user level</h3>
<table class="metrics">
<tr><th>Page</th><th>Peak average duration</th></tr>
<#list pages_by_users as item>
<tr><td>${item.name}</td><td>${item.peakValueString}</td></tr>
</#list>
</table>
<#if chart_by_users??><div class="chart">${chart(chart_by_users)}</div></#if>
</#if>
