<#-- The main page: the contents, then every shown section of the report -->
<ul class="toc">
<#list sections as s><#if s.shownInParent && s.id != section.id && s.id != "TableOfContents">
<li><a href="${report.getUrl(s)}">${s.title}</a></li>
</#if></#list>
</ul>
<#list sections as s><#if s.shownInParent && s.id != section.id && s.id != "TableOfContents">
<div class="section" id="${s.id}">
${body(s)}
</div>
</#if></#list>
