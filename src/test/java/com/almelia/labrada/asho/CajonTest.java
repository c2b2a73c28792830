/*
 * Robolectric tests that open the passenger menu, pick entries from its navigation drawer and
 * check the dialogs and toasts that follow, the rows left in the tables queried through Telefono,
 * and the small text files the app writes. They cover saving, choosing and deleting frequent
 * destinations, checking and cancelling a trip, editing the user's data and using the message
 * inbox. Each test sets up its own starting rows before acting.
 */
package com.almelia.labrada.asho;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.DialogInterface;
import android.database.sqlite.SQLiteDatabase;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Issue 5, jobs 6 to 9: the drawer's Destinos, Mi viaje, Mis datos and Buzón. */
@RunWith(RobolectricTestRunner.class)
public class CajonTest extends PasosPasajero {
    /**
     * The address a search for "Palacio de Bellas Artes" is expected to return, shared by the save
     * test and the delete test.
     */
    static final String BELLAS_ARTES = "Av. Juárez S/N, Centro Histórico, Cuauhtémoc, 06050 Ciudad de México, CDMX, México";

    /**
     * Reads the current text of an EditText inside a dialog, used to compare the prefilled user
     * data.
     */
    static String campo(Dialog d, int id) {
        return ((EditText) d.findViewById(id)).getText().toString();
    }

    /**
     * Search, confirm the address and name it "Trabajo", then choose it from the list and send a
     * trip request; the fare shown must be $50 MXN.
     */
    @Test public void guardarUnDestinoYViajarAEl() throws Exception {
        String id = usuario(USUARIO, CLAVE);
        MenuActivity m = menu();
        cajon(m, R.id.nav_gallery);
        opcion(1);
        escribir(dialogo().findViewById(R.id.r_texto), "Palacio de Bellas Artes");
        pulsar(dialogo().findViewById(R.id.r_buscar));
        assertTrue(texto().contains("¿Deseas agregar la siguiente dirección a tus destinos frecuentes?\n\n" + BELLAS_ARTES));
        boton(DialogInterface.BUTTON_POSITIVE);
        escribir(dialogo().findViewById(R.id.r_texto), "Trabajo");
        pulsar(dialogo().findViewById(R.id.r_buscar));
        assertEquals("Tu destino se ha guardado", toast());
        cajon(m, R.id.nav_gallery);
        opcion(0);
        assertEquals("Trabajo", ((android.support.v7.app.AlertDialog) dialogo()).getListView().getAdapter().getItem(0));
        opcion(0);
        assertTrue(texto().contains("Verifica tu punto de origen"));
        boton(DialogInterface.BUTTON_POSITIVE);
        assertTrue(texto().contains("$50 MXN"));
        boton(DialogInterface.BUTTON_POSITIVE);
        assertEquals("Tu solicitud ha sido enviada", toast());
        // The new viajes row is found by the fixed origin latitude and zone 1, and must carry the
        // destination coordinates joined by a comma.
        assertEquals("19.435244,-99.141236", Telefono.valor("SELECT destinolat || ',' || destinolan FROM viajes WHERE idusuario = ?"
                + " AND iniciolat = '19.432608' AND idzona = '1'", id));
        assertEquals(BELLAS_ARTES, Telefono.leer("direccionFinal.txt"));
        assertEquals("cancelar", Telefono.leer("posibleCancel.txt"));
        servicio(ServicioViaje.class);
    }

    @Test public void borrarUnDestinoYQuedarSinDestinos() throws Exception {
        MenuActivity m = menu();
        // The destination is written straight into the local BaseDatosDestinos file, bypassing the
        // search dialog.
        SQLiteDatabase bd = new BaseDatosDestinos(m, "BaseDatosDestinos", null, 1).getWritableDatabase();
        bd.execSQL("INSERT INTO Misdestinos VALUES(?, ?)", new Object[] {"Casa", BELLAS_ARTES});
        bd.close();
        cajon(m, R.id.nav_gallery);
        // Option 2 then item 0 removes the only saved destination, after which both option 2 and
        // option 0 report there are none.
        opcion(2);
        opcion(0);
        assertTrue(texto().contains("¿Estás seguro que deseas eliminar este destino?"));
        boton(DialogInterface.BUTTON_POSITIVE);
        assertEquals("Tu destino ha sido borrado", toast());
        cajon(m, R.id.nav_gallery);
        opcion(2);
        assertEquals("Aún no tienes destinos", toast());
        // Clears Robolectric's recorded toasts so the last check reads the toast from option 0,
        // not the one from option 2.
        ShadowToast.reset();
        cajon(m, R.id.nav_gallery);
        opcion(0);
        assertEquals("Aún no tienes destinos", toast());
    }

    @Test public void estatusDeMiViaje() throws Exception {
        String id = usuario(USUARIO, CLAVE);
        MenuActivity m = menu();
        cajon(m, R.id.nav_camera);
        opcion(0);
        assertEquals("Tu solicitud no ha sido tomada", toast());
        // A viajescurso row for the user makes the same option open TravelActivity1 and finish the
        // menu instead of reporting the request as not taken.
        Telefono.sql("INSERT INTO viajescurso(idusuario, idconductor) VALUES(?, ?)", id, "7");
        cajon(m, R.id.nav_camera);
        opcion(0);
        iniciada(TravelActivity1.class);
        assertTrue(m.isFinishing());
        assertEquals("no", Telefono.leer("posibleCancel.txt"));
    }

