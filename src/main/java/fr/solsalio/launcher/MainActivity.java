/*
 * Hosts the game list in a full-screen WebView. Each start bumps a round counter and syncs the
 * launcher's Depot on a background thread while a waiting screen shows progress. The list opens
 * when the sync ends, when it fails but a copy is already installed, or after twelve seconds.
 * Client routes the view's requests to a Serveur built on that Depot. The page calls back through
 * the Pont bridge to read state, open or delete games and pin shortcuts. The timer, the sync
 * callbacks and the lifecycle methods all share the flags ouverte and tour, and a long absence in
 * the background triggers a silent resync and reload.
 */
package fr.solsalio.launcher;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Icon;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.JavascriptInterface;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.Toast;

import org.json.JSONObject;

/**
 * La vitrine : elle affiche la liste des jeux et ouvre un jeu dans {@link JeuActivity}.
 *
 * Son {@code depot} est celui du launcher lui-même : la liste des jeux est mise à jour
 * au lancement, et au retour après une longue absence.
 */
public class MainActivity extends Activity {

    private WebView vue;
    private Attente attente;
    private Depot depot;

    /** Délai au-delà duquel la copie déjà installée est ouverte sans attendre la mise à jour. */
    private static final long ATTENTE_MAX_MS = 12_000;
    /**
     * Runs on the main looper, so the fallback runnable posted by demarrer touches the view on the
     * UI thread; onDestroy clears it.
     */
    private final Handler minuterie = new Handler(Looper.getMainLooper());
    /**
     * Volatile because the WebView calls Client's interception on its own threads, which read this
     * field while ouvrirListe writes it on the UI thread; readers copy it to a local before use.
     */
    private volatile Serveur serveur;
    /**
     * Set only in ouvrirListe. Once true, late sync callbacks and the fallback timer do nothing,
     * and onResume, onStop, onRestart and back handling switch to their list-open behaviour.
     */
    private boolean ouverte = false;
    /**
     * Zero means no stop was recorded while the list was open; onRestart treats zero as "nothing
     * to check".
     */
    private long arrierePlanDepuis = 0;
    /** Numéro du tour en cours ; les réponses d'un tour dépassé sont ignorées. */
    private int tour = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Commun.retenirServeur(this, getIntent());

        Window fenetre = getWindow();
        fenetre.setStatusBarColor(Attente.FOND);
        fenetre.setNavigationBarColor(Attente.FOND);

        // The launcher's own files live in the depot named "launcher"; Pont.etat skips that name,
        // and Pont.supprimer refuses it.
        depot = Depot.pour(this, "launcher");

        FrameLayout racine = new FrameLayout(this);
        racine.setBackgroundColor(Attente.FOND);
        vue = new WebView(this);
        vue.setBackgroundColor(Attente.FOND);
        racine.addView(vue, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        attente = new Attente(this, racine);
        attente.identite("Solsalio Launcher", null);
        setContentView(racine);

        WebSettings reglages = vue.getSettings();
        reglages.setJavaScriptEnabled(true);
        reglages.setDomStorageEnabled(true);
        reglages.setTextZoom(100);
        // Appends " SolsalioLauncher/<versionCode>/<versionName>" to the stock user agent, so
        // requests from the view carry the app version.
        reglages.setUserAgentString(reglages.getUserAgentString() + " SolsalioLauncher/"
                + Commun.versionCode(this) + "/" + Commun.versionNom(this));
        WebView.setWebContentsDebuggingEnabled(false);

        // Exposes Pont to the page as the global object SolsalioLauncher; the list's script calls
        // its methods by those names.
        vue.addJavascriptInterface(new Pont(), "SolsalioLauncher");
        vue.setWebChromeClient(new WebChromeClient());
        vue.setWebViewClient(new Client());

        // Downloads never stay in the view: their URL is handed to another app through
        // Commun.ouvrirDehors.
        vue.setDownloadListener((url, userAgent, contentDisposition, mimetype, length) ->
                Commun.ouvrirDehors(this, Uri.parse(url)));

        demarrer();
    }

