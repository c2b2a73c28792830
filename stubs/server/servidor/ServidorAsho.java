/*
 * Stand-in for Asho's PHP backend (the "asho/..." paths of shared/api.md) and for Google's geocoding
 * web API (maps/api/geocode/json), for this machine only: one HTTP server on 127.0.0.1:8765.
 * It keeps what it is sent in an in-memory H2 database (jdbc:h2:mem:asho;DB_CLOSE_DELAY=-1, so tests in
 * the same JVM may open it with DriverManager) and answers from it; the geocoder answers from the places
 * listed in stubs/server/lugares.csv. iniciar() starts it on fresh seed data, detener() stops it and
 * drops the data; main() runs it for a person until killed.
 */
package servidor;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import javax.imageio.ImageIO;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Serves the app's asho/ paths and the path maps/api/geocode/json over plain HTTP on 127.0.0.1.
 * The asho/ paths are answered from an in-memory H2 database through the fixed RUTAS table of SQL
 * statements. Geocoding is answered from the places read out of lugares.csv at each iniciar().
 * Google's geocoder instead searches its own data over HTTPS and refuses requests without an API
 * key.
 */
public final class ServidorAsho {
    public static final int PUERTO = 8765;
    public static final String URL_BD = "jdbc:h2:mem:asho;DB_CLOSE_DELAY=-1";
    /** The running server's stop action, kept where every class loader of the JVM (Robolectric sandboxes) sees it. */
    private static final String PARADA = "servidor.asho.parada";

    private static final String[] ESQUEMA = {
        "CREATE TABLE usuarios(idusuario INT AUTO_INCREMENT PRIMARY KEY, usuario VARCHAR NOT NULL UNIQUE,"
            + " contrasena VARCHAR, nombre VARCHAR, apellido VARCHAR, numero VARCHAR, otro VARCHAR)",
        "CREATE TABLE conductores(idusuario VARCHAR PRIMARY KEY, auto VARCHAR, color VARCHAR, placas VARCHAR, tomados VARCHAR,"
            + " exitosos VARCHAR, reportes VARCHAR, estatus VARCHAR, vigencia VARCHAR, foto CLOB)",
        "CREATE TABLE viajes(idviaje INT AUTO_INCREMENT PRIMARY KEY, idusuario VARCHAR, iniciolat VARCHAR, iniciolan VARCHAR,"
            + " destinolat VARCHAR, destinolan VARCHAR, moneda VARCHAR, idzona VARCHAR, vigencia VARCHAR)",
        "CREATE TABLE viajescurso(idusuario VARCHAR, idconductor VARCHAR, lat VARCHAR, lan VARCHAR, tarifa VARCHAR, moneda VARCHAR)",
        "CREATE TABLE viajescancelados(idusuario VARCHAR)",
        "CREATE TABLE disponibles(idconductor VARCHAR, idzona VARCHAR, lat VARCHAR, lan VARCHAR)",
        "CREATE TABLE zonas(idzona VARCHAR PRIMARY KEY, lat VARCHAR, lan VARCHAR, tarifa VARCHAR, moneda VARCHAR)",
        "CREATE TABLE publicidad(nombre VARCHAR PRIMARY KEY, rutaimagen VARCHAR, segundos VARCHAR)",
        "CREATE TABLE soporte(idsoporte VARCHAR PRIMARY KEY, numero VARCHAR)",
        "CREATE TABLE buzon(idusuario VARCHAR, mensaje VARCHAR, respuesta VARCHAR)",
        "CREATE TABLE reportes(idusuario VARCHAR, idconductor VARCHAR, reporte VARCHAR)",
        // Seed data: what the app needs and none of its jobs creates (the zone is Mexico City's Zócalo).
        "INSERT INTO zonas VALUES('1', '19.432608', '-99.133209', '50', 'MXN')",
        "INSERT INTO soporte VALUES('1', '5551234567')",
        "INSERT INTO publicidad VALUES('asho_app_menu', 'asho.png', '3'), ('asho_app_trayecto', 'asho.png', '3'),"
            + " ('asho_app_conductor', 'asho.png', '3')",
    };

