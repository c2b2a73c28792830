/*
 * Robolectric tests for the passenger's side of a trip: the services that wait for a driver to
 * take the request, the map screen that follows the driver, the fare view, finishing and rating,
 * cancelling and reporting, arrival at the destination, and deleting a request later. Each test
 * seeds rows and phone files through datos, starts a service or TravelActivity1, lets background
 * work run with esperar or pasar, and then checks notifications, toasts, started or stopped
 * service intents, map markers and database rows. The pasajero field, set in datos, is the state
 * the helpers and queries share.
 */
package com.almelia.labrada.asho;

import static com.almelia.labrada.asho.Telefono.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.location.LocationManager;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import servidor.ServidorAsho;

/** The passenger's trip in progress (issue 6): pickup at the Zócalo, destination at the Ángel. */
@RunWith(RobolectricTestRunner.class)
public class ViajeEnCursoTest {
    /**
     * Destination coordinates; the pickup is LAT and LAN from the static Telefono import, and the
     * two are joined into memoCoordenadas.txt.
     */
    static final double FIN_LAT = 19.426997, FIN_LAN = -99.167669;
    /**
     * The passenger's idusuario as text, filled in by datos and read by curso and by the queries.
     * It stays null in any test that uses it before datos runs.
     */
    String pasajero;

    /**
     * preparar is called before every test, so each one starts from the state it sets up.
     */
    @Before public void antes() { preparar(); }
    /**
     * Several tests stop and restart ServidorAsho themselves, and this stops it after every test
     * whatever state they left it in.
     */
    @After public void despues() { ServidorAsho.detener(); }

    /** The passenger (otro "0"), a driver with 7 trips done and 2 reports, and the files the request left. */
    void datos() throws Exception {
        // Both users start with otro '0'; the rating tests treat '1' in that column as a pending
        // rating.
        sql("INSERT INTO usuarios(usuario, contrasena, nombre, apellido, numero, otro) VALUES('ana', 'a1', 'Ana', 'Ruiz', '5550001', '0')");
        sql("INSERT INTO usuarios(usuario, contrasena, nombre, apellido, numero, otro) VALUES('beto', 'b1', 'Beto', 'Sol', '5550002', '0')");
        // The id is assigned by the database, so it is read back rather than assumed.
        pasajero = valor("SELECT idusuario FROM usuarios WHERE usuario = 'ana'");
        // Driver '9'. The rating tests show that '7' is the exitosos count and '2' the reportes
        // count, for example 7 becomes 8 after a good rating.
        sql("INSERT INTO conductores VALUES('9', 'Tsuru', 'rojo', 'ABC123', '10', '7', '2', '1', '2030-01-01', 'no')");
        escribir("idusuario.txt", pasajero);
        // Written as "lat,lan,finlat,finlan" in one comma-joined line.
        escribir("memoCoordenadas.txt", LAT + "," + LAN + "," + FIN_LAT + "," + FIN_LAN);
    }

    /** The row a driver's phone posts when he takes the request. */
    void curso(String lat, String lan) throws Exception {
        // Binds the passenger, driver '9', the driver's lat and lan, the fare '123.456' and 'MXN'.
        // The fare test reads this back as "Tarifa final 123.456 MXN".
        sql("INSERT INTO viajescurso VALUES(?, '9', ?, ?, '123.456', 'MXN')", pasajero, lat, lan);
    }

    /**
     * Returns null when no notification with that id was posted, which the assertNull checks
     * depend on.
     */
    static Notification aviso(int id) {
        return shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(id);
    }

