// The business model lab's workbench: its screens go to BusinessModelView as a tree (render), its data and
// services come through NativeHost.call. The host calls the __ functions below.
var document = { documentElement: { dataset: {} } };
var API = '/api/apps/business-model';
// Labels BusinessModelView.back() presses, written as it writes them: a modal's dismiss button, the runtime's
// return button, the builder's preview button and the list button it looks for beside that one.
var DISMISS = '\u53d6\u6d88', RETURN = '\u8fd4\u56de\u914d\u7f6e', PREVIEW = '\u4fdd\u5b58\u5e76\u751f\u6210\u514d\u8d39\u9884\u89c8', LIST = '\u2039 \u9879\u76ee\u5217\u8868';
var STEPS = ['基本信息', '奖励规则', '测算结果'], INDUSTRIES = ['零售', '美妆', '教育', '健康'];
var MODELS = [{ id: 'referral', name: '推荐奖励', text: '一级直推佣金', levels: 1, bonus: false },
  { id: 'tiered', name: '层级佣金', text: '两级分润', levels: 2, bonus: false },
  { id: 'team', name: '团队奖金池', text: '两级分润加奖金池', levels: 2, bonus: true }];
var MODULES = [{ id: 'overview', name: '概览', icon: 'layout-dashboard' }, { id: 'levels', name: '层级', icon: 'users' },
  { id: 'settings', name: '设置', icon: 'settings' }];
var S = { width: 360, height: 640, ack: 0, user: null, screen: 'projects', projects: null, listError: '', project: null,
  step: 0, save: '', error: '', dialog: '', draft: null, draftError: '', module: 'overview', collapsed: false,
  launcher: null, chat: { open: false, text: '', log: [], request: 0 } };
var handlers = {}, ids = {}, lastId = 0, after = [], calls = {}, lastCall = 0, timers = {}, lastTimer = 0;
var saveTimer = 0, saving = false, queued = null;

function host(name, args) { return JSON.parse(NativeHost.call(name, JSON.stringify(args || {}))); }

// ---- calls from the host

function __start() {
  S.launcher = stored('launcher');
  S.collapsed = !!stored('collapsed');
  S.chat.log = stored('chat') || [];
  if (document.documentElement.dataset.aoeEntrySkipped !== 'true') openVideo();
  checkSession();
  loadProjects();
  paint();
}
function __viewport(width, height) { S.width = width; S.height = height; paint(); }
// Back in the foreground the session is checked again; signed out, the account center signs the user in.
function __foreground(on) {
  if (!on) flush();
  else checkSession(() => { if (S.screen === 'projects') loadProjects(); });
  paint();
}
function __identity() { S.dialog = 'identity'; paint(); }
function __event(id, name, payload) {
  // A text change carries the input's sequence, which the tree echoes so the view accepts the value.
  if (payload.sequence) S.ack = Math.max(S.ack, payload.sequence);
  var on = handlers[id] && handlers[id][name];
  if (on) on(payload);
  paint();
}
function __launcherDrop(id, x, y, bounds, sequence, canceled) {
  S.ack = Math.max(S.ack, sequence);
  if (!canceled) keep('launcher', S.launcher = { left: Math.round(x), top: Math.round(y) });
  paint();
}
function __timer(id) {
  var fn = timers[id];
  delete timers[id];
  if (fn) fn();
  paint();
}
function __response(id, reply) {
  var done = calls[id];
  delete calls[id];
  if (!done) return;
  if (reply.status === 401) return host('accountChanged');
  var data = null;
  try { data = JSON.parse(reply.body); } catch (e) {}
  done({ ok: reply.status >= 200 && reply.status < 300 && data != null, status: reply.status || 0, data: data, error: reply.error || '' });
  paint();
}

// ---- services

