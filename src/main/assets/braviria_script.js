<script>
(function (w) {
  // Each page object forwards its calls to the app's bridge and hands the app's events,
  // (name, data), to the handlers the page registers with on().
  function wrap(android, methods) {
    var api = { handlers: [] };
    api.on = function (handler) { api.handlers.push(handler); };
    api.onEvent = function (name, data) { api.handlers.forEach(function (h) { h(name, data); }); };
    methods.forEach(function (m) {
      api[m] = function () { return android[m].apply(android, arguments); };
    });
    return api;
  }
  w.APTAd = wrap(w.APTAdAndroid, ["closeAd", "grantReward", "getGrantReward", "setGrantReward",
    "onAdStarted", "onAdEnded", "onAdShowSuccess", "onAdShowFailed", "onClickThrough", "open",
    "openBackground", "getOrientation", "getExactOrientation", "setOrientation", "getVisibility",
    "isViewRegistered", "getIdBid"]);
  w.APTVideo = wrap(w.APTVideoAndroid, ["loadFile", "loadUri", "play", "pause", "resume", "mute",
    "unmute", "show", "hide", "setLoop", "setVolume", "getVolume", "setWidth", "setHeight", "setTop",
    "setLeft", "getWidth", "getHeight", "getTop", "getLeft", "getCurrentTime", "getDuration",
    "setBackgroundColor", "getBackgroundColor"]);
  w.APTEnv = wrap(w.APTEnvAndroid, ["getParameter", "getConfig", "getScreenSafeAreas",
    "getSystemVolume", "tap", "templateReady", "debug"]);
  w.APTMraid = wrap(w.APTMraidAndroid, []);
})(window);
</script>
