/*
 * Follows a driver through one trip: reserving a nearby request, taking it, giving it back by
 * leaving, arriving at the destination and resuming after returning. reservar seeds a passenger, a
 * request and a ready driver, then presses Comenzar. enCurso instead seeds a trip already in
 * progress on the server, along with the phone files kept for it, and continuar opens driver mode
 * on that trip. Services are found among those started and run with correr, while Telefono.ubicar
 * and pasar drive location and time.
 */
package com.almelia.labrada.asho;

import static com.almelia.labrada.asho.Telefono.valor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import servidor.ServidorAsho;

/** Jobs 4, 5, 6 and 8: taking the request, giving it back, arriving, and resuming a trip in progress. */
@RunWith(RobolectricTestRunner.class)
public class ViajeConductorTest extends PruebaConductor {
    /**
     * Prefix of the maps directions URL, starting at the driver's GPS position, which equals
     * Telefono.LAT and LAN.
     */
    static final String RUTA = "https://www.google.com/maps/dir/19.432608,-99.133209/";
    /**
     * Ids set by reservar or enCurso and read by the assertions that follow.
     */
    String pasajero, conductor;

    /** A passenger's request near the driver, reserved by "Comenzar". */
    ActivityController<ConductorActivity> reservar() throws Exception {
        pasajero = usuario("pasajero", "clave", "5553334444");
        pedido(pasajero, INI_LAT, INI_LAN, FIN_LAT, FIN_LAN);
        conductor = conductorListo();
        mapsInstalado();
        ActivityController<ConductorActivity> c = conducir();
        comenzar(c.get());
        return c;
    }

    /** A trip taken earlier: in progress on the server, its points on the phone. */
    void enCurso(boolean registros) throws Exception {
        pasajero = usuario("pasajero", "clave", "5553334444");
        conductor = conductorListo();
        // The row's values are passenger, driver, current position, fare and currency, in that
        // order.
        Telefono.sql("INSERT INTO viajescurso VALUES(?, ?, '19.432608', '-99.133209', '190.5', 'MXN')", pasajero, conductor);
        // One comma-separated line: passenger id, pickup point, destination, zone and currency.
        Telefono.escribir("protegerViaje.txt", pasajero + ",19.4352,-99.1412,19.427,-99.1677,1,MXN");
        // Leaving out the two destination files gives a trip with no local record, the case
        // sinLosRegistrosLocalesElViajeSeBorraDelServidor tests.
        if (registros) {
            Telefono.escribir("destinoInicioConductor.txt", "19.4352,-99.1412");
            Telefono.escribir("destinoFinalConductor.txt", "19.427,-99.1677");
        }
    }

    /** Driver mode, "Comenzar" on a trip in progress, then "Continuar recorrido". */
    static ConductorActivity continuar() {
        ConductorActivity a = conducir().get();
        comenzar(a);
        assertEquals("Actualmente estas en curso", texto(a, R.id.conductor_tarifa));
        // Forgets services started so far, so iniciado afterwards sees only those started by
        // continuing the trip.
        shadowOf(Telefono.app()).clearStartedServices();
        tocar(a, R.id.conductor_tomar);
        return a;
    }

    @Test public void tomarViajeAbreLaRutaYElPasajeroVeAlConductorMoverse() throws Exception {
        ConductorActivity a = reservar().get();
        tocar(a, R.id.conductor_tomar);
        // After the take, the driver's taken count reads 6.
        assertEquals("6", valor("SELECT tomados FROM conductores WHERE idusuario = ?", conductor));
        assertEquals(conductor, valor("SELECT idconductor FROM viajescurso WHERE idusuario = ?", pasajero));
        // Only the prefix is compared, since the stored fare carries more digits.
        assertTrue(valor("SELECT tarifa FROM viajescurso WHERE idusuario = ?", pasajero).startsWith("190.53"));
        assertTrue(mensaje().startsWith("Su recorrido será guiado mediante Google Maps"));
        boton(SI);
        Intent ruta = shadowOf(a).getNextStartedActivity();
        assertEquals("com.google.android.apps.maps", ruta.getPackage());
        // The route runs from the driver's position through the pickup to the destination, one
        // lat,lon segment each.
        assertTrue(ruta.getDataString().startsWith(RUTA + "19.4352,-99.1412/19.427,-99.1677/"));
        correr(ServicioActualizarCursoViaje.class, servicio(ServicioActualizarCursoViaje.class));
        assertNotNull(iniciado(ServicioViajeFinalConductor.class));
        Telefono.ubicar(19.43, -99.139);
        // After 10 seconds, the trip row holds the driver's new position.
        Telefono.pasar(10);
        assertEquals("19.43", valor("SELECT lat FROM viajescurso WHERE idusuario = ?", pasajero));
        assertEquals("-99.139", valor("SELECT lan FROM viajescurso WHERE idusuario = ?", pasajero));
    }

