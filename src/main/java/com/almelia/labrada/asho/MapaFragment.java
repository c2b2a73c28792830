/*
 * Tracks a ride in progress on a map and closes it out with a rating or a report. When the view is
 * created it reads the stored user id and the pickup/destination coordinates from private files,
 * then polls a local SQLite table every 2 seconds for the driver's latest position until the
 * driver is within 200 m of the pickup point. After that it follows the phone's own GPS fixes and
 * returns to MenuActivity within 200 m of the destination. Either button first loads idconductor
 * from a file, then runs a chain of AsyncTasks: fetch the driver's counters, show the rating
 * dialog, post the counts, clear the pending flag and go back to the menu. Failures loop back into
 * the rating step, and the fields idusuario, idconductor, reportesConductor, exitosos and p are
 * shared state that these tasks read and write in that order.
 */
package com.almelia.labrada.asho;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.maps.android.SphericalUtil;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.Authenticator;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.PasswordAuthentication;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own map-ready callback and as the click listener for both trip buttons, which
 * onClick tells apart by view id.
 */
public class MapaFragment extends Fragment implements OnMapReadyCallback,View.OnClickListener {

    LocationManager locationmanager;
    Context c;
    ProgressDialog p;
    /**
     * Pickup (ini) and destination (fin) coordinates, kept as text and parsed on each use; the "0"
     * defaults parse to 0.0 if memoCoordenadas.txt was never read.
     */
    String inilat = "0";
    String inilan = "0";
    String finlat = "0";
    String finlan = "0";
    /**
     * Latitude and longitude of the latest GPS fix, written by obtenerubicacion.
     */
    double lat = 0.0;
    double lan = 0.0;
    /**
     * Both distances start at a huge sentinel so that no "under 200 m" test can pass before a real
     * distance in metres has been computed.
     */
    double distancia = 1111111111;
    double distanciaConductor = 1111111111;
    /**
     * yo is the stored pickup point, not a live position; cond is the driver's last polled
     * position.
     */
    LatLng yo;
    LatLng cond;
    /**
     * Opened again on every poll in ponerConductores and closed at the end of it.
     */
    SQLiteDatabase bdCoordenadas;
    GoogleMap mgoogleMap;
    MapView mapView;
    Button viajeCan;
    Button viajeTerm;
    /**
     * The first entry of each adapter is a prompt, and mostrarCalificacion compares the selected
     * text with these exact prompts, so a prompt must be changed in both places at once.
     */
    ArrayAdapter cC;
    ArrayAdapter carV;
    ArrayAdapter carCal;
    /**
     * Filled by buscarConductorDatos before the rating dialog opens; exitosos already includes the
     * trip being rated.
     */
    int reportesConductor;
    int exitosos;
    /**
     * Reloaded from idconductorPendiente.txt on every button click, before any task that sends it.
     */
    String idconductor;
    String usuario;
    /**
     * Basic-auth credentials from string resources, handed to the process-wide Authenticator by
     * every network task.
     */
    String contraseña;
    String servidor;
    String idusuario;
    /**
     * Each update removes the previous marker before adding a new one, so at most one marker of
     * each kind is on the map.
     */
    Marker mimarcador;
    Marker marcadorConductor;
    Polyline line;
    String pendiente;
    ImageView image;
    /**
     * Holds the single pending poll; the reference lets a new poll or onDestroy cancel it.
     */
    CountDownTimer temporizador;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        View view = inflater.inflate(R.layout.float_travel,container,false);
        //el contexto solo existe una vez que el fragmento está unido a la actividad
        c = getActivity();
        // Endpoint paths are appended straight onto this value, so the resource must end with a
        // slash.
        servidor = getResources().getString(R.string.servicio_internet);
        usuario = getResources().getString(R.string.usuario_internet);
        contraseña = getResources().getString(R.string.contraseña_internet);

            // The location service is also restarted in onResume and stopped in onPause.
            c.startService(new Intent(c,ServicioUbicacion.class));

        viajeCan = view.findViewById(R.id.viaje_cancelar);
        viajeCan.setOnClickListener(this);

        viajeTerm = view.findViewById(R.id.viaje_aceptar);
        viajeTerm.setOnClickListener(this);

        // Each list starts with its question, which a spinner shows by default; choosing it counts
        // as "not answered".
        carV = new ArrayAdapter(c, android.R.layout.simple_dropdown_item_1line, new String[]{"¿El conductor cumplió con el recorrido?", "si", "no"});
        cC = new ArrayAdapter(c, android.R.layout.simple_dropdown_item_1line, new String[]{"¿Los datos del conductor son correctos?", "si", "no"});
        carCal = new ArrayAdapter(c, android.R.layout.simple_dropdown_item_1line, new String[]{"¿Qué calificación le das a tu servicio?", "Excelente", "Bueno", "Malo", "Pésimo"});