    /** path after "/asho/" -> answer key ("x[]" = array, "" = estado only, null = POST) and SQL with :named values. */
    private static final String[][] RUTAS = {
        {"usuarios/usuarios_obtener_uno_inicio.php", "usuarios", "SELECT usuario, contrasena, idusuario FROM usuarios WHERE usuario = :usuario"},
        {"usuarios/usuarios_obtener_uno_datos.php", "usuarios", "SELECT nombre, apellido, contrasena, numero FROM usuarios WHERE idusuario = :idusuario"},
        {"usuarios/usuarios_obtener_celular.php", "usuarios", "SELECT numero FROM usuarios WHERE idusuario = :idusuario"},
        {"usuarios/usuarios_obtener_uno_pendientes.php", "usuarios", "SELECT otro FROM usuarios WHERE idusuario = :idusuario"},
        {"conductores/conductores_obtener_uno_placas.php", "conductor", "SELECT idusuario, placas FROM conductores WHERE placas = :placas"},
        {"conductores/conductores_obtener_uno_trayecto.php", "conductor", "SELECT reportes, exitosos FROM conductores WHERE idusuario = :idusuario"},
        {"conductores/conductores_obtener_uno_viaje.php", "conductor", "SELECT auto, color, placas, tomados, exitosos, foto, idusuario, reportes FROM conductores WHERE idusuario = :idusuario"},
        {"conductores/conductores_obtener_uno_vigencia.php", "conductor", "SELECT vigencia FROM conductores WHERE idusuario = :idusuario"},
        {"conductores/conductores_obtener_uno_tomados.php", "conductor", "SELECT tomados FROM conductores WHERE idusuario = :idusuario"},
        {"conductores/conductores_obtener_uno_reportes.php", "conductor", "SELECT reportes FROM conductores WHERE idusuario = :idusuario"},
        {"disponibles/obtener_disponibles_idconductor.php", "", "SELECT idconductor FROM disponibles WHERE idconductor = :idconductor"},
        {"disponibles/obtener_disponibles_zona.php", "zonas[]", "SELECT lat, lan FROM disponibles WHERE idzona = :idzona"},
        {"publicidad/obtener_publicidad_por_nombre.php", "publicidad", "SELECT rutaimagen, segundos FROM publicidad WHERE nombre = :nombre"},
        {"soporte/obtener_buzon_por_id.php", "soporte", "SELECT numero FROM soporte WHERE idsoporte = :idsoporte"},
        {"buzon/obtener_buzon_por_idusuario.php", "buzon", "SELECT mensaje, respuesta FROM buzon WHERE idusuario = :idusuario"},
        {"viajes/obtener_pedido_por_idusuario.php", "", "SELECT idviaje FROM viajes WHERE idusuario = :idusuario"},
        {"viajes/obtener_viaje_idviaje.php", "viaje", "SELECT idusuario, iniciolat, iniciolan, destinolat, destinolan, idzona, moneda FROM viajes WHERE idviaje = :idviaje"},
        {"viajes/obtener_viajes_idzona.php", "viajes[]", "SELECT idviaje, iniciolat, iniciolan FROM viajes WHERE idzona = :idzona ORDER BY idviaje"},
        {"viajescancelados/obtener_viaje_por_id.php", "", "SELECT idusuario FROM viajescancelados WHERE idusuario = :idusuario"},
        {"viajescurso/obtener_viajecurso_por_id_usuario.php", "viaje", "SELECT lat, lan, tarifa, moneda, idconductor FROM viajescurso WHERE idusuario = :idusuario"},
        {"viajescurso/obtener_viajecurso_por_id_conductor.php", "", "SELECT idusuario FROM viajescurso WHERE idconductor = :idconductor"},
        {"zonas/zonas_obtener.php", "zonas[]", "SELECT idzona, lat, lan, tarifa, moneda FROM zonas ORDER BY idzona"},

        {"usuarios/usuarios_insertar.php", null, "INSERT INTO usuarios(usuario, contrasena, nombre, apellido, numero, otro) VALUES(:usuario, :contrasena, :nombre, :apellido, :numero, '0')"},
        {"usuarios/usuarios_actualizar_datos_usuarios.php", null, "UPDATE usuarios SET nombre = :nombre, apellido = :apellido, contrasena = :contrasena, numero = :numero WHERE idusuario = :idusuario"},
        {"usuarios/usuarios_actualizar_pendiente.php", null, "UPDATE usuarios SET otro = :otro WHERE idusuario = :idusuario"},
        {"conductores/conductores_insertar.php", null, "INSERT INTO conductores VALUES(:idusuario, :auto, :color, :placas, :tomados, :exitosos, :reportes, :estatus, :vigencia, :foto)"},
        {"conductores/conductores_actualizar_informacion.php", null, "UPDATE conductores SET auto = :auto, color = :color, placas = :placas WHERE idusuario = :idusuario"},
        {"conductores/conductores_actualizar_foto.php", null, "UPDATE conductores SET foto = :foto WHERE idusuario = :idusuario"},
        {"conductores/conductores_actualizar_tomados.php", null, "UPDATE conductores SET tomados = :tomados WHERE idusuario = :idusuario"},
        {"conductores/conductores_actualizar_reporte.php", null, "UPDATE conductores SET reportes = :reportes WHERE idusuario = :idusuario"},
        {"conductores/conductores_actualizar_viajes_desde_usuario.php", null, "UPDATE conductores SET exitosos = :exitosos WHERE idusuario = :idusuario"},
        {"disponibles/insertar_disponible.php", null, "INSERT INTO disponibles VALUES(:idconductor, :idzona, :lat, :lan)"},
        {"disponibles/actualizar_disponible.php", null, "UPDATE disponibles SET lat = :lat, lan = :lan WHERE idconductor = :idconductor"},
        {"disponibles/borrar_disponible.php", null, "DELETE FROM disponibles WHERE idconductor = :idconductor"},
        {"viajes/insertar_viaje.php", null, "INSERT INTO viajes(idusuario, iniciolat, iniciolan, destinolat, destinolan, moneda, idzona, vigencia) VALUES(:idusuario, :iniciolat, :iniciolan, :destinolat, :destinolan, :moneda, :idzona, :vigencia)"},
        {"viajes/borrar_viaje.php", null, "DELETE FROM viajes WHERE idusuario = :idusuario"},
        {"viajes/borrar_viaje_idzona.php", null, "DELETE FROM viajes WHERE idviaje = :idviaje"},
        {"viajescurso/insertar_viaje.php", null, "INSERT INTO viajescurso VALUES(:idusuario, :idconductor, :lat, :lan, :tarifa, :moneda)"},
        {"viajescurso/actualizar_viaje_prueba.php", null, "UPDATE viajescurso SET lat = :lat, lan = :lan WHERE idusuario = :idusuario"},
        {"viajescurso/borrar_viaje_desde_usuario.php", null, "DELETE FROM viajescurso WHERE idusuario = :idusuario"},
        {"viajescurso/borrar_viaje_desde_conductor.php", null, "DELETE FROM viajescurso WHERE idconductor = :idconductor"},
        {"viajescancelados/insertar_viaje.php", null, "INSERT INTO viajescancelados VALUES(:idusuario)"},
        {"viajescancelados/borrar_viaje.php", null, "DELETE FROM viajescancelados WHERE idusuario = :idusuario"},
        {"buzon/insertar_buzon.php", null, "INSERT INTO buzon VALUES(:idusuario, :mensaje, :respuesta)"},
        {"buzon/borrar_buzon.php", null, "DELETE FROM buzon WHERE idusuario = :idusuario"},
        {"reportes/reportes_insertar.php", null, "INSERT INTO reportes VALUES(:idusuario, :idconductor, :reporte)"},
    };
    private static final Pattern VALOR = Pattern.compile(":(\\w+)");

