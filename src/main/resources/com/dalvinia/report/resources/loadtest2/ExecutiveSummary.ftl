<h2>${section.title}</h2>
<table class="figures">
<tr><th>Test</th><td>${name}</td></tr>
<tr><th>Started</th><td>${start_time}</td></tr>
<tr><th>Duration</th><td>${duration}</td></tr>
<tr><th>Maximum users</th><td class="max-users">${max_users}</td></tr>
<tr><th>Total hits</th><td class="total-hits">${total_hits}</td></tr>
<tr><th>${total_repeats_label}</th><td>${total_repeats}</td></tr>
<tr><th>${total_failures_label}</th><td class="total-failures">${total_failures}</td></tr>
<tr><th>Peak hits/sec</th><td>${peak_hits_sec}</td></tr>
<tr><th>Peak transfer speed</th><td>${peak_transfer_speed}</td></tr>
<tr><th>Peak cases/min</th><td>${peak_cases_min}</td></tr>
<tr><th>User capacity</th><td>${user_capacity}</td></tr>
</table>
<#if page_duration_chart??>
<h3>Page durations</h3>
<div class="chart">${chart(page_duration_chart)}</div>
</#if>