function request(method, path, body, done) {
  calls[++lastCall] = done;
  host('request', { id: lastCall, url: API + path, method: method, body: body ? JSON.stringify(body) : null });
  return lastCall;
}
function later(delay, fn) { timers[++lastTimer] = fn; host('timer', { id: lastTimer, delay: delay }); return lastTimer; }
function stop(id) { if (timers[id]) { delete timers[id]; host('cancelTimer', { id: id }); } }
function stored(key) { var value = host('storageGet', { key: key }); return value == null ? null : JSON.parse(value); }
function keep(key, value) { host('storageSet', { key: key, value: JSON.stringify(value) }); }
function money(value) { return host('formatNumber', { value: value, options: { style: 'currency', currency: 'CNY' } }); }
function count(value) { return host('formatNumber', { value: value, options: { maximumFractionDigits: 0 } }); }
function go(url) { host('navigate', { url: url }); }
function today() {
  var d = new Date();
  return d.getFullYear() + '-' + ('0' + (d.getMonth() + 1)).slice(-2) + '-' + ('0' + d.getDate()).slice(-2);
}

// ---- the model

function rate(c) { var sum = 0; for (var i = 1; i <= c.levels; i++) sum += Number(c['rate' + i]) || 0; return sum; }
function pool(c) { return c.bonus ? Number(c.pool) || 0 : 0; }
function problems(p) {
  var c = p.config, out = [];
  if (!p.name.trim()) out.push('请填写项目名称。');
  if (!(Number(c.price) > 0 && Number(c.members) >= 1)) out.push('客单价和起始会员须大于 0。');
  if (rate(c) + pool(c) > 50) out.push('佣金与奖金池合计不能超过销售额的 50%。');
  return out;
}
// Six months: members grow by the monthly rate, each buys once at the price; every sale pays each level's
// commission and, with the pool on, the pool's share.
function simulate(c) {
  var members = Number(c.members) || 0, t = { months: [], sales: 0, rate: rate(c) };
  for (var m = 0; m < 6; m++) {
    members = Math.round(members * (1 + (Number(c.growth) || 0) / 100));
    t.months.push(members * (Number(c.price) || 0));
    t.sales += t.months[m];
  }
  t.members = members;
  t.commission = t.sales * t.rate / 100;
  t.bonus = t.sales * pool(c) / 100;
  t.net = t.sales - t.commission - t.bonus;
  return t;
}

// ---- data

