<h2>${section.title}</h2>
<p>User capacity: <b>${user_capacity}</b> (the highest user level at which every goal was met)</p>
<div class="chart">${chart(capacity_chart)}</div>
<table class="metrics">
<tr><th>Item</th><#list user_levels as level><th>${level}</th></#list></tr>
<#list capacity.analyzedItems as item>
<tr><td>${item.name}</td>
<#list user_levels as level>
<#assign evaluated = false><#assign failed = false>
<#list item.getOutcomes(level?index) as outcome><#if outcome??><#assign evaluated = true><#if !outcome><#assign failed = true></#if></#if></#list>
<td><#if !evaluated>-<#elseif failed><img src="${data["fail.gif"]}" alt="failed"><#else><img src="${data["pass.gif"]}" alt="passed"></#if></td>
</#list>
</tr>
</#list>
</table>
