// Stand-in for the helpchatter support server: socket.io + HTTP on this machine only, all in memory.
// Settings: SUPPORT_SERVER_HOST (default 127.0.0.1) and SUPPORT_SERVER_PORT (default 47615).
// apps.json holds each app's key and info, faqs.json the FAQ pages. The /agent/* calls are the
// support side (a reply or a typing event to one device, and a look at what a device sent).
const http = require('http');
const crypto = require('crypto');
const { Server } = require('socket.io');

const apps = require('./apps.json');
const faqs = require('./faqs.json');
const host = process.env.SUPPORT_SERVER_HOST || '127.0.0.1';
const port = Number(process.env.SUPPORT_SERVER_PORT || 47615);

const devices = new Map(); // "bundleId/deviceId" -> everything the device and its agents sent
const files = new Map();   // uploaded photos and videos by name
const PAGE = 20;

function device(bundleId, deviceId) {
  const key = bundleId + '/' + deviceId;
  if (!devices.has(key)) {
    devices.set(key, { messages: [], votes: [], events: [], errors: [], metadata: [], pushOpens: 0, paused: false, lastTimestamp: 0 });
  }
  return devices.get(key);
}

// The app signs its parameters (sorted "key=value" joined by "&") with HMAC-SHA256 of its app key.
function verified(params) {
  const app = apps[params.bundleId];
  if (!app || !params.deviceId || !params.sign) return null;
  const text = Object.keys(params).filter((k) => k !== 'sign').sort().map((k) => k + '=' + params[k]).join('&');
  const sign = crypto.createHmac('sha256', app.appKey).update(text).digest('hex');
  return sign === params.sign ? app : null;
}

// Each stored message gets a timestamp later than the one before it in its conversation.
function store(dev, message) {
  dev.lastTimestamp = Math.max(Date.now(), dev.lastTimestamp + 1);
  message.timestamp = dev.lastTimestamp;
  dev.messages.push(message);
  return message;
}

function send(res, status, body, type) {
  res.writeHead(status, { 'Content-Type': type || 'application/json' });
  res.end(typeof body === 'string' || Buffer.isBuffer(body) ? body : JSON.stringify(body));
}

function readBody(req) {
  return new Promise((resolve) => {
    const chunks = [];
    req.on('data', (c) => chunks.push(c));
    req.on('end', () => resolve(Buffer.concat(chunks)));
  });
}

const server = http.createServer(async (req, res) => {
  const url = new URL(req.url, 'http://' + req.headers.host);
  const p = Object.fromEntries(url.searchParams);
  const base = 'http://' + req.headers.host;
  const body = await readBody(req);
  const path = url.pathname;

  // Public pages: FAQ pages and uploaded files.
  let m = path.match(/^\/faq\/(\d+)$/);
  if (m) {
    const faq = faqs.find((f) => String(f.id) === m[1]);
    return faq ? send(res, 200, '<html><body><h1>' + faq.title + '</h1>' + faq.body + '</body></html>', 'text/html')
      : send(res, 404, { error: 'no such faq' });
  }
  m = path.match(/^\/files\/([\w.-]+)$/);
  if (m) {
    const file = files.get(m[1]);
    return file ? send(res, 200, file.data, file.type) : send(res, 404, { error: 'no such file' });
  }

  // The support side: post a message or a typing event to a device, or see what it sent.
  if (path.startsWith('/agent/')) {
    const dev = device(p.bundleId, p.deviceId);
    const room = p.bundleId + '/' + p.deviceId;
    if (path === '/agent/message') {
      const message = store(dev, { id: crypto.randomUUID(), type: p.type || 'text', text: p.text || '',
        sender: 'agent', senderName: p.name, image: p.image || '', video: p.video || '', askState: 1, rating: 0, surveyFinished: false });
      io.to(room).emit('message', message);
      return send(res, 200, message);
    }
    if (path === '/agent/typing') {
      io.to(room).emit('typing', { accountName: p.name, bundleId: p.bundleId, deviceId: p.deviceId });
      return send(res, 200, { ok: true });
    }
    if (path === '/agent/device') return send(res, 200, dev);
    return send(res, 404, { error: 'unknown call' });
  }

  const app = verified(p);
  if (!app) return send(res, 403, { error: 'bad signature' });
  const dev = device(p.bundleId, p.deviceId);
  switch (path) {
    case '/app':
      return send(res, 200, { companyName: app.companyName, appName: app.appName, appStoreLink: app.appStoreLink,
        canSendImage: app.canSendImage, canSendVideo: app.canSendVideo });
    // Oldest first. A device that holds messages gets all since its newest; one that holds none
    // (from of 1 or less) gets the PAGE newest, as /messages/old gives the PAGE before its bound.
    case '/messages': {
      const since = dev.messages.filter((x) => x.timestamp >= Number(p.from));
      return send(res, 200, Number(p.from) > 1 ? since : since.slice(-PAGE));
    }
    case '/messages/old':
      return send(res, 200, dev.messages.filter((x) => x.timestamp < Number(p.before)).slice(-PAGE));
    case '/faqs':
      return send(res, 200, faqs.map((f) => ({ id: f.id, title: f.title, url: base + '/faq/' + f.id })));
    case '/faq/vote':
      dev.votes.push({ faqId: Number(p.faqId), helpful: p.helpful === 'true' });
      return send(res, 200, { ok: true });
    case '/rating': {
      const message = dev.messages.find((x) => x.id === p.id && x.timestamp === Number(p.timestamp));
      if (!message) return send(res, 404, { error: 'no such survey' });
      message.rating = Number(p.rating);
      message.surveyFinished = p.finished === 'true';
      return send(res, 200, message);
    }
    case '/event':
      dev.events.push({ name: p.name, attributes: JSON.parse(p.attributes || '{}') });
      return send(res, 200, { ok: true });
    case '/log/error':
      dev.errors.push({ category: p.category, label: p.label });
      return send(res, 200, { ok: true });
    case '/log/meta':
      dev.metadata.push(p);
      return send(res, 200, { ok: true });
    case '/push/open':
      dev.pushOpens++;
      return send(res, 200, { ok: true });
    case '/upload': {
      const name = crypto.randomUUID() + (p.type === 'video' ? '.mp4' : '.jpg');
      files.set(name, { data: body, type: p.type === 'video' ? 'video/mp4' : 'image/jpeg' });
      return send(res, 200, { url: base + '/files/' + name });
    }
  }
  return send(res, 404, { error: 'unknown call' });
});

const io = new Server(server);

// A socket joins its device's room only with a good signature.
io.use((socket, next) => (verified(socket.handshake.auth) ? next() : next(new Error('bad signature'))));

io.on('connection', (socket) => {
  const { bundleId, deviceId } = socket.handshake.auth;
  const dev = device(bundleId, deviceId);
  socket.join(bundleId + '/' + deviceId);
  socket.on('message', (msg, ack) => {
    const message = store(dev, { id: msg.id, type: msg.type, text: msg.text || '', sender: 'client',
      image: msg.image || '', video: msg.video || '' });
    if (typeof ack === 'function') ack(message.type === 'video' ? { timestamp: message.timestamp, video: message.video } : { timestamp: message.timestamp });
  });
  socket.on('typing', () => { dev.clientTypingAt = Date.now(); });
  socket.on('paused', (paused) => { dev.paused = paused === true; });
});

// Ends with the build that started it, even when that one is killed.
const parent = process.ppid;
setInterval(() => { if (process.ppid !== parent) process.exit(0); }, 1000).unref();

server.listen(port, host);