function checkSession(then) {
  request('GET', '/session', null, r => {
    if (r.ok && r.data.authenticated) S.user = r.data.user;
    if (r.ok && !r.data.authenticated) go('/apps/account-center/login');
    else if (r.ok && then) then();
  });
}
function loadProjects(then) {
  request('GET', '/projects', null, r => {
    S.listError = r.ok ? '' : r.error || '项目列表未能载入。';
    if (r.ok) S.projects = r.data.projects;
    if (r.ok && then) then(S.projects);
  });
}
function open(p) { S.project = JSON.parse(JSON.stringify(p)); S.screen = 'builder'; S.step = 0; S.save = 'saved'; S.error = ''; }
function closeProject() { flush(); S.project = null; S.screen = 'projects'; loadProjects(); }
function openCreate() {
  S.dialog = 'create';
  S.draft = { name: '', model: 'tiered' };
  S.draftError = '';
  after.push(['focus', { id: idOf('new-name') }]);
}
function create() {
  var d = S.draft, model = MODELS.filter(m => m.id === d.model)[0];
  if (!d.name.trim()) { S.draftError = '请填写项目名称。'; return; }
  var p = { id: host('uuid'), name: d.name.trim(), revision: 0, preview: false, config: { industry: INDUSTRIES[0], start: today(),
    price: 199, members: 100, growth: 10, levels: model.levels, rate1: 20, rate2: 10, rate3: 5, bonus: model.bonus, pool: 5 } };
  request('PUT', '/projects/' + p.id, { project: p }, r => {
    if (!r.ok) { S.draftError = r.error || '项目未能创建，请重试。'; return; }
    S.dialog = '';
    open(r.data.project);
  });
}
function set(c, name, value) { c[name] = value; changed(); }
function changed() { S.save = 'dirty'; stop(saveTimer); saveTimer = later(800, () => save()); }
function flush() { if (S.save === 'dirty') save(); }
// One save at a time; an edit made meanwhile is saved after it, with the revision it returns.
function save(then) {
  var p = S.project;
  stop(saveTimer);
  if (!p || !p.name.trim()) return;
  if (saving) { queued = then || queued || (() => {}); return; }
  saving = true;
  S.save = 'saving';
  request('PUT', '/projects/' + p.id, { project: { id: p.id, name: p.name, revision: p.revision, preview: p.preview, config: p.config } }, r => {
    saving = false;
    if (r.ok) {
      p.revision = r.data.project.revision;
      p.updatedAt = r.data.project.updatedAt;
      if (S.save === 'saving') S.save = 'saved';
      S.error = '';
      var next = queued;
      queued = null;
      if (next) save(next); else if (then) then();
    } else if (r.status === 409) {
      S.save = '';
      loadProjects(list => list.filter(x => x.id === p.id && S.project === p).forEach(x => {
        S.project = JSON.parse(JSON.stringify(x));
        S.save = 'saved';
        S.error = '项目已在其他设备更新，已载入最新版本。';
      }));
    } else {
      S.save = 'failed';
      S.error = r.error || '保存未完成，请重试。';
    }
  });
}
function openRuntime() {
  if (problems(S.project).length) return;
  S.project.preview = true;
  save(() => { S.screen = 'runtime'; S.module = 'overview'; });
}
function openVideo() { S.dialog = 'video'; after.push(['video', { id: idOf('entry-video'), action: 'play' }]); }
function ask() {
  var chat = S.chat, text = chat.text.trim();
  if (!text || chat.request) return;
  chat.log.push({ user: true, text: text });
  chat.text = '';
  chat.request = request('POST', '/assistant', { question: text, config: S.project ? S.project.config : null }, r => {
    chat.request = 0;
    chat.log.push({ text: r.ok ? r.data.answer : r.error || '助手暂时无法回答，请重试。' });
    remember();
  });
  remember();
}
function stopAsking() {
  delete calls[S.chat.request];
  host('cancelRequest', { id: S.chat.request });
  S.chat.request = 0;
  S.chat.log.push({ text: '已停止回答。' });
  remember();
}
function remember() { keep('chat', S.chat.log.slice(-20)); after.push(['scroll', { id: idOf('chat-log') }]); }

// ---- the tree

function h(type, props) {
  var children = [];
  for (var i = 2; i < arguments.length; i++) children = children.concat(arguments[i]);
  return { type: type, props: props || {}, children: children };
}
function idOf(path) { return ids[path] || (ids[path] = ++lastId); }
// Ids follow a node's key, else its place, so the view keeps each node's native view across renders.
function tree(item, path) {
  if (typeof item !== 'object') return { id: idOf(path), type: '#text', text: String(item) };
  path = item.props.key || path + ':' + item.type;
  var id = idOf(path), props = {}, events = [], on = handlers[id] = {}, children = [];
  Object.keys(item.props).forEach(name => {
    var value = item.props[name];
    if (typeof value === 'function') { events.push(name); on[name] = value; } else if (name !== 'key') props[name] = value;
  });
  item.children.forEach((child, i) => { if (child != null && child !== false) children.push(tree(child, path + '/' + i)); });
  return { id: id, type: item.type, props: props, events: events, children: children };
}
function paint() {
  handlers = {};
  var screen = S.screen === 'builder' ? builder() : S.screen === 'runtime' ? runtime() : projects();
  var root = tree(h('div', { className: 'mlm-app' }, topbar(), screen, identityLink(), launcher(),
    S.chat.open ? assistant() : null, dialog()), 'root');
  root.sequence = S.ack;
  host('render', root);
  after.splice(0).forEach(command => host(command[0], command[1]));
}

