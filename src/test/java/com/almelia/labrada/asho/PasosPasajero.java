package com.almelia.labrada.asho;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.support.design.widget.NavigationView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import servidor.ServidorAsho;

/** What a passenger does on the app's screens, shared by the passenger tests (issue 5) and, through PruebaConductor, the driver's. */
abstract class PasosPasajero {
    static final String USUARIO = "ana", CLAVE = "clave1";

    @Before public void antes() { Telefono.preparar(); }
    @After public void despues() { ServidorAsho.detener(); }

    /** A user on the server, as sign-up leaves it; returns its idusuario. */
    static String usuario(String usuario, String clave) throws Exception {
        return usuario(usuario, clave, "5550001111");
    }

    static String usuario(String usuario, String clave, String numero) throws Exception {
        Telefono.sql("INSERT INTO usuarios(usuario, contrasena, nombre, apellido, numero, otro)"
                + " VALUES(?, ?, 'Ana', 'Ruiz', ?, '0')", usuario, clave, numero);
        return Telefono.valor("SELECT idusuario FROM usuarios WHERE usuario = ?", usuario);
    }

    /** The app opened from its launcher. */
    static InicioActivity inicio() {
        Intent lanzador = Telefono.app().getPackageManager().getLaunchIntentForPackage(Telefono.app().getPackageName());
        return Robolectric.buildActivity(InicioActivity.class, lanzador).setup().get();
    }

    static void entrar(InicioActivity a, String usuario, String clave, boolean recordar) {
        escribir(a.findViewById(R.id.usuario1), usuario);
        escribir(a.findViewById(R.id.password1), clave);
        if (recordar) pulsar(a.findViewById(R.id.recordar1));
        pulsar(a.findViewById(R.id.fab1));
    }

    /** A user logs in from the launcher and lets the menu's ad run out: MenuActivity with TrayectoFragment1. */
    static MenuActivity menu() throws Exception {
        if (Telefono.valor("SELECT idusuario FROM usuarios WHERE usuario = ?", USUARIO) == null) usuario(USUARIO, CLAVE);
        entrar(inicio(), USUARIO, CLAVE, false);
        MenuActivity m = siguiente(MenuActivity.class);
        Telefono.pasar(4);
        pulsar(dialogo().findViewById(R.id.xml_publicidad_boton));
        return m;
    }

    /** The next activity the app started of that class, brought up as the system would. */
    static <T extends Activity> T siguiente(Class<T> clase) {
        return Robolectric.buildActivity(clase, iniciada(clase)).setup().get();
    }

    static Intent iniciada(Class<?> clase) {
        for (Intent i; (i = shadowOf(Telefono.app()).getNextStartedActivity()) != null; ) {
            if (i.getComponent().getClassName().equals(clase.getName())) return i;
        }
        throw new AssertionError(clase.getSimpleName() + " was not started");
    }

    static Intent servicio(Class<?> clase) {
        Intent i = iniciado(clase);
        if (i == null) throw new AssertionError(clase.getSimpleName() + " was not started");
        return i;
    }

    /** The app's next start of that service since the last look, or null. */
    static Intent iniciado(Class<?> clase) {
        for (Intent i; (i = shadowOf(Telefono.app()).getNextStartedService()) != null; ) {
            if (i.getComponent().getClassName().equals(clase.getName())) return i;
        }
        return null;
    }

    static boolean detenido(Class<?> clase) {
        for (Intent i; (i = shadowOf(Telefono.app()).getNextStoppedService()) != null; ) {
            if (i.getComponent().getClassName().equals(clase.getName())) return true;
        }
        return false;
    }

    static void pulsar(View v) {
        assertNotNull(v);
        v.performClick();
        Telefono.esperar();
    }

    static void escribir(View v, String texto) {
        ((EditText) v).setText(texto);
    }

    /** The dialog on top of the screen (the last one shown that is still showing). */
    static Dialog dialogo() {
        List<Dialog> ds = ShadowDialog.getShownDialogs();
        for (int i = ds.size() - 1; i >= 0; i--) if (ds.get(i).isShowing()) return ds.get(i);
        return null;
    }

    /** Every text the top dialog shows. */
    static String texto() {
        StringBuilder b = new StringBuilder();
        juntar(dialogo().getWindow().getDecorView(), b);
        return b.toString();
    }

    private static void juntar(View v, StringBuilder b) {
        if (v instanceof TextView) b.append(((TextView) v).getText()).append('\n');
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) juntar(((ViewGroup) v).getChildAt(i), b);
    }

    /** Presses a button (DialogInterface.BUTTON_POSITIVE, ...) of the top dialog. */
    static void boton(int cual) {
        Dialog d = dialogo();
        pulsar(d instanceof android.support.v7.app.AlertDialog ? ((android.support.v7.app.AlertDialog) d).getButton(cual)
                : ((android.app.AlertDialog) d).getButton(cual));
    }

    /** Taps an item of the top dialog's list. */
    static void opcion(int posicion) {
        Dialog d = dialogo();
        ListView l = d instanceof android.support.v7.app.AlertDialog ? ((android.support.v7.app.AlertDialog) d).getListView()
                : ((android.app.AlertDialog) d).getListView();
        l.performItemClick(null, posicion, posicion);
        Telefono.esperar();
    }

    /** Picks an entry of the menu's drawer. */
    static void cajon(MenuActivity m, int id) {
        ((NavigationView) m.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(id, 0);
        Telefono.esperar();
    }

    static GoogleMap mapa(Activity a) {
        return ((MapView) a.findViewById(R.id.mapView)).getMap();
    }

    static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }
}
