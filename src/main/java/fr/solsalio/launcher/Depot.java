/*
 * Keeps a local copy of a package of files in step with a manifest on a server, downloading only
 * the files that are missing or whose SHA-1 differs. synchroniser registers the caller's listener
 * and waits on verrouSynchro, then synchroniserSeul does the work. It fetches the remote manifest
 * and compares it with the stored list, then fetches the missing files four at a time into the
 * "nouveau" staging folder, checking each hash. Only then does it move them into the package
 * folder, prune unlisted files and write the manifest through a temporary file and a rename.
 * relire then republishes the volatile fichiers/infos snapshot that fichier, texte and installe
 * read. Cancelling bumps a counter that the workers compare with the generation captured when the
 * sync began.
 */
package fr.solsalio.launcher;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * UN paquet de fichiers synchronisé avec un serveur : n'ajouter que ce qui
 * change, identifier chaque fichier par son SHA-1.
 * <p>
 * Tout passe par une copie temporaire : rien n'est rangé tant que la copie
 * n'est pas vérifiée en entier, et un paquet n'a basculé qu'après sa liste.
 */
public class Depot {

    /** Nombres d'octets reçus sur le total, et nombres de fichiers faits sur le total. */
    public interface Suivi {
        /**
         * Called from several download threads at once, and once straight away when a listener
         * joins a running sync; total_fichiers counts only the files this sync needs, not the
         * whole manifest.
         */
        void progression(long octets, long total, int fichiers, int total_fichiers);
    }

    /** Ce qu'une synchronisation a ramené : zéro fichier si rien n'a changé. */
    public static final class Resultat {
        /**
         * Number of files that needed fetching, including those reused from staging; an already
         * up-to-date package leaves it 0, octets 0 and change false.
         */
        public int fichiers;
        public long octets;
        public boolean change;
    }

    /** Reçoit les octets reçus, ou leur retrait (nombre négatif). */
    interface Compteur { void ajouter(long octets); }

    //registre des paquets connus de ce processus : un seul poste par
    //identifiant, donc {@code Depot.pour} rend toujours la MÊME instance.
    private static final Map<String, Depot> TOUS = new HashMap<>();

    /**
     * Also the base name on disk, so that id "x" lives in files/paquets/x, x.json and x.nouveau.
     */
    public final String id;
    private final File dossier;
    private final File manifeste;
    /**
     * Staging folder; it survives a failed or cancelled sync so that verified files can be reused
     * by the next one.
     */
    private final File nouveau;

    //état publié après chaque rangement : on lit toujours une photo
    //complète et cohérente, jamais un morceau d'entre deux.
    private volatile Map<String, String[]> fichiers;
    /**
     * The stored manifest without its "fichiers" array; null means not installed.
     */
    private volatile JSONObject infos;
    /**
     * Each annuler() or supprimer() increments this; a sync only compares it with the value it
     * captured.
     */
    private final AtomicInteger annulations = new AtomicInteger();
    /**
     * The value of annulations captured when the current sync took the lock.
     */
    private volatile int generation;
    //les suivis des synchros en attente ou en cours, et le dernier état signalé.
    private final CopyOnWriteArrayList<Suivi> suivis = new CopyOnWriteArrayList<>();
    /**
     * Last progress as {octets, total, files done, files to do}; cleared when a sync ends,
     * replayed to listeners that join mid-sync.
     */
    private volatile long[] dernier;
    private volatile boolean enCours = false;

    /** Vrai pendant qu'une synchronisation tourne. */
    public boolean enCours() { return enCours; }

    private Depot(Context contexte, String nom) {
        id = nom;
        File racine = new File(contexte.getFilesDir(), "paquets");
        dossier = new File(racine, nom);
        manifeste = new File(racine, nom + ".json");
        nouveau = new File(racine, nom + ".nouveau");
        // Loads an existing manifest at once, so installe() and fichier() work before any sync.
        relire();
    }

    /**
     * Example: a sync starts with annulations at 2, so generation is 2; annuler() makes it 3, and
     * this stays true for the rest of that sync only, since the next one captures 3.
     */
    private boolean annule() { return annulations.get() != generation; }

    /** Le poste d'un paquet, créé au besoin : un seul par identifiant. */
    public static synchronized Depot pour(Context contexte, String id) {
        // Static and synchronized, so two threads asking for the same id get one shared instance
        // and one shared lock.
        Depot poste = TOUS.get(id);
        if (poste == null) {
            poste = new Depot(contexte.getApplicationContext(), id);
            TOUS.put(id, poste);
        }
        return poste;
    }

