<h2>${section.title}</h2>
<#if !engines?has_content><p>No engine metrics were collected.</p></#if>
<#list engines as engine>
<h3>${engine.name!""}</h3>
<table class="figures">
<tr><th>Maximum CPU</th><td>${engine.max_cpu}</td></tr>
<tr><th>Maximum memory</th><td>${engine.max_memory}</td></tr>
<tr><th>Maximum users</th><td>${engine.max_users}</td></tr>
</table>
<#if engine.chart??><div class="chart">${chart(engine.chart)}</div></#if>
</#list>