    private static final Object BD = new Object();
    private static HttpServer servidor;
    private static ServerSocket relevo;
    private static Connection bd;
    private static byte[] png;
    private static final List<String[]> lugares = new ArrayList<>();

    private ServidorAsho() {
    }

    public static void main(String[] args) {
        iniciar();
        System.out.println("Asho stand-in server on http://localhost:" + PUERTO + "/ (stop with Ctrl+C)");
    }

    /** Starts the server on a fresh database with the seed data, stopping a running one first. */
    public static synchronized void iniciar() {
        detener();
        try {
            org.h2.Driver.load();
            bd = DriverManager.getConnection(URL_BD);
            Runnable parada = ServidorAsho::parar;
            System.getProperties().put(PARADA, parada);
            try (Statement s = bd.createStatement()) {
                s.execute("DROP ALL OBJECTS");
                for (String sql : ESQUEMA) {
                    s.execute(sql);
                }
            }
            lugares.clear();
            for (String linea : Files.readAllLines(Paths.get("stubs/server/lugares.csv"), StandardCharsets.UTF_8)) {
                if (!linea.trim().isEmpty() && !linea.startsWith("#")) {
                    lugares.add(linea.split(";"));
                }
            }
            png = imagen();
            servidor = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
            servidor.createContext("/", ServidorAsho::atender);
            servidor.start();
            relevo = new ServerSocket(PUERTO, 50, InetAddress.getByName("127.0.0.1"));
            ServerSocket r = relevo;
            int interno = servidor.getAddress().getPort();
            new Thread(() -> relevar(r, interno), "asho-relevo").start();
        } catch (IOException | SQLException e) {
            detener();
            throw new IllegalStateException("Asho stand-in server could not start", e);
        }
    }

