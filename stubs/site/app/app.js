// The site's stand-in app: lists today's games from the games API.
fetch('api.php?action=games&date=' + new Date().toISOString().slice(0, 10).replace(/-/g, ''))
  .then(function (r) { return r.json(); })
  .then(function (d) { document.getElementById('app').textContent = d.games.length + ' games today'; });
