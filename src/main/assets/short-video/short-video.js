// Quick Video: the page's own logic. Builds an element tree, renders it through NativeHost and answers the host's
// calls (__page, __event, __response, __timer, __viewport, __foreground, __files, __media, __videoControl).
var ACCOUNT = "/apps/account-center/", API = "/api/apps/quick-video/", MAX_REFS = 12, LIMIT = 32 * 1024 * 1024, POLL = 2000;
var ACCEPT = "image/jpeg,image/png,image/webp,video/mp4,video/quicktime";
var PAGES = ["#template", "#create", "#history"];
var TEMPLATES = [
  {id: "product", title: "商品展示", prompt: "白色背景上缓慢旋转的商品特写，柔和棚拍灯光"},
  {id: "city", title: "城市夜景", prompt: "黄昏到夜晚的城市天际线延时，灯光逐渐亮起"},
  {id: "food", title: "美食探店", prompt: "热气腾腾的招牌菜特写，镜头缓慢推进"},
  {id: "travel", title: "旅行 Vlog", prompt: "海边公路自驾，阳光明媚，节奏轻快"}
];
var RATIOS = [{value: "9:16", label: "竖屏 9:16"}, {value: "16:9", label: "横屏 16:9"}, {value: "1:1", label: "方形 1:1"}];
var INK = "#1d1d1f", MUTED = "#6e6e73", BLUE = "#4567e8";

function host(service, data) {
  var reply = JSON.parse(NativeHost.call(service, JSON.stringify(data || {})));
  if (reply !== null && typeof reply === "object" && reply.__error !== undefined) throw new Error(reply.__error);
  return reply;
}

var config = host("config");
var state = {
  page: pageOf(config.path), width: config.width, foreground: true, loading: true, offline: false, user: null,
  prompt: "", ratio: "9:16", duration: 8, music: true, refs: [], picking: 0, submitting: false,
  videos: [], job: null, result: null, detail: "", indicator: null, drag: null
};
var seq = 100, waiting = {}, timers = {}, players = {}, ids = {}, nextId = 1, handlers = {}, videoNodes = {};

function pageOf(path) {
  var at = String(path || "").indexOf("#"), hash = at < 0 ? "#template" : String(path).slice(at);
  return PAGES.indexOf(hash) < 0 ? "#template" : hash;
}

// ---- the host's calls ----
function __page(path) { guard(function () { go(pageOf(path), true); }); }
function __event(id, type, data) {
  guard(function () { var on = handlers[id]; if (on && on[type]) on[type](data || {}); });
}
function __response(id, reply) { var done = waiting[id]; delete waiting[id]; if (done) guard(function () { done(reply); }, true); }
function __timer(id) { var run = timers[id]; delete timers[id]; if (run) guard(run); }
function __viewport(width, height) { guard(function () { state.width = width; }); }
function __foreground(shown) {
  guard(function () {
    state.foreground = shown;
    if (!shown) { delete timers[1]; host("cancelTimer", {id: 1}); } else if (state.job) poll();
  }, true);
}
function __files(id, files) {
  guard(function () {
    if (state.picking !== id) return;
    state.picking = 0;
    var fit = files.filter(function (file) { return file.size <= LIMIT; }), room = MAX_REFS - state.refs.length;
    if (fit.length < files.length) notice("单个素材不能超过 32 MB");
    if (fit.length > room) notice("最多添加 " + MAX_REFS + " 个参考素材");
    state.refs = state.refs.concat(fit.slice(0, Math.max(0, room)));
  });
}
function __media(id, event) {
  var player = players[videoNodes[id]];
  if (!player) return;
  if (event.duration !== undefined) player.duration = event.duration;
  if (event.currentTime !== undefined) player.currentTime = event.currentTime;
  if (event.paused) guard(function () { player.paused = true; });
}
function __videoControl(id, action, seconds) {
  var player = players[videoNodes[id]];
  if (!player) return;
  guard(function () {
    if (action === "play") player.paused = !player.paused;
    else if (action === "mute") player.muted = !player.muted;
    else { player.currentTime = seconds; player.seekVersion++; }
    player.revision++;
  });
}

