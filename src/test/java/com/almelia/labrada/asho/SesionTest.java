/*
 * Covers the passenger account flows: sign-up from the login screen, login with and without
 * remembering the credentials, rejected attempts, and logout. Each test drives the real
 * activities. It checks the toast text, the files the app keeps on the phone (usuario.txt,
 * contraseña.txt, idusuario.txt) and the server rows read through Telefono.valor. Stopping
 * ServidorAsho partway through a test is how the no-network message is reached.
 */
package com.almelia.labrada.asho;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import servidor.ServidorAsho;

/** Issue 5, jobs 1 and 2: sign up, log in, stay logged in, log out. */
@RunWith(RobolectricTestRunner.class)
public class SesionTest extends PasosPasajero {

    /**
     * Uses a fixed name, surname and number so that registroYEntrada can find the new row by all
     * of them at once, then submits.
     */
    private static void registrar(RegistroActivity r, String usuario) {
        escribir(r.findViewById(R.id.registro_usuario), usuario);
        escribir(r.findViewById(R.id.registro_contrasena), CLAVE);
        escribir(r.findViewById(R.id.registro_nombre), "Ana");
        escribir(r.findViewById(R.id.registro_apellido), "Ruiz");
        escribir(r.findViewById(R.id.registro_numero), "5550001111");
        pulsar(r.findViewById(R.id.registro_registrarme));
    }

    @Test public void registroYEntrada() throws Exception {
        registrar(pantallaRegistro(), USUARIO);
        assertEquals("Tu usuario ha sido creado", toast());
        // Matches every field in one query, so a null id means at least one field was stored
        // differently.
        String id = Telefono.valor("SELECT idusuario FROM usuarios WHERE usuario = ? AND contrasena = ? AND nombre = 'Ana'"
                + " AND apellido = 'Ruiz' AND numero = '5550001111'", USUARIO, CLAVE);
        // The false argument leaves the remember option off, yet idusuario.txt is still written,
        // as the last assertion shows.
        entrar(siguiente(InicioActivity.class), USUARIO, CLAVE, false);
        assertEquals(id, iniciada(MenuActivity.class).getStringExtra("idUsuarioEstatus"));
        assertEquals(id, Telefono.leer("idusuario.txt"));
    }

    /**
     * Three refusals in order: empty form, a user name already taken, then no network. The screen
     * stays open throughout.
     */
    @Test public void registroRechazado() throws Exception {
        usuario(USUARIO, CLAVE);
        RegistroActivity r = pantallaRegistro();
        pulsar(r.findViewById(R.id.registro_registrarme));
        assertEquals("Complete todos los campos", toast());
        registrar(r, USUARIO);
        // usuario(USUARIO, CLAVE) already created this name, so registering it again fails on the
        // server.
        assertEquals("No se pudo crear el usuario", toast());
        ServidorAsho.detener();
        // A new name is used so the stopped server is the only cause of failure.
        registrar(r, "otra");
        assertEquals("Asho app no tiene acceso a internet", toast());
        assertFalse(r.isFinishing());
    }

    /** The sign-up screen, reached from the login screen. */
    private static RegistroActivity pantallaRegistro() {
        // The button with id inicio_cerrar opens the sign-up screen, which siguiente then checks.
        pulsar(inicio().findViewById(R.id.inicio_cerrar));
        return siguiente(RegistroActivity.class);
    }

    @Test public void recordarGuardaLosDatosYElSiguienteInicioEntraSolo() throws Exception {
        String id = usuario(USUARIO, CLAVE);
        // The true argument asks to remember the data, which brings up the save prompt.
        entrar(inicio(), USUARIO, CLAVE, true);
        assertTrue(texto().contains("¿Deseas guardar tus datos en este dispositivo?"));
        boton(DialogInterface.BUTTON_POSITIVE);
        assertEquals(USUARIO, Telefono.leer("usuario.txt"));
        assertEquals("9010e72389a80487d473017425c6ec7951068abed82a4df32459c91f0e45d2ea", Telefono.leer("contraseña.txt")); // SHA-256 of CLAVE
        assertEquals(id, Telefono.leer("idusuario.txt"));
        iniciada(MenuActivity.class);
        // A second login screen built after the files are saved goes straight to the menu with the
        // stored id and user name, and finishes itself.
        InicioActivity otra = inicio();
        Intent i = iniciada(MenuActivity.class);
        assertEquals(id, i.getStringExtra("idUsuarioEstatus"));
        assertEquals(USUARIO, i.getStringExtra("usuariousuario"));
        assertTrue(otra.isFinishing());
    }

    @Test public void entradaRechazada() throws Exception {
        usuario(USUARIO, CLAVE);
        InicioActivity a = inicio();
        entrar(a, USUARIO, "otra", false);
        assertEquals("Contraseña incorrecta", toast());
        // A wrong password clears only the password field. Further down, an unknown user clears
        // only the user field.
        assertEquals("", ((EditText) a.findViewById(R.id.password1)).getText().toString());
        entrar(a, "nadie", CLAVE, false);
        assertEquals("El usuario no existe", toast());
        assertEquals("", ((EditText) a.findViewById(R.id.usuario1)).getText().toString());
        ServidorAsho.detener();
        entrar(a, USUARIO, CLAVE, false);
        assertEquals("Asho app no tiene acceso a internet", toast());
        // None of the three failed attempts started an activity.
        assertNull(shadowOf(Telefono.app()).getNextStartedActivity());
    }

    @Test public void cerrarSesion() throws Exception {
        MenuActivity m = menu();
        // The settings menu item is the logout action.
        shadowOf(m).clickMenuItem(R.id.action_settings);
        assertTrue(texto().contains("¿Deseas cerrar tu sesión?"));
        boton(DialogInterface.BUTTON_POSITIVE);
        assertNull(Telefono.leer("usuario.txt"));
        assertNull(Telefono.leer("contraseña.txt"));
        assertNull(Telefono.leer("idusuario.txt"));
        assertTrue(m.isFinishing());
        // After logout the login screen opens and stays open, and nothing else is started after
        // it.
        InicioActivity a = siguiente(InicioActivity.class);
        assertFalse(a.isFinishing());
        assertNull(shadowOf(Telefono.app()).getNextStartedActivity());
    }
}
