/*
 * Checks the rules of Depot, Serveur, Commun and Attente, mostly through Banc's "/t/" package.
 * Tests fill publies, faux and version, sync under the id "p", and read the request counts in
 * demandes. The Depot tests cover incremental download, pruning, digest checks with retries, reuse
 * of verified temporary files, rejected paths, cancel and delete. The Serveur tests cover
 * URL-to-path mapping, MIME types, head injection and refused requests. The rest check Commun
 * helpers and Attente's size formatting and hiding.
 */
package fr.solsalio.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Activity;
import android.webkit.WebResourceResponse;
import android.widget.FrameLayout;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

/** Les règles de Depot, Serveur, Commun et Attente. */
public class ReglesTest extends Banc {

    /**
     * Requires the sync to throw an IOException, subclasses included, whose message contains the
     * given text.
     */
    private void echoue(String message) throws Exception {
        try {
            synchroniserT("p");
            fail("la synchronisation devait échouer");
        } catch (IOException e) {
            assertTrue(e.getMessage(), e.getMessage().contains(message));
        }
    }

    @Test
    public void depotNeDemandeQueCeQuiManqueOuChangeEtElague() throws Exception {
        publies.put("a.txt", "un");
        publies.put("d/b.txt", "deux");
        // The first sync fetches both files, so fichiers is 2.
        assertEquals(2, synchroniserT("p").fichiers);
        // Then a.txt changes, d/b.txt is removed and c.txt is added. a.txt is fetched once,
        // d/b.txt never, and fichiers is 2 (a.txt and c.txt). The removed file goes away together
        // with its now empty folder d.
        publies.put("a.txt", "un, changé");
        publies.remove("d/b.txt");
        publies.put("c.txt", "trois");
        demandes.clear();
        Depot.Resultat r = synchroniserT("p");
        assertEquals(2, r.fichiers);
        assertTrue(r.change);
        assertEquals(null, demandes.get("f/d/b.txt"));
        assertEquals(Integer.valueOf(1), demandes.get("f/a.txt"));
        Depot p = Depot.pour(contexte, "p");
        assertEquals("un, changé", p.texte("a.txt"));
        assertNull(p.fichier("d/b.txt"));
        assertFalse(new java.io.File(p.fichier("a.txt").getParentFile(), "d").exists());
        // A third sync with nothing changed fetches nothing and reports no change.
        r = synchroniserT("p");
        assertEquals(0, r.fichiers);
        assertFalse(r.change);
        // Forcing the version leaves the files as they are, yet still counts as a change, and the
        // version is stored in infos.
        version = "1.2";
        assertTrue(synchroniserT("p").change);
        assertEquals("1.2", p.infos().getString("version"));
    }

    @Test
    public void depotEmpreinteFausseEchoueApresTroisEssaisEtGardeLePaquet() throws Exception {
        publies.put("a.txt", "un");
        synchroniserT("p");
        String version = Depot.pour(contexte, "p").infos().getString("version");
        publies.put("a.txt", "deux");
        // The manifest announces this value for a.txt instead of its content's SHA-1. The fetch is
        // tried three times, then the sync fails, and the installed version and content stay as
        // they were.
        faux.put("a.txt", "0000000000000000000000000000000000000000");
        demandes.clear();
        echoue("fichier abîmé : a.txt");
        assertEquals(Integer.valueOf(3), demandes.get("f/a.txt"));
        assertEquals(version, Depot.pour(contexte, "p").infos().getString("version"));
        assertEquals("un", Depot.pour(contexte, "p").texte("a.txt"));
    }

    @Test
    public void depotReutiliseLesFichiersVerifiesDeLaCopieTemporaire() throws Exception {
        publies.put("a.txt", "un");
        publies.put("b.txt", "deux");
        // The failed sync stopped on b.txt after a.txt had been verified. The next sync reuses
        // that a.txt without requesting it, yet fichiers still counts both files.
        faux.put("b.txt", "0000000000000000000000000000000000000000");
        echoue("fichier abîmé : b.txt");
        faux.clear();
        demandes.clear();
        assertEquals(2, synchroniserT("p").fichiers);
        assertNull(demandes.get("f/a.txt"));
        assertEquals("un", Depot.pour(contexte, "p").texte("a.txt"));
    }

