/*
 * Remplaçant (stub) du serveur des jeux, qui n'est pas dans ce projet : un petit serveur HTTP sur
 * la boucle locale qui sert un dossier (son « site ») comme le lanceur l'attend.
 *  - GET /game-launcher/fichiers.php?jeu=<id> : le manifeste du paquet, calculé sur le disque à
 *    chaque demande ({"version", "total", "fichiers": [[chemin, taille, sha-1]]}) ; « launcher »
 *    est le dossier game-launcher/, un autre id est cherché dans game-launcher/jeux.json
 *    (« dossier ») ; un id inconnu répond 404.
 *  - GET /<dossier>/<chemin>?v=… : les octets du fichier, 404 s'il manque.
 * Lancement : java -cp <classes avec org.json> stubs/ServeurJeux.java <site> <adresse>
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ServeurJeux {

    private ServeurJeux() {}

    /** Démarre le serveur sur le port de l'adresse donnée (toujours sur la boucle locale). */
    public static HttpServer demarrer(File site, String adresse) throws IOException {
        int port = URI.create(adresse).getPort();
        HttpServer serveur = HttpServer.create(
                new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        File racine = site.getCanonicalFile();
        serveur.createContext("/", echange -> {
            try {
                repondre(racine, echange);
            } catch (Exception e) {
                envoyer(echange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
            } finally {
                echange.close();
            }
        });
        serveur.start();
        return serveur;
    }

    private static void repondre(File racine, HttpExchange echange) throws Exception {
        URI uri = echange.getRequestURI();
        String chemin = uri.getPath();
        if (chemin.equals("/game-launcher/fichiers.php")) {
            String jeu = parametre(uri.getRawQuery(), "jeu");
            File dossier = jeu == null ? null : dossier(racine, jeu);
            if (dossier == null || !dossier.isDirectory()) {
                envoyer(echange, 404, "text/plain", "jeu inconnu".getBytes(StandardCharsets.UTF_8));
                return;
            }
            envoyer(echange, 200, "application/json", manifeste(dossier).getBytes(StandardCharsets.UTF_8));
            return;
        }
        File fichier = new File(racine, chemin).getCanonicalFile();
        if (!dedans(racine, fichier) || !fichier.isFile()) {
            envoyer(echange, 404, "text/plain", "absent".getBytes(StandardCharsets.UTF_8));
            return;
        }
        envoyer(echange, 200, "application/octet-stream", Files.readAllBytes(fichier.toPath()));
    }

    /** Le dossier d'un paquet : game-launcher/ pour « launcher », sinon celui de jeux.json. */
    private static File dossier(File racine, String jeu) throws Exception {
        if (jeu.equals("launcher")) return new File(racine, "game-launcher");
        JSONArray jeux = new JSONObject(new String(Files.readAllBytes(
                new File(racine, "game-launcher/jeux.json").toPath()), StandardCharsets.UTF_8))
                .getJSONArray("jeux");
        for (int i = 0; i < jeux.length(); i++) {
            JSONObject j = jeux.getJSONObject(i);
            if (jeu.equals(j.optString("id"))) {
                File d = new File(racine, j.getString("dossier")).getCanonicalFile();
                return dedans(racine, d) ? d : null;
            }
        }
        return null;
    }

    /** Vrai si le fichier (canonique) est sous la racine du site. */
    private static boolean dedans(File racine, File fichier) {
        return fichier.getPath().startsWith(racine.getPath() + File.separator);
    }

    /** Le manifeste d'un dossier ; sa version est un SHA-1 de toutes ses entrées. */
    static String manifeste(File dossier) throws Exception {
        List<String> chemins = new ArrayList<>();
        lister(dossier, "", chemins);
        chemins.sort(null);
        JSONArray fichiers = new JSONArray();
        MessageDigest version = MessageDigest.getInstance("SHA-1");
        long total = 0;
        for (String c : chemins) {
            byte[] contenu = Files.readAllBytes(new File(dossier, c).toPath());
            String sha = hex(MessageDigest.getInstance("SHA-1").digest(contenu));
            fichiers.put(new JSONArray().put(c).put(contenu.length).put(sha));
            version.update((c + "\n" + contenu.length + "\n" + sha + "\n").getBytes(StandardCharsets.UTF_8));
            total += contenu.length;
        }
        return new JSONObject().put("version", hex(version.digest()))
                .put("total", total).put("fichiers", fichiers).toString();
    }

    private static void lister(File dir, String prefixe, List<String> chemins) {
        File[] enfants = dir.listFiles();
        if (enfants == null) return;
        for (File e : enfants) {
            String relatif = prefixe + e.getName();
            if (e.isDirectory()) lister(e, relatif + "/", chemins);
            else chemins.add(relatif);
        }
    }

    private static String parametre(String requete, String nom) {
        if (requete == null) return null;
        for (String couple : requete.split("&")) {
            int egal = couple.indexOf('=');
            if (egal > 0 && couple.substring(0, egal).equals(nom)) {
                return URLDecoder.decode(couple.substring(egal + 1), StandardCharsets.UTF_8);
            }
        }
        return null;
    }

    private static String hex(byte[] octets) {
        StringBuilder s = new StringBuilder();
        for (byte b : octets) s.append(String.format("%02x", b));
        return s.toString();
    }

    private static void envoyer(HttpExchange echange, int statut, String type, byte[] corps) throws IOException {
        echange.getResponseHeaders().set("Content-Type", type);
        echange.sendResponseHeaders(statut, corps.length);
        try (OutputStream out = echange.getResponseBody()) {
            out.write(corps);
        }
    }

    public static void main(String[] args) throws Exception {
        demarrer(new File(args[0]), args[1]);
        System.out.println("Serveur des jeux (stub) : " + args[1] + " sert " + args[0]);
        Thread.currentThread().join();
    }
}
