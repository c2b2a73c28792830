/*
 * Exercises the passenger's main screen and trip request against the server tables and the phone's
 * own SQLite driver table. Tests seed rows with Telefono.sql and drive MenuActivity and its
 * dialogs. They then read the map's markers by hue: yellow for the passenger, blue for available
 * drivers, red for the destination. Telefono.pasar moves the clock forward so timers and repeated
 * posts fire, and services are built from the intents the activity started. The last tests cover
 * rating the previous driver: calificacionPendiente seeds a pending rating, and calificar fills
 * and submits the rating dialog.
 */
package com.almelia.labrada.asho;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.widget.Spinner;

import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import servidor.ServidorAsho;

/** Issue 5, jobs 3 to 5: the main screen, a trip request from TrayectoFragment1, rating the last driver. */
@RunWith(RobolectricTestRunner.class)
public class TrayectoTest extends PasosPasajero {
    /**
     * Destination used by several tests. Its coordinates are also what the trip row must hold as
     * destinolat and destinolan.
     */
    static final LatLng BELLAS_ARTES = new LatLng(19.435244, -99.141236);

    /**
     * Compares each hue exactly with the float constant, so markers of any other color are left
     * out. The result keeps the order of the map's marker list.
     */
    static List<LatLng> marcas(MenuActivity m, float color) {
        List<LatLng> l = new ArrayList<>();
        for (Marker k : mapa(m).getMarkers()) if (k.getHue() == color) l.add(k.getPosition());
        return l;
    }

    /** aceptar, then the trip ad runs out and is closed. */
    static void aceptar(MenuActivity m) {
        pulsar(m.findViewById(R.id.aceptar));
        // Waits the same four seconds the main-screen test waits before the ad's close button is
        // pressed.
        Telefono.pasar(4);
        pulsar(dialogo().findViewById(R.id.xml_publicidad_boton));
    }

    @Test public void pantallaPrincipalConZonaYConductoresDisponibles() throws Exception {
        // Two available drivers in zone 1. Their row order is the order the blue markers are
        // expected in.
        Telefono.sql("INSERT INTO disponibles VALUES(?, ?, ?, ?), (?, ?, ?, ?)",
                "7", "1", "19.434", "-99.140", "8", "1", "19.430", "-99.130");
        usuario(USUARIO, CLAVE);
        entrar(inicio(), USUARIO, CLAVE, false);
        MenuActivity m = siguiente(MenuActivity.class);
        // While the ad is showing, the container holds no fragment. TrayectoFragment1 appears only
        // after the ad button is pressed.
        assertNull(m.getSupportFragmentManager().findFragmentById(R.id.cambio));
        Telefono.pasar(4);
        pulsar(dialogo().findViewById(R.id.xml_publicidad_boton));
        assertTrue(m.getSupportFragmentManager().findFragmentById(R.id.cambio) instanceof TrayectoFragment1);
        // zona.txt holds zone id, currency and fare as comma-separated text. It is written once
        // the location falls inside the seeded zone.
        assertEquals("1,MXN,50", Telefono.leer("zona.txt"));
        assertEquals(List.of(new LatLng(Telefono.LAT, Telefono.LAN)), marcas(m, BitmapDescriptorFactory.HUE_YELLOW));
        // The service is built from the intent the activity started, and startCommand runs one
        // command on it.
        Robolectric.buildService(ServicioDisponibles.class, servicio(ServicioDisponibles.class)).create().startCommand(0, 1);
        Telefono.esperar();
        // The 5-second wait lets the map redraw its blue markers from what the service fetched.
        Telefono.pasar(5);
        assertEquals(List.of(new LatLng(19.434, -99.140), new LatLng(19.430, -99.130)), marcas(m, BitmapDescriptorFactory.HUE_BLUE));
    }

    /** A row as ServicioDisponibles writes it into the phone's driver table. */
    static void disponibles(String lat, String lan) {
        // Uses the same database name and version as the app, so the row lands in the table the
        // map reads.
        SQLiteDatabase bd = new BaseDatosConductores(Telefono.app(), "BaseDatosConductores", null, 1).getWritableDatabase();
        // One row holds every driver as comma-terminated lists. For example, "19.434,19.430," with
        // "-99.140,-99.130," gives two markers.
        bd.execSQL("INSERT INTO Misconductores (lat,lan) VALUES (?,?)", new Object[]{lat, lan});
        bd.close();
    }

