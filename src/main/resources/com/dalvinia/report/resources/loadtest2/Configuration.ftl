<h2>${section.title}</h2>
<table class="figures">
<tr><th>Load profile</th><td>${config.name}</td></tr>
<tr><th>Sample period</th><td>${config.samplePeriod}</td></tr>
<tr><th>Maximum users</th><td>${config.maxUsers}</td></tr>
</table>
<table class="metrics">
<tr><#list 0..<entries.numberColumns as c><th>${entries.getColumnLabel(c)}</th></#list></tr>
<#if entries.numberRows gt 0><#list 0..<entries.numberRows as r>
<tr><#list 0..<entries.numberColumns as c><td>${entries.getValue(r, c)!""}</td></#list></tr>
</#list></#if>
</table>
