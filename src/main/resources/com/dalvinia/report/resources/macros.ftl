<#-- A table of the samples of a metric set (facade: a MetricSetAnalysisFacade), one column per metric -->
<#macro metric_table facade columns>
<table class="metrics">
<tr><#list columns as metric><th>${metric.name}</th></#list></tr>
<#if facade.numberSamples gt 0>
<#list 0..<facade.numberSamples as i>
<tr><#list columns as metric><td>${facade.renderMetric(i, metric)}</td></#list></tr>
</#list>
</#if>
</table>
</#macro>
