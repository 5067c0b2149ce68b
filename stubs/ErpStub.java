// Stand-in for the company's ERP REST server used by QuantoTab in tests and the start command: it serves stubs/data.json and keeps what is posted.
package erpstub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Requests come through the app's HTTP proxy setting, so their request line holds an absolute URL
 * (http://server.example/api/v1.0/... or the RemoteUrl host): every host is served by the path.
 * Posted rows are stored with their keys camel-cased as the ERP answers them (N_ID_DITTA becomes
 * n_ID_DITTA, ID_FASE becomes iD_FASE, INIZIO becomes inizio) and their dates as
 * yyyy-MM-dd'T'HH:mm:ss.
 */
public class ErpStub {
    // Set once the server runs in this JVM. Robolectric may load this class once per sandbox, so
    // start() and reset() look at the property, not only at the static field.
    private static final String PROPRIETA_PORTA = "erpstub.listening";
    private static final String CONFIGURAZIONE = "59D5028F-6824-4E8C-AF35-D4C5868B0204";
    // Header fields that every order line takes from its order
    private static final String[] TESTATA_RIGA = {"N_ID_DITTA", "N_ID_SEDE", "N_ID_TP_DOCP", "N_ID_TP_DOCP_BASE",
            "C_ANNO_ESERCIZIO", "N_NUM_DOCP", "BARCOD", "D_DATA_DOCP", "C_ID_UNIPRO", "Ragsoc"};
    // Keys of one order line in a posted versamento
    private static final String[] RIGA = {"N_ID_DITTA", "N_ID_SEDE", "N_ID_TP_DOCP", "N_ID_TP_DOCP_BASE",
            "C_ANNO_ESERCIZIO", "N_NUM_DOCP", "N_ID_R_DOCP"};
    // Order keys of the stored rows, in the order of the FasiIniziali path
    private static final String[] DOC = {"n_ID_DITTA", "n_ID_SEDE", "n_ID_TP_DOCP", "n_ID_TP_DOCP_BASE",
            "c_ANNO_ESERCIZIO", "n_NUM_DOCP", "c_ID_CMSA"};
    // The 10 path keys of the closing data
    private static final String[] SALDO = piu(DOC, "c_ID_TP_ARTICOLO", "c_ID_ARTICOLO", "n_ID_R_DOCP");

    private static HttpServer server;
    private static boolean traccia;
    private static JSONObject dati;
    private static final Map<String, JSONArray> archivio = new HashMap<>();
    private static final Set<String> token = new HashSet<>();

    public static void main(String[] args) {
        int porta = args.length > 0 ? Integer.parseInt(args[0]) : 47811;
        traccia = true;
        start(porta);
        System.out.println("ErpStub listening on 127.0.0.1:" + porta);
    }

    public static synchronized void start(int port) {
        if (server != null || System.getProperty(PROPRIETA_PORTA) != null)
            return;
        ricarica();
        try {
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        server.createContext("/", ErpStub::gestisci);
        server.start();
        System.setProperty(PROPRIETA_PORTA, String.valueOf(port));
    }

    /**
     * Reloads stubs/data.json (or the file named by the system property erpstub.data, which a test may set
     * to a changed copy) and forgets everything posted; issued tokens stay valid.
     */
    public static synchronized void reset() {
        String porta = System.getProperty(PROPRIETA_PORTA);
        if (server != null || porta == null) {
            ricarica();
            return;
        }
        // The server runs in a copy of this class from another class loader: it reloads itself
        try {
            HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + porta + "/_erpstub/reset")
                    .openConnection(Proxy.NO_PROXY);
            c.setRequestMethod("POST");
            if (c.getResponseCode() != 200)
                throw new IllegalStateException("ErpStub reset: HTTP " + c.getResponseCode());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static synchronized void ricarica() {
        try {
            JSONObject nuovi = new JSONObject(new String(Files.readAllBytes(new File(System.getProperty("erpstub.data", "stubs/data.json")).toPath()),
                    StandardCharsets.UTF_8));
            JSONObject predefinita = nuovi.getJSONObject("RigaPredefinita");
            for (JSONObject ordine : oggetti(nuovi.getJSONArray("Ordini"))) {
                JSONArray righe = ordine.getJSONArray("Righe");
                for (int i = 0; i < righe.length(); i++) {
                    JSONObject riga = new JSONObject(predefinita.toString());
                    for (String k : TESTATA_RIGA)
                        riga.put(k, ordine.get(k));
                    unisci(riga, righe.getJSONObject(i));
                    righe.put(i, riga);
                }
            }
            dati = nuovi;
            archivio.clear();
        } catch (Exception e) {
            throw new IllegalStateException("ErpStub: stubs/data.json: " + e, e);
        }
    }

    private static synchronized void gestisci(HttpExchange ex) throws IOException {
        Risposta r;
        try {
            r = elabora(ex);
        } catch (Exception e) {
            e.printStackTrace();
            r = new Risposta(500, null);
        }
        if (traccia)
            System.out.println(ex.getRequestMethod() + " " + ex.getRequestURI() + " -> " + r.stato);
        if (r.token != null)
            ex.getResponseHeaders().set("X-Token", r.token);
        ex.getResponseHeaders().set("Content-Type", r.tipo);
        ex.sendResponseHeaders(r.stato, r.corpo.length == 0 ? -1 : r.corpo.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(r.corpo);
        }
    }

    private static Risposta elabora(HttpExchange ex) throws Exception {
        String metodo = ex.getRequestMethod();
        String corpo = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        URI uri = ex.getRequestURI();
        String percorso = uri.getRawPath() == null ? "" : uri.getRawPath();
        if (metodo.equals("POST") && percorso.equals("/_erpstub/reset")) {
            ricarica();
            return new Risposta(200, null);
        }

        // "/api/v1.0/Risorsa/a/b" -> p = {"Risorsa", "a", "b"}
        String[] s = percorso.split("/", -1);
        if (s.length < 4 || !s[1].equals("api") || !s[2].startsWith("v"))
            return new Risposta(404, null);
        String[] p = new String[s.length - 3];
        for (int i = 0; i < p.length; i++)
            p[i] = URLDecoder.decode(s[i + 3].replace("+", "%2B"), StandardCharsets.UTF_8);
        Map<String, String> q = new HashMap<>();
        if (uri.getRawQuery() != null) {
            for (String coppia : uri.getRawQuery().split("&")) {
                String[] kv = coppia.split("=", 2);
                q.put(kv[0], kv.length > 1 ? URLDecoder.decode(kv[1].replace("+", "%2B"), StandardCharsets.UTF_8) : "");
            }
        }

        if (metodo.equals("POST") && p[0].equals("Authentication"))
            return accesso(new JSONObject(corpo));
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        if (auth == null || !auth.startsWith("Bearer ") || !token.contains(auth.substring(7).trim()))
            return new Risposta(401, null);
        if (metodo.equals("POST"))
            return salva(p, new JSONArray(corpo));
        if (metodo.equals("GET"))
            return leggi(p, q);
        return new Risposta(405, null);
    }

    // "user@company" (first login, standardUrl) or bare "user" (login to RemoteUrl)
    private static Risposta accesso(JSONObject richiesta) throws Exception {
        String nome = richiesta.optString("Username");
        String azienda = null;
        int at = nome.lastIndexOf('@');
        if (at >= 0) {
            azienda = nome.substring(at + 1);
            nome = nome.substring(0, at);
        }
        for (JSONObject u : oggetti(dati.getJSONArray("Utenti"))) {
            if (!u.getString("Username").equalsIgnoreCase(nome)
                    || (azienda != null && !u.getString("Azienda").equalsIgnoreCase(azienda))
                    || !u.getString("Password").equals(richiesta.optString("Password")))
                continue;
            Risposta r;
            if (azienda != null) {
                r = new Risposta(200, new JSONObject().put("Username", u.getString("Username")).put("Azienda", u.getString("Azienda")));
            } else {
                // Accessi: ditta -> the sedi the user sees
                JSONObject accessi = u.getJSONObject("Accessi");
                JSONArray ditte = new JSONArray();
                for (JSONObject d : oggetti(dati.getJSONArray("Ditte")))
                    if (accessi.has(String.valueOf(d.get("N_ID_DITTA"))))
                        ditte.put(d);
                JSONArray sedi = new JSONArray();
                for (JSONObject sede : oggetti(dati.getJSONArray("Sedi"))) {
                    JSONArray visibili = accessi.optJSONArray(String.valueOf(sede.get("N_ID_DITTA")));
                    for (int i = 0; visibili != null && i < visibili.length(); i++)
                        if (String.valueOf(visibili.get(i)).equals(String.valueOf(sede.get("N_ID_SEDE"))))
                            sedi.put(new JSONObject(sede, new String[]{"N_ID_DITTA", "N_ID_SEDE", "RagSoc"}));
                }
                r = new Risposta(200, new JSONObject().put("LstDitte", ditte).put("LstSedi", sedi));
            }
            r.token = UUID.randomUUID().toString();
            token.add(r.token);
            return r;
        }
        return new Risposta(401, null);
    }

    private static Risposta leggi(String[] p, Map<String, String> q) throws Exception {
        switch (p[0]) {
            case "Configuration":
                if (!arg(p, 1).equalsIgnoreCase(CONFIGURAZIONE))
                    break;
                JSONObject impostazioni = dati.getJSONObject("Impostazioni");
                String chiave = "true".equalsIgnoreCase(q.get("Development")) ? "RemoteUrlDevelopment" : "RemoteUrl";
                return new Risposta(200, new JSONObject().put("RemoteUrl", impostazioni.getString(chiave)));
            case "DittaSede": {
                JSONArray sedi = filtra(dati.getJSONArray("Sedi"), new String[]{"N_ID_DITTA", "N_ID_SEDE"}, p, 2);
                if (arg(p, 1).equals("terminali"))
                    return new Risposta(200, sedi.length() > 0 ? sedi.getJSONObject(0).getJSONArray("Terminali") : new JSONArray());
                if (arg(p, 1).equals("funzioni-abilitate") && sedi.length() > 0)
                    return new Risposta(200, new JSONObject().put("ClasseArticoliPeso", sedi.getJSONObject(0).getString("ClasseArticoliPeso")));
                break;
            }
            case "Operatori":
            case "TestateFasi":
                return new Risposta(200, filtra(dati.getJSONArray(p[0]), new String[]{"n_ID_DITTA"}, p, 1));
            case "CtrlIniziali":
            case "CtrlQualita":
                return new Risposta(200, dati.getJSONArray(p[0]));
            case "CarProT": {
                JSONArray testate = new JSONArray();
                for (JSONObject ordine : oggetti(filtra(dati.getJSONArray("Ordini"), new String[]{"N_ID_DITTA", "N_ID_SEDE", "Terminale"}, p, 1))) {
                    JSONObject testata = new JSONObject(ordine.toString());
                    testata.remove("Terminale");
                    testata.remove("Righe");
                    testate.put(testata);
                }
                return new Risposta(200, testate);
            }
            case "CarProR": {
                JSONArray righe = new JSONArray();
                for (JSONObject ordine : oggetti(filtra(dati.getJSONArray("Ordini"), new String[]{"N_ID_DITTA", "N_ID_SEDE", "Terminale", "BARCOD"}, p, 1)))
                    for (JSONObject riga : oggetti(ordine.getJSONArray("Righe")))
                        righe.put(riga);
                return new Risposta(200, righe);
            }
            case "FasiIniziali":
                return new Risposta(200, filtra(archivio(p[0]), DOC, p, 1));
            case "FasiMacchina":
                return new Risposta(200, filtra(archivio(p[0]), new String[]{"n_ID_DITTA", "n_ID_SEDE", "c_ID_CMSA"}, p, 1));
            case "FasiOperatore":
            case "ControlloQualita":
                return new Risposta(200, filtra(archivio(p[0]), new String[]{"guidmacchina"}, p, 1));
            case "IstruzioniRighe":
                return new Risposta(200, filtra(dati.getJSONArray(p[0]), new String[]{"n_ID_DITTA", "n_ID_SEDE", "n_ID_R_DOCP"}, p, 1));
            case "AllegatiPorduzione":
                return allegati(p);
            case "TestateChiusure":
                return record(filtra(archivio(p[0]), SALDO, p, 1));
            case "ComponentiChiusure": {
                // {10 keys}/{tipo}/{lotto}?codiceComponente=X
                // (an empty lot arrives as a missing segment: arg reads it as "")
                String[] v = piu(Arrays.copyOfRange(p, 0, 13), q.getOrDefault("codiceComponente", ""));
                return record(filtra(archivio(p[0]), piu(SALDO, "tipoComponente", "c_ID_LTT", "codiceComponente"), v, 1));
            }
            case "RotoliEtichette":
                return record(filtra(archivio(p[0]), piu(SALDO, "nrRotolo"), p, 1));
        }
        return new Risposta(404, null);
    }

    // List: AllegatiPorduzione/{ditta}/{container}/{containerCommessa}; file: AllegatiPorduzione/allegato/{ditta}/{tabella}/{container}/{nomeFile}
    private static Risposta allegati(String[] p) throws Exception {
        if (arg(p, 1).equals("allegato")) {
            String contenitore = arg(p, 4);
            String nome = arg(p, 5);
            if (arg(p, 3).equals(tabella(arg(p, 2), contenitore)) && Arrays.asList(file(contenitore)).contains(nome)) {
                String tipo = URLConnection.guessContentTypeFromName(nome);
                return new Risposta(200, Files.readAllBytes(new File(new File("stubs/allegati", contenitore), nome).toPath()),
                        tipo != null ? tipo : "application/octet-stream");
            }
            return new Risposta(404, null);
        }
        JSONArray elenco = new JSONArray();
        for (String contenitore : new String[]{arg(p, 2), arg(p, 3)}) {
            String tabella = tabella(arg(p, 1), contenitore);
            if (tabella == null)
                continue;
            for (String nome : file(contenitore))
                elenco.put(new JSONObject().put("tabella", tabella).put("nomeFile", nome));
        }
        return new Risposta(200, elenco);
    }

    // "Commesse" for an order's container of that ditta, "RigheProduzione" for a line's, else null
    private static String tabella(String ditta, String contenitore) throws Exception {
        if (contenitore.isEmpty())
            return null;
        for (JSONObject ordine : oggetti(filtra(dati.getJSONArray("Ordini"), new String[]{"N_ID_DITTA"}, new String[]{"", ditta}, 1))) {
            if (contenitore.equals(ordine.getString("C_CONTAINER_ID")))
                return "Commesse";
            for (JSONObject riga : oggetti(ordine.getJSONArray("Righe")))
                if (contenitore.equals(riga.getString("C_CONTAINER_ID")))
                    return "RigheProduzione";
        }
        return null;
    }

    private static String[] file(String contenitore) {
        String[] nomi = new File("stubs/allegati", contenitore).list();
        if (nomi == null)
            return new String[0];
        Arrays.sort(nomi);
        return nomi;
    }

    private static Risposta salva(String[] p, JSONArray righe) throws Exception {
        String[] chiavi;
        switch (p[0]) {
            case "Versamento":
                return versa(righe);
            case "FasiIniziali":
                chiavi = piu(DOC, "n_ID_R_DOCP", "iD_FASE_INIZIALE", "operatore");
                break;
            case "FasiMacchina":
                chiavi = new String[]{"guidmacchina"};
                break;
            case "FasiOperatore":
                chiavi = new String[]{"guidmacchina", "guidoperatore"};
                break;
            case "ControlloQualita":
                chiavi = new String[]{"guidqualita"};
                break;
            case "TestateChiusure":
                chiavi = SALDO;
                break;
            case "ComponentiChiusure":
                chiavi = piu(SALDO, "tipoComponente", "c_ID_LTT", "codiceComponente");
                break;
            case "RotoliEtichette":
                chiavi = piu(SALDO, "nrRotolo");
                break;
            default:
                return new Risposta(404, null);
        }
        boolean fase = p[0].equals("FasiMacchina") || p[0].equals("FasiOperatore");
        JSONArray elenco = archivio(p[0]);
        JSONArray salvati = new JSONArray();
        for (JSONObject posted : oggetti(righe)) {
            JSONObject nuovo = normalizza(posted);
            JSONObject record = null;
            for (JSONObject esistente : oggetti(elenco))
                if (uguali(esistente, nuovo, chiavi))
                    record = esistente;
            if (record == null) {
                record = new JSONObject();
                elenco.put(record);
            }
            unisci(record, nuovo);
            // A phase posted without FINE is open; one posted again with FINE is closed
            if (fase) {
                if (!nuovo.has("fine"))
                    record.put("fine", JSONObject.NULL);
                if (!record.has("inizio"))
                    record.put("inizio", JSONObject.NULL);
            }
            salvati.put(record);
        }
        return new Risposta(200, salvati);
    }

    // Each posted row is an order line: its QTA_DONE rises by TER_QTA - QTA_DONE of the row (the
    // screen sends the total after this pour), the box number and the lot typed are kept, TER_SALDO on a saldo.
    private static Risposta versa(JSONArray righe) throws Exception {
        JSONArray aggiornate = new JSONArray();
        for (JSONObject versamento : oggetti(righe)) {
            for (JSONObject ordine : oggetti(dati.getJSONArray("Ordini"))) {
                for (JSONObject riga : oggetti(ordine.getJSONArray("Righe"))) {
                    if (!uguali(riga, versamento, RIGA))
                        continue;
                    double versato = versamento.optDouble("TER_QTA", 0) - versamento.optDouble("QTA_DONE", 0);
                    riga.put("QTA_DONE", Math.round((riga.optDouble("QTA_DONE", 0) + versato) * 1e6) / 1e6);
                    riga.put("TER_QTA", versamento.optDouble("TER_QTA", 0));
                    riga.put("NumCol", Math.max(riga.optInt("NumCol"), versamento.optInt("NumCol")));
                    if (!versamento.optString("C_ID_LTT").isEmpty())
                        riga.put("C_ID_LTT", versamento.getString("C_ID_LTT"));
                    if (versamento.optBoolean("TER_SALDO"))
                        riga.put("TER_SALDO", true);
                    aggiornate.put(riga);
                }
            }
        }
        return aggiornate.length() > 0 ? new Risposta(200, aggiornate) : new Risposta(404, null);
    }

    // Keys camel-cased the way the ERP's JSON writer does; the date fields (data, inizio, fine, ora) as
    // yyyy-MM-dd'T'HH:mm:ss, or null when they hold no date ("", "null"); numeric text in n_ fields as numbers.
    private static JSONObject normalizza(JSONObject posted) throws Exception {
        JSONObject n = new JSONObject();
        Iterator<String> chiavi = posted.keys();
        while (chiavi.hasNext()) {
            String k = chiavi.next();
            String c = camel(k);
            Object v = posted.get(k);
            String s = v instanceof String ? (String) v : null;
            if (s != null && Arrays.asList("data", "inizio", "fine", "ora").contains(c)) {
                if (s.matches("\\d{4}-\\d{2}-\\d{2}(T\\d{2}:\\d{2}(:\\d{2}(\\.\\d+)?)?)?"))
                    v = s.length() == 10 ? s + "T00:00:00" : s.length() == 16 ? s + ":00" : s.substring(0, 19);
                else
                    v = JSONObject.NULL;
            } else if (s != null && c.startsWith("n_") && s.matches("-?\\d{1,18}")) {
                v = Long.parseLong(s);
            }
            n.put(c, v);
        }
        return n;
    }

    private static String camel(String nome) {
        char[] c = nome.toCharArray();
        for (int i = 0; i < c.length; i++) {
            if (i == 1 && !Character.isUpperCase(c[i]))
                break;
            if (i > 0 && i + 1 < c.length && !Character.isUpperCase(c[i + 1]))
                break;
            c[i] = Character.toLowerCase(c[i]);
        }
        return new String(c);
    }

    // Elements whose chiavi[i] equals valori[da + i] (as text; a missing value is "")
    private static JSONArray filtra(JSONArray elenco, String[] chiavi, String[] valori, int da) throws Exception {
        JSONArray trovati = new JSONArray();
        for (JSONObject o : oggetti(elenco)) {
            boolean ok = true;
            for (int i = 0; i < chiavi.length && ok; i++)
                ok = String.valueOf(o.opt(chiavi[i])).equals(arg(valori, da + i));
            if (ok)
                trovati.put(o);
        }
        return trovati;
    }

    private static boolean uguali(JSONObject a, JSONObject b, String[] chiavi) {
        for (String k : chiavi)
            if (!String.valueOf(a.opt(k)).equals(String.valueOf(b.opt(k))))
                return false;
        return true;
    }

    private static Risposta record(JSONArray trovati) throws Exception {
        return trovati.length() > 0 ? new Risposta(200, trovati.getJSONObject(0)) : new Risposta(404, null);
    }

    private static JSONArray archivio(String nome) {
        return archivio.computeIfAbsent(nome, k -> new JSONArray());
    }

    private static void unisci(JSONObject a, JSONObject b) throws Exception {
        Iterator<String> chiavi = b.keys();
        while (chiavi.hasNext()) {
            String k = chiavi.next();
            a.put(k, b.get(k));
        }
    }

    private static List<JSONObject> oggetti(JSONArray a) throws Exception {
        List<JSONObject> l = new ArrayList<>();
        for (int i = 0; i < a.length(); i++)
            l.add(a.getJSONObject(i));
        return l;
    }

    private static String arg(String[] p, int i) {
        return i < p.length && p[i] != null ? p[i] : "";
    }

    private static String[] piu(String[] a, String... b) {
        String[] r = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, r, a.length, b.length);
        return r;
    }

    private static final class Risposta {
        final int stato;
        final byte[] corpo;
        final String tipo;
        String token;

        Risposta(int stato, Object json) {
            this(stato, json == null ? new byte[0] : json.toString().getBytes(StandardCharsets.UTF_8), "application/json; charset=utf-8");
        }

        Risposta(int stato, byte[] corpo, String tipo) {
            this.stato = stato;
            this.corpo = corpo;
            this.tipo = tipo;
        }
    }
}
