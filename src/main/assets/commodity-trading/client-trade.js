// The trader's desk: the listings with their ticker, the order ticket, the trader's orders and account.
eval(host('assetText', { path: 'commodity-trading/ui.js' }));

var desk = { form: null, updated: Date.now() };
var TABS = [['#/market', '行情'], ['#/orders', '委托'], ['#/me', '我的']];

function schedule() {
  if (ui.foreground && ui.hash === '#/market') host('timer', { id: 1, delay: 5000 });
  else host('cancelTimer', { id: 1 });
}

function change(l) { return (l.price >= l.open ? '+' : '') + money((l.price - l.open) / l.open * 100) + '%'; }

function marketPage() {
  return h('section', { class: 'page' }, [
    h('div', { class: 'hero' }, [h('h2', {}, '现货挂牌'),
      h('p', { id: 'market-updated' }, '行情更新于 ' + host('formatDate', { time: desk.updated, options: { hour: 1, minute: 1, second: 1 } }))]),
    h('div', { class: 'asset-strip' }, [h('span', {}, '可用资金'), h('strong', { id: 'trade-cash' }, money(Exchange.member(ME).cash))]),
    Exchange.listings(false).map(function (l) {
      return h('button', { class: 'market-row', key: l.code, id: 'listing-' + l.code, click: function () { ticket(l); } }, [
        h('strong', {}, l.name + ' ' + l.code), h('span', { id: 'price-' + l.code }, money(l.price) + ' 元/' + l.unit),
        h('small', { class: l.price >= l.open ? 'rise' : 'fall' }, change(l))]);
    })
  ]);
}

function ticket(l) {
  desk.form = { listing: l.id, side: 'buy', qty: '', price: String(l.price) };
  modal(ticketView);
  focus('order-qty');
}

function ticketView() {
  var f = desk.form, l = Exchange.listing(f.listing);
  return h('div', { class: 'dialog', key: 'ticket' }, [
    h('div', { class: 'dialog-head' }, [h('h3', {}, '委托下单 · ' + l.name),
      h('button', { class: 'icon-button', 'aria-label': '关闭', click: function () { modal(null); } }, '×')]),
    h('img', { src: 'images/' + l.image, alt: l.name }),
    h('p', {}, '现价 ' + money(l.price) + ' 元/' + l.unit + ' · 持仓 ' + Exchange.holding(ME, l.id) + ' ' + l.unit),
    h('select', { id: 'order-side', value: f.side, options: [{ label: '买入', value: 'buy' }, { label: '卖出', value: 'sell' }],
      change: function (v) { f.side = v; } }),
    h('input', { id: 'order-qty', type: 'number', placeholder: '数量（' + l.unit + '）', value: f.qty, input: function (v) { f.qty = v; } }),
    h('input', { id: 'order-price', type: 'number', placeholder: '委托价格', value: f.price, input: function (v) { f.price = v; } }),
    h('p', { id: 'order-amount' }, '预计金额 ' + money(Number(f.qty) * Number(f.price) || 0) + ' 元'),
    h('div', { class: 'dialog-foot' }, [
      h('button', { id: 'order-share', click: function () { share(l); } }, '分享'),
      h('button', { id: 'order-submit', class: 'primary', click: submit }, '提交委托')])
  ]);
}

function submit() {
  var f = desk.form, o = Exchange.place({ member: ME, listing: f.listing, side: f.side, qty: Number(f.qty), price: Number(f.price) });
  say(o.status === '已成交' ? '委托已成交' : '委托已提交，等待成交');
  go('#/orders');
  reveal('order-' + o.no);
}

function share(l) {
  var link = host('url', { value: '/apps/commodity-trading/#/market?code=' + l.code, base: 'https://portal.example' });
  host('share', { title: '分享行情', text: l.name + ' ' + money(l.price) + ' 元/' + l.unit, url: link.href });
}

function ordersPage() {
  var rows = Exchange.orders(ME);
  return h('section', { class: 'page' }, [
    h('div', { class: 'section-head' }, [h('h2', {}, '我的委托'),
      h('button', { id: 'orders-export', class: 'text-button', click: function () { exportOrders(rows); } }, '导出')]),
    rows.length ? rows.map(orderCard) : h('p', { class: 'muted' }, '还没有委托。')
  ]);
}

function exportOrders(rows) {
  exportCsv('交易导出', [['订单号', '品种', '方向', '数量', '价格', '状态', '时间']].concat(rows.map(function (o) {
    return [o.no, o.name, o.side === 'buy' ? '买入' : '卖出', o.qty, o.price, o.status, when(o.created)];
  })));
}

function orderCard(o) {
  return h('article', { class: 'order-card', key: o.no, id: 'order-' + o.no }, [
    h('strong', {}, (o.side === 'buy' ? '买入 ' : '卖出 ') + o.name + ' ' + o.qty + ' ' + o.unit),
    h('p', {}, '委托价 ' + money(o.price) + ' · ' + o.status),
    h('small', {}, o.no + ' · ' + when(o.created)),
    h('div', { class: 'form-actions' }, [
      h('button', { class: 'text-button', id: 'copy-' + o.no, click: function () {
        host('clipboard', { text: o.no });
        host('notice', { text: '订单号已复制' });
      } }, '复制单号'),
      o.status === '委托中' ? h('button', { class: 'text-button', id: 'cancel-' + o.no, click: function () {
        Exchange.cancel(o.no, ME);
        say('委托已撤销');
      } }, '撤单') : null])
  ]);
}

function mePage() {
  var me = Exchange.member(ME);
  return h('section', { class: 'page' }, [
    h('div', { class: 'card' }, [h('h2', {}, me.name), h('p', {}, '可用资金 ' + money(me.cash) + ' 元'),
      h('p', {}, '授信额度 ' + money(me.quota) + ' 元')].concat(Exchange.listings(true).map(function (l) {
      var qty = Exchange.holding(ME, l.id);
      return qty ? h('p', { key: l.code }, '持仓 ' + l.name + ' ' + qty + ' ' + l.unit) : null;
    }))),
    h('label', {}, [h('input', { id: 'font-large', type: 'checkbox', checked: ui.fontSize === 'large',
      change: function (on) { setFont(on ? 'large' : 'standard'); } }), '大字显示']),
    h('button', { id: 'link-account', click: function () { link('/apps/account-center/'); } }, '账户中心'),
    h('button', { id: 'link-rules', click: function () { link('https://portal.example/apps/commodity-trading/rules/'); } }, '交易规则'),
    h('button', { id: 'link-map', click: function () { link('/map/'); } }, '返回地图'),
    h('button', { id: 'desk-reload', click: function () { host('reload'); } }, '重新载入')
  ]);
}

start({
  home: '#/market',
  view: function () {
    return h('div', { class: 'trade-desk', key: 'desk' }, [
      h('div', { key: ui.hash }, ui.hash === '#/orders' ? ordersPage() : ui.hash === '#/me' ? mePage() : marketPage()),
      h('nav', { class: 'bottom-nav' }, TABS.map(function (t) {
        return h('button', { class: 'nav-item' + (t[0] === ui.hash ? ' active' : ''), key: t[0], id: 'tab-' + t[0].slice(2),
          click: function () { go(t[0]); } }, t[1]);
      }))
    ]);
  },
  enter: schedule,
  timer: function (id) {
    if (id !== 1) return;
    Exchange.tick();
    desk.updated = Date.now();
    schedule();
  },
  foreground: schedule
});