/** Runs an entry point, then renders (unless quiet); an uncaught fault fails the page through the host. */
function guard(action, quiet) {
  try { action(); if (!quiet) render(); } catch (error) { host("error", {message: String(error && error.message || error)}); }
}

// ---- services ----
function notice(text) { host("notice", {text: text}); }
function later(id, delay, run) { timers[id] = run; host("timer", {id: id, delay: delay}); }
function follow(href) { if (href.charAt(0) === "#") go(href); else host("navigate", {url: href}); }

function go(page, always) {
  if (page !== state.page) { state.page = page; state.detail = ""; }
  else if (!always) return;
  host("route", {path: page});
  if (page === "#history" && state.user) loadVideos();
}

/** A fetch through the host: resolves with the parsed JSON body (or the media reply), rejects with a message. */
function api(url, method, body, headers) {
  return new Promise(function (resolve, reject) {
    var id = ++seq;
    waiting[id] = function (reply) {
      if (reply.error) return reject(new Error(reply.error));
      if (reply.media) return resolve(reply);
      var data;
      try { data = reply.body ? JSON.parse(reply.body) : {}; } catch (error) { return reject(new Error("数据格式异常，请稍后重试。")); }
      if (reply.status >= 200 && reply.status < 300) return resolve(data);
      if (reply.status === 401) state.user = null;
      reject(new Error(reply.status === 401 ? "登录已失效，请重新登录。" : "请求未被接受，请检查后重试。"));
    };
    host("fetch", {id: id, url: url, method: method || "GET", body: body ? JSON.stringify(body) : null,
      headers: Object.assign({"Content-Type": "application/json"}, headers || {})});
  });
}

function failed(error) { state.submitting = false; notice(error.message); render(); }

function draft() {
  host("storageSet", {key: "draft", value: JSON.stringify({prompt: state.prompt, ratio: state.ratio, duration: state.duration, music: state.music})});
}

function load() {
  api(API + "session").then(function (session) {
    state.loading = false;
    state.user = session.authenticated ? session.user : null;
    if (state.user) loadVideos();
    render();
  }, function () { state.loading = false; state.offline = true; render(); });
}

function loadVideos() {
  api(API + "videos").then(function (reply) {
    state.videos = reply.videos;
    var running = state.videos.filter(function (video) { return video.status === "queued" || video.status === "running"; })[0];
    if (running && !state.job) { state.job = running; later(1, POLL, poll); }
    render();
  }, failed);
}

function replace(video) {
  state.videos = [video].concat(state.videos.filter(function (other) { return other.id !== video.id; }));
}

/** Resolves a finished video's first output to its playable media address. */
function media(video) {
  if (video.media) return Promise.resolve(video);
  return api(video.outputs[0]).then(function (reply) { video.media = reply.media; return video; });
}

function poll() {
  var job = state.job;
  if (!job || !state.foreground) return;
  api(API + "videos/" + job.id).then(function (reply) {
    var video = reply.video;
    replace(video);
    if (video.status === "succeeded") return media(video).then(function () {
      state.job = null;
      notice("视频已生成");
    });
    if (video.status === "failed") { state.job = null; notice("视频生成失败，请重试"); return; }
    state.job = video;
    later(1, POLL, poll);
  }).then(render, function () { later(1, POLL, poll); });
}

function pick() {
  if (state.refs.length >= MAX_REFS) return notice("最多添加 " + MAX_REFS + " 个参考素材");
  state.picking = ++seq;
  host("pick", {id: state.picking, accept: ACCEPT, multiple: true});
}

function useTemplate(template) {
  state.prompt = template.prompt;
  state.refs = [{name: template.title + ".png", type: "image/png", size: -1,
    source: "/apps/quick-video/assets/reference-demos/" + template.id + ".png"}];
  draft();
  go("#create");
}