    /** Vrai si une synchronisation complète a déjà rangé quelque chose. */
    public boolean installe() { return infos != null; }

    /** Ce que le manifeste dit du paquet rangé : version, nombre, total, date. */
    public JSONObject infos() { return infos; }

    /**
     * Le chemin réel d'un fichier rangé, ou null — jamais partiellement
     * écrit : seules des copies vérifiées atterrissent ici.
     */
    public File fichier(String relatif) {
        // Reads the volatile map once so the check uses a single snapshot; the path must be listed
        // AND exist on disk, so an unlisted file that is present still yields null.
        Map<String, String[]> m = fichiers;
        if (m != null && m.containsKey(relatif)) {
            File f = new File(dossier, relatif);
            return f.isFile() ? f : null;
        }
        return null;
    }

    /** Texte d'un fichier rangé du paquet, ou null s'il n'y est pas. */
    public String texte(String relatif) {
        File f = fichier(relatif);
        if (f == null) return null;
        try (InputStream in = new FileInputStream(f)) {
            // Decoded as UTF-8; a read error is reported as null, the same as an absent file.
            return new String(lire(in), StandardCharsets.UTF_8);
        } catch (IOException e) {
            return null;
        }
    }

    /** Relit la liste rangée du paquet, s'il en a une. */
    private synchronized void relire() {
        JSONObject lu = null;
        Map<String, String[]> modeles = null;
        // Each entry is [path, size, sha1]; a missing file, bad JSON or a missing key lands in the
        // catch and makes both fields null.
        try (InputStream in = new FileInputStream(manifeste)) {
            lu = new JSONObject(new String(lire(in), StandardCharsets.UTF_8));
            JSONArray liste = lu.getJSONArray("fichiers");
            modeles = new HashMap<>();
            for (int i = 0; i < liste.length(); i++) {
                JSONArray f = liste.getJSONArray(i);
                modeles.put(f.getString(0), new String[]{f.getString(1), f.getString(2)});
            }
            lu.remove("fichiers");          //la liste reste dans fichiers, pas dans infos
        } catch (Exception e) {
            lu = null;
            modeles = null;
        }
        // Both fields are set together, including to null, so readers see either the whole old
        // state or the whole new one.
        fichiers = modeles;
        infos = lu;
    }

    /**
     * Retire le paquet du disque : son dossier, son manifeste, et toute
     * copie inachevée. La synchronisation en cours est annulée et attendue :
     * le paquet n'est jamais supprimé sous les pieds d'une autre écriture.
     */
    public void supprimer() {
        // Incremented before taking the lock, so a running sync sees annule() turn true, stops and
        // releases verrouSynchro instead of blocking this call forever.
        annulations.incrementAndGet();      //la synchro en cours s'arrête d'elle-même
        synchronized (verrouSynchro) {      //on attend qu'elle ait rendu le verrou
            // Also holds this, like the storage step and relire, so the deletion cannot interleave
            // with them.
            synchronized (this) {
                supprimerSeul();
            }
        }
    }

    /** Coupe la synchro en cours, SANS rien effacer : elle s'arrête
        d'elle-même au prochain bloc ou fichier. */
    public void annuler() { annulations.incrementAndGet(); }

    private void supprimerSeul() {
        manifeste.delete();
        effacer(nouveau);
        effacer(dossier);
        // With no manifest left, relire sets fichiers and infos to null, so installe() turns
        // false.
        relire();                       //états publiés : « pas installé » partout
    }

    /** Une seule synchronisation à la fois ; supprimer() l'attend aussi. */
    private final Object verrouSynchro = new Object();