    /** (Re)vérifie la mise à jour de la liste. Le premier lancement, lui, attend le serveur. */
    private void demarrer() {
        // Each call starts a new round. Callbacks capture moi and return early once a retry has
        // moved tour on, so a stale sync cannot open the list or show an error over a newer
        // attempt.
        int moi = ++tour;
        // Offline, no sync is tried: an installed copy opens straight away, otherwise the
        // first-launch message with a retry button is shown.
        if (!Commun.enLigne(this)) {
            if (depot.installe()) ouvrirListe();
            else premierSansReseau();
            return;
        }
        attente.montrer("Recherche de la dernière version…", "");
        // Si la mise à jour traîne, la copie déjà installée est ouverte quand même.
        minuterie.postDelayed(() -> {
            // Fires only if this is still the current round, the list isn't open yet and an
            // installed copy exists; on a first install it does nothing and the sync is simply
            // awaited.
            if (moi == tour && !ouverte && depot.installe()) ouvrirListe();
        }, ATTENTE_MAX_MS);
        new Thread(() -> {
            Exception erreur;
            try {
                depot.synchroniser(Commun.adresseListe(this, "launcher"),
                        Commun.adresseDossier(this, BuildConfig.DOSSIER_LAUNCHER),
                        (fait, total, fichiers, nombre) -> runOnUiThread(() -> {
                            // Progress posted after the list opened, or from an older round, is
                            // dropped.
                            if (moi != tour || ouverte) return;
                            attente.texte("Téléchargement de la liste des jeux…");
                            // Fraction of bytes received, e.g. 3 of 12 gives 0.25; when total is zero
                            // or less, -1 is passed instead.
                            attente.avancement(total > 0 ? (double) fait / total : -1);
                        }));
                erreur = null;
            } catch (Exception e) {
                erreur = e;
                Log.w("Solsalio", "mise à jour de launcher", e);
            }
            // Copied into a variable that is assigned once, because the UI lambda below can only
            // capture effectively final locals.
            Exception issue = erreur;
            runOnUiThread(() -> {
                if (moi != tour || ouverte) return;
                // A failed sync still opens the list when an installed copy exists; only a failure
                // with nothing installed shows the error screen.
                if (issue == null || depot.installe()) ouvrirListe();
                else premierEchec(issue);
            });
        }).start();
    }

    private void premierSansReseau() {
        attente.montrer("Pas de connexion",
                "Au tout premier lancement, le launcher a besoin d'Internet pour télécharger " +
                "la liste des jeux. Ensuite, les jeux déjà téléchargés marchent aussi sans réseau.");
        attente.sansBarre();
        // Retry goes through demarrer again, which starts a fresh round.
        attente.bouton1("Réessayer", this::demarrer);
    }

    private void premierEchec(Exception e) {
        attente.montrer("Le serveur des jeux ne répond pas",
                "Au tout premier lancement, le launcher a besoin du serveur pour télécharger " +
                "la liste des jeux. Réessaie dans un moment.\n(" + Commun.message(e) + ")");
        attente.sansBarre();
        attente.bouton1("Réessayer", this::demarrer);
    }

    /** Ouvre la liste des jeux, depuis la copie du dépôt. */
    private void ouvrirListe() {
        ouverte = true;
        // An empty injection string, so the list's html is served unchanged. The base is the same
        // address that Client uses to decide which links stay in the view.
        serveur = new Serveur(depot, Commun.adresseDossier(this, BuildConfig.DOSSIER_LAUNCHER), "");
        attente.texte("Ouverture…");
        // Loading the bare base resolves to index.html in Serveur.chemin; the waiting screen is
        // hidden by Client.onPageFinished.
        vue.loadUrl(serveur.base());
    }

    /** Lance un jeu, dans son activité. */
    private void ouvrirJeu(String nom) {
        // Names the app doesn't know are refused here, so JeuActivity is only started for games
        // that Commun.jeu resolves.
        if (Commun.jeu(this, nom) == null) {
            Toast.makeText(this, "Jeu inconnu", Toast.LENGTH_SHORT).show();
            return;
        }
        startActivity(new Intent(this, JeuActivity.class).putExtra(JeuActivity.EXTRA_JEU, nom));
    }

    // --- Raccourcis sur l'écran d'accueil ---

    /** Vrai si l'écran d'accueil accepte d'épingler un raccourci (toujours vrai avant Android 8). */
    private boolean raccourciPossible() {
        // Before Android 8 there is no pin-support query, so the legacy broadcast path in
        // creerRaccourci is assumed to be available.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return true;
        ShortcutManager sm = getSystemService(ShortcutManager.class);
        return sm != null && sm.isRequestPinShortcutSupported();
    }

