// Service worker of the site: caches the page for offline use. SiteSync reads the build number below.
var CACHE='myford-v64';
self.addEventListener('install',function(e){e.waitUntil(caches.open(CACHE).then(function(c){return c.addAll(['index.html','privacy.html'])}))});
self.addEventListener('fetch',function(e){e.respondWith(caches.match(e.request).then(function(r){return r||fetch(e.request)}))});