    @Test public void unPedidoQueElPasajeroCanceloMientrasTantoNoSeToma() throws Exception {
        ConductorActivity a = reservar().get();
        // The passenger cancels after the reservation but before the take.
        Telefono.sql("INSERT INTO viajescancelados VALUES(?)", pasajero);
        tocar(a, R.id.conductor_tomar);
        assertTrue(mensaje().startsWith("Este viaje ha sido cancelado por el usuario antes de ser tomado"));
        // Both the cancellation row and any trip in progress end up empty.
        assertNull(valor("SELECT idusuario FROM viajescancelados"));
        assertNull(valor("SELECT idusuario FROM viajescurso"));
    }

    @Test public void siLaRedFallaAlBorrarElCanceladoSeReintentaAlTocar() throws Exception {
        ConductorActivity a = reservar().get();
        Telefono.sql("INSERT INTO viajescancelados VALUES(?)", pasajero);
        // A one-element array so the lambda can count the tasks it runs.
        int[] tareas = {0};
        // tomados, the cancelled lookup, then the deletion of the cancelled request: the network goes before the third
        ShadowPausedAsyncTask.overrideExecutor(r -> { if (++tareas[0] == 3) ServidorAsho.detener(); r.run(); });
        a.findViewById(R.id.conductor_tomar).performClick();
        // Runs at most 20 tasks, so a failing request that keeps re-posting cannot hang the test.
        for (int i = 0; i < 20 && !shadowOf(Looper.getMainLooper()).isIdle(); i++) shadowOf(Looper.getMainLooper()).runOneTask();
        // Exactly three tasks ran, so the third one met the stopped server.
        assertEquals(3, tareas[0]);
        assertEquals("Asho app no tiene acceso a internet", ShadowToast.getTextOfLatestToast());
        ServidorAsho.iniciar();
        Telefono.sql("INSERT INTO viajescancelados VALUES(?)", pasajero);
        tocar(a, R.id.conductor_tomar);
        assertTrue(mensaje().startsWith("Este viaje ha sido cancelado por el usuario antes de ser tomado"));
        assertNull(valor("SELECT idusuario FROM viajescancelados"));
    }

    @Test public void salirConUnPedidoReservadoSinTomarloLoDevuelveALaZona() throws Exception {
        ActivityController<ConductorActivity> c = reservar();
        // While the request is reserved, it is out of viajes.
        assertNull(valor("SELECT idviaje FROM viajes WHERE idusuario = ?", pasajero));
        c.pause().stop();
        // Leaving without taking the request puts it back in viajes for zone 1, with its pickup
        // and destination.
        correr(ServicioProtegerViaje.class, servicio(ServicioProtegerViaje.class));
        assertEquals("19.4352", valor("SELECT iniciolat FROM viajes WHERE idusuario = ? AND idzona = '1'", pasajero));
        assertEquals("19.427", valor("SELECT destinolat FROM viajes WHERE idusuario = ?", pasajero));
        assertNull(Telefono.leer("borrarViaje.txt"));
    }