    /** Demande l'ajout d'un raccourci pour ce jeu, avec son icône et sa couleur de fond. */
    private void creerRaccourci(String nom) {
        JSONObject info = Commun.jeu(this, nom);
        if (info == null) return;
        String libelle = info.optString("nom", nom);
        Bitmap icone = Commun.icone(this, info);
        Intent ouvrir = JeuActivity.intentionRaccourci(this, nom);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ShortcutManager sm = getSystemService(ShortcutManager.class);
            if (sm == null || !sm.isRequestPinShortcutSupported()) {
                Toast.makeText(this, "Ton écran d'accueil n'accepte pas les raccourcis",
                        Toast.LENGTH_LONG).show();
                return;
            }
            // The short label falls back to the full name when nomCourt is missing or empty.
            String court = info.optString("nomCourt", libelle);
            // The id is derived from the game name, so asking twice for the same game targets the
            // same shortcut id.
            ShortcutInfo.Builder demande = new ShortcutInfo.Builder(this, "jeu-" + nom)
                    .setShortLabel(court.isEmpty() ? libelle : court)
                    .setLongLabel(libelle)
                    .setIntent(ouvrir);
            if (icone != null) {
                // The icon is drawn onto a square filled with the game's colour (or the app
                // background when the game has none), giving the adaptive shape an opaque fill.
                demande.setIcon(Icon.createWithAdaptiveBitmap(adaptative(icone, Commun.couleur(info, Attente.FOND))));
            } else {
                demande.setIcon(Icon.createWithResource(this, R.mipmap.ic_launcher));
            }
            // The system shows its own confirmation dialog; passing null means no callback on
            // success.
            sm.requestPinShortcut(demande.build(), null);
        } else {
            // Legacy home-screen broadcast; the toast below appears as soon as it is sent, with no
            // reply from the home screen.
            Intent pose = new Intent("com.android.launcher.action.INSTALL_SHORTCUT");
            pose.putExtra(Intent.EXTRA_SHORTCUT_INTENT, ouvrir);
            pose.putExtra(Intent.EXTRA_SHORTCUT_NAME, info.optString("nomCourt", libelle));
            if (icone != null) {
                pose.putExtra(Intent.EXTRA_SHORTCUT_ICON,
                        Bitmap.createScaledBitmap(icone, 192, 192, true));
            } else {
                pose.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE,
                        Intent.ShortcutIconResource.fromContext(this, R.mipmap.ic_launcher));
            }
            sendBroadcast(pose);
            Toast.makeText(this, "Raccourci ajouté sur l'écran d'accueil",
                    Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Un raccourci adaptatif est un calque en avant-plan sur un fond dont l'appareil ne
     * garde que la forme (cercle, carré à coins…) : il faut donc peindre le fond nous-mêmes,
     * et laisser dans le carré du milieu une marge pour que l'icône ne soit pas rognée.
     */
    private static Bitmap adaptative(Bitmap icone, int fond) {
        // Worked example: the icon is scaled into the rect from 116 to 316 on each axis, a
        // 200-pixel square centred in the 432-pixel canvas, with 116 pixels of background colour
        // on every side.
        int taille = 432, marge = 116;
        Bitmap out = Bitmap.createBitmap(taille, taille, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(out);
        c.drawColor(fond);
        Rect cible = new Rect(marge, marge, taille - marge, taille - marge);
        c.drawBitmap(icone, null, cible, new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));
        return out;
    }

    @Override
    protected void onResume() {
        super.onResume();
        vue.onResume();
        // Lets the page refresh itself after returning, e.g. from a game; the guard skips the call
        // when the page defines no launcherActualiser.
        if (ouverte) vue.evaluateJavascript("window.launcherActualiser && launcherActualiser()", null);
    }

    @Override
    protected void onPause() {
        super.onPause();
        vue.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // On note l'heure du départ en arrière-plan ; elle n'est consultée qu'au retour.
        if (ouverte) arrierePlanDepuis = SystemClock.elapsedRealtime();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // The stored time is cleared at once, so each stop is measured by at most one restart.
        long depuis = arrierePlanDepuis;
        arrierePlanDepuis = 0;
        if (!ouverte || depuis <= 0) return;
        // Returns when the absence is shorter than the threshold from Commun.absenceAvantRelance.
        if (SystemClock.elapsedRealtime() - depuis < Commun.absenceAvantRelance(this)) return;
        if (!Commun.enLigne(this)) return;
        new Thread(() -> {
            try {
                // Silent resync with no progress callback; the page reloads only when the result
                // reports a change and the activity still exists.
                if (depot.synchroniser(
                        Commun.adresseListe(this, "launcher"),
                        Commun.adresseDossier(this, BuildConfig.DOSSIER_LAUNCHER), null).change) runOnUiThread(() -> {
                    if (!isDestroyed()) vue.reload();
                });
            } catch (Exception e) {
                Log.w("Solsalio", "mise à jour de la liste au retour", e);
            }
        }).start();
    }

    @Override
    public void onBackPressed() {
        // Before the list opens there is no page to ask, so back closes the activity.
        if (!ouverte) { finish(); return; }
        vue.evaluateJavascript("(window.launcherRetour && launcherRetour()) ? 'oui' : 'non'", resultat -> {
            // evaluateJavascript returns the value JSON-encoded ("\"oui\""), hence contains rather
            // than equals; when the page handled back itself the activity stays open.
            if (resultat != null && resultat.contains("oui")) return;
            finish();
        });
    }

    @Override
    protected void onDestroy() {
        // Drops the pending twelve-second runnable so it cannot touch a destroyed view.
        minuterie.removeCallbacksAndMessages(null);
        vue.destroy();
        super.onDestroy();
    }

    // --- L'interface JavaScript, destinée à la liste des jeux ---

    private class Pont {
        /** Tout ce qu'il faut à la liste : la version de l'appli, les jeux téléchargés. */
        @JavascriptInterface
        public String etat() {
            try {
                JSONObject jeux = new JSONObject();
                // Lists every installed depot except the launcher's, keyed by game name; depots
                // whose infos() is null are left out.
                for (String nom : Depot.installes(MainActivity.this)) {
                    if (nom.equals("launcher")) continue;
                    JSONObject info = Depot.pour(MainActivity.this, nom).infos();
                    if (info != null) jeux.put(nom, info);
                }
                JSONObject racine = new JSONObject();
                racine.put("appli", new JSONObject()
                        .put("code", Commun.versionCode(MainActivity.this))
                        .put("nom", Commun.versionNom(MainActivity.this)));
                racine.put("enLigne", Commun.enLigne(MainActivity.this));
                // Pas de raccourci proposé quand l'écran d'accueil le refuserait.
                racine.put("raccourcis", raccourciPossible());
                racine.put("jeux", jeux);
                return racine.toString();
            } catch (Exception e) {
                // Any failure while building the state gives the page an empty object rather than
                // an exception.
                return "{}";
            }
        }

        @JavascriptInterface
        public void ouvrir(String nom) {
            // Bridge methods are called on a WebView thread, not the UI thread, so UI work is
            // posted with runOnUiThread.
            runOnUiThread(() -> ouvrirJeu(nom));
        }

        /** Propose un raccourci sur l'écran d'accueil pour ce jeu. */
        @JavascriptInterface
        public void raccourci(String nom) {
            runOnUiThread(() -> creerRaccourci(nom));
        }

        /** Retire un jeu téléchargé. Le launcher lui-même ne peut pas être supprimé. */
        @JavascriptInterface
        public boolean supprimer(String nom) {
            // Returns false without deleting for null, for the launcher's own depot, for names
            // Depot.cheminSur rejects, and for names containing a slash; this runs on the bridge
            // thread.
            if (nom == null || nom.equals("launcher")) return false;
            if (!Depot.cheminSur(nom) || nom.contains("/")) return false;
            Depot.pour(MainActivity.this, nom).supprimer();
            return true;
        }

        /** Ouvre une adresse hors de l'appli. */
        @JavascriptInterface
        public void dehors(String adresse) {
            runOnUiThread(() -> Commun.ouvrirDehors(MainActivity.this, Uri.parse(adresse)));
        }

        /** Ferme le launcher. */
        @JavascriptInterface
        public void quitter() {
            runOnUiThread(MainActivity.this::finish);
        }
    }

    // --- Ce qui est servi à la vue ---

    private class Client extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            Uri uri = request.getUrl();
            String schema = uri.getScheme();
            String texte = uri.toString();
            // Links with schemes other than http and https, such as mail or intents, are handed to
            // other apps and never load in the view.
            if (!"http".equals(schema) && !"https".equals(schema)) {
                Commun.ouvrirDehors(MainActivity.this, uri);
                return true;
            }
            // Seules les pages servies par le dépôt restent dans la vue ; le reste,
            // APK compris, s'ouvre dehors.
            Serveur s = serveur;
            // A null serveur means the list isn't open yet, so nothing navigates inside the view;
            // returning false below lets the view load pages under the base.
            if (s == null || !texte.startsWith(s.base()) || texte.contains(".apk")) {
                Commun.ouvrirDehors(MainActivity.this, uri);
                return true;
            }
            return false;
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
            // Returning null lets the view fetch the request from the network itself, which
            // happens before the list opens and for anything Serveur declines.
            Serveur s = serveur;
            return s == null ? null : s.repondre(request);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // Fires for every page load, including reloads after a resync; hiding an already
            // hidden screen is expected.
            attente.cacher();
        }

        @Override
        public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
            // Le moteur web a planté : on recrée l'activité.
            recreate();
            // Returning true reports the crash as handled, so the WebView doesn't take the app
            // down with it; recreate then builds a fresh activity and view.
            return true;
        }
    }
}
