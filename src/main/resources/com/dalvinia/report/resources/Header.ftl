<!DOCTYPE html>
<html>
<head>
<meta charset="UTF-8">
<title>${data["header.title1"]!""}: ${data["header.title2"]!""} - ${section.title}</title>
<link rel="stylesheet" href="${data["report.css"]}">
<link rel="stylesheet" media="print" href="${data["print.css"]}">
</head>
<body>
<div class="header">
<a href="${report.getUrl(report.getRootSection().getSectionByName("Summary"))}"><img class="logo" src="${data["report-logo"]}" alt="logo"></a>
<h1>${data["header.title1"]!""}</h1>
<div class="subtitle">${data["header.title2"]!""}</div>
</div>
<div class="page">
