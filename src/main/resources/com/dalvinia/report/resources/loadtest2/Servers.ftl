<h2>${section.title}</h2>
<#if !servers?has_content>
<p>No server was monitored during the test.</p>
</#if>
<#list servers as server>
<h3>${server.name}</h3>
<#if !server.hasData()><p>No samples were collected from this server.</p></#if>
</#list>
<#list server_charts as c><div class="chart">${chart(c)}</div></#list>
<#if server_metrics?has_content>
<table class="metrics">
<tr><th>Metric</th><th>Maximum</th></tr>
<#list server_metrics as metric><tr><td>${metric.name}</td><td>${metric.renderMaximum()}</td></tr></#list>
</table>
</#if>
<#if checks?has_content>
<h3>Server checklist</h3>
<table class="metrics checklist">
<tr><th>Server</th><th>Metric</th><th>Limit</th><th>Maximum</th><th>Result</th></tr>
<#list checks as check>
<tr><td>${check.server}</td><td>${check.metric}</td><td>${check.limit}</td><td>${check.maximum}</td><td><#if check.passed><img src="${data["pass.gif"]}" alt="passed"> passed<#else><img src="${data["fail.gif"]}" alt="failed"> failed</#if></td></tr>
</#list>
</table>
</#if>
