package com.almelia.labrada.asho;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.design.widget.NavigationView;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.time.LocalDate;
import java.util.Base64;

import javax.imageio.ImageIO;

/** What the driver's tests share: the data earlier jobs leave, the user's taps, and the phone's answers. */
abstract class PruebaConductor extends PasosPasajero {
    static final String VIGENTE = LocalDate.now().plusDays(90).toString();
    /** A request's pick-up (Bellas Artes) and destination (Ángel de la Independencia), inside zone 1. */
    static final double INI_LAT = 19.4352, INI_LAN = -99.1412, FIN_LAT = 19.4270, FIN_LAN = -99.1677;

    /** The phone remembers the login ("recordar"): the files that InicioActivity reads, each non-empty. */
    static String sesion(String usuario) throws Exception {
        String id = usuario(usuario, "clave");
        Telefono.escribir("usuario.txt", usuario);
        Telefono.escribir("contraseña.txt", "clave");
        Telefono.escribir("idusuario.txt", id);
        return id;
    }

    static void conductor(String id, String placas, String vigencia, String tomados, String reportes) throws Exception {
        Telefono.sql("INSERT INTO conductores VALUES(?, 'Nissan Tsuru 2015', 'Rojo', ?, ?, '1', ?, '0', ?, 'no')",
                id, placas, tomados, reportes, vigencia);
    }

    /** A registered driver with his photo on the phone, logged in; returns his id. */
    static String conductorListo() throws Exception {
        String id = sesion("chofer");
        conductor(id, "ABC123", VIGENTE, "5", "0");
        Telefono.escribir("foto.txt", Base64.getEncoder().encodeToString(png()));
        return id;
    }

    /** A passenger's request not yet taken, in zone 1. */
    static void pedido(String idusuario, double lat, double lan, double dlat, double dlan) throws Exception {
        Telefono.sql("INSERT INTO viajes(idusuario, iniciolat, iniciolan, destinolat, destinolan, moneda, idzona) VALUES(?, ?, ?, ?, ?, 'MXN', '1')",
                idusuario, String.valueOf(lat), String.valueOf(lan), String.valueOf(dlat), String.valueOf(dlan));
    }

    /** The app opened from its launcher: the remembered login goes straight to the menu (not PasosPasajero.menu()'s login form). */
    static MenuActivity menu() {
        inicio();
        MenuActivity m = siguiente(MenuActivity.class);
        Telefono.esperar();
        return m;
    }

    /** Drawer "Asho conductor", then one of its choices (0 "Conducir", 1 "Registrarme"). */
    static void ashoConductor(MenuActivity m, int eleccion) {
        ((NavigationView) m.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_manage, 0);
        opcion(eleccion);
    }

    /** Driver mode: menu → "Asho conductor" → "Conducir". */
    static ActivityController<ConductorActivity> conducir() {
        MenuActivity m = menu();
        ashoConductor(m, 0);
        Intent i = shadowOf(m).getNextStartedActivity();
        assertNotNull("ConductorActivity no se abrió", i);
        return Robolectric.buildActivity(ConductorActivity.class, i).setup();
    }

    /** "Comenzar": the ad is waited out and closed. */
    static void comenzar(ConductorActivity a) {
        tocar(a, R.id.conductor_tomar);
        Telefono.pasar(3);
        pulsar(ShadowDialog.getLatestDialog().findViewById(R.id.xml_publicidad_boton));
    }

    static void tocar(Activity a, int id) {
        pulsar(a.findViewById(id));
    }

    static String texto(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    static String mensaje() {
        Dialog d = ShadowDialog.getLatestDialog();
        return d.isShowing() ? String.valueOf(((TextView) d.findViewById(android.R.id.message)).getText()) : "";
    }

    /** The Google Maps app is installed: the route intent resolves. */
    static void mapsInstalado() {
        ComponentName maps = new ComponentName("com.google.android.apps.maps", "com.google.android.maps.MapsActivity");
        PackageInfo p = new PackageInfo();
        p.packageName = maps.getPackageName();
        shadowOf(Telefono.app().getPackageManager()).installPackage(p);
        shadowOf(Telefono.app().getPackageManager()).addActivityIfNotPresent(maps);
        IntentFilter f = new IntentFilter(Intent.ACTION_VIEW);
        f.addCategory(Intent.CATEGORY_DEFAULT);
        f.addDataScheme("https");
        shadowOf(Telefono.app().getPackageManager()).addIntentFilterForActivity(maps, f);
    }

    /** The phone runs a service the app asked for. */
    static <T extends Service> ServiceController<T> correr(Class<T> servicio, Intent i) {
        ServiceController<T> s = Robolectric.buildService(servicio, i).create().startCommand(0, 1);
        Telefono.esperar();
        return s;
    }

    /** The image picker answers the app's request with a small PNG from the gallery. */
    static void responderGaleria(Activity a) throws Exception {
        ShadowActivity.IntentForResult pedido = shadowOf(a).getNextStartedActivityForResult();
        Intent pick = pedido.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        if (!Intent.ACTION_PICK.equals(pick.getAction())) throw new AssertionError(pick);
        Galeria.png = new File(a.getCacheDir(), "foto.png");
        Files.write(Galeria.png.toPath(), png());
        Robolectric.setupContentProvider(Galeria.class, "asho.galeria");
        shadowOf(a).receiveResult(pedido.intent, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://asho.galeria/imagenes/1")));
        Telefono.esperar();
    }

    /** The picker answers with an image the phone can't read, and then no app handles a pick request any more. */
    static void responderImagenIlegibleYSinGaleria(Activity a) {
        ShadowActivity.IntentForResult pedido = shadowOf(a).getNextStartedActivityForResult();
        shadowOf(Telefono.app()).checkActivities(true);
        shadowOf(a).receiveResult(pedido.intent, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://asho.galeria/imagenes/9")));
        Telefono.esperar();
    }

    /** A small PNG (6x4, orange). */
    static byte[] png() throws Exception {
        BufferedImage img = new BufferedImage(6, 4, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 6; x++) for (int y = 0; y < 4; y++) img.setRGB(x, y, 0xF57C00);
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        ImageIO.write(img, "png", b);
        return b.toByteArray();
    }

    /** The gallery app's provider: one image, with its file path in the DATA column. */
    public static class Galeria extends ContentProvider {
        static File png;
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) {
            MatrixCursor c = new MatrixCursor(new String[] {MediaStore.Images.Media.DATA});
            c.addRow(new Object[] {png.getAbsolutePath()});
            return c;
        }
        @Override public String getType(Uri u) { return "image/png"; }
        @Override public Uri insert(Uri u, ContentValues v) { return null; }
        @Override public int delete(Uri u, String s, String[] a) { return 0; }
        @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }

    static final int SI = DialogInterface.BUTTON_POSITIVE, NO = DialogInterface.BUTTON_NEGATIVE;
}