function generate() {
  if (!state.user) return follow(ACCOUNT);
  var prompt = state.prompt.trim();
  if (!prompt) { notice("请先描述想要的视频"); return host("focus", {id: ids["#qv-prompt"]}); }
  if (state.submitting) return;
  if (state.job) return notice("上一个视频仍在生成，请稍候");
  var references;
  try {
    references = state.refs.map(function (ref) {
      ref.data = ref.data || host("readMedia", {source: ref.source});
      return {name: ref.name, type: ref.type, dataUrl: ref.data};
    });
  } catch (error) { return notice("参考素材无法读取，请移除后重试"); }
  state.submitting = true;
  api(API + "videos", "POST", {prompt: prompt, ratio: state.ratio, duration: state.duration, music: state.music, references: references},
    {"Idempotency-Key": host("uuid")}).then(function (reply) {
    state.submitting = false;
    state.job = reply.video;
    state.result = reply.video.id;
    replace(reply.video);
    notice("已开始生成，完成后会通知你");
    later(1, POLL, poll);
    render();
  }, failed);
}

function save(source, name, data) {
  var request = {source: source, name: name};
  if (data) request.data = data.slice(data.indexOf(",") + 1);
  host("downloadMedia", request);
}

function remove(video) {
  if (!host("confirm", {text: "删除这个视频？删除后无法恢复。"})) return;
  api(API + "videos/" + video.id, "DELETE").then(function () {
    state.detail = "";
    state.videos = state.videos.filter(function (other) { return other.id !== video.id; });
    if (state.result === video.id) state.result = null;
    if (state.job && state.job.id === video.id) state.job = null;
    notice("视频已删除");
    render();
  }, failed);
}

function clearDraft() {
  if (!host("confirm", {text: "清空当前描述和参考素材？"})) return;
  state.prompt = "";
  state.refs = [];
  draft();
}

function openDetail(video) {
  state.detail = video.id;
  if (video.status === "succeeded") media(video).then(render, failed);
}

function movement(data) {
  var drag = state.drag;
  if (!drag) return;
  var dx = data.clientX - drag.x, dy = data.clientY - drag.y;
  if (Math.abs(dx) + Math.abs(dy) > 4) drag.moved = true;
  if (drag.moved) state.indicator = {left: Math.max(0, drag.left + dx), top: Math.max(0, drag.top + dy)};
}

// ---- the tree ----
function h(type, attrs, style, children, extra) {
  return Object.assign({type: type, attrs: attrs || {}, style: style || {}, children: children || []}, extra || {});
}
function pad(all) { return {"padding-top": all, "padding-right": all, "padding-bottom": all, "padding-left": all}; }
function text(value, style) { return h("div", {}, style || {}, [value]); }
function button(label, click, style, attrs) {
  return h("button", attrs || {}, Object.assign({"padding-top": "10px", "padding-bottom": "10px", "padding-left": "14px",
    "padding-right": "14px", "border-radius": "10px", "background-color": "#eef1fb", color: BLUE, "font-size": "14px",
    "text-align": "center"}, style || {}), [label], {on: {click: click}});
}
function primary(label, click, attrs) {
  return button(label, click, {"background-color": BLUE, color: "#ffffff", "font-weight": "600"}, attrs);
}
function link(label, href) {
  return h("a", {href: href}, {color: BLUE, "font-size": "14px"}, [label], {on: {click: function () { follow(href); }}});
}
function row(children, style) {
  return h("div", {}, Object.assign({display: "flex", "flex-wrap": "wrap", "column-gap": "8px", "row-gap": "8px", "align-items": "center"}, style || {}), children);
}
function card(children) {
  return h("div", {}, Object.assign({"background-color": "#ffffff", "border-radius": "16px", "row-gap": "10px"}, pad("16px")), children);
}
function title(value) { return text(value, {"font-size": "22px", "font-weight": "700", color: INK}); }
function note(value) { return text(value, {"font-size": "13px", color: MUTED}); }
function video(key, src, controls) {
  var player = players[key] || (players[key] = {src: src, loadVersion: 0, revision: 0, seekVersion: 0, currentTime: 0, duration: 0, paused: !!controls, muted: !controls});
  if (player.src !== src) { player.src = src; player.loadVersion++; }
  return h("video", controls ? {controls: "", src: src} : {src: src}, {width: "100%", "aspect-ratio": "16 / 9", "border-radius": "12px", "background-color": "#000000"}, [],
    {key: key, media: {src: src, loadVersion: player.loadVersion, revision: player.revision, seekVersion: player.seekVersion,
      currentTime: player.currentTime, paused: player.paused, muted: player.muted, volume: 1, loop: !controls}});
}
function size(bytes) {
  return bytes < 0 ? "" : host("formatNumber", {value: bytes / 1024, options: {maximumFractionDigits: 1}}) + " KB";
}