    public Resultat synchroniser(String manifeste_url, String base, Suivi suivi) throws Exception {
        // Captured before waiting, so a cancel issued while another sync holds the lock is still
        // noticed below.
        int debut = annulations.get();
        if (suivi != null) {
            suivis.add(suivi);                 //rangé AVANT d'attendre : il reçoit aussi les signaux de la synchro en cours
            long[] prec = dernier;
            if (prec != null) suivi.progression(prec[0], prec[1], (int) prec[2], (int) prec[3]);  //le dernier état connu, sans attendre
        }
        try {
        synchronized (verrouSynchro) {      //une synchro entière à la fois, les autres attendent
          // Example: debut is 5, annuler() runs during the wait and makes it 6, so this call
          // throws without downloading anything.
          if (annulations.get() != debut) throw new InterruptedIOException("annulé");  //annulé pendant l'attente
          generation = debut;               //annule() compare désormais à cette génération
          enCours = true;
          // Passing signaler instead of the caller's listener lets every registered listener see
          // this sync's progress; the finally clears enCours and dernier even when it throws.
          try {return synchroniserSeul(manifeste_url, base, this::signaler);}
          finally { enCours = false; dernier = null; }
        }
        } finally {
          // Removed whether the call succeeded, failed or was cancelled while waiting.
          if (suivi != null) suivis.remove(suivi);
        }
    }

    private void signaler(long octets, long total, int fichiers, int nombre) {
        // Stored before fanning out, so a listener added meanwhile gets at least this state; the
        // copy-on-write list tolerates adds and removes during the loop from worker threads.
        dernier = new long[]{octets, total, fichiers, nombre};
        for (Suivi s : suivis) s.progression(octets, total, fichiers, nombre);
    }