    @Test public void conductoresQueSeVanYPantallaEnPausa() throws Exception {
        usuario(USUARIO, CLAVE);
        entrar(inicio(), USUARIO, CLAVE, false);
        ActivityController<MenuActivity> k = Robolectric.buildActivity(MenuActivity.class, iniciada(MenuActivity.class)).setup();
        Telefono.pasar(4);
        pulsar(dialogo().findViewById(R.id.xml_publicidad_boton));
        MenuActivity m = k.get();
        disponibles("19.434,19.430,", "-99.140,-99.130,");
        Telefono.pasar(5);
        assertEquals(List.of(new LatLng(19.434, -99.140), new LatLng(19.430, -99.130)), marcas(m, BitmapDescriptorFactory.HUE_BLUE));
        // A newer row with one driver replaces the markers rather than adding to them.
        disponibles("19.430,", "-99.130,");
        Telefono.pasar(5);
        assertEquals(List.of(new LatLng(19.430, -99.130)), marcas(m, BitmapDescriptorFactory.HUE_BLUE));
        // While the screen is stopped, it does not redraw: 10 seconds later it still shows the
        // earlier driver.
        k.pause().stop();
        disponibles("19.440,", "-99.150,");
        Telefono.pasar(10);
        assertEquals(List.of(new LatLng(19.430, -99.130)), marcas(m, BitmapDescriptorFactory.HUE_BLUE));
        // Once the screen resumes, one 5-second refresh picks up the newest row.
        k.restart().start().resume();
        Telefono.pasar(5);
        assertEquals(List.of(new LatLng(19.440, -99.150)), marcas(m, BitmapDescriptorFactory.HUE_BLUE));
    }

    @Test public void fueraDeLaZona() throws Exception {
        Telefono.ubicar(20.676, -103.347); // Guadalajara, 460 km away
        MenuActivity m = menu();
        assertTrue(texto().contains("Asho app no está disponible aún para tu ciudad u origen"));
        // No zone file is written for a location outside the zone.
        assertFalse(new File(m.getFilesDir(), "zona.txt").exists());
        Robolectric.buildService(ServicioDisponibles.class, servicio(ServicioDisponibles.class)).create().startCommand(0, 1);
        Telefono.esperar();
        NotificationManager nm = (NotificationManager) m.getSystemService(Context.NOTIFICATION_SERVICE);
        // Without a zone file, the service posts notification 1238 with this text.
        assertEquals("Lo sentimos, tu zona no está disponible", shadowOf(shadowOf(nm).getNotification(1238)).getContentText());
    }

    /** Rows of the phone's Misconductores: one per answer of the drivers' query. */
    static long consultas() {
        // Counts rows instead of reading them, since each answer of the drivers' query is stored
        // as a new row.
        SQLiteDatabase bd = new BaseDatosConductores(Telefono.app(), "BaseDatosConductores", null, 1).getReadableDatabase();
        try {
            return DatabaseUtils.queryNumEntries(bd, "Misconductores");
        } finally {
            bd.close();
        }
    }

    /**
     * Two start commands must not start two polling loops: after 10 seconds exactly one new row
     * appears.
     */
    @Test public void losConductoresSeConsultanCada10sUnaSolaVezYNoTrasDetenerse() throws Exception {
        Telefono.sql("INSERT INTO disponibles VALUES('7', '1', '19.434', '-99.140')");
        // The service reads its zone from zona.txt, so the file is written directly and no login
        // is needed.
        Telefono.escribir("zona.txt", "1,MXN,50");
        ServiceController<ServicioDisponibles> s = Robolectric.buildService(ServicioDisponibles.class).create().startCommand(0, 1).startCommand(0, 2);
        Telefono.esperar();
        long antes = consultas();
        Telefono.pasar(10);
        assertEquals(antes + 1, consultas());
        s.destroy();
        Telefono.pasar(10);
        // After destroy the count falls to 0, so the table is cleared when the service stops and
        // no later answer is added.
        assertEquals(0, consultas());
    }

