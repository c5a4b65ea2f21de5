// The exchange's local backend: listings, members and orders in SQLite under /store, reached through NativeHost.
// Every value goes into SQL as a parameter. The role clients call the Exchange object in this same context.
function host(service, body) {
  var out = JSON.parse(NativeHost.call(service, JSON.stringify(body || {})));
  if (out !== null && typeof out === 'object' && out.__error !== undefined) throw new Error(out.__error);
  return out;
}

var B64 = 'ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/';

// Text as UTF-8, in base64.
function base64(text) {
  var bytes = unescape(encodeURIComponent(text)), out = '';
  for (var i = 0; i < bytes.length; i += 3) {
    var n = bytes.charCodeAt(i) << 16 | (i + 1 < bytes.length ? bytes.charCodeAt(i + 1) << 8 : 0) | (i + 2 < bytes.length ? bytes.charCodeAt(i + 2) : 0);
    out += B64[n >> 18 & 63] + B64[n >> 12 & 63] + (i + 1 < bytes.length ? B64[n >> 6 & 63] : '=') + (i + 2 < bytes.length ? B64[n & 63] : '=');
  }
  return out;
}

function bytesOf(b64) {
  var out = [], bits = 0, n = 0;
  for (var i = 0; i < b64.length && b64[i] !== '='; i++) {
    n = n << 6 | B64.indexOf(b64[i]); bits += 6;
    if (bits >= 8) { bits -= 8; out.push(n >> bits & 255); }
  }
  return out;
}

var DB = '/store/exchange.db', ME = 1;
var SCHEMA = 'CREATE TABLE IF NOT EXISTS listings (id INTEGER PRIMARY KEY, code TEXT NOT NULL UNIQUE, name TEXT NOT NULL,' +
  ' unit TEXT NOT NULL, price REAL NOT NULL, open REAL NOT NULL, image TEXT NOT NULL, active INTEGER NOT NULL DEFAULT 1);' +
  'CREATE TABLE IF NOT EXISTS members (id INTEGER PRIMARY KEY, name TEXT NOT NULL, cash REAL NOT NULL, quota REAL NOT NULL,' +
  ' active INTEGER NOT NULL DEFAULT 1);' +
  'CREATE TABLE IF NOT EXISTS orders (id INTEGER PRIMARY KEY, no TEXT NOT NULL UNIQUE, member INTEGER NOT NULL, listing INTEGER NOT NULL,' +
  ' side TEXT NOT NULL, qty REAL NOT NULL, price REAL NOT NULL, status TEXT NOT NULL, created INTEGER NOT NULL, digest TEXT NOT NULL)';