function toolbar() {
  var tab = function (label, page) {
    return h("a", {href: page}, {color: state.page === page ? INK : MUTED, "font-size": "15px", "font-weight": state.page === page ? "700" : "400"},
      [label], {on: {click: function () { go(page); }}});
  };
  return h("div", {"class": "unified-solution-toolbar"}, Object.assign({position: "sticky", display: "flex", "flex-wrap": "wrap", "column-gap": "14px",
    "row-gap": "6px", "align-items": "center", "background-color": "#ffffff"}, pad("12px")),
    [tab("模板", "#template"), tab("创作", "#create"), tab("历史", "#history"), link("画布", "/apps/canvas-studio/"),
      state.user ? text(state.user.displayName, {color: INK, "font-size": "14px"}) : link("登录", ACCOUNT), link("地图", "/world-map/")]);
}

function templatePage() {
  var columns = state.width >= 440 ? 3 : 2;
  return [
    title("视频工场"),
    state.loading ? note("正在连接…") : state.offline ? row([note("暂时无法连接服务"), button("重新加载", function () { host("reload"); })])
      : state.user ? note("你好，" + state.user.displayName + "。选一个模板，几分钟做出短视频。")
      : row([note("登录后即可生成视频"), link("去登录", ACCOUNT)]),
    card([video("example", "/media/quick-video-example.mp4", false), note("示例：一段由模板生成的短片"),
      row([button("全屏观看", function () { follow("/media/quick-video-example.mp4"); }),
        button("保存示例", function () { save("/media/quick-video-example.mp4", "示例视频.mp4"); })])]),
    text("选择模板", {"font-size": "17px", "font-weight": "600", color: INK}),
    h("div", {}, {display: "grid", "grid-template-columns": "repeat(" + columns + ", minmax(0, 1fr))", "column-gap": "12px", "row-gap": "12px"},
      TEMPLATES.map(function (template) {
        return card([h("img", {src: "/apps/quick-video/assets/reference-demos/" + template.id + ".png", alt: template.title},
          {width: "100%", "aspect-ratio": "16 / 9", "border-radius": "10px"}),
          button(template.title, function () { useTemplate(template); }, {}, {"aria-label": "使用模板：" + template.title})]);
      })),
    row([link("帮助中心", "https://portal.example/help/quick-video"), link("联系客服", "mailto:service@portal.example")])
  ];
}

function refItem(ref, index) {
  var image = ref.type.indexOf("image/") === 0;
  return row([
    image ? h("img", {src: ref.source}, {width: "56px", height: "32px", "border-radius": "6px"}) : text("视频", {"font-size": "12px", color: "#ffffff",
      "background-color": INK, "border-radius": "6px", "padding-left": "8px", "padding-right": "8px", "padding-top": "8px", "padding-bottom": "8px"}),
    text(ref.name + (ref.size >= 0 ? " · " + size(ref.size) : ""), {"font-size": "13px", color: INK, flex: "1"}),
    image ? null : button("保存", function () { save(ref.source, ref.name, ref.data); }),
    button("移除", function () { state.refs.splice(index, 1); })
  ], {"flex-wrap": "nowrap"});
}