    @Test public void solicitarViajeAUnaDireccionEscrita() throws Exception {
        String id = usuario(USUARIO, CLAVE);
        MenuActivity m = menu();
        // The typed address is geocoded into one red marker at BELLAS_ARTES.
        escribir(m.findViewById(R.id.r_texto1), "Palacio de Bellas Artes");
        pulsar(m.findViewById(R.id.r_buscar1));
        assertEquals(List.of(BELLAS_ARTES), marcas(m, BitmapDescriptorFactory.HUE_RED));
        aceptar(m);
        assertTrue(texto().contains("Verifica tu punto de origen"));
        assertTrue(texto().contains("Plaza de la Constitución S/N"));
        boton(DialogInterface.BUTTON_POSITIVE);
        assertTrue(texto().contains("¿Deseas realizar tu viaje?"));
        // The price shown matches the zone's fare and currency, 50 and MXN. The distance is shown
        // with two decimals.
        assertTrue(texto().contains("$50 MXN"));
        assertTrue(texto().contains("0.89 Km"));
        boton(DialogInterface.BUTTON_POSITIVE);
        assertEquals("Tu solicitud ha sido enviada", toast());
        // The trip row's vigencia is today's date in yyyy-MM-dd, so the test formats the current
        // date the same way to match it.
        String hoy = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
        assertEquals("19.435244,-99.141236", Telefono.valor("SELECT destinolat || ',' || destinolan FROM viajes WHERE idusuario = ?"
                + " AND iniciolat = '19.432608' AND iniciolan = '-99.133209' AND idzona = '1' AND moneda = 'MXN' AND vigencia = ?", id, hoy));
        assertTrue(Telefono.leer("direccionFinal.txt").startsWith("Av. Juárez S/N"));
        assertEquals("cancelar", Telefono.leer("posibleCancel.txt"));
        // memoCoordenadas.txt keeps the origin and then the destination as four comma-separated
        // numbers.
        assertEquals("19.432608,-99.133209,19.435244,-99.141236", Telefono.leer("memoCoordenadas.txt"));
        servicio(ServicioViaje.class);
    }

    /** Runs the main thread's tasks one at a time, at most n (a task that starts itself again never lets idle() end). */
    static void correr(int n) {
        ShadowLooper l = shadowOf(Looper.getMainLooper());
        // Stops after n tasks or as soon as the queue is empty, whichever comes first.
        for (int i = 0; i < n && !l.isIdle(); i++) l.runOneTask();
    }