    @Test
    public void depotRefuseUnManifesteAuCheminDangereux() throws Exception {
        publies.put("a.txt", "un");
        // A single unsafe path rejects the whole manifest before any file is fetched, and nothing
        // is installed.
        publies.put("../x", "dehors");
        echoue("chemin refusé : ../x");
        assertEquals(null, demandes.get("f/a.txt"));
        assertFalse(Depot.pour(contexte, "p").installe());
        // Rejected paths: empty, absolute, backslash, empty segment, "." or ".." segment, and NUL.
        // A plain relative path with a subfolder passes.
        for (String refuse : new String[]{"", "/etc", "a\\b", "a//b", "./a", "a/../b", "a\0b"}) {
            assertFalse(refuse, Depot.cheminSur(refuse));
        }
        assertTrue(Depot.cheminSur("a/b.txt"));
    }

    @Test
    public void depotAnnulerEtSupprimer() throws Exception {
        publies.put("a.txt", "un");
        synchroniserT("p");
        publies.put("a.txt", "deux");
        Depot p = Depot.pour(contexte, "p");
        try {
            // The progress callback cancels on its first call. The sync throws
            // InterruptedIOException and the old content stays.
            p.synchroniser(BuildConfig.SERVEUR + "t/liste", BuildConfig.SERVEUR + "t/f/",
                    (o, t, f, n) -> p.annuler());
            fail("la synchronisation devait être annulée");
        } catch (InterruptedIOException e) {
            assertEquals("un", p.texte("a.txt"));
        }
        // supprimer removes the files and drops the id from Depot.installes.
        p.supprimer();
        assertFalse(p.installe());
        assertNull(p.fichier("a.txt"));
        assertFalse(Depot.installes(contexte).contains("p"));
    }

    @Test
    public void serveurChemins() throws Exception {
        Serveur s = new Serveur(Depot.pour(contexte, "p"), "http://x.example/jeu/", null);
        // The base maps to index.html and a folder URL to its index.html. The query and fragment
        // are dropped and %20 is decoded. A URL outside the base gives null.
        assertEquals("index.html", s.chemin("http://x.example/jeu/"));
        assertEquals("aide/index.html", s.chemin("http://x.example/jeu/aide/?a=1"));
        assertEquals("img/a b.png", s.chemin("http://x.example/jeu/img/a%20b.png?v=2#top"));
        assertNull(s.chemin("http://x.example/autre/"));
    }

    private static String lu(WebResourceResponse r) throws Exception {
        return new String(Depot.lire(r.getData()), StandardCharsets.UTF_8);
    }

    @Test
    public void serveurTypesInjectionEtRefus() throws Exception {
        // The injection goes right after the first "<head" tag, matched without regard to case and
        // not confused with <header>. A page without a head gets it at the very start.
        publies.put("index.html", "<html><header>h</header><HEAD lang=fr><title>t</title></HEAD></html>");
        publies.put("sans-tete.html", "<p>x</p>");
        publies.put("LOGO.PNG", "png");
        publies.put("donnees", "brut");
        synchroniserT("p");
        String base = "http://x.example/jeu/";
        Serveur s = new Serveur(Depot.pour(contexte, "p"), base, "<i>");
        WebResourceResponse page = s.repondre(requete(base));
        assertEquals("text/html", page.getMimeType());
        assertEquals("utf-8", page.getEncoding());
        assertEquals("no-store", page.getResponseHeaders().get("Cache-Control"));
        assertEquals("<html><header>h</header><HEAD lang=fr><i><title>t</title></HEAD></html>", lu(page));
        assertEquals("<i><p>x</p>", lu(s.repondre(requete(base + "sans-tete.html"))));
        // Types come from the extension regardless of case. Binary types carry no encoding, and an
        // unknown extension gives octet-stream.
        WebResourceResponse image = s.repondre(requete(base + "LOGO.PNG"));
        assertEquals("image/png", image.getMimeType());
        assertNull(image.getEncoding());
        assertEquals("application/octet-stream", s.repondre(requete(base + "donnees")).getMimeType());
        // An empty injection leaves the page unchanged.
        assertEquals("<p>x</p>", lu(new Serveur(Depot.pour(contexte, "p"), base, "").repondre(requete(base + "sans-tete.html"))));
        // A missing file, a ".." path, another host and a non-GET method all give null.
        assertNull(s.repondre(requete(base + "absent.html")));
        assertNull(s.repondre(requete(base + "a/../index.html")));
        assertNull(s.repondre(requete("http://ailleurs.example/index.html")));
        assertNull(s.repondre(requete("POST", base)));
    }

