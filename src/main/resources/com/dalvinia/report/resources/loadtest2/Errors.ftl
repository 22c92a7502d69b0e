<h2>${section.title}</h2>
<p>Errors: <b class="number-errors">${number_errors}</b>, warnings: ${number_warnings}<#if excluded_errors gt 0>, excluded by rules: ${excluded_errors}</#if></p>
<#if error_models?has_content>
<table class="metrics errors">
<tr><th>Error</th><th>Count</th><th>First at</th></tr>
<#list error_models as model>
<tr<#if model.warningOnly> class="warning"</#if>><td>${model.summary}</td><td>${model.count}</td><td>${model.firstTime}</td></tr>
</#list>
</table>
</#if>
<#if failures_chart??><div class="chart">${chart(failures_chart)}</div></#if>
