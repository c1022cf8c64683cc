/* RUM page script: collects page views, clicks and script errors and sends them through the
   native bridge. The native side may run this body more than once; only the first run acts. */
(function () {
  if (window.RumSDK && window.RumSDK._initialized) {
    return;
  }
  window.RumSDK = { _initialized: true };

  var config = { reportConfig: { flushTime: 3000, maxEventCount: 20 } };
  var callbacks = {};
  var queue = [];
  var timer = null;
  var seq = 0;
  var view = { id: newId(), name: location.pathname || location.href };

  function newId() {
    return Date.now().toString(16) + Math.random().toString(16).slice(2, 10);
  }

  function post(message) {
    if (window.ALRBridge && window.ALRBridge.postMessage) {
      window.ALRBridge.postMessage(JSON.stringify(message));
    }
  }

  function reportConfig() {
    return config.reportConfig || { flushTime: 3000, maxEventCount: 20 };
  }

  function collects(name) {
    return !config.collectors || config.collectors[name] !== false;
  }

  function flush() {
    if (timer) {
      clearTimeout(timer);
      timer = null;
    }
    if (queue.length === 0) {
      return;
    }
    var events = queue;
    queue = [];
    post({ type: 'event', data: JSON.stringify({ events: events, view: view }) });
  }

  function addEvent(event) {
    event.timestamp = event.timestamp || Date.now();
    queue.push(event);
    if (queue.length >= reportConfig().maxEventCount) {
      flush();
    } else if (!timer) {
      timer = setTimeout(flush, reportConfig().flushTime);
    }
  }

  window.__ALRBridge = {
    handleMessageFromNative: function (text) {
      var message = typeof text === 'string' ? JSON.parse(text) : text;
      if (message && message.data) {
        config = message.data;
      }
      var callback = message && message.callback_id && callbacks[message.callback_id];
      if (callback) {
        delete callbacks[message.callback_id];
        callback(config);
      }
    }
  };

  function getConfig(callback) {
    var id = 'cb' + (++seq);
    callbacks[id] = callback;
    post({ type: 'getConfig', callback_id: id });
  }

  function sinceStart(t, value) {
    return value > 0 ? value - t.navigationStart : 0;
  }

  function reportView() {
    var t = window.performance && window.performance.timing;
    var event = {
      event_type: 'view',
      name: view.name,
      url: location.href,
      referrer: document.referrer,
      loading_type: 'initial_load'
    };
    if (t) {
      event.load_event = sinceStart(t, t.loadEventEnd || t.loadEventStart);
      event.dom_interactive = sinceStart(t, t.domInteractive);
      event.dom_content_loaded = sinceStart(t, t.domContentLoadedEventEnd);
      event.dom_complete = sinceStart(t, t.domComplete);
    }
    addEvent(event);
  }

  window.addEventListener('error', function (e) {
    if (!collects('jsError')) {
      return;
    }
    var error = e.error || {};
    addEvent({
      event_type: 'exception',
      name: error.name || 'Error',
      type: 'error',
      message: e.message || String(error.message || ''),
      stack: error.stack || '',
      file: e.filename || '',
      line: e.lineno || 0,
      column: e.colno || 0
    });
  });

  document.addEventListener('click', function (e) {
    if (!collects('action')) {
      return;
    }
    var target = e.target || {};
    var tag = (target.tagName || '').toLowerCase();
    var text = (target.innerText || target.value || '').replace(/\s+/g, ' ').trim().slice(0, 100);
    addEvent({
      event_type: 'action',
      type: 'click',
      name: text || tag,
      target_name: tag,
      method_info: tag + (target.id ? '#' + target.id : '')
    });
  }, true);

  window.addEventListener('pagehide', flush);

  getConfig(function () {});
  if (document.readyState === 'complete') {
    setTimeout(reportView, 0);
  } else {
    window.addEventListener('load', function () {
      setTimeout(reportView, 0);
    });
  }
})();