    /** Stops the server (whichever class loader started it) and drops its data. */
    public static synchronized void detener() {
        Object parada = System.getProperties().remove(PARADA);
        if (parada instanceof Runnable) {
            ((Runnable) parada).run();
        }
    }

    private static synchronized void parar() {
        if (relevo != null) {
            try {
                relevo.close();
            } catch (IOException ignorada) {
                // already closed
            }
            relevo = null;
        }
        if (servidor != null) {
            servidor.stop(0);
            servidor = null;
        }
        if (bd != null) {
            try (Statement s = bd.createStatement()) {
                s.execute("SHUTDOWN");
            } catch (SQLException ignorada) {
                // already closed
            }
            bd = null;
        }
    }

    /**
     * The JDK server answers 400 to a request line holding a raw byte 0x80-0x9F (UTF-8 "Á", "É", "Ñ"..., which
     * the app sends raw): on PUERTO this relay %-encodes the request line's non-ASCII bytes and passes the rest on.
     */
    private static void relevar(ServerSocket relevo, int interno) {
        try {
            while (true) {
                Socket cliente = relevo.accept();
                Thread t = new Thread(() -> {
                    try (Socket c = cliente; Socket s = new Socket(InetAddress.getByName("127.0.0.1"), interno)) {
                        InputStream in = c.getInputStream();
                        OutputStream out = s.getOutputStream();
                        for (int b = 0; b != '\n' && (b = in.read()) != -1; ) {
                            out.write(b < 0x80 ? new byte[] {(byte) b} : String.format("%%%02X", b).getBytes(StandardCharsets.US_ASCII));
                        }
                        Thread cuerpo = new Thread(() -> {
                            try {
                                in.transferTo(out);
                            } catch (IOException cerrado) {
                                // the exchange is over
                            }
                        });
                        cuerpo.setDaemon(true);
                        cuerpo.start();
                        s.getInputStream().transferTo(c.getOutputStream());
                    } catch (IOException cortado) {
                        // the client went away
                    }
                });
                t.setDaemon(true);
                t.start();
            }
        } catch (IOException cerrado) {
            // detener() closed the relay
        }
    }

    private static void atender(HttpExchange h) throws IOException {
        try {
            String ruta = h.getRequestURI().getRawPath();
            Map<String, String> valores = consulta(h.getRequestURI().getRawQuery());
            if (ruta.equals("/maps/api/geocode/json")) {
                enviar(h, 200, "application/json; charset=utf-8", ascii(geocodificar(valores).toString()));
                return;
            }
            if (ruta.startsWith("/asho/")) {
                String paso = ruta.substring("/asho/".length());
                for (String[] r : RUTAS) {
                    if (r[0].equals(paso)) {
                        if (r[1] == null) {
                            String cuerpo = new String(leer(h.getRequestBody()), StandardCharsets.UTF_8);
                            valores = new HashMap<>();
                            try {
                                JSONObject json = new JSONObject(cuerpo);
                                for (java.util.Iterator<String> k = json.keys(); k.hasNext(); ) {
                                    String clave = k.next();
                                    valores.put(clave, json.isNull(clave) ? null : String.valueOf(json.get(clave)));
                                }
                            } catch (JSONException e) {
                                enviar(h, 200, "application/json; charset=utf-8", "{\"estado\":\"2\"}");
                                return;
                            }
                        }
                        enviar(h, 200, "application/json; charset=utf-8", ascii(responder(r, valores).toString()));
                        return;
                    }
                }
                if (paso.startsWith("publicidad/") && !paso.endsWith(".php") && anuncioExiste(paso.substring("publicidad/".length()))) {
                    enviar(h, 200, "image/png", png);
                    return;
                }
            }
            enviar(h, 404, "application/json; charset=utf-8", "{\"estado\":\"2\",\"error\":\"no such path\"}");
        } catch (RuntimeException | JSONException e) {
            enviar(h, 500, "text/plain; charset=utf-8", String.valueOf(e));
        }
    }

