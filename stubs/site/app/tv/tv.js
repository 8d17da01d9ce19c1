// The site's stand-in TV app.
document.getElementById('tv').focus();
