/*
 * Static helpers for the launcher. They build server addresses from build constants, open its
 * private preferences and read the game catalogue from jeux.json in the launcher's Depot. Per-game
 * lookups (description, icon, colour) are built on that catalogue and go back through Depot on
 * each call. Failures become an empty array, null or a default value instead of exceptions. Other
 * helpers query the device (network, installed version), open external links, set up an immersive
 * full-screen window and prepare texts for display or JavaScript.
 */
package fr.solsalio.launcher;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Build;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONObject;

/** Constantes et aides communes. */
public final class Commun {

    /**
     * Private constructor: only static members are used.
     */
    private Commun() {}

    /** SharedPreferences du lanceur. */
    public static final String LAUNCHER = "launcher";

    /** Adresse du serveur (BuildConfig), avec un « / » final. */
    public static String serveur(Context contexte) {
        // Compile-time constant; the concatenations below rely on its trailing slash.
        return BuildConfig.SERVEUR;
    }

    /** Mémoire des préférences du lanceur. */
    public static SharedPreferences prefs(Context contexte) {
        return contexte.getSharedPreferences(LAUNCHER, Context.MODE_PRIVATE);
    }

    /** Adresse de la liste des fichiers d'un jeu. */
    public static String adresseListe(Context contexte, String jeu) {
        // Uri.encode percent-encodes the id, so a space becomes %20 and characters such as &
        // cannot split the query. Example: "mon jeu" gives the server address, then
        // game-launcher/fichiers.php?jeu=mon%20jeu.
        return serveur(contexte)
                + BuildConfig.DOSSIER_LAUNCHER + "/fichiers.php?jeu=" + Uri.encode(jeu);
    }

    /** Dossier d'un jeu (relatif à la racine du serveur). */
    public static String adresseDossier(Context contexte, String jeu) {
        // Unlike adresseListe, the id is inserted as a path segment without encoding.
        return serveur(contexte) + jeu + "/";
    }

    /** Liste des jeux (jeux.json du dépôt du lanceur), vide en cas d'erreur. */
    public static JSONArray jeux(Context contexte) {
        // Any failure (unreadable file, invalid JSON, missing "jeux" key) yields an empty array,
        // so callers simply loop zero times.
        try {
            String txt = Depot.pour(contexte, "launcher").texte("jeux.json");
            return new JSONObject(txt).getJSONArray("jeux");
        } catch (Exception e) {
            return new JSONArray();
        }
    }

    /** Description d'un jeu par son identifiant, ou null s'il est inconnu. */
    public static JSONObject jeu(Context contexte, String id) {
        // Linear scan where the first match wins among duplicate ids and non-object entries are
        // skipped. id must not be null, since equals is called on it.
        JSONArray jeux = jeux(contexte);
        for (int i = 0; i < jeux.length(); i++) {
            JSONObject j = jeux.optJSONObject(i);
            if (j != null && id.equals(j.optString("id"))) return j;
        }
        return null;
    }

    /** Icône d'un jeu (depuis le stockage local). */
    public static Bitmap icone(Context contexte, JSONObject jeu) {
        if (jeu == null) return null;
        // Depot returning null means there is no local copy; decodeFile also yields null for an
        // undecodable image.
        File fichier = Depot.pour(contexte, "launcher").fichier(jeu.optString("icone"));
        if (fichier == null) return null;
        return BitmapFactory.decodeFile(fichier.getPath());
    }

    /** Couleur d'un jeu, ou la couleur par défaut si absente ou invalide. */
    public static int couleur(JSONObject jeu, int parDefaut) {
        try {
            // parseColor throws on an unrecognised format, and a null jeu throws on optString;
            // both fall back to parDefaut.
            return Color.parseColor(jeu.optString("couleur"));
        } catch (Exception e) {
            return parDefaut;
        }
    }

    /** Y a-t-il une connexion réseau utilisable ? */
    public static boolean enLigne(Context contexte) {
        ConnectivityManager cm =
                (ConnectivityManager) contexte.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) return true; // supposé joignable
        Network net = cm.getActiveNetwork();
        // No active network means offline; otherwise the network must declare the INTERNET
        // capability.
        if (net == null) return false;
        NetworkCapabilities caps = cm.getNetworkCapabilities(net);
        return caps != null && caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
    }

    /** versionCode installé (0 si inconnu). */
    public static int versionCode(Context contexte) {
        try {
            PackageInfo info = contexte.getPackageManager()
                    .getPackageInfo(contexte.getPackageName(), 0);
            // From API 28 the long version code is read and narrowed to int; older systems use the
            // int field.
            return (int) (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? info.getLongVersionCode() : info.versionCode);
        } catch (Exception e) {
            return 0;
        }
    }

    /** versionName installé (« ? » si inconnu). */
    public static String versionNom(Context contexte) {
        try {
            return contexte.getPackageManager()
                    .getPackageInfo(contexte.getPackageName(), 0).versionName;
        } catch (Exception e) {
            return "?";
        }
    }

    /** Ouvre une adresse dans une application externe. */
    public static void ouvrirDehors(Activity contexte, Uri adresse) {
        try {
            // NEW_TASK starts the target in its own task. The catch swallows the case where no
            // application handles the address.
            contexte.startActivity(new Intent(Intent.ACTION_VIEW, adresse)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } catch (Exception ignore) {
            // Pas d'application capable : on tait l'erreur.
        }
    }

    /** Plein écran immersif : écran maintenu allumé, encoche utilisée, barres
     * d'état et de navigation cachées (réaffichées temporairement par un geste). */
    public static void pleinEcran(Activity contexte) {
        // Done before the flag and insets calls below so they act on an installed decor view.
        contexte.getWindow().getDecorView(); // force l'installation de la racine
        contexte.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            contexte.getWindow().getAttributes().layoutInDisplayCutoutMode =
                    WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
        }
        // API 30+ hides the bars through WindowInsetsController. Older systems use the legacy
        // flags with sticky immersion, where a swipe shows the bars briefly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            WindowInsetsController ctrl =
                    contexte.getWindow().getInsetsController();
            if (ctrl != null) {
                ctrl.hide(WindowInsets.Type.statusBars()
                        | WindowInsets.Type.navigationBars());
                ctrl.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
            }
        } else {
            contexte.getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        }
    }

    /** Texte lisible d'une erreur, jamais vide (certaines exceptions n'ont pas de message). */
    public static String message(Throwable erreur) {
        // Example: a NullPointerException with no message yields "NullPointerException".
        String m = erreur.getMessage();
        return m == null || m.isEmpty() ? erreur.getClass().getSimpleName() : m;
    }

    /** Chaîne JavaScript sûre (échappements complets : guillemets, antislash, sauts de ligne). */
    public static String js(String texte) {
        // quote adds surrounding double quotes and escapes the content, so a"b becomes "a\"b".
        // Null becomes an empty quoted literal, ready to insert into a script.
        return JSONObject.quote(texte == null ? "" : texte);
    }

    /** Durée d'absence (30 min) au-delà de laquelle le lanceur se relance. */
    public static long absenceAvantRelance(Context contexte) {
        // 30 × 60 × 1000 = 1,800,000 ms.
        return 30L * 60 * 1000;
    }

    /** Ne fait rien : l'adresse du serveur est fixée à la compilation. */
    public static void retenirServeur(Context contexte, Intent intent) {
    }
}
