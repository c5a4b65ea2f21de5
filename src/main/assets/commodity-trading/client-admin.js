// The platform desk: listings (add, suspend), every order, the order chain's audit and the platform's settings.
eval(host('assetText', { path: 'commodity-trading/ui.js' }));

var platform = { form: { code: '', name: '', unit: '吨', price: '' }, audit: null };
var PANELS = [['#/listings', 'listings', '挂牌管理'], ['#/orders', 'orders', '全部委托'], ['#/audit', 'audit', '账本审计'], ['#/settings', 'settings', '平台设置']];

function listings() {
  var f = platform.form;
  return [
    Exchange.listings(true).map(function (l) {
      return h('article', { class: 'listing-card', key: l.code, id: 'admin-' + l.code }, [
        h('strong', {}, l.name + ' ' + l.code),
        h('p', {}, money(l.price) + ' 元/' + l.unit + ' · 开盘 ' + money(l.open)),
        h('label', {}, [h('input', { type: 'checkbox', id: 'listed-' + l.code, checked: !!l.active,
          change: function (on) { Exchange.setListingActive(l.id, on); say(l.name + (on ? ' 已恢复挂牌' : ' 已暂停交易')); } }), '挂牌中'])
      ]);
    }),
    h('div', { class: 'card' }, [h('h3', {}, '新增挂牌'),
      h('div', { class: 'form-grid' }, [
        h('input', { id: 'listing-code', placeholder: '代码', maxlength: 4, value: f.code, input: function (v) { f.code = v; } }),
        h('input', { id: 'listing-name', placeholder: '名称', value: f.name, input: function (v) { f.name = v; } }),
        h('input', { id: 'listing-unit', placeholder: '计价单位', value: f.unit, input: function (v) { f.unit = v; } }),
        h('input', { id: 'listing-price', type: 'number', placeholder: '挂牌价格', value: f.price, input: function (v) { f.price = v; } })]),
      h('button', { id: 'listing-add', class: 'primary', click: function () {
        var code = f.code.trim().toUpperCase();
        Exchange.addListing(code, f.name.trim(), f.unit.trim(), Number(f.price));
        say('已挂牌 ' + code);
        platform.form = { code: '', name: '', unit: '吨', price: '' };
        reveal('admin-' + code);
      } }, '挂牌')])
  ];
}

function orders() {
  var rows = Exchange.orders(0);
  return [
    h('div', { class: 'section-head' }, [h('h3', {}, '全部 ' + rows.length + ' 笔'),
      h('button', { id: 'admin-export', class: 'text-button', click: function () {
        exportCsv('平台委托', [['订单号', '成员', '品种', '方向', '数量', '价格', '状态', '摘要']].concat(rows.map(function (o) {
          return [o.no, o.trader, o.name, o.side === 'buy' ? '买入' : '卖出', o.qty, o.price, o.status, o.digest];
        })));
      } }, '导出')]),
    rows.map(function (o) {
      return h('p', { key: o.no }, o.no + ' · ' + o.trader + ' · ' + o.name + ' ' + o.qty + ' ' + o.unit + ' · ' + o.status);
    })
  ];
}

function audit() {
  var a = platform.audit;
  return [
    h('p', {}, '每笔委托的摘要都覆盖它的条款与上一笔的摘要，改动任何一笔都会被校验发现。'),
    h('button', { id: 'audit-run', class: 'primary', click: function () { platform.audit = Exchange.verify(); } }, '校验账本'),
    a ? h('p', { id: 'audit-result' }, a.broken ? '第 ' + a.broken + ' 笔记录与账本不符' : '共 ' + a.count + ' 笔，账本完整') : null
  ];
}

function settings() {
  return [
    h('select', { id: 'font-size', value: ui.fontSize, options: [{ label: '标准字号', value: 'standard' }, { label: '大字号', value: 'large' }],
      change: function (v) { setFont(v); } }),
    h('button', { id: 'data-reset', click: function () { modal(confirmReset); } }, '恢复初始数据'),
    h('button', { id: 'link-account', click: function () { link('/apps/account-center/'); } }, '账户中心'),
    h('button', { id: 'link-map', click: function () { link('world-map'); } }, '返回地图')
  ];
}

function confirmReset() {
  return h('div', { class: 'dialog', key: 'reset' }, [
    h('div', { class: 'dialog-head' }, [h('h3', {}, '恢复初始数据')]),
    h('p', {}, '挂牌、成员与委托都将回到初始状态。'),
    h('div', { class: 'dialog-foot' }, [
      h('button', { id: 'reset-cancel', click: function () { modal(null); } }, '取消'),
      h('button', { id: 'reset-confirm', class: 'primary', click: function () {
        Exchange.reset();
        platform.audit = null;
        modal(null);
        say('已恢复初始数据');
      } }, '恢复')])
  ]);
}

var PAGES = { listings: listings, orders: orders, audit: audit, settings: settings };

start({
  home: '#/listings',
  view: function () {
    var panel = PANELS.filter(function (p) { return p[0] === ui.hash; })[0] || PANELS[0];
    return h('div', { class: 'admin-desk', key: 'desk' }, [
      h('h1', {}, panel[2]),
      h('nav', { class: 'nav-list' }, PANELS.map(function (p) {
        return h('button', { class: 'nav-item' + (p === panel ? ' active' : ''), key: p[1], id: 'nav-' + p[1], click: function () { go(p[0]); } },
          [h('span', {}, p[2])]);
      })),
      h('section', { class: 'page', key: panel[1], 'data-panel': panel[1] }, PAGES[panel[1]]())
    ]);
  }
});
