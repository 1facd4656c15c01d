/*
 * Runs MainActivity under Robolectric as if started from the home screen, against the stub server.
 * lancer waits until the list page loads or a button shows, and liste also checks that the page
 * came from game-launcher/. The tests cover first launch online, offline and with the server
 * stopped, and opening an installed copy. They also cover the etat, ouvrir, raccourci, supprimer
 * and quitter methods of the SolsalioLauncher bridge, link handling and back, and the resync after
 * 31 minutes away.
 */
package fr.solsalio.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.webkit.WebViewClient;

import java.io.File;
import java.time.Duration;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

public class MainActivityTest extends Banc {

    /**
     * Expected address of the list page, trailing slash included.
     */
    private static final String LISTE = BuildConfig.SERVEUR + "game-launcher/";

    private ActivityController<MainActivity> lancer() throws Exception {
        // The intent carries no component; buildActivity sets it to MainActivity.
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
        attendre(() -> url(c.get()) != null || ecran(c.get()).contains("["));
        return c;
    }

    private MainActivity liste() throws Exception {
        MainActivity a = lancer().get();
        assertEquals(LISTE, url(a));
        return a;
    }

    @Test
    public void premierLancementTelechargeLaListeEtLOuvre() throws Exception {
        liste();
        // The launcher package holds the jeux.json catalogue and the icons.
        assertNotNull(Depot.pour(contexte, "launcher").fichier("jeux.json"));
        assertNotNull(Depot.pour(contexte, "launcher").fichier("icones/balle.png"));
    }

    @Test
    public void premierLancementSansReseauProposeDeReessayer() throws Exception {
        reseau(false);
        MainActivity a = lancer().get();
        assertTrue(ecran(a).contains("Pas de connexion"));
        // Offline on first launch nothing is loaded until "Réessayer" succeeds once the network is
        // back.
        assertNull(url(a));
        reseau(true);
        bouton(a, "Réessayer").performClick();
        attendre(() -> url(a) != null);
        assertEquals(LISTE, url(a));
    }

    @Test
    public void premierLancementServeurMuetProposeDeReessayer() throws Exception {
        serveur.stop(0);
        MainActivity a = lancer().get();
        // With the server stopped the message differs from the offline one, but a retry button is
        // still offered.
        assertTrue(ecran(a).contains("Le serveur des jeux ne répond pas"));
        assertTrue(ecran(a).contains("[Réessayer]"));
        assertNull(url(a));
    }

    @Test
    public void copieInstalleeOuverteHorsLigneOuSiLeServeurEchoue() throws Exception {
        // An installed copy opens both offline and online with the server stopped.
        installer("launcher", "game-launcher");
        reseau(false);
        assertEquals(LISTE, url(lancer().get()));
        reseau(true);
        serveur.stop(0);
        assertEquals(LISTE, url(lancer().get()));
    }

    @Test
    public void etatDonneLesJeuxInstallesSansLeLauncher() throws Exception {
        MainActivity a = liste();
        installer("memoire", "memoire");
        // etat returns a JSON string. Its jeux object lists installed packages except the
        // launcher, so there is a single entry here, carrying the installed version.
        JSONObject etat = new JSONObject((String) appeler(a, "SolsalioLauncher", "etat"));
        assertEquals(3, etat.getJSONObject("appli").getInt("code"));
        assertEquals("1.2", etat.getJSONObject("appli").getString("nom"));
        assertTrue(etat.getBoolean("enLigne"));
        assertEquals(1, etat.getJSONObject("jeux").length());
        assertEquals(Depot.pour(contexte, "memoire").infos().getString("version"),
                etat.getJSONObject("jeux").getJSONObject("memoire").getString("version"));
    }

