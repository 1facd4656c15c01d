/*
 * Shared base for the Robolectric tests. Before each test it empties Depot's static TOUS map,
 * copies the stubs/site tree into a temporary folder, starts the stub game server on it at
 * BuildConfig.SERVEUR, and adds a "/t/" context whose manifest and files come from the publies,
 * faux and version fields. It also declares the device online. Subclasses fill those fields, sync
 * through synchroniserT or installer, inspect the activity with vue, attente, ecran, bouton and
 * appeler, and pump the main looper with attendre or avancer. The server is stopped after each
 * test.
 */
package fr.solsalio.launcher;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.Collections;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkCapabilities;

/** Le banc commun : le serveur des jeux de stubs/ sur une copie du site, et l'appareil. */
@RunWith(RobolectricTestRunner.class)
public abstract class Banc {

    /**
     * JUnit creates this folder before each test and deletes it after, so files written by ecrire
     * never reach the next test.
     */
    @Rule public TemporaryFolder dossier = new TemporaryFolder();

    protected Context contexte;
    protected File site;
    protected HttpServer serveur;
    /** Le paquet « /t/ » décrit par le test : chemin → contenu, et le SHA-1 annoncé à part. */
    protected final Map<String, String> publies = new TreeMap<>();
    /**
     * Per-path digest that the manifest announces in place of the content's own SHA-1, so a test
     * can make a file fail verification.
     */
    protected final Map<String, String> faux = new TreeMap<>();
    /**
     * Request count per path after "/t/", such as "liste" or "f/a.txt". The handler runs on server
     * threads while the test thread reads and clears the map, hence the concurrent map.
     */
    protected final Map<String, Integer> demandes = new ConcurrentHashMap<>();
    /** La version annoncée par le paquet « /t/ », ou null pour celle qui suit son contenu. */
    protected String version;

    /**
     * Clearing TOUS by reflection drops the Depot entries kept statically by an earlier test in
     * the same JVM.
     */
    @Before
    public void monter() throws Exception {
        Field tous = Depot.class.getDeclaredField("TOUS");
        tous.setAccessible(true);
        ((Map<?, ?>) tous.get(null)).clear();
        contexte = RuntimeEnvironment.getApplication();
        // Makes sure every request the tests send goes to the local loopback host.
        assertEquals("127.0.0.1", URI.create(BuildConfig.SERVEUR).getHost());
        site = dossier.newFolder("site");
        // The relative path is resolved against the working directory. Files.walk yields each
        // directory before its contents, so createDirectories runs before any copy into that
        // directory.
        Path source = new File("stubs/site").toPath();
        try (Stream<Path> tout = Files.walk(source)) {
            for (Path p : (Iterable<Path>) tout::iterator) {
                Path cible = site.toPath().resolve(source.relativize(p).toString());
                if (Files.isDirectory(p)) Files.createDirectories(cible); else Files.copy(p, cible);
            }
        }
        serveur = stubs.ServeurJeux.demarrer(site, BuildConfig.SERVEUR);
        // "/t/liste" gives chemin "liste" and the generated manifest. "/t/f/d/b.txt" gives
        // "f/d/b.txt", which becomes key "d/b.txt" in publies. A key absent from publies gets a
        // 404 with an empty body.
        serveur.createContext("/t/", echange -> {
            String chemin = echange.getRequestURI().getPath().substring(3);
            demandes.merge(chemin, 1, Integer::sum);
            String corps = chemin.equals("liste") ? liste() : publies.get(chemin.substring(2));
            byte[] octets = corps == null ? new byte[0] : corps.getBytes(StandardCharsets.UTF_8);
            echange.sendResponseHeaders(corps == null ? 404 : 200, octets.length);
            try (OutputStream out = echange.getResponseBody()) { out.write(octets); }
        });
        // Tests start online; reseau(false) switches the shadow network off.
        reseau(true);
    }

    @After
    public void demonter() {
        // serveur is null when monter failed before the server started.
        if (serveur != null) serveur.stop(0);
    }

    /** Le manifeste du paquet « /t/ » ; sa version suit son contenu. */
    private String liste() {
        // Each entry is [path, UTF-8 byte length, digest], e.g. ["a.txt", 2, SHA-1 of "un"].
        // Without an explicit version, the version is the SHA-1 of the serialized entry array.
        // Because publies is a TreeMap the order is stable, so the same content yields the same
        // version, and any change of path, content or announced digest yields a new one. "total"
        // is always 0.
        try {
            JSONArray fichiers = new JSONArray();
            for (Map.Entry<String, String> f : publies.entrySet()) {
                byte[] o = f.getValue().getBytes(StandardCharsets.UTF_8);
                fichiers.put(new JSONArray().put(f.getKey()).put(o.length)
                        .put(faux.getOrDefault(f.getKey(), sha(o))));
            }
            return new JSONObject().put("version", version != null ? version
                            : sha(fichiers.toString().getBytes(StandardCharsets.UTF_8)))
                    .put("total", 0).put("fichiers", fichiers).toString();
        } catch (Exception e) {
            // Checked exceptions from JSON and the digest are wrapped unchecked, so liste() can be
            // called from inside the handler lambda.
            throw new IllegalStateException(e);
        }
    }

