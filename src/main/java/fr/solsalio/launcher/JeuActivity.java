/*
 * Resolves a game id from the intent extra or the shortcut URI, looks up its catalogue entry and
 * shows a waiting screen over a full-screen WebView. When the entry exists, demarrer syncs the
 * game's files on a background thread, then lancer loads them through a local Serveur, once per
 * activity. The counter tour cancels callbacks from stale attempts, and lance marks that the page
 * is loaded. After a long enough absence, onStop and onRestart trigger a version check that either
 * resumes the page or recreates the activity. The Pont and PontLauncher bridges and the Client
 * class let the page talk back and decide where links open.
 */
package fr.solsalio.launcher;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.util.Log;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Lance un jeu dans une fenêtre web plein écran.
 * <ul>
 *   <li>La page du jeu est servie par un {@link Serveur} local, et les
 *   requêtes de son service worker passent aussi par lui.</li>
 *   <li>Une page réglée avec <code>attendrePret</code> masque elle-même
 *   l'écran d'attente (appel à <code>pret</code>) ; sinon il se masque peu
 *   après le chargement, ou au plus tard après un délai.</li>
 *   <li>Le retour système lance d'abord le code <code>retour</code> du jeu,
 *   qui dit s'il garde la main.</li>
 *   <li>Tout ce qui n'est pas le serveur local est ouvert dans le navigateur,
 *   ainsi que les <code>dehors</code> déclarés.</li>
 * </ul>
 */
public class JeuActivity extends Activity {

    /** Passe l'identifiant du jeu à lancer. */
    public static final String EXTRA_JEU = "jeu";

    /** Délai avant de proposer de jouer sans attendre la mise à jour. */
    private static final long PROPOSER_SANS_ATTENDRE_MS = 8000L;

    /** Délai de sécurité avant de masquer l'attente pour une page qui dit prévenir elle-même. */
    private static final long CACHER_AU_PLUS_TARD_MS = 6000L;

    /**
     * All delayed tasks go through this main-thread handler: the play-without-waiting offer and
     * the hiding of the waiting screen. This lets removeCallbacksAndMessages(null) in lancer and
     * onDestroy clear them in one call.
     */
    private final Handler minuterie = new Handler(Looper.getMainLooper());
    /**
     * Kept as a single instance so onPageFinished can remove and re-post the same Runnable instead
     * of stacking safety timers.
     */
    private final Runnable cacher = () -> this.attente.cacher();

    /**
     * id is "" when neither the extra nor the URI gives one. jeu is null when the catalogue has no
     * entry for it.
     */
    private String id;
    /**
     * appli is never null after onCreate. It falls back to an empty object, so every optString on
     * it returns "" for a missing key.
     */
    private JSONObject jeu, appli;

    private WebView vue;
    private Attente attente;

    /** Sert les fichiers du jeu en local. Null tant qu'on n'a pas lancé la page. */
    private volatile Serveur serveur;

    /**
     * Stays null when jeu is null, because onCreate returns before assigning it; this is why
     * arreter, onPause and onDestroy test it.
     */
    private Depot depot;
    /**
     * Never reset to false. A new launch after a version change goes through recreate, which
     * builds a fresh activity.
     */
    private boolean lance = false;

    /** Instant où l'application est passée derrière, 0 si elle est au premier plan. */
    private long arrierePlanDepuis = 0L;

    /** Une vérification de version est en cours : ne pas en lancer une autre. */
    private boolean verification = false;

    /** L'application est-elle au premier plan ? */
    private boolean devant = false;

    /** Compteur de tentatives : désarme les minuteries d'un essai précédent. */
    private int tour = 0;