    @Test public void alLlegarAlDestinoSeCierraElViajeYElPasajeroCalifica() throws Exception {
        ConductorActivity a = reservar().get();
        tocar(a, R.id.conductor_tomar);
        boton(SI);
        correr(ServicioViajeFinalConductor.class, servicio(ServicioViajeFinalConductor.class));
        // A point 0.0005 degrees off the destination does not count as arrival. Only the exact
        // point raises notification 123347.
        Telefono.ubicar(FIN_LAT + 0.0005, FIN_LAN);
        Telefono.esperar();
        Telefono.ubicar(FIN_LAT, FIN_LAN);
        Telefono.esperar();
        NotificationManager nm = (NotificationManager) Telefono.app().getSystemService(Context.NOTIFICATION_SERVICE);
        Notification n = shadowOf(nm).getNotification(123347);
        assertEquals("Has llegado a tu destino", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertNull(valor("SELECT idusuario FROM viajescurso"));
        // Arrival sets otro to "1" for the passenger, the same flag TrayectoTest's rating flow
        // resets to "0".
        assertEquals("1", valor("SELECT otro FROM usuarios WHERE idusuario = ?", pasajero));
        assertTrue(detenido(ServicioActualizarCursoViaje.class));
    }

    @Test public void siLaRedFallaAlMarcarLaCalificacionSeReintenta() throws Exception {
        enCurso(true);
        correr(ServicioViajeFinalConductor.class, new Intent(Telefono.app(), ServicioViajeFinalConductor.class));
        Telefono.ubicar(FIN_LAT, FIN_LAN);
        Telefono.esperar();
        Telefono.ubicar(FIN_LAT, FIN_LAN);
        // Runs tasks one at a time until the trip row is gone, at most 20.
        for (int i = 0; i < 20 && valor("SELECT idusuario FROM viajescurso") != null; i++) {
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        assertNull(valor("SELECT idusuario FROM viajescurso"));
        // The server is down while the next queued work runs, so marking the rating fails the
        // first time.
        ServidorAsho.detener();
        Telefono.esperar();
        ServidorAsho.iniciar();
        // The restarted server gets the passenger again under the same id, so the retried update
        // lands on that row.
        assertEquals(pasajero, usuario("pasajero", "clave", "5553334444"));
        // Ten seconds is enough for the retry to run and mark the rating.
        Telefono.pasar(10);
        assertEquals("1", valor("SELECT otro FROM usuarios WHERE idusuario = ?", pasajero));
    }

    @Test public void alVolverConElViajeEnCursoSeContinuaHaciaElDestino() throws Exception {
        ActivityController<ConductorActivity> c = reservar();
        tocar(c.get(), R.id.conductor_tomar);
        boton(SI);
        c.pause().stop();
        correr(ServicioProtegerViaje.class, servicio(ServicioProtegerViaje.class));
        // Once taken, the request is not put back in viajes when the driver leaves.
        assertNull(valor("SELECT idviaje FROM viajes"));
        ConductorActivity a = continuar();
        // Option 0 routes straight to the destination. Option 1, in the next test, goes through
        // the pickup first.
        opcion(0);
        assertTrue(shadowOf(a).getNextStartedActivity().getDataString().startsWith(RUTA + "19.427,-99.1677/@"));
        assertNotNull(iniciado(ServicioViajeFinalConductor.class));
    }

    @Test public void voyARecogerAlClienteTrazaLaRutaPorElPuntoDeEncuentro() throws Exception {
        enCurso(true);
        mapsInstalado();
        ConductorActivity a = continuar();
        opcion(1);
        assertTrue(shadowOf(a).getNextStartedActivity().getDataString().startsWith(RUTA + "19.4352,-99.1412/19.427,-99.1677/@"));
        assertNotNull(iniciado(ServicioViajeFinalConductor.class));
    }

    @Test public void sinGoogleMapsElRecorridoNoSeSigue() throws Exception {
        enCurso(true);
        ConductorActivity a = continuar();
        opcion(0);
        // Without mapsInstalado, the route cannot open, so the driver gets an error and is sent
        // back to the menu.
        assertEquals("Algo salió mal intenta de nuevo", ShadowToast.getTextOfLatestToast());
        assertEquals(MenuActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        assertNull(iniciado(ServicioViajeFinalConductor.class));
    }

    @Test public void sinLosRegistrosLocalesElViajeSeBorraDelServidor() throws Exception {
        enCurso(false);
        ConductorActivity a = continuar();
        // Without the local files the trip cannot be resumed. Confirming deletes it from the
        // server and frees the driver for a new one.
        assertEquals("Ya no se encontraron los registros de tu viaje actual, tendrás que empezar uno nuevo", mensaje());
        boton(SI);
        assertNull(valor("SELECT idusuario FROM viajescurso"));
        assertEquals("Ya puedes tomar un nuevo viaje", texto(a, R.id.conductor_tarifa));
    }
}