function createPage() {
  var result = state.result ? state.videos.filter(function (video) { return video.id === state.result; })[0] : null;
  return [
    title("创作视频"),
    card([
      text("视频描述", {"font-size": "14px", "font-weight": "600", color: INK}),
      h("textarea", {id: "qv-prompt", placeholder: "描述你想要的视频画面…", maxlength: "500"},
        Object.assign({"min-height": "96px", "background-color": "#f5f5f7", "border-radius": "10px", "font-size": "15px"}, pad("10px")), [],
        {value: state.prompt, on: {input: function (data) { state.prompt = data.value; draft(); }, change: function (data) { state.prompt = data.value; draft(); }}}),
      note(state.prompt.length + "/500"),
      row([text("画面比例", {"font-size": "14px", color: INK}), h("select", {id: "qv-ratio"}, {width: "160px"}, [],
        {value: state.ratio, options: RATIOS.map(function (ratio) { return {value: ratio.value, label: ratio.label, disabled: false}; }),
          on: {change: function (data) { state.ratio = data.value; draft(); }}})]),
      text("时长 " + state.duration + " 秒", {"font-size": "14px", color: INK}),
      h("input", {id: "qv-duration", type: "range", min: "5", max: "15"}, {width: "100%"}, [],
        {value: state.duration, on: {input: function (data) { state.duration = Number(data.value); }, change: function (data) { state.duration = Number(data.value); draft(); }}}),
      row([h("input", {id: "qv-music", type: "checkbox"}, {}, [], {checked: state.music, on: {change: function (data) { state.music = data.checked; draft(); }}}),
        text(state.music ? "自动配乐：开" : "自动配乐：关", {"font-size": "14px", color: INK})])
    ]),
    card([
      text("参考素材（" + state.refs.length + "/" + MAX_REFS + "）", {"font-size": "14px", "font-weight": "600", color: INK}),
      h("div", {}, {"row-gap": "8px"}, state.refs.map(refItem)),
      row([button(state.picking ? "正在选择…" : "添加参考素材", pick, {}, state.picking ? {disabled: ""} : {}),
        button("清空", clearDraft, {"background-color": "#f5f5f7", color: MUTED})])
    ]),
    primary(state.submitting ? "正在提交…" : "生成视频", generate, state.submitting ? {disabled: ""} : {}),
    result ? card(result.media ? [video("result:" + result.id, result.media, true), row([
      button("全屏播放", function () { follow(result.media); }), button("保存视频", function () { save(result.media, fileName(result)); })])]
      : [note("正在生成：" + (result.progress || 0) + "%")]) : null
  ];
}

function fileName(video) { return video.prompt.slice(0, 16) + ".mp4"; }

function status(video) {
  if (video.status === "succeeded") return "已完成 · " + host("formatDate", {time: video.createdAt, options: {month: "2-digit", day: "2-digit", hour: "2-digit", minute: "2-digit"}});
  return video.status === "failed" ? "生成失败" : "生成中 " + (video.progress || 0) + "%";
}

function historyPage() {
  if (!state.user) return [title("我的视频"), row([note("登录后查看生成记录"), link("去登录", ACCOUNT)])];
  return [title("我的视频"), state.videos.length === 0 ? row([note("还没有视频"), link("去创作第一个", "#create")]) : null]
    .concat(state.videos.map(function (video) {
      return card([text(video.prompt, {"font-size": "15px", color: INK}), note(status(video)),
        button("查看", function () { openDetail(video); }, {}, {"aria-label": "查看：" + video.prompt})]);
    }));
}