    /** A request not yet taken, as the trip request leaves it. */
    static String solicitudPendiente() throws Exception {
        // Uses the same origin, destination, currency and zone as the request saved in the first
        // test.
        String id = usuario(USUARIO, CLAVE);
        Telefono.sql("INSERT INTO viajes(idusuario, iniciolat, iniciolan, destinolat, destinolan, moneda, idzona)"
                + " VALUES(?, '19.432608', '-99.133209', '19.435244', '-99.141236', 'MXN', '1')", id);
        Telefono.escribir("posibleCancel.txt", "cancelar");
        return id;
    }

    static void cancelarViaje(MenuActivity m) {
        cajon(m, R.id.nav_camera);
        opcion(1);
        assertTrue(texto().contains("¿Deseas continuar?"));
        boton(DialogInterface.BUTTON_POSITIVE);
    }

    @Test public void cancelarElViajePendiente() throws Exception {
        // A cancellable pending request is removed from viajes, the flag file is reset to "no" and
        // both trip services are stopped.
        String id = solicitudPendiente();
        MenuActivity m = menu();
        cancelarViaje(m);
        assertEquals("Viaje eliminado", toast());
        assertNull(Telefono.valor("SELECT idviaje FROM viajes WHERE idusuario = ?", id));
        assertEquals("no", Telefono.leer("posibleCancel.txt"));
        assertTrue(detenido(ServicioViaje.class));
        assertTrue(detenido(ServicioViajeFinal.class));
    }

    @Test public void cancelarSinSolicitudPendiente() throws Exception {
        // Three states in turn: nothing pending; flagged cancellable but already taken in
        // viajescurso; flagged with the taken row deleted, which records the user in
        // viajescancelados.
        String id = usuario(USUARIO, CLAVE);
        MenuActivity m = menu();
        cancelarViaje(m);
        assertEquals("No tienes viajes que cancelar", toast());
        Telefono.escribir("posibleCancel.txt", "cancelar");
        Telefono.sql("INSERT INTO viajescurso(idusuario, idconductor) VALUES(?, ?)", id, "7");
        cancelarViaje(m);
        assertEquals("Ya no puedes eliminar el viaje", toast());
        Telefono.sql("DELETE FROM viajescurso");
        cancelarViaje(m);
        assertEquals("Su viaje ha sido cancelado", toast());
        assertEquals(id, Telefono.valor("SELECT idusuario FROM viajescancelados"));
    }

    @Test public void misDatos() throws Exception {
        String id = usuario(USUARIO, CLAVE);
        // The comma in the surname checks that the field is shown and saved whole rather than
        // split.
        Telefono.sql("UPDATE usuarios SET apellido = 'Ruiz,Peña' WHERE idusuario = ?", id);
        MenuActivity m = menu();
        cajon(m, R.id.nav_share);
        Dialog d = dialogo();
        assertEquals("Ana|Ruiz,Peña|clave1|5550001111", campo(d, R.id.datos_nombre) + "|" + campo(d, R.id.datos_apellido) + "|"
                + campo(d, R.id.datos_contrasena) + "|" + campo(d, R.id.datos_numero));
        escribir(d.findViewById(R.id.datos_nombre), "Anabel");
        escribir(d.findViewById(R.id.datos_contrasena), "clave2");
        escribir(d.findViewById(R.id.datos_numero), "5559998888");
        pulsar(d.findViewById(R.id.datos_boton));
        assertEquals("Se han guardado los cambios", toast());
        assertEquals("Anabel|Ruiz,Peña|clave2|5559998888", Telefono.valor("SELECT nombre || '|' || apellido || '|' || contrasena"
                + " || '|' || numero FROM usuarios WHERE idusuario = ?", id));
    }

    @Test public void misDatosIncompletos() throws Exception {
        MenuActivity m = menu();
        cajon(m, R.id.nav_share);
        // Emptying only the surname must be rejected, leaving the stored surname as Ruiz.
        escribir(dialogo().findViewById(R.id.datos_apellido), "");
        pulsar(dialogo().findViewById(R.id.datos_boton));
        assertEquals("Llena los campos completos", toast());
        assertEquals("Ruiz", Telefono.valor("SELECT apellido FROM usuarios"));
    }

    @Test public void buzon() throws Exception {
        String id = usuario(USUARIO, CLAVE);
        MenuActivity m = menu();
        cajon(m, R.id.nav_send);
        opcion(0);
        escribir(dialogo().findViewById(R.id.r_texto), "No llegó el conductor");
        pulsar(dialogo().findViewById(R.id.r_buscar));
        assertEquals("Tu solicitud ha sido enviada", toast());
        // A new message is stored with respuesta "no", which the reply view shows as no answer
        // yet.
        assertEquals("no", Telefono.valor("SELECT respuesta FROM buzon WHERE idusuario = ? AND mensaje = ?", id, "No llegó el conductor"));
        cajon(m, R.id.nav_send);
        opcion(1);
        assertTrue(texto().contains("No hay respuesta aún\nNo llegó el conductor"));
        dialogo().dismiss();
        // The reply also contains a comma, checking that it is displayed intact.
        Telefono.sql("UPDATE buzon SET respuesta = ? WHERE idusuario = ?", "Espera,ahora lo revisamos", id);
        cajon(m, R.id.nav_send);
        opcion(1);
        assertTrue(texto().contains("No llegó el conductor\nEspera,ahora lo revisamos"));
        // Accepting the answered message deletes it from buzon, so the next look finds no pending
        // replies.
        boton(DialogInterface.BUTTON_POSITIVE);
        assertNull(Telefono.valor("SELECT mensaje FROM buzon"));
        cajon(m, R.id.nav_send);
        opcion(1);
        assertTrue(texto().contains("No tienes respuestas pendientes"));
    }
}
