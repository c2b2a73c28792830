/*
 * Drives driver mode against ServidorAsho. A registered, logged-in driver opens ConductorActivity
 * from the menu, and the availability service writes his row in disponibles, updates it and
 * removes it. "Comenzar" picks the nearest open request or explains why none is offered. Each test
 * builds its data with the PruebaConductor helpers and acts through the app's views and dialogs.
 * It then reads the server's tables with Telefono.valor and the screen's texts, always after
 * Telefono.pasar or Telefono.esperar.
 */
package com.almelia.labrada.asho;

import static com.almelia.labrada.asho.Telefono.valor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import servidor.ServidorAsho;

/** Jobs 2 and 3: driver mode from the menu, and "Comenzar" up to the nearest request. */
@RunWith(RobolectricTestRunner.class)
public class ModoConductorTest extends PruebaConductor {

    @Test public void conducirLoMantieneDisponibleMientrasLaPantallaEstaAbierta() throws Exception {
        String id = conductorListo();
        ActivityController<ConductorActivity> c = conducir();
        assertEquals("Comenzar", texto(c.get(), R.id.conductor_tomar));
        // The service is taken from the starts the app itself requested (servicio fails if there
        // were none) and then run by correr, as the system would.
        ServiceController<ServicioDisponiblesConductor> s = correr(ServicioDisponiblesConductor.class, servicio(ServicioDisponiblesConductor.class));
        // The first report uses the phone's starting position, so the row holds zone 1 and
        // Telefono.LAT.
        assertEquals("1", valor("SELECT idzona FROM disponibles WHERE idconductor = ?", id));
        assertEquals(String.valueOf(Telefono.LAT), valor("SELECT lat FROM disponibles WHERE idconductor = ?", id));
        // Moving the phone and letting time pass must rewrite the row's latitude, which proves the
        // service keeps reporting while it runs.
        Telefono.ubicar(19.44, -99.14);
        Telefono.pasar(10);
        assertEquals("19.44", valor("SELECT lat FROM disponibles WHERE idconductor = ?", id));
        // Leaving the screen is what makes the app stop the service; detenido reads the
        // stopped-service queue.
        c.pause().stop();
        assertTrue(detenido(ServicioDisponiblesConductor.class));
        s.destroy();
        Telefono.esperar();
        assertNull(valor("SELECT idconductor FROM disponibles WHERE idconductor = ?", id));
    }

    @Test public void alSalirDelModoConductorYaNoVuelveAQuedarDisponible() throws Exception {
        String id = conductorListo();
        ServiceController<ServicioDisponiblesConductor> s = correr(ServicioDisponiblesConductor.class, new Intent(Telefono.app(), ServicioDisponiblesConductor.class));
        assertEquals("1", valor("SELECT idzona FROM disponibles WHERE idconductor = ?", id));
        // A server outage and its recovery, with time passing on each side, must not write the row
        // again once the service has been destroyed.
        s.destroy();
        Telefono.esperar();
        ServidorAsho.detener();
        Telefono.pasar(10);
        ServidorAsho.iniciar();
        Telefono.pasar(10);
        assertNull(valor("SELECT idconductor FROM disponibles WHERE idconductor = ?", id));
    }

    @Test public void sinRedAlSalirDelModoConductorElBorradoSeReintentaA10s() throws Exception {
        String id = conductorListo();
        ServiceController<ServicioDisponiblesConductor> s = correr(ServicioDisponiblesConductor.class, new Intent(Telefono.app(), ServicioDisponiblesConductor.class));
        // Counts the AsyncTask runs that pass through the overridden executor.
        int[] tareas = {0};
        // the network comes back at the third run, so a deletion retried at once can't spin forever
        ShadowPausedAsyncTask.overrideExecutor(r -> { if (++tareas[0] == 3) ServidorAsho.iniciar(); r.run(); });
        // The server goes down before the service is destroyed, so the deletion sent on destroy
        // fails.
        ServidorAsho.detener();
        s.destroy();
        assertEquals(1, tareas[0]); // the failed deletion waits instead of running again at once
        ServidorAsho.iniciar();
        // The row is put back by hand. The null checked below can then only come from the deletion
        // retried after the wait, not from a row that was never there.
        Telefono.sql("INSERT INTO disponibles VALUES(?, '1', '19.43', '-99.13')", id);
        Telefono.pasar(10);
        assertNull(valor("SELECT idconductor FROM disponibles WHERE idconductor = ?", id));
    }

    @Test public void elMenuDistingueAQuienNoEsConductorDeQuienYaLoEs() throws Exception {
        // sesion leaves a remembered login but no conductores row, so this user is not a driver
        // yet.
        String id = sesion("pasajero");
        MenuActivity m = menu();
        ashoConductor(m, 0);
        assertEquals("No estás registrado", ShadowToast.getTextOfLatestToast());
        conductor(id, "ABC123", VIGENTE, "1", "0");
        ashoConductor(m, 1);
        assertEquals("Ya estás registrado", ShadowToast.getTextOfLatestToast());
        // Neither choice opened a screen from the menu; both only answered with a toast.
        assertNull(shadowOf(m).getNextStartedActivity());
    }