    /**
     * Uri.encode turns an id such as "a/b" into "a%2Fb", so it stays one path segment. onCreate
     * gets it back decoded through getLastPathSegment. NEW_DOCUMENT gives each shortcut its own
     * entry in the recents screen.
     */
    public static Intent intentionRaccourci(Context c, String id) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse("solsalio-launcher://jeu/" + Uri.encode(id)),
                c, JeuActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
    }

    @Override
    protected void onCreate(Bundle saved) {
        super.onCreate(saved);

        Intent it = getIntent();
        // The extra takes precedence; the URI is only read when the extra is absent.
        if ((id = it.getStringExtra(EXTRA_JEU)) == null && it.getData() != null) {
            id = it.getData().getLastPathSegment();
        }
        if (id == null) id = "";

        jeu = Commun.jeu(this, id);
        appli = jeu == null ? new JSONObject() : jeu.optJSONObject("appli");
        if (appli == null) appli = new JSONObject();

        // Any value other than "paysage" or "portrait", including "" for a missing game, leaves
        // the orientation unspecified.
        String orientation = jeu == null ? "" : jeu.optString("orientation");
        setRequestedOrientation(orientation.equals("paysage") ? ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
                : orientation.equals("portrait") ? ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT
                : ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);

        int couleur = Commun.couleur(jeu, Attente.FOND);

        FrameLayout racine = new FrameLayout(this);
        racine.setBackgroundColor(couleur);

        vue = new WebView(this);
        vue.setBackgroundColor(couleur);
        // The page fills the root frame under the waiting screen.
        racine.addView(vue, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        String nom = jeu == null ? "" : jeu.optString("nom", id);

        attente = new Attente(this, racine);
        setContentView(racine);
        Commun.pleinEcran(this);

        if (jeu == null) {
            // Jeu introuvable : la liste n'a pas encore été téléchargée, ou le jeu en a été retiré.
            boolean catalogue = Depot.pour(this, "launcher").installe();
            attente.identite("Solsalio Launcher", null);
            attente.montrer(catalogue ? "Ce jeu n'est plus dans la liste" : "Ouvre d'abord le Solsalio Launcher",
                    catalogue ? "Il a peut-être été retiré du launcher."
                            : "Il doit télécharger la liste des jeux une première fois (avec Internet).");
            attente.sansBarre();
            attente.bouton1("Ouvrir le launcher", () -> {
                startActivity(new Intent(JeuActivity.this, MainActivity.class));
                finish();
            });
            attente.bouton2("Fermer", this::finish);
            return;
        }

        Bitmap logo = Commun.icone(this, jeu);
        attente.identite(nom, logo);

        // Vignette et nom du jeu sur l'écran multitâche plutôt que celles du launcher.
        setTaskDescription(new ActivityManager.TaskDescription(nom, logo, couleur));

        // One depot per game id; demarrer, lancer and verifierVersion all read and update it.
        depot = Depot.pour(this, id);
        demarrer();
    }

    // ── téléchargement ────────────────────────────────────────────────

    /**
     * Vérifie si une version plus récente existe, télécharge l'écart, puis
     * lance le jeu. S'il y a déjà une version sur le téléphone, on peut
     * sauter l'attente (bouton qui apparaît après quelques secondes).
     */
    private void demarrer() {
        // Each attempt increments tour and captures the new value. A timer, progress callback or
        // completion callback whose captured value no longer equals tour belongs to an older
        // attempt and does nothing.
        final int tourCourant = ++tour;

        if (!Commun.enLigne(this)) {
            if (depot.installe()) {
                // Offline with a copy on the phone: the game is played from that copy without
                // trying to sync.
                depot.annuler();
                attente.montrer("Pas de connexion", "On joue avec la dernière version téléchargée.");
                attente.garder(1500);
                lancer();
            } else {
                attente.montrer("Pas de connexion", "Ce jeu n'a pas encore été téléchargé : il faut Internet la première fois. Ensuite, il marche aussi sans réseau.");
                attente.sansBarre();
                attente.bouton1("Réessayer", JeuActivity.this::demarrer);
                attente.bouton2("Retour", this::finish);
            }
            return;
        }

        attente.montrer("Recherche de la dernière version…",
                depot.installe() ? "" : "Premier lancement : le jeu se télécharge une fois, ensuite il marche aussi sans réseau.");

        // The offer is scheduled only when a previous version exists, since there is nothing to
        // play otherwise.
        if (depot.installe()) {
            // Déjà un jeu sur le téléphone : proposer de jouer tout de suite si la mise à jour se fait attendre.
            minuterie.postDelayed(() -> {
                // The offer appears only if this is still the current attempt and the game has not
                // started in the meantime.
                if (tourCourant == tour && !lance) {
                    attente.bouton1("Jouer sans attendre (version déjà téléchargée)", () -> {
                        // Bumping tour silences the still-running sync: its later progress updates
                        // and its completion check both see a mismatch and return.
                        tour++;
                        depot.annuler();
                        lancer();
                    });
                }
            }, PROPOSER_SANS_ATTENDRE_MS);
        }

        final String nom = jeu.optString("nom", id);

        new Thread(() -> {
            Exception erreur = null;
            try {
                // synchroniser blocks this worker thread. Its callback receives bytes done and
                // total, and files done and total, and posts them to the UI thread.
                depot.synchroniser(Commun.adresseListe(this, id), Commun.adresseDossier(this, jeu.optString("dossier")), (o, oT, f, fT) -> runOnUiThread(() -> {
                    if (tourCourant != tour || lance) return;
                    attente.texte((depot.installe() ? "Mise à jour de " : "Téléchargement de ") + nom + "…");
                    attente.detail(Attente.mo(o) + " / " + Attente.mo(oT) + "  ·  " + f + " / " + fT + " fichiers");
                    // For example, 512 of 2048 bytes gives 0.25. With an unknown total of 0 it
                    // passes -1, the same value lancer uses while the page starts.
                    attente.avancement(oT > 0 ? (double) o / oT : -1);
                }));
            } catch (Exception e) {
                erreur = e;
                Log.w("Solsalio", "mise à jour de " + id, e);
            }
            // Copied into an effectively final local so the UI lambda can capture it.
            final Exception fin = erreur;
            runOnUiThread(() -> {
                // Also skipped if the activity is finishing, so a download that ends after the
                // user leaves does not start the page.
                if (tourCourant != tour || lance || isFinishing()) return;
                if (fin == null) {
                    lancer();
                } else if (depot.installe()) {
                    attente.montrer("La dernière version n'a pas pu se télécharger",
                            "On joue avec la version déjà téléchargée.\n(" + Commun.message(fin) + ")");
                    attente.garder(2500);
                    lancer();
                } else {
                    attente.montrer("Le téléchargement n'a pas marché",
                            "Vérifie la connexion et réessaie.\n(" + Commun.message(fin) + ")");
                    attente.sansBarre();
                    attente.bouton1("Réessayer", JeuActivity.this::demarrer);
                    attente.bouton2("Retour", this::finish);
                }
            });
        }).start();
    }

    // ── jeu ───────────────────────────────────────────────────────────

    /** Charge la page du jeu. Un seul lancement possible par activité. */
    private void lancer() {
        // Guards against a second call, e.g. the play-without-waiting button racing the sync's
        // completion.
        if (lance) return;
        lance = true;
        // Drops the pending play-without-waiting offer before the page loads.
        minuterie.removeCallbacksAndMessages(null);
        attente.bouton1(null, null);
        attente.bouton2(null, null);
        attente.texte("Lancement…");
        attente.avancement(-1);

        WebSettings s = vue.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        s.setMediaPlaybackRequiresUserGesture(false);
        s.setTextZoom(100);
        s.setSupportZoom(false);

        // The default user agent is extended with the launcher's version code and name, then with
        // the catalogue's own "ua" suffix when present.
        String ua = s.getUserAgentString() + " SolsalioLauncher/" + Commun.versionCode(this) + "/" + Commun.versionNom(this);
        if (!appli.optString("ua").isEmpty()) ua += " " + appli.optString("ua");
        s.setUserAgentString(ua);

        WebView.setWebContentsDebuggingEnabled(false);

        // Each name listed in "ponts" becomes a JavaScript global backed by its own Pont instance.
        JSONArray ponts = appli.optJSONArray("ponts");
        if (ponts != null) {
            for (int i = 0; i < ponts.length(); i++) {
                vue.addJavascriptInterface(new Pont(), ponts.optString(i));
            }
        }
        // Added for every game, whatever "ponts" declares.
        vue.addJavascriptInterface(new PontLauncher(), "SolsalioLauncher");

        vue.setFocusable(true);
        vue.setFocusableInTouchMode(true);
        vue.requestFocus();
        vue.setLongClickable(false);
        // Consuming long clicks keeps the text selection and context menu from appearing over the
        // game.
        vue.setOnLongClickListener(v -> true);
        vue.setHapticFeedbackEnabled(false);

        vue.setWebChromeClient(new WebChromeClient());
        vue.setWebViewClient(new Client());
        // Un lien de téléchargement ne s'ouvre pas dans la fenêtre du jeu.
        vue.setDownloadListener((url, ua2, disp, mime, len) -> Commun.ouvrirDehors(this, Uri.parse(url)));

        // CSS / script du catalogue, propres à ce jeu.
        StringBuilder injection = new StringBuilder();
        // The catalogue's css and script are wrapped in style and script tags and handed to
        // Serveur as one string.
        if (!appli.optString("css").isEmpty()) {
            injection.append("<style>").append(appli.optString("css")).append("</style>");
        }
        if (!appli.optString("script").isEmpty()) {
            injection.append("<script>").append(appli.optString("script")).append("</script>");
        }
        // Assigned before the service worker client and loadUrl, so both interceptors find it. The
        // field is volatile because shouldInterceptRequest runs off the UI thread.
        serveur = new Serveur(depot, Commun.adresseDossier(this, jeu.optString("dossier")), injection.toString());

        // Les requêtes du service worker passent aussi par le serveur local.
        ServiceWorkerController.getInstance().setServiceWorkerClient(new ServiceWorkerClient() {
            @Override
            public WebResourceResponse shouldInterceptRequest(WebResourceRequest request) {
                // Read once into a local so the null test and the call see the same value.
                Serveur s = serveur;
                return s == null ? null : s.repondre(request);
            }
        });
        // The page starts at the server's base address, so every later request goes through
        // Client.shouldInterceptRequest.
        vue.loadUrl(serveur.base());
    }

    /** Ce chemin doit-il s'ouvrir dans le navigateur (.apk, .pdf ou préfixe déclaré dans « dehors ») ? */
    private boolean dehors(String chemin) {
        // Lower case is used only for the extension test; prefixes from "dehors" are compared
        // case-sensitively. "docs/Guide.PDF" goes out, but a prefix "liens/" does not match
        // "Liens/x".
        String c = chemin.toLowerCase();
        if (c.endsWith(".apk") || c.endsWith(".pdf")) return true;
        JSONArray liste = appli.optJSONArray("dehors");
        if (liste == null) return false;
        for (int i = 0; i < liste.length(); i++) {
            if (chemin.startsWith(liste.optString(i))) return true;
        }
        return false;
    }

    @Override
    public void onWindowFocusChanged(boolean focus) {
        super.onWindowFocusChanged(focus);
        // Restores full screen each time focus returns, and puts focus back on the game once it is
        // running.
        if (focus) {
            Commun.pleinEcran(this);
            // Rend le focus à la vue du jeu.
            if (lance) vue.requestFocus();
        }
    }

    @Override
    public void onBackPressed() {
        // The "retour" expression runs inside a function that returns 'oui' when it is truthy and
        // 'non' when it is falsy or throws. evaluateJavascript hands back the result JSON-quoted,
        // hence contains rather than equals. Before launch, or without "retour", the activity
        // closes at once.
        String code = appli.optString("retour");
        if (lance && !code.isEmpty()) {
            vue.evaluateJavascript("(function(){try{return (" + code + ") ? 'oui' : 'non';}catch(e){return 'non';}})()", valeur -> {
                if (valeur != null && valeur.contains("oui")) return;
                arreter();
            });
        } else {
            arreter();
        }
    }

    private void arreter() {
        // A download is cancelled only while the game has not started. Once lance is set, the
        // files are already in place.
        if (depot != null && !lance) depot.annuler();
        finish();
    }

    @Override
    protected void onPause() {
        super.onPause();
        devant = false;
        // Cancels only when the activity is actually closing, not on a plain pause.
        if (isFinishing() && depot != null && !lance) depot.annuler();
        vue.onPause();
        // The game's "pause" code is wrapped in try/catch so that an error in it is swallowed.
        if (lance && !appli.optString("pause").isEmpty()) {
            vue.evaluateJavascript("try{" + appli.optString("pause") + "}catch(e){}", null);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        devant = true;
        vue.onResume();
        Commun.pleinEcran(this);
        // While a version check is running, resuming is left to verifierVersion, which calls
        // reprendre itself if the activity is still in front.
        if (lance && !verification) reprendre();
    }

    /** Rend le focus à la page du jeu et lance son code de reprise. */
    private void reprendre() {
        vue.requestFocus();
        if (!appli.optString("reprise").isEmpty()) {
            vue.evaluateJavascript("try{" + appli.optString("reprise") + "}catch(e){}", null);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Note l'heure du passage en arrière-plan.
        if (lance) arrierePlanDepuis = SystemClock.elapsedRealtime();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // The stamp is cleared at once so each restart is judged only on the absence that just
        // ended.
        long depuis = arrierePlanDepuis;
        arrierePlanDepuis = 0;
        // Ne vérifie la version qu'après une absence assez longue et avec une connexion.
        if (lance && !verification && depuis > 0
                && SystemClock.elapsedRealtime() - depuis >= Commun.absenceAvantRelance(this)
                && Commun.enLigne(this)) {
            verifierVersion();
        }
    }

    /**
     * Compare la version en ligne à celle sur le téléphone : sans changement
     * le jeu reprend exactement où il était, avec changement il se relance.
     * Une réponse trop lente ou en erreur ne relance rien.
     */
    private void verifierVersion() {
        verification = true;
        attente.montrer("Recherche d'une nouvelle version…", "");
        // Asks the catalogue for this game's list with an extra "resume=1" parameter; only its
        // "version" field is read.
        final String adresse = Commun.adresseListe(this, id) + "&resume=1";
        new Thread(() -> {
            String version = null;
            try {
                JSONObject liste = new JSONObject(new String(
                        Depot.telecharger(adresse, 4000, 6000), StandardCharsets.UTF_8));
                // version stays null when the field is missing or when the download or parsing
                // throws.
                version = liste.optString("version", null);
            } catch (Exception e) {
                Log.w("Solsalio", "version de " + id + " au retour", e);
            }
            final String resultat = version;
            runOnUiThread(() -> {
                // The activity may have been closed while the request was running.
                if (isFinishing() || isDestroyed()) return;
                verification = false;
                JSONObject installe = depot.infos();
                // A relaunch happens only when both versions are known and differ. A null answer
                // or missing local info keeps the current session.
                boolean nouvelle = resultat != null && installe != null
                        && !resultat.equals(installe.optString("version"));
                if (nouvelle) {
                    Log.i("Solsalio", id + " : nouvelle version au retour, le jeu se relance");
                    // recreate runs onCreate again, which calls demarrer to fetch the new version
                    // and start it.
                    recreate();
                } else {
                    Log.i("Solsalio", id + " : même version au retour (ou pas de réponse), la partie continue");
                    attente.cacher();
                    // When in the background, onResume will call reprendre later, since
                    // verification is now false.
                    if (devant) reprendre();
                }
            });
        }).start();
    }

    @Override
    protected void onDestroy() {
        // Bumping tour first makes any sync thread still running ignore its completion.
        tour++;
        minuterie.removeCallbacksAndMessages(null);
        if (depot != null && !lance) depot.annuler();
        // vue is assigned before onCreate can return early, so it exists here.
        vue.destroy();
        // Le client des service workers est global au processus : il ne garde ni cette activité
        // ni son serveur.
        if (serveur != null)
            ServiceWorkerController.getInstance().setServiceWorkerClient(new ServiceWorkerClient());
        super.onDestroy();
    }

    /** Outils exposés à la page du jeu sous les noms déclarés dans « ponts ». */
    private class Pont {

        /** Pas d'anciennes données à reprendre. */
        @JavascriptInterface public String donneesAnciennes() { return ""; }

        /** La page a fini de charger : l'écran d'attente peut partir. */
        @JavascriptInterface public void pret() {
            // Bridge methods are called on a WebView background thread, so the UI work is posted
            // to the main thread.
            runOnUiThread(() -> attente.cacher());
        }

        /** Indique à la page si la connexion est coupée. */
        @JavascriptInterface public boolean horsLigne() {
            // Reads connectivity directly on the bridge thread and returns the result to the page
            // synchronously.
            return !Commun.enLigne(JeuActivity.this);
        }

        /** La page demande de fermer. */
        @JavascriptInterface public void quitter() {
            runOnUiThread(JeuActivity.this::finish);
        }

        /** Fait vibrer le téléphone, au plus 2 secondes. */
        @JavascriptInterface public void vibrer(int ms) {
            // Durations of zero or less are ignored; longer ones are capped at 2000 ms.
            // VibrationEffect is used from API 26, the older call below that.
            Vibrator v = (Vibrator) getSystemService(VIBRATOR_SERVICE);
            if (v != null && ms > 0) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) v.vibrate(VibrationEffect.createOneShot(Math.min(ms, 2000), VibrationEffect.DEFAULT_AMPLITUDE));
                else v.vibrate(Math.min(ms, 2000));
            }
        }

        @JavascriptInterface public void pageChargee() { /* rien à faire ici */ }
        @JavascriptInterface public void migrationFaite() { /* pas de migration ici */ }
    }

    /** Outil que la page appelle sous le nom « SolsalioLauncher ». */
    private class PontLauncher {
        /**
         * Relance le jeu, qui se met à jour au démarrage, s'il y a une
         * connexion. Renvoie false hors ligne.
         */
        @JavascriptInterface public boolean mettreAJour() {
            // Returns false offline without scheduling anything. true means the recreate has been
            // posted, not yet done.
            if (!Commun.enLigne(JeuActivity.this)) return false;
            runOnUiThread(() -> {
                if (isFinishing() || isDestroyed()) return;
                Log.i("Solsalio", id + " : mise à jour demandée par le jeu, il se relance");
                recreate();
            });
            return true;
        }
    }

    private class Client extends WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(WebView v, WebResourceRequest r) {
            Uri url = r.getUrl();
            // Schemes other than http and https are handed to the system, e.g. mailto or market
            // links.
            String schema = url.getScheme();
            if (!"http".equals(schema) && !"https".equals(schema)) {
                Commun.ouvrirDehors(JeuActivity.this, url);
                return true;
            }
            Serveur s = serveur;
            // A non-null path means the URL belongs to the local server. Returning false lets the
            // WebView load it unless dehors sends it out.
            String chemin = s == null ? null : s.chemin(url.toString());
            if (chemin != null && !dehors(chemin)) return false;
            Commun.ouvrirDehors(JeuActivity.this, url);
            return true;
        }

        /**
         * Same interception as the service worker client, using the same Serveur.
         */
        @Override public WebResourceResponse shouldInterceptRequest(WebView v, WebResourceRequest r) {
            Serveur s = serveur;
            return s == null ? null : s.repondre(r);
        }

        @Override public void onPageFinished(WebView v, String url) {
            // With attendrePret, every page finish restarts the 6 s safety timer. Otherwise the
            // waiting screen hides 250 ms after loading.
            if (appli.optBoolean("attendrePret")) {
                // La page masque elle-même l'attente : ceci n'est qu'un délai de sécurité.
                minuterie.removeCallbacks(cacher);
                minuterie.postDelayed(cacher, CACHER_AU_PLUS_TARD_MS);
            } else {
                // Masque l'attente peu après le chargement.
                minuterie.postDelayed(cacher, 250);
            }
        }

        /**
         * Returning true tells the WebView the renderer loss was handled, so only this activity
         * closes instead of the whole app.
         */
        @Override public boolean onRenderProcessGone(WebView v, RenderProcessGoneDetail d) {
            finish();
            return true;
        }
    }

}
