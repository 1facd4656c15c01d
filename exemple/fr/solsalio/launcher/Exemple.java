/*
 * Le démarrage de l'appli : Robolectric tient le rôle de l'appareil (réseau annoncé connecté),
 * lance MainActivity comme l'icône de l'écran d'accueil, laisse tourner le fil principal jusqu'à
 * l'ouverture de la liste ou un écran d'erreur (20 s au plus), puis affiche ce que montre l'écran.
 * Avec -Djeu=<id>, le jeu est ensuite lancé comme par son raccourci (JeuActivity.intentionRaccourci).
 */
package fr.solsalio.launcher;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkCapabilities;

@RunWith(RobolectricTestRunner.class)
public class Exemple {

    @Test
    public void demarrer() throws Exception {
        Context contexte = RuntimeEnvironment.getApplication();
        ConnectivityManager cm = contexte.getSystemService(ConnectivityManager.class);
        NetworkCapabilities reseau = ShadowNetworkCapabilities.newInstance();
        shadowOf(reseau).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), reseau);

        Intent icone = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(contexte, MainActivity.class);
        montrer("Launcher", Robolectric.buildActivity(MainActivity.class, icone).setup().get());

        String jeu = System.getProperty("jeu", "");
        if (!jeu.isEmpty()) {
            montrer("Jeu " + jeu, Robolectric.buildActivity(JeuActivity.class,
                    JeuActivity.intentionRaccourci(contexte, jeu)).setup().get());
        }
    }

    /** Fait tourner le fil principal, puis affiche l'écran d'attente et l'adresse de la vue. */
    private static void montrer(String quoi, Activity activite) throws InterruptedException {
        ViewGroup racine = (ViewGroup) ((ViewGroup) activite.findViewById(android.R.id.content)).getChildAt(0);
        WebView vue = (WebView) racine.getChildAt(0);
        ViewGroup attente = (ViewGroup) racine.getChildAt(1);
        long fin = System.currentTimeMillis() + 20_000;
        while (System.currentTimeMillis() < fin && shadowOf(vue).getLastLoadedUrl() == null
                && !boutonVisible(attente)) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        System.out.println("=== " + quoi + " ===");
        for (int i = 0; i < attente.getChildCount(); i++) {
            View v = attente.getChildAt(i);
            if (!(v instanceof TextView) || v.getVisibility() != View.VISIBLE) continue;
            String texte = ((TextView) v).getText().toString();
            if (v instanceof Button) System.out.println("[" + texte + "]");
            else if (!texte.isEmpty()) System.out.println(texte);
        }
        System.out.println("Adresse de la vue : " + shadowOf(vue).getLastLoadedUrl());
    }

    private static boolean boutonVisible(ViewGroup attente) {
        for (int i = 0; i < attente.getChildCount(); i++) {
            View v = attente.getChildAt(i);
            if (v instanceof Button && v.getVisibility() == View.VISIBLE) return true;
        }
        return false;
    }
}