function topbar() {
  return h('header', { className: 'topbar' }, h('span', { className: 'brand' }, '商业模式实验室'),
    h('button', { className: 'map-return-button', onClick: () => go('/map/') }, '‹ 地图'));
}
function projects() {
  var list = S.projects;
  return h('div', { className: 'page' },
    h('div', { className: 'page-summary' },
      h('div', { className: 'metric' }, h('span', null, '我的项目'), h('strong', null, list ? String(list.length) : '–'), h('small', null, '个'))),
    h('div', { className: 'hero' }, h('h1', null, '推演你的商业模式'),
      h('p', null, '设定客单价、佣金层级与增长，测算六个月的会员、销售与分润。'),
      h('div', { className: 'hero-actions' },
        h('button', { className: 'primary-button', onClick: openCreate }, '新建项目'),
        h('button', { onClick: openVideo }, '观看介绍'),
        h('a', { onClick: () => go(host('url', { value: '/docs/business-model' }).href) }, '使用说明 ↗'))),
    h('section', null,
      h('div', { className: 'section-header' }, h('h2', null, '项目'), h('button', { onClick: () => loadProjects() }, '刷新')),
      S.listError ? h('div', { className: 'alert error' }, h('p', null, S.listError), h('button', { onClick: () => host('reload') }, '重新加载'))
        : !list ? h('p', { className: 'panel-loading' }, '正在载入项目…')
        : !list.length ? h('p', { className: 'empty' }, '还没有项目，先新建一个。')
        : h('div', { className: 'project-grid' }, list.map(projectCard))));
}
function projectCard(p) {
  var c = p.config;
  return h('button', { key: 'project-' + p.id, className: 'project-card', onClick: () => open(p) },
    h('span', { className: 'status' }, p.preview ? '已生成预览' : '草稿'), h('h3', null, p.name),
    h('p', null, c.industry + ' · ' + c.levels + ' 级佣金 · 客单价 ' + money(Number(c.price))),
    h('div', { className: 'project-meta' },
      h('span', null, '更新于 ' + host('formatDate', { time: Date.parse(p.updatedAt), options: { month: 'short' } })),
      h('span', null, '第 ' + p.revision + ' 版')));
}
function builder() {
  var p = S.project, issues = problems(p);
  return h('div', { className: 'builder-page' },
    h('div', { className: 'builder-header' }, h('button', { className: 'brand', onClick: closeProject }, LIST),
      h('h2', null, p.name || '未命名项目'),
      h('span', { className: 'autosave' }, { dirty: '未保存', saving: '正在保存…', saved: '已保存', failed: '保存失败' }[S.save] || '')),
    h('nav', { className: 'builder-steps client-step-navigation' }, h('ol', null, STEPS.map((name, i) =>
      h('li', { className: i === S.step ? 'active' : '', onClick: () => { S.step = i; } }, (i + 1) + ' ' + name)))),
    h('div', { className: 'builder-panel' }, [basics, rules, results][S.step](p)),
    issues.length ? h('p', { className: 'builder-error' }, issues[0]) : null,
    S.error ? h('p', { className: 'builder-error' }, S.error) : null,
    h('div', { className: 'builder-footer' },
      S.step > 0 ? h('button', { onClick: () => { S.step--; } }, '上一步') : null,
      S.step < 2 ? h('button', { onClick: () => { S.step++; } }, '下一步') : null,
      h('button', { className: 'primary-button', disabled: issues.length > 0, onClick: openRuntime }, PREVIEW)));
}
function basics(p) {
  var c = p.config;
  return [h('label', null, '项目名称', h('input', { key: 'name', value: p.name, maxLength: 40, placeholder: '例如：社区团购',
      onChange: e => { p.name = e.value; changed(); }, onKeyDown: e => { if (e.key === 'Enter' && !e.isComposing) S.step = 1; } })),
    h('label', null, '行业', h('select', { key: 'industry', value: c.industry, onChange: e => set(c, 'industry', e.value) },
      INDUSTRIES.map(name => h('option', { value: name }, name)))),
    h('label', null, '启动日期', h('input', { key: 'start', type: 'date', value: c.start, onChange: e => set(c, 'start', e.value) })),
    h('details', null, h('summary', null, '怎样测算？'),
      h('p', null, '会员每月按增长率增加，每人按客单价消费一次；每笔销售向上各级支付佣金，开启奖金池时另提一定比例。'))];
}
function rules(p) {
  var c = p.config, fields = [number(c, 'price', '客单价', '元'), number(c, 'members', '起始会员', '人'), number(c, 'growth', '月增长率', '%'),
    h('label', null, '佣金层级', h('select', { key: 'levels', value: String(c.levels), onChange: e => set(c, 'levels', Number(e.value)) },
      [1, 2, 3].map(n => h('option', { value: String(n) }, n + ' 级'))))];
  for (var i = 1; i <= c.levels; i++) fields.push(number(c, 'rate' + i, '第 ' + i + ' 级佣金', '%'));
  fields.push(h('label', null, h('input', { key: 'bonus', type: 'checkbox', checked: !!c.bonus, onChange: e => set(c, 'bonus', e.checked) }), '团队奖金池'));
  if (c.bonus) fields.push(number(c, 'pool', '奖金池比例', '%'));
  return h('div', { className: 'form-grid' }, fields);
}
function number(c, name, label, unit) {
  return h('label', null, label, h('div', { className: 'input-with-suffix' },
    h('input', { key: name, type: 'number', value: String(c[name]), onChange: e => set(c, name, e.value) }), h('span', null, unit)));
}
function results(p) {
  var c = p.config, t = simulate(c);
  return [h('div', { className: 'metric-row' }, metric('6 个月后会员', count(t.members), '人'), metric('累计销售额', money(t.sales), '6 个月'),
      metric('累计佣金', money(t.commission), '佣金率 ' + t.rate + '%'), metric('平台净收入', money(t.net), c.bonus ? '已扣奖金池 ' + money(t.bonus) : '未开奖金池')),
    chart(c, t)];
}
function metric(label, value, detail) { return h('div', { className: 'metric-card' }, h('span', null, label), h('strong', null, value), h('small', null, detail)); }
function chart(c, t) {
  var top = Math.max.apply(null, t.months) || 1;
  return h('div', { className: 'chart' }, t.months.map((sales, i) => h('span', { className: c.bonus ? 'bar bonus' : 'bar',
    title: (i + 1) + ' 月 ' + money(sales), style: { height: Math.round(sales / top * 100) } })));
}
function runtime() {
  var p = S.project, c = p.config, t = simulate(c), module = MODULES.filter(m => m.id === S.module)[0];
  var body = S.module === 'overview' ? [h('div', { className: 'admin-metrics' }, metricOf('会员', count(t.members)),
      metricOf('销售额', money(t.sales)), metricOf('净收入', money(t.net))), chart(c, t)]
    : S.module === 'levels' ? h('table', null, h('tr', null, h('th', null, '层级'), h('th', null, '佣金比例'), h('th', null, '6 个月佣金')),
      [1, 2, 3].filter(i => i <= c.levels).map(i => h('tr', null, h('td', null, '第 ' + i + ' 级'), h('td', null, Number(c['rate' + i]) + '%'),
        h('td', null, money(t.sales * Number(c['rate' + i]) / 100)))))
    : h('div', { className: 'toggle-field' }, h('span', null, '团队奖金池'), h('button', { className: c.bonus ? 'toggle on' : 'toggle',
      'aria-label': c.bonus ? '关闭团队奖金池' : '开启团队奖金池', onClick: () => set(c, 'bonus', !c.bonus) }));
  return h('div', { className: 'runtime-shell' },
    h('aside', { className: S.collapsed ? 'runtime-sidebar collapsed' : 'runtime-sidebar' },
      h('div', { className: 'runtime-brand' }, h('strong', null, p.name), h('small', null, '免费预览')),
      h('nav', null, h('div', { className: 'runtime-module' }, MODULES.map(m => h('button', { key: 'module-' + m.id, title: m.name,
        className: m.id === S.module ? 'active' : '', onClick: () => { S.module = m.id; } }, h('i', { className: 'icon ' + m.icon }), m.name)))),
      h('button', { className: 'collapse-button', onClick: () => keep('collapsed', S.collapsed = !S.collapsed) }, '收起')),
    h('main', null, h('div', { className: 'section-header' }, h('h2', null, module.name),
      h('button', { onClick: () => { S.screen = 'builder'; } }, RETURN)), body));
}
function metricOf(label, value) { return h('div', { className: 'admin-metric' }, h('span', null, label), h('strong', null, value)); }