    /**
     * Synchronise le paquet avec son serveur : les fichiers déjà là ne sont
     * pas redemandés. Bloquant : à appeler hors du fil graphique.
     * {@code base} se termine par "/" ; chaque fichier y est demandé avec
     * le début de son SHA-1 en requête (?v=…).
     */
    private Resultat synchroniserSeul(String manifeste_url, String base, Suivi suivi) throws Exception {
        // 10 s to connect and 15 s to read the manifest.
        byte[] brut = telecharger(manifeste_url, 10_000, 15_000);
        JSONObject manifeste_distant = new JSONObject(new String(brut, StandardCharsets.UTF_8));
        String version = manifeste_distant.getString("version");      //cible : entrée obligatoire
        JSONArray fichiers_distants = manifeste_distant.getJSONArray("fichiers");

        Resultat r = new Resultat();
        Map<String, String[]> dict = fichiers;        //les fichiers rangés
        // Counts as up to date only if the version matches and every listed path exists; sizes and
        // hashes are not rechecked here.
        if (infos != null && version.equals(infos.optString("version"))
                && toutEstLa(fichiers_distants)) {
            Log.i("Solsalio", id + " : déjà à jour");
            return r;
        }

        //ne lister que ce qui manque ou dont le SHA diffère du manifeste rangé
        List<String[]> aTelecharger = new ArrayList<>();
        long totalOctets = 0;
        for (int i = 0; i < fichiers_distants.length(); i++) {
            JSONArray f = fichiers_distants.getJSONArray(i);
            // Size is kept as a string so it can be compared with a staged file's length turned
            // into a string.
            String chemin = f.getString(0), taille = String.valueOf(f.getLong(1)), verif = f.getString(2);
            // Checked before any File is built from the path; one refused entry aborts the whole
            // sync before anything is downloaded.
            if (!cheminSur(chemin))                 //le chemin vient du réseau
                throw new IOException("chemin refusé : " + chemin);
            String[] connu = dict == null ? null : dict.get(chemin);
            // Fetched when the path is unknown, its hash differs from the stored list, or the file
            // is gone from disk.
            boolean alteree = connu == null || !connu[1].equals(verif)
                    || !new File(dossier, chemin).isFile();
            if (alteree) {
                aTelecharger.add(new String[]{chemin, taille, verif});
                totalOctets += f.getLong(1);
            }
        }

        //-- téléchargement -----------------------------------------------
        final int nombre = aTelecharger.size();
        final AtomicLong fait = new AtomicLong();
        final AtomicLong fichiersFaits = new AtomicLong();
        final long octetsAttendus = totalOctets;
        final AtomicReference<Exception> premiereErreur = new AtomicReference<>();
        //ce qui est déjà complet et vérifié dans la copie temporaire d'une
        //synchro précédente n'est pas redemandé
        List<String[]> restants = new ArrayList<>();
        for (String[] f : aTelecharger) {
            File tmp = new File(nouveau, f[0]);
            // Both the size and the hash must match; a 1000-byte file left verified by an
            // interrupted sync adds 1000 to fait and one to fichiersFaits without a request.
            if (tmp.isFile() && String.valueOf(tmp.length()).equals(f[1])
                    && f[2].equals(empreinte(tmp))) {
                fait.addAndGet(tmp.length());
                fichiersFaits.incrementAndGet();
            } else restants.add(f);
        }
        // Sent before any download, so listeners see the reused bytes straight away.
        if (suivi != null) suivi.progression(fait.get(), octetsAttendus,
                (int) fichiersFaits.get(), nombre);

        //quatre téléchargements en parallèle
        ExecutorService pool = Executors.newFixedThreadPool(4);
        List<Future<?>> travaux = new ArrayList<>();
        for (String[] f : restants) {
            travaux.add(pool.submit(() -> {
                //après la première erreur ou une annulation, plus aucun
                //fichier n'est commencé
                if (premiereErreur.get() != null || annule()) return;
                try {
                    String url = base + encoder(f[0]) + "?v=" + f[2].substring(0, 10);
                    File dest = new File(nouveau, f[0]);
                    int essai = 1;          //3 tentatives au plus
                    while (true) {
                        // Each try reopens dest with FileOutputStream, which truncates it, so a
                        // retry starts from an empty file; the callback adds each block to the
                        // shared total.
                        String verifie = telechargerVers(url, dest, f[2], octets -> {
                            long total_ = fait.addAndGet(octets);
                            if (suivi != null)
                                suivi.progression(total_, octetsAttendus, (int) fichiersFaits.get(), nombre);
                        });
                        if (verifie.equals(f[2])) break;
                        // The third bad hash ends this file with an error naming the size actually
                        // received.
                        if (essai >= 3)
                            throw new IOException("fichier abîmé : " + f[0]
                                    + " (" + dest.length() + " octets reçus sur " + f[1] + ")");
                        // Waits 300 ms after the first failure and 600 ms after the second.
                        Thread.sleep(300L * essai);     //relance : on repart d'un fichier neuf
                        essai++;
                    }
                    fichiersFaits.incrementAndGet();
                    if (suivi != null)
                        suivi.progression(fait.get(), octetsAttendus, (int) fichiersFaits.get(), nombre);
                } catch (Exception ex) {
                    // Only the first error is kept; it also stops tasks that have not started yet.
                    premiereErreur.compareAndSet(null, ex);
                }
            }));
        }
        pool.shutdown();
        try {
            // Waits for every task in submission order; shutdown() above already stopped new
            // submissions.
            for (Future<?> t : travaux) t.get();
            pool.awaitTermination(1, TimeUnit.MINUTES);
        } catch (InterruptedException e) {
            // Interrupting the workers stops their blocking reads; the error is rethrown as an
            // InterruptedIOException like a cancel.
            pool.shutdownNow();
            throw new InterruptedIOException("interrompu");
        }
        // Checked before any rename, so a cancelled sync leaves the stored package as it was, with
        // its staged files kept for reuse.
        if (annule()) throw new InterruptedIOException("annulé");   //d'un coup, rien de rangé
        if (premiereErreur.get() != null) throw premiereErreur.get();

        // Held during storage so that relire and supprimerSeul see the folder either before or
        // after the move.
        synchronized (this) {
        //-- rangement --------------------------------------------------
        for (String[] f : aTelecharger) {
            File src = new File(nouveau, f[0]);
            File dst = new File(dossier, f[0]);
            File parent = dst.getParentFile();
            if (parent != null) parent.mkdirs();
            if (dst.exists()) dst.delete();
            if (!src.renameTo(dst))
                throw new IOException("impossible de ranger " + f[0]);
        }
        // Staging is emptied only after every file has been moved.
        effacer(nouveau);

        //élagage : tout ce qui n'est plus dans la liste sort
        Map<String, Boolean> publics = new HashMap<>();
        for (int i = 0; i < fichiers_distants.length(); i++)
            publics.put(fichiers_distants.getJSONArray(i).getString(0), true);
        // Deletes every file not listed in the remote manifest and removes the folders this
        // empties.
        nettoyer(dossier, "", publics);

        //état du paquet : écrit d'abord à côté, puis basculé — jamais de
        //liste à moitié écrite
        JSONObject etat = new JSONObject();
        etat.put("version", version);
        // Missing "total" is stored as 0.
        etat.put("total", manifeste_distant.optLong("total"));
        etat.put("nombre", fichiers_distants.length());
        etat.put("date", System.currentTimeMillis());
        JSONArray reduits = new JSONArray();
        for (int i = 0; i < fichiers_distants.length(); i++) {
            JSONArray f = fichiers_distants.getJSONArray(i);
            reduits.put(new JSONArray().put(f.getString(0))
                    .put(String.valueOf(f.getLong(1))).put(f.getString(2)));
        }
        etat.put("fichiers", reduits);
        File tmpmanifeste = new File(manifeste.getPath() + ".tmp");
        try (OutputStream out = new FileOutputStream(tmpmanifeste)) {
            out.write(etat.toString().getBytes(StandardCharsets.UTF_8));
        }
        // If the first rename fails, the old manifest is deleted and the rename is tried once more
        // before giving up.
        if (!tmpmanifeste.renameTo(manifeste)) {        //si le renommage échoue, on efface d'abord
            manifeste.delete();
            if (!tmpmanifeste.renameTo(manifeste))
                throw new IOException("impossible d'écrire la liste");
        }
        // Runs after the files are moved and the manifest written, so fichier() starts seeing the
        // new files only now.
        relire();       //publié seulement MAINTENANT : on ne voit que des paquets complets
        }
        r.fichiers = nombre;
        // Expected bytes of the files needed, not counting failed tries.
        r.octets = octetsAttendus;
        r.change = true;
        Log.i("Solsalio", id + " : " + nombre + " fichier(s) téléchargé(s), "
                + octetsAttendus + " octets, version " + version.substring(0, Math.min(8, version.length())));
        return r;
    }

