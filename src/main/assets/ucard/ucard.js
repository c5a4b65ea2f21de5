// ELIO U卡: the card's four pages as a node tree that UcardView lays out natively; data through NativeHost fetch.
var host = (service, payload) => {
  var reply = JSON.parse(NativeHost.call(service, JSON.stringify(payload || {})));
  if (reply !== null && typeof reply === "object" && "__error" in reply) throw new Error(reply.__error);
  return reply;
};

var config = host("config");
var PAGES = [["/", "用户选卡", "/cards"], ["/me", "我的 ELIO", "/me"], ["/provider", "卡商工作台", "/provider/cards"], ["/platform", "平台管理", "/platform/overview"]];
var CATEGORIES = ["餐饮", "出行", "运动"];
var INK = "color:#1d1d1f", MUTED = "font-size:14px;color:#6e6e73;margin:4px 0 0";
var H2 = "font-size:22px;font-weight:700;color:#1d1d1f;margin:8px 0 12px", H3 = "font-size:17px;font-weight:600;color:#1d1d1f";
var CARD = "padding:16px;margin:0 0 12px;background-color:#ffffff;border-radius:16px;border-width:1px;border-color:#e5e5ea";
var FIELD = "padding:10px 12px;font-size:16px;background-color:#ffffff;border-radius:10px;border-width:1px;border-color:#d2d2d7";
var BUTTON = "padding:10px 16px;margin:12px 0 0;font-size:15px;font-weight:600;text-align:center;color:#ffffff;background-color:#4567e8;border-radius:12px";
var PILL = "padding:6px 12px;font-size:14px;border-radius:999px;" + INK + ";background-color:#ffffff";
var state = {path: config.path, width: config.width, data: {}, query: "", available: false, category: "", selecting: null,
  copied: false, form: {name: "", price: "", stock: "", category: CATEGORIES[0]}, error: ""};

// ---- the tree: every element carries attrs and style; ids stay with a node's place (or key) across renders ----

function css(text) {
  var style = {};
  text.split(";").forEach(rule => {
    var at = rule.indexOf(":");
    if (at < 0) return;
    var name = rule.slice(0, at).trim(), value = rule.slice(at + 1).trim();
    if (name === "gap") { style["row-gap"] = style["column-gap"] = value; return; }
    if (name !== "padding" && name !== "margin") { style[name] = value; return; }
    var v = value.split(/\s+/);
    [v[0], v[1] || v[0], v[2] || v[0], v[3] || v[1] || v[0]].forEach((side, i) => { style[name + "-" + ["top", "right", "bottom", "left"][i]] = side; });
  });
  return style;
}

function h(type, attrs, style, children, on) {
  var node = {type: type, attrs: attrs || {}, style: css(style || ""), children: [], on: on};
  if (!node.style.display) node.style.display = /^(a|span|label)$/.test(type) ? "inline" : /^(button|input|select)$/.test(type) ? "inline-block" : "block";
  (children || []).reduce((all, child) => all.concat(child), []).forEach(child => {
    if (child || child === 0) node.children.push(typeof child === "object" ? child : {type: "#text", text: String(child)});
  });
  return node;
}

var keyed = (key, node) => { node.key = key; return node; };
var text = (type, style, value, attrs) => h(type, attrs, style, [value]);
var note = value => text("p", MUTED, value);
var button = (label, click, attrs) => h("button", attrs, BUTTON, [label], {click: click});
var link = (href, label, style, attrs) => h("a", Object.assign({href: href}, attrs), style || "color:#4567e8;font-size:15px;padding:8px 0", [label],
  {click: () => host("navigate", {url: href})});
var field = (id, attrs, value, input) => Object.assign(h("input", Object.assign({id: id}, attrs), FIELD + ";margin:0 0 10px", [], {input: data => input(data.value)}), {value: value});
var choice = (id, value, options, change) => Object.assign(h("select", {id: id}, FIELD, [], {change: data => change(data.value)}),
  {value: value, options: options.map(option => ({value: option[0], label: option[1], disabled: false}))});

