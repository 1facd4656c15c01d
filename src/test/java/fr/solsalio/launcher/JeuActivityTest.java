/*
 * Runs JeuActivity under Robolectric against the stub server. Most tests install the "launcher"
 * package first, then start the activity by extra or by shortcut intent, and wait until the page
 * loads or a button appears. They check the download screen and the injected page, and the
 * fallbacks when offline, when the server is stopped or when it stays silent. They also cover the
 * unknown-game screen, the "Jeu" and "SolsalioLauncher" bridges, link handling, the JavaScript
 * sent on pause, resume and back, and the return after 31 minutes.
 */
package fr.solsalio.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Vibrator;
import android.view.View;
import android.webkit.WebResourceResponse;
import android.webkit.WebViewClient;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class JeuActivityTest extends Banc {

    /**
     * Address the game page must load from; url() has to equal it exactly, trailing slash
     * included.
     */
    private static final String BALLE = BuildConfig.SERVEUR + "balle/";

    private ActivityController<JeuActivity> jouer(Intent intention) throws Exception {
        ActivityController<JeuActivity> c = Robolectric.buildActivity(JeuActivity.class, intention).setup();
        // setup() has already run create, start and resume. A "[" in the screen text means a
        // button is visible, that is, an error or choice screen.
        attendre(() -> url(c.get()) != null || ecran(c.get()).contains("["));
        return c;
    }

    private Intent intention(String id) {
        return new Intent(contexte, JeuActivity.class).putExtra(JeuActivity.EXTRA_JEU, id);
    }

    private ActivityController<JeuActivity> jouer(String id) throws Exception {
        return jouer(intention(id));
    }

    /** La balle téléchargée et lancée, avec la liste des jeux déjà là. */
    private ActivityController<JeuActivity> balle() throws Exception {
        installer("launcher", "game-launcher");
        ActivityController<JeuActivity> c = jouer("balle");
        // Fails at once if the wait ended without the game page being loaded.
        assertEquals(BALLE, url(c.get()));
        return c;
    }

    @Test
    public void unJeuSeTelechargeEtSeLanceAvecSonInjection() throws Exception {
        JeuActivity a = balle().get();
        // After a full download the panel shows the totals, 3 of 3 files, with sizes formatted by
        // Attente.mo.
        assertTrue(ecran(a).contains("1 Ko / 1 Ko  ·  3 / 3 fichiers"));
        // The user agent ends with app version code 3 and name 1.2, followed by the game's own
        // tag.
        assertTrue(vue(a).getSettings().getUserAgentString().endsWith(" SolsalioLauncher/3/1.2 Balle/1"));
        // Fetching the page through the WebViewClient's interception returns the local copy, with
        // a style block and a script setting window.dansLeLauncher inserted right after <head>.
        WebResourceResponse page = shadowOf(vue(a)).getWebViewClient().shouldInterceptRequest(vue(a), requete(BALLE));
        String html = new String(Depot.lire(page.getData()), StandardCharsets.UTF_8);
        assertTrue(html.startsWith("<!DOCTYPE html>\n<html lang=\"fr\">\n<head><style>body{margin:0;"
                + "background:#1d4e89}</style><script>window.dansLeLauncher=true;</script>\n<meta"));
    }

    @Test
    public void leRaccourciLanceLeMemeJeu() throws Exception {
        installer("launcher", "game-launcher");
        JeuActivity a = jouer(JeuActivity.intentionRaccourci(contexte, "memoire")).get();
        assertEquals(BuildConfig.SERVEUR + "memoire/", url(a));
        // The file name contains a space, so files are stored under their decoded path.
        assertTrue(Depot.pour(contexte, "memoire").fichier("images/carte verte.svg").isFile());
    }

    @Test
    public void unJeuInconnuProposeDOuvrirLeLauncher() throws Exception {
        installer("launcher", "game-launcher");
        JeuActivity a = jouer("inconnu").get();
        assertTrue(ecran(a).contains("Ce jeu n'est plus dans la liste"));
        assertTrue(ecran(a).contains("[Fermer]"));
        // "Ouvrir le launcher" starts MainActivity and finishes this activity; "Fermer" is offered
        // alongside it.
        bouton(a, "Ouvrir le launcher").performClick();
        assertEquals(MainActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        assertTrue(a.isFinishing());
    }

    @Test
    public void horsLigneAvecUneCopieLeJeuTourne() throws Exception {
        installer("launcher", "game-launcher");
        installer("balle", "balle");
        reseau(false);
        JeuActivity a = jouer("balle").get();
        // Offline with an installed copy: the copy plays, and the message says it is the last
        // downloaded version.
        assertTrue(ecran(a).contains("On joue avec la dernière version téléchargée."));
        assertEquals(BALLE, url(a));
    }

    @Test
    public void horsLigneSansCopieProposeDeReessayer() throws Exception {
        installer("launcher", "game-launcher");
        reseau(false);
        JeuActivity a = jouer("balle").get();
        // No copy and no network: "Retour" and "Réessayer" are shown. Once back online, a retry
        // downloads and loads the game.
        assertTrue(ecran(a).contains("Pas de connexion"));
        assertTrue(ecran(a).contains("[Retour]"));
        reseau(true);
        bouton(a, "Réessayer").performClick();
        attendre(() -> url(a) != null);
        assertEquals(BALLE, url(a));
    }

    @Test
    public void uneMiseAJourRateeJoueLaCopie() throws Exception {
        installer("launcher", "game-launcher");
        installer("balle", "balle");
        // A stopped server refuses connections. The copy plays, with a different message from the
        // offline case.
        serveur.stop(0);
        JeuActivity a = jouer("balle").get();
        assertTrue(ecran(a).contains("On joue avec la version déjà téléchargée."));
        assertEquals(BALLE, url(a));
    }

    @Test
    public void apresHuitSecondesOnPeutJouerSansAttendre() throws Exception {
        installer("launcher", "game-launcher");
        installer("balle", "balle");
        serveur.stop(0);
        // Un serveur qui accepte la connexion et ne répond jamais.
        try (ServerSocket muet = new ServerSocket(URI.create(BuildConfig.SERVEUR).getPort(), 50,
                InetAddress.getLoopbackAddress())) {
            JeuActivity a = Robolectric.buildActivity(JeuActivity.class, intention("balle")).setup().get();
            // Eight seconds of virtual time bring up the "Jouer sans attendre" button while the
            // update hangs. Clicking it loads the copy, and closing the socket at the end frees
            // the port.
            avancer(Duration.ofSeconds(8));
            bouton(a, "Jouer sans attendre").performClick();
            assertEquals(BALLE, url(a));
        }
    }

    @Test
    public void lesPontsDuJeu() throws Exception {
        ActivityController<JeuActivity> c = balle();
        JeuActivity a = c.get();
        // While online, the bridge reports false as a Boolean.
        assertEquals(false, appeler(a, "Jeu", "horsLigne"));
        // A 5000 ms request is capped: the vibrator records 2000 ms.
        appeler(a, "Jeu", "vibrer", 5000);
        assertEquals(2000, shadowOf(a.getSystemService(Vibrator.class)).getMilliseconds());
        // After pret and one second of looper time, the panel is GONE, not just transparent.
        appeler(a, "Jeu", "pret");
        avancer(Duration.ofSeconds(1));
        assertEquals(View.GONE, attente(a).getVisibility());

        WebViewClient client = shadowOf(vue(a)).getWebViewClient();
        // A game script stays in the WebView (false), even with an encoded space in its name. A
        // page under liens/, a PDF with an uppercase extension and another site are each handed to
        // an external activity with the exact URL (true).
        assertFalse(client.shouldOverrideUrlLoading(vue(a), requete(BALLE + "js/jeu%20principal.js")));
        for (String dehors : new String[]{BALLE + "liens/regles.html", BALLE + "aide.PDF", "https://ailleurs.example/"}) {
            assertTrue(client.shouldOverrideUrlLoading(vue(a), requete(dehors)));
            assertEquals(dehors, shadowOf(a).getNextStartedActivity().getDataString());
        }

        c.pause();
        // Each lifecycle call is wrapped in try/catch and first checks that the page function
        // exists, so a game without the function raises nothing.
        assertEquals("try{window.jeuPause && jeuPause()}catch(e){}", shadowOf(vue(a)).getLastEvaluatedJavascript());
        c.resume();
        assertEquals("try{window.jeuReprise && jeuReprise()}catch(e){}", shadowOf(vue(a)).getLastEvaluatedJavascript());
        a.onBackPressed();
        // Back asks the page through jeuRetour. The callback value is a JSON string, and "oui"
        // keeps the activity open.
        assertTrue(shadowOf(vue(a)).getLastEvaluatedJavascript().contains("(window.jeuRetour && jeuRetour())"));
        shadowOf(vue(a)).getLastEvaluatedJavascriptCallback().onReceiveValue("\"oui\"");
        assertFalse(a.isFinishing());

        reseau(false);
        // mettreAJour refuses while offline. Online it accepts, the controller then holds a new
        // activity instance, and quitter finishes that instance.
        assertEquals(false, appeler(a, "SolsalioLauncher", "mettreAJour"));
        reseau(true);
        assertEquals(true, appeler(a, "SolsalioLauncher", "mettreAJour"));
        attendre(() -> c.get() != a);
        assertNotSame(a, c.get());
        appeler(c.get(), "Jeu", "quitter");
        attendre(() -> c.get().isFinishing());
        assertTrue(c.get().isFinishing());
    }

    /** Revient après 31 minutes ; rend l'activité en place à la fin de la vérification. */
    private JeuActivity revenir(ActivityController<JeuActivity> c, boolean changer) throws Exception {
        // Pauses and stops, moves 31 minutes of virtual time, optionally rewrites index.html on
        // the site, then restarts; the panel must show the search message at once. The wait ends
        // when the activity is replaced, the panel is hidden, or it has started fading (alpha
        // below 1).
        JeuActivity a = c.get();
        c.pause().stop();
        avancer(Duration.ofMinutes(31));
        if (changer) ecrire("balle/index.html", "<html><head></head><body>nouvelle balle</body></html>");
        c.restart().start().resume();
        assertTrue(ecran(a).contains("Recherche d'une nouvelle version…"));
        attendre(() -> c.get() != a || attente(a).getVisibility() != View.VISIBLE
                || attente(a).getAlpha() < 1f);
        return c.get();
    }

    @Test
    public void auRetourUneNouvelleVersionRelanceLeJeu() throws Exception {
        ActivityController<JeuActivity> c = balle();
        JeuActivity a = c.get();
        // A new version relaunches the game as a new activity instance, and the installed
        // index.html ends up with the rewritten content.
        JeuActivity b = revenir(c, true);
        assertNotSame(a, b);
        attendre(() -> Depot.pour(contexte, "balle").texte("index.html").contains("nouvelle balle"));
        assertTrue(Depot.pour(contexte, "balle").texte("index.html").contains("nouvelle balle"));
    }

    @Test
    public void auRetourLaMemeVersionReprendLaPartie() throws Exception {
        ActivityController<JeuActivity> c = balle();
        JeuActivity a = c.get();
        // Same version: the activity is kept, the game gets jeuReprise, and no activity is
        // started.
        assertSame(a, revenir(c, false));
        assertEquals("try{window.jeuReprise && jeuReprise()}catch(e){}", shadowOf(vue(a)).getLastEvaluatedJavascript());
        assertNull(shadowOf(a).getNextStartedActivity());
    }
}
