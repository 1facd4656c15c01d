/*
 * Serves files from a Depot to a WebView as if they came from a web server under a base address.
 * chemin turns a requested URL into a relative file name, and repondre checks it, finds the file
 * in the depot and wraps it in a response. The response's MIME type comes from the file extension
 * and it carries no-cache and open-CORS headers. When an injection string is set, html pages are
 * read whole and get it inserted after their head tag; other files are streamed straight from
 * disk.
 */
package fr.solsalio.launcher;

import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Sert à la vue les fichiers déposés dans un dépôt (la liste des jeux, ou un jeu),
 * sous une adresse de base, comme si un vrai serveur était derrière.
 */
public class Serveur {

    /** Les types MIME, selon l'extension du fichier. */
    private static final Map<String, String> TYPES = new HashMap<>();
    static {
        // Flat extension/type pairs; the loop below reads them two at a time, so the array must
        // keep an even length.
        String[] couples = {
            "html", "text/html", "htm", "text/html",
            "js", "text/javascript", "mjs", "text/javascript",
            "css", "text/css", "json", "application/json",
            "webmanifest", "application/manifest+json", "txt", "text/plain",
            "xml", "text/xml", "csv", "text/csv",
            "svg", "image/svg+xml", "png", "image/png",
            "jpg", "image/jpeg", "jpeg", "image/jpeg",
            "gif", "image/gif", "webp", "image/webp",
            "ico", "image/x-icon", "bmp", "image/bmp", "avif", "image/avif",
            "woff2", "font/woff2", "woff", "font/woff",
            "ttf", "font/ttf", "otf", "font/otf",
            "mp3", "audio/mpeg", "ogg", "audio/ogg", "oga", "audio/ogg",
            "wav", "audio/wav", "m4a", "audio/mp4", "aac", "audio/aac",
            "flac", "audio/flac", "opus", "audio/opus",
            "mp4", "video/mp4", "webm", "video/webm",
            "wasm", "application/wasm",
            "glb", "model/gltf-binary", "gltf", "model/gltf+json",
            "bin", "application/octet-stream"
        };
        for (int i = 0; i < couples.length; i += 2) {
            TYPES.put(couples[i], couples[i + 1]);
        }
    }

    /**
     * The depot whose files are served; repondre asks it for the file behind each relative name.
     */
    private final Depot depot;
    /**
     * Prefix every served URL must start with; chemin keeps only the text after it.
     */
    private final String base;
    /** Injecté en tête des pages html. */
    private final String aGlisser;

    /**
     * @param depot le dossier servi (la liste des jeux, ou les fichiers d'un jeu)
     * @param base l'adresse sous laquelle la vue croit les joindre
     * @param aGlisser du html injecté juste après le {@code <head>} des pages servies
     */
    public Serveur(Depot depot, String base, String aGlisser) {
        this.depot = depot;
        this.base = base;
        // Null is stored as an empty string, which repondre treats as "no injection".
        this.aGlisser = aGlisser == null ? "" : aGlisser;
    }

    /** L'adresse de base (la vue y commence sa navigation). */
    public String base() {
        return base;
    }

    /**
     * Le nom du fichier demandé (ou la page d'accueil pour l'adresse de base),
     * ou {@code null} si l'adresse ne pointe pas sur ce dossier.
     */
    public String chemin(String url) {
        if (url == null || !url.startsWith(base)) return null;
        String reste = url.substring(base.length());
        // Fragment is cut before the query, e.g. "img/a%20b.png?v=2#top" becomes "img/a%20b.png",
        // then decodes to "img/a b.png".
        int ancre = reste.indexOf('#');
        if (ancre >= 0) reste = reste.substring(0, ancre);
        int requete = reste.indexOf('?');
        if (requete >= 0) reste = reste.substring(0, requete);
        String demande = Uri.decode(reste);
        // Directory requests map to their index: an empty rest gives "index.html", and "aide/"
        // gives "aide/index.html".
        if (demande.isEmpty() || demande.endsWith("/")) demande += "index.html";
        return demande;
    }

    /**
     * Fabrique la réponse pour une requête, ou null si ce n'est pas le dossier qui
     * répond (adresse étrangère, chemin qui s'échappe du dossier, ou fichier absent).
     */
    public WebResourceResponse repondre(WebResourceRequest request) {
        // Only GET is answered; other methods return null and the view handles them itself.
        if (!"GET".equalsIgnoreCase(request.getMethod())) return null;
        String nom = chemin(request.getUrl().toString());
        // Names rejected by Depot.cheminSur are not served, and neither are files the depot can't
        // find.
        if (nom == null || !Depot.cheminSur(nom)) return null;
        File fichier = depot.fichier(nom);
        if (fichier == null) return null;
        int point = nom.lastIndexOf('.');
        // The extension is lowercased, so "LOGO.PNG" maps to image/png; a name without a dot looks
        // up "" and falls back to octet-stream.
        String type = TYPES.get(point >= 0 ? nom.substring(point + 1).toLowerCase() : "");
        if (type == null) type = "application/octet-stream";
        try {
            // Text-like types are declared as utf-8; binary ones get no encoding.
            boolean texte = type.startsWith("text/") || type.endsWith("json") || type.endsWith("javascript") || type.endsWith("+xml");
            InputStream flux;
            if (type.equals("text/html") && !aGlisser.isEmpty()) {
                String html;
                try (InputStream lu = new FileInputStream(fichier)) {
                    html = new String(Depot.lire(lu), StandardCharsets.UTF_8);
                }
                Matcher tete = HEAD.matcher(html);
                // The pattern needs whitespace or ">" right after "head", so "<header>" is skipped
                // and "<head lang=fr>" matches, with the insertion placed after its ">". A page
                // without a head tag gets the snippet at its very start.
                html = tete.find()
                        ? html.substring(0, tete.end()) + aGlisser + html.substring(tete.end())
                        : aGlisser + html;
                flux = new ByteArrayInputStream(html.getBytes(StandardCharsets.UTF_8));
            } else {
                flux = new FileInputStream(fichier);
            }
            WebResourceResponse reponse = new WebResourceResponse(type, texte ? "utf-8" : null, flux);
            Map<String, String> entetes = new HashMap<>();
            // no-store keeps the view from caching files that a later sync may replace.
            entetes.put("Cache-Control", "no-store");
            entetes.put("Access-Control-Allow-Origin", "*");
            reponse.setResponseHeaders(entetes);
            return reponse;
        } catch (IOException e) {
            // A read failure gives null, like a missing file.
            return null;
        }
    }

    private static final Pattern HEAD = Pattern.compile("<head(\\s[^>]*)?>", Pattern.CASE_INSENSITIVE);
}