    static String texto(Notification n) {
        // Fails with a NullPointerException if the notification has no EXTRA_TEXT.
        return n.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    static String destino(Notification n) {
        // The class of the screen the notification's content intent opens when tapped.
        return shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName();
    }

    static List<String> iniciados() {
        List<String> l = new ArrayList<>();
        // Each call to getNextStartedService removes the intent it returns, so this empties the
        // queue, and a second call only sees services started after the first.
        for (Intent i; (i = shadowOf(app()).getNextStartedService()) != null; ) l.add(i.getComponent().getClassName());
        return l;
    }

    static List<String> detenidos() {
        List<String> l = new ArrayList<>();
        // Drains the stopped-service queue the same way, so each test can read it only once per
        // step.
        for (Intent i; (i = shadowOf(app()).getNextStoppedService()) != null; ) l.add(i.getComponent().getClassName());
        return l;
    }

    static TravelActivity1 abrir() {
        // setup() takes the activity through create, start and resume before esperar lets its
        // background loading finish.
        TravelActivity1 a = Robolectric.buildActivity(TravelActivity1.class).setup().get();
        esperar();
        return a;
    }

    static GoogleMap mapa(TravelActivity1 a) {
        // The MapView's getMap returns the same map that getMapAsync passes to the activity, so
        // markers the activity adds show up here.
        return ((MapView) a.findViewById(R.id.map1)).getMap();
    }

    static String vista(TravelActivity1 a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    static Dialog dialogo() {
        // Only the most recently shown dialog, so callers must read it right after the step that
        // opens it.
        return ShadowDialog.getLatestDialog();
    }

    /** Answers the rating dialog's three spinners by position (0 = the prompt) and taps "Calificar". */
    static void calificar(int trayecto, int datos, int calificacion) {
        // Position 0 is the prompt, so calificar(0, …) is rejected with "Debes calificar el
        // viaje", as the first rating test shows.
        Dialog d = dialogo();
        ((Spinner) d.findViewById(R.id.tray)).setSelection(trayecto);
        ((Spinner) d.findViewById(R.id.cond)).setSelection(datos);
        ((Spinner) d.findViewById(R.id.cal)).setSelection(calificacion);
        // Spinner selections are set before the click because the button reads them when pressed.
        d.findViewById(R.id.cal_boton).performClick();
        esperar();
    }

    /** Taps "Terminar viaje" and "Si, Calificar". */
    static void terminar(TravelActivity1 a) {
        // Opens the confirmation; the cast on the next line fails if the latest dialog is not an
        // AlertDialog.
        a.findViewById(R.id.viaje_aceptar).performClick();
        ((AlertDialog) dialogo()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        esperar();
    }

    // Job 1
    @Test public void unConductorTomaLaSolicitud() throws Exception {
        datos();
        Robolectric.buildService(ServicioViaje.class).create().startCommand(0, 0);
        esperar();
        // No row in viajescurso yet, so the service has posted nothing under 1234.
        assertNull(aviso(1234));
        curso("19.4400", "-99.1400");
        // pasar(10) gives the service time to see the new row before the checks.
        pasar(10);
        Notification n = aviso(1234);
        assertEquals("Tu solicitud ha sido tomada", texto(n));
        assertEquals(TravelActivity1.class.getName(), destino(n));
        // The driver's id is saved for the later rating and reporting steps.
        assertEquals("9", leer("idconductorPendiente.txt"));
        List<String> s = iniciados();
        assertTrue(s.contains(ServicioCoordenadasConductor.class.getName()));
        assertTrue(s.contains(ServicioViajeFinal.class.getName()));
        // Moves the driver to 19.4327, -99.1333, the position another test shows counts as being
        // in the passenger's zone.
        sql("UPDATE viajescurso SET lat = '19.4327', lan = '-99.1333'");
        pasar(3);
        assertEquals("El conductor ya está en tu zona", texto(aviso(1235)));
        // Once the driver is near, following his coordinates stops.
        assertTrue(detenidos().contains(ServicioCoordenadasConductor.class.getName()));
        ubicar(LAT, LAN);
        esperar();
        // After a location fix at the pickup, no location listener is left registered.
        assertTrue(shadowOf((LocationManager) app().getSystemService(Context.LOCATION_SERVICE)).getLocationUpdateListeners().isEmpty());
    }

    @Test public void unaConexionPerdidaAntesDelConductorNoQuitaElAviso() throws Exception {
        datos();
        // With the server down the first start can only post the no-internet notice under 111.
        ServidorAsho.detener();
        Robolectric.buildService(ServicioViaje.class).create().startCommand(0, 0);
        esperar();
        assertEquals("Asho app no tiene acceso a internet", texto(aviso(111)));
        ServidorAsho.iniciar();
        // The seed rows are inserted again after the restart, and datos also resets pasajero
        // before curso uses it.
        datos();
        curso("19.4400", "-99.1400");
        pasar(10);
        assertEquals("Tu solicitud ha sido tomada", texto(aviso(1234)));
        assertTrue(iniciados().contains(ServicioCoordenadasConductor.class.getName()));
    }

    @Test public void unConductorEnElPuntoDeRecogidaConTarifaCortaTambienSeAvisa() throws Exception {
        datos();
        // The driver sits at the pickup itself with a fare of 9.5, so the expected arrival time is
        // 0.0 min and the cost line reads 9.5 MXN.
        sql("INSERT INTO viajescurso VALUES(?, '9', ?, ?, '9.5', 'MXN')", pasajero, "" + LAT, "" + LAN);
        Robolectric.buildService(ServicioViaje.class).create().startCommand(0, 0);
        esperar();
        Notification n = aviso(1234);
        assertEquals("Tu solicitud ha sido tomada", texto(n));
        assertEquals("El conductor ya se dirige hacia ti\nTiempo aproximado de llegada 0.0 min\nCosto total del viaje 9.5 MXN",
                n.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());
    }

    /** Without GPS or network location, each service that follows the phone's position stops instead of crashing. */
    @Test public void sinUbicacionLosServiciosQueLaSiguenSeDetienen() throws Exception {
        datos();
        ShadowLocationManager lm = shadowOf((LocationManager) app().getSystemService(Context.LOCATION_SERVICE));
        // Both providers are disabled, so none of the services has a location source.
        lm.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        lm.setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        for (Class<? extends Service> c : List.of(ServicioDisponibles.class, ServicioDisponiblesConductor.class,
                ServicioViaje.class, ServicioViajeFinal.class, ServicioViajeFinalConductor.class)) {
            // Passing the simple name as the message shows which of the five services did not stop
            // itself.
            assertTrue(c.getSimpleName(), shadowOf(Robolectric.buildService(c).create().startCommand(0, 0).get()).isStoppedBySelf());
        }
    }

    // Job 2
    @Test public void elMapaMuestraAlConductorYSigueSusMovimientos() throws Exception {
        datos();
        curso("19.4400", "-99.1400");
        Robolectric.buildService(ServicioCoordenadasConductor.class).create().startCommand(0, 0);
        TravelActivity1 a = abrir();
        pasar(2);
        List<Marker> m = mapa(a).getMarkers();
        // Still one marker after each update, because getMarkers skips removed or cleared markers.
        assertEquals(1, m.size());
        assertEquals(new LatLng(19.44, -99.14), m.get(0).getPosition());
        // Hue 30 marks the driver; the passenger's own marker in the next test uses 60.
        assertEquals(30f, m.get(0).getHue(), 0);
        // The driver moves to 19.438, -99.137, and after pasar(5) the single marker must be there.
        sql("UPDATE viajescurso SET lat = '19.4380', lan = '-99.1370'");
        pasar(5);
        m = mapa(a).getMarkers();
        assertEquals(1, m.size());
        assertEquals(new LatLng(19.438, -99.137), m.get(0).getPosition());
    }

    @Test public void conElConductorCercaSigueAlPasajeroHastaSuDestino() throws Exception {
        datos();
        // The driver already starts within the passenger's zone, so the toast appears on the first
        // read.
        curso("19.4327", "-99.1333");
        Robolectric.buildService(ServicioCoordenadasConductor.class).create().startCommand(0, 0);
        TravelActivity1 a = abrir();
        pasar(2);
        assertEquals("El conductor ya está en tu zona", ShadowToast.getTextOfLatestToast());
        assertTrue(detenidos().contains(ServicioCoordenadasConductor.class.getName()));
        Marker yo = mapa(a).getMarkers().get(0);
        assertEquals(60f, yo.getHue(), 0);
        assertEquals(new LatLng(LAT, LAN), yo.getPosition());
        // The arrival message only appears after a second fix at the destination, as in the
        // arrival test further down.
        ubicar(FIN_LAT, FIN_LAN);
        esperar();
        ubicar(FIN_LAT, FIN_LAN);
        esperar();
        assertEquals("Has llegado a tu destino", ShadowToast.getTextOfLatestToast());
        // On arrival the app goes back to MenuActivity.
        assertEquals(MenuActivity.class.getName(), shadowOf(app()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test public void unMapaCerradoDejaDeBuscarAlConductor() throws Exception {
        datos();
        curso("19.4400", "-99.1400");
        Robolectric.buildService(ServicioCoordenadasConductor.class).create().startCommand(0, 0);
        // The controller is kept so the test can drive pause, stop and destroy itself.
        ActivityController<TravelActivity1> ctl = Robolectric.buildActivity(TravelActivity1.class).setup();
        esperar();
        pasar(2);
        assertEquals(1, mapa(ctl.get()).getMarkers().size());
        ctl.pause().stop().destroy();
        sql("UPDATE viajescurso SET lat = '19.4327', lan = '-99.1333'");
        // The driver moves into the zone after the screen is destroyed, and no toast may follow
        // within pasar(6).
        pasar(6);
        assertFalse(ShadowToast.showedToast("El conductor ya está en tu zona"));
    }

    @Test public void sinPermisoDeUbicacionElMapaSePausa() throws Exception {
        datos();
        curso("19.4327", "-99.1333");
        // Both location permissions are denied before the activity starts.
        shadowOf(app()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        Robolectric.buildService(ServicioCoordenadasConductor.class).create().startCommand(0, 0);
        ActivityController<TravelActivity1> ctl = Robolectric.buildActivity(TravelActivity1.class).setup();
        esperar();
        pasar(2);
        assertEquals("El conductor ya está en tu zona", ShadowToast.getTextOfLatestToast());
        ctl.pause();
        // Pausing without permission finishes the activity and stops ServicioUbicacion.
        assertTrue(ctl.get().isFinishing());
        assertTrue(detenidos().contains(ServicioUbicacion.class.getName()));
    }

    @Test public void detenidoElServicioNoVuelveAGuardarCoordenadas() throws Exception {
        datos();
        curso("19.4400", "-99.1400");
        ServiceController<ServicioCoordenadasConductor> s = Robolectric.buildService(ServicioCoordenadasConductor.class).create().startCommand(0, 0);
        esperar();
        // One row is stored once the service has read the driver's position.
        assertEquals(1, coordenadas());
        s.destroy();
        pasar(10);
        // After destroy and pasar(10) the table is empty again.
        assertEquals(0, coordenadas());
    }

    static long coordenadas() {
        // Opens the same database name and version 1 that the service uses, and counts the
        // Miscoordenadas rows.
        SQLiteDatabase bd = new BaseDatosCoordenadas(app(), "BaseDatosCoordenadas", null, 1).getReadableDatabase();
        try {
            return DatabaseUtils.queryNumEntries(bd, "Miscoordenadas");
        } finally {
            // Closed in finally so the handle is released even if the count throws.
            bd.close();
        }
    }

    // Job 3
    @Test public void laTarifaMuestraOrigenDestinoYTotal() throws Exception {
        datos();
        curso("19.4400", "-99.1400");
        // The two addresses come from the phone's files, while the fare comes from the viajescurso
        // row.
        escribir("direccionInicio.txt", "Zócalo, Centro, CDMX");
        escribir("direccionFinal.txt", "Ángel de la Independencia, Juárez, CDMX");
        TravelActivity1 a = abrir();
        assertEquals("Zócalo, Centro, CDMX", vista(a, R.id.tarifa_origen));
        assertEquals("Ángel de la Independencia, Juárez, CDMX", vista(a, R.id.tarifa_destino));
        assertEquals("Tarifa final 123.456 MXN", vista(a, R.id.tarifa_total));
    }

    @Test public void sinViajeEnCursoLaTarifaVuelveAlMenu() throws Exception {
        // No curso call, so there is no trip in progress to show.
        datos();
        TravelActivity1 a = abrir();
        assertEquals("Algo salió mal intente nuevamente", ShadowToast.getTextOfLatestToast());
        assertEquals(MenuActivity.class.getName(), shadowOf(app()).getNextStartedActivity().getComponent().getClassName());
        assertTrue(a.isFinishing());
    }

    // Job 4
    @Test public void terminarYCalificarAlConductor() throws Exception {
        datos();
        curso("19.4400", "-99.1400");
        escribir("idconductorPendiente.txt", "9");
        // Has no WHERE clause, so every user gets otro '1', the pending-rating mark that a
        // finished rating clears.
        sql("UPDATE usuarios SET otro = '1'");
        TravelActivity1 a = abrir();
        terminar(a);
        calificar(0, 1, 1);
        assertEquals("Debes calificar el viaje", ShadowToast.getTextOfLatestToast());
        // Positions 1, 1, 1 raise exitosos from 7 to 8 and leave reportes at 2.
        calificar(1, 1, 1);
        assertEquals("8", valor("SELECT exitosos FROM conductores"));
        assertEquals("2", valor("SELECT reportes FROM conductores"));
        assertEquals("0", valor("SELECT otro FROM usuarios WHERE idusuario = ?", pasajero));
        List<String> s = detenidos();
        assertTrue(s.contains(ServicioViaje.class.getName()));
        assertTrue(s.contains(ServicioViajeFinal.class.getName()));
        assertTrue(s.contains(ServicioCoordenadasConductor.class.getName()));
        assertEquals(MenuActivity.class.getName(), shadowOf(app()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test public void unNoEnLaCalificacionSumaUnReporte() throws Exception {
        datos();
        curso("19.4400", "-99.1400");
        escribir("idconductorPendiente.txt", "9");
        terminar(abrir());
        // trayecto position 2 raises reportes from 2 to 3 and leaves exitosos at 7.
        calificar(2, 1, 3);
        assertEquals("3", valor("SELECT reportes FROM conductores"));
        assertEquals("7", valor("SELECT exitosos FROM conductores"));
    }

    @Test public void sinLosDatosDelConductorNoSeAbreLaCalificacion() throws Exception {
        datos();
        curso("19.4400", "-99.1400");
        escribir("idconductorPendiente.txt", "9");
        TravelActivity1 a = abrir();
        // The server stops after the screen has loaded, so only the driver lookup on finishing
        // fails.
        ServidorAsho.detener();
        terminar(a);
        assertEquals("Revisa tu conexión a internet", ShadowToast.getTextOfLatestToast());
        // The latest dialog has no rating button, so the rating dialog never opened.
        assertNull(dialogo().findViewById(R.id.cal_boton));
    }

    // Job 5
    @Test public void cancelarYReportarAlConductor() throws Exception {
        datos();
        curso("19.4400", "-99.1400");
        escribir("idconductorPendiente.txt", "9");
        TravelActivity1 a = abrir();
        a.findViewById(R.id.viaje_cancelar).performClick();
        // The choice dialog is captured before esperar so later dialogs cannot replace it.
        AlertDialog eleccion = (AlertDialog) dialogo();
        esperar();
        // valor yields null when no row matches, so the trip row was deleted.
        assertNull(valor("SELECT idusuario FROM viajescurso"));
        assertTrue(detenidos().contains(ServicioViaje.class.getName()));
        assertTrue(eleccion.isShowing());
        // The negative button chooses reporting, which opens the report dialog.
        eleccion.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        esperar();
        Dialog reporte = dialogo();
        ((EditText) reporte.findViewById(R.id.r_texto)).setText("Iba muy rápido");
        reporte.findViewById(R.id.r_buscar).performClick();
        esperar();
        // The report is stored against driver 9 and this passenger with the typed text.
        assertEquals("9", valor("SELECT idconductor FROM reportes WHERE idusuario = ? AND reporte = 'Iba muy rápido'", pasajero));
        assertEquals("Agradecemos su reporte", ShadowToast.getTextOfLatestToast());
        // After the report the rating dialog still follows, and a good rating again raises
        // exitosos to 8.
        calificar(1, 1, 1);
        assertEquals("8", valor("SELECT exitosos FROM conductores"));
    }

    // Job 6
    @Test public void alLlegarQuedaPendienteLaCalificacion() throws Exception {
        datos();
        Robolectric.buildService(ServicioViajeFinal.class).create().startCommand(0, 0);
        ubicar(FIN_LAT, FIN_LAN);
        esperar();
        // One fix at the destination is not enough to post the arrival notice.
        assertNull(aviso(12334));
        ubicar(FIN_LAT, FIN_LAN);
        esperar();
        // Arrival sets otro to '1', and 1233 reminds the passenger of the pending rating.
        assertEquals("1", valor("SELECT otro FROM usuarios WHERE idusuario = ?", pasajero));
        Notification n = aviso(12334);
        assertEquals("Has llegado a tu destino", texto(n));
        assertEquals(TravelActivity1.class.getName(), destino(n));
        assertEquals("Tienes una calificación pendiente", texto(aviso(1233)));
    }

    @Test public void sinInternetAlLlegarSeReintentaLaCalificacionPendiente() throws Exception {
        datos();
        Robolectric.buildService(ServicioViajeFinal.class).create().startCommand(0, 0);
        // The service starts while the server is up and loses it before the passenger arrives.
        ServidorAsho.detener();
        ubicar(FIN_LAT, FIN_LAN);
        esperar();
        ubicar(FIN_LAT, FIN_LAN);
        esperar();
        assertEquals("Asho app no tiene acceso a internet", texto(aviso(111)));
        // Without the server the pending rating could not be stored, so no reminder is shown.
        assertNull(aviso(1233));
        ServidorAsho.iniciar();
        // The rows are seeded again and pasajero is reset before the retry is checked.
        datos();
        pasar(10);
        assertEquals("1", valor("SELECT otro FROM usuarios WHERE idusuario = ?", pasajero));
        assertNotNull(aviso(1233));
    }

    /** Stopped before the driver comes or the trip ends (a cancel, say), the trip's services follow nothing more. */
    @Test public void detenidosAntesDeTiempoLosServiciosDelViajeYaNoLoSiguen() throws Exception {
        datos();
        for (Class<? extends Service> c : List.of(ServicioViaje.class, ServicioViajeFinal.class, ServicioViajeFinalConductor.class)) {
            // Each service is created, started and destroyed at once, before any driver or
            // arrival.
            Robolectric.buildService(c).create().startCommand(0, 0).destroy();
        }
        assertTrue(shadowOf((LocationManager) app().getSystemService(Context.LOCATION_SERVICE)).getLocationUpdateListeners().isEmpty());
        curso("19.4400", "-99.1400");
        pasar(10);
        // A row posted after the services were destroyed must not produce the request-taken
        // notice.
        assertNull(aviso(1234));
    }

    // Job 7
    @Test public void unaSolicitudQueNoSePudoBorrarSeBorraDespues() throws Exception {
        datos();
        ServidorAsho.detener();
        Robolectric.buildService(ServicioBorrarViaje.class).create().startCommand(0, 0);
        esperar();
        assertEquals("Asho app no tiene acceso a internet", texto(aviso(111)));
        // Without the server the deletion has not succeeded, so the success notice 1121 is absent.
        assertNull(aviso(1121));
        ServidorAsho.iniciar();
        datos();
        // A request row for this passenger, from pickup to destination, that the pending deletion
        // should remove.
        sql("INSERT INTO viajes(idusuario, iniciolat, iniciolan, destinolat, destinolan, moneda, idzona, vigencia)"
                + " VALUES(?, ?, ?, ?, ?, 'MXN', '1', '2030-01-01')", pasajero, "" + LAT, "" + LAN, "" + FIN_LAT, "" + FIN_LAN);
        pasar(10);
        assertNull(valor("SELECT idviaje FROM viajes"));
        assertEquals("Tu viaje ha sido borrado con éxito", texto(aviso(1121)));
        // After the deletion succeeds, posibleCancel.txt holds "no".
        assertEquals("no", leer("posibleCancel.txt"));
    }
}