    /** Runs the path's statement with the named values; estado "2" when nothing matched or it failed. */
    private static JSONObject responder(String[] ruta, Map<String, String> valores) throws JSONException {
        JSONObject respuesta = new JSONObject();
        List<String> nombres = new ArrayList<>();
        Matcher m = VALOR.matcher(ruta[2]);
        while (m.find()) {
            nombres.add(m.group(1));
        }
        try {
            synchronized (BD) {
                try (PreparedStatement ps = bd.prepareStatement(m.replaceAll("?"))) {
                    for (int i = 0; i < nombres.size(); i++) {
                        ps.setString(i + 1, valores.get(nombres.get(i)));
                    }
                    if (ruta[1] == null) {
                        ps.executeUpdate();
                        return respuesta.put("estado", "1");
                    }
                    JSONArray filas = new JSONArray();
                    try (ResultSet rs = ps.executeQuery()) {
                        ResultSetMetaData md = rs.getMetaData();
                        while (rs.next()) {
                            JSONObject fila = new JSONObject();
                            for (int c = 1; c <= md.getColumnCount(); c++) {
                                String v = rs.getString(c);
                                fila.put(md.getColumnLabel(c).toLowerCase(Locale.ROOT), v == null ? JSONObject.NULL : v);
                            }
                            filas.put(fila);
                        }
                    }
                    if (filas.length() == 0) {
                        return respuesta.put("estado", "2");
                    }
                    respuesta.put("estado", "1");
                    if (ruta[1].endsWith("[]")) {
                        respuesta.put(ruta[1].substring(0, ruta[1].length() - 2), filas);
                    } else if (!ruta[1].isEmpty()) {
                        respuesta.put(ruta[1], filas.getJSONObject(0));
                    }
                    return respuesta;
                }
            }
        } catch (SQLException e) {
            return new JSONObject().put("estado", "2");
        }
    }

    private static boolean anuncioExiste(String rutaimagen) throws JSONException {
        return !rutaimagen.equals("no") && responder(new String[] {"", "",
            "SELECT nombre FROM publicidad WHERE rutaimagen = :rutaimagen"}, Collections.singletonMap("rutaimagen", rutaimagen)).optString("estado").equals("1");
    }

    /** Geocoding: every address word found in a place's name or address, or the place nearest to latlng (50 km at most). */
    private static JSONObject geocodificar(Map<String, String> valores) throws JSONException {
        JSONArray resultados = new JSONArray();
        String direccion = valores.get("address");
        String latlng = valores.get("latlng");
        try {
            if (direccion != null) {
                List<String> palabras = new ArrayList<>();
                for (String p : normal(direccion).split("[\\s,+]+")) {
                    if (!p.isEmpty()) {
                        palabras.add(p);
                    }
                }
                for (String[] l : lugares) {
                    String texto = normal(l[0] + " " + l[1]);
                    boolean todas = !palabras.isEmpty();
                    for (String p : palabras) {
                        todas &= texto.contains(p);
                    }
                    if (todas) {
                        resultados.put(resultado(l));
                    }
                }
            } else if (latlng != null) {
                String[] punto = latlng.split(",");
                double lat = Double.parseDouble(punto[0].trim());
                double lng = Double.parseDouble(punto[1].trim());
                String[] cercano = null;
                // Reverse geocoding here gives at most one result: the nearest listed place no
                // farther than 50 000 m. Because the test is d <= minimo, a tie goes to the later
                // line of the list. For a point, Google usually returns several results at
                // different levels, such as street, area and city.
                double minimo = 50_000;
                for (String[] l : lugares) {
                    double d = metros(lat, lng, Double.parseDouble(l[2]), Double.parseDouble(l[3]));
                    if (d <= minimo) {
                        minimo = d;
                        cercano = l;
                    }
                }
                if (cercano != null) {
                    resultados.put(resultado(cercano));
                }
            }
            // A request with neither address nor latlng ends here with ZERO_RESULTS, whereas
            // Google answers INVALID_REQUEST. An address made only of spaces, commas or plus signs
            // also gets ZERO_RESULTS here, since an empty word list matches no place.
            return new JSONObject().put("status", resultados.length() > 0 ? "OK" : "ZERO_RESULTS").put("results", resultados);
        } catch (RuntimeException e) {
            // Besides a latlng that lacks a comma or does not parse, a line of lugares.csv with
            // too few fields or a bad number also lands here. Such a line gives INVALID_REQUEST
            // for every address or latlng query that reaches it.
            return new JSONObject().put("status", "INVALID_REQUEST").put("results", new JSONArray());
        }
    }