    /** Vrai si chaque fichier de la liste est présent dans le dossier. */
    private boolean toutEstLa(JSONArray distants) {
        try {
            for (int i = 0; i < distants.length(); i++)
                if (!new File(dossier, distants.getJSONArray(i).getString(0)).isFile()) return false;
            return true;
        } catch (Exception e) { return false; }
    }

    /** Efface les fichiers absents de la liste ; rend « dossier vidé ». */
    private static boolean nettoyer(File dir, String prefixe, Map<String, Boolean> publics) {
        // Example: dossier holds a/x (listed) and b/y (not) — b/y is deleted, b comes back empty
        // and is deleted, a keeps x, and the call returns false.
        File[] enfants = dir.listFiles();
        // An unreadable folder is reported as empty.
        if (enfants == null) return true;
        boolean vide = true;
        for (File e : enfants) {
            String relatif = prefixe.isEmpty() ? e.getName() : prefixe + "/" + e.getName();
            if (e.isDirectory()) {
                if (nettoyer(e, relatif, publics)) e.delete(); else vide = false;
            } else if (publics.containsKey(relatif)) {
                vide = false;
            } else {
                e.delete();
            }
        }
        return vide;
    }

    /** Chemin pris depuis un manifeste réseau : jamais vide ni absolu, sans "\", "." ni "..". */
    static boolean cheminSur(String chemin) {
        // Rejects "", "/etc", "a\\b", "a//b", "./a" and "a/../b"; "a/b.txt" passes.
        if (chemin.isEmpty() || chemin.startsWith("/")
                || chemin.contains("\\") || chemin.contains("\0")) return false;
        for (String bout : chemin.split("/"))
            if (bout.isEmpty() || bout.equals(".") || bout.equals("..")) return false;
        return true;
    }

    /** Chaque bout du chemin encodé à part (espaces, accents…), vrais "/". */
    static String encoder(String chemin) {
        // Example: "a b/é.txt" becomes "a%20b/%C3%A9.txt"; Uri.encode would turn the "/" into %2F,
        // so each segment is encoded on its own.
        StringBuilder lien = new StringBuilder();
        for (String bout : chemin.split("/")) {
            if (lien.length() > 0) lien.append('/');
            lien.append(Uri.encode(bout));
        }
        return lien.toString();
    }

    /** Lit une réponse entière en mémoire ; IOException si le statut n'est pas 200. */
    static byte[] telecharger(String url, int delaiConnexion, int delaiLecture) throws IOException {
        // Redirects and errors are not accepted: any status other than 200, such as 304 or 404,
        // throws.
        HttpURLConnection connexion = (HttpURLConnection) new URL(url).openConnection();
        connexion.setConnectTimeout(delaiConnexion);
        connexion.setReadTimeout(delaiLecture);
        //aucun cache : la réponse doit arriver fraîche du serveur
        connexion.setUseCaches(false);
        connexion.setRequestProperty("Cache-Control", "no-cache");
        try {
            int statut = connexion.getResponseCode();
            if (statut != 200) throw new IOException("le serveur répond " + statut);
            try (InputStream in = connexion.getInputStream()) {
                return lire(in);
            }
        } finally {
            connexion.disconnect();
        }
    }

