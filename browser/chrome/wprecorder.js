// The recorder of the browser: in the extension's service worker it reports navigations and sends
// every event to the recorder; in each page it reports the page load, clicks and field changes.
// The recorder's address is put in place of the marker when the extension is set up.
var RECORDER_URL = "##RecorderURL##";

if (typeof document === "undefined") {
	var queue = Promise.resolve();
	var send = function (event) {
		queue = queue.then(function () {
			return fetch(RECORDER_URL, {method: "POST", body: JSON.stringify(event)}).catch(function () {});
		});
	};
	var recorded = function (details) {
		return details.frameId === 0 && /^(https?|file):/.test(details.url);
	};
	chrome.webNavigation.onBeforeNavigate.addListener(function (details) {
		if (recorded(details)) send({type: "onBeforeNavigate", url: details.url});
	});
	var committed = {};
	chrome.webNavigation.onCommitted.addListener(function (details) {
		if (recorded(details)) {
			committed[details.tabId] = true;
			send({type: "onCommitted", url: details.url, transitionType: details.transitionType,
				transitionQualifiers: details.transitionQualifiers});
		}
	});
	chrome.runtime.onMessage.addListener(function (event, sender) {
		// a page loaded in a tab whose navigation came before this worker was listening: the
		// browser was sent there at its start
		if (event.type === "onLoad" && sender.tab && !committed[sender.tab.id]) {
			committed[sender.tab.id] = true;
			send({type: "onCommitted", url: event.url, transitionType: "typed", transitionQualifiers: []});
		}
		send(event);
	});
} else {
	var describe = function (element, with_text) {
		var attributes = {};
		for (var i = 0; i < element.attributes.length; i++) {
			attributes[element.attributes[i].name] = element.attributes[i].value;
		}
		var description = {tagName: element.tagName, attributes: attributes, visible: element.getClientRects().length > 0,
			selected: !!(element.checked || element.selected)};
		if (with_text) description.text = (element.innerText || element.textContent || "").trim();
		if (element.value !== undefined) description.value = String(element.value);
		if (element.tagName === "SELECT") {
			description.selectedIndex = element.selectedIndex;
			description.options = Array.prototype.map.call(element.options, function (option) {
				return {tagName: "OPTION", text: option.text, value: option.value, selected: option.selected};
			});
		}
		if (element.parentElement) description.parentElement = describe(element.parentElement, false);
		return description;
	};
	var report = function (type, element) {
		var event = {type: type, url: location.href, title: document.title};
		if (element) event.target_element = describe(element, true);
		chrome.runtime.sendMessage(event, function () { return chrome.runtime.lastError; });
	};
	report("onLoad");
	document.addEventListener("click", function (e) { report("click", e.target); }, true);
	document.addEventListener("change", function (e) { report("change", e.target); }, true);
}
