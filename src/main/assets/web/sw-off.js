// Replaces the site's service worker inside the app: the app caches the shell itself.
self.addEventListener('install', function () { self.skipWaiting(); });
self.addEventListener('activate', function () {
  self.registration.unregister();
});