        // Order matters: the coordinates must be loaded before polling starts, because
        // laposConductor parses inilat/inilan. An exception ends the sequence silently and the
        // view is still returned.
        try{
            leerenmemoria();//obtenemos el id que estaba siendo usado en el registro.
            leerenmemoriaCoor();//obtenemos las ultimas coordenadas
            buscarCoordenadasdelConductor();

        }catch(Exception e){

        }

            return view;

    }

    //metodo para obtener el id que estaba siendo usado en el registro.
    private void leerenmemoria(){
        // Only the first line of the file is read; if the file is missing, idusuario keeps its
        // previous value (null at first).
        try {
            BufferedReader leerIdusuario = new BufferedReader(new InputStreamReader(c.openFileInput("idusuario.txt")));
            idusuario = leerIdusuario.readLine();
            leerIdusuario.close();
        }catch(FileNotFoundException e) {
            e.printStackTrace();
        }catch(IOException ex){
            ex.printStackTrace();
        }
    }

    //metodo para obtener el id del conductor que tomó el viaje (lo escribe ServicioViaje)
    private void leerIdConductor(){
        try {
            // FileNotFoundException is an IOException, so a missing file is caught here and
            // idconductor is left unchanged.
            BufferedReader leerId = new BufferedReader(new InputStreamReader(c.openFileInput("idconductorPendiente.txt")));
            idconductor = leerId.readLine();
            leerId.close();
        }catch(IOException e){
            e.printStackTrace();
        }
    }

    /**
     * Expects one line "inilat,inilan,finlat,finlan", e.g. "19.40,-99.10,19.50,-99.20" gives
     * inilat "19.40" and finlan "-99.20".
     */
    private void leerenmemoriaCoor(){

        try {
            BufferedReader leerCoor = new BufferedReader(new InputStreamReader(c.openFileInput("memoCoordenadas.txt")));
            // With fewer than four fields, or no line at all, the exception thrown here is not one
            // of the caught types and reaches the try in onCreateView.
            String[] b = leerCoor.readLine().split(",");
            inilat = b[0];
            inilan = b[1];
            finlat = b[2];
            finlan = b[3];
            leerCoor.close();
        }catch(FileNotFoundException e) {
            e.printStackTrace();
        }catch(IOException ex){
            ex.printStackTrace();
        }
    }

    private void buscarCoordenadasdelConductor() {
        try {
            // Cancelling the older timer keeps at most one poll scheduled, even when several paths
            // reschedule one.
            if (temporizador != null) {
                temporizador.cancel();//una sola búsqueda a la vez
            }
            // onTick does nothing, so the timer only serves as a 2-second delay before onFinish
            // runs ponerConductores.
            temporizador = new CountDownTimer(2000, 1000) {
                public void onTick(long millisUntilFinished) {
                }

                public void onFinish() {
                    try{
                        ponerConductores();
                    }catch (Exception e){
                        // Any exception, such as mgoogleMap still being null before onMapReady,
                        // schedules another try 2 seconds later instead of ending the polling.
                        buscarCoordenadasdelConductor();
                    }

                }
            }.start();
        }catch (Exception e) {
        }
    }

    /**
     * One poll: read the newest driver coordinate, then either draw it or schedule the next poll.
     */
    private void ponerConductores(){
        //comenzar a recuperar los datos de la base de datos del conductor en tiempo real
        try {
            // Database name "BaseDatosCoordenadas", version 1; if opening fails, bdCoordenadas
            // keeps its previous value.
            BaseDatosCoordenadas baseDatos = new BaseDatosCoordenadas(c, "BaseDatosCoordenadas", null, 1);
            bdCoordenadas = baseDatos.getWritableDatabase();
        } catch (Exception e) {

        }

        String coor = "";
        try {
            String[] columna = {"coor"};
            // This local Cursor shadows the Context field c inside this block only.
            Cursor c = bdCoordenadas.query("Miscoordenadas", columna, null, null, null, null, null);
            if (c != null && c.getCount() > 0) {
                c.moveToFirst();
                // The loop overwrites coor on every row, so only the last row's value is kept,
                // e.g. rows "1,2" then "3,4" leave "3,4".
                do {
                    coor = c.getString(0);
                } while (c.moveToNext());
            }

            c.close();
        }catch (Exception e){

        }



        // Splitting "" gives a one-element array, which is harmless because the empty case never
        // indexes it.
        String[] x  = coor.split(",");

        // coor starts as "" and is never null here, so the empty check decides the case; with no
        // rows yet the next poll is scheduled.
        if(!coor.contentEquals("") && coor != null){
            // Format is "lat,lng", e.g. "19.43,-99.13" becomes LatLng(19.43, -99.13).
            LatLng ltln = new LatLng(Double.parseDouble(x[0]),Double.parseDouble(x[1]));
            laposConductor(ltln,x[0],x[1]);
        }else{
            buscarCoordenadasdelConductor();
        }

        bdCoordenadas.close();


    }

    /**
     * Draws the driver in orange, centres the camera at zoom 15, then decides whether to keep
     * polling.
     */
    private void laposConductor(LatLng coordenadas, String a, String b){

        if (marcadorConductor != null) {
            marcadorConductor.remove();
        }
        marcadorConductor = mgoogleMap.addMarker(new MarkerOptions().position(coordenadas).icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_ORANGE)));
        CameraUpdate camaraConductor = CameraUpdateFactory.newLatLngZoom(coordenadas, 15);
        mgoogleMap.moveCamera(camaraConductor);

        // computeDistanceBetween returns metres along the sphere. About 0.001° of latitude is
        // roughly 111 m, so a driver that far away counts as arrived, while 0.002° (about 222 m)
        // keeps the polling going.
        yo = new LatLng(Double.parseDouble(inilat),Double.parseDouble(inilan));
        cond = new LatLng(Double.parseDouble(a),Double.parseDouble(b));
        distanciaConductor = SphericalUtil.computeDistanceBetween(yo,cond);//comparamos nuestra distancia con la del conductor

        // The arrival branch schedules no further poll, so the driver tracking ends here and the
        // rider's own GPS tracking takes over.
        if(distanciaConductor < 200){
            Toast.makeText(c,"El conductor ya está en tu zona",Toast.LENGTH_SHORT).show();
            c.stopService(new Intent(c, ServicioCoordenadasConductor.class));//destruimos el servicio de coordenadas ya que ya no se necesita
            miubicación1();

        }else{
            buscarCoordenadasdelConductor();
        }

    }

    /**
     * Confirmation dialog; only the positive choice stops the trip services and moves on to
     * rating.
     */
    private void viajeTermi(){
        AlertDialog.Builder a = new AlertDialog.Builder(c);

        a.setTitle("¿Estás seguro que tu viaje ha terminado?");

        a.setPositiveButton("Si, Calificar", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // All three services are stopped before rating, so no trip service keeps running
                // while the dialogs are open.
                c.stopService(new Intent(c, ServicioViaje.class));//destruimos el servicio de viaje ya que ya no se necesita a nivel de usuario
                c.stopService(new Intent(c, ServicioViajeFinal.class));
                c.stopService(new Intent(c, ServicioCoordenadasConductor.class));// en caso de no haber sido destruida
                calificarConductor();//llamando al metodo para calificar al conductor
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

    /**
     * The delete request goes out before the dialog appears, so the trip is cancelled on the
     * server whichever option the user then picks.
     */
    private void viajeCancel(){
        new borrarViajeCurso().execute();//borramos el viaje en curso en el servidor
        //crear un dialog con dos opciones
        AlertDialog.Builder a = new AlertDialog.Builder(c);

        a.setTitle("Asho app lamenta que hayas tenido que cancelar tu viaje");

        a.setMessage("¿Qué deseas hacer?");

        // Leads into the same rating flow as finishing a trip.
        a.setPositiveButton("Calificar", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                calificarConductor();//llamando al metodo para calificar al conductor
                dialog.dismiss();
            }
        });
        // Opens the free-text report dialog, which leads into rating once the report is accepted.
        a.setNegativeButton("Reportar", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialogReporte();
                dialog.dismiss();
            }
        });
        a.show();
    }

    /**
     * A non-cancelable dialog built on the ir layout, whose button is relabelled; Aceptar is its
     * only way out.
     */
    private void dialogReporte(){
        final Dialog a = new Dialog(c);
        a.requestWindowFeature(Window.FEATURE_NO_TITLE);
        a.setContentView(R.layout.ir);
        a.setCancelable(false);
        final EditText ed = a.findViewById(R.id.r_texto);
        Button ac = a.findViewById(R.id.r_buscar);
        ac.setText("Aceptar");
        ed.setHint("Describe tu problema");
        ac.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ponerReporte p = new ponerReporte();
                // Sends whatever text is present, even an empty string, together with the
                // idconductor loaded at the last click.
                p.execute(idconductor,ed.getText().toString());
                a.dismiss();
            }
        });
        a.show();
    }

    /**
     * The dialog cannot open until the driver's current counters arrive, so this only starts the
     * fetch; buscarConductorDatos opens mostrarCalificacion when it succeeds.
     */
    private void calificarConductor(){
        //primero los contadores del conductor, como en TrayectoFragment1
        buscarConductorDatos b = new buscarConductorDatos();
        b.execute();
    }

    /**
     * Three spinners plus a button; the choices made here decide which counters are posted.
     */
    private void mostrarCalificacion(){
        final Dialog dd = new Dialog(c);
        dd.setCancelable(false);
        dd.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dd.setContentView(R.layout.calificar_conductor);

        // The adapters are fields, so each time this dialog is rebuilt it gets the same three
        // lists.
        final Spinner tray = dd.findViewById(R.id.tray);
        carV.setDropDownViewResource(android.R.layout.simple_dropdown_item_1line);
        tray.setAdapter(carV);

        final Spinner cond = dd.findViewById(R.id.cond);
        cC.setDropDownViewResource(android.R.layout.simple_dropdown_item_1line);
        cond.setAdapter(cC);

        final Spinner cal = dd.findViewById(R.id.cal);
        carCal.setDropDownViewResource(android.R.layout.simple_dropdown_item_1line);
        cal.setAdapter(carCal);

        Button ac = dd.findViewById(R.id.cal_boton);
        ac.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                //si no se ha completado la calificación no se puede continuar
                if(tray.getSelectedItem().toString().contentEquals("¿El conductor cumplió con el recorrido?") || cond.getSelectedItem().toString().contentEquals("¿Los datos del conductor son correctos?") || cal.getSelectedItem().toString().contentEquals("¿Qué calificación le das a tu servicio?")){
                    // The dialog stays open, so the user can correct the choices and press again.
                    Toast.makeText(c,"Debes calificar el viaje",Toast.LENGTH_SHORT).show();
                }else if(tray.getSelectedItem().toString().contentEquals("no") || cond.getSelectedItem().toString().contentEquals("no")){
                    //si el conductor no cumplio almenos una de las dos primeras preguntas
                    String cc = String.valueOf(reportesConductor + 1);
                    // One "no" on either question adds exactly one report, e.g. 3 becomes "4";
                    // exitosos is not posted in this branch.
                    actualizarReportesConductor c = new actualizarReportesConductor();
                    c.execute(idconductor,cc);
                    dd.dismiss();
                }else{
                    //si todo salio bien ponerle a exitoso
                    actualizarExitoso e = new actualizarExitoso();
                    e.execute();
                    // Sends the unchanged report count; when this request succeeds it starts
                    // actualizarPendiente, which ends the trip, while the result of
                    // actualizarExitoso is never checked.
                    actualizarReportesConductor c = new actualizarReportesConductor();
                    c.execute(idconductor,String.valueOf(reportesConductor));
                    dd.dismiss();
                }
            }
        });
        dd.show();
    }
    /**
     * Distance is measured from the new fix to the destination, not to the pickup point, and
     * drives the arrival check in locationlistener.
     */
    private void mipos(double lat,double lan){
        LatLng i = new LatLng(lat, lan);
        LatLng d = new LatLng(Double.parseDouble(finlat),Double.parseDouble(finlan));
        LatLng o = new LatLng(Double.parseDouble(inilat),Double.parseDouble(inilan));
        // In metres, e.g. a fix 0.0015° of latitude from the destination is about 167 m and will
        // end the trip on the next update.
        distancia = SphericalUtil.computeDistanceBetween(i,d);
        LatLng coordenadas = new LatLng(lat, lan);
        if (mimarcador != null) {
            mimarcador.remove();
        }
        // The rider is drawn in yellow at zoom 13, a wider view than the driver's zoom 15.
        mimarcador = mgoogleMap.addMarker(new MarkerOptions().position(coordenadas).icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_YELLOW)));
        CameraUpdate miubicación = CameraUpdateFactory.newLatLngZoom(coordenadas, 13);
        mgoogleMap.moveCamera(miubicación);

    }

    /**
     * getLastKnownLocation can return null when no recent fix exists, so null is ignored and the
     * map waits for the listener.
     */
    private void obtenerubicacion(Location location){
        if (location != null) {
            lat = location.getLatitude();
            lan = location.getLongitude();
            mipos(lat, lan);
        }
    }

    /**
     * distancia is checked before the new fix is processed, so arrival is detected on the first
     * update after the one that came within 200 m.
     */
    LocationListener locationlistener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            if(distancia < 200){
                if (locationmanager != null) {
                    // On API 23 and up, updates are removed only when a location permission is
                    // granted; otherwise this update does nothing.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        if (ActivityCompat.checkSelfPermission(c, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED || ActivityCompat.checkSelfPermission(c, android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                            locationmanager.removeUpdates(locationlistener);

                            try {
                                Toast.makeText(c,"Has llegado a tu destino",Toast.LENGTH_SHORT).show();
                                Intent b = new Intent(c, MenuActivity.class);
                                // Opens the menu and finishes the host activity; the try absorbs
                                // an exception if the fragment is no longer attached and
                                // getActivity() returns null.
                                startActivity(b);
                                getActivity().finish();
                            } catch (Exception e) {
                            }
                        }
                    } else {
                        // Before API 23 permissions are granted at install time, so updates are
                        // removed without a check.
                        locationmanager.removeUpdates(locationlistener);
                        try {
                            Toast.makeText(c,"Has llegado a tu destino",Toast.LENGTH_SHORT).show();
                            Intent b = new Intent(c, MenuActivity.class);
                            startActivity(b);
                            getActivity().finish();
                        }catch(Exception e){
                        }
                    }
                }
            }
            else{
                // Not yet at the destination: record the fix, redraw the marker and recompute
                // distancia.
                obtenerubicacion(location);
            }
        }

        // The remaining callbacks are required by the interface and do nothing here.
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
     * POSTs {"idusuario": idusuario} to delete the ride in progress. It returns "si" for estado 1,
     * "no" for estado 2, "ii" for a non-200 reply or any caught exception, and "" for any other
     * estado.
     */
    private class borrarViajeCurso extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... voids) {
            String cadena = servidor + "asho/viajescurso/borrar_viaje_desde_usuario.php";
            String msj = "";

            try {
                URL url = new URL(cadena);

                // setDefault replaces the authenticator for the whole process, so every
                // HttpURLConnection afterwards sends these credentials; each task sets the same
                // one again.
                Authenticator.setDefault(new Authenticator() {
                    @Override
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

                // The JSON body is written after connect(); the server reply is read only through
                // getResponseCode below.
                JSONObject JSONparam = new JSONObject();
                JSONparam.put("idusuario", idusuario);

                OutputStream os = connection.getOutputStream();
                BufferedWriter writer = new BufferedWriter(
                        new OutputStreamWriter(os, "UTF-8"));
                writer.write(JSONparam.toString());
                writer.flush();
                writer.close();

                // getResponseCode blocks until the server has answered the body written above.
                int respuesta = connection.getResponseCode();
                StringBuilder result = new StringBuilder();
                if (respuesta == HttpURLConnection.HTTP_OK) {
                    String line;
                    BufferedReader br = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                    while ((line = br.readLine()) != null) {
                        result.append(line);
                    }
                    JSONObject respuestaJSON = new JSONObject(result.toString());
                    String resultJSON = respuestaJSON.getString("estado");
                    if ("1".equals(resultJSON)) {
                        msj = "si";
                    } else if ("2".equals(resultJSON)) {
                        msj = "no";
                    }
                    br.close();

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
            // On "si" the trip services are stopped here; every other result, including "" and
            // "no", hands the deletion over to ServicioBorrarViaje.
            if (s.contentEquals("si")) {
                c.stopService(new Intent(c, ServicioViaje.class));//destruimos el servicio de viaje ya que ya no se necesita
                c.stopService(new Intent(c, ServicioViajeFinal.class));
            }else if (s.contentEquals("ii")) {
                Toast.makeText(c, "Revisa tu conexión a internet", Toast.LENGTH_SHORT).show();
                c.startService(new Intent(c, ServicioBorrarViaje.class));
            } else {
                c.startService(new Intent(c, ServicioBorrarViaje.class));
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
     * POSTs the driver's id (under the key "idusuario") and the new success count; onPostExecute
     * is empty, so its result has no effect.
     */
    private class actualizarExitoso extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... voids) {
            String cadena = servidor + "asho/conductores/conductores_actualizar_viajes_desde_usuario.php";
            String msj = "";

            try {
                URL url = new URL(cadena);

                Authenticator.setDefault(new Authenticator() {
                    @Override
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
                JSONparam.put("idusuario", idconductor);
                JSONparam.put("exitosos", String.valueOf(exitosos));

                OutputStream os = connection.getOutputStream();
                BufferedWriter writer = new BufferedWriter(
                        new OutputStreamWriter(os, "UTF-8"));
                writer.write(JSONparam.toString());
                writer.flush();
                writer.close();

                int respuesta = connection.getResponseCode();
                StringBuilder result = new StringBuilder();
                if (respuesta == HttpURLConnection.HTTP_OK) {
                    String line;
                    BufferedReader br = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                    while ((line = br.readLine()) != null) {
                        result.append(line);
                    }
                    JSONObject respuestaJSON = new JSONObject(result.toString());
                    String resultJSON = respuestaJSON.getString("estado");
                    if ("1".equals(resultJSON)) {
                        msj = "si";
                    } else if ("2".equals(resultJSON)) {
                        msj = "no";
                    }
                    br.close();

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

    //tarea para obtener los reportes y viajes exitosos del conductor
    private class buscarConductorDatos extends AsyncTask<String, Void, String> {

        /**
         * A GET with idconductor in the query string; on estado 1 it returns "reportes,exitosos",
         * e.g. "3,7", and otherwise "no" or "ii".
         */
        @Override
        protected String doInBackground(String... voids) {
            String cadena = servidor + "asho/conductores/conductores_obtener_uno_trayecto.php?idusuario=" + idconductor;
            String msj;
            try {
                URL url = new URL(cadena);
                Authenticator.setDefault(new Authenticator() {
                    @Override
                    protected PasswordAuthentication getPasswordAuthentication() {
                        return new PasswordAuthentication(usuario, contraseña.toCharArray());
                    }
                });
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                connection.setRequestProperty("User-Agent", "Mozilla/5.0 (Linux; Android 1.5; es-ES) Ejemplo HTTP");

                int respuesta = connection.getResponseCode();
                StringBuilder result = new StringBuilder();
                if (respuesta == HttpURLConnection.HTTP_OK) {
                    String line;
                    BufferedReader br = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                    while ((line = br.readLine()) != null) {
                        result.append(line);
                    }
                    JSONObject respuestaJSON = new JSONObject(result.toString());
                    if ("1".equals(respuestaJSON.getString("estado"))) {
                        // Both counters are read as strings and joined with a comma for
                        // onPostExecute to split.
                        msj = respuestaJSON.getJSONObject("conductor").getString("reportes") + "," + respuestaJSON.getJSONObject("conductor").getString("exitosos");
                    } else {
                        msj = "no";
                    }
                    br.close();
                } else {
                    msj = "ii";
                }
                connection.disconnect();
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
        protected void onPostExecute(String s) {
            // A connection problem or estado other than 1 only shows a toast; nothing retries, and
            // the rating dialog does not open.
            if (s.contentEquals("ii")) {
                Toast.makeText(c, "Revisa tu conexión a internet", Toast.LENGTH_SHORT).show();
            } else if (s.contentEquals("no")) {
                Toast.makeText(c, "Algo salió mal intente contactarnos si presenta problemas", Toast.LENGTH_LONG).show();
            } else {
                // "3,7" gives reportesConductor 3 and exitosos 8, counting this trip as a success
                // ahead of time in case the rating is positive.
                String[] a = s.split(",");
                reportesConductor = Integer.parseInt(a[0]);
                exitosos = Integer.parseInt(a[1]) + 1;
                mostrarCalificacion();
            }
        }
    }

    /**
     * POSTs idusuario with "otro":"0" and, on success, stops all trip services and returns to the
     * menu; any failure restarts the rating flow from calificarConductor.
     */
    private class actualizarPendiente extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... voids) {
            String cadena = servidor + "asho/usuarios/usuarios_actualizar_pendiente.php";
            String msj = "";

            try {
                URL url = new URL(cadena);

                Authenticator.setDefault(new Authenticator() {
                    @Override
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
                JSONparam.put("otro", "0");

                OutputStream os = connection.getOutputStream();
                BufferedWriter writer = new BufferedWriter(
                        new OutputStreamWriter(os, "UTF-8"));
                writer.write(JSONparam.toString());
                writer.flush();
                writer.close();

                int respuesta = connection.getResponseCode();
                StringBuilder result = new StringBuilder();
                if (respuesta == HttpURLConnection.HTTP_OK) {
                    String line;
                    BufferedReader br = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                    while ((line = br.readLine()) != null) {
                        result.append(line);
                    }
                    JSONObject respuestaJSON = new JSONObject(result.toString());
                    String resultJSON = respuestaJSON.getString("estado");
                    if ("1".equals(resultJSON)) {
                        msj = "si";
                    } else if ("2".equals(resultJSON)) {
                        msj = "no";
                    }
                    br.close();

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
            // Runs on the main thread before doInBackground, so the body sends the id currently
            // stored in the file.
            leerenmemoria();

        }

        @Override
        protected void onPostExecute(String s) {
            if (s.contentEquals("si")) {
                // Success is the last step of both the finish and the cancel flows, so every trip
                // service is stopped here.
                c.stopService(new Intent(c, ServicioViaje.class));//destruimos el servicio de viaje ya que ya no se necesita
                c.stopService(new Intent(c, ServicioViajeFinal.class));
                c.stopService(new Intent(c, ServicioCoordenadasConductor.class));
                Intent b = new Intent(c, MenuActivity.class);
                startActivity(b);
                getActivity().finish();
            }else if (s.contentEquals("ii")) {
                Toast.makeText(c, "Revisa tu conexión a internet", Toast.LENGTH_SHORT).show();
                // Starting over from calificarConductor fetches the counters again and re-shows
                // the rating dialog, so the user answers once more.
                calificarConductor();
            } else {
                Toast.makeText(c, "Intentalo de nuevo", Toast.LENGTH_SHORT).show();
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

    //tarea para actualizar los reportes del conductor
    private class actualizarReportesConductor extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... voids) {
            String cadena = servidor + "asho/conductores/conductores_actualizar_reporte.php";
            String msj = "";

            try {
                URL url = new URL(cadena);

                Authenticator.setDefault(new Authenticator() {
                    @Override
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
                JSONparam.put("idusuario", voids[0]);
                JSONparam.put("reportes", voids[1]);

                OutputStream os = connection.getOutputStream();
                BufferedWriter writer = new BufferedWriter(
                        new OutputStreamWriter(os, "UTF-8"));
                writer.write(JSONparam.toString());
                writer.flush();
                writer.close();

                int respuesta = connection.getResponseCode();
                StringBuilder result = new StringBuilder();
                if (respuesta == HttpURLConnection.HTTP_OK) {
                    String line;
                    BufferedReader br = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                    while ((line = br.readLine()) != null) {
                        result.append(line);
                    }
                    JSONObject respuestaJSON = new JSONObject(result.toString());
                    String resultJSON = respuestaJSON.getString("estado");
                    if ("1".equals(resultJSON)) {
                        msj = "si";
                    } else if ("2".equals(resultJSON)) {
                        msj = "no";
                    }
                    br.close();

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
            // The progress dialog is kept in the shared field p, the same one ponerReporte uses,
            // and onPostExecute cancels whatever p refers to at that moment.
            p = new ProgressDialog(c);
            p.setMessage("Actualizando la calificación del conductor");
            p.setCancelable(false);
            p.show();
        }

        @Override
        protected void onPostExecute(String s) {
            // The dialog is cancelled before branching, so it closes whatever the result.
            p.cancel();
            if (s.contentEquals("si")) {
                // This local p shadows the ProgressDialog field; a successful report update is the
                // only way the flow reaches actualizarPendiente.
                actualizarPendiente p = new actualizarPendiente();
                p.execute(idusuario);
            }  else if (s.contentEquals("ii")) {
                Toast.makeText(c, "Revisa tu conexión a internet", Toast.LENGTH_SHORT).show();
                // Retrying from calificarConductor reloads reportesConductor, so a repeat press of
                // "no" adds one to the server's current value.
                calificarConductor();
            } else {
                Toast.makeText(c, "No se ha podido completar tu solicitud", Toast.LENGTH_SHORT).show();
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
     * POSTs the rider id, voids[0] as the driver id and voids[1] as the report text; it returns
     * "si", "no", "ii" or "".
     */
    private class ponerReporte extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... voids) {
            String cadena = servidor + "asho/reportes/reportes_insertar.php";
            String msj = "";

            try {
                URL url = new URL(cadena);

                Authenticator.setDefault(new Authenticator() {
                    @Override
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
                JSONparam.put("idconductor", voids[0]);
                JSONparam.put("reporte", voids[1]);

                OutputStream os = connection.getOutputStream();
                BufferedWriter writer = new BufferedWriter(
                        new OutputStreamWriter(os, "UTF-8"));
                writer.write(JSONparam.toString());
                writer.flush();
                writer.close();

                int respuesta = connection.getResponseCode();
                StringBuilder result = new StringBuilder();
                if (respuesta == HttpURLConnection.HTTP_OK) {
                    String line;
                    BufferedReader br = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                    while ((line = br.readLine()) != null) {
                        result.append(line);
                    }
                    JSONObject respuestaJSON = new JSONObject(result.toString());
                    String resultJSON = respuestaJSON.getString("estado");
                    if ("1".equals(resultJSON)) {
                        msj = "si";
                    } else if ("2".equals(resultJSON)) {
                        msj = "no";
                    }
                    br.close();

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
            // idusuario is reloaded from file on the main thread so the background request has it.
            leerenmemoria();
            p = new ProgressDialog(c);
            p.setMessage("Se está procesando su solicitud");
            p.setCancelable(false);
            p.show();
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(String s) {
            p.cancel();
            // An accepted report moves on to rating, so a cancelled trip that gets reported is
            // also rated afterwards.
            if (s.contentEquals("si")) {
                Toast.makeText(c, "Agradecemos su reporte", Toast.LENGTH_SHORT).show();
                calificarConductor();
            } else if (s.contentEquals("ii")) {
                // On failure a new, empty report dialog opens, so the text typed before has to be
                // entered again.
                dialogReporte();
                Toast.makeText(c, "Revisa tu conexión a internet", Toast.LENGTH_SHORT).show();
            } else {
                dialogReporte();
                Toast.makeText(c, "Su solicitud no pudo procesarse", Toast.LENGTH_SHORT).show();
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
     * Switches from following the driver to following the rider: it removes the driver marker,
     * shows the last known fix at once, then listens for GPS updates.
     */
    private void miubicación1(){
        if (marcadorConductor != null) {
            marcadorConductor.remove();
        }
        locationmanager = (LocationManager)c.getSystemService(Context.LOCATION_SERVICE);
        // With GPS off it shows a toast and does nothing else; nothing retries later, so the
        // rider's tracking does not start.
        if (!locationmanager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            Toast.makeText(c, "Para usar la aplicación debe estar activado el GPS y/o permitir el acceso a tu ubicación revisa tu configuración", Toast.LENGTH_LONG).show();
        }else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ActivityCompat.checkSelfPermission(c, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED || ActivityCompat.checkSelfPermission(c, android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                Location location = locationmanager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                obtenerubicacion(location);
                // A minimum time of 0 ms and a minimum distance of 0 m deliver every fix the GPS
                // provider reports.
                locationmanager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, locationlistener);
            }
        }else{
            Location location = locationmanager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            obtenerubicacion(location);
            locationmanager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, locationlistener);

        }
    }


    /**
     * Forwards MapView lifecycle calls by hand; the map comes later through getMapAsync, and polls
     * that run before that throw and are rescheduled.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mapView = view.findViewById(R.id.map1);
        if (mapView != null) {
            // No saved state is passed to the map, so it always starts fresh.
            mapView.onCreate(null);
            mapView.onResume();
            mapView.getMapAsync(this);
        }
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        // Initialising Maps first lets later calls such as BitmapDescriptorFactory work once the
        // map exists.
        MapsInitializer.initialize(getContext());
        mgoogleMap = googleMap;
        googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
    }


    @Override
    public void onClick(View view) {
        // Runs before either flow, so every task started from these buttons sends the driver id
        // currently in the file.
        leerIdConductor();
        switch(view.getId()){
            case R.id.viaje_cancelar:
                viajeCancel();
                break;

            case R.id.viaje_aceptar:
                viajeTermi();
                break;
        }

    }

    /**
     * Leaving the screen stops the location updates and the location service, then finishes the
     * host activity, so the tracked trip screen does not stay in the background.
     */
    @Override
    public void onPause() {
        if (locationmanager != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // removeUpdates runs only when a permission is granted on API 23 and up, the same
                // rule as in locationlistener.
                if (ActivityCompat.checkSelfPermission(c, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED || ActivityCompat.checkSelfPermission(c, android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    locationmanager.removeUpdates(locationlistener);
                }
            } else {
                locationmanager.removeUpdates(locationlistener);
            }
        }
        c.stopService(new Intent(c, ServicioUbicacion.class));
        getActivity().finish();
        super.onPause();
    }

    @Override
    public void onResume() {
        // Starts the location service again; onCreateView has already started it once, and onPause
        // stops it.
        c.startService(new Intent(c, ServicioUbicacion.class));
        super.onResume();
    }

    @Override
    public void onDestroy() {
        // Cancelling the pending timer stops the poll that would otherwise run after the fragment
        // is gone.
        if (temporizador != null) {
            temporizador.cancel();//la pantalla ya no sigue al conductor
        }
        super.onDestroy();
    }


}
