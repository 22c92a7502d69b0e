<h2>${section.title}</h2>
<table class="figures">
<tr><th>Goals met</th><td>${goals_passed}</td></tr>
<tr><th>Goals missed</th><td>${goals_failed}</td></tr>
<tr><th>Goals not evaluated</th><td>${goals_not_evaluated}</td></tr>
</table>
<#if failed_pages?has_content>
<h3>Pages that missed a goal</h3>
<ul><#list failed_pages as page><li>${page}</li></#list></ul>
</#if>
<#if failed_transactions?has_content>
<h3>Transactions that missed a goal</h3>
<ul><#list failed_transactions as transaction><li>${transaction}</li></#list></ul>
</#if>
