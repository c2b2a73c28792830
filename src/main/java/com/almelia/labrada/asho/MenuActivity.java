/*
 * Runs the main menu screen of a ride-request client. On creation it fetches a promotional banner
 * and then adds the main fragment. The navigation drawer opens dialogs for trip status and
 * cancellation, saved destinations, driver sign-in or registration, profile editing and a support
 * mailbox. Each server action is a private AsyncTask: onPreExecute shows a shared progress dialog,
 * doInBackground makes one HTTP request, and the task returns a short string ("si", "no", "ii" for
 * a failed request, or payload data) that onPostExecute turns into a toast, a dialog or the next
 * task. Longer flows are chains of tasks, such as geocode destination, reverse-geocode origin,
 * pick the nearest zone, show the fare and insert the trip. State shared along these chains lives
 * in activity fields, in small private files such as idusuario.txt and posibleCancel.txt, and in a
 * local SQLite table of saved destinations.
 */
package com.almelia.labrada.asho;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.NavigationView;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.SphericalUtil;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.Authenticator;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.PasswordAuthentication;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MenuActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener,
        View.OnClickListener, GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener{

    /**
     * Minimum accepted car model year, checked in registrarDialog. A model parsed below this value
     * is rejected with a toast and the dialog stays open, so "2006" fails and "2007" passes.
     */
    int año=2007;
    /**
     * The activity itself, kept as a Context field so inner task classes and anonymous listeners
     * can build toasts, dialogs and intents, where a bare this would refer to the listener object.
     */
    Context c = this;
    /**
     * Two progress dialogs created in onCreate. Most tasks reuse p. misDatos, buscarCurso and
     * buscarConductor use pp, so a pp task started from a p task's onPostExecute (buscarViajes1
     * starting buscarCurso) shows its own dialog after p has been cancelled.
     */
    ProgressDialog p, pp;

    /**
     * Current origin latitude and longitude. Both being 0.0 is read throughout as "position not
     * yet known". obtenerubicacion ignores null locations, so the values stay 0.0 until a real fix
     * arrives. buscarDireccionDI overwrites them with the coordinates of a typed origin.
     */
    double lat=0.0;
    double lan=0.0;
    /**
     * Toast text that every task shows when its result is "ii", the marker for an exception or a
     * non-200 response.
     */
    String accesoInternet = "Asho app no tiene acceso a internet";
    /**
     * HTTP authentication credentials loaded from string resources and returned by the
     * Authenticator that each backend task installs. These are separate from the login data kept
     * in usuario.txt and contraseña.txt.
     */
    String usuario, contraseña;
    /**
     * Base URLs read from resources. servidor prefixes every backend path. servidorMapas prefixes
     * the geocoding calls, which install no Authenticator of their own.
     */
    String servidor, servidorMapas;

    /**
     * User id read from idusuario.txt by leerenmemoria. Tasks that put it into a URL or JSON body
     * call leerenmemoria in onPreExecute, on the UI thread, so the field is filled before
     * doInBackground reads it on the worker thread.
     */
    String idusuario;

    int PLACE_AUTOCOMPLETE_REQUEST_CODE = 1;


    protected GoogleApiClient googleApiClient;

    /**
     * Handle to the local destinations database. Each operation reopens it through
     * BaseDatosDestinos and closes it when done, so the handle must not be reused across calls.
     */
    SQLiteDatabase destinos;
    /**
     * Assigned by miubicación1 and by the position checks in the menu dialogs. onStop and
     * buscarDireccionDI test it for null before removing updates, because it stays null until one
     * of those runs.
     */
    LocationManager locationmanager;


    /**
     * Ad image decoded on publicidad's worker thread and read by its onPostExecute on the UI
     * thread. It stays null when the server reports no image.
     */
    Bitmap bitmap;
    /**
     * inicioDir receives the origin address confirmed in verificarInicio. finalDir holds the
     * stored address of the chosen destination, which insertarViajes writes to direccionFinal.txt
     * once the server accepts the trip.
     */
    String inicioDir,finalDir;
    /**
     * Destination coordinates as strings taken from the geocoder's JSON. buscarDireccionFinal sets
     * them and costoTarifa parses them, so they are null until a destination has been resolved in
     * the current session.
     */
    String finlat, finlan;

    /**
     * Zone id and currency picked by escogerZona for the current origin. insertarViaje sends both
     * with the trip.
     */
    String idzona;
    /**
     * Comma-joined "lat,lan,finlat,finlan" built by insertarViaje. guardarenmemoriaCoor writes it
     * to memoCoordenadas.txt only after the server accepts the trip.
     */
    String memoCoor;
    String moneda;

    /**
     * Loads the server URLs and credentials into fields before starting publicidad, because that
     * task reads them on its worker thread. The progress dialogs must exist first as well, since
     * publicidad's onPreExecute shows p at once. The drawer toggle and navigation listener are
     * wired afterwards and do not depend on the task's result.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_menu);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        pp = new ProgressDialog(c);
        p = new ProgressDialog(c);
        servidor = getResources().getString(R.string.servicio_internet);
        servidorMapas = getResources().getString(R.string.servicio_mapas);
        usuario = getResources().getString(R.string.usuario_internet);
        contraseña = getResources().getString(R.string.contraseña_internet);

        // Fetches the menu ad. Its onPostExecute decides when cambio adds the main fragment, and
        // it finishes this activity if the request fails.
        publicidad pb = new publicidad();
        pb.execute();

        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.setDrawerListener(toggle);
        toggle.syncState();

        NavigationView navigationView = findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);
    }

    /**
     * Adds a new TrayectoFragment1 into the R.id.cambio container. It uses add rather than
     * replace, so every call stacks another instance. publicidad calls it once per path: right
     * away when there is no ad, or when the ad dialog is closed.
     */
    private void cambio(){
        FragmentManager fragmentmanager = getSupportFragmentManager();
        FragmentTransaction transaccion = fragmentmanager.beginTransaction();
        TrayectoFragment1 fragment = new TrayectoFragment1();
        transaccion.add(R.id.cambio, fragment);
        transaccion.commit();
    }

    /**
     * Closes the drawer if it is open. Only a back press with the drawer closed reaches the
     * default handling and leaves the activity.
     */
    @Override
    public void onBackPressed() {
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu, menu);
        return true;
    }



    /**
     * The settings item works as logout. After confirmation it empties usuario.txt, contraseña.txt
     * and idusuario.txt, opens InicioActivity and finishes this screen. Every other item goes to
     * the default handler, whose return value is passed through.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        boolean bo=false;

        if (id == R.id.action_settings) {
            AlertDialog.Builder a = new AlertDialog.Builder(this);
            a.setTitle("¿Deseas cerrar tu sesión?");
            a.setPositiveButton("Aceptar", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    try{
                    try {
                        // MODE_PRIVATE opens each file for overwrite, so writing an empty string
                        // leaves all three files empty. A later leerenmemoria then gets null from
                        // readLine and idusuario becomes null.
                        OutputStreamWriter usr = new OutputStreamWriter(openFileOutput("usuario.txt", Context.MODE_PRIVATE));
                        OutputStreamWriter con = new OutputStreamWriter(openFileOutput("contraseña.txt", Context.MODE_PRIVATE));
                        OutputStreamWriter conid = new OutputStreamWriter(openFileOutput("idusuario.txt", Context.MODE_PRIVATE));

                        usr.write("");
                        con.write("");
                        conid.write("");


                        usr.close();
                        con.close();
                        conid.close();

                        Intent i = new Intent(MenuActivity.this, InicioActivity.class);
                        startActivity(i);
                        finish();
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    }catch (Exception e){
                        Toast.makeText(MenuActivity.this, "No se ha completado la solicitud", Toast.LENGTH_SHORT).show();
                    }
                    dialog.dismiss();
                }
            });
            a.show();
            bo=true;
        }else{
            bo=super.onOptionsItemSelected(item);
        }

        return bo;
    }

    /**
     * Routes drawer items to dialogs or tasks, then closes the drawer and returns true so the item
     * shows as selected. An id not listed here only closes the drawer.
     */
    @SuppressWarnings("StatementWithEmptyBody")
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Handle navigation view item clicks here.
        int id = item.getItemId();

        FragmentManager menufragment = getSupportFragmentManager();
        if (id == R.id.nav_camera) {
            destinoMiViaje();
        } else if (id == R.id.nav_gallery) {
            destinoDialog();
        } else if (id == R.id.nav_manage) {
            dialogConductor();
        } else if (id == R.id.nav_share) {
            // Fetches the profile. misDatos.onPostExecute then opens the edit dialog with the
            // current values.
            misDatos md = new misDatos();
            md.execute();
        } else if (id == R.id.nav_send) {
            dialogBuzon();
        }

        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    /**
     * Callbacks required by the implemented GoogleApiClient interfaces. All three take no action.
     */
    @Override
    public void onConnected(@Nullable Bundle bundle) {

    }

    @Override
    public void onConnectionSuspended(int i) {

    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {

    }




    /**
     * Reads the first line of idusuario.txt into idusuario. A missing file is only logged and
     * leaves the previous value. An empty file gives null. It runs synchronously on the calling
     * thread, which is why tasks call it from onPreExecute rather than from doInBackground.
     */
    private void leerenmemoria() {
        try {

            BufferedReader leerIdusuario = new BufferedReader(new InputStreamReader(openFileInput("idusuario.txt")));
            idusuario = leerIdusuario.readLine();

            leerIdusuario.close();


        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Trip menu. Item 0 needs a known position and an enabled GPS provider, then asks the server
     * through buscarConductor whether a driver has taken the trip. Item 1 asks for confirmation
     * and then runs eliminarViaje.
     */
    private void destinoMiViaje() {
        android.support.v7.app.AlertDialog.Builder al = new android.support.v7.app.AlertDialog.Builder(this);
        CharSequence[] ch = new CharSequence[2];
        ch[0] = "Estatus de mi viaje";
        ch[1] = "Cancelar viaje actual";


        al.setTitle("Destinos");
        al.setItems(ch, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, int which) {
                if (which == 0) {
                    // Both coordinates 0.0 is the "no fix yet" marker set by the field defaults.
                    if(lat==0.0 && lan==0.0){
                        Toast.makeText(c, "Tu posición no ha sido identificada", Toast.LENGTH_SHORT).show();
                    }else {

                        locationmanager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
                        // Checks the GPS provider specifically, even though miubicación1 can also
                        // get a fix from the network provider.
                        if (!locationmanager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                            Toast.makeText(c, "Para usar la aplicación debe estar activado el GPS y/o permitir el acceso a tu ubicación revisa tu configuración", Toast.LENGTH_LONG).show();
                        }else{
                            buscarConductor b = new buscarConductor();
                            b.execute();
                        }
                    }
                    dialog.dismiss();
                } else if (which == 1) {
                    android.support.v7.app.AlertDialog.Builder all = new android.support.v7.app.AlertDialog.Builder(MenuActivity.this);
                    all.setTitle("¿Deseas continuar?");
                    all.setPositiveButton("Aceptar", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // eliminarViaje reads posibleCancel.txt with readLine. An empty file
                            // returns null and contentEquals then throws. This catch turns any
                            // such runtime failure into the same "no trips to cancel" toast.
                            try{
                            eliminarViaje();
                            }catch (Exception e){
                                Toast.makeText(c, "No tienes viajes que cancelar", Toast.LENGTH_SHORT).show();
                            }
                            dialog.dismiss();
                        }
                    });
                    all.show();
                    // Closes the list dialog at once. The confirmation dialog built above stays on
                    // screen on its own.
                    dialog.dismiss();
                }
            }
        });
        al.show();
    }

    /**
     * posibleCancel.txt holds "cancelar" after a trip is inserted, and "no" after the trip is
     * cancelled, deleted or taken by a driver. Only "cancelar" starts the server-side check chain
     * through buscarViajes1. A missing file or any other content shows the no-trip toast.
     */
    private void eliminarViaje() {
        try {

            BufferedReader leerPosibleCancel = new BufferedReader(new InputStreamReader(openFileInput("posibleCancel.txt")));
            String as = leerPosibleCancel.readLine();

            // contentEquals is an exact, case-sensitive match, so "Cancelar" or a trailing space
            // would not count.
            if (as.contentEquals("cancelar")) {
                buscarViajes1 bl = new buscarViajes1();
                bl.execute();
            } else {
                Toast.makeText(c, "No tienes viajes que cancelar", Toast.LENGTH_SHORT).show();
            }

            leerPosibleCancel.close();


        } catch (FileNotFoundException e) {
            e.printStackTrace();
            Toast.makeText(c, "No tienes viajes que cancelar", Toast.LENGTH_SHORT).show();
        } catch (IOException e) {
            e.printStackTrace();
            Toast.makeText(c, "No tienes viajes que cancelar", Toast.LENGTH_SHORT).show();
        }
    }


    /**
     * Destination menu. Item 0 starts the trip request chain (buscarViajes, then
     * buscarCancelados1, then leerDestinos1). Item 1 adds a destination and item 2 lists
     * destinations for deletion. Exceptions from items 0 and 2 are caught and ignored.
     */
    private void destinoDialog() {
        android.support.v7.app.AlertDialog.Builder al = new android.support.v7.app.AlertDialog.Builder(this);
        CharSequence[] ch = new CharSequence[3];
        ch[0] = "Mis destinos";
        ch[1] = "Añadir destino";
        ch[2] = "Eliminar destino";

        al.setTitle("Destinos");
        al.setItems(ch, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, int which) {
                if (which == 0) {
                    try {
                        if (lat == 0.0 && lan == 0.0) {
                            Toast.makeText(c, "Tu posición no ha sido identificada", Toast.LENGTH_SHORT).show();
                        } else {

                            locationmanager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
                            if (!locationmanager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                                Toast.makeText(c, "Para usar la aplicación debe estar activado el GPS y/o permitir el acceso a tu ubicación revisa tu configuración", Toast.LENGTH_LONG).show();
                            } else {
                                // First step of a new request: the server is asked whether a
                                // pending trip exists, since a pending trip blocks a new one (see
                                // buscarViajes.onPostExecute).
                                buscarViajes bv = new buscarViajes();
                                bv.execute();
                            }
                        }
                    } catch (Exception e) {

                    }
                } else if (which == 1) {
                    añadirDestino();
                } else if (which == 2) {
                    try {
                        eliminarDestino1();
                    } catch (Exception e) {

                    }
                }
            }
        });
        al.show();

    }

    /**
     * Shown by buscarCancelados1 when the server reports a cancelled trip for this user. No new
     * request can be made while that record exists.
     */
    private void tienesCancelados() {
        android.support.v7.app.AlertDialog.Builder a = new android.support.v7.app.AlertDialog.Builder(c);
        a.setTitle("Lo sentimos");
        a.setMessage("En este momento tienes un viaje cancelado, no puedes generar otra solicitud hasta " +
                "que la anterior haya sido corroborada por el conductor que tomó previamente tu viaje, " +
                "a la brevedad posible podrás programar otra solicitud");
        a.show();
    }

    /**
     * Shown when buscarViajes finds a pending trip. It points the user to the cancel entry in the
     * trip menu instead of starting a new request.
     */
    private void dialogCancelar() {
        android.support.v7.app.AlertDialog.Builder a = new android.support.v7.app.AlertDialog.Builder(c);
        a.setMessage("Actualmente tienes un viaje pendiente, para hacer otro debes cancelarlo, " +
                "busca en el menú lateral en el apartado de Mi viaje y selecciona " +
                "Cancelar viaje actual");
        a.show();
    }

    /**
     * Confirmation before recording a cancellation through insertarCancelado. It cannot be
     * cancelled by back or an outside touch, so the user must press a button. insertarCancelado
     * shows it again when the server refuses.
     */
    private void dialogCancelarMostrar() {
        AlertDialog.Builder builder = new AlertDialog.Builder(c);
        builder.setMessage("Para realizar otro viaje debes cancelar el pasado " +
                "¿Estás seguro que deseas cancelarlo?");
        builder.setCancelable(false);
        builder.setPositiveButton("Aceptar", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                insertarCancelado a = new insertarCancelado();
                a.execute();
                dialog.dismiss();
            }
        });
        builder.setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.show();
    }

    /**
     * Opens the database, reads the nombre column of every Misdestinos row and passes the names to
     * misDestinosDialog. An empty table shows a toast instead. Errors during the query are caught
     * and ignored, and the database is closed afterwards.
     */
    private void leerDestinos1() {

        {
            try {
                BaseDatosDestinos baseDatos = new BaseDatosDestinos(this, "BaseDatosDestinos", null, 1);
                destinos = baseDatos.getWritableDatabase();
            } catch (Exception e) {

            }
            ArrayList<String> misDestinos = new ArrayList<>();
            try {

                String[] columna = {"nombre"};
                Cursor c = destinos.query("Misdestinos", columna, null, null, null, null, null);

                // A cursor with zero rows skips the loop. The inner for walks every column of the
                // row, and the query asks only for nombre, so each row adds one entry.
                if (c != null && c.getCount() > 0) {
                    c.moveToFirst();
                    do {
                        for (int i = 0; i < c.getColumnCount(); i++) {
                            String text = c.getString(i);
                            misDestinos.add(text);
                        }
                    } while (c.moveToNext());
                }
                c.close();

                if (misDestinos.size() != 0) {
                    // Copies the list into a CharSequence array because AlertDialog.setItems takes
                    // one. Index i here equals the which index that the click callback later
                    // receives.
                    CharSequence[] destin = new CharSequence[misDestinos.size()];

                    for (int i = 0; i < misDestinos.size(); i++) {
                        destin[i] = misDestinos.get(i);
                    }

                    misDestinosDialog(destin);

                } else {
                    Toast.makeText(this, "Aún no tienes destinos", Toast.LENGTH_LONG).show();
                }
            } catch (Exception e) {

            }
            destinos.close();
        }

    }

    /**
     * Lists the saved destination names. A tap passes the chosen name to destinosGuardados1, which
     * resolves it to an address and continues the request flow.
     */
    private void misDestinosDialog(final CharSequence[] des) {
        android.support.v7.app.AlertDialog.Builder al = new android.support.v7.app.AlertDialog.Builder(this);
        al.setTitle("Mis destinos");
        al.setItems(des, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, int which) {

                String a = des[which].toString();
                destinosGuardados1(a);

            }
        });

        al.show();
    }

    /**
     * Looks up the address stored under name des, keeps it in finalDir and direccionFinal.txt, and
     * geocodes it with buscarDireccionFinal. When several rows share the name, the loop overwrites
     * a on each row and keeps the last row's address.
     */
    private void destinosGuardados1(String des) {

        try {
            BaseDatosDestinos baseDatos = new BaseDatosDestinos(this, "BaseDatosDestinos", null, 1);
            destinos = baseDatos.getWritableDatabase();
        } catch (Exception e) {

        }
        String a = "";
        try {

            String[] array = {des};

            Cursor c = destinos.rawQuery("SELECT direccion FROM Misdestinos WHERE nombre=?", array);

            if (c != null && c.getColumnCount() > 0) {
                c.moveToFirst();
                do {
                    a = c.getString(0);
                } while (c.moveToNext());
            }
            c.close();

            if (a != null) {

                finalDir = a;

                // Builds a query value by URL-encoding each space-separated word and joining the
                // words with '+'. For example "Av Juarez 10" splits into three words and becomes
                // "Av+Juarez+10". A single word is encoded as a whole. Two consecutive spaces give
                // an empty word and so "++" in the result.
                String[] as = a.split(" ");
                if (as.length < 2) {
                    buscarDireccionFinal bf = new buscarDireccionFinal();
                    bf.execute(URLEncoder.encode(a, "UTF-8"));
                } else {
                    String b = "";

                    for (int i = 0; i < as.length; i++) {
                        if (i == as.length - 1) {
                            b = b + URLEncoder.encode(as[i], "UTF-8");

                        } else if (i < as.length - 1) {
                            b = b + URLEncoder.encode(as[i], "UTF-8") + "+";
                        }
                    }


                    buscarDireccionFinal bf = new buscarDireccionFinal();
                    bf.execute(b);
                }

            } else {

                Toast.makeText(this, "El destino ya no existe", Toast.LENGTH_SHORT).show();
            }

            // Written before geocoding finishes. insertarViajes writes finalDir to the same file
            // again once the server accepts the trip.
            try {
                OutputStreamWriter usr = new OutputStreamWriter(openFileOutput("direccionFinal.txt", Context.MODE_PRIVATE));
                usr.write(a);
                usr.close();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }

        } catch (Exception e) {

        }
        destinos.close();
    }

    /**
     * Asks the user to confirm the reverse-geocoded origin. Yes stores it in inicioDir and
     * direccionInicio.txt and starts hacerViaje (zone lookup, fare, insert). No opens
     * escribirInicio to type an origin, which returns here through buscarDireccionDI and
     * buscarDireccionInicio.
     */
    private void verificarInicio(final String dirr) {
        if (dirr != "") {
            android.support.v7.app.AlertDialog.Builder a = new android.support.v7.app.AlertDialog.Builder(this);
            a.setTitle("Verifica tu punto de origen");
            a.setMessage("¿Estás seguro que tu dirección de origen es la siguiente?\n\n" + dirr);
            a.setPositiveButton("Si, Continuar", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    inicioDir = dirr;
                    // hacerViaje only starts an async task. This click handler runs on the UI
                    // thread, so the file write below finishes before that task's onPostExecute
                    // can run.
                    hacerViaje();
                    try {
                        OutputStreamWriter usr = new OutputStreamWriter(openFileOutput("direccionInicio.txt", Context.MODE_PRIVATE));
                        usr.write(dirr);
                        usr.close();
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    dialog.dismiss();
                }
            });
            a.setNegativeButton("No, Buscar", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    escribirInicio();
                    dialog.dismiss();
                }
            });
            a.show();
        }
    }

    /**
     * Text-entry dialog for a manual origin. Its button passes the text to buscarPorNombreDI and
     * closes the dialog whatever the lookup returns.
     */
    private void escribirInicio() {
        final Dialog a = new Dialog(this);
        a.requestWindowFeature(Window.FEATURE_NO_TITLE);
        a.setContentView(R.layout.ir1);

        final EditText ed = a.findViewById(R.id.r_texto);
        ed.setHint("  ¿Cúal es tu dirección?");
        Button ac = a.findViewById(R.id.r_buscar);

        ac.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {


                buscarPorNombreDI(ed.getText().toString());

                a.dismiss();
            }
        });

        a.show();

    }

    /**
     * Encodes the typed origin word by word, as destinosGuardados1 does, and geocodes it with
     * buscarDireccionDI. An empty string only shows a toast. An encoding error shows the generic
     * failure toast.
     */
    private void buscarPorNombreDI(String as) {
        try {

            if (as.contentEquals("")) {
                Toast.makeText(this, "Inserta una dirección", Toast.LENGTH_SHORT).show();
            } else {
                String[] a = as.split(" ");
                if (a.length < 2) {
                    buscarDireccionDI aa = new buscarDireccionDI();
                    aa.execute(URLEncoder.encode(as, "UTF-8"));
                } else {
                    String b = "";
                    for (int i = 0; i < a.length; i++) {
                        if (i == a.length - 1) {
                            b = b + URLEncoder.encode(a[i], "UTF-8");

                        } else if (i < a.length - 1) {
                            b = b + URLEncoder.encode(a[i], "UTF-8") + "+";
                        }
                    }

                    buscarDireccionDI aa = new buscarDireccionDI();
                    aa.execute(b);
                }
            }
        } catch (Exception e) {
            Toast.makeText(this, "Algo salió mal", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Entry to the fare step. checarZona downloads every zone, and its onPostExecute calls
     * escogerZona with the parsed lists.
     */
    private void hacerViaje() {
        checarZona a=new checarZona();
        a.execute();
    }

    /**
     * Picks the zone whose centre is nearest the origin (lat, lan), using SphericalUtil's
     * great-circle distance in metres. The five lists are parallel, so index i in each describes
     * the same zone. At least one zone is required. If the nearest zone is 20 km or more away, a
     * "not available" dialog is shown instead of a fare.
     */
    private void escogerZona(ArrayList<Double> latt, ArrayList<Double> lann, ArrayList idz, ArrayList tar, ArrayList mon) {

        String zonaFinal = "";
        String tarifaFinal = "";
        String monFinal = "";

        LatLng inicio = new LatLng(lat, lan);
        double distancia[] = new double[latt.size()];
        double distanciacomienzo[] = new double[latt.size()];

        for (int i = 0; i < latt.size(); i++) {
            LatLng zona = new LatLng(latt.get(i), lann.get(i));
            distancia[i] = SphericalUtil.computeDistanceBetween(inicio, zona);
        }

        // Sorting puts the minimum at index 0 but loses which zone it came from. The second loop
        // below therefore recomputes each distance and matches it against that minimum.
        Arrays.sort(distancia);

        // Example: zones at 5,200 m and 31,000 m sort to [5200, 31000]. 5200 is below 20000, so
        // the 5,200 m zone is chosen and its tariff is shown.
        if (distancia[0] < 20000) {
            for (int i = 0; i < latt.size(); i++) {
                LatLng zona = new LatLng(latt.get(i), lann.get(i));
                distanciacomienzo[i] = SphericalUtil.computeDistanceBetween(inicio, zona);

                // Compares the string forms of two doubles produced by the same call on the same
                // inputs, so the nearest zone matches. When two zones are equally near, the loop
                // keeps overwriting and the last matching index wins.
                if (String.valueOf(distanciacomienzo[i]).contentEquals(String.valueOf(distancia[0]))) {

                    zonaFinal = idz.get(i).toString();
                    tarifaFinal = tar.get(i).toString();
                    monFinal = mon.get(i).toString();

                }
            }

            idzona = zonaFinal;
            moneda = monFinal;
            costoTarifa(zonaFinal, tarifaFinal, monFinal);
        } else {
            android.support.v7.app.AlertDialog.Builder ab = new android.support.v7.app.AlertDialog.Builder(this);
            ab.setTitle("Lo lamentamos");
            ab.setMessage("Asho app no está disponible aún para tu ciudad u origen");
            ab.show();
        }

    }

    /**
     * Builds the fare summary. It takes the straight-line distance from origin to destination in
     * km, multiplies it by the zone's per-km tariff, and adds a range from one to four times the
     * tariff. Aceptar calls insertarViaje. It needs finlat and finlan set, and tar must be a
     * decimal integer string for Integer.parseInt.
     */
    private void costoTarifa(String zon, String tar, String money) {

        int color1 = ContextCompat.getColor(getApplicationContext(),R.color.color1);
        int color2 = ContextCompat.getColor(this,R.color.color2);
        int color3 = ContextCompat.getColor(this,R.color.color3);
        int color4 = ContextCompat.getColor(this,R.color.color4);
        int color5 = ContextCompat.getColor(this,R.color.color5);

        LatLng comenzar = new LatLng(lat, lan);
        // finlat and finlan come from buscarDireccionFinal. Double.parseDouble needs both to be
        // non-null numeric strings.
        LatLng finalizar = new LatLng(Double.parseDouble(finlat), Double.parseDouble(finlan));

        double distancia = SphericalUtil.computeDistanceBetween(comenzar, finalizar);

        // Converts metres to kilometres: 12,345.6 m gives 12.3456.
        double cuotaDistancia = distancia / 1000;

        SpannableString tarifazona = new SpannableString(tar);
        tarifazona.setSpan(new ForegroundColorSpan(color1),0,tar.length(),0);

        SpannableString recorridolineal = new SpannableString(String.valueOf(cuotaDistancia));
        recorridolineal.setSpan(new ForegroundColorSpan(color2),0,String.valueOf(cuotaDistancia).length(),0);

        // Partial fare is the per-km tariff times the km. A tariff "8" with 12.3456 km gives
        // 98.7648.
        SpannableString tarifaparcial = new SpannableString(String.valueOf(Integer.parseInt(tar) * cuotaDistancia));
        tarifaparcial.setSpan(new ForegroundColorSpan(color3),0,String.valueOf(Integer.parseInt(tar) * cuotaDistancia).length(),0);

        SpannableString tarifamin = new SpannableString(tar);
        tarifamin.setSpan(new ForegroundColorSpan(color4),0,tar.length(),0);

        // Upper bound of the shown range is four times the per-km tariff, so "8" gives 32. The
        // lower bound is the tariff itself.
        SpannableString tarifamax = new SpannableString(String.valueOf(Integer.parseInt(tar) * 4));
        tarifamax.setSpan(new ForegroundColorSpan(color5),0,String.valueOf(Integer.parseInt(tar) * 4).length(),0);

        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder.setTitle("¿Deseas realizar tu viaje?");
        // Appending "000" before substring keeps the cut from running past the end. 12.3456 km
        // shows as "12.3" and 98.7648 as "98.76", and 0.0 becomes "0.0000", shown as "0.00". The
        // cut truncates rather than rounds and keeps a fixed number of characters, not decimals,
        // so 123.4 km shows as "123.".
        builder.setMessage("La tarifa por Km para tu zona es de:\n     $" + tarifazona + " " + money
                + "\nTu recorrido lineal es de:\n     " + (recorridolineal.toString() + "000").substring(0,4) + " Km"
                + "\nPor lo que tu tarifa parcial es de:\n     $" + (tarifaparcial.toString() + "000").substring(0,5) + " " + money
                + "\nA ésta cantidad se le sumará la tarifa por la distancia que el conductor tendrá " +
                "que recorrer para llegar a donde tu te encuentres, Asho app busca el conductor " +
                "más cercano para que tu tarifa final sea la más económica, con una varianza entre:"
                + "\n     $" + tarifamin + " " + money + " y $" + tarifamax + " " + money +
                "\n\n¡ Disfruta tu viaje !");
        // Not cancelable, so the trip is inserted or dropped only by an explicit button press.
        builder.setCancelable(false);
        builder.setPositiveButton("Aceptar", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                insertarViaje();
                dialog.dismiss();
            }
        });
        builder.setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.show();
    }

    /**
     * Sends the trip with today's date in yyyy-MM-dd form as vigencia. Argument order matters,
     * because insertarViajes reads idzona at index 5 and moneda at index 6. memoCoor is set here,
     * but guardarenmemoriaCoor writes it to disk only after the server accepts.
     */
    private void insertarViaje() {
        insertarViajes a = new insertarViajes();
        Calendar vigencia = Calendar.getInstance();
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
        String af = df.format(vigencia.getTime());

        memoCoor = String.valueOf(lat) + "," + String.valueOf(lan) + "," + finlat + "," + finlan;
        a.execute(idusuario, String.valueOf(lat), String.valueOf(lan), finlat, finlan, idzona, moneda, af);
    }

    /**
     * Writes memoCoor to memoCoordenadas.txt, replacing any previous content. Errors are only
     * logged.
     */
    private void guardarenmemoriaCoor() {
        try {
            OutputStreamWriter usr = new OutputStreamWriter(openFileOutput("memoCoordenadas.txt", Context.MODE_PRIVATE));
            usr.write(memoCoor);
            usr.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Text-entry dialog for a new saved destination. The typed text goes to buscarPorNombreDII.
     */
    private void añadirDestino() {
        final Dialog a = new Dialog(this);
        a.requestWindowFeature(Window.FEATURE_NO_TITLE);
        a.setContentView(R.layout.ir1);

        final EditText ed = a.findViewById(R.id.r_texto);
        ed.setHint("¿Tu destino a agregar?");
        Button ac = a.findViewById(R.id.r_buscar);

        ac.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {


                buscarPorNombreDII(ed.getText().toString());

                a.dismiss();
            }
        });

        a.show();
    }

    /**
     * Uses the same word-by-word encoding as buscarPorNombreDI but geocodes with buscarDireccionD,
     * which leads to saving a destination rather than setting the origin.
     */
    private void buscarPorNombreDII(String as) {
        try {

            if (as.contentEquals("")) {
                Toast.makeText(this, "Inserta una dirección", Toast.LENGTH_SHORT).show();
            } else {
                String[] a = as.split(" ");
                if (a.length < 2) {
                    buscarDireccionD aa = new buscarDireccionD();
                    aa.execute(URLEncoder.encode(as, "UTF-8"));
                } else {
                    String b = "";
                    for (int i = 0; i < a.length; i++) {
                        if (i == a.length - 1) {
                            b = b + URLEncoder.encode(a[i], "UTF-8");

                        } else if (i < a.length - 1) {
                            b = b + URLEncoder.encode(a[i], "UTF-8") + "+";
                        }
                    }

                    buscarDireccionD aa = new buscarDireccionD();
                    aa.execute(b);

                }
            }
        } catch (Exception e) {
            Toast.makeText(this, "Algo salió mal", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Shows the reverse-geocoded address for confirmation before saving. Yes asks for a name in
     * guardarDestinoComo1, and No simply closes.
     */
    private void verificarDestino(final String dirr) {
        if (dirr != "") {
            android.support.v7.app.AlertDialog.Builder a = new android.support.v7.app.AlertDialog.Builder(this);
            a.setTitle("Verifica la dirección");
            a.setMessage("¿Deseas agregar la siguiente dirección a tus destinos frecuentes?\n\n" + dirr);
            a.setPositiveButton("Si, Continuar", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    guardarDestinoComo1(dirr);

                    dialog.dismiss();
                }
            });
            a.setNegativeButton("No, Cancelar", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                    dialog.dismiss();
                }
            });
            a.show();
        }
    }

    /**
     * Inserts the address as a new row with no name, then names it through guardarDestinos1, which
     * updates rows by address. Saving the same address twice gives two rows, and the update then
     * renames both.
     */
    private void guardarDestinoComo1(final String dir) {
        final Dialog a = new Dialog(this);
        a.requestWindowFeature(Window.FEATURE_NO_TITLE);
        a.setContentView(R.layout.ir1);

        final EditText ed = a.findViewById(R.id.r_texto);
        ed.setHint("¿Nombre del destino?");
        Button ac = a.findViewById(R.id.r_buscar);
        ac.setText("Aceptar");

        ac.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                try {
                    BaseDatosDestinos baseDatos = new BaseDatosDestinos(MenuActivity.this, "BaseDatosDestinos", null, 1);
                    destinos = baseDatos.getWritableDatabase();
                } catch (Exception e) {

                }
                try {
                    // The address row is inserted before the name is applied. If guardarDestinos1
                    // fails, the row stays without a name.
                    destinos.execSQL("INSERT INTO Misdestinos (direccion) VALUES(?)", new Object[]{dir});
                    destinos.close();
                } catch (Exception e) {
                    Toast.makeText(MenuActivity.this, "Algo salió mal, no se ha añadido COMPRA", Toast.LENGTH_SHORT).show();
                }
                destinos.close();
                try {
                    guardarDestinos1(ed.getText().toString(), dir);
                } catch (Exception e) {

                }
                a.dismiss();
            }
        });

        a.show();

    }

    /**
     * Sets nombre on every row whose direccion equals where. It opens and closes its own database
     * handle.
     */
    private void guardarDestinos1(String nuevo, String where) {

        try {
            BaseDatosDestinos baseDatos = new BaseDatosDestinos(this, "BaseDatosDestinos", null, 1);
            destinos = baseDatos.getWritableDatabase();
        } catch (Exception e) {

        }
        destinos.execSQL("UPDATE Misdestinos SET nombre=? WHERE direccion=?", new Object[]{nuevo, where});
        Toast.makeText(getApplicationContext(), "Tu destino se ha guardado", Toast.LENGTH_SHORT).show();
        destinos.close();
    }


    /**
     * Builds the same list of names as leerDestinos1 but hands it to misDestinosDialogE for
     * deletion.
     */
    private void eliminarDestino1() {

        {
            try {
                BaseDatosDestinos baseDatos = new BaseDatosDestinos(this, "BaseDatosDestinos", null, 1);
                destinos = baseDatos.getWritableDatabase();
            } catch (Exception e) {

            }
            ArrayList<String> misDestinos = new ArrayList<>();
            try {

                String[] columna = {"nombre"};
                Cursor c = destinos.query("Misdestinos", columna, null, null, null, null, null);

                if (c != null && c.getCount() > 0) {
                    c.moveToFirst();
                    do {
                        for (int i = 0; i < c.getColumnCount(); i++) {
                            String text = c.getString(i);
                            misDestinos.add(text);
                        }
                    } while (c.moveToNext());
                }
                c.close();

                if (misDestinos.size() != 0) {
                    CharSequence[] destin = new CharSequence[misDestinos.size()];

                    for (int i = 0; i < misDestinos.size(); i++) {
                        destin[i] = misDestinos.get(i);
                    }


                    misDestinosDialogE(destin);


                } else {
                    Toast.makeText(this, "Aún no tienes destinos", Toast.LENGTH_LONG).show();
                }
            } catch (Exception e) {

            }
            destinos.close();
        }
    }

    /**
     * Deletion list. A tap asks for confirmation and then deletes every row with that name, so
     * destinations that share a name are removed together.
     */
    private void misDestinosDialogE(final CharSequence[] des) {
        android.support.v7.app.AlertDialog.Builder al = new android.support.v7.app.AlertDialog.Builder(this);
        al.setTitle("Borrar destino");
        al.setItems(des, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, final int which1) {
                android.support.v7.app.AlertDialog.Builder ae = new android.support.v7.app.AlertDialog.Builder(MenuActivity.this);
                ae.setMessage("¿Estás seguro que deseas eliminar este destino?");
                ae.setPositiveButton("Aceptar", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String a = des[which1].toString();

                        try {
                            BaseDatosDestinos baseDatos = new BaseDatosDestinos(MenuActivity.this, "BaseDatosDestinos", null, 1);
                            destinos = baseDatos.getWritableDatabase();
                        } catch (Exception e) {

                        }
                        destinos.execSQL("DELETE FROM Misdestinos WHERE nombre=?", new Object[]{a});
                        Toast.makeText(getApplicationContext(), "Tu destino ha sido borrado", Toast.LENGTH_SHORT).show();
                        destinos.close();

                        dialog.dismiss();
                    }
                });
                ae.show();
            }
        });

        al.show();
    }


    /**
     * Mailbox menu. Item 0 opens the compose dialog, and item 1 fetches the latest reply with
     * obtenerRespuestaBuzon.
     */
    private void dialogBuzon() {
        android.support.v7.app.AlertDialog.Builder al = new android.support.v7.app.AlertDialog.Builder(this);
        al.setTitle("Buzón y soporte técnico");
        CharSequence[] ch = new CharSequence[2];
        ch[0] = "Redacta tu mensaje";
        ch[1] = "Buscar respuesta";

        al.setItems(ch, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which == 0) {
                    try {
                        dialogRedactar();
                    } catch (Exception e) {

                    }
                } else if (which == 1) {
                    obtenerRespuestaBuzon ob = new obtenerRespuestaBuzon();
                    ob.execute();

                }
            }
        });


        al.show();

    }

    /**
     * Compose dialog. The send button posts the text with insertarMensaje and closes.
     * insertarMensaje reopens this dialog, with an empty field, when sending fails.
     */
    private void dialogRedactar() {
        final Dialog a = new Dialog(this);
        a.requestWindowFeature(Window.FEATURE_NO_TITLE);
        a.setContentView(R.layout.ir);

        final EditText ed = a.findViewById(R.id.r_texto);
        ed.setHint("Reporte, queja, sugerencia\nDescríbenos cual es tu problema");
        Button ac = a.findViewById(R.id.r_buscar);
        ac.setText("Enviar");

        ac.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                insertarMensaje im = new insertarMensaje();
                im.execute(ed.getText().toString());

                a.dismiss();
            }
        });

        a.show();
    }


    /**
     * Driver menu. Conducir needs a known position and GPS, then entrarConductor checks whether
     * the user is registered. Registrarme runs buscarConductorDatos.
     */
    private void dialogConductor() {
        android.support.v7.app.AlertDialog.Builder al = new android.support.v7.app.AlertDialog.Builder(this);
        al.setTitle("Asho conductor");
        CharSequence[] ch = new CharSequence[2];
        ch[0] = "Conducir";
        ch[1] = "Registrarme";

        al.setItems(ch, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which == 0) {
                    if (lat == 0.0 && lan == 0.0) {

                        Toast.makeText(c, "Tu posición no ha sido identificada", Toast.LENGTH_SHORT).show();

                    } else {
                        locationmanager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
                        if (!locationmanager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {

                            Toast.makeText(c, "Para usar la aplicación debe estar activado el GPS y/o permitir el acceso a tu ubicación revisa tu configuración", Toast.LENGTH_LONG).show();

                        } else {
                            checarConductor();
                        }
                    }
                } else if (which == 1) {
                    buscarConductorDatos bc = new buscarConductorDatos();
                    bc.execute();
                }
            }
        });
        al.show();
    }

    private void checarConductor() {
        entrarConductor ec = new entrarConductor();
        ec.execute();
    }

    /**
     * Collects vehicle data into the aut…placS fields. All five fields must be non-empty and the
     * model year at least año. Then buscarPlacas checks the plate and, if it is free,
     * insertarConductor registers the driver. The model field must hold digits for
     * Integer.parseInt.
     */
    private void registrarDialog() {
        final Dialog a = new Dialog(c);
        a.requestWindowFeature(Window.FEATURE_NO_TITLE);
        a.setContentView(R.layout.registrar_conductor);


        aut = a.findViewById(R.id.registrar_auto);
        aut.setText("");
        tip = a.findViewById(R.id.registrar_tipo);
        tip.setText("");
        mod = a.findViewById(R.id.registrar_modelo);
        mod.setText("");
        col = a.findViewById(R.id.registrar_color);
        col.setText("");
        plac = a.findViewById(R.id.registrar_placas);
        plac.setText("");
        boton = a.findViewById(R.id.registrar_boton);

        boton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!aut.getText().toString().contentEquals("") && !tip.getText().toString().contentEquals("")
                        && !mod.getText().toString().contentEquals("") && !col.getText().toString().contentEquals("")
                        && !plac.getText().toString().contentEquals("")) {

                    autS = aut.getText().toString();
                    tipS = tip.getText().toString();
                    modS = mod.getText().toString();
                    colS = col.getText().toString();
                    placS = plac.getText().toString();

                    // Example: "2010" is at least 2007, so the plate check starts and the dialog
                    // closes. "2005" shows the minimum-year toast and the dialog stays open.
                    if (Integer.parseInt(modS) >= año) {
                        buscarPlacas bp = new buscarPlacas();
                        bp.execute();

                        a.dismiss();
                    } else {
                        Toast.makeText(c, "El modelo del auto no puede ser inferior a " + String.valueOf(año), Toast.LENGTH_LONG).show();
                    }


                } else {
                    Toast.makeText(c, "Complete todos los campos", Toast.LENGTH_SHORT).show();
                }
            }
        });

        a.show();
    }

    /**
     * Views and copied values of the registration dialog. The String copies are read later on
     * worker threads by buscarPlacas and insertarConductor.
     */
    EditText aut, tip, mod, col, plac;
    Button boton;
    String autS, tipS, modS, colS, placS;

    /**
     * Shown when buscarPlacas finds the plate already registered. It offers a call to support
     * through buscarSoporte or a written message through dialogRedactar.
     */
    private void placasDialog() {
        android.support.v7.app.AlertDialog.Builder al = new android.support.v7.app.AlertDialog.Builder(this);
        al.setTitle("Hay un problema");
        al.setMessage("Las placas que estás intentando registrar ya están registradas, selecciona una de las siguientes opciones");
        al.setPositiveButton("Llamar al Soporte técnico", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                buscarSoporte bs = new buscarSoporte();
                bs.execute();
                dialog.dismiss();
            }
        });
        al.setNegativeButton("Escribir un mensaje", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialogRedactar();
                dialog.dismiss();
            }
        });
        al.show();
    }

    /**
     * The support phone number is the positive button's label. Pressing it dials that number
     * through hacerLlamada.
     */
    private void dialogSoporte(final String as) {
        android.support.v7.app.AlertDialog.Builder al = new android.support.v7.app.AlertDialog.Builder(this);
        al.setMessage("Ponte en contacto con el soporte técnico al siguiente número");
        al.setPositiveButton(as, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                hacerLlamada(as);
                dialog.dismiss();
            }
        });
        al.show();
    }

    /**
     * Places the call directly with ACTION_CALL, but only when CALL_PHONE is already granted.
     * Otherwise nothing happens, since no permission request is made here.
     */
    private void hacerLlamada(String a) {
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED) {

            Intent intent = new Intent(Intent.ACTION_CALL);

            intent.setData(Uri.parse("tel:" + a));
            startActivity(intent);

        }
    }

    /**
     * The only place where device fixes write lat and lan. A null location keeps the previous
     * values.
     */
    private void obtenerubicacion(Location location) {


        if (location != null) {

            lat = location.getLatitude();
            lan = location.getLongitude();

        }
    }

    /**
     * Uses GPS when it is enabled, otherwise the network provider. With neither, it only shows a
     * toast. For the chosen provider it seeds lat and lan from the last known location, then
     * registers for updates with 0 ms and 0 m thresholds, so every fix is delivered. On API 23+ it
     * does nothing unless fine or coarse location permission is granted.
     */
    private void miubicación1() {

        locationmanager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

        if (!locationmanager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            if (locationmanager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                // Runtime permission checks apply only from API 23 (M).
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (ActivityCompat.checkSelfPermission(c, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                            || ActivityCompat.checkSelfPermission(c, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {

                        Location location = locationmanager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);

                        obtenerubicacion(location);

                        locationmanager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, locationlistener);

                    }
                } else {
                    // Below API 23 permissions are granted at install, so the provider is queried
                    // without a check.
                    Location location = locationmanager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);

                    obtenerubicacion(location);

                    locationmanager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, locationlistener);

                }

            } else {


                Toast.makeText(c, "Para usar la aplicación debe estar activado el GPS y/o permitir el acceso a tu ubicación revisa tu configuración", Toast.LENGTH_LONG).show();

            }
        } else {


            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

                if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                        || ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {

                    Location location = locationmanager.getLastKnownLocation(LocationManager.GPS_PROVIDER);

                    obtenerubicacion(location);

                    locationmanager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, locationlistener);

                }
            } else {
                Location location = locationmanager.getLastKnownLocation(LocationManager.GPS_PROVIDER);

                obtenerubicacion(location);

                locationmanager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, locationlistener);

            }
        }


    }

    /**
     * Feeds each new fix into lat and lan through obtenerubicacion. Status and provider changes
     * are ignored.
     */
    LocationListener locationlistener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {


            obtenerubicacion(location);

        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {

        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    };

    @Override
    public void onClick(View v) {

    }

    /**
     * Stops location updates and ServicioUbicacion when the activity is no longer visible. On API
     * 23+ with neither location permission granted, it returns early and skips both removeUpdates
     * and stopService.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if(locationmanager!=null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                        && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    return;
                }
                locationmanager.removeUpdates(locationlistener);
            } else {
                locationmanager.removeUpdates(locationlistener);
            }
        }
        stopService(new Intent(c,ServicioUbicacion.class));
    }

    /**
     * Starts ServicioUbicacion and registers location updates each time the screen returns, which
     * pairs with the removal in onStop.
     */
    @Override
    protected void onResume() {
        startService(new Intent(c,ServicioUbicacion.class));
        miubicación1();
        super.onResume();
    }

    /**
     * Fetches the menu ad. The result is "no" when there is no ad or no image, "ii" on a network
     * or JSON failure, or "segundos,rutaimagen" once the image has been downloaded into bitmap.
     */
    private class publicidad extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... params) {


            String cadena = servidor + "asho/publicidad/obtener_publicidad_por_nombre.php?nombre=asho_app_menu";
            String imagen = servidor + "asho/publicidad/";
            String obtener = "";
            URL url = null;
            try {
                url = new URL(cadena);
                // Authenticator.setDefault is process-wide. Every backend task installs one
                // returning the same resource credentials before connecting, so whichever was set
                // last answers any authentication challenge.
                Authenticator.setDefault(new Authenticator() {
                    protected PasswordAuthentication getPasswordAuthentication() {
                        return new PasswordAuthentication(usuario, contraseña.toCharArray());
                    }
                });

                // openConnection does not connect yet. getResponseCode below sends the GET and
                // waits for the status line.
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                connection.setRequestProperty("User-Agent", "Mozilla/5.0 (Linux; Android 1.5; es-ES) Ejemplo HTTP");
                int respuesta = connection.getResponseCode();
                StringBuilder result = new StringBuilder();
                if (respuesta == HttpURLConnection.HTTP_OK) {

                    InputStream in = new BufferedInputStream(connection.getInputStream());


                    BufferedReader reader = new BufferedReader(new InputStreamReader(in));
                    String line;
                    while ((line = reader.readLine()) != null) {
                        result.append(line);        //pasamos toda la entrada al StringBuilder
                    }


                    JSONObject respuestaJSON = new JSONObject(result.toString());   //pasamos a un objeto JSON

                    String resultJSON = respuestaJSON.getString("estado");   //estado es el nombre del campo en el JSON

                    // estado "1" means an ad record was found. A rutaimagen of "no" means the
                    // record exists but has no image, which is handled like having no ad.
                    if (resultJSON.equals("1")) {
                        if(respuestaJSON.getJSONObject("publicidad").getString("rutaimagen").contentEquals("no")){
                            obtener="no";
                        }else {
                            // Packs the display seconds and image path into one comma-separated
                            // string. The path must not contain a comma, because index 1 of the
                            // split is used as the whole path.
                            obtener = respuestaJSON.getJSONObject("publicidad").getString("segundos") + "," + respuestaJSON.getJSONObject("publicidad").getString("rutaimagen");
                            String[] a = obtener.split(",");

                            // The image URL is the ad folder under servidor plus the returned
                            // path. Decoding happens here on the worker thread because the image
                            // is fetched over the network.
                            HttpURLConnection conimagen= (HttpURLConnection)new URL(imagen+a[1]).openConnection();
                            bitmap= BitmapFactory.decodeStream(conimagen.getInputStream());
                            conimagen.disconnect();
                        }

                    } else {
                        obtener = "no";

                    }
                    in.close();
                    reader.close();

                } else {      //web service no disponible
                    obtener = "ii";
                }
                connection.disconnect();

            } catch (MalformedURLException e) {
                e.printStackTrace();
                obtener = "ii";
            } catch (IOException e) {
                e.printStackTrace();
                obtener = "ii";
            } catch (JSONException e) {
                e.printStackTrace();
                obtener = "ii";
            }
            return obtener;
        }

        @Override
        protected void onPreExecute() {
            // Shown before the request starts. onPostExecute cancels it as its first step.
            p.setMessage("Bienvenido a Asho app");
            p.show();
            p.setCancelable(false);
            super.onPreExecute();

        }

        @Override
        protected void onPostExecute(String s) {
            // Cancelled before branching, so every result removes the welcome progress dialog.
            p.cancel();
            // No ad: go straight to the main fragment.
            if(s.contentEquals("no")){
                try {
                    cambio();
                }catch (Exception e){

                }
            }else if(s.contentEquals("ii")){
                // Without a working connection the menu closes after the toast.
                Toast.makeText(c, accesoInternet, Toast.LENGTH_SHORT).show();
                finish();
            }else {

                String[] bb = s.split(",");

                // A seconds value of "1" or "0" shows the ad with an immediate Aceptar button. Any
                // other value is taken as the number of seconds the user must wait before the
                // dialog can be closed.
                if (bb[0].contentEquals("1")) {

                    final Dialog d = new Dialog(c);
                    // Not cancelable, so only the button's listener closes it, and that listener
                    // first adds the main fragment.
                    d.setCancelable(false);
                    d.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    d.setContentView(R.layout.publicidad_dialog);
                    final TextView t = d.findViewById(R.id.xml_publicidad_boton);
                    ImageView image = d.findViewById(R.id.xml_publicidad);

                    image.setImageBitmap(bitmap);

                    t.setText("Aceptar");
                    t.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                                try {
                                    cambio();
                                }catch (Exception e){

                                }
                            d.dismiss();
                        }
                    });
                    d.show();

                }else if(bb[0].contentEquals("0")){

                    final Dialog d = new Dialog(c);
                    d.setCancelable(false);
                    d.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    d.setContentView(R.layout.publicidad_dialog);
                    final TextView t = d.findViewById(R.id.xml_publicidad_boton);
                    ImageView image = d.findViewById(R.id.xml_publicidad);

                    image.setImageBitmap(bitmap);

                    t.setText("Aceptar");
                    t.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            try {
                                cambio();
                            }catch (Exception e){

                            }
                            d.dismiss();
                        }
                    });
                    d.show();

                } else {

                    String[] b = s.split(",");
                    final Dialog d = new Dialog(c);
                    d.setCancelable(false);

                    d.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    d.setContentView(R.layout.publicidad_dialog);
                    final TextView t = d.findViewById(R.id.xml_publicidad_boton);
                    ImageView image = d.findViewById(R.id.xml_publicidad);

                    image.setImageBitmap(bitmap);

                    t.setText("Aceptar");
                    // Example: segundos "5" gives a 5,000 ms timer that updates the label every
                    // second with the remaining whole seconds. Until onFinish attaches the click
                    // listener, the non-cancelable dialog cannot be closed. A non-numeric seconds
                    // value makes parseInt throw.
                    new CountDownTimer(Integer.parseInt(b[0]) * 1000, 1000) {
                        @Override
                        public void onTick(long millisUntilFinished) {
                            t.setText("Salta la publicidad en " + String.valueOf(millisUntilFinished / 1000) + " segundos");
                        }

                        @Override
                        public void onFinish() {
                            t.setText("¡Listo!");
                            t.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    try {
                                        cambio();
                                    }catch (Exception e){

                                    }
                                    d.dismiss();
                                }
                            });
                        }
                    }.start();
                    d.show();
                }
            }
        }

        @Override
        protected void onProgressUpdate(Void... values) {
            super.onProgressUpdate(values);
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            Toast.makeText(c, "Solicitud cancelada", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Reads support record 1 and returns its phone number, "no" when the server's estado is not 1,
     * or "ii" on failure. A number opens dialogSoporte.
     */
    private class buscarSoporte extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... params) {
            // idsoporte is fixed at 1, so every user gets the same support record.
            String cadena = servidor + "asho/soporte/obtener_buzon_por_id.php?idsoporte=1";
            String obtener;

            URL url;
            try {
                url = new URL(cadena);
                Authenticator.setDefault(new Authenticator() {
                    protected PasswordAuthentication getPasswordAuthentication() {
                        return new PasswordAuthentication(usuario, contraseña.toCharArray());
                    }
                });

                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                connection.setRequestProperty("User-Agent", "Mozilla/5.0 (Linux; Android 1.5; es-ES) Ejemplo HTTP");
                int respuesta = connection.getResponseCode();
                StringBuilder result = new StringBuilder();
                if (respuesta == HttpURLConnection.HTTP_OK) {

                    InputStream in = new BufferedInputStream(connection.getInputStream());


                    BufferedReader reader = new BufferedReader(new InputStreamReader(in));
                    String line;
                    while ((line = reader.readLine()) != null) {
                        result.append(line);        //pasamos toda la entrada al StringBuilder
                    }


                    JSONObject respuestaJSON = new JSONObject(result.toString());   //pasamos a un objeto JSON
                    String resultJSON = respuestaJSON.getString("estado");   //estado es el nombre del campo en el JSON

                    if (resultJSON.equals("1")) {

                        // The returned number becomes the dial button's label in dialogSoporte.
                        obtener = respuestaJSON.getJSONObject("soporte").getString("numero");

                    } else {
                        obtener = "no";
                    }
                    in.close();
                    reader.close();

                } else {      //web service no disponible
                    obtener = "ii";
                }
                connection.disconnect();

            } catch (MalformedURLException e) {
                e.printStackTrace();
                obtener = "ii";
            } catch (IOException e) {
                e.printStackTrace();
                obtener = "ii";
            } catch (JSONException e) {
                e.printStackTrace();
                obtener = "ii";
            }
            return obtener;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            leerenmemoria();
            p.setMessage("Espere un momento");
            p.show();
            p.setCancelable(false);

        }

        @Override
        protected void onPostExecute(String s) {
            p.cancel();
            if (!s.contentEquals("no")) {
                if(s.contentEquals("ii")){
                    Toast.makeText(c, accesoInternet, Toast.LENGTH_SHORT).show();
                }else {
                    // Any value other than "no" or "ii" is treated as a phone number.
                    dialogSoporte(s);
                }
            } else if (s.contentEquals("no")) {
                Toast.makeText(c, "Algo salió mal intenta nuevamente", Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        protected void onProgressUpdate(Void... values) {
            super.onProgressUpdate(values);
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
        }
    }

    /**
     * Registers the user as a driver with the vehicle fields from registrarDialog and params[0] as
     * vigencia. Counters start at tomados "1", exitosos "1", reportes "0", estatus "0", and foto
     * is "no". The result is "si" for estado 1, "no" for estado 2, an empty string for any other
     * estado, and "ii" on failure.
     */
    private class insertarConductor extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... params) {
            String cadena = servidor + "asho/conductores/conductores_insertar.php";
            String msj = "";
            URL url;

            try {
                url = new URL(cadena);
                Authenticator.setDefault(new Authenticator() {
                    protected PasswordAuthentication getPasswordAuthentication() {
                        return new PasswordAuthentication(usuario, contraseña.toCharArray());
                    }
                });
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                connection.setDoInput(true);
                connection.setDoOutput(true);
                connection.setUseCaches(false);
                // setDoOutput(true) makes HttpURLConnection send a POST. The JSON body written
                // below goes out on the connection opened by connect.
                connection.setRequestProperty("Content-Type", "application/json");
                connection.setRequestProperty("Accept", "application/json");
                connection.connect();

                JSONObject JSONparam = new JSONObject();
                JSONparam.put("idusuario", idusuario);
                // auto combines brand, type and model year separated by single spaces.
                JSONparam.put("auto", autS+ " " + tipS+" "+modS);
                JSONparam.put("color", colS);
                JSONparam.put("placas", placS);
                JSONparam.put("tomados", "1");
                JSONparam.put("exitosos", "1");
                JSONparam.put("reportes", "0");
                JSONparam.put("estatus", "0");
                // params[0] is the yyyy-MM-dd date, 90 days ahead, computed by buscarPlacas.
                JSONparam.put("vigencia", params[0]);
                JSONparam.put("foto", "no");

                OutputStream os = connection.getOutputStream();
                BufferedWriter writer = new BufferedWriter(
                        new OutputStreamWriter(os, "UTF-8"));
                writer.write(JSONparam.toString());
                writer.flush();
                writer.close();


                // getResponseCode finishes the request. Any status other than 200 becomes "ii".
                int respuesta = connection.getResponseCode();

                StringBuilder result = new StringBuilder();
                if (respuesta == HttpURLConnection.HTTP_OK) {

                    BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));

                    String line;
                    while ((line = reader.readLine()) != null) {
                        result.append(line);
                    }
                    JSONObject respuestaJSON = new JSONObject(result.toString());
                    String resultJSON = respuestaJSON.getString("estado");   //estado es el nombre del campo en el JSON
                    // Only estado 1 and 2 are mapped. Any other value leaves msj empty, which
                    // onPostExecute treats as not sent.
                    if (resultJSON.equals("1")) {
                        msj = "si";
                    } else if (resultJSON.equals("2")) {
                        msj = "no";
                    }
                    reader.close();
                } else {
                    msj = "ii";
                }
                connection.disconnect();

            } catch (MalformedURLException e) {
                e.printStackTrace();
                msj = "ii";
            } catch (IOException e) {
                e.printStackTrace();
                msj = "ii";
            } catch (JSONException e) {
                e.printStackTrace();
                msj = "ii";
            }
            return msj;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            leerenmemoria();
            p.setMessage("Procesando solicitud");
            p.show();
            p.setCancelable(false);
        }

        @Override
        protected void onPostExecute(String s) {
            p.cancel();

            if (s.contentEquals("si")) {
                Toast.makeText(MenuActivity.this, "Felicidades ya puedes empezar a conducir", Toast.LENGTH_LONG).show();
            } else if(s.contentEquals("ii")){
                Toast.makeText(c, accesoInternet, Toast.LENGTH_SHORT).show();
            }else {
                // Covers both "no" and the empty string from an unrecognised estado.
                Toast.makeText(MenuActivity.this, "No se envió tu solicitud", Toast.LENGTH_LONG).show();
            }
        }

        @Override
        protected void onProgressUpdate(Void... values) {
            super.onProgressUpdate(values);
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
        }
    }

    /**
     * Checks whether placS is already registered. estado 1 (a record found) becomes "no", meaning
     * the plate cannot be used, and any other estado becomes "si".
     */
    private class buscarPlacas extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... params) {
            String cadena = servidor + "asho/conductores/conductores_obtener_uno_placas.php?placas=";
            String obtener = "";
            URL url;
            try {
                // The plate is URL-encoded so spaces and symbols survive in the query string.
                url = new URL(cadena + URLEncoder.encode(placS, "UTF-8"));
                Authenticator.setDefault(new Authenticator() {
                    protected PasswordAuthentication getPasswordAuthentication() {
                        return new PasswordAuthentication(usuario, contraseña.toCharArray());
                    }
                });

                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                connection.setRequestProperty("User-Agent", "Mozilla/5.0 (Linux; Android 1.5; es-ES) Ejemplo HTTP");
                int respuesta = connection.getResponseCode();
                StringBuilder result = new StringBuilder();
                if (respuesta == HttpURLConnection.HTTP_OK) {

                    InputStream in = new BufferedInputStream(connection.getInputStream());


                    BufferedReader reader = new BufferedReader(new InputStreamReader(in));
                    String line;
                    while ((line = reader.readLine()) != null) {
                        result.append(line);        //pasamos toda la entrada al StringBuilder
                    }


                    JSONObject respuestaJSON = new JSONObject(result.toString());   //pasamos a un objeto JSON

                    String resultJSON = respuestaJSON.getString("estado");   //estado es el nombre del campo en el JSON

                    // A found record means the plate is taken, so the caller gets "no".
                    if (resultJSON.equals("1")) {

                        obtener="no";

                    } else {
                        obtener = "si";
                    }
                    in.close();
                    reader.close();

                } else {      //web service no disponible
                    obtener = "ii";
                }
                connection.disconnect();

            } catch (MalformedURLException e) {
                e.printStackTrace();
                obtener = "ii";
            } catch (IOException e) {
                e.printStackTrace();
                obtener = "ii";
            } catch (JSONException e) {
                e.printStackTrace();
                obtener = "ii";
            }
            return obtener;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            leerenmemoria();
            p.setMessage("Estamos verificando tus datos");
            p.show();
            p.setCancelable(false);

        }

        @Override
        protected void onPostExecute(String s) {
            p.cancel();
            if (s.contentEquals("si")) {
                // vigencia is today plus 90 days in yyyy-MM-dd form. Adding to DAY_OF_YEAR carries
                // into the month and year, so 90 days after a late-year date falls in the
                // following year.
                Calendar vigencia = Calendar.getInstance();
                vigencia.add(Calendar.DAY_OF_YEAR, 90);
                SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
                String a = df.format(vigencia.getTime());

                insertarConductor ic = new insertarConductor();
                ic.execute(a);
            } else if (s.contentEquals("no")) {
                placasDialog();
            }else if(s.contentEquals("ii")){
                Toast.makeText(c, accesoInternet, Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(c, "Algo salió mal intenta nuevamente", Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        protected void onProgressUpdate(Void... values) {
            super.onProgressUpdate(values);
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
        }
    }

    /**
     * Registration check. estado 1 means a driver record already exists for idusuario ("no",
     * already registered). Otherwise "si" opens NuevoConductorActivity and finishes this screen.
     */
    private class buscarConductorDatos extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... params) {
            // idusuario is concatenated into the query without encoding. leerenmemoria in
            // onPreExecute fills it before this line runs.
            String cadena = servidor + "asho/conductores/conductores_obtener_uno_trayecto.php?idusuario=" + idusuario;
            String obtener = "";
            URL url;

            try {
                url = new URL(cadena);
                Authenticator.setDefault(new Authenticator() {
                    protected PasswordAuthentication getPasswordAuthentication() {
                        return new PasswordAuthentication(usuario, contraseña.toCharArray());
                    }
                });

                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                connection.setRequestProperty("User-Agent", "Mozilla/5.0 (Linux; Android 1.5; es-ES) Ejemplo HTTP");
                int respuesta = connection.getResponseCode();
                StringBuilder result = new StringBuilder();
                if (respuesta == HttpURLConnection.HTTP_OK) {

                    InputStream in = new BufferedInputStream(connection.getInputStream());


                    BufferedReader reader = new BufferedReader(new InputStreamReader(in));
                    String line;
                    while ((line = reader.readLine()) != null) {
                        result.append(line);        //pasamos toda la entrada al StringBuilder
                    }


                    JSONObject respuestaJSON = new JSONObject(result.toString());   //pasamos a un objeto JSON

                    String resultJSON = respuestaJSON.getString("estado");   //estado es el nombre del campo en el JSON

                    if (resultJSON.equals("1")) {
                        obtener = "no";
                    } else {
                        obtener = "si";
                    }
                    in.close();
                    reader.close();

                } else {
                    obtener = "ii";
                }
                connection.disconnect();

            } catch (MalformedURLException e) {
                e.printStackTrace();
                obtener = "ii";
            } catch (IOException e) {
                e.printStackTrace();
                obtener = "ii";
            } catch (JSONException e) {
                e.printStackTrace();
                obtener = "ii";
            }
            return obtener;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            leerenmemoria();
            p.setMessage("Estamos verificando tus datos");
            p.show();
            p.setCancelable(false);

        }

        @Override
        protected void onPostExecute(String s) {
            p.cancel();

            if (s.contentEquals("si")) {
                // finish removes this menu from the back stack, so back from the registration
                // screen does not return here.
                startActivity(new Intent(c, NuevoConductorActivity.class));
                finish();
            } else if (s.contentEquals("no")) {
                Toast.makeText(c, "Ya estás registrado", Toast.LENGTH_SHORT).show();
            } else if(s.contentEquals("ii")){
                Toast.makeText(c, accesoInternet, Toast.LENGTH_SHORT).show();
            }else {

                Toast.makeText(c, "Algo salió mal intenta nuevamente", Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        protected void onProgressUpdate(Void... values) {
            super.onProgressUpdate(values);
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
        }
    }

    /**
     * Queries the same endpoint as buscarConductorDatos, but uses the result the other way. A
     * found record ("no") opens ConductorActivity and finishes this screen. No record ("si") shows
     * that the user is not registered.
     */
    private class entrarConductor extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... params) {
            String cadena = servidor + "asho/conductores/conductores_obtener_uno_trayecto.php?idusuario=" + idusuario;
            String obtener = "";
            URL url;

            try {
                url = new URL(cadena);
                Authenticator.setDefault(new Authenticator() {
                    protected PasswordAuthentication getPasswordAuthentication() {
                        return new PasswordAuthentication(usuario, contraseña.toCharArray());
                    }
                });

                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                connection.setRequestProperty("User-Agent", "Mozilla/5.0 (Linux; Android 1.5; es-ES) Ejemplo HTTP");
                int respuesta = connection.getResponseCode();
                StringBuilder result = new StringBuilder();
                if (respuesta == HttpURLConnection.HTTP_OK) {

                    InputStream in = new BufferedInputStream(connection.getInputStream());


                    BufferedReader reader = new BufferedReader(new InputStreamReader(in));
                    String line;
                    while ((line = reader.readLine()) != null) {
                        result.append(line);        //pasamos toda la entrada al StringBuilder
                    }


                    JSONObject respuestaJSON = new JSONObject(result.toString());   //pasamos a un objeto JSON

                    String resultJSON = respuestaJSON.getString("estado");   //estado es el nombre del campo en el JSON

                    if (resultJSON.equals("1")) {
                        obtener = "no";
                    } else {
                        obtener = "si";
                    }
                    in.close();
                    reader.close();

                } else {
                    obtener = "ii";
                }
                connection.disconnect();

            } catch (MalformedURLException e) {
                e.printStackTrace();
                obtener = "ii";
            } catch (IOException e) {
                e.printStackTrace();
                obtener = "ii";
            } catch (JSONException e) {
                e.printStackTrace();
                obtener = "ii";
            }
            return obtener;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            leerenmemoria();
            p.setMessage("Estamos verificando tus datos");
            p.show();
            p.setCancelable(false);

        }

        @Override
        protected void onPostExecute(String s) {
            p.cancel();

            // "si" here means the server found no driver record for this user.
            if (s.contentEquals("si")) {
                Toast.makeText(c, "No estás registrado", Toast.LENGTH_SHORT).show();
            } else if (s.contentEquals("no")) {

                Intent i = new Intent(c, ConductorActivity.class);

                startActivity(i);

                finish();
            } else if(s.contentEquals("ii")){
                Toast.makeText(c, accesoInternet, Toast.LENGTH_SHORT).show();
            }else {
                Toast.makeText(c, "Algo salió mal intenta nuevamente", Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        protected void onProgressUpdate(Void... values) {
            super.onProgressUpdate(values);
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();

        }
    }

    /**
     * Posts the edited profile fields nombre, apellido, contrasena and numero from params[0] to
     * params[3], matching the argument order used in misDatos's dialog.
     */
    private class cambiarDatos extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... params) {
            String cadena = servidor + "asho/usuarios/usuarios_actualizar_datos_usuarios.php";
            String msj = "";
            URL url;

            try {
                url = new URL(cadena);
                Authenticator.setDefault(new Authenticator() {
                    protected PasswordAuthentication getPasswordAuthentication() {
                        return new PasswordAuthentication(usuario, contraseña.toCharArray());
                    }
                });
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                connection.setDoInput(true);
                connection.setDoOutput(true);
                connection.setUseCaches(false);
                connection.setRequestProperty("Content-Type", "application/json");
                connection.setRequestProperty("Accept", "application/json");
                connection.connect();

                JSONObject JSONparam = new JSONObject();
                // idusuario is taken from the field. This task does not call leerenmemoria itself.
                JSONparam.put("idusuario", idusuario);
                JSONparam.put("nombre", params[0]);
                JSONparam.put("apellido", params[1]);
                JSONparam.put("contrasena",params[2]);
                JSONparam.put("numero",params[3]);

                OutputStream os = connection.getOutputStream();
                BufferedWriter writer = new BufferedWriter(
                        new OutputStreamWriter(os, "UTF-8"));
                writer.write(JSONparam.toString());
                writer.flush();
                writer.close();


                int respuesta = connection.getResponseCode();

                StringBuilder result = new StringBuilder();

                if (respuesta == HttpURLConnection.HTTP_OK) {

                    BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));

                    String line;
                    while ((line = reader.readLine()) != null) {
                        result.append(line);
                    }
                    JSONObject respuestaJSON = new JSONObject(result.toString());
                    String resultJSON = respuestaJSON.getString("estado");   //estado es el nombre del campo en el JSON
                    if (resultJSON.equals("1")) {
                        msj = "si";
                    } else if (resultJSON.equals("2")) {
                        msj = "no";
                    }
                    reader.close();
                } else {
                    msj = "ii";
                }
                connection.disconnect();

            } catch (MalformedURLException e) {
                e.printStackTrace();
                msj = "ii";
            } catch (IOException e) {
                e.printStackTrace();
                msj = "ii";
            } catch (JSONException e) {
                e.printStackTrace();
                msj = "ii";
            }
            return msj;
        }

        /**
         * No leerenmemoria call here. The task is only started from misDatos's dialog, and
         * misDatos read idusuario in its own onPreExecute.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            p.setMessage("Su solicitud está siendo procesada");
            p.show();
            p.setCancelable(false);

        }

        @Override
        protected void onPostExecute(String s) {
            p.cancel();

            if (s.contentEquals("si")) {
                Toast.makeText(MenuActivity.this, "Se han guardado los cambios", Toast.LENGTH_LONG).show();
            } else if(s.contentEquals("ii")){
                Toast.makeText(c, accesoInternet, Toast.LENGTH_SHORT).show();
            }else {


                Toast.makeText(MenuActivity.this, "Algo salió mal intente nuevamente", Toast.LENGTH_LONG).show();


            }
        }

        @Override
        protected void onProgressUpdate(Void... values) {
            super.onProgressUpdate(values);
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
        }
    }

    /**
     * Fetches the user's profile and returns its four fields joined by NUL characters, so commas
     * or spaces inside the values do not affect the split in onPostExecute. It returns "no" when
     * estado is not 1 and "ii" on failure.
     */
    private class misDatos extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... params) {
            String cadena = servidor + "asho/usuarios/usuarios_obtener_uno_datos.php?idusuario="+idusuario;
            String obtener= "";
            URL url;
            try {
                url = new URL(cadena);
                Authenticator.setDefault(new Authenticator() {
                    protected PasswordAuthentication getPasswordAuthentication() {
                        return new PasswordAuthentication(usuario, contraseña.toCharArray());
                    }
                });

                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                connection.setRequestProperty("User-Agent", "Mozilla/5.0 (Linux; Android 1.5; es-ES) Ejemplo HTTP");
                int respuesta = connection.getResponseCode();
                StringBuilder result = new StringBuilder();
                if (respuesta == HttpURLConnection.HTTP_OK) {

                    InputStream in = new BufferedInputStream(connection.getInputStream());


                    BufferedReader reader = new BufferedReader(new InputStreamReader(in));
                    String line;
                    while ((line = reader.readLine()) != null) {
                        result.append(line);        //pasamos toda la entrada al StringBuilder
                    }


                    JSONObject respuestaJSON = new JSONObject(result.toString());   //pasamos a un objeto JSON

                    String resultJSON = respuestaJSON.getString("estado");   //estado es el nombre del campo en el JSON

                    if (resultJSON.equals("1")) {
                            // Example: nombre "Nom", apellido "Ape", contrasena "x1" and numero
                            // "555" become "Nom\0Ape\0x1\0555".
                            obtener = respuestaJSON.getJSONObject("usuarios").getString("nombre")+"\0"
                                    +respuestaJSON.getJSONObject("usuarios").getString("apellido")+"\0"
                                    +respuestaJSON.getJSONObject("usuarios").getString("contrasena")+"\0"
                                    +respuestaJSON.getJSONObject("usuarios").getString("numero");

                    } else {
                        obtener = "no";
                    }
                    in.close();
                    reader.close();

                } else {      //web service no disponible
                    obtener = "ii";
                }
                connection.disconnect();

            } catch (MalformedURLException e) {
                e.printStackTrace();
                obtener = "ii";
            } catch (IOException e) {
                e.printStackTrace();
                obtener = "ii";
            } catch (JSONException e) {
                e.printStackTrace();
                obtener = "ii";
            }
            return obtener;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            leerenmemoria();
            // Uses pp rather than p for this task's progress dialog.
            pp.setMessage("Buscando tu información");
            pp.setCancelable(false);
            pp.show();

        }

        @Override
        protected void onPostExecute(String s) {
            pp.cancel();
            if (s.contentEquals("no")) {
                Toast.makeText(MenuActivity.this, "No se ha podido obtener tu información", Toast.LENGTH_SHORT).show();
            } else if(s.contentEquals("ii")){
                Toast.makeText(c, accesoInternet, Toast.LENGTH_SHORT).show();
            }else {
                // Four parts in the order built by doInBackground. The dialog fills its fields
                // with them for editing.
                String[]x=s.split("\0");

                final Dialog a = new Dialog(MenuActivity.this);
                a.requestWindowFeature(Window.FEATURE_NO_TITLE);
                a.setContentView(R.layout.informacion_usuario);

                final EditText nom =a.findViewById(R.id.datos_nombre);
                nom.setText(x[0]);
                final EditText ape =a.findViewById(R.id.datos_apellido);
                ape.setText(x[1]);
                final EditText con =a.findViewById(R.id.datos_contrasena);
                con.setText(x[2]);
                final EditText num =a.findViewById(R.id.datos_numero);
                num.setText(x[3]);
                Button ac =a.findViewById(R.id.datos_boton);

                ac.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // All four fields must be non-empty before cambiarDatos starts. Otherwise
                        // a toast is shown and the dialog stays open.
                        if(!nom.getText().toString().contentEquals("") && !ape.getText().toString().contentEquals("")
                                && !con.getText().toString().contentEquals("") && !num.getText().toString().contentEquals("")){

                            cambiarDatos cd = new cambiarDatos();
                            cd.execute(nom.getText().toString(),ape.getText().toString(),con.getText().toString(),
                                    num.getText().toString());
                            a.dismiss();

                        }else {
                            Toast.makeText(MenuActivity.this, "Llena los campos completos", Toast.LENGTH_SHORT).show();
                        }
                    }
                });
                a.show();
            }
        }

        @Override
        protected void onProgressUpdate(Void... values) {
            super.onProgressUpdate(values);
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
        }
    }

    /**
     * Deletes the user's mailbox entry after its reply has been acknowledged. Any result other
     * than "si" schedules a new attempt 10 seconds later, so it keeps retrying every 10 s until
     * the server confirms. This task shows no progress dialog.
     */
    private class eliminarBuzon extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... params) {
            String cadena = servidor + "asho/buzon/borrar_buzon.php";
            String msj = "";
            URL url;

            try {
                url = new URL(cadena);
                Authenticator.setDefault(new Authenticator() {
                    protected PasswordAuthentication getPasswordAuthentication() {
                        return new PasswordAuthentication(usuario, contraseña.toCharArray());
                    }
                });
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                connection.setDoInput(true);
                connection.setDoOutput(true);
                connection.setUseCaches(false);
                connection.setRequestProperty("Content-Type", "application/json");
                connection.setRequestProperty("Accept", "application/json");
                connection.connect();

                JSONObject JSONparam = new JSONObject();
                // The body carries only the user id.
                JSONparam.put("idusuario", idusuario);


                OutputStream os = connection.getOutputStream();
                BufferedWriter writer = new BufferedWriter(
                        new OutputStreamWriter(os, "UTF-8"));
                writer.write(JSONparam.toString());
                writer.flush();
                writer.close();


                int respuesta = connection.getResponseCode();

                StringBuilder result = new StringBuilder();

                if (respuesta == HttpURLConnection.HTTP_OK) {

                    BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));

                    String line;
                    while ((line = reader.readLine()) != null) {
                        result.append(line);
                    }
                    JSONObject respuestaJSON = new JSONObject(result.toString());
                    String resultJSON = respuestaJSON.getString("estado");   //estado es el nombre del campo en el JSON
                    if (resultJSON.equals("1")) {
                        msj = "si";
                    } else if (resultJSON.equals("2")) {
                        msj = "no";
                    }
                    reader.close();
                } else {
                    msj = "ii";
                }
                connection.disconnect();

            } catch (MalformedURLException e) {
                e.printStackTrace();
                msj = "ii";
            } catch (IOException e) {
                e.printStackTrace();
                msj = "ii";
            } catch (JSONException e) {
                e.printStackTrace();
                msj = "ii";
            }
            return msj;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            leerenmemoria();

        }

        @Override
        protected void onPostExecute(String s) {
            p.cancel();

            if (!s.contentEquals("si")) {
                if (s.contentEquals("ii")) {
                    Toast.makeText(c, accesoInternet, Toast.LENGTH_SHORT).show();
                    // Retry timer of 10,000 ms. The 1,000 ms ticks do nothing. onFinish creates a
                    // new task because an AsyncTask instance can be executed only once.
                    new CountDownTimer(10000, 1000) {

                        public void onTick(long millisUntilFinished) {

                        }

                        public void onFinish() {
                            eliminarBuzon eb = new eliminarBuzon();
                            eb.execute();
                        }
                    }.start();
                } else {
                    Toast.makeText(MenuActivity.this, "Algo está saliendo mal", Toast.LENGTH_SHORT).show();
                    // Same 10-second retry for an unrecognised result, whether "no" or an empty
                    // string from another estado.
                    new CountDownTimer(10000, 1000) {

                        public void onTick(long millisUntilFinished) {

                        }

                        public void onFinish() {
                            eliminarBuzon eb = new eliminarBuzon();
                            eb.execute();
                        }
                    }.start();

                }
            }
        }

        @Override
        protected void onProgressUpdate(Void... values) {
            super.onProgressUpdate(values);
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
        }
    }

    /**
     * Reads the user's mailbox entry and encodes it as "respuesta\0mensaje" when answered,
     * "no\0mensaje" when not yet answered, and "no\0nnoo" for estado 2, meaning no entry. It
     * returns "ii" on failure.
     */
    private class obtenerRespuestaBuzon extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... params) {
            String cadena = servidor + "asho/buzon/obtener_buzon_por_idusuario.php?idusuario="+idusuario;
            String obtener = "";
            URL url;

            try {
                url = new URL(cadena);
                Authenticator.setDefault(new Authenticator() {
                    protected PasswordAuthentication getPasswordAuthentication() {
                        return new PasswordAuthentication(usuario, contraseña.toCharArray());
                    }
                });

                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                connection.setRequestProperty("User-Agent", "Mozilla/5.0 (Linux; Android 1.5; es-ES) Ejemplo HTTP");
                int respuesta = connection.getResponseCode();
                StringBuilder result = new StringBuilder();
                if (respuesta == HttpURLConnection.HTTP_OK) {

                    InputStream in = new BufferedInputStream(connection.getInputStream());


                    BufferedReader reader = new BufferedReader(new InputStreamReader(in));
                    String line;
                    while ((line = reader.readLine()) != null) {
                        result.append(line);        //pasamos toda la entrada al StringBuilder
                    }


                    JSONObject respuestaJSON = new JSONObject(result.toString());   //pasamos a un objeto JSON

                    String resultJSON = respuestaJSON.getString("estado");   //estado es el nombre del campo en el JSON

                    if (resultJSON.equals("1")) {
                        // insertarMensaje stores respuesta "no" for new messages, so "no" here
                        // means the message has not been answered yet.
                        if(!respuestaJSON.getJSONObject("buzon").getString("respuesta").contentEquals("no")){
                            obtener=respuestaJSON.getJSONObject("buzon").getString("respuesta")+"\0"+respuestaJSON.getJSONObject("buzon").getString("mensaje");
                        }else {
                            obtener="no\0"+respuestaJSON.getJSONObject("buzon").getString("mensaje");
                        }
                    } else if (resultJSON.equals("2")) {
                        // estado 2 has no message, so the marker "nnoo" fills the second slot for
                        // onPostExecute to detect.
                        obtener="no\0nnoo";
                    }
                    in.close();
                    reader.close();

                } else {
                    obtener = "ii";
                }
                connection.disconnect();

            } catch (MalformedURLException e) {
                e.printStackTrace();
                obtener = "ii";
            } catch (IOException e) {
                e.printStackTrace();
                obtener = "ii";
            } catch (JSONException e) {
                e.printStackTrace();
                obtener = "ii";
            }
            return obtener;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            leerenmemoria();

            p.setMessage("Buscando respuesta");
            p.show();
            p.setCancelable(false);
        }

        @Override
        protected void onPostExecute(String s) {
            p.cancel();
            if(s.contentEquals("ii")){
                Toast.makeText(c, accesoInternet, Toast.LENGTH_SHORT).show();
            }else {
                // Splitting on the NUL character gives [reply or "no", message or "nnoo"].
                String[] ss = s.split("\0");
                AlertDialog.Builder aq = new AlertDialog.Builder(MenuActivity.this);
                // Unanswered case. "nnoo" means there is no entry at all. Otherwise the pending
                // message is shown under a "no reply yet" title.
                if (ss[0].contentEquals("no")) {

                    if (ss[1].contentEquals("nnoo")) {
                        aq.setMessage("No tienes respuestas pendientes");
                    } else {
                        aq.setMessage(ss[1]);
                        aq.setTitle("No hay respuesta aún");
                    }

                } else {
                    // Answered case. The original message becomes the title and the reply the
                    // body. Aceptar deletes the entry with eliminarBuzon, so the reply keeps
                    // appearing until it is acknowledged.
                    aq.setTitle(ss[1]);
                    aq.setMessage(ss[0]);
                    aq.setCancelable(false);
                    aq.setPositiveButton("Aceptar", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            eliminarBuzon em = new eliminarBuzon();
                            em.execute();
                            dialog.dismiss();
                        }
                    });
                }
                aq.show();
            }

        }

        @Override
        protected void onProgressUpdate(Void... values) {

        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
        }
    }



    /**
     * Posts a new mailbox message with respuesta "no", the marker obtenerRespuestaBuzon reads as
     * unanswered. When sending fails, it reopens the compose dialog.
     */
    private class insertarMensaje extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... params) {
            String cadena = servidor + "asho/buzon/insertar_buzon.php";
            String msj = "";
            URL url;

            try {
                url = new URL(cadena);
                Authenticator.setDefault(new Authenticator() {
                    protected PasswordAuthentication getPasswordAuthentication() {
                        return new PasswordAuthentication(usuario, contraseña.toCharArray());
                    }
                });
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                connection.setDoInput(true);
                connection.setDoOutput(true);
                connection.setUseCaches(false);
                connection.setRequestProperty("Content-Type", "application/json");
                connection.setRequestProperty("Accept", "application/json");
                connection.connect();

                JSONObject JSONparam = new JSONObject();
                JSONparam.put("idusuario", idusuario);
                // params[0] is the raw text of the compose field. JSONObject escapes quotes and
                // control characters when it is serialised.
                JSONparam.put("mensaje", params[0]);
                JSONparam.put("respuesta", "no");


                OutputStream os = connection.getOutputStream();
                BufferedWriter writer = new BufferedWriter(
                        new OutputStreamWriter(os, "UTF-8"));
                writer.write(JSONparam.toString());
                writer.flush();
                writer.close();


                int respuesta = connection.getResponseCode();

                StringBuilder result = new StringBuilder();

                if (respuesta == HttpURLConnection.HTTP_OK) {

                    BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));

                    String line;
                    while ((line = reader.readLine()) != null) {
                        result.append(line);
                    }
                    JSONObject respuestaJSON = new JSONObject(result.toString());
                    String resultJSON = respuestaJSON.getString("estado");   //estado es el nombre del campo en el JSON
                    if (resultJSON.equals("1")) {
                        msj = "si";
                    } else if (resultJSON.equals("2")) {
                        msj = "no";
                    }
                    reader.close();
                } else {
                    msj = "ii";
                }
                connection.disconnect();

            } catch (MalformedURLException e) {
                e.printStackTrace();
                msj = "ii";
            } catch (IOException e) {
                e.printStackTrace();
                msj = "ii";
            } catch (JSONException e) {
                e.printStackTrace();
                msj = "ii";
            }
            return msj;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            leerenmemoria();
            p.setMessage("Procesando solicitud");
            p.show();
            p.setCancelable(false);

        }

        @Override
        protected void onPostExecute(String s) {
            p.cancel();

            if (s.contentEquals("si")) {
                Toast.makeText(MenuActivity.this, "Tu solicitud ha sido enviada", Toast.LENGTH_LONG).show();
            } else if(s.contentEquals("ii")){
                Toast.makeText(c, accesoInternet, Toast.LENGTH_SHORT).show();
                // Reopens the compose dialog so the user can try again. The earlier text is not
                // restored.
                dialogRedactar();
            } else {
                Toast.makeText(MenuActivity.this, "No se envió tu solicitud", Toast.LENGTH_LONG).show();
                dialogRedactar();
            }
        }

        @Override
        protected void onProgressUpdate(Void... values) {
            super.onProgressUpdate(values);
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
        }
    }

    /**
     * Reverse-geocodes params[0] and params[1] to the first result's formatted_address, for a new
     * saved destination. No results leave an empty string, a non-200 reply gives "no", and
     * exceptions give "ii".
     */
    private class buscarDireccionDestino extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... params) {
            // params are the latitude and longitude strings produced by buscarDireccionD.
            String cadena = servidorMapas + "maps/api/geocode/json?latlng=" + params[0] + "," + params[1] + "&sensor_false";
            String obtener = "";
            URL url;
            try {
                url = new URL(cadena);

                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                connection.setRequestProperty("User-Agent", "Mozilla/5.0 (Linux; Android 1.5; es-ES) Ejemplo HTTP");
                int respuesta = connection.getResponseCode();
                StringBuilder result = new StringBuilder();
                if (respuesta == HttpURLConnection.HTTP_OK) {
                    InputStream in = new BufferedInputStream(connection.getInputStream());
                    BufferedReader reader = new BufferedReader(new InputStreamReader(in));
                    String line;
                    while ((line = reader.readLine()) != null) {
                        result.append(line);        //pasamos toda la entrada al StringBuilder
                    }
                    JSONObject respuestaJSON = new JSONObject(result.toString());   //PASAMOS A UN OBJETO JSON
                    JSONArray resultJSON = respuestaJSON.getJSONArray("results");

                    if (resultJSON.length()> 0) {
                        // Only the first result is used.
                        obtener = resultJSON.getJSONObject(0).getString("formatted_address");
                    }

                    in.close();
                    reader.close();

                } else {      //web service no disponible
                    obtener = "no";
                }
                connection.disconnect();

            } catch (MalformedURLException e) {
                e.printStackTrace();
                obtener = "ii";
            } catch (IOException e) {
                e.printStackTrace();
                obtener = "ii";
            } catch (JSONException e) {
                e.printStackTrace();
                obtener = "ii";
            }
            return obtener;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            p.setMessage("Buscando dirección");
            p.show();
            p.setCancelable(false);

        }

        @Override
        protected void onPostExecute(String s) {
            p.cancel();
            if (s.contentEquals("no")) {
                Toast.makeText(MenuActivity.this, "Vuelve a intentarlo", Toast.LENGTH_SHORT).show();
            } else if(s.contentEquals("ii")){
                Toast.makeText(c, accesoInternet, Toast.LENGTH_SHORT).show();
            }else {
                // Any other value, including the empty string from zero results, goes to
                // verificarDestino.
                verificarDestino(s);
            }
        }

        @Override
        protected void onProgressUpdate(Void... values) {
            super.onProgressUpdate(values);
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
        }
    }

    /**
     * Forward-geocodes an address to "lat,lng" of the first result. It returns "no" when there are
     * no results and "ii" on failure. params[0] must already be URL-encoded.
     */
    private class buscarDireccionD extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... params) {
            // The encoded address from buscarPorNombreDII is concatenated as is.
            String cadena = servidorMapas + "maps/api/geocode/json?address=" + params[0] + "&sensor_false";
            String obtener = "";
            URL url;
            try {
                url = new URL(cadena);

                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                connection.setRequestProperty("User-Agent", "Mozilla/5.0 (Linux; Android 1.5; es-ES) Ejemplo HTTP");
                int respuesta = connection.getResponseCode();
                StringBuilder result = new StringBuilder();
                if (respuesta == HttpURLConnection.HTTP_OK) {
                    InputStream in = new BufferedInputStream(connection.getInputStream());
                    BufferedReader reader = new BufferedReader(new InputStreamReader(in));
                    String line;
                    while ((line = reader.readLine()) != null) {
                        result.append(line);        //pasamos toda la entrada al StringBuilder
                    }
                    JSONObject respuestaJSON = new JSONObject(result.toString());   //PASAMOS A UN OBJETO JSON
                    JSONArray resultJSON = respuestaJSON.getJSONArray("results");

                    if (resultJSON.length()> 0) {
                        // Latitude and longitude are read as strings and joined with a comma, e.g.
                        // "10.5,-20.25".
                        obtener = resultJSON.getJSONObject(0).getJSONObject("geometry").getJSONObject("location").getString("lat")
                                + ","
                                + resultJSON.getJSONObject(0).getJSONObject("geometry").getJSONObject("location").getString("lng");
                    }else {
                        obtener="no";
                    }

                    in.close();
                    reader.close();

                } else {      //web service no disponible
                    obtener = "ii";
                }
                connection.disconnect();

            } catch (MalformedURLException e) {
                e.printStackTrace();
                obtener = "ii";
            } catch (IOException e) {
                e.printStackTrace();
                obtener = "ii";
            } catch (JSONException e) {
                e.printStackTrace();
                obtener = "ii";
            }
            return obtener;
        }

        @Override
        protected void onPreExecute() {
            p.setMessage("Buscando dirección");
            p.show();
            p.setCancelable(false);
            super.onPreExecute();

        }

        @Override
        protected void onPostExecute(String s) {
            p.cancel();
            // The coordinates go to buscarDireccionDestino to get a readable address. An "ii"
            // result has no comma, so a[1] throws and the catch shows the invalid-address toast.
            if (!s.contentEquals("no")) {
                try {
                    String[] a = s.split(",");
                    buscarDireccionDestino bi = new buscarDireccionDestino();
                    bi.execute(a[0], a[1]);
                }catch (Exception e){
                    Toast.makeText(MenuActivity.this, "La dirección no es válida", Toast.LENGTH_SHORT).show();
                }
            } else {
                // No match: the input dialog is reopened so the user can try another address.
                añadirDestino();
                Toast.makeText(MenuActivity.this, "Vuelve a intentarlo", Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        protected void onProgressUpdate(Void... values) {
            super.onProgressUpdate(values);
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
        }
    }

    /**
     * Posts the trip. It expects params in the order built by insertarViaje: user, start lat and
     * lan, destination lat and lan, zone, currency, date. On "si" it writes direccionFinal.txt,
     * sets posibleCancel.txt to "cancelar" so the cancel menu can act, saves the coordinates and
     * starts ServicioViaje.
     */
    private class insertarViajes extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... params) {
            String cadena = servidor + "asho/viajes/insertar_viaje.php";
            String msj = "";
            URL url;

            try {
                url = new URL(cadena);
                Authenticator.setDefault(new Authenticator() {
                    protected PasswordAuthentication getPasswordAuthentication() {
                        return new PasswordAuthentication(usuario, contraseña.toCharArray());
                    }
                });
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                connection.setDoInput(true);
                connection.setDoOutput(true);
                connection.setUseCaches(false);
                connection.setRequestProperty("Content-Type", "application/json");
                connection.setRequestProperty("Accept", "application/json");
                connection.connect();

                JSONObject JSONparam = new JSONObject();
                JSONparam.put("idusuario", params[0]);
                JSONparam.put("iniciolat", params[1]);
                JSONparam.put("iniciolan", params[2]);
                JSONparam.put("destinolat", params[3]);
                JSONparam.put("destinolan", params[4]);
                // moneda is at index 6 and idzona at index 5, matching insertarViaje's argument
                // order.
                JSONparam.put("moneda",params[6]);
                JSONparam.put("idzona",params[5]);
                JSONparam.put("vigencia",params[7]);


                OutputStream os = connection.getOutputStream();
                BufferedWriter writer = new BufferedWriter(
                        new OutputStreamWriter(os, "UTF-8"));
                writer.write(JSONparam.toString());
                writer.flush();
                writer.close();


                int respuesta = connection.getResponseCode();

                StringBuilder result = new StringBuilder();

                if (respuesta == HttpURLConnection.HTTP_OK) {

                    BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));

                    String line;
                    while ((line = reader.readLine()) != null) {
                        result.append(line);
                    }
                    JSONObject respuestaJSON = new JSONObject(result.toString());
                    String resultJSON = respuestaJSON.getString("estado");   //estado es el nombre del campo en el JSON
                    if (resultJSON.equals("1")) {
                        msj = "si";
                    } else if (resultJSON.equals("2")) {
                        msj = "no";
                    }
                    reader.close();
                } else {
                    msj = "ii";
                }
                connection.disconnect();

            } catch (MalformedURLException e) {
                e.printStackTrace();
                msj = "ii";
            } catch (IOException e) {
                e.printStackTrace();
                msj = "ii";
            } catch (JSONException e) {
                e.printStackTrace();
                msj = "ii";
            }
            return msj;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            p.setMessage("Su solicitud está siendo procesada");
            p.show();
            p.setCancelable(false);

        }

        @Override
        protected void onPostExecute(String s) {
            p.cancel();

            if (s.contentEquals("si")) {
                try {
                    OutputStreamWriter usr = new OutputStreamWriter(openFileOutput("direccionFinal.txt", Context.MODE_PRIVATE));
                    // finalDir is set by destinosGuardados1 before this request chain can reach
                    // this point.
                    usr.write(finalDir);
                    usr.close();
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                try {
                    // The "cancelar" marker is what eliminarViaje checks before starting the
                    // cancellation chain.
                    OutputStreamWriter usr = new OutputStreamWriter(openFileOutput("posibleCancel.txt", Context.MODE_PRIVATE));
                    usr.write("cancelar");
                    usr.close();
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }

                Toast.makeText(MenuActivity.this, "Tu solicitud ha sido enviada", Toast.LENGTH_LONG).show();
                guardarenmemoriaCoor();
                // Started only after the server has confirmed the trip and the local files are
                // written.
                startService(new Intent(MenuActivity.this,ServicioViaje.class));
            } else if(s.contentEquals("ii")){
                Toast.makeText(c, accesoInternet, Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(MenuActivity.this, "Algo salió mal intenta nuevamente", Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        protected void onProgressUpdate(Void... values) {
            super.onProgressUpdate(values);
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
        }
    }

    /**
     * Downloads every zone and returns five parallel strings (ids, lat, lan, tarifa, moneda), each
     * value followed by ",,". On failure or an estado other than 1, indexes 0 to 3 hold "ii" or
     * "no" and index 4 stays null. onPostExecute reads only index 0 in those cases.
     */
    private class checarZona extends AsyncTask<String, Void, String[]> {
        @Override
        protected String[] doInBackground(String... params) {
            String cadena = servidor + "asho/zonas/zonas_obtener.php";
            String[] latlon = new String[5];
            URL url;
            try {
                url = new URL(cadena);
                Authenticator.setDefault(new Authenticator() {
                    protected PasswordAuthentication getPasswordAuthentication() {
                        return new PasswordAuthentication(usuario, contraseña.toCharArray());
                    }
                });

                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                connection.setRequestProperty("User-Agent", "Mozilla/5.0 (Linux; Android 1.5; es-ES) Ejemplo HTTP");
                int respuesta = connection.getResponseCode();
                StringBuilder result = new StringBuilder();
                if (respuesta == HttpURLConnection.HTTP_OK) {

                    InputStream in = new BufferedInputStream(connection.getInputStream());


                    BufferedReader reader = new BufferedReader(new InputStreamReader(in));
                    String line;
                    while ((line = reader.readLine()) != null) {
                        result.append(line);        //pasamos toda la entrada al StringBuilder
                    }


                    JSONObject respuestaJSON = new JSONObject(result.toString());   //pasamos a un objeto JSON

                    String resultJSON = respuestaJSON.getString("estado");   //estado es el nombre del campo en el JSON

                    if (resultJSON.equals("1")) {
                        latlon[0]="";
                        latlon[1]="";
                        latlon[2]="";
                        latlon[3]="";
                        latlon[4]="";
                        JSONArray gpsposJSON = respuestaJSON.getJSONArray("zonas");
                        for (int i = 0; i < gpsposJSON.length(); i++) {

                            // Example: zones 3 and 7 give latlon[0] = "3,,7,,". String.split drops
                            // the trailing empty piece, so split(",,") yields ["3","7"].
                            latlon[0]=latlon[0]+gpsposJSON.getJSONObject(i).getString("idzona")+",,";
                            latlon[1] = latlon[1] + gpsposJSON.getJSONObject(i).getString("lat")+",,";
                            latlon[2] = latlon[2] + gpsposJSON.getJSONObject(i).getString("lan")+",,";
                            latlon[3] = latlon[3] + gpsposJSON.getJSONObject(i).getString("tarifa")+",,";
                            latlon[4] = latlon[4] + gpsposJSON.getJSONObject(i).getString("moneda")+",,";
                        }

                    } else {
                        // The "no" marker in index 0 is all onPostExecute needs to show the retry
                        // toast.
                        latlon[0]="no";
                        latlon[1] = "no";
                        latlon[2] = "no";
                        latlon[3] = "no";
                    }
                    in.close();
                    reader.close();

                } else {      //web service no disponible
                    latlon[0]="ii";
                    latlon[1] = "ii";
                    latlon[2] = "ii";
                    latlon[3] = "ii";
                }
                connection.disconnect();

            } catch (MalformedURLException e) {
                e.printStackTrace();
                latlon[0]="ii";
                latlon[1] = "ii";
                latlon[2] = "ii";
                latlon[3] = "ii";
            } catch (IOException e) {
                e.printStackTrace();
                latlon[0]="ii";
                latlon[1] = "ii";
                latlon[2] = "ii";
                latlon[3] = "ii";
            } catch (JSONException e) {
                e.printStackTrace();
                latlon[0]="ii";
                latlon[1] = "ii";
                latlon[2] = "ii";
                latlon[3] = "ii";
            }
            return latlon;
        }

        @Override
        protected void onPreExecute() {
            // Refreshes idusuario now. insertarViaje later sends it when the fare is accepted.
            leerenmemoria();
            p.setMessage("Espera un momento");
            p.show();
            p.setCancelable(false);
            super.onPreExecute();


        }

        @Override
        protected void onPostExecute(String[] s) {
            p.cancel();
            if (s[0].contentEquals("no")) {
                Toast.makeText(MenuActivity.this, "Algo salió mal vuelve a intentarlo", Toast.LENGTH_SHORT).show();
            } else if(s[0].contentEquals("ii")){
                Toast.makeText(c, accesoInternet, Toast.LENGTH_SHORT).show();
            }else {
                // Rebuilds the parallel lists. Index i refers to the same zone in all five arrays
                // because doInBackground appended them in the same loop.
                String[]idzon=s[0].split(",,");
                String[] latt = s[1].split(",,");
                String[] lann = s[2].split(",,");
                String[]tarif=s[3].split(",,");
                String[]monedas=s[4].split(",,");

                ArrayList idzona = new ArrayList();
                ArrayList<Double>lati = new ArrayList<Double>();
                ArrayList<Double>lani = new ArrayList<Double>();
                ArrayList tarifa = new ArrayList();
                ArrayList moned = new ArrayList();

                for(int i=0;i<idzon.length;i++){
                    idzona.add(i,idzon[i]);
                    // Each coordinate string must parse as a double.
                    lati.add(i,Double.parseDouble(latt[i]));
                    lani.add(i,Double.parseDouble(lann[i]));
                    tarifa.add(i,tarif[i]);
                    moned.add(i,monedas[i]);

                }
                escogerZona(lati,lani,idzona,tarifa,moned);
            }
        }

        @Override
        protected void onProgressUpdate(Void... values) {
            super.onProgressUpdate(values);
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
        }
    }
    /**
     * Forward-geocodes a typed origin. On success the coordinates replace lat and lan and go to
     * buscarDireccionInicio. "no" or "ii" reopens the input dialog.
     */
    private class buscarDireccionDI extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... params) {
            String cadena = servidorMapas + "maps/api/geocode/json?address=" + params[0] + "&sensor_false";
            String obtener = "";
            URL url;
            try {
                url = new URL(cadena);

                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                connection.setRequestProperty("User-Agent", "Mozilla/5.0 (Linux; Android 1.5; es-ES) Ejemplo HTTP");
                int respuesta = connection.getResponseCode();
                StringBuilder result = new StringBuilder();
                if (respuesta == HttpURLConnection.HTTP_OK) {
                    InputStream in = new BufferedInputStream(connection.getInputStream());
                    BufferedReader reader = new BufferedReader(new InputStreamReader(in));
                    String line;
                    while ((line = reader.readLine()) != null) {
                        result.append(line);        //pasamos toda la entrada al StringBuilder
                    }
                    JSONObject respuestaJSON = new JSONObject(result.toString());   //PASAMOS A UN OBJETO JSON
                    JSONArray resultJSON = respuestaJSON.getJSONArray("results");

                    if (resultJSON.length()> 0) {
                        obtener = resultJSON.getJSONObject(0).getJSONObject("geometry").getJSONObject("location").getString("lat")
                                + ","
                                + resultJSON.getJSONObject(0).getJSONObject("geometry").getJSONObject("location").getString("lng");
                    }else {
                        obtener="no";
                    }

                    in.close();
                    reader.close();

                } else {      //web service no disponible
                    obtener = "ii";
                }
                connection.disconnect();

            } catch (MalformedURLException e) {
                e.printStackTrace();
                obtener = "ii";
            } catch (IOException e) {
                e.printStackTrace();
                obtener = "ii";
            } catch (JSONException e) {
                e.printStackTrace();
                obtener = "ii";
            }
            return obtener;
        }

        @Override
        protected void onPreExecute() {
            p.setMessage("Buscando dirección");
            p.show();
            p.setCancelable(false);
            super.onPreExecute();

        }

        @Override
        protected void onPostExecute(String s) {
            p.cancel();
            if (s.contentEquals("no")) {
                // The input dialog is reopened so the user can correct the address.
                escribirInicio();
                Toast.makeText(MenuActivity.this, "La dirección no es válida", Toast.LENGTH_SHORT).show();
            } else if(s.contentEquals("ii")){
                Toast.makeText(c, accesoInternet, Toast.LENGTH_SHORT).show();
                escribirInicio();
            }else {
                // Location updates are removed before lat and lan are overwritten, so later device
                // fixes cannot replace the typed origin. miubicación1 registers them again from
                // buscarDireccionFinal or onResume. On API 23+ with no location permission it
                // returns here, and the typed origin is not applied.
                if(locationmanager!=null) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        if (ActivityCompat.checkSelfPermission(MenuActivity.this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                                && ActivityCompat.checkSelfPermission(MenuActivity.this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                            return;
                        }
                        locationmanager.removeUpdates(locationlistener);
                    } else {
                        locationmanager.removeUpdates(locationlistener);
                    }
                }
                try {
                    String[] a = s.split(",");

                    double b = Double.parseDouble(a[0]);
                    // This local c hides the Context field c inside the try block.
                    double c = Double.parseDouble(a[1]);

                    lat=b;
                    lan=c;

                    buscarDireccionInicio bi = new buscarDireccionInicio();
                    bi.execute(String.valueOf(b), String.valueOf(c));
                }catch (Exception e){
                    Toast.makeText(MenuActivity.this, "La dirección no es válida", Toast.LENGTH_SHORT).show();
                }
            }
        }

        @Override
        protected void onProgressUpdate(Void... values) {
            super.onProgressUpdate(values);
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
        }
    }

    /**
     * Reverse-geocodes the origin coordinates to the first result's formatted address and passes
     * it to verificarInicio. It returns "no" when there are no results.
     */
    private class buscarDireccionInicio extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... params) {
            // Coordinates arrive as Double.toString text, e.g. "10.5" and "-20.25".
            String cadena = servidorMapas + "maps/api/geocode/json?latlng=" + params[0] +","+params[1]+ "&sensor_false";
            String obtener = "";
            URL url;
            try {
                url = new URL(cadena);

                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                connection.setRequestProperty("User-Agent", "Mozilla/5.0 (Linux; Android 1.5; es-ES) Ejemplo HTTP");
                int respuesta = connection.getResponseCode();
                StringBuilder result = new StringBuilder();
                if (respuesta == HttpURLConnection.HTTP_OK) {
                    InputStream in = new BufferedInputStream(connection.getInputStream());
                    BufferedReader reader = new BufferedReader(new InputStreamReader(in));
                    String line;
                    while ((line = reader.readLine()) != null) {
                        result.append(line);        //pasamos toda la entrada al StringBuilder
                    }
                    JSONObject respuestaJSON = new JSONObject(result.toString());   //PASAMOS A UN OBJETO JSON
                    JSONArray resultJSON = respuestaJSON.getJSONArray("results");

                    if (resultJSON.length()> 0) {
                        obtener = resultJSON.getJSONObject(0).getString("formatted_address");
                    } else {
                        obtener = "no";
                    }

                    in.close();
                    reader.close();

                } else {      //web service no disponible
                    obtener = "ii";
                }
                connection.disconnect();

            } catch (MalformedURLException e) {
                e.printStackTrace();
                obtener = "ii";
            } catch (IOException e) {
                e.printStackTrace();
                obtener = "ii";
            } catch (JSONException e) {
                e.printStackTrace();
                obtener = "ii";
            }
            return obtener;
        }

        @Override
        protected void onPreExecute() {
            p.setMessage("Buscando dirección");
            p.show();
            p.setCancelable(false);
            super.onPreExecute();

        }

        @Override
        protected void onPostExecute(String s) {
            p.cancel();
            if (s.contentEquals("no")) {
                Toast.makeText(MenuActivity.this, "Vuelve a intentarlo", Toast.LENGTH_SHORT).show();
            } else if(s.contentEquals("ii")){
                Toast.makeText(c, accesoInternet, Toast.LENGTH_SHORT).show();
            }else {
                // verificarInicio asks for confirmation and, on yes, starts the zone and fare
                // steps.
                verificarInicio(s);
            }
        }

        @Override
        protected void onProgressUpdate(Void... values) {
            super.onProgressUpdate(values);
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
        }
    }

    /**
     * Forward-geocodes the chosen destination. onPreExecute calls miubicación1 so lat and lan are
     * refreshed from the device. On success it sets finlat and finlan, then reverse-geocodes the
     * current origin with buscarDireccionInicio.
     */
    private class buscarDireccionFinal extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... params) {
            String cadena = servidorMapas + "maps/api/geocode/json?address=" + params[0] + "&sensor_false";
            String obtener = "";
            URL url;
            try {
                url = new URL(cadena);

                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                connection.setRequestProperty("User-Agent", "Mozilla/5.0 (Linux; Android 1.5; es-ES) Ejemplo HTTP");
                int respuesta = connection.getResponseCode();
                StringBuilder result = new StringBuilder();
                if (respuesta == HttpURLConnection.HTTP_OK) {
                    InputStream in = new BufferedInputStream(connection.getInputStream());
                    BufferedReader reader = new BufferedReader(new InputStreamReader(in));
                    String line;
                    while ((line = reader.readLine()) != null) {
                        result.append(line);        //pasamos toda la entrada al StringBuilder
                    }
                    JSONObject respuestaJSON = new JSONObject(result.toString());   //PASAMOS A UN OBJETO JSON
                    JSONArray resultJSON = respuestaJSON.getJSONArray("results");

                    if (resultJSON.length()> 0) {
                        obtener = resultJSON.getJSONObject(0).getJSONObject("geometry").getJSONObject("location").getString("lat")
                                + ","
                                + resultJSON.getJSONObject(0).getJSONObject("geometry").getJSONObject("location").getString("lng");
                    }else {
                        obtener="no";
                    }

                    in.close();
                    reader.close();

                } else {      //web service no disponible
                    obtener = "ii";
                }
                connection.disconnect();

            } catch (MalformedURLException e) {
                e.printStackTrace();
                obtener = "ii";
            } catch (IOException e) {
                e.printStackTrace();
                obtener = "ii";
            } catch (JSONException e) {
                e.printStackTrace();
                obtener = "ii";
            }
            return obtener;
        }

        @Override
        protected void onPreExecute() {
            // Registers location updates again, undoing a removal done by buscarDireccionDI for an
            // earlier typed origin.
            miubicación1();
            p.setMessage("Buscando dirección");
            p.show();
            p.setCancelable(false);
            super.onPreExecute();

        }

        @Override
        protected void onPostExecute(String s) {
            p.cancel();
            if (s.contentEquals("no")) {
                Toast.makeText(MenuActivity.this, "La dirección de destino no es válida", Toast.LENGTH_SHORT).show();
            } else if(s.contentEquals("ii")){
                Toast.makeText(c, accesoInternet, Toast.LENGTH_SHORT).show();
            }else {
                String[] a = s.split(",");

                // Kept as the geocoder returned them and parsed later in costoTarifa.
                finlat=a[0];
                finlan=a[1];

                buscarDireccionInicio bi = new buscarDireccionInicio();
                // The origin is whatever lat and lan hold at this moment. Updates registered in
                // onPreExecute may already have changed them.
                bi.execute(String.valueOf(lat), String.valueOf(lan));
            }
        }

        @Override
        protected void onProgressUpdate(Void... values) {
            super.onProgressUpdate(values);
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
        }
    }

    /**
     * Records a cancellation for the user. On success, borrarViaje removes the pending trip. On a
     * refused request, the confirmation dialog is shown again.
     */
    private class insertarCancelado extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... params) {
            String cadena = servidor + "asho/viajescancelados/insertar_viaje.php";
            String msj = "";
            URL url;

            try {
                url = new URL(cadena);
                Authenticator.setDefault(new Authenticator() {
                    protected PasswordAuthentication getPasswordAuthentication() {
                        return new PasswordAuthentication(usuario, contraseña.toCharArray());
                    }
                });
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                connection.setDoInput(true);
                connection.setDoOutput(true);
                connection.setUseCaches(false);
                connection.setRequestProperty("Content-Type", "application/json");
                connection.setRequestProperty("Accept", "application/json");
                connection.connect();

                JSONObject JSONparam = new JSONObject();
                JSONparam.put("idusuario", idusuario);

                OutputStream os = connection.getOutputStream();
                BufferedWriter writer = new BufferedWriter(
                        new OutputStreamWriter(os, "UTF-8"));
                writer.write(JSONparam.toString());
                writer.flush();
                writer.close();


                int respuesta = connection.getResponseCode();

                StringBuilder result = new StringBuilder();

                if (respuesta == HttpURLConnection.HTTP_OK) {

                    BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));

                    String line;
                    while ((line = reader.readLine()) != null) {
                        result.append(line);
                    }
                    JSONObject respuestaJSON = new JSONObject(result.toString());
                    String resultJSON = respuestaJSON.getString("estado");   //estado es el nombre del campo en el JSON
                    // Here any estado other than 1 counts as "no".
                    if (resultJSON.equals("1")) {
                        msj = "si";
                    } else {
                        msj = "no";
                    }
                    reader.close();
                } else {
                    msj = "ii";
                }
                connection.disconnect();

            } catch (MalformedURLException e) {
                e.printStackTrace();
                msj = "ii";
            } catch (IOException e) {
                e.printStackTrace();
                msj = "ii";
            } catch (JSONException e) {
                e.printStackTrace();
                msj = "ii";
            }
            return msj;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            leerenmemoria();

            p.setMessage("Se está cancelando su viaje");
            p.show();
            p.setCancelable(false);

        }

        @Override
        protected void onPostExecute(String s) {
            p.cancel();

            if (s.contentEquals("si")) {
                borrarViaje b = new borrarViaje();
                b.execute();
            } else if(s.contentEquals("ii")){
                Toast.makeText(c, accesoInternet, Toast.LENGTH_SHORT).show();
            }else {
                Toast.makeText(c, "Ha ocurrido un error vuelve a intentarlo", Toast.LENGTH_SHORT).show();
                // Offers the cancellation again after the server refused it.
                dialogCancelarMostrar();
            }
        }

        @Override
        protected void onProgressUpdate(Void... values) {
            super.onProgressUpdate(values);
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
        }
    }

    /**
     * Checks for an existing cancellation record. estado 1 gives "si" and a toast that new trips
     * are blocked. Otherwise "no" opens dialogCancelarMostrar to cancel the previous trip.
     */
    private class buscarCancelados extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... params) {
            String cadena = servidor + "asho/viajescancelados/obtener_viaje_por_id.php?idusuario=" + idusuario;
            String obtener = "";
            URL url;
            try {
                url = new URL(cadena);
                Authenticator.setDefault(new Authenticator() {
                    protected PasswordAuthentication getPasswordAuthentication() {
                        return new PasswordAuthentication(usuario, contraseña.toCharArray());
                    }
                });

                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                connection.setRequestProperty("User-Agent", "Mozilla/5.0 (Linux; Android 1.5; es-ES) Ejemplo HTTP");
                int respuesta = connection.getResponseCode();
                StringBuilder result = new StringBuilder();
                if (respuesta == HttpURLConnection.HTTP_OK) {

                    InputStream in = new BufferedInputStream(connection.getInputStream());


                    BufferedReader reader = new BufferedReader(new InputStreamReader(in));
                    String line;
                    while ((line = reader.readLine()) != null) {
                        result.append(line);        //pasamos toda la entrada al StringBuilder
                    }


                    JSONObject respuestaJSON = new JSONObject(result.toString());   //pasamos a un objeto JSON

                    String resultJSON = respuestaJSON.getString("estado");   //estado es el nombre del campo en el JSON

                    if (resultJSON.equals("1")) {
                        obtener = "si";
                    } else {
                        obtener = "no";
                    }
                    in.close();
                    reader.close();

                } else {
                    obtener = "ii";
                }
                connection.disconnect();

            } catch (MalformedURLException e) {
                e.printStackTrace();
                obtener = "ii";
            } catch (IOException e) {
                e.printStackTrace();
                obtener = "ii";
            } catch (JSONException e) {
                e.printStackTrace();
                obtener = "ii";
            }
            return obtener;
        }

        @Override
        protected void onPreExecute() {

            leerenmemoria();

            p.setMessage("Espere un momento");
            p.show();
            p.setCancelable(false);
            super.onPreExecute();

        }

        @Override
        protected void onPostExecute(String s) {
            p.cancel();

            // A cancellation is already on record, so no further cancellation is offered.
            if (s.contentEquals("si")) {
                Toast.makeText(c, "Tienes un viaje cancelado actualmente, no podrás hacer un viaje nuevo hasta " +
                        "que el pasado haya caducado", Toast.LENGTH_LONG).show();
            } else if (s.contentEquals("no")) {
                dialogCancelarMostrar();
            }else if(s.contentEquals("ii")){
                Toast.makeText(c, accesoInternet, Toast.LENGTH_SHORT).show();
            }
        }


        @Override
        protected void onProgressUpdate(Void... values) {
            super.onProgressUpdate(values);
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
        }
    }

    /**
     * Same cancellation check as buscarCancelados, used in the request flow. "si" shows
     * tienesCancelados and "no" continues to leerDestinos1.
     */
    private class buscarCancelados1 extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... params) {
            String cadena = servidor + "asho/viajescancelados/obtener_viaje_por_id.php?idusuario=" + idusuario;
            String obtener = "";
            URL url;
            try {
                url = new URL(cadena);
                Authenticator.setDefault(new Authenticator() {
                    protected PasswordAuthentication getPasswordAuthentication() {
                        return new PasswordAuthentication(usuario, contraseña.toCharArray());
                    }
                });

                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                connection.setRequestProperty("User-Agent", "Mozilla/5.0 (Linux; Android 1.5; es-ES) Ejemplo HTTP");
                int respuesta = connection.getResponseCode();
                StringBuilder result = new StringBuilder();
                if (respuesta == HttpURLConnection.HTTP_OK) {

                    InputStream in = new BufferedInputStream(connection.getInputStream());


                    BufferedReader reader = new BufferedReader(new InputStreamReader(in));
                    String line;
                    while ((line = reader.readLine()) != null) {
                        result.append(line);        //pasamos toda la entrada al StringBuilder
                    }


                    JSONObject respuestaJSON = new JSONObject(result.toString());   //pasamos a un objeto JSON

                    String resultJSON = respuestaJSON.getString("estado");   //estado es el nombre del campo en el JSON

                    if (resultJSON.equals("1")) {
                        obtener = "si";
                    } else {
                        obtener = "no";
                    }
                    in.close();
                    reader.close();

                } else {
                    obtener = "ii";
                }
                connection.disconnect();

            } catch (MalformedURLException e) {
                e.printStackTrace();
                obtener = "ii";
            } catch (IOException e) {
                e.printStackTrace();
                obtener = "ii";
            } catch (JSONException e) {
                e.printStackTrace();
                obtener = "ii";
            }
            return obtener;
        }

        @Override
        protected void onPreExecute() {

            leerenmemoria();

            p.setMessage("Espere un momento");
            p.show();
            p.setCancelable(false);
            super.onPreExecute();

        }

        @Override
        protected void onPostExecute(String s) {
            p.cancel();

            if (s.contentEquals("si")) {
                tienesCancelados();
            } else if (s.contentEquals("no")) {
                leerDestinos1();
            } else if(s.contentEquals("ii")){
                Toast.makeText(c, accesoInternet, Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        protected void onProgressUpdate(Void... values) {
            super.onProgressUpdate(values);
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
        }
    }

    /**
     * Checks for a pending trip order. estado 1 gives "si" and dialogCancelar. Otherwise "no"
     * continues to buscarCancelados1.
     */
    private class buscarViajes extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... params) {
            String cadena = servidor + "asho/viajes/obtener_pedido_por_idusuario.php?idusuario=" + idusuario;
            String obtener = "";
            URL url;
            try {
                url = new URL(cadena);
                Authenticator.setDefault(new Authenticator() {
                    protected PasswordAuthentication getPasswordAuthentication() {
                        return new PasswordAuthentication(usuario, contraseña.toCharArray());
                    }
                });

                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                connection.setRequestProperty("User-Agent", "Mozilla/5.0 (Linux; Android 1.5; es-ES) Ejemplo HTTP");
                int respuesta = connection.getResponseCode();
                StringBuilder result = new StringBuilder();
                if (respuesta == HttpURLConnection.HTTP_OK) {

                    InputStream in = new BufferedInputStream(connection.getInputStream());


                    BufferedReader reader = new BufferedReader(new InputStreamReader(in));
                    String line;
                    while ((line = reader.readLine()) != null) {
                        result.append(line);        //pasamos toda la entrada al StringBuilder
                    }


                    JSONObject respuestaJSON = new JSONObject(result.toString());   //pasamos a un objeto JSON

                    String resultJSON = respuestaJSON.getString("estado");   //estado es el nombre del campo en el JSON

                    if (resultJSON.equals("1")) {
                        obtener = "si";
                    } else {
                        obtener = "no";
                    }
                    in.close();
                    reader.close();

                } else {
                    obtener = "ii";
                }
                connection.disconnect();

            } catch (MalformedURLException e) {
                e.printStackTrace();
                obtener = "ii";
            } catch (IOException e) {
                e.printStackTrace();
                obtener = "ii";
            } catch (JSONException e) {
                e.printStackTrace();
                obtener = "ii";
            }
            return obtener;
        }

        @Override
        protected void onPreExecute() {

            leerenmemoria();

            p.setMessage("Espere un momento");
            p.show();
            p.setCancelable(false);
            new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    buscarViajes bv = new buscarViajes();
                    bv.cancel(true);
                }
            };
            super.onPreExecute();

        }

        @Override
        protected void onPostExecute(String s) {
            p.cancel();

            if (s.contentEquals("si")) {
                dialogCancelar();
            } else if (s.contentEquals("no")) {
                // No pending order: the next step checks whether a cancellation record blocks new
                // requests.
                buscarCancelados1 a = new buscarCancelados1();
                a.execute();
            } else if(s.contentEquals("ii")){
                Toast.makeText(c, accesoInternet, Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        protected void onProgressUpdate(Void... values) {
            super.onProgressUpdate(values);
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();

            Toast.makeText(c, "Solicitud cancelada", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Records a cancellation for a trip that is not yet in course. On success it stops
     * ServicioViaje and ServicioViajeFinal and sets posibleCancel.txt to "no", so the cancel menu
     * then reports nothing to cancel.
     */
    private class insertarCancelado1 extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... params) {
            String cadena = servidor + "asho/viajescancelados/insertar_viaje.php";
            String msj = "";
            URL url;

            try {
                url = new URL(cadena);
                Authenticator.setDefault(new Authenticator() {
                    protected PasswordAuthentication getPasswordAuthentication() {
                        return new PasswordAuthentication(usuario, contraseña.toCharArray());
                    }
                });
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                connection.setDoInput(true);
                connection.setDoOutput(true);
                connection.setUseCaches(false);
                connection.setRequestProperty("Content-Type", "application/json");
                connection.setRequestProperty("Accept", "application/json");
                connection.connect();

                JSONObject JSONparam = new JSONObject();
                JSONparam.put("idusuario", idusuario);

                OutputStream os = connection.getOutputStream();
                BufferedWriter writer = new BufferedWriter(
                        new OutputStreamWriter(os, "UTF-8"));
                writer.write(JSONparam.toString());
                writer.flush();
                writer.close();


                int respuesta = connection.getResponseCode();

                StringBuilder result = new StringBuilder();

                if (respuesta == HttpURLConnection.HTTP_OK) {

                    BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));

                    String line;
                    while ((line = reader.readLine()) != null) {
                        result.append(line);
                    }
                    JSONObject respuestaJSON = new JSONObject(result.toString());
                    String resultJSON = respuestaJSON.getString("estado");   //estado es el nombre del campo en el JSON
                    if (resultJSON.equals("1")) {
                        msj = "si";
                    } else {
                        msj = "no";
                    }
                    reader.close();
                } else {
                    msj = "ii";
                }
                connection.disconnect();

            } catch (MalformedURLException e) {
                e.printStackTrace();
                msj = "ii";
            } catch (IOException e) {
                e.printStackTrace();
                msj = "ii";
            } catch (JSONException e) {
                e.printStackTrace();
                msj = "ii";
            }
            return msj;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            leerenmemoria();

            p.setMessage("Se está cancelando su viaje");
            p.show();
            p.setCancelable(false);

        }

        @Override
        protected void onPostExecute(String s) {
            p.cancel();

            if (s.contentEquals("si")) {
                Toast.makeText(c, "Su viaje ha sido cancelado", Toast.LENGTH_SHORT).show();

                // Both trip services are stopped because the trip no longer exists. Stopping a
                // service that is not running has no effect.
                stopService(new Intent(c,ServicioViaje.class));
                stopService(new Intent(c,ServicioViajeFinal.class));
                try {

                    OutputStreamWriter usr = new OutputStreamWriter(openFileOutput("posibleCancel.txt", Context.MODE_PRIVATE));
                    usr.write("no");
                    usr.close();

                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }

            } else if(s.contentEquals("ii")){
                Toast.makeText(c, accesoInternet, Toast.LENGTH_SHORT).show();
                Toast.makeText(c, "No se ha borrado tu viaje", Toast.LENGTH_SHORT).show();
            }else {
                Toast.makeText(c, "Ha ocurrido un error vuelve a intentarlo", Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        protected void onProgressUpdate(Void... values) {
            super.onProgressUpdate(values);
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
        }
    }

    /**
     * Checks whether the user's trip is in course. "no" means it is not, so insertarCancelado1
     * records the cancellation. "si" means the trip can no longer be cancelled.
     */
    private class buscarCurso extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... params) {
            String cadena = servidor + "asho/viajescurso/obtener_viajecurso_por_id_usuario.php?idusuario=" + idusuario;
            String obtener = "";
            URL url;
            try {
                url = new URL(cadena);
                Authenticator.setDefault(new Authenticator() {
                    protected PasswordAuthentication getPasswordAuthentication() {
                        return new PasswordAuthentication(usuario, contraseña.toCharArray());
                    }
                });

                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                connection.setRequestProperty("User-Agent", "Mozilla/5.0 (Linux; Android 1.5; es-ES) Ejemplo HTTP");
                int respuesta = connection.getResponseCode();
                StringBuilder result = new StringBuilder();
                if (respuesta == HttpURLConnection.HTTP_OK) {

                    InputStream in = new BufferedInputStream(connection.getInputStream());


                    BufferedReader reader = new BufferedReader(new InputStreamReader(in));
                    String line;
                    while ((line = reader.readLine()) != null) {
                        result.append(line);        //pasamos toda la entrada al StringBuilder
                    }


                    JSONObject respuestaJSON = new JSONObject(result.toString());   //pasamos a un objeto JSON

                    String resultJSON = respuestaJSON.getString("estado");   //estado es el nombre del campo en el JSON

                    if (resultJSON.equals("1")) {
                        obtener = "si";
                    } else {
                        obtener = "no";
                    }

                    in.close();
                    reader.close();

                } else {
                    obtener = "ii";
                }
                connection.disconnect();

            } catch (MalformedURLException e) {
                e.printStackTrace();
                obtener = "ii";
            } catch (IOException e) {
                e.printStackTrace();
                obtener = "ii";
            } catch (JSONException e) {
                e.printStackTrace();
                obtener = "ii";
            }
            return obtener;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            leerenmemoria();

            // Shown on pp because this task is started from buscarViajes1's onPostExecute, which
            // has just cancelled p.
            pp.setMessage("Verificando que se pueda eliminar");
            pp.setCancelable(false);
            pp.show();
            super.onPreExecute();

        }

        @Override
        protected void onPostExecute(String s) {
            pp.cancel();

            if (s.contentEquals("no")) {
                insertarCancelado1 ic = new insertarCancelado1();
                ic.execute();
            } else if(s.contentEquals("ii")){
                Toast.makeText(MenuActivity.this, accesoInternet, Toast.LENGTH_SHORT).show();
            }else {
                Toast.makeText(MenuActivity.this, "Ya no puedes eliminar el viaje", Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        protected void onProgressUpdate(Void... values) {
            super.onProgressUpdate(values);
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
        }
    }

    /**
     * Deletes the pending trip order. On success it stops both trip services and sets
     * posibleCancel.txt to "no". On any other result, including "ii", it starts
     * ServicioBorrarViaje instead of reporting success.
     */
    private class borrarViaje extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... params) {
            String cadena = servidor + "asho/viajes/borrar_viaje.php";
            String msj = "";
            URL url;

            try {
                url = new URL(cadena);
                Authenticator.setDefault(new Authenticator() {
                    protected PasswordAuthentication getPasswordAuthentication() {
                        return new PasswordAuthentication(usuario, contraseña.toCharArray());
                    }
                });
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                connection.setDoInput(true);
                connection.setDoOutput(true);
                connection.setUseCaches(false);
                connection.setRequestProperty("Content-Type", "application/json");
                connection.setRequestProperty("Accept", "application/json");
                connection.connect();

                JSONObject JSONparam = new JSONObject();
                JSONparam.put("idusuario", idusuario);

                OutputStream os = connection.getOutputStream();
                BufferedWriter writer = new BufferedWriter(
                        new OutputStreamWriter(os, "UTF-8"));
                writer.write(JSONparam.toString());
                writer.flush();
                writer.close();


                int respuesta = connection.getResponseCode();

                StringBuilder result = new StringBuilder();

                if (respuesta == HttpURLConnection.HTTP_OK) {

                    BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));

                    String line;
                    while ((line = reader.readLine()) != null) {
                        result.append(line);
                    }
                    JSONObject respuestaJSON = new JSONObject(result.toString());
                    String resultJSON = respuestaJSON.getString("estado");   //estado es el nombre del campo en el JSON
                    if (resultJSON.equals("1")) {
                        msj = "si";
                    } else if (resultJSON.equals("2")) {
                        msj = "no";
                    }
                    reader.close();
                } else {
                    msj = "ii";
                }
                connection.disconnect();

            } catch (MalformedURLException e) {
                e.printStackTrace();
                msj = "ii";
            } catch (IOException e) {
                e.printStackTrace();
                msj = "ii";
            } catch (JSONException e) {
                e.printStackTrace();
                msj = "ii";
            }
            return msj;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            leerenmemoria();

            p.setMessage("Se está cancelando su viaje");
            p.show();
            p.setCancelable(false);

        }

        @Override
        protected void onPostExecute(String s) {
            p.cancel();

            if (s.contentEquals("si")) {
                stopService(new Intent(c,ServicioViaje.class));
                stopService(new Intent(c,ServicioViajeFinal.class));
                Toast.makeText(c, "Viaje eliminado", Toast.LENGTH_LONG).show();
                try {

                    OutputStreamWriter usr = new OutputStreamWriter(openFileOutput("posibleCancel.txt", Context.MODE_PRIVATE));
                    usr.write("no");
                    usr.close();

                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }

            } else if(s.contentEquals("ii")){
                Toast.makeText(c, accesoInternet, Toast.LENGTH_SHORT).show();
                // A failed request hands the deletion to ServicioBorrarViaje. The next branch does
                // the same for an unrecognised estado.
                startService(new Intent(c,ServicioBorrarViaje.class));
            }else {
                    startService(new Intent(c, ServicioBorrarViaje.class));
            }
        }

        @Override
        protected void onProgressUpdate(Void... values) {
            super.onProgressUpdate(values);
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();

        }
    }

    /**
     * First step of the cancel flow. "si" (a pending order exists) goes straight to borrarViaje.
     * "no" checks through buscarCurso whether the trip is already in course.
     */
    private class buscarViajes1 extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... params) {
            String cadena = servidor + "asho/viajes/obtener_pedido_por_idusuario.php?idusuario=" + idusuario;
            String obtener = "";
            URL url;
            try {
                url = new URL(cadena);
                Authenticator.setDefault(new Authenticator() {
                    protected PasswordAuthentication getPasswordAuthentication() {
                        return new PasswordAuthentication(usuario, contraseña.toCharArray());
                    }
                });

                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                connection.setRequestProperty("User-Agent", "Mozilla/5.0 (Linux; Android 1.5; es-ES) Ejemplo HTTP");
                int respuesta = connection.getResponseCode();
                StringBuilder result = new StringBuilder();
                if (respuesta == HttpURLConnection.HTTP_OK) {

                    InputStream in = new BufferedInputStream(connection.getInputStream());


                    BufferedReader reader = new BufferedReader(new InputStreamReader(in));
                    String line;
                    while ((line = reader.readLine()) != null) {
                        result.append(line);        //pasamos toda la entrada al StringBuilder
                    }


                    JSONObject respuestaJSON = new JSONObject(result.toString());   //pasamos a un objeto JSON

                    String resultJSON = respuestaJSON.getString("estado");   //estado es el nombre del campo en el JSON

                    if (resultJSON.equals("1")) {
                        obtener = "si";
                    } else {
                        obtener = "no";
                    }
                    in.close();
                    reader.close();

                } else {
                    obtener = "ii";
                }
                connection.disconnect();

            } catch (MalformedURLException e) {
                e.printStackTrace();
                obtener = "ii";
            } catch (IOException e) {
                e.printStackTrace();
                obtener = "ii";
            } catch (JSONException e) {
                e.printStackTrace();
                obtener = "ii";
            }
            return obtener;
        }

        @Override
        protected void onPreExecute() {

            leerenmemoria();

            p.setMessage("Buscando tus viajes");
            p.show();
            p.setCancelable(false);
            super.onPreExecute();

        }

        @Override
        protected void onPostExecute(String s) {
            p.cancel();

            // A pending order has not been taken by a driver yet, so it is deleted outright.
            if (s.contentEquals("si")) {
                borrarViaje bv = new borrarViaje();
                bv.execute();
            } else if (s.contentEquals("no")) {
                buscarCurso bc = new buscarCurso();
                bc.execute();
            } else if(s.contentEquals("ii")){
                Toast.makeText(c, accesoInternet, Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        protected void onProgressUpdate(Void... values) {
            super.onProgressUpdate(values);
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();

            Toast.makeText(c, "Solicitud cancelada", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Status check. It returns the idconductor of the user's trip in course, "no" when there is
     * none, and "ii" on failure. Any id marks posibleCancel.txt as "no", opens TravelActivity1 and
     * finishes this screen.
     */
    private class buscarConductor extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... params) {
            String cadena = servidor + "asho/viajescurso/obtener_viajecurso_por_id_usuario.php?idusuario=" + idusuario;
            String obtener = "";
            URL url;
            try {
                url = new URL(cadena);
                Authenticator.setDefault(new Authenticator() {
                    protected PasswordAuthentication getPasswordAuthentication() {
                        return new PasswordAuthentication(usuario, contraseña.toCharArray());
                    }
                });

                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                connection.setRequestProperty("User-Agent", "Mozilla/5.0 (Linux; Android 1.5; es-ES) Ejemplo HTTP");
                int respuesta = connection.getResponseCode();
                StringBuilder result = new StringBuilder();
                if (respuesta == HttpURLConnection.HTTP_OK) {

                    InputStream in = new BufferedInputStream(connection.getInputStream());


                    BufferedReader reader = new BufferedReader(new InputStreamReader(in));
                    String line;
                    while ((line = reader.readLine()) != null) {
                        result.append(line);        //pasamos toda la entrada al StringBuilder
                    }


                    JSONObject respuestaJSON = new JSONObject(result.toString());   //pasamos a un objeto JSON

                    String resultJSON = respuestaJSON.getString("estado");   //estado es el nombre del campo en el JSON

                    if (resultJSON.equals("1")) {
                        // The returned id string is itself the success value. onPostExecute only
                        // checks that it is neither "no" nor "ii".
                        obtener = respuestaJSON.getJSONObject("viaje").getString("idconductor");
                    } else {
                        obtener = "no";
                    }

                    in.close();
                    reader.close();

                } else {
                    obtener = "ii";
                }
                connection.disconnect();

            } catch (MalformedURLException e) {
                e.printStackTrace();
                obtener = "ii";
            } catch (IOException e) {
                e.printStackTrace();
                obtener = "ii";
            } catch (JSONException e) {
                e.printStackTrace();
                obtener = "ii";
            }
            return obtener;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            leerenmemoria();

            pp.setMessage("Espere un momento por favor");
            pp.setCancelable(false);
            pp.show();
            super.onPreExecute();

        }

        @Override
        protected void onPostExecute(String s) {
            pp.cancel();
            if (!s.contentEquals("no")) {
                if(s.contentEquals("ii")){
                    Toast.makeText(MenuActivity.this, accesoInternet, Toast.LENGTH_SHORT).show();
                }else {
                    try {
                        // A driver has taken the trip, so it is marked as no longer cancellable
                        // from the trip menu.
                        OutputStreamWriter usr = new OutputStreamWriter(openFileOutput("posibleCancel.txt", Context.MODE_PRIVATE));
                        usr.write("no");
                        usr.close();

                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                    Intent i = new Intent(MenuActivity.this, TravelActivity1.class);
                    startActivity(i);
                    finish();
                }
            } else {
                Toast.makeText(MenuActivity.this, "Tu solicitud no ha sido tomada", Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        protected void onProgressUpdate(Void... values) {
            super.onProgressUpdate(values);
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();

        }
    }

    /**
     * Deletes the pending trip in the background and maps every failure, network errors included,
     * to "no". onPostExecute starts a new instance on "no", so it repeats at once until the server
     * returns estado 1, or an estado other than 1 or 2 leaves the result empty.
     */
    private class pruebaBorrarViaje extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... params) {
            String cadena = servidor + "asho/viajes/borrar_viaje.php";
            String msj = "";
            URL url;

            try {
                url = new URL(cadena);
                Authenticator.setDefault(new Authenticator() {
                    protected PasswordAuthentication getPasswordAuthentication() {
                        return new PasswordAuthentication(usuario, contraseña.toCharArray());
                    }
                });
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                connection.setDoInput(true);
                connection.setDoOutput(true);
                connection.setUseCaches(false);
                connection.setRequestProperty("Content-Type", "application/json");
                connection.setRequestProperty("Accept", "application/json");
                connection.connect();

                JSONObject JSONparam = new JSONObject();
                JSONparam.put("idusuario", idusuario);

                OutputStream os = connection.getOutputStream();
                BufferedWriter writer = new BufferedWriter(
                        new OutputStreamWriter(os, "UTF-8"));
                writer.write(JSONparam.toString());
                writer.flush();
                writer.close();


                int respuesta = connection.getResponseCode();

                StringBuilder result = new StringBuilder();

                if (respuesta == HttpURLConnection.HTTP_OK) {

                    BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));

                    String line;
                    while ((line = reader.readLine()) != null) {
                        result.append(line);
                    }
                    JSONObject respuestaJSON = new JSONObject(result.toString());
                    String resultJSON = respuestaJSON.getString("estado");   //estado es el nombre del campo en el JSON
                    if (resultJSON.equals("1")) {
                        msj = "si";
                    } else if (resultJSON.equals("2")) {
                        msj = "no";
                    }
                    reader.close();
                } else {
                    // A non-200 status is mapped to "no" rather than "ii", so it also triggers the
                    // retry.
                    msj = "no";
                }
                connection.disconnect();

            } catch (MalformedURLException e) {
                e.printStackTrace();
                msj = "no";
            } catch (IOException e) {
                e.printStackTrace();
                msj = "no";
            } catch (JSONException e) {
                e.printStackTrace();
                msj = "no";
            }
            return msj;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            leerenmemoria();

        }

        @Override
        protected void onPostExecute(String s) {

            // Only "no" triggers another attempt. "si" and an empty result end the loop.
            if (s.contentEquals("no")) {
                pruebaBorrarViaje pv = new pruebaBorrarViaje();
                pv.execute();
            }
        }

        @Override
        protected void onProgressUpdate(Void... values) {
            super.onProgressUpdate(values);
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();

        }
    }



}