var Exchange = {
  db: 0,
  query: function (kind, sql, args) { return host('sqlQuery', { id: this.db, sql: sql, kind: kind, args: args || [] }); },
  open: function () {
    var fresh = !host('fs', { op: 'exists', path: DB });
    this.db = host('sqlOpen', { path: DB, readOnly: false });
    host('sqlExec', { id: this.db, sql: SCHEMA });
    if (fresh) this.seed();
  },
  seed: function () {
    var self = this;
    [['CU', '电解铜', '吨', 68500, 'copper.png'], ['SB', '大豆', '吨', 4620, 'soybean.png'], ['AU', '黄金', '克', 452.6, 'gold.png']].forEach(function (l) {
      self.query('run', 'INSERT INTO listings (code, name, unit, price, open, image) VALUES (?, ?, ?, ?, ?, ?)', [l[0], l[1], l[2], l[3], l[3], l[4]]);
    });
    [['张伟', 500000, 200000], ['李娜', 300000, 100000]].forEach(function (m) { self.addMember(m[0], m[2], m[1]); });
    this.place({ member: 2, listing: 2, side: 'buy', qty: 10, price: 4620 });
  },
  // Closes the store, removes its file and starts again from the seed.
  reset: function () {
    host('sqlClose', { id: this.db });
    host('fs', { op: 'delete', path: DB });
    this.open();
  },
  listings: function (all) { return this.query('all', 'SELECT * FROM listings WHERE active = 1 OR ? ORDER BY id', [all ? 1 : 0]); },
  listing: function (id) { return this.query('get', 'SELECT * FROM listings WHERE id = ?', [id]); },
  addListing: function (code, name, unit, price) {
    if (!/^[A-Z]{1,4}$/.test(code)) refuse('品种代码为 1–4 位大写字母');
    if (!name || !unit) refuse('请填写品种名称与计价单位');
    if (!(price > 0)) refuse('请输入挂牌价格');
    if (this.query('get', 'SELECT id FROM listings WHERE code = ?', [code])) refuse('品种代码已存在');
    return this.query('run', 'INSERT INTO listings (code, name, unit, price, open, image) VALUES (?, ?, ?, ?, ?, ?)',
      [code, name, unit, price, price, 'listing.png']).lastInsertRowid;
  },
  setListingActive: function (id, active) { this.query('run', 'UPDATE listings SET active = ? WHERE id = ?', [active ? 1 : 0, id]); },
  member: function (id) { return this.query('get', 'SELECT * FROM members WHERE id = ?', [id]); },
  // Each member with the count of orders and the filled amount.
  members: function () {
    return this.query('all', "SELECT m.*, COUNT(o.id) AS orders, COALESCE(SUM(CASE WHEN o.status = '已成交' THEN o.qty * o.price END), 0) AS volume" +
      ' FROM members m LEFT JOIN orders o ON o.member = m.id GROUP BY m.id ORDER BY m.id');
  },
  addMember: function (name, quota, cash) {
    if (!name) refuse('请填写成员姓名');
    if (!(quota > 0)) refuse('请输入授信额度');
    return this.query('run', 'INSERT INTO members (name, cash, quota) VALUES (?, ?, ?)', [name, cash || 100000, quota]).lastInsertRowid;
  },
  setMemberActive: function (id, active) { this.query('run', 'UPDATE members SET active = ? WHERE id = ?', [active ? 1 : 0, id]); },
  orders: function (member) {
    return this.query('all', 'SELECT o.*, l.name, l.code, l.unit, m.name AS trader FROM orders o JOIN listings l ON l.id = o.listing' +
      ' JOIN members m ON m.id = o.member WHERE o.member = ? OR ? ORDER BY o.id DESC', [member || 0, member ? 0 : 1]);
  },
  holding: function (member, listing) {
    return this.query('get', "SELECT COALESCE(SUM(CASE side WHEN 'buy' THEN qty ELSE -qty END), 0) AS qty FROM orders" +
      " WHERE member = ? AND listing = ? AND status = '已成交'", [member, listing]).qty;
  },
  // A buy at or above the market price, or a sell at or below it, fills at once at its own price; others wait.
  place: function (order) {
    var m = this.member(order.member), l = this.listing(order.listing), amount = Math.round(order.qty * order.price * 100) / 100;
    if (!m.active) refuse('账户已被团队暂停交易');
    if (!l || !l.active) refuse('该品种已暂停交易');
    if (!(order.qty > 0)) refuse('请输入委托数量');
    if (!(order.price > 0)) refuse('请输入委托价格');
    if (amount > m.quota) refuse('超出团队授信额度');
    if (order.side === 'buy' && amount > m.cash) refuse('可用资金不足');
    if (order.side === 'sell' && order.qty > this.holding(m.id, l.id)) refuse('持仓不足');
    var no = 'CX' + host('uuid').replace(/-/g, '').slice(0, 10).toUpperCase(), created = Date.now();
    var last = this.query('get', 'SELECT digest FROM orders ORDER BY id DESC LIMIT 1');
    var digest = this.digest(last ? last.digest : '', no, m.id, l.id, order.side, order.qty, order.price, created);
    this.query('run', 'INSERT INTO orders (no, member, listing, side, qty, price, status, created, digest) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)',
      [no, m.id, l.id, order.side, order.qty, order.price, '委托中', created, digest]);
    this.fill(no);
    return this.query('get', 'SELECT * FROM orders WHERE no = ?', [no]);
  },
  fill: function (no) {
    var o = this.query('get', "SELECT o.*, l.price AS market, m.cash FROM orders o JOIN listings l ON l.id = o.listing JOIN members m ON m.id = o.member" +
      " WHERE o.no = ? AND o.status = '委托中'", [no]);
    if (!o || (o.side === 'buy' ? o.price < o.market : o.price > o.market)) return false;
    var amount = Math.round(o.qty * o.price * 100) / 100;
    if (o.side === 'buy' && amount > o.cash || o.side === 'sell' && o.qty > this.holding(o.member, o.listing)) return false;
    this.query('run', 'UPDATE members SET cash = cash + ? WHERE id = ?', [o.side === 'buy' ? -amount : amount, o.member]);
    this.query('run', "UPDATE orders SET status = '已成交' WHERE no = ?", [no]);
    return true;
  },
  cancel: function (no, member) {
    if (!this.query('run', "UPDATE orders SET status = '已撤单' WHERE no = ? AND member = ? AND status = '委托中'", [no, member]).changes) refuse('该委托已无法撤销');
  },
  // Moves each active price by 0.1–0.5% up or down (one random byte each), then fills the waiting orders that now cross.
  tick: function () {
    var self = this, rows = this.listings(false), bytes = bytesOf(host('random', { size: rows.length }));
    rows.forEach(function (l, i) {
      var step = (bytes[i] & 1 ? 1 : -1) * (1 + (bytes[i] >> 1) % 5) / 1000;
      self.query('run', 'UPDATE listings SET price = ? WHERE id = ?', [Math.round(l.price * (1 + step) * 100) / 100, l.id]);
    });
    this.query('all', "SELECT no FROM orders WHERE status = '委托中' ORDER BY id").forEach(function (o) { self.fill(o.no); });
  },
  digest: function (previous, no, member, listing, side, qty, price, created) {
    return host('hash', { algorithm: 'sha256', data: base64([previous, no, member, listing, side, qty, price, created].join('|')) });
  },
  // Walks the order chain: each digest covers the order's terms and the digest before it.
  verify: function () {
    var self = this, previous = '', broken = 0, rows = this.query('all', 'SELECT * FROM orders ORDER BY id');
    rows.forEach(function (o, i) {
      if (!broken && self.digest(previous, o.no, o.member, o.listing, o.side, o.qty, o.price, o.created) !== o.digest) broken = i + 1;
      previous = o.digest;
    });
    return { count: rows.length, broken: broken };
  }
};

function refuse(text) { var error = new Error(text); error.refusal = true; throw error; }

function __startBackend() {
  try { Exchange.open(); }
  catch (error) { host('error', { message: '本地交易库未能打开：' + error.message }); return; }
  host('backendReady');
}
