/*
 * Builds a full-screen waiting overlay in code (logo, title, main text, progress bar, detail line,
 * two buttons) and adds it over the page's FrameLayout when constructed. Callers drive it phase by
 * phase: montrer resets the screen, texte, detail and avancement update it, and bouton1 and
 * bouton2 offer actions. cacher fades it out. garder and cacher share the lisibleJusqua timestamp:
 * cacher keeps rescheduling itself on the view until that deadline has passed, unless montrer
 * starts a new phase first. mo formats byte counts for these messages.
 */
package fr.solsalio.launcher;

import android.app.Activity;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.Locale;

/**
 * Écran d'attente (logo, barre, messages, boutons) commun à tous les jeux.
 */
public class Attente {

    /**
     * Package-visible palette; OR also tints the progress bar and fills the button backgrounds.
     */
    static final int FOND = 0xFF12141C;
    static final int OR = 0xFFF2B33D;
    static final int TEXTE = 0xFFEDEFF5;
    static final int GRIS = 0xFF9AA0B4;

    /**
     * Used to create every child view and, through its resources, to convert dp sizes.
     */
    private final Activity activite;
    /** Racine de l'écran d'attente, ajoutée au conteneur de la page. */
    public final LinearLayout vue;
    private final ImageView icone;
    private final TextView titre;
    private final TextView texte;
    private final ProgressBar barre;
    private final TextView detail;
    private final Button bouton1;
    private final Button bouton2;
    /** Tant qu'il est dans le futur, l'attente ne se cache pas (message à lire). */
    private long lisibleJusqua = 0L;
    /** Le cacher reporté par le délai de lecture ; montrer l'annule. */
    private final Runnable cacherPlusTard = this::cacher;

