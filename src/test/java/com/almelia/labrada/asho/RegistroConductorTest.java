/*
 * Drives the driver sign-up screen end to end and checks the outcome in three places: the server's
 * tables, the toast text and the next screen started. formulario reaches the form through the main
 * menu and builds the activity from the very intent the menu started, so the screen opens as it
 * would in the app. llenar fills the five vehicle fields and submits them. The tests cover a
 * sign-up with a profile photo, a photo that cannot be read, rejected input, and plates that are
 * already registered.
 */
package com.almelia.labrada.asho;

import static com.almelia.labrada.asho.Telefono.valor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Job 1: a user registers his vehicle (NuevoConductorActivity) from the menu's "Asho conductor". */
@RunWith(RobolectricTestRunner.class)
public class RegistroConductorTest extends PruebaConductor {

    /** Menu → "Asho conductor" → "Registrarme" → the registration screen. */
    static NuevoConductorActivity formulario() {
        // The next-started-activity record is read from this menu instance, so the registration
        // intent must come from it.
        MenuActivity m = menu();
        ashoConductor(m, 1);
        Intent i = shadowOf(m).getNextStartedActivity();
        // Stops the test early if menu option 1 leads anywhere but the registration screen, before
        // views are looked up on the wrong activity.
        assertEquals(NuevoConductorActivity.class.getName(), i.getComponent().getClassName());
        // setup() runs create, start and resume, so the form's views exist before the test writes
        // into them.
        return Robolectric.buildActivity(NuevoConductorActivity.class, i).setup().get();
    }

    /**
     * Brand, type and color are fixed. Only model year and plates vary, because those are the
     * fields the rejection tests need.
     */
    static void llenar(Activity a, String modelo, String placas) {
        ((EditText) a.findViewById(R.id.registrar_auto5)).setText("Nissan");
        ((EditText) a.findViewById(R.id.registrar_tipo5)).setText("Versa");
        ((EditText) a.findViewById(R.id.registrar_modelo5)).setText(modelo);
        ((EditText) a.findViewById(R.id.registrar_color5)).setText("Gris");
        ((EditText) a.findViewById(R.id.registrar_placas5)).setText(placas);
        // Submits at once, so each call is one full attempt, and a second call on the same
        // activity is a second submission.
        tocar(a, R.id.aceptar11);
    }

    @Test public void registrarseComoConductorConFoto() throws Exception {
        String id = sesion("nuevo");
        NuevoConductorActivity a = formulario();
        tocar(a, R.id.mifoto5);
        assertEquals("¿Deseas agregar tu foto de perfil?", mensaje());
        boton(SI);
        responderGaleria(a);
        llenar(a, "2018", "XYZ987");
        assertEquals("Felicidades ya puedes empezar a conducir", ShadowToast.getTextOfLatestToast());
        // The stored auto value joins brand, type and model with spaces: "Nissan", "Versa" and
        // "2018" give "Nissan Versa 2018".
        assertEquals("Nissan Versa 2018", valor("SELECT auto FROM conductores WHERE idusuario = ?", id));
        assertEquals(VIGENTE, valor("SELECT vigencia FROM conductores WHERE idusuario = ?", id));
        String foto = valor("SELECT foto FROM conductores WHERE idusuario = ?", id);
        // The saved photo must start with the text kept in foto.txt and be longer than 20
        // characters.
        assertTrue(foto.length() > 20 && foto.startsWith(Telefono.leer("foto.txt")));
        assertEquals(MenuActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }

    @Test public void siLaFotoNoSeLeeYYaNoHayGaleriaSeAvisa() throws Exception {
        sesion("nuevo");
        NuevoConductorActivity a = formulario();
        tocar(a, R.id.mifoto5);
        boton(SI);
        responderImagenIlegibleYSinGaleria(a);
        assertEquals("Algo salió mal intenta de nuevo", ShadowToast.getTextOfLatestToast());
        // After the failed photo read, the form stays open for another try.
        assertFalse(a.isFinishing());
    }

    @Test public void camposVaciosYModelosAnterioresA2007SeRechazan() throws Exception {
        sesion("nuevo");
        NuevoConductorActivity a = formulario();
        // Empty plates are refused first. Then 2006 with plates filled in is refused by the
        // model-year rule.
        llenar(a, "2018", "");
        assertEquals("Complete todos los campos", ShadowToast.getTextOfLatestToast());
        llenar(a, "2006", "XYZ987");
        assertEquals("El modelo del auto no puede ser inferior a 2007", ShadowToast.getTextOfLatestToast());
        // Neither refused attempt leaves any row in conductores.
        assertNull(valor("SELECT idusuario FROM conductores"));
    }

    @Test public void placasYaRegistradasOfrecenLlamarAlSoporteOEscribirle() throws Exception {
        // Another driver already holds XYZ987, so the same plates entered by user nuevo hit the
        // duplicate check.
        conductor("77", "XYZ987", VIGENTE, "1", "0");
        String id = sesion("nuevo");
        NuevoConductorActivity a = formulario();
        llenar(a, "2018", "XYZ987");
        assertTrue(mensaje().startsWith("Las placas que estás intentando registrar ya están registradas"));
        // The first yes answers the duplicate notice and the second confirms the call, which must
        // then start a call intent.
        boton(SI);
        boton(SI);
        Intent llamada = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, llamada.getAction());
        assertEquals("tel:5551234567", llamada.getDataString());
        // Submitting again brings the duplicate notice back. Answering no opens the
        // written-message dialog instead of the call.
        tocar(a, R.id.aceptar11);
        boton(NO);
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.r_texto)).setText("Mis placas son mías");
        pulsar(ShadowDialog.getLatestDialog().findViewById(R.id.r_buscar));
        assertEquals("Mis placas son mías", valor("SELECT mensaje FROM buzon WHERE idusuario = ?", id));
        // Writing to support leaves the vehicle unregistered.
        assertNull(valor("SELECT idusuario FROM conductores WHERE idusuario = ?", id));
    }
}