function detail() {
  var shown = state.videos.filter(function (video) { return video.id === state.detail; })[0];
  if (!shown) return null;
  var close = function () { state.detail = ""; };
  return h("div", {"class": "video-history-detail"}, Object.assign({position: "fixed", "align-items": "center"}, pad("16px")), [
    h("div", {role: "dialog", "aria-label": "视频详情"}, Object.assign({"background-color": "#ffffff", "border-radius": "16px", "max-width": "520px", "row-gap": "12px"}, pad("16px")), [
      row([text("视频详情", {"font-size": "17px", "font-weight": "600", color: INK, flex: "1"}),
        button("×", close, {"background-color": "#f5f5f7", color: INK}, {"aria-label": "关闭详情"})], {"flex-wrap": "nowrap"}),
      shown.media ? video("detail:" + shown.id, shown.media, true) : note(status(shown)),
      text(shown.prompt, {"font-size": "14px", color: INK}),
      row([shown.media ? button("全屏播放", function () { follow(shown.media); }) : null,
        shown.media ? button("保存视频", function () { save(shown.media, fileName(shown)); }) : null,
        button("复制提示词", function () { host("clipboard", {text: shown.prompt}); notice("提示词已复制"); }),
        button("删除", function () { remove(shown); }, {color: "#c0392b", "background-color": "#fbeeee"})])
    ])
  ], {on: {click: close}});
}

function indicator() {
  if (!state.job) return null;
  var at = state.indicator ? {left: state.indicator.left + "px", top: state.indicator.top + "px"} : {right: "16px", bottom: "96px"};
  return h("div", {id: "videoBackgroundIndicator", "aria-label": "查看后台视频生成进度"}, Object.assign({position: "fixed", width: "44px", height: "44px",
    "border-radius": "22px", "background-color": INK, "z-index": "20"}, at), [], {on: {
    pointerdown: function (data) { state.drag = {x: data.clientX, y: data.clientY, left: data.bounds.left, top: data.bounds.top, moved: false}; },
    pointermove: movement,
    pointerup: function (data) { movement(data); var drag = state.drag; state.drag = null; if (drag && !drag.moved) go("#history"); },
    pointercancel: function () { state.drag = null; }
  }});
}

function view() {
  var body = state.page === "#create" ? createPage() : state.page === "#history" ? historyPage() : templatePage();
  return h("div", {"class": "aoe-unified-shell"}, {"min-height": "100vh", "background-color": "#f5f5f7"}, [
    toolbar(),
    h("div", {}, Object.assign({"row-gap": "16px"}, pad("16px")), body),
    state.page === "#history" ? detail() : null,
    indicator()
  ]);
}

/** Gives each node an id kept while its place (or its own id attribute) stays, so views and typing survive renders. */
function emit(node, key, inherited) {
  if (typeof node !== "object") return {id: ids[key] || (ids[key] = nextId++), type: "#text", text: String(node), attrs: {}, style: inherited};
  var out = {id: ids[key] || (ids[key] = nextId++), type: node.type, attrs: node.attrs, style: node.style, children: []};
  ["value", "checked", "options", "media"].forEach(function (name) { if (node[name] !== undefined) out[name] = node[name]; });
  if (node.on) handlers[out.id] = node.on;
  if (node.media) videoNodes[out.id] = node.key;
  var own = {color: node.style.color || inherited.color, "font-size": node.style["font-size"] || inherited["font-size"],
    "font-weight": node.style["font-weight"] || inherited["font-weight"]};
  node.children.forEach(function (child, index) {
    if (child === null || child === undefined || child === false) return;
    var name = typeof child !== "object" ? "t" + index : child.attrs.id ? "#" + child.attrs.id : child.key || child.type + index;
    out.children.push(emit(child, name.charAt(0) === "#" ? name : key + "/" + name, own));
  });
  return out;
}

function render() {
  handlers = {};
  videoNodes = {};
  host("render", {path: state.page, theme: "light", root: emit(view(), state.page, {color: INK, "font-size": "16px", "font-weight": "400"})});
}

var saved = host("storageGet", {key: "draft"});
if (saved) Object.assign(state, JSON.parse(saved));
render();
load();
