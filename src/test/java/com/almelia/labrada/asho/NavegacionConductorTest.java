/*
 * Exercises the driver screen's bottom navigation. The photo entry shows the stored picture, which
 * can be replaced from the gallery and uploaded. The vehicle entry opens a form filled from the
 * conductores row. miAuto opens that form, and actualizar edits one field, submits it and answers
 * the plates question. Each test then checks toasts, dialog messages and the server's conductores
 * row.
 */
package com.almelia.labrada.asho;

import static com.almelia.labrada.asho.Telefono.valor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.graphics.drawable.BitmapDrawable;
import android.widget.EditText;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Job 7: the bottom navigation of driver mode, "Mi foto" and "Mi auto". */
@RunWith(RobolectricTestRunner.class)
public class NavegacionConductorTest extends PruebaConductor {

    /** "Mi auto": the vehicle form, filled from the server. */
    static Dialog miAuto(ConductorActivity a) {
        tocar(a, R.id.navigation_notifications);
        return ShadowDialog.getLatestDialog();
    }

    static void actualizar(Dialog d, int campo, String valor, int cambianLasPlacas) {
        ((EditText) d.findViewById(campo)).setText(valor);
        pulsar(d.findViewById(R.id.registrar_boton));
        // Every submit asks about the plates, even when only the colour changed, so each save
        // needs an answer.
        assertEquals("¿Estás cambiando el número de placas?", mensaje());
        boton(cambianLasPlacas);
    }

    @Test public void miFotoSeMuestraSeCambiaYSeSube() throws Exception {
        String id = conductorListo();
        ConductorActivity a = conducir().get();
        tocar(a, R.id.navigation_dashboard);
        ImageView foto = ShadowDialog.getLatestDialog().findViewById(R.id.imagen_dialogo);
        // Width 6 matches the 6x4 PNG that conductorListo stores in foto.txt. This shows the
        // dialog decodes the stored picture.
        assertEquals(6, ((BitmapDrawable) foto.getDrawable()).getBitmap().getWidth());
        foto.performClick();
        assertEquals("¿Deseas cambiar tu foto de perfil?", mensaje());
        boton(SI);
        responderGaleria(a);
        assertEquals("Tu foto ha sido actualizada", ShadowToast.getTextOfLatestToast());
        String subida = valor("SELECT foto FROM conductores WHERE idusuario = ?", id);
        // The length check rules out a short placeholder; the prefix ties the upload to the file
        // just saved.
        assertTrue(subida.length() > 20 && subida.startsWith(Telefono.leer("foto.txt")));
    }

    @Test public void siLaFotoNoSeLeeYYaNoHayGaleriaSeAvisa() throws Exception {
        conductorListo();
        ConductorActivity a = conducir().get();
        tocar(a, R.id.navigation_dashboard);
        ShadowDialog.getLatestDialog().findViewById(R.id.imagen_dialogo).performClick();
        boton(SI);
        // Picks an image that can't be read, then makes further pick requests unresolvable, so the
        // app can only report the failure.
        responderImagenIlegibleYSinGaleria(a);
        assertEquals("Algo salió mal intenta de nuevo", ShadowToast.getTextOfLatestToast());
        // The failure is reported with a toast, and driver mode stays open.
        assertFalse(a.isFinishing());
    }

    @Test public void miAutoSeMuestraYSeGuarda() throws Exception {
        String id = conductorListo();
        ConductorActivity a = conducir().get();
        Dialog d = miAuto(a);
        // Model and plates come from the row built by conductor: "Nissan Tsuru 2015" and ABC123.
        assertEquals("2015", ((EditText) d.findViewById(R.id.registrar_modelo)).getText().toString());
        assertEquals("ABC123", ((EditText) d.findViewById(R.id.registrar_placas)).getText().toString());
        actualizar(d, R.id.registrar_color, "Azul", NO);
        assertEquals("Se han actualizado tus datos", ShadowToast.getTextOfLatestToast());
        assertEquals("Azul", valor("SELECT color FROM conductores WHERE idusuario = ?", id));
        // Saving the colour leaves the auto column untouched.
        assertEquals("Nissan Tsuru 2015", valor("SELECT auto FROM conductores WHERE idusuario = ?", id));
    }

    @Test public void lasPlacasNuevasSeCompruebanAntesDeGuardarse() throws Exception {
        // A second driver already owns XYZ987, for the duplicate check below.
        conductor("77", "XYZ987", VIGENTE, "1", "0");
        String id = conductorListo();
        ConductorActivity a = conducir().get();
        Dialog d = miAuto(a);
        actualizar(d, R.id.registrar_placas, "QQQ111", NO);
        // Changing the plates but answering NO is refused, and nothing is saved.
        assertEquals("El número de placas no debe cambiar", ShadowToast.getTextOfLatestToast());
        actualizar(d, R.id.registrar_placas, "QQQ111", SI);
        assertEquals("QQQ111", valor("SELECT placas FROM conductores WHERE idusuario = ?", id));
        // A fresh form is opened. Plates owned by another driver are rejected, this driver keeps
        // QQQ111, and driver 77's row stays as it was.
        actualizar(miAuto(a), R.id.registrar_placas, "XYZ987", SI);
        assertEquals("Las placas que estás intentando registrar ya están registradas", mensaje());
        assertEquals("QQQ111", valor("SELECT placas FROM conductores WHERE idusuario = ?", id));
        assertNotNull(valor("SELECT placas FROM conductores WHERE idusuario = '77' AND placas = 'XYZ987'"));
    }
}
