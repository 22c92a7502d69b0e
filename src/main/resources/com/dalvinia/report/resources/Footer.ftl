</div>
<div class="footer">${data["footer.message"]!""}</div>
</body>
</html>