function identityLink() {
  return h('a', { className: 'native-identity-link', onClick: () => go('/apps/business-model/_identity') }, S.user ? S.user.displayName : '账户');
}
function launcher() {
  var at = S.launcher || { left: S.width - 140, top: S.height - 120 };
  return h('button', { key: 'launcher', className: 'mlm-assistant-launcher', style: at, onPointerDown: () => {},
    onClick: () => { S.chat.open = true; } }, '✦ 模型助手');
}
function assistant() {
  var chat = S.chat;
  return h('div', { className: 'mlm-assistant-panel', onKeyDown: e => { if (e.key === 'Escape') chat.open = false; } },
    h('div', { className: 'mlm-assistant-header' }, h('div', null, h('strong', null, '模型助手'), h('small', null, S.project ? S.project.name : '通用问题')),
      h('button', { onClick: () => { chat.log = []; host('storageRemove', { key: 'chat' }); } }, '清空'),
      h('button', { className: 'icon-button', 'aria-label': '收起助手', onClick: () => { chat.open = false; } }, h('i', { className: 'icon x' }))),
    h('div', { key: 'chat-log', className: 'mlm-assistant-log' }, chat.log.length ? chat.log.map(m =>
      h('div', { className: m.user ? 'mlm-assistant-message user' : 'mlm-assistant-message' }, h('p', null, m.text)))
      : h('p', { className: 'empty' }, '问问佣金、层级或增长的设置。')),
    h('div', { className: 'mlm-assistant-composer' },
      h('textarea', { key: 'chat-input', rows: 2, value: chat.text, placeholder: '输入问题，回车发送', onChange: e => { chat.text = e.value; },
        onKeyDown: e => { if (e.key === 'Enter' && !e.shiftKey && !e.isComposing) ask(); } }),
      chat.request ? h('button', { onClick: stopAsking }, '停止') : h('button', { className: 'primary-button', disabled: !chat.text.trim(), onClick: ask }, '发送')));
}
function dialog() {
  var close = () => { S.dialog = ''; }, d = S.draft;
  if (S.dialog === 'create') return h('div', { className: 'dialog-backdrop' }, h('div', { className: 'dialog' },
    h('div', { className: 'dialog-header' }, h('h2', null, '新建项目'),
      h('button', { className: 'icon-button', 'aria-label': '关闭窗口', onClick: close }, h('i', { className: 'icon x' }))),
    h('div', { className: 'dialog-form' },
      h('label', null, '项目名称', h('input', { key: 'new-name', value: d.name, maxLength: 40, placeholder: '例如：社区团购',
        onChange: e => { d.name = e.value; }, onKeyDown: e => { if (e.key === 'Enter' && !e.isComposing) create(); } })),
      h('div', { className: 'model-options' }, MODELS.map(m => h('button', { key: 'model-' + m.id,
        className: m.id === d.model ? 'model-card selected' : 'model-card', 'aria-pressed': m.id === d.model, onClick: () => { d.model = m.id; } },
        h('strong', null, m.name), h('p', null, m.text)))),
      S.draftError ? h('p', { className: 'form-error' }, S.draftError) : null),
    h('div', { className: 'dialog-footer' }, h('button', { onClick: close }, DISMISS), h('button', { className: 'primary-button', onClick: create }, '创建'))));
  if (S.dialog === 'identity') return h('div', { className: 'modal-backdrop' }, h('div', { className: 'dialog' },
    h('h2', null, '当前账户'), h('p', null, S.user ? S.user.displayName + ' · ' + S.user.id : ''),
    h('div', { className: 'modal-actions' }, h('button', { onClick: close }, DISMISS))));
  if (S.dialog === 'video') return h('div', { className: 'modal-backdrop' }, h('div', { className: 'dialog' },
    h('h2', null, '商业模式实验室'), h('video', { key: 'entry-video', className: 'entry-video', loop: false, onEnded: close, onError: close }),
    h('div', { className: 'modal-actions' }, h('button', { onClick: close }, DISMISS))));
  return null;
}