    /**
     * Télécharge l'adresse dans le fichier {@code dest} et rend son SHA-1 ;
     * le compteur reçoit chaque bloc, et tout lui est retiré si l'empreinte
     * n'est pas celle attendue.
     */
    private String telechargerVers(String url, File dest, String verifAttendu,
                           Compteur compteur) throws Exception {
        File parent = dest.getParentFile();
        if (parent != null) parent.mkdirs();
        // Timeouts of 10 s to connect and 20 s per read.
        HttpURLConnection connexion = (HttpURLConnection) new URL(url).openConnection();
        connexion.setConnectTimeout(10_000);
        connexion.setReadTimeout(20_000);
        connexion.setUseCaches(false);
        //réponse brute, sans compression
        connexion.setRequestProperty("Accept-Encoding", "identity");
        try {
            int statut = connexion.getResponseCode();
            if (statut != 200)
                throw new IOException("le serveur répond " + statut + " pour " + dest.getName());
            MessageDigest sha = MessageDigest.getInstance("SHA-1");
            long taille = 0;
            try (InputStream in = connexion.getInputStream();
                 OutputStream out = new FileOutputStream(dest)) {
                // Blocks of 32 KiB; cancellation is checked after each read, before writing, so a
                // cancel stops within one block.
                byte[] bloc = new byte[32768];
                int lus;
                while ((lus = in.read(bloc)) > 0) {
                    if (annule()) throw new InterruptedIOException("annulé");
                    out.write(bloc, 0, lus);
                    sha.update(bloc, 0, lus);
                    taille += lus;
                    compteur.ajouter(lus);
                }
            }
            String verif = hex(sha.digest());
            // Hex is lowercase, so the manifest's hashes must be written in lowercase to match.
            if (!verif.equals(verifAttendu)) {
                //retire du compte les octets de cet essai
                compteur.ajouter(-taille);
            }
            // The hash is returned even when it is wrong; the caller decides whether to retry.
            return verif;
        } finally {
            connexion.disconnect();
        }
    }

    /** SHA-1 en hexadécimal d'un fichier ; chaîne vide en cas d'erreur. */
    static String empreinte(File fichier) {
        // Reads in 32 KiB blocks, the same way telechargerVers hashes what it receives.
        try (InputStream in = new FileInputStream(fichier)) {
            MessageDigest sha = MessageDigest.getInstance("SHA-1");
            byte[] bloc = new byte[32768];
            int lus;
            while ((lus = in.read(bloc)) > 0) sha.update(bloc, 0, lus);
            return hex(sha.digest());
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Reads until read() returns 0 or less and keeps everything in memory; closing the stream is
     * left to the caller.
     */
    static byte[] lire(InputStream in) throws IOException {
        ByteArrayOutputStream tampon = new ByteArrayOutputStream();
        byte[] bloc = new byte[16384];
        int lus;
        while ((lus = in.read(bloc)) > 0) tampon.write(bloc, 0, lus);
        return tampon.toByteArray();
    }

    private static String hex(byte[] empreinte) {
        StringBuilder s = new StringBuilder();
        // Two lowercase digits per byte, with a negative byte such as -1 giving "ff"; a SHA-1
        // gives 40 characters.
        for (byte b : empreinte) s.append(String.format("%02x", b));
        return s.toString();
    }

    /** Supprime un fichier ou un dossier entier. */
    static void effacer(File cible) {
        // Depth first, so children go before the folder; failures to delete are ignored.
        if (cible.isDirectory()) {
            File[] enfants = cible.listFiles();
            if (enfants != null) for (File e : enfants) effacer(e);
        }
        cible.delete();
    }

    /** Les paquets présents sur le disque : un identifiant par manifeste trouvé. */
    public static List<String> installes(Context contexte) {
        List<String> noms = new ArrayList<>();
        File[] contenu = new File(contexte.getFilesDir(), "paquets").listFiles();
        if (contenu != null) for (File f : contenu) {
            String nom = f.getName();
            // Only files ending in ".json" count, so the staging folder and "x.json.tmp" are
            // skipped; the 5 removed characters are ".json".
            if (f.isFile() && nom.endsWith(".json"))
                noms.add(nom.substring(0, nom.length() - 5));
        }
        // Sorted alphabetically by id.
        Collections.sort(noms);
        return noms;
    }
}
