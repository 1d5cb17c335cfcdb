// The page: asks the Python server under /api, which calls the app's Java code.
async function api(path, body) {
  const answer = await fetch("/api/" + path, body === undefined ? {} :
      {method: "POST", body: JSON.stringify(body)});
  return answer.json();
}

const $ = (id) => document.getElementById(id);
const wait = (ms) => new Promise((done) => setTimeout(done, ms));

function size(bytes) {
  const units = ["B", "KB", "MB", "GB"];
  let i = 0;
  while (bytes >= 1024 && i < units.length - 1) { bytes /= 1024; i++; }
  return (i ? bytes.toFixed(1) : bytes) + " " + units[i];
}

function list(into, files, onOpen) {
  into.textContent = "";
  for (const file of files) {
    const row = document.createElement("li");
    row.textContent = file.path || file.name;
    const weight = document.createElement("span");
    weight.className = "size";
    weight.textContent = size(file.size || 0);
    row.appendChild(weight);
    if (onOpen) row.onclick = () => onOpen(file);
    into.appendChild(row);
  }
}

async function refresh() {
  const now = await api("status");
  const radio = now.radio;
  $("radio").textContent = radio.seen ? (radio.name || "The other phone") +
      (radio.close ? " is close." : " is in range; bring it closer.") : "";
  $("need-permission").hidden = now.permitted;
  $("need-bluetooth").hidden = !now.permitted || now.bluetooth;
  $("need-wifi").hidden = now.wifi;
  $("need-location").hidden = now.location;
}

// Called by the app when the user comes back, e.g. from a settings screen.
function cameBack() {
  refresh();
  showLanding();
  showDownloads();
}

async function until(path) {
  for (;;) {
    const answer = await api(path);
    if (!answer.waiting) return answer;
    await wait(300);
  }
}

async function pick(what) {
  await api("pick", {what});
  const answer = await until("collect");
  $("picked-message").textContent = answer.message;
  list($("picked"), answer.files);
}

async function showLanding() {
  const where = await api("landing");
  $("landing-name").textContent = where.name;
  $("landing-open").hidden = !where.chosen;
  list($("landing-files"), (await api("landing/list")).files);
}

async function showDownloads() {
  list($("downloads"), (await api("downloads")).files,
      (file) => api("open-file", {uri: file.uri, mime: file.mime}));
}

async function openDownloads(pickerOnly) {
  const answer = await api("open-downloads", {pickerOnly});
  $("downloads-where").textContent = answer.where ? "Opened " + answer.where + "." : "Nothing could open it.";
}

async function showTransfer() {
  const now = await api("transfer");
  $("progress").textContent = [now.message, now.file].filter(Boolean).join(" ");
  $("bar").hidden = !now.total;
  $("bar").value = now.total ? now.done / now.total : 0;
  $("fingerprint").textContent = now.fingerprint || "-";
  $("peer-knock").textContent = now.peerKnock ? "The other phone knocked." : "";
  $("get-open").hidden = now.side === "get";
  $("get-close").hidden = now.side !== "get";
  if (now.side === "get" && now.state === "done") showDownloads();
}

for (const button of document.querySelectorAll("[data-fix]"))
  button.onclick = () => api("fix", {which: button.dataset.fix});
for (const button of document.querySelectorAll("[data-pick]"))
  button.onclick = () => pick(button.dataset.pick);
$("landing-pick").onclick = async () => {
  await api("landing/pick", {});
  await until("landing/chosen");
  showLanding();
};
$("landing-open").onclick = () => api("landing/open", {});
$("downloads-open").onclick = () => openDownloads(false);
$("downloads-pick").onclick = () => openDownloads(true);

$("send-go").onclick = async () => {
  const answer = await api("send", {});
  if (answer.error) $("progress").textContent = answer.error;
};
$("get-open").onclick = () => api("receive", {on: true});
$("get-close").onclick = () => api("receive", {on: false});
$("code").onchange = () => api("code", {code: $("code").value});
$("knock").onchange = () => api("knock", {on: $("knock").checked});

cameBack();
setInterval(refresh, 2000);
setInterval(showTransfer, 500);
