package com.almelia.labrada.asho;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import servidor.ServidorAsho;

/**
 * The start (not a test; the README's start command runs it alone): the server stand-in comes up, the phone
 * grants the location permissions with the GPS on inside the seeded zone, and the app opens from its
 * launcher intent; a PNG of the screen is written and its path printed.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ArranqueAsho {
    @Test public void arrancar() throws Exception {
        Telefono.preparar();
        Intent lanzador = Telefono.app().getPackageManager().getLaunchIntentForPackage(Telefono.app().getPackageName());
        Activity a = Robolectric.buildActivity(InicioActivity.class, lanzador).setup().visible().get();
        Telefono.esperar();
        View v = a.getWindow().getDecorView();
        Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(b));
        File png = new File("target/asho.png").getAbsoluteFile();
        try (FileOutputStream f = new FileOutputStream(png)) {
            b.compress(Bitmap.CompressFormat.PNG, 100, f);
        }
        System.out.println("Pantalla de Asho: " + png);
        ServidorAsho.detener();
    }
}
