<#import "../macros.ftl" as m>
<h2>${section.title}</h2>
<h3>Test summary</h3>
<@m.metric_table facade=analysis columns=summary_metrics/>
<#list testcases as entry>
<h3>${entry.name}</h3>
<table class="metrics">
<tr><th>Page</th><th>Completed</th><th>Failed</th><th>Average duration</th><th>Maximum duration</th></tr>
<#list entry.pages as page>
<tr><td>${page.name}</td><td>${page.renderMetricSummation(metrics.COMPLETIONS)}</td><td>${page.renderMetricSummation(metrics.FAILURES)}</td><td>${page.renderMetricOverall(metrics.AVG_DUR)}</td><td>${page.renderMetricMaximum(metrics.MAX_DUR)}</td></tr>
</#list>
</table>
</#list>
<#if hosts?has_content>
<h3>Hosts</h3>
<table class="metrics">
<tr><th>Host</th><th>Transactions</th><th>Completed</th><th>Failed</th><th>Bytes</th></tr>
<#list hosts as host><tr><td>${host.host}</td><td>${host.numberTransactions}</td><td>${host.completions}</td><td>${host.failures}</td><td>${host.bytes}</td></tr></#list>
</table>
</#if>