var ids = {}, lastId = 0, handlers = {};
function number(node, path) {
  node.id = ids[path] || (ids[path] = ++lastId);
  if (node.on) handlers[node.id] = node.on;
  delete node.on;
  (node.children || []).forEach((child, i) => number(child, path + "/" + (child.key || i) + child.type));
  delete node.key;
  return node;
}

function page() {
  var path = state.path.split(/[?#]/)[0];
  return PAGES.filter(item => item[0] === path).concat([PAGES[0]])[0];
}

function render() {
  handlers = {};
  var current = page(), views = {"/": choose, "/me": mine, "/provider": workbench, "/platform": platform};
  var root = h("div", {}, "padding:0 16px 32px;background-color:#f5f5f7", [
    link("/map", "‹ 返回地图", "position:sticky;top:0;padding:12px 16px;font-size:15px;color:#4567e8;background-color:#f5f5f7", {class: "map-return-link"}),
    text("h1", "font-size:26px;font-weight:700;margin:8px 0 0;" + INK, "ELIO U卡"),
    note("消费数据与权益在一张卡里流转。"),
    h("nav", {}, "display:flex;flex-wrap:wrap;gap:8px;padding:12px 0", PAGES.map(item => link("/ucard" + item[0], item[1],
      item === current ? PILL + ";color:#ffffff;background-color:#1d1d1f" : PILL))),
    h("main", {}, "", views[current[0]]()),
    state.selecting && confirmation()]);
  host("render", {path: state.path, root: number(root, current[0])});
}

// ---- the host's calls into the page ----

function __page(path) {
  state.path = path;
  state.selecting = null;
  state.error = "";
  load();
  render();
}

function __event(id, type, data) {
  var on = handlers[id];
  if (on && on[type]) on[type](data);
  render();
}

var waiting = {}, requests = 0;
function api(method, path, body) {
  var id = ++requests;
  var reply = new Promise(resolve => { waiting[id] = resolve; });
  host("fetch", {id: id, url: "/ucard/api/v1" + path, method: method, body: body === undefined ? null : JSON.stringify(body), headers: {"Content-Type": "application/json"}});
  return reply;
}

function __response(id, reply) {
  var resolve = waiting[id], data = {};
  delete waiting[id];
  try { data = JSON.parse(reply.body); } catch (ignored) {}
  if (resolve) resolve({status: reply.error ? 0 : reply.status, data: data, error: reply.error || data.message || ""});
}

var timers = {};
function later(id, delay, run) {
  timers[id] = run;
  host("timer", {id: id, delay: delay});
}

function __timer(id) {
  var run = timers[id];
  delete timers[id];
  if (run) run();
  render();
}

function __viewport(width) {
  state.width = width;
  render();
}

function __download() {
  api("GET", "/consumer-data/export").then(reply => {
    if (reply.status === 200) host("download", {data: base64(JSON.stringify(reply.data, null, 2)), name: "ELIO-consumer-data.json"});
    else host("notice", {text: reply.status === 401 ? "请先登录后再导出。" : reply.error || "导出未完成，请重试。"});
  });
}

function base64(value) {
  var bytes = unescape(encodeURIComponent(value)), digits = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/", out = "";
  for (var i = 0; i < bytes.length; i += 3) {
    var n = bytes.charCodeAt(i) << 16 | bytes.charCodeAt(i + 1) << 8 | bytes.charCodeAt(i + 2);
    out += digits[n >> 18 & 63] + digits[n >> 12 & 63] + (i + 1 < bytes.length ? digits[n >> 6 & 63] : "=") + (i + 2 < bytes.length ? digits[n & 63] : "=");
  }
  return out;
}

function load() {
  var current = page();
  api("GET", current[2]).then(reply => {
    state.data[current[0]] = reply;
    render();
  });
}

var money = value => "¥" + host("formatNumber", {value: value, options: {minimumFractionDigits: 2, maximumFractionDigits: 2}});
var count = value => host("formatNumber", {value: value});
var day = time => host("formatDate", {time: time, options: {year: "numeric", month: "2-digit", day: "2-digit"}});
var moment = time => host("formatDate", {time: time, options: {year: "numeric", month: "2-digit", day: "2-digit", hour: "2-digit", minute: "2-digit"}});

/** The page's reply, or what shows instead: loading, the sign-in link, an error. */
function loaded(path, signIn) {
  var reply = state.data[path];
  if (!reply) return [note("加载中…")];
  if (reply.status === 401) return [note(signIn), link("/ucard/auth/sign-in", "登录 / 注册", PILL + ";color:#ffffff;background-color:#4567e8")];
  if (reply.status !== 200) return [note(reply.error || "页面数据暂时无法加载。")];
  return null;
}

// ---- the pages ----

function choose() {
  var blocked = loaded("/", "");
  if (blocked) return blocked;
  var query = state.query.trim(), cards = state.data["/"].data.cards.filter(card => (!state.available || card.stock > 0)
    && (!state.category || card.category === state.category) && (card.name + card.provider).indexOf(query) >= 0);
  return [
    text("h2", H2, "用户选卡"),
    field("card-search", {placeholder: "搜索卡名或卡商"}, state.query, value => { state.query = value; }),
    h("div", {}, "display:flex;align-items:center;gap:8px;margin:0 0 10px", [
      Object.assign(h("input", {id: "available-only", type: "checkbox"}, "", [], {change: data => { state.available = data.checked; }}), {checked: state.available}),
      text("label", "font-size:15px;" + INK, "只看有余量")]),
    choice("card-category", state.category, [["", "全部分类"]].concat(CATEGORIES.map(name => [name, name])), value => { state.category = value; }),
    h("div", {}, "display:grid;grid-template-columns:repeat(" + (state.width >= 560 ? 2 : 1) + ", minmax(0, 1fr));column-gap:12px;margin:12px 0 0",
      cards.length ? cards.map(card => keyed(card.id, h("article", {}, CARD, [
        text("h3", H3, card.name),
        note(card.provider + " · " + card.category),
        text("p", "font-size:15px;margin:8px 0 0;" + INK, money(card.price) + " · 余量 " + count(card.stock)),
        note("有效期至 " + day(card.validUntil)),
        card.stock > 0 ? button("选择", () => { state.selecting = card; }, {id: "choose-" + card.id}) : button("已选完", null, {id: "choose-" + card.id, disabled: ""})])))
        : [note("没有符合条件的卡。")])];
}

function confirmation() {
  var card = state.selecting, close = () => { state.selecting = null; };
  return h("div", {class: "selection-confirmation-backdrop"}, "position:fixed;left:0;top:0;right:0;bottom:0;padding:16px;align-items:end", [
    h("div", {role: "dialog"}, CARD + ";max-width:420px", [
      h("button", {"aria-label": "关闭选卡确认"}, "font-size:20px;padding:0 4px;text-align:right;color:#6e6e73", ["×"], {click: close}),
      text("h3", H3, "确认选择"),
      note(card.name + " · " + money(card.price)),
      button("确认选择", () => select(card), {id: "confirm-selection"})])], {mousedown: close});
}

function select(card) {
  api("POST", "/selections", {cardId: card.id}).then(reply => {
    if (reply.status === 401) {
      state.selecting = null;
      host("notice", {text: "请先登录后再选卡。"});
      host("navigate", {url: "/ucard/auth/sign-in"});
    } else if (reply.status !== 200) {
      host("notice", {text: reply.error || "选卡未完成，请重试。"});
    } else {
      state.selecting = null;
      host("notice", {text: "已选择" + card.name});
      load();
    }
    render();
  });
}

function mine() {
  var blocked = loaded("/me", "登录后查看你的 U卡与消费数据。");
  if (blocked) return blocked;
  var member = state.data["/me"].data.member, list = state.data["/me"].data.selections;
  return [
    text("h2", H2, "我的 ELIO"),
    h("section", {}, CARD, [
      text("h3", H3, member.name),
      note("会员号 " + member.id),
      button(state.copied ? "已复制" : "复制会员号", () => copy(member.id), {id: "copy-member"})]),
    text("p", "font-size:15px;margin:0 0 12px;" + INK, "已选 " + count(list.length) + " 张卡 · 合计 " + money(list.reduce((sum, item) => sum + item.price, 0))),
    list.map(item => keyed(item.id, h("article", {}, CARD, [
      text("h3", H3, item.name),
      note(money(item.price) + " · 选择于 " + moment(item.selectedAt)),
      button("取消选择", () => cancel(item), {id: "cancel-" + item.id})]))),
    h("div", {}, "display:flex;gap:16px", [link("/ucard/_identity", "实名认证"), link("/ucard/api/v1/consumer-data/export", "导出消费数据")])];
}

function copy(id) {
  host("clipboard", {text: id});
  state.copied = true;
  later(1, 1500, () => { state.copied = false; });
}

function cancel(item) {
  if (!host("confirm", {text: "确定取消选择「" + item.name + "」？"})) return;
  api("DELETE", "/selections/" + item.id).then(reply => {
    host("notice", {text: reply.status === 200 ? "已取消选择" : reply.error || "取消未完成，请重试。"});
    load();
  });
}

function workbench() {
  var blocked = loaded("/provider", "登录后发行你的 U卡。");
  if (blocked) return blocked;
  var form = state.form, cards = state.data["/provider"].data.cards;
  return [
    text("h2", H2, "卡商工作台"),
    h("section", {id: "issue"}, CARD, [
      text("h3", H3 + ";margin:0 0 10px", "发行新卡"),
      field("issue-name", {placeholder: "卡名"}, form.name, value => { form.name = value; }),
      field("issue-price", {type: "number", placeholder: "价格（元）"}, form.price, value => { form.price = value; }),
      field("issue-stock", {type: "number", placeholder: "数量"}, form.stock, value => { form.stock = value; }),
      choice("issue-category", form.category, CATEGORIES.map(name => [name, name]), value => { form.category = value; }),
      state.error && text("p", "font-size:14px;color:#d70015;margin:8px 0 0", state.error),
      button("提交审核", issue, {id: "issue-submit"})]),
    text("h3", H3 + ";margin:8px 0 10px", "我发行的卡"),
    cards.length ? cards.map(card => keyed(card.id, h("article", {}, CARD, [
      text("h3", H3, card.name),
      note(money(card.price) + " · 数量 " + count(card.stock) + " · " + (card.status === "listed" ? "已上架" : "待审核"))]))) : note("还没有发行的卡。")];
}

function issue() {
  var form = state.form;
  api("POST", "/provider/cards", {name: form.name, price: Number(form.price), stock: Number(form.stock), category: form.category}).then(reply => {
    if (reply.status !== 200) {
      state.error = reply.error || "提交未完成，请重试。";
    } else {
      state.form = {name: "", price: "", stock: "", category: form.category};
      state.error = "";
      host("notice", {text: "已提交，等待平台审核"});
      load();
    }
    render();
  });
}

function platform() {
  var blocked = loaded("/platform", "登录后管理平台。");
  if (blocked) return blocked;
  var stats = state.data["/platform"].data.stats, review = state.data["/platform"].data.review;
  var stat = (label, value) => h("div", {}, CARD + ";margin:0", [note(label), text("p", "font-size:22px;font-weight:700;" + INK, count(value))]);
  return [
    text("h2", H2, "平台管理"),
    h("nav", {}, "display:flex;gap:16px;margin:0 0 8px", [link("#stats", "概览"), link("#review", "审核")]),
    h("section", {id: "stats"}, "display:grid;grid-template-columns:repeat(3, minmax(0, 1fr));column-gap:12px;margin:0 0 16px",
      [stat("上架卡", stats.cards), stat("会员", stats.members), stat("选卡", stats.selections)]),
    h("section", {id: "review"}, "", [text("h3", H3 + ";margin:0 0 10px", "待审核")].concat(review.length ? review.map(card => keyed(card.id, h("article", {}, CARD, [
      text("h3", H3, card.name),
      note(card.provider + " · " + card.category + " · " + money(card.price) + " · 数量 " + count(card.stock)),
      button("通过", () => approve(card), {id: "approve-" + card.id})]))) : [note("没有待审核的卡。")]))];
}

function approve(card) {
  api("POST", "/platform/cards/" + card.id + "/approve").then(reply => {
    host("notice", {text: reply.status === 200 ? "已上架" + card.name : reply.error || "审核未完成，请重试。"});
    load();
  });
}

load();
render();
