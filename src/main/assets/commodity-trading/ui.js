// The role clients' shared kit: builds the node tree the native view draws, with stable ids, and keeps the
// route, back stack, modal, toast, timers and events. Loaded by each client-<role>.js through assetText.
var ui = { role: '', hash: '', history: [], modal: null, toast: '', fontSize: 'standard', sequence: 0,
  foreground: true, width: 360, ids: {}, last: 0, handlers: {}, dom: {}, after: [], client: null };

// An element spec; kids may be text, specs, nulls and nested lists of them.
function h(type, props, kids) { return { type: type, props: props || {}, kids: flat([kids]) }; }

function flat(list) { return list.reduce(function (out, kid) { return out.concat(Array.isArray(kid) ? flat(kid) : kid == null ? [] : [kid]); }, []); }

// A node's id follows its path (explicit key, else type, first class and place), so a view keeps its id across renders.
function build(spec, path, index) {
  if (spec == null || spec === false) return null;
  if (typeof spec !== 'object') return { type: '#text', text: String(spec) };
  var p = spec.props, cls = p['class'] ? '.' + p['class'].split(' ')[0] : '';
  var key = path + '/' + (p.key != null ? p.key : spec.type + cls + index);
  var id = ui.ids[key] || (ui.ids[key] = ++ui.last);
  var node = { id: id, type: spec.type, attrs: {}, children: [] };
  Object.keys(p).forEach(function (k) {
    var v = p[k];
    if (k === 'key') return;
    if (k === 'click' || k === 'input' || k === 'change') (ui.handlers[id] = ui.handlers[id] || {})[k] = v;
    else if (k === 'value' || k === 'checked' || k === 'options' || k === 'svg') node[k] = v;
    else if (v === true) node.attrs[k] = '';
    else if (v !== false && v != null) node.attrs[k] = String(v);
  });
  if (node.attrs.id) ui.dom[node.attrs.id] = id;
  spec.kids.forEach(function (kid, i) { var child = build(kid, key, i); if (child) node.children.push(child); });
  return node;
}

function paint() {
  ui.handlers = {}; ui.dom = {};
  var sheet = ui.modal && ui.modal();
  var root = build(h('main', { class: 'app ' + ui.role, key: 'root' }, [ui.client.view(), sheet]), '', 0);
  host('render', { root: root, modal: sheet ? root.children[root.children.length - 1].id : 0, role: ui.role,
    hash: ui.hash, toast: ui.toast, fontSize: ui.fontSize, sequence: ui.sequence });
  var after = ui.after; ui.after = [];
  after.forEach(function (task) { task(); });
}

function start(client) {
  ui.client = client;
  var config = host('config');
  ui.role = config.role; ui.width = config.width;
  ui.fontSize = host('storageGet', { key: 'fontSize' }) || 'standard';
  go(config.hash || client.home, true);
  paint();
}

function go(hash, replace) {
  if (!replace && ui.hash !== hash) ui.history.push(ui.hash);
  ui.hash = hash; ui.modal = null;
  host('route', { role: ui.role, hash: hash, depth: ui.history.length });
  if (ui.client.enter) ui.client.enter(hash);
}

// The open sheet, drawn from its function on each render; null closes it.
function modal(view) { ui.modal = view; }

function say(text) {
  ui.toast = text;
  host('timer', { id: 2, delay: 2500 });
}

function focus(domId) { ui.after.push(function () { host('focus', { id: ui.dom[domId] || 0 }); }); }

function reveal(domId) { ui.after.push(function () { host('scroll', { id: ui.dom[domId] || 0 }); }); }

function setFont(size) {
  ui.fontSize = size;
  if (size === 'standard') host('storageRemove', { key: 'fontSize' });
  else host('storageSet', { key: 'fontSize', value: size });
}

function money(value) { return host('formatNumber', { value: value, options: { minimumFractionDigits: 2, maximumFractionDigits: 2 } }); }

function when(time) { return host('formatDate', { time: time, options: { month: 1, day: 1, hour: 1, minute: 1 } }); }

function link(url) { host('navigate', { url: url }); }

// CSV of rows (arrays) saved through the system's save dialog, named by today's date.
function exportCsv(prefix, rows) {
  var parts = {};
  host('dateParts', { time: Date.now(), options: { year: 1, month: 1, day: 1 } }).forEach(function (part) { parts[part.type] = part.value; });
  var text = '\ufeff' + rows.map(function (row) {
    return row.map(function (cell) { var s = String(cell); return /[",\n]/.test(s) ? '"' + s.replace(/"/g, '""') + '"' : s; }).join(',');
  }).join('\n') + '\n';
  host('download', { data: base64(text), name: prefix + '-' + parts.year + parts.month + parts.day + '.csv', mime: 'text/csv' });
}

function __event(id, type, meta) {
  ui.sequence = meta.sequence || ui.sequence;
  var on = ui.handlers[id];
  try {
    if (on && on[type]) on[type](meta.checked !== undefined ? meta.checked : meta.value, meta);
  } catch (error) {
    if (!error.refusal) { host('error', { message: String(error.message || error) }); return; }
    say(error.message);
  }
  paint();
}

function __timer(id) {
  if (id === 2) ui.toast = '';
  else if (ui.client.timer) ui.client.timer(id);
  paint();
}

function __back() {
  var handled = true;
  if (ui.modal) ui.modal = null;
  else if (ui.history.length) go(ui.history.pop(), true);
  else handled = false;
  host('backResult', { handled: handled });
  if (handled) paint();
}

function __foreground(visible) {
  ui.foreground = visible;
  if (ui.client.foreground) ui.client.foreground(visible);
}

function __viewport(width, height) {
  if (Math.round(width) === Math.round(ui.width)) return;
  ui.width = width;
  paint();
}