    /**
     * Views are added to vue in top-to-bottom order, so the creation order is the display order.
     * The overlay is added to parent at match-parent size, so it covers the children parent
     * already holds.
     */
    public Attente(Activity activite, FrameLayout parent) {
        this.activite = activite;
        vue = new LinearLayout(activite);
        vue.setOrientation(LinearLayout.VERTICAL);
        vue.setGravity(Gravity.CENTER);
        vue.setBackgroundColor(FOND);
        vue.setClickable(true); // absorbe les touches
        vue.setPadding(dp(28), dp(16), dp(28), dp(16));

        icone = new ImageView(activite);
        icone.setImageResource(R.drawable.logo);
        icone.setScaleType(ImageView.ScaleType.FIT_CENTER);
        vue.addView(icone, new LinearLayout.LayoutParams(dp(84), dp(84)));

        titre = new TextView(activite);
        titre.setTextColor(OR);
        titre.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
        titre.setTypeface(Typeface.DEFAULT_BOLD);
        titre.setGravity(Gravity.CENTER);
        titre.setPadding(0, dp(10), 0, dp(10));
        vue.addView(titre);

        texte = new TextView(activite);
        texte.setTextColor(TEXTE);
        texte.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        texte.setGravity(Gravity.CENTER);
        vue.addView(texte);

        // The horizontal style can only be chosen at construction. The max of 1000 gives
        // avancement a resolution of a thousandth.
        barre = new ProgressBar(activite, null, android.R.attr.progressBarStyleHorizontal);
        barre.setMax(1000);
        barre.setIndeterminate(true); // réglé sur false dès qu'un % est connu
        barre.setProgressTintList(ColorStateList.valueOf(OR));
        barre.setIndeterminateTintList(ColorStateList.valueOf(OR));
        LinearLayout.LayoutParams pb = new LinearLayout.LayoutParams(dp(260), ViewGroup.LayoutParams.WRAP_CONTENT);
        pb.topMargin = dp(12);
        pb.bottomMargin = dp(6);
        vue.addView(barre, pb);

        detail = new TextView(activite);
        detail.setTextColor(GRIS);
        detail.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        detail.setGravity(Gravity.CENTER);
        // Fixed 460dp width so long detail messages wrap instead of widening the column.
        vue.addView(detail, new LinearLayout.LayoutParams(dp(460), ViewGroup.LayoutParams.WRAP_CONTENT));

        // Both buttons start GONE; creating bouton1 first places it above bouton2.
        bouton1 = bouton();
        bouton2 = bouton();

        parent.addView(vue, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    /**
     * Builds a gold, rounded, hidden button and appends it to vue with a 14dp top margin, so vue
     * must already be assigned.
     */
    private Button bouton() {
        Button b = new Button(activite);
        b.setAllCaps(false);
        b.setTextColor(0xFF1A1300);
        b.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        GradientDrawable fond = new GradientDrawable();
        fond.setColor(OR);
        fond.setCornerRadius(dp(22));
        b.setBackground(fond);
        b.setPadding(dp(22), dp(8), dp(22), dp(8));
        b.setVisibility(View.GONE);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.topMargin = dp(14);
        vue.addView(b, lp);
        return b;
    }

    /**
     * Rounds the density-scaled value to whole pixels; at a density of 2.0, dp(28) gives 56.
     */
    int dp(float v) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, v,
                activite.getResources().getDisplayMetrics()));
    }

    /** Affiche l'identité du jeu (titre, et icône si fournie). */
    public void identite(String nomJeu, Bitmap icone) {
        titre.setText(nomJeu);
        // A null bitmap leaves the current image: the logo resource, or a bitmap set earlier.
        if (icone != null) this.icone.setImageBitmap(icone);
    }

    /** Réinitialise l'écran pour une nouvelle phase (titre existant inchangé). */
    public void montrer(String texteAffiche, String detailAffiche) {
        // Cancelling a running fade or a pending retry and restoring full opacity matters, because
        // a fade from cacher leaves alpha at 0 and would otherwise end by setting the view GONE.
        vue.removeCallbacks(cacherPlusTard);
        vue.animate().cancel();
        vue.setAlpha(1f);
        vue.setVisibility(View.VISIBLE);
        this.texte.setText(texteAffiche);
        detail(detailAffiche);
        barre.setVisibility(View.VISIBLE);
        // Each phase starts indeterminate until avancement supplies a ratio.
        barre.setIndeterminate(true);
        bouton1.setVisibility(View.GONE);
        bouton2.setVisibility(View.GONE);
    }

    /** Message de détail (non vide = affiché). */
    public void detail(String message) {
        detail.setText(message);
        // Null or empty removes the line entirely (GONE), so it takes no space.
        detail.setVisibility(message == null || message.isEmpty() ? View.GONE : View.VISIBLE);
    }

    public void texte(String message) {
        texte.setText(message);
    }

    /** Barre déterminée : progression dans [0,1]. Une valeur < 0 passe en indéterminé. */
    public void avancement(double ratio) {
        // A negative ratio only switches mode; the last progress value is kept for the next
        // determinate call.
        if (ratio < 0) {
            barre.setIndeterminate(true);
            return;
        }
        barre.setIndeterminate(false);
        // Clamped above at 1, then scaled to thousandths; 0.4567 gives 456.7, rounded to 457, and
        // 1.3 gives 1000.
        barre.setProgress((int) Math.round(Math.min(1, ratio) * 1000));
    }

    public void sansBarre() {
        // INVISIBLE, not GONE, keeps the bar's space so the texts and buttons do not shift.
        barre.setVisibility(View.INVISIBLE);
    }

    public void bouton1(String libelle, Runnable action) {
        regler(bouton1, libelle, action);
    }

    public void bouton2(String libelle, Runnable action) {
        regler(bouton2, libelle, action);
    }

    private void regler(Button b, String libelle, Runnable action) {
        // A null label hides the button and ignores action. Otherwise the click listener replaces
        // any earlier one.
        if (libelle == null) {
            b.setVisibility(View.GONE);
        } else {
            b.setText(libelle);
            b.setOnClickListener(v -> action.run());
            b.setVisibility(View.VISIBLE);
        }
    }

    /** Interdit de cacher l'écran pendant encore 'ms' millisecondes. */
    public void garder(long ms) {
        // Absolute wall-clock deadline; each call overwrites the previous one, even with a shorter
        // delay.
        lisibleJusqua = System.currentTimeMillis() + ms;
    }

    public boolean visible() {
        return vue.getVisibility() == View.VISIBLE;
    }

    /** Fondu de sortie… ou attente de la fin du délai de lecture. */
    public void cacher() {
        // Already hidden: nothing to do, and no retry is scheduled.
        if (!visible()) return;
        // Example: garder(2000) at t, then cacher at t+500, gives 1500 ms left, so the call is
        // reposted and rerun then. It recomputes the delay, so a later garder extends the wait
        // again.
        long encoreMs = lisibleJusqua - System.currentTimeMillis();
        if (encoreMs > 0) {
            vue.postDelayed(cacherPlusTard, encoreMs);
            return;
        }
        // 300 ms fade; the view becomes GONE only at the end, and montrer cancels that end step.
        vue.animate().alpha(0f).setDuration(300).withEndAction(() -> vue.setVisibility(View.GONE)).start();
    }

    /**
     * Under 0.1 MiB shows rounded kilobytes (at least 1), under 10 MiB one decimal with a French
     * comma, otherwise none. Examples: 51200 bytes gives "50 Ko", 0 gives "1 Ko", 3670016 gives
     * "3,5 Mo", and 15 MiB gives "15 Mo".
     */
    static String mo(long o) {
        double mo = o / (1024.0 * 1024.0);
        if (mo < 0.1) {
            long ko = Math.max(1, Math.round(o / 1024.0));
            return ko + " Ko";
        }
        return String.format(Locale.FRANCE, mo < 10 ? "%.1f Mo" : "%.0f Mo", mo);
    }
}
