package com.almelia.labrada.asho;

import android.Manifest;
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
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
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
import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TrayectoFragment1 extends Fragment implements OnMapReadyCallback, View.OnClickListener {
    /**
     * onViewCreated calls this view's onCreate and onResume itself as soon as the layout exists,
     * then asks for the map asynchronously; the map object arrives later in onMapReady.
     */
    MapView mapView;
    /**
     * The hosting activity, captured once in onCreateView and used as the Context for many toasts
     * and dialogs built in task callbacks. Several inner methods declare a local variable also
     * named c that hides this field inside their own scope.
     */
    Context c;
    /**
     * Current origin latitude, paired with lan for longitude. The two being 0.0 together is the
     * "no fix yet" state that the 100-attempt loops test. Location listeners overwrite both on
     * every fix, and a typed origin geocoded in buscarDireccionDI replaces them once those
     * listeners have been removed.
     */
    private double lat = 0.0;
    private double lan = 0.0;

    /**
     * Yellow origin marker. Every place that sets it removes the previous one first, so this
     * reference tracks at most one origin marker.
     */
    private Marker marcadorOrigen;
    /**
     * Red destination marker. Its being non-null is the test for "a destination was given" in
     * onClick, hacerViaje and dialogCancelar, and its position is what insertarViaje and
     * insertarViajes parse into the destination coordinates sent to the server.
     */
    private Marker marcadorDestino;

    /**
     * The accept button; its click starts the trip-request chain through onClick.
     */
    FloatingActionButton button;

    /**
     * Null until onMapReady runs. Every method that adds markers, clears the map or moves the
     * camera dereferences it, so those methods depend on the map having been delivered first.
     */
    GoogleMap mgoogleMap;
    /**
     * Opened anew at the start of each driver refresh pass in ponerConductores and closed at the
     * end of that same pass.
     */
    SQLiteDatabase bdConductores;

    /**
     * Origin and destination captured in checarZona.onPreExecute. costoTarifa measures the
     * straight-line distance between them, so the fare reflects the positions as they were when
     * the zone request started, not later moves.
     */
    LatLng comenzar, finalizar;

    /**
     * Read from string resources in onCreateView. servidor prefixes every app endpoint path and
     * servidorMapas every geocoding path; usuario and contraseña are what the Authenticator
     * installed by each app request task returns.
     */
    String usuario,contraseña,servidor,servidorMapas;
    /**
     * Toast text shown whenever a task returns "ii", the code each task uses for an HTTP status
     * other than 200 or for a URL, IO or JSON exception.
     */
    String accesoInternet;
    /**
     * p is shared by nearly every task, so one task's show and another task's cancel act on the
     * same dialog. p1 is used only by buscarPend, which onResume and checarZonaInicial start while
     * p may still be in use.
     */
    ProgressDialog p, p1;


    /**
     * idzona and moneda hold the zone chosen by escogerZona or escogerZonaInicial and are sent
     * with a new trip. memoCoor is built in insertarViaje as "originLat,originLan,destLat,destLan"
     * and written to a file only after the server accepts the trip and the destination address is
     * found.
     */
    String moneda, idzona, memoCoor="",pendiente;
    /**
     * Driver id read by leerIdConductor from idconductorPendiente.txt; it stays "" when that file
     * cannot be read. It is the lookup key for buscarConductorDatos and the id sent in both rating
     * updates.
     */
    String idconductorP = "";
    /**
     * The driver's report count as text, set from the server in buscarConductorDatos and parsed
     * with Integer.parseInt when the rating is submitted, so a non-numeric value throws at submit
     * time.
     */
    String reporteConduc;

    /**
     * dd keeps the rating dialog to one at a time while it is showing. adr does the same for the
     * destination dialog and is set back to null on search or cancel, so the next call builds a
     * fresh dialog.
     */
    Dialog dd = null;
    Dialog adr = null;

    /**
     * Ad image decoded on publicidad's background thread and placed into the ad dialog in its
     * onPostExecute; it keeps the last downloaded image between requests.
     */
    Bitmap bitmap;

    /**
     * Each list begins with a question that acts as the spinner's "nothing chosen" item. The
     * rating button compares selections with those exact strings, so the texts here and in
     * calificarConductor must stay identical.
     */
    ArrayList caracViaj = null;
    ArrayList caracterCond = null;
    ArrayList calViaj = null;
    ArrayAdapter carV = null;
    ArrayAdapter cC = null;
    ArrayAdapter carCal = null;

    /**
     * One slot per available-driver marker, filled from index 0 without gaps; laposDisponibles
     * relies on that to stop clearing stale slots at the first null. The array has room for 200
     * markers.
     */
    Marker[] marcadoresDisponibles;
    /**
     * The driver refresh timer currently pending. Each pass creates a new one and stores it here,
     * and onPause cancels whichever one is current.
     */
    CountDownTimer countDownTimer;

    /**
     * Assigned by the miubicación methods and by the recentering loops; onStop and
     * buscarDireccionDI remove both location listeners through it.
     */
    LocationManager locationmanager;

    Button buttonbuscar, botonDireccion, botonDedo;
    EditText textbuscar;
    /**
     * idusuario is the first line of idusuario.txt, reloaded by leerenmemoria before most
     * requests. direccionMarker is the destination text the user typed and becomes the destination
     * marker's title.
     */
    String idusuario, direccionMarker;
    /**
     * The driver's successful-trip count plus one, computed in buscarConductorDatos and sent
     * unchanged by actualizarExitoso.
     */
    int exitosos;

    /**
     * Inflates the layout, wires the search box and buttons, reads the server strings, builds the
     * three spinner adapters and only then starts checarZonaInicial. That order matters: the
     * task's onPreExecute shows p, and its background thread builds its URL from servidor and
     * answers authentication with usuario and contraseña, so all of those must already be set.
     */
    @Override
    public View onCreateView(LayoutInflater inflater,  ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.float_trayecto1, container, false);

        c = getActivity();

        textbuscar = view.findViewById(R.id.r_texto1);
        textbuscar.setText("");
        // Tapping the search box recenters the camera on the current origin and drops any
        // destination marker, so the next search or map tap starts from a clean state.
        textbuscar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ponerCamara();
                if(marcadorDestino != null){
                    marcadorDestino.remove();
                    marcadorDestino = null;
                }
            }
        });

        buttonbuscar = view.findViewById(R.id.r_buscar1);
        buttonbuscar.setOnClickListener(this);

        p1 = new ProgressDialog(getActivity());
        p = new ProgressDialog(getActivity());

        servidor = getResources().getString(R.string.servicio_internet);
        servidorMapas = getResources().getString(R.string.servicio_mapas);
        usuario = getResources().getString(R.string.usuario_internet);
        contraseña = getResources().getString(R.string.contraseña_internet);
        accesoInternet = "Asho app no tiene acceso a internet";

        marcadoresDisponibles = new Marker[200];

        button = view.findViewById(R.id.aceptar);
        button.setOnClickListener(this);


        caracViaj = new ArrayList();
        caracViaj.add("¿El conductor cumplió con el recorrido?");
        caracViaj.add("si");
        caracViaj.add("no");
        carV = new ArrayAdapter(getActivity(), android.R.layout.simple_dropdown_item_1line, caracViaj);

        caracterCond = new ArrayList();
        caracterCond.add("¿Los datos del conductor son correctos?");
        caracterCond.add("si");
        caracterCond.add("no");
        cC = new ArrayAdapter(getActivity(), android.R.layout.simple_dropdown_item_1line, caracterCond);

        calViaj = new ArrayList();
        calViaj.add("¿Qué calificación le das a tu servicio?");
        calViaj.add("Excelente");
        calViaj.add("Bueno");
        calViaj.add("Malo");
        calViaj.add("Pésimo");
        carCal = new ArrayAdapter(getActivity(), android.R.layout.simple_dropdown_item_1line, calViaj);

        // This lookup ends by starting buscarPend, and onResume starts another buscarPend, so the
        // pending-rating check runs twice when the fragment first appears.
        checarZonaInicial cz = new checarZonaInicial();
        cz.execute();

        return view;
    }

    /**
     * MapView needs its onCreate and onResume called before getMapAsync can deliver a usable map.
     * Passing null means no saved map state is restored, and the map arrives later through
     * onMapReady.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mapView = view.findViewById(R.id.mapView);
        if (mapView != null) {
            mapView.onCreate(null);
            mapView.onResume();
            mapView.getMapAsync(this);
        }
    }

    /**
     * The map exists only from here on, so the destination tap listener and the location updates
     * that draw the origin marker start here rather than in onCreateView. The zone lookup started
     * earlier uses the marker-free listener precisely because no map existed yet.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        MapsInitializer.initialize(getContext());
        mgoogleMap = googleMap;
        mgoogleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);

        ponerDestino();
        miubicación1();

    }


    /**
     * Finds the zone centre closest to the current origin. The first loop measures every distance,
     * a sort brings the smallest to index 0, and when it is under 20000 metres a second loop
     * measures again and keeps the zone whose distance has the same text. Example: distances
     * 35000, 12000 and 18000 sort to 12000 first, which is below 20 km, so the second zone's id,
     * fare and currency are kept. On a tie the later index wins. The result goes into idzona,
     * moneda and zona.txt.
     */
    private void escogerZonaInicial(ArrayList<Double> latt,ArrayList<Double> lann, ArrayList idz, ArrayList tar, ArrayList mon){
        String zonaFinal = "", tarifaFinal = "", monFinal = "";
        // Uses lat and lan as they stand when the zone list arrives; if no fix has come in yet
        // they are both 0.0 and distances are measured from that point.
        LatLng inicio = new LatLng(lat,lan);
        double[] distancia = new double[latt.size()];
        double[] distanciacomienzo = new double[latt.size()];
        for (int i = 0; i < latt.size(); i++) {
            LatLng zona = new LatLng(latt.get(i), lann.get(i));
            distancia[i] = SphericalUtil.computeDistanceBetween(inicio, zona);
        }
        // Sorting in place breaks the link between a distance and its zone index, which is why the
        // second loop recomputes each distance to find which zone produced the minimum.
        Arrays.sort(distancia);
        if(distancia[0] < 20000){
            for (int i = 0; i < latt.size(); i++) {
                LatLng zona = new LatLng(latt.get(i), lann.get(i));
                distanciacomienzo[i] = SphericalUtil.computeDistanceBetween(inicio, zona);

                // The same two points always give the same double and therefore the same string,
                // so the nearest zone is guaranteed to match here.
                if (String.valueOf(distanciacomienzo[i]).contentEquals(String.valueOf(distancia[0]))){
                    zonaFinal = idz.get(i).toString();
                    tarifaFinal = tar.get(i).toString();
                    monFinal = mon.get(i).toString();
                }
            }
            idzona = zonaFinal;
            moneda = monFinal;
            try {
                // MODE_PRIVATE replaces any earlier contents, so zona.txt holds only the latest
                // "idzona,moneda,tarifa" line.
                OutputStreamWriter dU = new OutputStreamWriter(getActivity().openFileOutput("zona.txt", Context.MODE_PRIVATE));
                dU.write(idzona + "," + moneda + "," +tarifaFinal) ;
                dU.close();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }

        }else{
            // Nearest zone is 20 km or farther: only a notice is shown, and idzona, moneda and
            // zona.txt keep whatever earlier values they had.
            AlertDialog.Builder ab = new AlertDialog.Builder(getActivity());
            ab.setTitle("Lo lamentamos");
            ab.setMessage("Asho app no está disponible aún para tu ciudad u origen");
            ab.show();
        }
    }

    /**
     * Schedules one driver refresh five seconds from now; ticks do nothing. The refresh keeps
     * going because the empty-data path in ponerConductores and the end of laposDisponibles both
     * call this method again, so there is one pending one-shot timer per cycle rather than a
     * repeating timer. An exception thrown during a refresh also reschedules through the catch in
     * onFinish.
     */
    private void ponerConductoresCiclo(){
        try {
            countDownTimer = new CountDownTimer(5000, 1000) {
                @Override
                public void onTick(long millisUntilFinished) {

                }

                @Override
                public void onFinish() {
                    try {
                        ponerConductores();
                    }catch (Exception e){
                        ponerConductoresCiclo();
                    }
                }
            };
            countDownTimer.start();
        }catch (Exception e){

        }
    }

    /**
     * Loads available-driver positions from the local Misconductores table and hands them to
     * laposDisponibles. The lat and lan columns are each expected to hold a comma-separated list,
     * and the cursor loops overwrite the string on every row, so with several rows only the last
     * one counts. Example: lat "19.40,19.50" with lan "-99.10,-99.20" yields the points
     * (19.40,-99.10) and (19.50,-99.20).
     */
    private void ponerConductores() {
        try {
            // When opening fails the exception is swallowed, and the queries below then fall into
            // their own catch blocks, which leave the coordinate strings empty.
            bdConductores = new BaseDatosConductores(getActivity(), "BaseDatosConductores", null, 1).getWritableDatabase();
        } catch (Exception e) {

        }
        ArrayList<Double> lat = new ArrayList<>();
        ArrayList<Double> lan = new ArrayList<>();
        String lata ="", lana = "";

        try {
            String[] columna = {"lat"};
            Cursor c = bdConductores.query("Misconductores", columna, null, null, null, null, null);
            if (c != null && c.getCount() > 0) {
                c.moveToFirst();
                do {
                    for (int i = 0; i < c.getColumnCount(); i++) {
                        lata = c.getString(i);
                    }
                } while (c.moveToNext());
            }
            c.close();
        } catch (Exception e) {
            // Any failure while reading latitudes leaves lata empty, which the test below turns
            // into a reschedule instead of a redraw.
            lata ="";
        }

        try {
            String[] columna = {"lan"};
            Cursor c = bdConductores.query("Misconductores", columna, null, null, null, null, null);
            if (c != null && c.getCount() > 0) {
                c.moveToFirst();
                do {
                    for (int i = 0; i < c.getColumnCount(); i++) {
                        lana = c.getString(i);
                    }
                } while (c.moveToNext());
            }
            c.close();
        } catch (Exception e) {
            lata ="";
            lana ="";
        }

        // Only lata is tested; lana must split into at least as many values because the two lists
        // are paired by position.
        if (lata != null && !lata.isEmpty()) {
            String[] latx = lata.split(",");
            String[] lanx = lana.split(",");
            LatLng[] ltln = new LatLng[latx.length];
            for (int i = 0; i< latx.length; i++){
                ltln[i] = new LatLng(Double.parseDouble(latx[i]),Double.parseDouble(lanx[i]));
            }
            laposDisponibles(ltln);
        }else {
            // No stored positions: wait for the next five-second pass without touching the
            // existing markers.
            ponerConductoresCiclo();
        }
        bdConductores.close();
    }

    /**
     * Redraws driver markers in place: slot i's old marker is removed and a blue one is placed at
     * coordinate i, then slots beyond the new count are cleared until the first null. Example: 5
     * markers before and 3 coordinates now, so slots 0 to 2 are replaced, slots 3 and 4 are
     * removed and nulled, and the already-null slot 5 ends the loop. The method finishes by
     * scheduling the next pass.
     */
    private void laposDisponibles(LatLng[] coordenadas) {
        try {
            for (int i = 0; i < coordenadas.length; i++) {
                if (marcadoresDisponibles[i] != null) {
                    marcadoresDisponibles[i].remove();
                }
                marcadoresDisponibles[i] = mgoogleMap.addMarker(new MarkerOptions()
                        .position(coordenadas[i])
                        .title("Asho conductor")
                        .icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_BLUE)));
            }
            for (int i = coordenadas.length; i < marcadoresDisponibles.length && marcadoresDisponibles[i] != null; i++) {
                marcadoresDisponibles[i].remove();//conductores que ya no están disponibles
                marcadoresDisponibles[i] = null;
            }
            ponerConductoresCiclo();

        } catch (Exception e) {}
    }

    /**
     * Loads the id of the driver whose trip awaits a rating and starts the driver lookup with it.
     * If the file cannot be read the lookup runs with whatever idconductorP already held, "" at
     * first.
     */
    private void leerIdConductor() {
        try {
            BufferedReader leerConductor = new BufferedReader(new InputStreamReader(getActivity().openFileInput("idconductorPendiente.txt")));
            idconductorP = leerConductor.readLine();
            leerConductor.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        buscarConductorDatos as = new buscarConductorDatos();
        as.execute(idconductorP);
    }

    /**
     * Shows the rating dialog unless one is already on screen; setCancelable(false) means the back
     * key cannot dismiss it, so the user must submit. The failure paths of the rating tasks call
     * this again to reopen it. The three spinners reuse the adapters built in onCreateView.
     */
    private void calificarConductor() {
        if (dd == null || !dd.isShowing()) {
            dd = new Dialog(getActivity());
            dd.setCancelable(false);
            dd.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dd.setContentView(R.layout.calificar_conductor);

            final Spinner recorrido = dd.findViewById(R.id.tray);
            carV.setDropDownViewResource(android.R.layout.simple_dropdown_item_1line);
            recorrido.setAdapter(carV);

            final Spinner datosConductor = dd.findViewById(R.id.cond);
            cC.setDropDownViewResource(android.R.layout.simple_dropdown_item_1line);
            datosConductor.setAdapter(cC);

            final Spinner calificacion = dd.findViewById(R.id.cal);
            carCal.setDropDownViewResource(android.R.layout.simple_dropdown_item_1line);
            calificacion.setAdapter(carCal);

            Button ac = dd.findViewById(R.id.cal_boton);
            ac.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Parsed before the answers are checked, so reporteConduc must already hold a
                    // number set by buscarConductorDatos when the button is pressed.
                    int reportesConductor = Integer.parseInt(reporteConduc);
                    // A spinner still on its question item blocks submission; the dialog stays
                    // open and only a toast is shown.
                    if (recorrido.getSelectedItem().toString().contentEquals("¿El conductor cumplió con el recorrido?") || datosConductor.getSelectedItem().toString().contentEquals("¿Los datos del conductor son correctos?") || calificacion.getSelectedItem().toString().contentEquals("¿Qué calificación le das a tu servicio?")) {
                        Toast.makeText(getActivity(), "Debes calificar el viaje", Toast.LENGTH_SHORT).show();
                    }else if(recorrido.getSelectedItem().toString().contentEquals("no") || datosConductor.getSelectedItem().toString().contentEquals("no")){
                        String cc = String.valueOf(reportesConductor+1);
                        actualizarReportesConductor c = new actualizarReportesConductor();
                        c.execute(idconductorP,cc);
                        dd.dismiss();
                    } else {
                        actualizarExitoso ac = new actualizarExitoso();
                        ac.execute();
                        actualizarReportesConductor c = new actualizarReportesConductor();
                        c.execute(idconductorP,String.valueOf(reportesConductor));
                        dd.dismiss();
                    }
                }
            });
            dd.show();
        }
    }

    /**
     * Reloads idusuario from the first line of idusuario.txt. Tasks call it from onPreExecute, on
     * the UI thread, so the id is current before their background thread puts it into a URL or
     * JSON body. A missing or unreadable file leaves the previous value.
     */
    private void leerenmemoria() {
        try {
            BufferedReader leerIdusuario = new BufferedReader(new InputStreamReader(getActivity().openFileInput("idusuario.txt")));
            idusuario = leerIdusuario.readLine();
            leerIdusuario.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Replaces the origin marker with a yellow one at the given coordinates.
     */
    private void mipos(double lat, double lan) {
        LatLng coordenadas = new LatLng(lat, lan);
        if (marcadorOrigen != null) {
            marcadorOrigen.remove();
        }
        marcadorOrigen = mgoogleMap.addMarker(new MarkerOptions()
                .position(coordenadas)
                .title("Origen")
                .icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_YELLOW)));
    }

    /**
     * Each fix updates lat and lan and moves the origin marker; the status and provider callbacks
     * do nothing.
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

    /**
     * getLastKnownLocation returns null when the provider has no cached fix, and that case leaves
     * lat, lan and the marker untouched.
     */
    private void obtenerubicacion(Location location) {
        if (location != null) {
            lat = location.getLatitude();
            lan = location.getLongitude();
            mipos(lat, lan);
        }
    }

    /**
     * Chooses a provider and starts updates: GPS when enabled, the network provider only when GPS
     * is off, otherwise a toast. On Android M and later, fine or coarse permission must already be
     * granted or the method does nothing. The cached last fix is applied at once, then updates
     * with 0 ms and 0 m minimums deliver every new fix to locationlistener.
     */
    private void miubicación1() {
        locationmanager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
        if (!locationmanager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            if (locationmanager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED || ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                        Location location = locationmanager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                        obtenerubicacion(location);
                        locationmanager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, locationlistener);
                    }
                } else {
                    Location location = locationmanager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                    obtenerubicacion(location);
                    locationmanager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, locationlistener);
                }

            } else {
                Toast.makeText(getActivity(), "Para usar la aplicación debe estar activado el GPS y/o permitir el acceso a tu ubicación revisa tu configuración", Toast.LENGTH_LONG).show();
            }
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED || ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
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
     * Same as locationlistener but never touches the map, so it can run before onMapReady.
     */
    LocationListener locationlistenerSinMarcador = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            obtenerubicacionSinMarcador(location);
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

    /**
     * Updates lat and lan only; no marker is drawn, because this path runs before the map exists.
     */
    private void obtenerubicacionSinMarcador(Location location) {
        if (location != null) {
            lat = location.getLatitude();
            lan = location.getLongitude();
        }
    }

    /**
     * Same provider choice and permission checks as miubicación1 but registers the marker-free
     * listener. It is called from checarZonaInicial.onPreExecute, which runs inside onCreateView
     * before the map is ready.
     */
    private void miubicaciónSinMarcador() {
        locationmanager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
        if (!locationmanager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            if (locationmanager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED || ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                        Location location = locationmanager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                        obtenerubicacionSinMarcador(location);
                        locationmanager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, locationlistenerSinMarcador);
                    }
                } else {
                    Location location = locationmanager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                    obtenerubicacionSinMarcador(location);
                    locationmanager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, locationlistenerSinMarcador);
                }

            } else {
                Toast.makeText(getActivity(), "Para usar la aplicación debe estar activado el GPS y/o permitir el acceso a tu ubicación revisa tu configuración", Toast.LENGTH_LONG).show();
            }
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED || ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    Location location = locationmanager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                    obtenerubicacionSinMarcador(location);
                    locationmanager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, locationlistenerSinMarcador);
                }
            } else {
                Location location = locationmanager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                obtenerubicacionSinMarcador(location);
                locationmanager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, locationlistenerSinMarcador);
            }
        }
    }

    /**
     * Each map tap replaces the destination marker with a red one at the tapped point. Called from
     * onMapReady and again after failed address searches.
     */
    private void ponerDestino() {
        mgoogleMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
            @Override
            public void onMapClick(LatLng latLng) {
                if (marcadorDestino != null) {
                    marcadorDestino.remove();
                }
                marcadorDestino = mgoogleMap.addMarker(new MarkerOptions()
                        .position(latLng)
                        .icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_RED)));
            }
        });
    }

    /**
     * Geocodes a typed destination. The map is cleared first, which removes every marker drawn on
     * it, origin and driver markers included. A single word is URL-encoded whole; with several
     * words each is encoded and joined, so "Av Reforma 222" becomes "Av+Reforma+222". Empty input
     * only shows a toast.
     */
    private void buscarPorNombre(String direccion) {
        mgoogleMap.clear();
        try {
            if (direccion.contentEquals("")) {
                Toast.makeText(getActivity(), "Inserta una dirección", Toast.LENGTH_SHORT).show();
            } else {
                String[] a = direccion.split(" ");
                if (a.length < 2) {
                    buscarDireccion aa = new buscarDireccion();
                    aa.execute(URLEncoder.encode(direccion, "UTF-8"));
                } else {
                    // Join the words with '+' for the geocoding query
                    String b = "";
                    for (int i = 0; i < a.length; i++) {
                        if (i == a.length - 1) {
                            b = b + URLEncoder.encode(a[i], "UTF-8");
                        } else if (i < a.length - 1) {
                            b = b + URLEncoder.encode(a[i], "UTF-8") + "+";
                        }
                    }
                    buscarDireccion aa = new buscarDireccion();
                    aa.execute(b);
                }
            }

        } catch (Exception e) {
            Toast.makeText(getActivity(), "Algo salió mal", Toast.LENGTH_SHORT).show();

        }
    }


    /**
     * Refreshes the location, then opens the destination search dialog unless one is already open.
     */
    private void dialogDestino() {
        miubicación1();
        if (adr == null) {
            adr = new Dialog(getActivity());
            adr.requestWindowFeature(Window.FEATURE_NO_TITLE);
            adr.setContentView(R.layout.ir1);

            final EditText ed = adr.findViewById(R.id.r_texto);

            Button ac = adr.findViewById(R.id.r_buscar);
            ac.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The text is stored first so buscarDireccion can use it as the marker title;
                    // adr is reset so the next call builds a new dialog.
                    direccionMarker = ed.getText().toString();
                    buscarPorNombre(ed.getText().toString());
                    adr.dismiss();
                    adr = null;
                }
            });
            adr.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    adr = null;
                }
            });
            adr.show();
        }
    }

    /**
     * Behaves exactly like dialogDestino, building an identical dialog with the same guard on adr.
     */
    private void dialogDestino1() {
        miubicación1();
        if (adr == null) {
            adr = new Dialog(getActivity());
            adr.requestWindowFeature(Window.FEATURE_NO_TITLE);
            adr.setContentView(R.layout.ir1);

            final EditText ed = adr.findViewById(R.id.r_texto);

            Button ac = adr.findViewById(R.id.r_buscar);
            ac.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    direccionMarker = ed.getText().toString();
                    buscarPorNombre(ed.getText().toString());
                    adr.dismiss();
                    adr = null;
                }
            });
            adr.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    adr = null;
                }
            });
            adr.show();
        }
    }

    /**
     * Jumps without animation to the current origin at zoom 12. The retry loops only reach it once
     * lat and lan are no longer both 0.0.
     */
    private void ponerCamara() {
        CameraUpdate miubicación = CameraUpdateFactory.newLatLngZoom(new LatLng(lat, lan), 12);
        mgoogleMap.moveCamera(miubicación);
    }

    /**
     * Tells the user that a canceled trip blocks new requests until the driver confirms it; the
     * request chain ends here.
     */
    private void tienesCancelados() {
        AlertDialog.Builder a = new AlertDialog.Builder(getActivity());
        a.setTitle("Lo sentimos");
        a.setMessage("En este momento tienes un viaje cancelado, no puedes generar otra solicitud hasta que la anterior haya sido corroborada por el conductor que tomó previamente tu viaje, a la brevedad posible podrás programar otra solicitud");
        a.show();
    }

    /**
     * Asks the user to confirm the reverse-geocoded origin address. "Yes" starts the zone and fare
     * step and stores the address in direccionInicio.txt; "no" opens manual origin entry. execute
     * only queues the zone download, so the file is written before the zone results come back.
     */
    private void verificarInicio(final String dirr) {
        if (dirr != "") {
            AlertDialog.Builder a = new AlertDialog.Builder(getActivity());
            a.setTitle("Verifica tu punto de origen");
            a.setMessage("¿Estás seguro que tu dirección de origen es la siguiente?\n\n" + dirr);
            a.setPositiveButton("Si, Continuar", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    hacerViaje();
                    try {
                        OutputStreamWriter usr = new OutputStreamWriter(getActivity().openFileOutput("direccionInicio.txt", Context.MODE_PRIVATE));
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
     * Manual origin entry. A new dialog is built on every call, reusing the destination layout
     * with a different hint, and the text goes to buscarPorNombreDI.
     */
    private void escribirInicio() {
        final Dialog a = new Dialog(getActivity());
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
     * Same encoding and '+' joining as buscarPorNombre, but for the origin, via buscarDireccionDI,
     * and without clearing the map.
     */
    private void buscarPorNombreDI(String direccion) {
        try {
            if (direccion.contentEquals("")) {
                Toast.makeText(getActivity(), "Inserta una dirección", Toast.LENGTH_SHORT).show();
            } else {
                String[] a = direccion.split(" ");
                if (a.length < 2) {
                    buscarDireccionDI aa = new buscarDireccionDI();
                    aa.execute(URLEncoder.encode(direccion, "UTF-8"));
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
            Toast.makeText(getActivity(), "Algo salió mal", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * A destination marker is required because checarZona.onPreExecute reads its position.
     */
    private void hacerViaje() {
        if (marcadorDestino != null) {
            checarZona a = new checarZona();
            a.execute();
        } else {
            Toast.makeText(getActivity(), "Debes proporcionar tu destino", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Same nearest-zone choice and 20 km limit as escogerZonaInicial, but also opens the fare
     * dialog. Here lat and lan may be a typed origin. builder.show does not wait for the user, so
     * zona.txt is written right after the dialog appears, whatever the user then chooses.
     */
    private void escogerZona(ArrayList<Double> latt,ArrayList<Double> lann, ArrayList idz, ArrayList tar, ArrayList mon){
        String zonaFinal = "", tarifaFinal = "", monFinal = "";
        LatLng inicio = new LatLng(lat,lan);
        double[] distancia = new double[latt.size()];
        double[] distanciacomienzo = new double[latt.size()];
        for (int i = 0; i < latt.size(); i++) {
            LatLng zona = new LatLng(latt.get(i), lann.get(i));
            distancia[i] = SphericalUtil.computeDistanceBetween(inicio, zona);
        }
        Arrays.sort(distancia);
        if(distancia[0] < 20000){
            for (int i = 0; i < latt.size(); i++) {
                LatLng zona = new LatLng(latt.get(i), lann.get(i));
                distanciacomienzo[i] = SphericalUtil.computeDistanceBetween(inicio, zona);

                if (String.valueOf(distanciacomienzo[i]).contentEquals(String.valueOf(distancia[0]))){
                    zonaFinal = idz.get(i).toString();
                    tarifaFinal = tar.get(i).toString();
                    monFinal = mon.get(i).toString();
                }
            }
            idzona = zonaFinal;
            moneda = monFinal;
            costoTarifa(zonaFinal,tarifaFinal,monFinal);
            try {
                OutputStreamWriter dU = new OutputStreamWriter(getActivity().openFileOutput("zona.txt", Context.MODE_PRIVATE));
                dU.write(idzona + "," + moneda + "," +tarifaFinal) ;
                dU.close();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }

        }else{
            AlertDialog.Builder ab = new AlertDialog.Builder(getActivity());
            ab.setTitle("Lo lamentamos");
            ab.setMessage("Asho app no está disponible aún para tu ciudad u origen");
            ab.show();
        }
    }

    /**
     * Shows the fare estimate and asks for confirmation. tar must be an integer string because it
     * is parsed with Integer.parseInt. The straight-line distance in km is multiplied by the
     * per-km fare, and the range shown runs from tar to 4 times tar. Example: tar "8" and 5234 m
     * give 5.234 km, a partial fare of 41.872 and a range of 8 to 32.
     */
    private void costoTarifa(String zon, String tar, String money){
        int color1 = ContextCompat.getColor(getActivity().getApplicationContext(), R.color.color1);
        int color2 = ContextCompat.getColor(getActivity(), R.color.color2);
        int color3 = ContextCompat.getColor(getActivity(), R.color.color3);
        int color4 = ContextCompat.getColor(getActivity(), R.color.color4);
        int color5 = ContextCompat.getColor(getActivity(), R.color.color5);

        // comenzar and finalizar were set in checarZona.onPreExecute, which always runs before the
        // zone results lead here.
        double cuotaDistancia = SphericalUtil.computeDistanceBetween(comenzar,finalizar)/1000;

        // Each displayed value is wrapped in a ForegroundColorSpan using one of five resource
        // colors.
        SpannableString tarifazona = new SpannableString(tar);
        tarifazona.setSpan(new ForegroundColorSpan(color1),0,tar.length(),0);

        SpannableString recorridolineal = new SpannableString(String.valueOf(cuotaDistancia));
        recorridolineal.setSpan(new ForegroundColorSpan(color2),0, String.valueOf(cuotaDistancia).length(),0);

        SpannableString tarifaparcial = new SpannableString(String.valueOf(Integer.parseInt(tar)*cuotaDistancia));
        tarifaparcial.setSpan(new ForegroundColorSpan(color3),0, String.valueOf(Integer.parseInt(tar)*cuotaDistancia).length(),0);

        SpannableString tarifamin = new SpannableString(tar);
        tarifamin.setSpan(new ForegroundColorSpan(color4),0, tar.length(),0);

        SpannableString tarifamax = new SpannableString(String.valueOf(Integer.parseInt(tar)*4));
        tarifamax.setSpan(new ForegroundColorSpan(color5),0, String.valueOf(Integer.parseInt(tar)*4).length(),0);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("¿Deseas realizar tu viaje?");

        // Appending "000" then keeping 4 or 5 characters pads short numbers and truncates long
        // ones: "5.234" becomes "5.23", "3.0" becomes "3.00", and a partial of "41.872" becomes
        // "41.87". Distances of 1000 km or more lose their decimals, as "1234.5" becomes "1234".
        builder.setMessage
                ("La tarifa por Km para tu zona es de:\n" +
                        "     $"+tarifazona+" "+money+"\n" +

                        "Tu recorrido lineal es de:\n" +
                        "     "+(recorridolineal.toString()+"000").substring(0,4) +" Km\n" +

                        "Por lo que tu tarifa parcial es de:\n" +
                        "     $"+(tarifaparcial.toString()+"000").substring(0,5) +" "+money+"\n" +

                        "A ésta cantidad se le sumará la tarifa por la distancia que el conductor tendrá que recorrer para llegar a donde tu te encuentres, Asho app busca el conductor más cercano para que tu tarifa final sea la más económica, con una varianza entre:\n" +
                        "     $"+tarifamin+" "+money+" y $"+tarifamax+" "+money+"\n" +

                        "\n¡ Disfruta tu viaje !");

        builder.setCancelable(false);
        // Accept inserts the trip; Cancel only closes the dialog, and the zone already saved stays
        // saved.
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
     * Builds the trip request from the origin fields, the destination marker, the chosen zone and
     * today's date.
     */
    private void insertarViaje() {
        // LatLng.toString() has the form "lat/lng: (lat,lng)"
        String[] aa = String.valueOf(marcadorDestino.getPosition()).split(",");
        // Dropping the first 10 characters removes "lat/lng: (" and dropping the last character
        // removes ")". Example: "lat/lng: (19.43,-99.13)" splits into "lat/lng: (19.43" and
        // "-99.13)", leaving "19.43" and "-99.13".
        String b = aa[0].substring(10, aa[0].length());
        String c = aa[1].substring(0, aa[1].length() - 1);
        Calendar vigencia = Calendar.getInstance();
        // Today's date as yyyy-MM-dd is sent as the trip's vigencia field.
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
        String af = df.format(vigencia.getTime());
        insertarViajes a = new insertarViajes();
        // Kept in the field for now; guardarenmemoriaCoor saves it only after buscarDireccionFinal
        // succeeds.
        memoCoor = String.valueOf(lat)+
                ","+String.valueOf(lan)+
                ","+b+
                ","+c;
        // Argument order must match insertarViajes, which reads the zone id at index 5 and the
        // currency at index 6.
        a.execute(idusuario,
                String.valueOf(lat),
                String.valueOf(lan),
                b,
                c,
                idzona,
                moneda,
                af);
    }

    /**
     * Reached when the server reports an open trip for this user. The explanation appears only
     * when a destination is set; otherwise the destination prompt toast is shown instead.
     */
    private void dialogCancelar() {
        if(marcadorDestino != null){
            AlertDialog.Builder a = new AlertDialog.Builder(c);
            a.setMessage("Actualmente tienes un viaje pendiente, para hacer otro debes cancelarlo, busca en el menú lateral en el apartado de Mi viaje y selecciona Cancelar viaje actual");
            a.show();
        }
        else {
            Toast.makeText(getActivity(), "Debes proporcionar tu destino", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Confirmation before canceling the previous trip; it cannot be dismissed with back. Accepting
     * records the cancellation through insertarCancelado, whose success then deletes the trip
     * through borrarViaje.
     */
    private void dialogCancelarMostrar() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setMessage("Para realizar otro viaje debes cancelar el pasado ¿Estás seguro que deseas cancelarlo?");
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
     * Writes memoCoor to memoCoordenadas.txt, replacing any earlier contents.
     */
    private void guardarenmemoriaCoor() {
        try {
            OutputStreamWriter usr = new OutputStreamWriter(getActivity().openFileOutput("memoCoordenadas.txt", Context.MODE_PRIVATE));
            usr.write(memoCoor);
            usr.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Installs a marker-click listener that compares a fixed 22:30 value with the current HH:mm
     * time and toasts the outcome; returning false keeps the map's default marker behavior.
     * ponerNueva installs it when its request fails.
     */
    private void pruebaPonerCoorConductor() {
        mgoogleMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
            @Override
            public boolean onMarkerClick(Marker marker) {
                Calendar vigencia = Calendar.getInstance();
                SimpleDateFormat df = new SimpleDateFormat("HH:mm");
                String af = df.format(vigencia.getTime());
                Date afa = Date.valueOf("22:30");

                if(afa.after(Date.valueOf(af))){
                    Toast.makeText(c, "borrado", Toast.LENGTH_SHORT).show();
                }else {
                    Toast.makeText(c, "no borrado", Toast.LENGTH_SHORT).show();
                }
                return false;
            }
        });
    }


    /**
     * Accept: once a location is known, both markers exist and GPS is enabled, the request chain
     * starts with publicidad. The network provider alone is not accepted here even though
     * miubicación1 can use it. Setting i to 100 ends the loop; if no fix appears in 100 passes
     * nothing further happens and the user must tap again.
     */
    @Override
    public void onClick(View v) {
            switch (v.getId()){
                case R.id.aceptar:
                    // Retries getting the location until it is known
                    for (int i= 0; i<100; i++) {
                        // miubicación1 can only set lat and lan synchronously, from a cached last
                        // fix; later fixes arrive through the listener after this loop has
                        // finished.
                        if (lat == 0.0 && lan == 0.0) {
                            miubicación1();
                        } else {
                            // The origin marker confirms a fix has reached the map, and the
                            // destination marker supplies the trip's end point.
                            if (marcadorDestino != null && marcadorOrigen != null) {
                                locationmanager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
                                if (locationmanager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                                    publicidad pb = new publicidad();
                                    pb.execute();
                                }else{
                                    Toast.makeText(c, "Para usar la aplicación debe estar activado el GPS y/o permitir el acceso a tu ubicación revisa tu configuración", Toast.LENGTH_LONG).show();
                                }
                                i = 100;
                            } else {
                                Toast.makeText(getActivity(), "Debes proporcionar tu destino", Toast.LENGTH_SHORT).show();
                                i = 100;
                            }
                        }
                    }
                    break;
                // Empty text only warns; otherwise the text also becomes the destination marker's
                // title.
                case R.id.r_buscar1 :
                    if (!textbuscar.getText().toString().isEmpty()){
                        direccionMarker = textbuscar.getText().toString();
                        buscarPorNombre(textbuscar.getText().toString());
                    }else {
                        Toast.makeText(getActivity(), "Añade una dirección", Toast.LENGTH_SHORT).show();
                    }
                    break;
            }
    }

    /**
     * Stops location updates and the two services started in onResume. On Android M and later,
     * when neither location permission is held the method returns before stopping the services.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (locationmanager != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    return;
                } else {
                    locationmanager.removeUpdates(locationlistener);
                    locationmanager.removeUpdates(locationlistenerSinMarcador);
                }
            } else {
                locationmanager.removeUpdates(locationlistener);
                locationmanager.removeUpdates(locationlistenerSinMarcador);
            }
        }
        getActivity().stopService(new Intent(getActivity(), ServicioUbicacion.class));
        getActivity().stopService(new Intent(getActivity(), ServicioDisponibles.class));
    }

    /**
     * Cancelling the pending timer stops the driver refresh chain, because each pass only
     * schedules the next one.
     */
    @Override
    public void onPause() {
        if (countDownTimer != null) {
            countDownTimer.cancel();//onResume empieza otro ciclo
        }
        super.onPause();
    }

    /**
     * Starts the two services, checks again for a pending rating, and restarts the driver refresh
     * chain that onPause stopped.
     */
    @Override
    public void onResume() {
        getActivity().startService(new Intent(getActivity(), ServicioDisponibles.class));
        getActivity().startService(new Intent(getActivity(), ServicioUbicacion.class));
        buscarPend bu = new buscarPend();
        bu.execute();
        ponerConductoresCiclo();
        super.onResume();
    }

    /**
     * First step of a trip request: fetches an ad by a fixed name. Returns "no" when there is no
     * ad or estado is not "1", which goes straight to buscarViajes; "ii" on any failure, which
     * stops the chain; otherwise "seconds,imagePath" with bitmap already downloaded.
     */
    private class publicidad extends AsyncTask<String,Void,String> {

        @Override
        protected String doInBackground(String... params) {
            String cadena = servidor+"asho/publicidad/obtener_publicidad_por_nombre.php?nombre=asho_app_trayecto";
            String imagen = servidor+"asho/publicidad/";
            String obtener;
            try {
                URL url = new URL(cadena);

                // Authenticator.setDefault is process-wide. Each task installs the same
                // credentials again before connecting, so any authentication challenge during its
                // request is answered with usuario and contraseña.
                Authenticator.setDefault(new Authenticator() {
                    @Override
                    protected PasswordAuthentication getPasswordAuthentication() {
                        return new PasswordAuthentication(usuario,contraseña.toCharArray());
                    }
                });

                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                connection.setRequestProperty("User-Agent", "Mozilla/5.0 (Linux; Android 1.5; es-ES) Ejemplo HTTP");

                // getResponseCode sends the GET and waits for the status; only 200 is read, and
                // any other status is reported as "ii".
                int respuesta = connection.getResponseCode();
                StringBuilder result = new StringBuilder();

                if(respuesta == HttpURLConnection.HTTP_OK){
                    InputStream in = new BufferedInputStream(connection.getInputStream());
                    BufferedReader reader = new BufferedReader(new InputStreamReader(in));

                    String line;

                    while((line = reader.readLine()) != null){
                        result.append(line);
                    }
                    JSONObject respuestaJSON = new JSONObject(result.toString());

                    String resultJSON= respuestaJSON.getString("estado");
                    if ("1".equals(resultJSON)) {
                        // An image path of "no" means there is no ad to show.
                        if(respuestaJSON.getJSONObject("publicidad").getString("rutaimagen").contentEquals("no")){
                            obtener = "no";
                        }else {
                            obtener = respuestaJSON.getJSONObject("publicidad").getString("segundos") +
                                    "," +
                                    respuestaJSON.getJSONObject("publicidad").getString("rutaimagen");
                            String[] a = obtener.split(",");
                            // The image is fetched from servidor plus "asho/publicidad/" plus the
                            // returned path, here on the background thread because Android forbids
                            // network access on the main thread.
                            HttpURLConnection conimagen = (HttpURLConnection) new URL(imagen+a[1]).openConnection();
                            bitmap = BitmapFactory.decodeStream(conimagen.getInputStream());
                            conimagen.disconnect();
                        }
                    } else {
                        obtener = "no";
                    }
                    in.close();
                    reader.close();
                }
                else {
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

        /**
         * Shows p before the background work; onPostExecute cancels it as its first step.
         */
        @Override
        protected void onPreExecute() {
            leerenmemoria();
            p.setMessage("Gracias por usar Asho app");
            p.show();
            p.setCancelable(false);
            super.onPreExecute();
        }

        /**
         * Chooses the next step from the result code; the ad branches all continue the chain with
         * buscarViajes when the dialog's button is pressed.
         */
        @Override
        protected void onPostExecute(String s) {
            p.cancel();
            if(s.contentEquals("no")){
                buscarViajes a = new buscarViajes();
                a.execute();
            }else if (s.contentEquals("ii")){
                Toast.makeText(c, accesoInternet, Toast.LENGTH_SHORT).show();
            }
            else {
                // The first field is the number of seconds the ad is shown
                String[] bb = s.split(",");
                // A display time of "1" or "0" makes the Aceptar button active at once.
                if(bb[0].contentEquals("1")){
                    final Dialog d = new Dialog(c);
                    d.setCancelable(false);
                    d.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    d.setContentView(R.layout.publicidad_dialog);
                    final TextView t = d.findViewById(R.id.xml_publicidad_boton);
                    final ImageView image = d.findViewById(R.id.xml_publicidad);
                    image.setImageBitmap(bitmap);
                    t.setText("Aceptar");
                    t.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            buscarViajes a = new buscarViajes();
                            a.execute();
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
                    final ImageView image = d.findViewById(R.id.xml_publicidad);
                    image.setImageBitmap(bitmap);
                    t.setText("Aceptar");
                    t.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            buscarViajes a = new buscarViajes();
                            a.execute();
                            d.dismiss();
                        }
                    });
                    d.show();
                }else {
                    String[] b = s.split(",");
                    final Dialog d = new Dialog(c);
                    d.setCancelable(false);
                    d.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    d.setContentView(R.layout.publicidad_dialog);
                    final TextView t = d.findViewById(R.id.xml_publicidad_boton);
                    final ImageView image = d.findViewById(R.id.xml_publicidad);
                    image.setImageBitmap(bitmap);
                    t.setText("Aceptar");
                    // A local timer, separate from the countDownTimer field, so onPause does not
                    // cancel it.
                    CountDownTimer countDownTimer = new CountDownTimer(Integer.parseInt(b[0]) * 1000, 1000) {
                        @Override
                        public void onTick(long millisUntilFinished) {
                            // Integer division floors the remaining time, so 4999 ms shows as 4
                            // seconds.
                            t.setText("Salta la publicidad en " + String.valueOf(millisUntilFinished / 1000) + " segundos");
                        }

                        @Override
                        public void onFinish() {
                            t.setText("¡Listo!");
                            t.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    buscarViajes a = new buscarViajes();
                                    a.execute();
                                    d.dismiss();
                                }
                            });
                        }
                    };

                    countDownTimer.start();
                    d.show();
                }
            }
        }

        @Override
        protected void onProgressUpdate(Void... values) {
            super.onProgressUpdate(values);
        }

        /**
         * Runs only if the task is cancelled, which no shown caller does; it just reports the
         * cancellation.
         */
        @Override
        protected void onCancelled() {
            super.onCancelled();
            Toast.makeText(c, "Solicitud cancelada", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Sends the user's id and a position to the viajescurso update endpoint. Result "si" means
     * estado "1"; "no" means estado "2", a non-200 status or an exception; any other estado leaves
     * "".
     */
    private class ponerNueva extends AsyncTask<String,Void,String>{
        @Override
        protected String doInBackground(String... params) {
            String cadena = servidor+"asho/viajescurso/actualizar_viaje_prueba.php";
            String msj ="";
            HttpURLConnection connection;
            OutputStream outputStream;
            int respuesta;
            try {
                URL url = new URL(cadena);

                Authenticator.setDefault(new Authenticator() {
                    @Override
                    protected PasswordAuthentication getPasswordAuthentication() {
                        return new PasswordAuthentication(usuario,contraseña.toCharArray());
                    }
                });
                // setDoOutput allows a request body; the JSON is written after connect and the
                // status is read only after the body is flushed and closed.
                connection = (HttpURLConnection) url.openConnection();
                connection.setDoInput(true);
                connection.setDoOutput(true);
                connection.setUseCaches(false);
                connection.setRequestProperty("Content-Type", "application/json");
                connection.setRequestProperty("Accept", "application/json");
                connection.connect();

                JSONObject JSONparam = new JSONObject();

                JSONparam.put("idusuario",idusuario );
                JSONparam.put("lat", params[0]);
                JSONparam.put("lan", params[1]);

                outputStream = connection.getOutputStream();
                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(outputStream, "UTF-8"));
                writer.write(JSONparam.toString());
                writer.flush();
                writer.close();

                // Reading the status completes the request; the body is read fully before parsing
                // estado.
                respuesta = connection.getResponseCode();
                StringBuilder result = new StringBuilder();

                if(respuesta == HttpURLConnection.HTTP_OK){
                    BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                    String line;

                    while((line = reader.readLine()) != null){
                        result.append(line);
                    }

                    JSONObject respuestaJSON = new JSONObject(result.toString());
                    String resultJSON= respuestaJSON.getString("estado");
                    if ("1".equals(resultJSON)) {
                        msj = "si";
                    } else if ("2".equals(resultJSON)) {
                        msj = "no";
                    }
                    reader.close();
                }
                else {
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

        /**
         * Only a failed update installs the marker-click listener; success does nothing visible.
         */
        @Override
        protected void onPostExecute(String s) {
            if (s.contentEquals("no")) {
                pruebaPonerCoorConductor();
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
     * Deletes the user's trip on the server, sending only idusuario. Transport failures give "ii".
     * An estado other than "1" or "2" leaves "", which falls to the last branch.
     */
    private class borrarViaje extends AsyncTask<String,Void,String>{
        @Override
        protected String doInBackground(String... params) {
            String cadena = servidor+"asho/viajes/borrar_viaje.php";
            String msj ="";
            HttpURLConnection connection;
            OutputStream outputStream;
            int respuesta;
            try {
                URL url = new URL(cadena);

                Authenticator.setDefault(new Authenticator() {
                    @Override
                    protected PasswordAuthentication getPasswordAuthentication() {
                        return new PasswordAuthentication(usuario,contraseña.toCharArray());
                    }
                });
                connection = (HttpURLConnection) url.openConnection();
                connection.setDoInput(true);
                connection.setDoOutput(true);
                connection.setUseCaches(false);
                connection.setRequestProperty("Content-Type", "application/json");
                connection.setRequestProperty("Accept", "application/json");
                connection.connect();

                JSONObject JSONparam = new JSONObject();

                JSONparam.put("idusuario",idusuario );

                outputStream = connection.getOutputStream();
                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(outputStream, "UTF-8"));
                writer.write(JSONparam.toString());
                writer.flush();
                writer.close();

                respuesta = connection.getResponseCode();
                StringBuilder result = new StringBuilder();

                if(respuesta == HttpURLConnection.HTTP_OK){
                    BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                    String line;

                    while((line = reader.readLine()) != null){
                        result.append(line);
                    }

                    JSONObject respuestaJSON = new JSONObject(result.toString());
                    String resultJSON= respuestaJSON.getString("estado");
                    if ("1".equals(resultJSON)) {
                        msj = "si";
                    } else if ("2".equals(resultJSON)) {
                        msj = "no";
                    }
                    reader.close();
                }
                else {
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

        /**
         * Success shows a toast; every other outcome, including "" and "no", starts
         * ServicioBorrarViaje, with a connectivity toast first when the result is "ii".
         */
        @Override
        protected void onPostExecute(String s) {
            p.cancel();
            if (s.contentEquals("si")) {
                Toast.makeText(getActivity(), "Viaje eliminado", Toast.LENGTH_LONG).show();
            } else if(s.contentEquals("ii")){
                Toast.makeText(c, accesoInternet, Toast.LENGTH_SHORT).show();
                getActivity().startService(new Intent(getActivity(), ServicioBorrarViaje.class));
            } else {
                getActivity().startService(new Intent(getActivity(), ServicioBorrarViaje.class));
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
     * Records a cancellation for the user. Any estado other than "1" counts as "no".
     */
    private class insertarCancelado extends AsyncTask<String,Void,String>{
        @Override
        protected String doInBackground(String... params) {
            String cadena = servidor+"asho/viajescancelados/insertar_viaje.php";
            String msj ="";
            HttpURLConnection connection;
            OutputStream outputStream;
            int respuesta;
            try {
                URL url = new URL(cadena);

                Authenticator.setDefault(new Authenticator() {
                    @Override
                    protected PasswordAuthentication getPasswordAuthentication() {
                        return new PasswordAuthentication(usuario,contraseña.toCharArray());
                    }
                });
                connection = (HttpURLConnection) url.openConnection();
                connection.setDoInput(true);
                connection.setDoOutput(true);
                connection.setUseCaches(false);
                connection.setRequestProperty("Content-Type", "application/json");
                connection.setRequestProperty("Accept", "application/json");
                connection.connect();

                JSONObject JSONparam = new JSONObject();

                JSONparam.put("idusuario",idusuario );

                outputStream = connection.getOutputStream();
                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(outputStream, "UTF-8"));
                writer.write(JSONparam.toString());
                writer.flush();
                writer.close();

                respuesta = connection.getResponseCode();
                StringBuilder result = new StringBuilder();

                if(respuesta == HttpURLConnection.HTTP_OK){
                    BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                    String line;

                    while((line = reader.readLine()) != null){
                        result.append(line);
                    }

                    JSONObject respuestaJSON = new JSONObject(result.toString());
                    String resultJSON= respuestaJSON.getString("estado");
                    if ("1".equals(resultJSON)) {
                        msj = "si";
                    } else {
                        msj = "no";
                    }
                    reader.close();
                }
                else {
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

        /**
         * Success continues to borrarViaje to delete the trip; "no" shows an error and asks for
         * confirmation again; "ii" only toasts.
         */
        @Override
        protected void onPostExecute(String s) {
            p.cancel();
            if (s.contentEquals("si")) {
                borrarViaje b = new borrarViaje();
                b.execute();
            } else if(s.contentEquals("ii")){
                Toast.makeText(c, accesoInternet, Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(getActivity(),"Ha ocurrido un error vuelve a intentarlo",Toast.LENGTH_SHORT).show();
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
     * Asks whether the user has a canceled trip. "si" shows a blocking toast; "no" opens the
     * cancel confirmation; "ii" toasts.
     */
    private class buscarCancelados extends AsyncTask<String,Void,String> {
        @Override
        protected String doInBackground(String... params) {
            // idusuario, reloaded in onPreExecute, is appended to the query string.
            String cadena = servidor+"asho/viajescancelados/obtener_viaje_por_id.php?idusuario="+idusuario;
            String obtener;
            try {
                URL url = new URL(cadena);

                Authenticator.setDefault(new Authenticator() {
                    @Override
                    protected PasswordAuthentication getPasswordAuthentication() {
                        return new PasswordAuthentication(usuario,contraseña.toCharArray());
                    }
                });

                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                connection.setRequestProperty("User-Agent", "Mozilla/5.0 (Linux; Android 1.5; es-ES) Ejemplo HTTP");

                int respuesta = connection.getResponseCode();
                StringBuilder result = new StringBuilder();

                if(respuesta == HttpURLConnection.HTTP_OK){
                    InputStream in = new BufferedInputStream(connection.getInputStream());
                    BufferedReader reader = new BufferedReader(new InputStreamReader(in));

                    String line;

                    while((line = reader.readLine()) != null){
                        result.append(line);
                    }
                    JSONObject respuestaJSON = new JSONObject(result.toString());

                    String resultJSON= respuestaJSON.getString("estado");
                    if ("1".equals(resultJSON)) {
                        obtener = "si";
                    } else {
                        obtener = "no";
                    }
                    in.close();
                    reader.close();
                }
                else {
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
            if(s.contentEquals("si")){
                Toast.makeText(getActivity(),
                        "Tienes un viaje cancelado actualmente, no podrás hacer un viaje nuevo hasta que el pasado haya caducado",
                        Toast.LENGTH_LONG).show();
            }else if(s.contentEquals("no")){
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
     * Reverse-geocodes the destination of the trip just inserted; no Authenticator is installed
     * because this goes to the geocoding service. Returns the first result's formatted_address,
     * "no" when there are no results, or "ii" on failure.
     */
    private class buscarDireccionFinal extends AsyncTask<String,Void,String> {

        @Override
        protected String doInBackground(String... params) {
            String cadena = servidorMapas + "maps/api/geocode/json?latlng="+params[0]+","+params[1];
            String obtener;
            try {
                URL url = new URL(cadena);

                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                connection.setRequestProperty("User-Agent", "Mozilla/5.0 (Linux; Android 1.5; es-ES) Ejemplo HTTP");

                int respuesta = connection.getResponseCode();
                StringBuilder result = new StringBuilder();

                if(respuesta == HttpURLConnection.HTTP_OK){
                    InputStream in = new BufferedInputStream(connection.getInputStream());
                    BufferedReader reader = new BufferedReader(new InputStreamReader(in));

                    String line;

                    while((line = reader.readLine()) != null){
                        result.append(line);
                    }
                    JSONObject respuestaJSON = new JSONObject(result.toString());

                    JSONArray resultJSON= respuestaJSON.getJSONArray("results");
                    if (resultJSON.length()>0) {
                        obtener = resultJSON.getJSONObject(0).getString("formatted_address");
                    } else {
                        obtener = "no";
                    }
                    in.close();
                    reader.close();
                }
                else {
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

        /**
         * p stays visible from here until one of onPostExecute's branches cancels it.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            p.setMessage("Su solicitud está siendo procesada");
            p.show();
            p.setCancelable(false);
        }

        /**
         * Both failure paths withdraw the trip that was already inserted. Success saves the
         * destination address, writes "cancelar" to posibleCancel.txt, saves the coordinates and
         * starts ServicioViaje.
         */
        @Override
        protected void onPostExecute(String s) {

            if(!s.contentEquals("no")){
                if (s.contentEquals("ii")) {
                    p.cancel();
                    Toast.makeText(c, accesoInternet, Toast.LENGTH_SHORT).show();
                    borrarViaje b = new borrarViaje();//la solicitud ya enviada se retira
                    b.execute();

                } else {
                    try {
                        OutputStreamWriter usr = new OutputStreamWriter(getActivity().openFileOutput("direccionFinal.txt", Context.MODE_PRIVATE));
                        usr.write(s);
                        usr.close();
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    try {
                        OutputStreamWriter usr = new OutputStreamWriter(getActivity().openFileOutput("posibleCancel.txt", Context.MODE_PRIVATE));
                        usr.write("cancelar");
                        usr.close();
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    p.cancel();
                    Toast.makeText(getActivity(), "Tu solicitud ha sido enviada", Toast.LENGTH_LONG).show();
                    // memoCoor is saved only now, after the server accepted the trip and the
                    // address was found.
                    guardarenmemoriaCoor();
                    getActivity().startService(new Intent(getActivity(), ServicioViaje.class));
                }
            }else {
                p.cancel();
                Toast.makeText(getActivity(),"Algo salió mal vuelve a intentarlo",Toast.LENGTH_SHORT).show();
                borrarViaje b = new borrarViaje();//la solicitud ya enviada se retira
                b.execute();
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
     * Inserts a new trip. Parameters in order: user id, origin lat, origin lan, destination lat,
     * destination lan, zone id, currency, date. Returns "si", "no", "ii", or "" for an unknown
     * estado, which ends in the generic error toast.
     */
    private class insertarViajes extends AsyncTask<String,Void,String> {

        @Override
        protected String doInBackground(String... params) {
            String cadena = servidor+"asho/viajes/insertar_viaje.php";
            String msj ="";
            HttpURLConnection connection;
            OutputStream outputStream;
            int respuesta;
            try {
                URL url = new URL(cadena);

                Authenticator.setDefault(new Authenticator() {
                    @Override
                    protected PasswordAuthentication getPasswordAuthentication() {
                        return new PasswordAuthentication(usuario,contraseña.toCharArray());
                    }
                });
                connection = (HttpURLConnection) url.openConnection();
                connection.setDoInput(true);
                connection.setDoOutput(true);
                connection.setUseCaches(false);
                connection.setRequestProperty("Content-Type", "application/json");
                connection.setRequestProperty("Accept", "application/json");
                connection.connect();

                JSONObject JSONparam = new JSONObject();

                JSONparam.put("idusuario",params[0] );
                JSONparam.put("iniciolat",params[1]);
                JSONparam.put("iniciolan",params[2]);
                JSONparam.put("destinolat",params[3]);
                JSONparam.put("destinolan",params[4]);
                JSONparam.put("moneda",params[6]);
                JSONparam.put("idzona",params[5]);
                JSONparam.put("vigencia",params[7]);

                outputStream = connection.getOutputStream();
                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(outputStream, "UTF-8"));
                writer.write(JSONparam.toString());
                writer.flush();
                writer.close();

                respuesta = connection.getResponseCode();
                StringBuilder result = new StringBuilder();

                if(respuesta == HttpURLConnection.HTTP_OK){
                    BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                    String line;

                    while((line = reader.readLine()) != null){
                        result.append(line);
                    }

                    JSONObject respuestaJSON = new JSONObject(result.toString());
                    String resultJSON= respuestaJSON.getString("estado");
                    if ("1".equals(resultJSON)) {
                        msj = "si";
                    } else if ("2".equals(resultJSON)) {
                        msj = "no";
                    }
                    reader.close();
                }
                else {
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

        /**
         * On success the destination coordinates are parsed from the marker the same way
         * insertarViaje does and sent for reverse geocoding. The c in that branch is a local
         * String; the "ii" branch uses the Context field.
         */
        @Override
        protected void onPostExecute(String s) {
            p.cancel();
            if (s.contentEquals("si")) {
                String[] aa = String.valueOf(marcadorDestino.getPosition()).split(",");
                String b = aa[0].substring(10, aa[0].length());
                String c = aa[1].substring(0, aa[1].length() - 1);
                buscarDireccionFinal bf = new buscarDireccionFinal();
                bf.execute(b, c);

            } else if(s.contentEquals("ii")){
                Toast.makeText(c, accesoInternet, Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(getActivity(),"Ha ocurrido un error, vuelve a intentarlo",Toast.LENGTH_SHORT).show();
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
     * Downloads every zone for the fare step. On success the five strings hold ids, latitudes,
     * longitudes, fares and currencies in the same order, so an index refers to the same zone in
     * each.
     */
    private class checarZona extends AsyncTask<String, Void, String[]> {

        @Override
        protected String[] doInBackground(String... params) {
            String cadena = servidor+"asho/zonas/zonas_obtener.php";
            String[] latlon = new String[5];
            try {
                URL url = new URL(cadena);

                Authenticator.setDefault(new Authenticator() {
                    @Override
                    protected PasswordAuthentication getPasswordAuthentication() {
                        return new PasswordAuthentication(usuario,contraseña.toCharArray());
                    }
                });

                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                connection.setRequestProperty("User-Agent", "Mozilla/5.0 (Linux; Android 1.5; es-ES) Ejemplo HTTP");

                int respuesta = connection.getResponseCode();
                StringBuilder result = new StringBuilder();

                if(respuesta == HttpURLConnection.HTTP_OK){
                    InputStream in = new BufferedInputStream(connection.getInputStream());
                    BufferedReader reader = new BufferedReader(new InputStreamReader(in));

                    String line;

                    while((line = reader.readLine()) != null){
                        result.append(line);
                    }

                    JSONObject respuestaJSON = new JSONObject(result.toString());
                    String resultJSON= respuestaJSON.getString("estado");
                    if ("1".equals(resultJSON)) {
                        // Each field collects the values of all zones separated by ",,"
                        latlon[0] = latlon[1] = latlon[2] = latlon[3] = latlon[4] = "";
                        // Example: zones with ids 3 and 7 give "3,,7,," and split(",,") later
                        // returns ["3","7"] because String.split drops trailing empty strings.
                        JSONArray gpsposJSON = respuestaJSON.getJSONArray("zonas");
                        for (int i = 0; i < gpsposJSON.length(); i++) {
                            latlon[0] = latlon[0] + gpsposJSON.getJSONObject(i).getString("idzona")+",,";
                            latlon[1] = latlon[1] + gpsposJSON.getJSONObject(i).getString("lat")+",,";
                            latlon[2] = latlon[2] + gpsposJSON.getJSONObject(i).getString("lan")+",,";
                            latlon[3] = latlon[3] + gpsposJSON.getJSONObject(i).getString("tarifa")+",,";
                            latlon[4] = latlon[4] + gpsposJSON.getJSONObject(i).getString("moneda")+",,";
                        }
                    } else {
                        // Failure codes fill only the first four slots, leaving s[4] null;
                        // onPostExecute reads s[4] only on the success path.
                        latlon[0] = latlon[1] = latlon[2] = latlon[3] = "no";
                    }
                    in.close();
                    reader.close();
                }
                else {
                    latlon[0] = latlon[1] = latlon[2] = latlon[3]  = "ii";
                }
                connection.disconnect();
            } catch (MalformedURLException e) {
                e.printStackTrace();
                latlon[0] = latlon[1] = latlon[2] = latlon[3] = "ii";
            } catch (IOException e) {
                e.printStackTrace();
                latlon[0] = latlon[1] = latlon[2] = latlon[3] = "ii";
            } catch (JSONException e) {
                e.printStackTrace();
                latlon[0] = latlon[1] = latlon[2] = latlon[3] = "ii";
            }
            return latlon;
        }

        /**
         * Snapshots origin and destination for costoTarifa; marcadorDestino must be non-null,
         * which hacerViaje checks before starting this task.
         */
        @Override
        protected void onPreExecute() {
            leerenmemoria();
            comenzar = new LatLng(lat,lan);
            finalizar = marcadorDestino.getPosition();
            p.setMessage("Espera un momento");
            p.show();
            p.setCancelable(false);
            super.onPreExecute();
        }

        /**
         * Rebuilds parallel lists indexed by zone, parsing only latitude and longitude to double.
         * The local idzona list hides the field, while escogerZona sets the field itself.
         */
        @Override
        protected void onPostExecute(String[] s) {
            p.cancel();
            if(s[0].contentEquals("no")){
                Toast.makeText(getActivity(),"Algo salió mal, Intente de nuevo",Toast.LENGTH_SHORT).show();
            }else if (s[0].contentEquals("ii")){
                Toast.makeText(c, accesoInternet, Toast.LENGTH_SHORT).show();
            } else {
                String[] idzon = s[0].split(",,");
                String[] latt = s[1].split(",,");
                String[] lann = s[2].split(",,");
                String[] tarif = s[3].split(",,");
                String[] monedas = s[4].split(",,");
                ArrayList idzona = new ArrayList();
                ArrayList<Double> lati = new ArrayList<>();
                ArrayList<Double> lani = new ArrayList<>();
                ArrayList tarifa = new ArrayList();
                ArrayList moned = new ArrayList();

                for (int i = 0; i < idzon.length; i++){
                    idzona.add(i,idzon[i]);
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
     * Forward-geocodes a typed origin and returns "lat,lng" of the first result, "no" when there
     * are no results, or "ii" on failure.
     */
    private class buscarDireccionDI extends AsyncTask<String,Void,String> {

        @Override
        protected String doInBackground(String... params) {
            String cadena = servidorMapas + "maps/api/geocode/json?address="+params[0];
            String obtener;
            try {
                URL url = new URL(cadena);

                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                connection.setRequestProperty("User-Agent", "Mozilla/5.0 (Linux; Android 1.5; es-ES) Ejemplo HTTP");

                int respuesta = connection.getResponseCode();
                StringBuilder result = new StringBuilder();

                if(respuesta == HttpURLConnection.HTTP_OK){
                    InputStream in = new BufferedInputStream(connection.getInputStream());
                    BufferedReader reader = new BufferedReader(new InputStreamReader(in));

                    String line;

                    while((line = reader.readLine()) != null){
                        result.append(line);
                    }
                    JSONObject respuestaJSON = new JSONObject(result.toString());

                    JSONArray resultJSON= respuestaJSON.getJSONArray("results");
                    if (resultJSON.length()>0) {
                        obtener = resultJSON.getJSONObject(0).getJSONObject("geometry").getJSONObject("location").getString("lat")+","+resultJSON.getJSONObject(0).getJSONObject("geometry").getJSONObject("location").getString("lng");
                    } else {
                        obtener = "no";
                    }
                    in.close();
                    reader.close();
                }
                else {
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

        /**
         * "ii" and "no" reopen manual entry. On success the location updates are removed first so
         * that a later fix cannot overwrite the typed origin in lat and lan; on Android M and
         * later without location permission the method returns before using the result.
         */
        @Override
        protected void onPostExecute(String s) {
            p.cancel();
            if(!s.contentEquals("no")){
                if (s.contentEquals("ii")) {
                    Toast.makeText(c, accesoInternet, Toast.LENGTH_SHORT).show();
                    escribirInicio();
                } else {
                    if(locationmanager != null){
                        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
                            if(ActivityCompat.checkSelfPermission(getActivity(),Manifest.permission.ACCESS_FINE_LOCATION)
                                    != PackageManager.PERMISSION_GRANTED &&
                                    ActivityCompat.checkSelfPermission(getActivity(),Manifest.permission.ACCESS_COARSE_LOCATION)
                                            != PackageManager.PERMISSION_GRANTED){

                                return;
                            }else {
                                locationmanager.removeUpdates(locationlistener);
                                locationmanager.removeUpdates(locationlistenerSinMarcador);
                            }
                        }else {
                            locationmanager.removeUpdates(locationlistener);
                            locationmanager.removeUpdates(locationlistenerSinMarcador);
                        }
                    }
                    try {
                        // The local c is a double that hides the Context field inside this block.
                        String[] a = s.split(",");
                        double b = Double.parseDouble(a[0]);
                        double c = Double.parseDouble(a[1]);
                        lat = b;
                        lan = c;
                        LatLng d2 = new LatLng(b, c);
                        if (marcadorOrigen != null) {
                            marcadorOrigen.remove();
                        }
                        // The typed origin becomes a draggable yellow marker, and lat and lan are
                        // already updated to it.
                        marcadorOrigen = mgoogleMap.addMarker(new MarkerOptions()
                                .draggable(true)
                                .position(d2)
                                .icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_YELLOW)));

                        // The address is looked up again from the coordinates so verificarInicio
                        // can show the user what was found.
                        buscarDireccionInicio bi = new buscarDireccionInicio();
                        bi.execute(String.valueOf(lat),String.valueOf(lan));
                    }catch (Exception e){
                        Toast.makeText(getActivity(),"La dirección no es válida",Toast.LENGTH_SHORT).show();
                        escribirInicio();
                    }
                }
            }else {
                escribirInicio();
                Toast.makeText(getActivity(),"Algo salió mal vuelve a intentarlo",Toast.LENGTH_SHORT).show();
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
     * Reverse-geocodes lat and lan for the origin confirmation step; it shows no progress dialog.
     * A found address goes to verificarInicio.
     */
    private class buscarDireccionInicio extends AsyncTask<String,Void,String> {

        @Override
        protected String doInBackground(String... params) {
            String cadena = servidorMapas + "maps/api/geocode/json?latlng="+params[0]+","+params[1];
            String obtener;
            try {
                URL url = new URL(cadena);
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                connection.setRequestProperty("User-Agent", "Mozilla/5.0 (Linux; Android 1.5; es-ES) Ejemplo HTTP");

                int respuesta = connection.getResponseCode();
                StringBuilder result = new StringBuilder();

                if(respuesta == HttpURLConnection.HTTP_OK){
                    InputStream in = new BufferedInputStream(connection.getInputStream());
                    BufferedReader reader = new BufferedReader(new InputStreamReader(in));

                    String line;

                    while((line = reader.readLine()) != null){
                        result.append(line);
                    }
                    JSONObject respuestaJSON = new JSONObject(result.toString());

                    JSONArray resultJSON= respuestaJSON.getJSONArray("results");
                    if (resultJSON.length()>0) {
                        obtener = resultJSON.getJSONObject(0).getString("formatted_address");
                    } else {
                        obtener = "no";
                    }
                    in.close();
                    reader.close();
                }
                else {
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
        }

        @Override
        protected void onPostExecute(String s) {
            if(!s.contentEquals("no")){
                if (s.contentEquals("ii")) {
                    Toast.makeText(c, accesoInternet, Toast.LENGTH_SHORT).show();
                } else {
                    verificarInicio(s);
                }
            }else {
                Toast.makeText(getActivity(),"Algo salió mal vuelve a intentarlo",Toast.LENGTH_SHORT).show();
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
     * Same canceled-trip query as buscarCancelados, but used inside the request chain.
     */
    private class buscarCancelados1 extends AsyncTask<String,Void,String> {
        @Override
        protected String doInBackground(String... params) {
            String cadena = servidor+"asho/viajescancelados/obtener_viaje_por_id.php?idusuario="+idusuario;
            String obtener;
            try {
                URL url = new URL(cadena);

                Authenticator.setDefault(new Authenticator() {
                    @Override
                    protected PasswordAuthentication getPasswordAuthentication() {
                        return new PasswordAuthentication(usuario,contraseña.toCharArray());
                    }
                });

                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                connection.setRequestProperty("User-Agent", "Mozilla/5.0 (Linux; Android 1.5; es-ES) Ejemplo HTTP");

                int respuesta = connection.getResponseCode();
                StringBuilder result = new StringBuilder();

                if(respuesta == HttpURLConnection.HTTP_OK){
                    InputStream in = new BufferedInputStream(connection.getInputStream());
                    BufferedReader reader = new BufferedReader(new InputStreamReader(in));

                    String line;

                    while((line = reader.readLine()) != null){
                        result.append(line);
                    }
                    JSONObject respuestaJSON = new JSONObject(result.toString());

                    String resultJSON= respuestaJSON.getString("estado");
                    if ("1".equals(resultJSON)) {
                        obtener = "si";
                    } else {
                        obtener = "no";
                    }
                    in.close();
                    reader.close();
                }
                else {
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

        /**
         * "si" ends the chain with tienesCancelados; "no" continues by reverse-geocoding the
         * current origin.
         */
        @Override
        protected void onPostExecute(String s) {
            p.cancel();
            if(s.contentEquals("si")){
                tienesCancelados();
            }else if(s.contentEquals("no")){
                buscarDireccionInicio bi = new buscarDireccionInicio();
                bi.execute(String.valueOf(lat),String.valueOf(lan));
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
     * Asks whether the user already has an open trip.
     */
    private class buscarViajes extends AsyncTask<String,Void,String> {

        @Override
        protected String doInBackground(String... params) {
            String cadena = servidor+"asho/viajes/obtener_pedido_por_idusuario.php?idusuario="+idusuario;
            String obtener;
            try {
                URL url = new URL(cadena);

                Authenticator.setDefault(new Authenticator() {
                    @Override
                    protected PasswordAuthentication getPasswordAuthentication() {
                        return new PasswordAuthentication(usuario,contraseña.toCharArray());
                    }
                });

                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                connection.setRequestProperty("User-Agent", "Mozilla/5.0 (Linux; Android 1.5; es-ES) Ejemplo HTTP");

                int respuesta = connection.getResponseCode();
                StringBuilder result = new StringBuilder();

                if(respuesta == HttpURLConnection.HTTP_OK){
                    InputStream in = new BufferedInputStream(connection.getInputStream());
                    BufferedReader reader = new BufferedReader(new InputStreamReader(in));

                    String line;

                    while((line = reader.readLine()) != null){
                        result.append(line);
                    }
                    JSONObject respuestaJSON = new JSONObject(result.toString());

                    String resultJSON= respuestaJSON.getString("estado");
                    if ("1".equals(resultJSON)) {
                        obtener = "si";
                    } else {
                        obtener = "no";
                    }
                    in.close();
                    reader.close();
                }
                else {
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

        /**
         * An open trip stops here with dialogCancelar; "no" continues the chain with
         * buscarCancelados1.
         */
        @Override
        protected void onPostExecute(String s) {
            p.cancel();
            if(s.contentEquals("si")){
                dialogCancelar();
            }else if(s.contentEquals("no")){
                buscarCancelados1 a = new buscarCancelados1();
                a.execute();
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
     * Forward-geocodes a typed destination. obtener starts as "" and stays "" when there are no
     * results.
     */
    private class buscarDireccion extends AsyncTask<String,Void,String> {

        @Override
        protected String doInBackground(String... params) {
            String cadena = servidorMapas + "maps/api/geocode/json?address="+params[0];
            // Trace of the no-results case: "" is neither "no" nor "ii", so onPostExecute takes
            // the parse path, "".split(",") yields [""], parseDouble("") throws, and the catch
            // shows the invalid-address toast.
            String obtener = "";
            try {
                URL url = new URL(cadena);

                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                connection.setRequestProperty("User-Agent", "Mozilla/5.0 (Linux; Android 1.5; es-ES) Ejemplo HTTP");

                int respuesta = connection.getResponseCode();
                StringBuilder result = new StringBuilder();

                if(respuesta == HttpURLConnection.HTTP_OK){
                    InputStream in = new BufferedInputStream(connection.getInputStream());
                    BufferedReader reader = new BufferedReader(new InputStreamReader(in));

                    String line;

                    while((line = reader.readLine()) != null){
                        result.append(line);
                    }
                    JSONObject respuestaJSON = new JSONObject(result.toString());

                    JSONArray resultJSON= respuestaJSON.getJSONArray("results");
                    if (resultJSON.length()>0) {
                        obtener = resultJSON.getJSONObject(0).getJSONObject("geometry").getJSONObject("location").getString("lat")+","+resultJSON.getJSONObject(0).getJSONObject("geometry").getJSONObject("location").getString("lng");
                    }
                    in.close();
                    reader.close();
                }
                else {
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
            // Refreshes the location before the search, so the origin marker is redrawn after
            // buscarPorNombre cleared the map.
            miubicación1();
            p.setMessage("Buscando dirección");
            p.show();
            p.setCancelable(false);
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(String s) {
            p.cancel();
            if(!s.contentEquals("no")){
                // Halts any camera animation already running before this result moves the camera.
                mgoogleMap.stopAnimation();
                if (s.contentEquals("ii")) {
                    // ponerDestino is installed again so the user can still pick a destination by
                    // tapping.
                    ponerDestino();
                    Toast.makeText(c, accesoInternet, Toast.LENGTH_SHORT).show();
                } else {
                    try {
                        // On success the search box is emptied, the destination marker is replaced
                        // by a draggable one titled with the typed text, and the camera animates
                        // to zoom 16 with a 30 degree tilt.
                        textbuscar.setText("");
                        String[] a = s.split(",");
                        double b = Double.parseDouble(a[0]);
                        double c = Double.parseDouble(a[1]);
                        LatLng d = new LatLng(b, c);
                        if (marcadorDestino != null) {
                            marcadorDestino.remove();
                        }
                        marcadorDestino = mgoogleMap.addMarker(new MarkerOptions()
                                .draggable(true)
                                .position(d)
                                .title(direccionMarker)
                                .icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_RED)));
                        CameraPosition cameraPosition = new CameraPosition.Builder().target(d).zoom(16).tilt(30).build();
                        mgoogleMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
                    }catch (Exception e){
                        Toast.makeText(getActivity(),"La dirección no es válida",Toast.LENGTH_SHORT).show();
                    }
                }
            }else{
                ponerDestino();
                Toast.makeText(getActivity(),"La dirección no es válida",Toast.LENGTH_SHORT).show();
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
     * Sends the driver's id, under the key idusuario, with the incremented success count. Success
     * is silent; failures reopen the rating dialog.
     */
    private class actualizarExitoso extends AsyncTask<String,Void,String> {
        @Override
        protected String doInBackground(String... params) {
            String cadena = servidor + "asho/conductores/conductores_actualizar_viajes_desde_usuario.php";
            String msj = "";
            HttpURLConnection connection;
            OutputStream outputStream;
            int respuesta;
            try {
                URL url = new URL(cadena);

                Authenticator.setDefault(new Authenticator() {
                    @Override
                    protected PasswordAuthentication getPasswordAuthentication() {
                        return new PasswordAuthentication(usuario, contraseña.toCharArray());
                    }
                });
                connection = (HttpURLConnection) url.openConnection();
                connection.setDoInput(true);
                connection.setDoOutput(true);
                connection.setUseCaches(false);
                connection.setRequestProperty("Content-Type", "application/json");
                connection.setRequestProperty("Accept", "application/json");
                connection.connect();

                JSONObject JSONparam = new JSONObject();

                // exitosos was set by buscarConductorDatos before the rating dialog could be
                // submitted.
                JSONparam.put("idusuario", idconductorP);
                JSONparam.put("exitosos", String.valueOf(exitosos));

                outputStream = connection.getOutputStream();
                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(outputStream, "UTF-8"));
                writer.write(JSONparam.toString());
                writer.flush();
                writer.close();

                respuesta = connection.getResponseCode();
                StringBuilder result = new StringBuilder();

                if (respuesta == HttpURLConnection.HTTP_OK) {
                    BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                    String line;

                    while ((line = reader.readLine()) != null) {
                        result.append(line);
                    }

                    JSONObject respuestaJSON = new JSONObject(result.toString());
                    String resultJSON = respuestaJSON.getString("estado");
                    if ("1".equals(resultJSON)) {
                        msj = "si";
                    } else if ("2".equals(resultJSON)) {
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
        }

        @Override
        protected void onPostExecute(String s) {
            if (!s.contentEquals("si")) {
                if (s.contentEquals("ii")) {
                    Toast.makeText(c, accesoInternet, Toast.LENGTH_SHORT).show();
                    calificarConductor();
                } else {
                    Toast.makeText(getActivity(), "Algo salió mal no has podido dar tu calificación", Toast.LENGTH_SHORT).show();
                    calificarConductor();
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
     * Sends the user's id with otro "0", the value buscarPend treats as "no rating pending".
     */
    private class actualizarPendiente extends AsyncTask<String,Void,String> {
        @Override
        protected String doInBackground(String... params) {
            String cadena = servidor+"asho/usuarios/usuarios_actualizar_pendiente.php";
            String msj ="";
            HttpURLConnection connection;
            OutputStream outputStream;
            int respuesta;
            try {
                URL url = new URL(cadena);

                Authenticator.setDefault(new Authenticator() {
                    @Override
                    protected PasswordAuthentication getPasswordAuthentication() {
                        return new PasswordAuthentication(usuario,contraseña.toCharArray());
                    }
                });
                connection = (HttpURLConnection) url.openConnection();
                connection.setDoInput(true);
                connection.setDoOutput(true);
                connection.setUseCaches(false);
                connection.setRequestProperty("Content-Type", "application/json");
                connection.setRequestProperty("Accept", "application/json");
                connection.connect();

                JSONObject JSONparam = new JSONObject();

                JSONparam.put("idusuario",params[0] );
                JSONparam.put("otro","0");

                outputStream = connection.getOutputStream();
                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(outputStream, "UTF-8"));
                writer.write(JSONparam.toString());
                writer.flush();
                writer.close();

                respuesta = connection.getResponseCode();
                StringBuilder result = new StringBuilder();

                if(respuesta == HttpURLConnection.HTTP_OK){
                    BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                    String line;

                    while((line = reader.readLine()) != null){
                        result.append(line);
                    }

                    JSONObject respuestaJSON = new JSONObject(result.toString());
                    String resultJSON= respuestaJSON.getString("estado");
                    if ("1".equals(resultJSON)) {
                        msj = "si";
                    } else if ("2".equals(resultJSON)) {
                        msj = "no";
                    }
                    reader.close();
                }
                else {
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
            p.setMessage("Actualizando");
            p.show();
            p.setCancelable(false);
        }

        /**
         * Success stops both trip services, thanks the user and recenters with the same
         * 100-attempt loop as onClick; failures reopen the rating dialog.
         */
        @Override
        protected void onPostExecute(String s) {
            p.cancel();
            if (s.contentEquals("si")) {
                getActivity().stopService(new Intent(getActivity(), ServicioViaje.class));
                getActivity().stopService(new Intent(getActivity(), ServicioViajeFinal.class));
                Toast.makeText(getActivity(),"Gracias por calificar tu servicio",Toast.LENGTH_SHORT).show();
                for(int i = 0; i<100;i++){
                    if(lat==0.0 && lan==0.0){
                        miubicación1();
                    }else{
                        locationmanager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
                        if (!locationmanager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                            Toast.makeText(c, "Para usar la aplicación debe estar activado el GPS y/o permitir el acceso a tu ubicación revisa tu configuración", Toast.LENGTH_LONG).show();
                            i=100;
                        }else {
                            ponerCamara();
                            i=100;
                        }
                    }
                }

            } else if(s.contentEquals("ii")){
                Toast.makeText(c, accesoInternet, Toast.LENGTH_SHORT).show();
                calificarConductor();
            } else {
                Toast.makeText(getActivity(),"Algo salió mal no has podido dar tu calificación",Toast.LENGTH_SHORT).show();
                calificarConductor();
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
     * Sends the driver's id and report count; success continues to actualizarPendiente with the
     * user's id.
     */
    private class actualizarReportesConductor extends AsyncTask<String,Void,String> {
        @Override
        protected String doInBackground(String... params) {
            String cadena = servidor+"asho/conductores/conductores_actualizar_reporte.php";
            String msj ="";
            HttpURLConnection connection;
            OutputStream outputStream;
            int respuesta;
            try {
                URL url = new URL(cadena);

                Authenticator.setDefault(new Authenticator() {
                    @Override
                    protected PasswordAuthentication getPasswordAuthentication() {
                        return new PasswordAuthentication(usuario,contraseña.toCharArray());
                    }
                });
                connection = (HttpURLConnection) url.openConnection();
                connection.setDoInput(true);
                connection.setDoOutput(true);
                connection.setUseCaches(false);
                connection.setRequestProperty("Content-Type", "application/json");
                connection.setRequestProperty("Accept", "application/json");
                connection.connect();

                JSONObject JSONparam = new JSONObject();

                JSONparam.put("idusuario",params[0]);
                JSONparam.put("reportes",params[1]);

                outputStream = connection.getOutputStream();
                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(outputStream, "UTF-8"));
                writer.write(JSONparam.toString());
                writer.flush();
                writer.close();

                respuesta = connection.getResponseCode();
                StringBuilder result = new StringBuilder();

                if(respuesta == HttpURLConnection.HTTP_OK){
                    BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                    String line;

                    while((line = reader.readLine()) != null){
                        result.append(line);
                    }

                    JSONObject respuestaJSON = new JSONObject(result.toString());
                    String resultJSON= respuestaJSON.getString("estado");
                    if ("1".equals(resultJSON)) {
                        msj = "si";
                    } else if ("2".equals(resultJSON)) {
                        msj = "no";
                    }
                    reader.close();
                }
                else {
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
            p.setMessage("Actualizando la calificación del conductor");
            p.setCancelable(false);
            p.show();
        }

        @Override
        protected void onPostExecute(String s) {
            p.cancel();
            if(s.contentEquals("si")){
                // This local p is the task; it is declared after p.cancel(), so that call above
                // acted on the ProgressDialog field.
                actualizarPendiente p = new actualizarPendiente();
                p.execute(idusuario);
            }else if (s.contentEquals("ii")){
                Toast.makeText(c, accesoInternet, Toast.LENGTH_SHORT).show();
                calificarConductor();
            }else{
                Toast.makeText(getActivity(), "No se ha podido completar tu solicitud", Toast.LENGTH_SHORT).show();
                calificarConductor();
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
     * Deletes the trip in progress for the user. Success stops both trip services and opens the
     * rating dialog; "ii" toasts and closes the activity; any other result still opens the rating
     * dialog.
     */
    private class borrarViajeCurso extends AsyncTask<String,Void,String>{
        @Override
        protected String doInBackground(String... params) {
            String cadena = servidor+"asho/viajescurso/borrar_viaje_desde_usuario.php";
            String msj ="";
            HttpURLConnection connection;
            OutputStream outputStream;
            int respuesta;
            try {
                URL url = new URL(cadena);

                Authenticator.setDefault(new Authenticator() {
                    @Override
                    protected PasswordAuthentication getPasswordAuthentication() {
                        return new PasswordAuthentication(usuario,contraseña.toCharArray());
                    }
                });
                connection = (HttpURLConnection) url.openConnection();
                connection.setDoInput(true);
                connection.setDoOutput(true);
                connection.setUseCaches(false);
                connection.setRequestProperty("Content-Type", "application/json");
                connection.setRequestProperty("Accept", "application/json");
                connection.connect();

                JSONObject JSONparam = new JSONObject();

                JSONparam.put("idusuario",idusuario );

                outputStream = connection.getOutputStream();
                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(outputStream, "UTF-8"));
                writer.write(JSONparam.toString());
                writer.flush();
                writer.close();

                respuesta = connection.getResponseCode();
                StringBuilder result = new StringBuilder();

                if(respuesta == HttpURLConnection.HTTP_OK){
                    BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                    String line;

                    while((line = reader.readLine()) != null){
                        result.append(line);
                    }

                    JSONObject respuestaJSON = new JSONObject(result.toString());
                    String resultJSON= respuestaJSON.getString("estado");
                    if ("1".equals(resultJSON)) {
                        msj = "si";
                    } else if ("2".equals(resultJSON)) {
                        msj = "no";
                    }
                    reader.close();
                }
                else {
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
            p.setMessage("Espere un momento");
            p.show();
            p.setCancelable(false);
        }

        @Override
        protected void onPostExecute(String s) {
            p.cancel();
            if (s.contentEquals("si")) {
                getActivity().stopService(new Intent(getActivity(), ServicioViaje.class));
                getActivity().stopService(new Intent(getActivity(), ServicioViajeFinal.class));
                calificarConductor();
            } else if(s.contentEquals("ii")){
                Toast.makeText(c, accesoInternet, Toast.LENGTH_SHORT).show();
                getActivity().finish();
            } else {
                calificarConductor();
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
     * Fetches the driver's report and success counts as "reportes,exitosos", "no", or "ii".
     */
    private class buscarConductorDatos extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... params) {
            String cadena = servidor+"asho/conductores/conductores_obtener_uno_trayecto.php?idusuario="+params[0];
            String obtener;
            try {
                URL url = new URL(cadena);

                Authenticator.setDefault(new Authenticator() {
                    @Override
                    protected PasswordAuthentication getPasswordAuthentication() {
                        return new PasswordAuthentication(usuario,contraseña.toCharArray());
                    }
                });

                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                connection.setRequestProperty("User-Agent", "Mozilla/5.0 (Linux; Android 1.5; es-ES) Ejemplo HTTP");

                int respuesta = connection.getResponseCode();
                StringBuilder result = new StringBuilder();

                if(respuesta == HttpURLConnection.HTTP_OK){
                    InputStream in = new BufferedInputStream(connection.getInputStream());
                    BufferedReader reader = new BufferedReader(new InputStreamReader(in));

                    String line;

                    while((line = reader.readLine()) != null){
                        result.append(line);
                    }
                    JSONObject respuestaJSON = new JSONObject(result.toString());

                    String resultJSON= respuestaJSON.getString("estado");
                    if ("1".equals(resultJSON)) {
                        obtener = respuestaJSON.getJSONObject("conductor").getString("reportes")+","+respuestaJSON.getJSONObject("conductor").getString("exitosos");
                    } else {
                        obtener = "no";
                    }
                    in.close();
                    reader.close();
                }
                else {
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
            p.setMessage("Espere un momento");
            p.show();
            p.setCancelable(false);
        }

        @Override
        protected void onPostExecute(String s) {
            p.cancel();
            if (!s.contentEquals("no")) {
                if (s.contentEquals("ii")) {
                    Toast.makeText(c, accesoInternet, Toast.LENGTH_SHORT).show();
                    getActivity().finish();
                } else {
                    // Example: "2,10" sets reporteConduc to "2" and exitosos to 11, then the trip
                    // in progress is deleted before the rating is requested.
                    String[] a = s.split(",");
                    reporteConduc = a[0];
                    exitosos = Integer.parseInt(a[1]) + 1;
                    borrarViajeCurso bc = new borrarViajeCurso();
                    bc.execute();
                }
            }else {
                // Driver not found: the rating flow is skipped and the map is recentered with the
                // 100-attempt loop.
                Toast.makeText(getActivity(),"Algo salió mal intente contactarnos si presenta problemas",Toast.LENGTH_LONG).show();
                for(int i = 0; i<100;i++){
                    if(lat==0.0 && lan==0.0){
                        miubicación1();
                    }else{
                        locationmanager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
                        if (!locationmanager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                            Toast.makeText(c, "Para usar la aplicación debe estar activado el GPS y/o permitir el acceso a tu ubicación revisa tu configuración", Toast.LENGTH_LONG).show();
                            i=100;
                        }else {
                            ponerCamara();
                            i=100;
                        }
                    }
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
     * Reads the user's otro flag from the server. "0" means nothing pending; "1" means a rating is
     * pending and starts leerIdConductor; "no" or "ii" close the activity; any other value does
     * nothing.
     */
    private class buscarPend extends AsyncTask<String,Void,String> {

        @Override
        protected String doInBackground(String... params) {
            String cadena = servidor+"asho/usuarios/usuarios_obtener_uno_pendientes.php?idusuario="+idusuario;
            String obtener;
            try {
                URL url = new URL(cadena);

                Authenticator.setDefault(new Authenticator() {
                    @Override
                    protected PasswordAuthentication getPasswordAuthentication() {
                        return new PasswordAuthentication(usuario,contraseña.toCharArray());
                    }
                });

                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                connection.setRequestProperty("User-Agent", "Mozilla/5.0 (Linux; Android 1.5; es-ES) Ejemplo HTTP");

                int respuesta = connection.getResponseCode();
                StringBuilder result = new StringBuilder();

                if(respuesta == HttpURLConnection.HTTP_OK){
                    InputStream in = new BufferedInputStream(connection.getInputStream());
                    BufferedReader reader = new BufferedReader(new InputStreamReader(in));

                    String line;

                    while((line = reader.readLine()) != null){
                        result.append(line);
                    }
                    JSONObject respuestaJSON = new JSONObject(result.toString());

                    String resultJSON= respuestaJSON.getString("estado");
                    if ("1".equals(resultJSON)) {
                        obtener = respuestaJSON.getJSONObject("usuarios").getString("otro");
                    } else {
                        obtener = "no";
                    }
                    in.close();
                    reader.close();
                }
                else {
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
            p1.setMessage("Buscando pendientes");
            p1.show();
            super.onPreExecute();
        }

        /**
         * p1 is cancelled first because this result can finish the activity.
         */
        @Override
        protected void onPostExecute(String s) {
            p1.cancel();
            if(!s.contentEquals("no")){
                if (s.contentEquals("ii")) {
                    getActivity().finish();
                    Toast.makeText(c, accesoInternet, Toast.LENGTH_SHORT).show();
                } else if(s.contentEquals("0")) {
                    Toast.makeText(getActivity(), "Bienvenido", Toast.LENGTH_SHORT).show();
                    for(int i = 0; i<100;i++){
                        if(lat==0.0 && lan==0.0){
                            miubicación1();
                        }else{
                            locationmanager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
                            if (!locationmanager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                                Toast.makeText(c, "Para usar la aplicación debe estar activado el GPS y/o permitir el acceso a tu ubicación revisa tu configuración", Toast.LENGTH_LONG).show();
                                i=100;
                            }else {
                                ponerCamara();
                                i=100;
                            }
                        }
                    }
                }else if(s.contentEquals("1")){
                    Toast.makeText(getActivity(), "Tienes una calificación pendiente", Toast.LENGTH_SHORT).show();
                    leerIdConductor();
                }
            }else {
                getActivity().finish();
                Toast.makeText(getActivity(),"Algo salió mal vuelve a intentarlo",Toast.LENGTH_SHORT).show();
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
     * Startup zone lookup. It uses the same download as checarZona but picks the zone without a
     * fare dialog; its failure codes fill all five slots.
     */
    private class checarZonaInicial extends AsyncTask<String, Void, String[]> {

        @Override
        protected String[] doInBackground(String... params) {
            String cadena = servidor+"asho/zonas/zonas_obtener.php";
            String[] latlon = new String[5];
            try {
                URL url = new URL(cadena);

                Authenticator.setDefault(new Authenticator() {
                    @Override
                    protected PasswordAuthentication getPasswordAuthentication() {
                        return new PasswordAuthentication(usuario,contraseña.toCharArray());
                    }
                });

                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                connection.setRequestProperty("User-Agent", "Mozilla/5.0 (Linux; Android 1.5; es-ES) Ejemplo HTTP");

                int respuesta = connection.getResponseCode();
                StringBuilder result = new StringBuilder();

                if(respuesta == HttpURLConnection.HTTP_OK){
                    InputStream in = new BufferedInputStream(connection.getInputStream());
                    BufferedReader reader = new BufferedReader(new InputStreamReader(in));

                    String line;

                    while((line = reader.readLine()) != null){
                        result.append(line);
                    }

                    JSONObject respuestaJSON = new JSONObject(result.toString());
                    String resultJSON= respuestaJSON.getString("estado");
                    if ("1".equals(resultJSON)) {
                        latlon[0] = latlon[1] = latlon[2] = latlon[3] = latlon[4] = "";
                        JSONArray gpsposJSON = respuestaJSON.getJSONArray("zonas");
                        for (int i = 0; i < gpsposJSON.length(); i++) {
                            latlon[0] = latlon[0] + gpsposJSON.getJSONObject(i).getString("idzona")+",,";
                            latlon[1] = latlon[1] + gpsposJSON.getJSONObject(i).getString("lat")+",,";
                            latlon[2] = latlon[2] + gpsposJSON.getJSONObject(i).getString("lan")+",,";
                            latlon[3] = latlon[3] + gpsposJSON.getJSONObject(i).getString("tarifa")+",,";
                            latlon[4] = latlon[4] + gpsposJSON.getJSONObject(i).getString("moneda")+",,";
                        }
                    } else {
                        latlon[0] = latlon[1] = latlon[2] = latlon[3] = latlon[4] = "no";
                    }
                    in.close();
                    reader.close();
                }
                else {
                    latlon[0] = latlon[1] = latlon[2] = latlon[3]  = latlon[4] = "ii";
                }
                connection.disconnect();
            } catch (MalformedURLException e) {
                e.printStackTrace();
                latlon[0] = latlon[1] = latlon[2] = latlon[3] = latlon[4] = "ii";
            } catch (IOException e) {
                e.printStackTrace();
                latlon[0] = latlon[1] = latlon[2] = latlon[3] = latlon[4] = "ii";
            } catch (JSONException e) {
                e.printStackTrace();
                latlon[0] = latlon[1] = latlon[2] = latlon[3] = latlon[4] = "ii";
            }
            return latlon;
        }

        /**
         * Marker-free location updates start here because the map is not ready during
         * onCreateView; by the time results arrive, lat and lan may hold only a cached last fix.
         */
        @Override
        protected void onPreExecute() {
            leerenmemoria();
            miubicaciónSinMarcador();
            p.setMessage("Estamos buscando tu posición");
            p.show();
            super.onPreExecute();
        }

        /**
         * buscarPend starts before the result is examined, so the pending-rating check runs even
         * when the zone download fails.
         */
        @Override
        protected void onPostExecute(String[] s) {
            p.cancel();
            buscarPend bu = new buscarPend();
            bu.execute();
            if(s[0].contentEquals("no")){
                Toast.makeText(getActivity(),"Algo salió mal, Cierre la aplicación",Toast.LENGTH_SHORT).show();
            }else if (s[0].contentEquals("ii")){
                Toast.makeText(c, accesoInternet, Toast.LENGTH_SHORT).show();
            } else {
                String[] idzon = s[0].split(",,");
                String[] latt = s[1].split(",,");
                String[] lann = s[2].split(",,");
                String[] tarif = s[3].split(",,");
                String[] monedas = s[4].split(",,");
                ArrayList idzona = new ArrayList();
                ArrayList<Double> lati = new ArrayList<>();
                ArrayList<Double> lani = new ArrayList<>();
                ArrayList tarifa = new ArrayList();
                ArrayList moned = new ArrayList();

                for (int i = 0; i < idzon.length; i++){
                    idzona.add(i,idzon[i]);
                    lati.add(i,Double.parseDouble(latt[i]));
                    lani.add(i,Double.parseDouble(lann[i]));
                    tarifa.add(i,tarif[i]);
                    moned.add(i,monedas[i]);
                }
                // The zone chosen here is stored in idzona, moneda and zona.txt with no
                // confirmation dialog.
                escogerZonaInicial(lati,lani,idzona,tarifa,moned);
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
