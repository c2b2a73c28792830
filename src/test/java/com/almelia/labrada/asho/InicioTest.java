/*
 * Checks under Robolectric that the package's launcher intent resolves to InicioActivity and that
 * the screen it opens shows the login form: a user field, an empty password field, the log-in
 * button and a close control. Before each test Telefono.preparar() runs, and afterwards
 * ServidorAsho is stopped.
 */
package com.almelia.labrada.asho;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import servidor.ServidorAsho;

@RunWith(RobolectricTestRunner.class)
public class InicioTest {
    @Before public void antes() { Telefono.preparar(); }
    @After public void despues() { ServidorAsho.detener(); }

    @Test public void elLanzadorAbreElInicioDeSesion() {
        Intent lanzador = Telefono.app().getPackageManager().getLaunchIntentForPackage(Telefono.app().getPackageName());
        assertEquals(InicioActivity.class.getName(), lanzador.getComponent().getClassName());
        // setup() takes the activity through create, start and resume, so the views looked up
        // below belong to a fully shown screen built from the real launcher intent.
        InicioActivity a = Robolectric.buildActivity(InicioActivity.class, lanzador).setup().get();
        assertNotNull(a.findViewById(R.id.usuario1));
        assertEquals("", ((EditText) a.findViewById(R.id.password1)).getText().toString());
        assertNotNull(a.findViewById(R.id.fab1));
        assertNotNull(a.findViewById(R.id.inicio_cerrar));
    }
}
