// The team leader's desk: the team's figures, its members (add, pause trading) and the team's orders.
eval(host('assetText', { path: 'commodity-trading/ui.js' }));

var team = { name: '', quota: '' };
var PANELS = [['#/overview', 'overview', '团队概览'], ['#/members', 'members', '成员管理'], ['#/orders', 'orders', '团队委托']];

function overview() {
  var members = Exchange.members(), volume = 0, open = Exchange.orders(0).filter(function (o) { return o.status === '委托中'; }).length;
  members.forEach(function (m) { volume += m.volume; });
  return [
    h('div', { class: 'metrics-grid' }, [['成员', String(members.length)], ['团队成交额', money(volume)], ['委托中', String(open)]].map(function (k) {
      return h('div', { class: 'metric-card' }, [h('span', { class: 'label' }, k[0]), h('strong', {}, k[1])]);
    })),
    h('h3', {}, '成员成交排行'),
    members.slice().sort(function (a, b) { return b.volume - a.volume; }).map(function (m, i) {
      return h('p', { key: 'rank' + m.id }, (i + 1) + '. ' + m.name + ' · ' + money(m.volume) + ' 元');
    })
  ];
}

function members() {
  return [
    Exchange.members().map(function (m) {
      return h('article', { class: 'member-card', key: 'm' + m.id, id: 'member-' + m.id }, [
        h('strong', {}, m.name),
        h('p', {}, '资金 ' + money(m.cash) + ' 元 · 授信 ' + money(m.quota) + ' 元'),
        h('small', {}, '委托 ' + m.orders + ' 笔 · 成交 ' + money(m.volume) + ' 元'),
        h('label', {}, [h('input', { type: 'checkbox', id: 'active-' + m.id, checked: !!m.active,
          change: function (on) { Exchange.setMemberActive(m.id, on); say(on ? m.name + ' 已恢复交易' : m.name + ' 已暂停交易'); } }), '允许交易'])
      ]);
    }),
    h('div', { class: 'card' }, [h('h3', {}, '添加成员'),
      h('div', { class: 'form-grid' }, [
        h('input', { id: 'member-name', placeholder: '成员姓名', maxlength: 20, value: team.name, input: function (v) { team.name = v; } }),
        h('input', { id: 'member-quota', type: 'number', placeholder: '授信额度（元）', value: team.quota, input: function (v) { team.quota = v; } })]),
      h('button', { id: 'member-add', class: 'primary', click: function () {
        var id = Exchange.addMember(team.name.trim(), Number(team.quota));
        say('已添加成员 ' + team.name.trim());
        team = { name: '', quota: '' };
        reveal('member-' + id);
      } }, '添加成员')])
  ];
}

function orders() {
  var rows = Exchange.orders(0);
  return [
    h('div', { class: 'section-head' }, [h('h3', {}, '全部 ' + rows.length + ' 笔'),
      h('button', { id: 'team-export', class: 'text-button', click: function () {
        exportCsv('团队委托', [['订单号', '成员', '品种', '方向', '数量', '价格', '状态']].concat(rows.map(function (o) {
          return [o.no, o.trader, o.name, o.side === 'buy' ? '买入' : '卖出', o.qty, o.price, o.status];
        })));
      } }, '导出')]),
    rows.map(function (o) {
      return h('p', { key: o.no }, o.trader + ' · ' + (o.side === 'buy' ? '买入 ' : '卖出 ') + o.name + ' ' + o.qty + ' ' + o.unit + ' · ' + o.status);
    })
  ];
}

var PAGES = { overview: overview, members: members, orders: orders };

start({
  home: '#/overview',
  view: function () {
    var panel = PANELS.filter(function (p) { return p[0] === ui.hash; })[0] || PANELS[0];
    return h('div', { class: 'leader-desk', key: 'desk' }, [
      h('header', { class: 'topbar-leading' }, [h('button', { id: 'mobile-menu', class: 'mobile-menu', 'aria-label': '团队经营模块' }, '☰'),
        h('h1', {}, panel[2])]),
      h('nav', { class: 'nav-list' }, PANELS.map(function (p) {
        return h('button', { class: 'nav-item' + (p === panel ? ' active' : ''), key: p[1], id: 'nav-' + p[1], click: function () { go(p[0]); } },
          [h('span', {}, p[2])]);
      })),
      h('section', { class: 'page', key: panel[1], 'data-view-panel': panel[1] }, PAGES[panel[1]]())
    ]);
  }
});
