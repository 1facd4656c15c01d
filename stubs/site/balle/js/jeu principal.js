// La balle rebondit sur les bords ; le jeu prévient le launcher quand il est prêt.
var terrain = document.getElementById('terrain'), ctx = terrain.getContext('2d');
var x = 40, y = 40, vx = 3, vy = 2, enPause = false;
function image() {
  if (!enPause) {
    x += vx; y += vy;
    if (x < 10 || x > terrain.width - 10) { vx = -vx; if (window.Jeu) Jeu.vibrer(20); }
    if (y < 10 || y > terrain.height - 10) vy = -vy;
  }
  ctx.fillStyle = '#1d4e89'; ctx.fillRect(0, 0, terrain.width, terrain.height);
  ctx.fillStyle = '#ffffff'; ctx.beginPath(); ctx.arc(x, y, 10, 0, 7); ctx.fill();
  requestAnimationFrame(image);
}
function jeuPause() { enPause = true; }
function jeuReprise() { enPause = false; }
function jeuRetour() { return false; }
terrain.onclick = function () { vx = -vx; vy = -vy; };
image();
if (window.Jeu) Jeu.pret();