    @Test
    public void ouvrirLanceLeJeuEtRefuseUnInconnu() throws Exception {
        MainActivity a = liste();
        appeler(a, "SolsalioLauncher", "ouvrir", "balle");
        // ouvrir acts asynchronously, so the test waits for the started intent; the game id
        // travels in the "jeu" extra.
        attendre(() -> shadowOf(a).peekNextStartedActivity() != null);
        Intent jeu = shadowOf(a).getNextStartedActivity();
        assertEquals(JeuActivity.class.getName(), jeu.getComponent().getClassName());
        assertEquals("balle", jeu.getStringExtra("jeu"));
        appeler(a, "SolsalioLauncher", "ouvrir", "inconnu");
        // An id absent from the catalogue starts nothing and shows a toast instead.
        attendre(() -> ShadowToast.getTextOfLatestToast() != null);
        assertNull(shadowOf(a).getNextStartedActivity());
        assertEquals("Jeu inconnu", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void raccourciEpingleLAdresseDuJeu() throws Exception {
        MainActivity a = liste();
        appeler(a, "SolsalioLauncher", "raccourci", "balle");
        ShortcutManager sm = a.getSystemService(ShortcutManager.class);
        // The pinned shortcut's id is "jeu-" plus the game id and its short label is the catalogue
        // name. Its intent targets JeuActivity with a solsalio-launcher data URI.
        attendre(() -> !sm.getPinnedShortcuts().isEmpty());
        List<ShortcutInfo> epingles = sm.getPinnedShortcuts();
        assertEquals(1, epingles.size());
        ShortcutInfo r = epingles.get(0);
        assertEquals("jeu-balle", r.getId());
        assertEquals("Balle", r.getShortLabel().toString());
        assertEquals("solsalio-launcher://jeu/balle", r.getIntent().getDataString());
        assertEquals(JeuActivity.class.getName(), r.getIntent().getComponent().getClassName());
    }

    @Test
    public void supprimerRetireUnJeuMaisPasLeLauncherNiUnCheminDangereux() throws Exception {
        MainActivity a = liste();
        installer("memoire", "memoire");
        File paquet = Depot.pour(contexte, "memoire").fichier("index.html").getParentFile();
        // supprimer returns true and removes the package folder. It returns false for the launcher
        // itself and for an id containing "..", and the launcher stays installed.
        assertEquals(true, appeler(a, "SolsalioLauncher", "supprimer", "memoire"));
        assertFalse(Depot.pour(contexte, "memoire").installe());
        assertFalse(paquet.exists());
        assertEquals(false, appeler(a, "SolsalioLauncher", "supprimer", "launcher"));
        assertEquals(false, appeler(a, "SolsalioLauncher", "supprimer", "../x"));
        assertTrue(Depot.pour(contexte, "launcher").installe());
    }

    @Test
    public void liensDehorsQuitterEtRetour() throws Exception {
        MainActivity a = liste();
        WebViewClient client = shadowOf(vue(a)).getWebViewClient();
        // A page of the list stays in the WebView and starts nothing. Another site, an .apk under
        // the list folder and a mailto link are each sent out as ACTION_VIEW with the exact URI.
        assertFalse(client.shouldOverrideUrlLoading(vue(a), requete(LISTE + "aide.html")));
        assertNull(shadowOf(a).getNextStartedActivity());
        for (String dehors : new String[]{"https://ailleurs.example/", LISTE + "appli.apk", "mailto:a@b.example"}) {
            assertTrue(client.shouldOverrideUrlLoading(vue(a), requete(dehors)));
            Intent vers = shadowOf(a).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, vers.getAction());
            assertEquals(dehors, vers.getDataString());
        }
        // Back asks the page through launcherRetour, and both answers go to the same last
        // callback: "oui" keeps the activity, "non" finishes it.
        a.onBackPressed();
        assertTrue(shadowOf(vue(a)).getLastEvaluatedJavascript().contains("launcherRetour()"));
        shadowOf(vue(a)).getLastEvaluatedJavascriptCallback().onReceiveValue("\"oui\"");
        assertFalse(a.isFinishing());
        shadowOf(vue(a)).getLastEvaluatedJavascriptCallback().onReceiveValue("\"non\"");
        assertTrue(a.isFinishing());
        // A fresh launch is needed because a is already finishing.
        MainActivity b = liste();
        appeler(b, "SolsalioLauncher", "quitter");
        attendre(b::isFinishing);
        assertTrue(b.isFinishing());
    }

    @Test
    public void retourApresTrenteMinutesResynchroniseEtRecharge() throws Exception {
        ActivityController<MainActivity> c = lancer();
        MainActivity a = c.get();
        // After 31 minutes stopped and a changed index.html, resume calls launcherActualiser() in
        // the page. The resync then updates the installed file, and the WebView reloads exactly
        // once.
        c.pause().stop();
        avancer(Duration.ofMinutes(31));
        ecrire("game-launcher/index.html", "<html><head></head><body>nouvelle liste</body></html>");
        c.restart().start().resume();
        assertTrue(shadowOf(vue(a)).getLastEvaluatedJavascript().contains("launcherActualiser()"));
        attendre(() -> shadowOf(vue(a)).getReloadInvocations() > 0);
        assertEquals(1, shadowOf(vue(a)).getReloadInvocations());
        assertTrue(Depot.pour(contexte, "launcher").texte("index.html").contains("nouvelle liste"));
    }
}