    @Test
    public void communCatalogueAbsentOuCasse() throws Exception {
        // With no launcher package synced, or with a jeux.json that is not valid JSON, the
        // catalogue is empty and lookups give null.
        assertEquals(0, Commun.jeux(contexte).length());
        assertNull(Commun.jeu(contexte, "balle"));
        publies.put("jeux.json", "{pas du json");
        synchroniserT("launcher");
        assertEquals(0, Commun.jeux(contexte).length());
        assertNull(Commun.jeu(contexte, "balle"));
        assertNull(Commun.icone(contexte, null));
    }

    @Test
    public void communCouleurTexteEtAdresses() throws Exception {
        // "#1d4e89" becomes the opaque ARGB 0xFF1D4E89. A colour name, a missing key or a null
        // object return the default.
        assertEquals(0xFF1D4E89, Commun.couleur(new JSONObject().put("couleur", "#1d4e89"), 7));
        assertEquals(7, Commun.couleur(new JSONObject().put("couleur", "bleu"), 7));
        assertEquals(7, Commun.couleur(new JSONObject(), 7));
        assertEquals(7, Commun.couleur(null, 7));
        // js quotes a JavaScript string literal, escaping the quote, backslash and newline; null
        // becomes an empty literal.
        assertEquals("\"a\\\"b\\\\\\n\"", Commun.js("a\"b\\\n"));
        assertEquals("\"\"", Commun.js(null));
        // The id is URL-encoded in the query: the space becomes %20 and & becomes %26.
        assertEquals(BuildConfig.SERVEUR + "game-launcher/fichiers.php?jeu=mon%20jeu%26x",
                Commun.adresseListe(contexte, "mon jeu&x"));
        // An exception without a message falls back to its simple class name.
        assertEquals("NullPointerException", Commun.message(new NullPointerException()));
    }

    @Test
    public void attenteMo() {
        // 51200 bytes = 50 × 1024 gives "50 Ko", and 0 is shown as "1 Ko". 3670016 = 3.5 × 1048576
        // gives "3,5 Mo" with a comma, and 15 MiB gives "15 Mo" with no decimal.
        assertEquals("50 Ko", Attente.mo(51200));
        assertEquals("1 Ko", Attente.mo(0));
        assertEquals("3,5 Mo", Attente.mo(3670016));
        assertEquals("15 Mo", Attente.mo(15L * 1024 * 1024));
    }

    @Test
    public void attenteUneNouvellePhaseNEstPasCacheeParLAncienDelai() throws Exception {
        // A plain Activity with a bare FrameLayout tests Attente apart from the app's activities.
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout cadre = new FrameLayout(a);
        a.setContentView(cadre);
        Attente attente = new Attente(a, cadre);
        // The first phase is kept for 200 ms and then asked to hide. A new phase shown right after
        // must still be visible once both real time (300 ms) and looper time (1 s) have passed
        // that delay.
        attente.montrer("Pas de connexion", "");
        attente.garder(200);
        attente.cacher();
        attente.montrer("Recherche d'une nouvelle version…", "");
        Thread.sleep(300);
        avancer(Duration.ofSeconds(1));
        assertTrue(attente.visible());
    }
}