    private static JSONObject resultado(String[] lugar) throws JSONException {
        JSONObject ubicacion = new JSONObject().put("lat", Double.parseDouble(lugar[2])).put("lng", Double.parseDouble(lugar[3]));
        // A result carries only formatted_address and geometry.location, which is taken from the
        // place's third and fourth fields. Google's results also carry address_components,
        // place_id, types and geometry.location_type.
        return new JSONObject().put("formatted_address", lugar[1]).put("geometry", new JSONObject().put("location", ubicacion));
    }

    private static double metros(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLng = Math.toRadians(lng2 - lng1);
        double a = Math.pow(Math.sin(dLat / 2), 2)
            + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLng / 2), 2);
        return 2 * 6_371_000 * Math.asin(Math.sqrt(a));
    }

    private static String normal(String s) {
        return Normalizer.normalize(s, Normalizer.Form.NFD).replaceAll("\\p{M}", "").toLowerCase(Locale.ROOT);
    }

    /**
     * The query string's values, URL-decoded (a value that is not valid %-encoding is taken as is). The JDK server
     * reads the request line byte by byte as Latin-1: raw UTF-8 bytes (the app sends values raw) become %XX first.
     */
    private static Map<String, String> consulta(String crudo) {
        Map<String, String> valores = new HashMap<>();
        if (crudo != null) {
            StringBuilder b = new StringBuilder();
            for (char c : crudo.toCharArray()) {
                b.append(c >= 0x80 && c <= 0xFF ? String.format("%%%02X", (int) c) : String.valueOf(c));
            }
            for (String par : b.toString().split("&")) {
                int i = par.indexOf('=');
                valores.putIfAbsent(decodificar(i < 0 ? par : par.substring(0, i)), i < 0 ? "" : decodificar(par.substring(i + 1)));
            }
        }
        return valores;
    }

    private static String decodificar(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (IllegalArgumentException | UnsupportedEncodingException e) {
            return s;
        }
    }

    /** Escapes non-ASCII characters as \\uXXXX (as PHP's json_encode does), so any reader charset gets them right. */
    private static String ascii(String json) {
        StringBuilder b = new StringBuilder(json.length());
        for (char c : json.toCharArray()) {
            b.append(c < 0x80 ? String.valueOf(c) : String.format("\\u%04x", (int) c));
        }
        return b.toString();
    }

    private static void enviar(HttpExchange h, int codigo, String tipo, String cuerpo) throws IOException {
        enviar(h, codigo, tipo, cuerpo.getBytes(StandardCharsets.UTF_8));
    }

    private static void enviar(HttpExchange h, int codigo, String tipo, byte[] cuerpo) throws IOException {
        h.getResponseHeaders().set("Content-Type", tipo);
        h.getResponseHeaders().set("Connection", "close");
        h.sendResponseHeaders(codigo, cuerpo.length);
        h.getResponseBody().write(cuerpo);
        h.close();
    }

    private static byte[] leer(InputStream in) throws IOException {
        ByteArrayOutputStream salida = new ByteArrayOutputStream();
        byte[] b = new byte[8192];
        for (int n; (n = in.read(b)) > 0; ) {
            salida.write(b, 0, n);
        }
        return salida.toByteArray();
    }

    /** The ad placeholder: an orange banner with a white disc. */
    private static byte[] imagen() throws IOException {
        BufferedImage img = new BufferedImage(320, 120, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 320; x++) {
            for (int y = 0; y < 120; y++) {
                boolean disco = (x - 160) * (x - 160) + (y - 60) * (y - 60) < 40 * 40;
                img.setRGB(x, y, disco ? 0xFFFFFF : 0xF57C00);
            }
        }
        ByteArrayOutputStream salida = new ByteArrayOutputStream();
        ImageIO.write(img, "png", salida);
        return salida.toByteArray();
    }
}