    /**
     * Lowercase hex of the SHA-1, two digits per byte, so 40 characters for the 20-byte digest.
     */
    protected static String sha(byte[] o) throws Exception {
        StringBuilder s = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-1").digest(o)) s.append(String.format("%02x", b));
        return s.toString();
    }

    /** Synchronise le paquet « /t/ » sous cet identifiant. */
    protected Depot.Resultat synchroniserT(String id) throws Exception {
        // null is passed where ReglesTest gives a four-argument progress callback.
        return Depot.pour(contexte, id).synchroniser(BuildConfig.SERVEUR + "t/liste", BuildConfig.SERVEUR + "t/f/", null);
    }

    /** Installe un paquet comme l'appli le fait (launcher, ou un jeu par son dossier). */
    protected void installer(String id, String dossierJeu) throws Exception {
        // Uses the same manifest and folder addresses that Commun builds for the app, so the
        // package lands where the activities look for it.
        Depot.pour(contexte, id).synchroniser(Commun.adresseListe(contexte, id),
                Commun.adresseDossier(contexte, dossierJeu), null);
    }

    protected void ecrire(String chemin, String texte) throws IOException {
        // Overwrites the file inside the temporary site copy that the stub server was started on.
        Files.write(new File(site, chemin).toPath(), texte.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * The active network stays the same and only its capabilities change. Without
     * NET_CAPABILITY_INTERNET it is reported as not connected.
     */
    protected void reseau(boolean enLigne) {
        ConnectivityManager cm = contexte.getSystemService(ConnectivityManager.class);
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        if (enLigne) shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
    }

    /** Fait tourner le fil principal jusqu'à la condition (15 s au plus). */
    protected static void attendre(BooleanSupplier condition) throws InterruptedException {
        // Work on other threads posts back to the main looper, so each round runs the pending
        // tasks and then sleeps 20 ms. Reaching the timeout does not fail the test; the caller's
        // assertion does. The final idle runs tasks posted just as the condition turned true.
        long fin = System.currentTimeMillis() + 15_000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < fin) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static void avancer(Duration duree) {
        // Moves the main looper's virtual clock forward and runs every task delayed up to that
        // point, without any real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(duree);
    }

    protected static WebView vue(Activity a) {
        return (WebView) racine(a).getChildAt(0);
    }

    protected static ViewGroup attente(Activity a) {
        return (ViewGroup) racine(a).getChildAt(1);
    }

    /**
     * Expects the content view's first child to hold the WebView at index 0 and the waiting panel
     * at index 1. vue and attente cast by these positions.
     */
    private static ViewGroup racine(Activity a) {
        return (ViewGroup) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
    }

    protected static String url(Activity a) {
        // Null until the WebView has been asked to load a URL.
        return shadowOf(vue(a)).getLastLoadedUrl();
    }

    /** Les textes visibles de l'écran d'attente, boutons entre crochets. */
    protected static String ecran(Activity a) {
        // Button extends TextView, so buttons pass the filter and get brackets, e.g. "Pas de
        // connexion\n[Réessayer]\n". An empty visible text still adds a line.
        StringBuilder s = new StringBuilder();
        ViewGroup attente = attente(a);
        for (int i = 0; i < attente.getChildCount(); i++) {
            View v = attente.getChildAt(i);
            if (!(v instanceof TextView) || v.getVisibility() != View.VISIBLE) continue;
            String t = ((TextView) v).getText().toString();
            s.append(v instanceof Button ? "[" + t + "]" : t).append('\n');
        }
        return s.toString();
    }

    protected static Button bouton(Activity a, String libelle) {
        ViewGroup attente = attente(a);
        for (int i = 0; i < attente.getChildCount(); i++) {
            View v = attente.getChildAt(i);
            // Matches by prefix, so "Réessayer" finds a button whose label starts with that word.
            // Hidden buttons are ignored.
            if (v instanceof Button && v.getVisibility() == View.VISIBLE
                    && ((Button) v).getText().toString().startsWith(libelle)) return (Button) v;
        }
        throw new AssertionError("pas de bouton " + libelle + " dans\n" + ecran(a));
    }

    /** Appelle une méthode d'un pont comme la page le ferait. */
    protected static Object appeler(Activity a, String pont, String methode, Object... arguments) throws Exception {
        // Looks up the object registered under that JavaScript interface name, then invokes the
        // first declared method with that name and argument count. Argument types are not checked,
        // and setAccessible lets a non-public class be called.
        Object objet = shadowOf(vue(a)).getJavascriptInterface(pont);
        for (Method m : objet.getClass().getDeclaredMethods()) {
            if (m.getName().equals(methode) && m.getParameterCount() == arguments.length) {
                m.setAccessible(true);
                return m.invoke(objet, arguments);
            }
        }
        throw new AssertionError("pas de " + pont + "." + methode);
    }

    /** Une requête GET de la vue. */
    protected static WebResourceRequest requete(String adresse) {
        return requete("GET", adresse);
    }

    protected static WebResourceRequest requete(String methode, String adresse) {
        // A main-frame request with a user gesture, no redirect and no headers; only the method
        // and the URL vary.
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(adresse); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return methode; }
            public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }
}
