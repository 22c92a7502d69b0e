<h2>${section.title}</h2>
<ul class="toc">
<#list entries as entry>
<li><a href="${entry.url}">${entry.title}</a></li>
</#list>
</ul>