    @Test public void destinoSinDireccionConocida() throws Exception {
        MenuActivity m = menu();
        mapa(m).click(new LatLng(19.0414, -98.2063)); // Puebla: no place of the geocoder within 50 km
        aceptar(m);
        boton(DialogInterface.BUTTON_POSITIVE);
        ((AlertDialog) dialogo()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        correr(100);
        // After the failed lookup, no dialog is left open.
        assertNull(dialogo());
        assertTrue(ShadowToast.showedToast("Algo salió mal vuelve a intentarlo"));
        assertNull(Telefono.valor("SELECT idviaje FROM viajes")); // the request sent before the lookup is withdrawn
    }

    @Test public void origenCorregidoAMano() throws Exception {
        String id = usuario(USUARIO, CLAVE);
        MenuActivity m = menu();
        // A map click sets the destination without any typed address.
        mapa(m).click(BELLAS_ARTES);
        aceptar(m);
        // Refusing the proposed origin opens a search dialog where another origin can be typed.
        boton(DialogInterface.BUTTON_NEGATIVE);
        escribir(dialogo().findViewById(R.id.r_texto), "Ángel de la Independencia");
        pulsar(dialogo().findViewById(R.id.r_buscar));
        assertTrue(texto().contains("Paseo de la Reforma, Juárez"));
        boton(DialogInterface.BUTTON_POSITIVE);
        boton(DialogInterface.BUTTON_POSITIVE);
        // The trip row stores the searched origin, not the phone's GPS position.
        assertEquals("19.426985,-99.167671", Telefono.valor("SELECT iniciolat || ',' || iniciolan FROM viajes WHERE idusuario = ?", id));
    }

    @Test public void destinoQueFaltaONoSeEncuentra() throws Exception {
        MenuActivity m = menu();
        // With no destination chosen, the request is refused.
        pulsar(m.findViewById(R.id.aceptar));
        assertEquals("Debes proporcionar tu destino", toast());
        // A search with an empty text field is refused before any lookup.
        pulsar(m.findViewById(R.id.r_buscar1));
        assertEquals("Añade una dirección", toast());
        escribir(m.findViewById(R.id.r_texto1), "Calle Inexistente 123");
        pulsar(m.findViewById(R.id.r_buscar1));
        assertEquals("La dirección no es válida", toast());
        // An address that does not resolve leaves no red marker, so aceptar is refused again.
        assertEquals(List.of(), marcas(m, BitmapDescriptorFactory.HUE_RED));
        pulsar(m.findViewById(R.id.aceptar));
        assertEquals("Debes proporcionar tu destino", toast());
    }

    @Test public void solicitudPendienteOCancelada() throws Exception {
        String id = usuario(USUARIO, CLAVE);
        // A row in viajes for this user is a pending request, which blocks a new one.
        Telefono.sql("INSERT INTO viajes(idusuario, idzona) VALUES(?, ?)", id, "1");
        MenuActivity m = menu();
        mapa(m).click(BELLAS_ARTES);
        aceptar(m);
        assertTrue(texto().contains("Actualmente tienes un viaje pendiente, para hacer otro debes cancelarlo"));
        dialogo().dismiss();
        Telefono.sql("DELETE FROM viajes WHERE idusuario = ?", id);
        // A row in viajescancelados also blocks a new request, and no trip row is created.
        Telefono.sql("INSERT INTO viajescancelados VALUES(?)", id);
        aceptar(m);
        assertTrue(texto().contains("En este momento tienes un viaje cancelado"));
        assertNull(Telefono.valor("SELECT idviaje FROM viajes"));
    }

    /** A rating pending on the server for driver 7 (2 reports, 3 successful trips), as ServicioViaje leaves it. */
    static String calificacionPendiente() throws Exception {
        String id = usuario(USUARIO, CLAVE);
        // otro is read back as "0" once a rating is sent, as both rating tests check.
        Telefono.sql("UPDATE usuarios SET otro = '1' WHERE idusuario = ?", id);
        // Driver 7 starts with 3 successful trips and 2 reports, the base for the counts checked
        // after rating.
        Telefono.sql("INSERT INTO conductores(idusuario, reportes, exitosos) VALUES(?, ?, ?)", "7", "2", "3");
        Telefono.sql("INSERT INTO viajescurso(idusuario, idconductor) VALUES(?, ?)", id, "7");
        Telefono.escribir("idconductorPendiente.txt", "7");
        return id;
    }

    static void calificar(int recorrido, int datos, int calificacion) {
        Dialog d = dialogo();
        ((Spinner) d.findViewById(R.id.tray)).setSelection(recorrido);
        ((Spinner) d.findViewById(R.id.cond)).setSelection(datos);
        ((Spinner) d.findViewById(R.id.cal)).setSelection(calificacion);
        pulsar(d.findViewById(R.id.cal_boton));
    }

    @Test public void calificarAlUltimoConductor() throws Exception {
        String id = calificacionPendiente();
        menu();
        assertTrue(ShadowToast.showedToast("Tienes una calificación pendiente"));
        // Opening the menu with a pending rating clears the viajescurso row.
        assertNull(Telefono.valor("SELECT idconductor FROM viajescurso"));
        calificar(1, 1, 1);
        assertEquals("Gracias por calificar tu servicio", toast());
        // This rating adds one successful trip: 3 becomes 4 while reports stay at 2.
        assertEquals("4,2", Telefono.valor("SELECT exitosos || ',' || reportes FROM conductores WHERE idusuario = '7'"));
        assertEquals("0", Telefono.valor("SELECT otro FROM usuarios WHERE idusuario = ?", id));
        assertTrue(detenido(ServicioViaje.class));
        assertNull(dialogo());
    }

    @Test public void calificacionIncompletaFallidaYNegativa() throws Exception {
        calificacionPendiente();
        menu();
        // Position 0 on the trip spinner counts as no answer and is refused.
        calificar(0, 1, 1);
        assertEquals("Debes calificar el viaje", toast());
        ServidorAsho.detener();
        // With the server stopped, the rating fails with the no-network message.
        calificar(2, 1, 4);
        assertEquals("Asho app no tiene acceso a internet", toast());
        ServidorAsho.iniciar();
        // Seeds the rows again on the restarted server and takes the passenger id used for the
        // otro check.
        String id = calificacionPendiente();
        calificar(2, 1, 4);
        assertEquals("Gracias por calificar tu servicio", toast());
        // The choices 2, 1 and 4 count as a report: reports go from 2 to 3 while successful trips
        // stay at 3.
        assertEquals("3,3", Telefono.valor("SELECT exitosos || ',' || reportes FROM conductores WHERE idusuario = '7'"));
        assertEquals("0", Telefono.valor("SELECT otro FROM usuarios WHERE idusuario = ?", id));
    }
}