    @Test public void comenzarMuestraElPedidoMasCercanoConTelefonoDistanciasYTarifa() throws Exception {
        conductorListo();
        // The far request is made first, so the answer cannot depend on insertion order.
        String lejano = usuario("lejano", "clave", "5552220000");
        pedido(lejano, 19.40, -99.10, FIN_LAT, FIN_LAN);
        String cercano = usuario("cercano", "clave", "5553334444");
        pedido(cercano, INI_LAT, INI_LAN, FIN_LAT, FIN_LAN);
        ConductorActivity a = conducir().get();
        comenzar(a);
        assertEquals("5553334444", texto(a, R.id.conductor_celular));
        // The total is consistent with 0.88 plus the roughly 2.93 Km from the fixture pick-up to
        // the destination. The fare 190.5 equals 3.81 × 50.
        assertEquals("Su destino esta a 0.88 Km", texto(a, R.id.conductor_distancia));
        assertEquals("El recorrido total será de 3.81 Km", texto(a, R.id.conductor_distancia_total));
        assertEquals("Tarifa final a cobrar \n 190.5 MXN", texto(a, R.id.conductor_tarifa));
        assertEquals("Tomar viaje", texto(a, R.id.conductor_tomar));
        // Showing the nearest request removes its row from viajes, while the farther request stays
        // open.
        assertNull(valor("SELECT idviaje FROM viajes WHERE idusuario = ?", cercano));
        assertNotNull(valor("SELECT idviaje FROM viajes WHERE idusuario = ?", lejano));
    }

    @Test public void sinPedidosEnLaZonaOMasAllaDe20KmNoHayViaje() throws Exception {
        conductorListo();
        ConductorActivity a = conducir().get();
        comenzar(a);
        assertEquals("No hay viajes disponibles en este momento", texto(a, R.id.conductor_tarifa));
        // This pick-up is about 29 Km north of the fixture one. There is now a request in the
        // zone, so the message differs from the empty case above.
        pedido(usuario("lejano", "clave", "5552220000"), 19.70, -99.13, FIN_LAT, FIN_LAN);
        comenzar(a);
        assertEquals("Asho app no está disponible aún para tu ciudad u origen", mensaje());
    }

    @Test public void sinFotoHayQueSubirlaAntesDeComenzar() throws Exception {
        String id = conductorListo();
        // With no stored photo, "Comenzar" asks for one before offering any trip.
        Telefono.app().deleteFile("foto.txt");
        ConductorActivity a = conducir().get();
        comenzar(a);
        assertEquals("Para poder iniciar debes de actualizar tu foto de perfil, ¿deseas continuar?", mensaje());
        boton(SI);
        responderGaleria(a);
        assertEquals("Tu foto ha sido actualizada", ShadowToast.getTextOfLatestToast());
        // startsWith rather than equality: the server's value only has to begin with what the app
        // saved in foto.txt.
        assertTrue(valor("SELECT foto FROM conductores WHERE idusuario = ?", id).startsWith(Telefono.leer("foto.txt")));
    }

    @Test public void vigenciaVencidaViajesAgotadosYReportesDetienenAlConductor() throws Exception {
        String id = conductorListo();
        String ayer = java.time.LocalDate.now().minusDays(1).toString();
        // No WHERE clause, so this changes every conductores row; here there is only the one
        // driver.
        Telefono.sql("UPDATE conductores SET vigencia = ?, tomados = '50'", ayer);
        ConductorActivity a = conducir().get();
        comenzar(a);
        assertTrue(mensaje().contains("actualmente cuentas con 50 viajes en total"));
        // Accepting the expired-validity notice still leads to no trip being offered.
        boton(SI);
        assertEquals("No hay viajes disponibles en este momento", texto(a, R.id.conductor_tarifa));

        // With 101 trips taken, the answer is the support message, and its button sends the driver
        // back to MenuActivity.
        Telefono.sql("UPDATE conductores SET tomados = '101'");
        comenzar(a);
        assertEquals("Ponte en contacto con el soporte técnico al siguiente número", mensaje());
        boton(SI);
        assertEquals(MenuActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());

        // Validity is restored so that only the 6 reports can stop the driver.
        Telefono.sql("UPDATE conductores SET vigencia = ?, reportes = '6' WHERE idusuario = ?", VIGENTE, id);
        // A fresh ConductorActivity is opened, because the previous one handed control back to the
        // menu.
        a = conducir().get();
        comenzar(a);
        assertTrue(mensaje().startsWith("Últimamente has tenido mas de 5 reportes"));
    }
}
