/*
 * Runs the sign-in screen. On creation it reads a saved user name, password text and user id from
 * three private files, and it goes straight to MenuActivity when the saved password is non-empty
 * and GPS is on. Otherwise the login button starts checarusuario, which fetches the account for
 * the typed user name in the background and hands a three-element array to onPostExecute on the UI
 * thread. When name and password match, it either asks through guardarenmemoria to store the
 * credentials or writes only the id, then opens MenuActivity after the same GPS check.
 */
package com.almelia.labrada.asho;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.math.BigInteger;
import java.net.Authenticator;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.PasswordAuthentication;
import java.net.URL;
import java.net.URLEncoder;
import java.security.MessageDigest;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the widgets, the server settings read from resources and the account values filled in by
 * the background lookup. onCreate, the click handler and checarusuario's callbacks all share these
 * fields.
 */
public class InicioActivity extends AppCompatActivity implements View.OnClickListener {
    private Context c = this;
    private EditText usu,pass;
    private Button registrar, ing;
    private CheckBox record;
    /**
     * Base URL and HTTP credentials, loaded in onCreate from string resources; doInBackground
     * joins the endpoint path straight onto servidor with plain string concatenation.
     */
    String servidor, usuario, contraseña;
    private ProgressDialog progressDialog;
    LocationManager locationmanager;
    private ProgressDialog progres;
    /**
     * Saved-login values read from files, plus the account values copied from a successful lookup;
     * obtenerIdBaseDatos is written to idusuario.txt and passed to MenuActivity as
     * idUsuarioEstatus.
     */
    private String ingresarautomaticoUsuario = "", ingresarautomaticoContraseña = "",
            obtenerIdBaseDatos, obtenerUsuarioBaseDatos,obtenerContraseñaBaseDatos,accesoInternet = "Asho app no tiene acceso a internet";
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // These must be set before any click can start checarusuario, which reads them from its
        // background thread.
        servidor = getResources().getString(R.string.servicio_internet);
        usuario = getResources().getString(R.string.usuario_internet);
        contraseña = getResources().getString(R.string.contraseña_internet);
        setContentView(R.layout.activity_inicio);
        usu = findViewById(R.id.usuario1);
        pass = findViewById(R.id.password1);
        registrar = findViewById(R.id.inicio_cerrar);
        registrar.setOnClickListener(this);
        ing = findViewById(R.id.fab1);
        ing.setOnClickListener(this);
        record = findViewById(R.id.recordar1);
        record.bringToFront();
        progres = new ProgressDialog(c);
        progres.setMessage("Cargando...");
        // Any exception from the auto-login attempt is absorbed here, so the screen still opens
        // with its form.
        try {
            leerenmemoria();
        }catch (Exception e){
        }
        // Runs after the auto-login attempt, so even with no saved login the screen closes with a
        // message if the GPS provider is disabled.
        miubicación();
    }
    /**
     * Reads the first line of each of the three private files. If any file is missing,
     * openFileInput throws FileNotFoundException, which is only printed, and the form keeps its
     * empty fields.
     */
    private void leerenmemoria(){
        try {
            final BufferedReader leerUsuario = new BufferedReader(new InputStreamReader(openFileInput("usuario.txt")));
            final BufferedReader leerContraseña = new BufferedReader(new InputStreamReader(openFileInput("contraseña.txt")));
            final BufferedReader leerid = new BufferedReader(new InputStreamReader(openFileInput("idusuario.txt")));
            ingresarautomaticoUsuario = leerUsuario.readLine();
            ingresarautomaticoContraseña = leerContraseña.readLine();
            obtenerIdBaseDatos = leerid.readLine();
            leerUsuario.close();
            leerContraseña.close();
            leerid.close();
            // A non-empty stored password skips the login form; MenuActivity receives the stored
            // id and user name.
            if (!ingresarautomaticoContraseña.contentEquals("")) {
                locationmanager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
                if (!locationmanager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                    Toast.makeText(c, "Para usar la aplicación debe estar activado el GPS y/o permitir el acceso a tu ubicación revisa tu configuración", Toast.LENGTH_LONG).show();
                    finish();
                } else {
                    Intent i = new Intent(c,MenuActivity.class);
                    i.putExtra("idUsuarioEstatus", obtenerIdBaseDatos);
                    i.putExtra("usuariousuario", ingresarautomaticoUsuario);
                    startActivity(i);
                    finish();
                }
            }
            // Fills the form with the stored values; on the auto-login path finish() has already
            // been requested, and these calls still run.
            usu.setText(ingresarautomaticoUsuario);
            pass.setText(ingresarautomaticoContraseña);
        }catch (java.io.FileNotFoundException e) {
            e.printStackTrace();
        }catch (java.io.IOException e){
            e.printStackTrace();
        }
    }
    /**
     * Asks whether to remember the credentials. Only Aceptar writes the files and moves on;
     * Cancelar just closes the dialog and leaves the user on this screen with the form filled.
     */
    private void guardarenmemoria(){
        final android.support.v7.app.AlertDialog.Builder msj = new android.support.v7.app.AlertDialog.Builder(c);
        msj.setTitle("¿Deseas guardar tus datos en este dispositivo?");
        msj.setPositiveButton("Aceptar", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                try {
                    try {
                        final OutputStreamWriter usr = new OutputStreamWriter(openFileOutput("usuario.txt",Context.MODE_PRIVATE));
                        final OutputStreamWriter con = new OutputStreamWriter(openFileOutput("contraseña.txt",Context.MODE_PRIVATE));
                        final OutputStreamWriter id = new OutputStreamWriter(openFileOutput("idusuario.txt",Context.MODE_PRIVATE));
                        usr.write(usu.getText().toString());
                        // Stores the password as the SHA-256 digest of its UTF-8 bytes in
                        // lowercase hex. %064x left-pads with zeros, so a digest whose first byte
                        // is 0x0a still gives exactly 64 characters instead of 63.
                        con.write(String.format("%064x", new BigInteger(1, MessageDigest.getInstance("SHA-256").digest(pass.getText().toString().getBytes("UTF-8")))));
                        id.write(obtenerIdBaseDatos);
                        usr.close();
                        con.close();
                        id.close();
                    } catch (java.io.FileNotFoundException e) {
                        e.printStackTrace();
                    } catch (java.io.IOException e) {
                        e.printStackTrace();
                    }
                    // The GPS check repeats here, so a provider turned off after the screen opened
                    // closes the app instead of opening the menu.
                    locationmanager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
                    if (!locationmanager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                        Toast.makeText(c, "Para usar la aplicación debe estar activado el GPS y/o permitir el acceso a tu ubicación revisa tu configuración", Toast.LENGTH_LONG).show();
                        finish();
                    } else {
                        Intent i = new Intent(c, MenuActivity.class);
                        i.putExtra("idUsuarioEstatus", obtenerIdBaseDatos);
                        // Passes the user name returned by the server, not the typed text;
                        // onPostExecute calls this method only after the two matched.
                        i.putExtra("usuariousuario", obtenerUsuarioBaseDatos);
                        startActivity(i);
                        finish();
                    }
                }catch(Exception e){
                    Toast.makeText(c, "No se ha completado la solicitud", Toast.LENGTH_SHORT).show();
                }
                dialog.dismiss();
            }
        });
        msj.setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {
            public void onClick( DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        msj.show();
    }
    /**
     * Starts the background lookup with the typed user name; a new task object is built each time
     * because an AsyncTask can be executed only once.
     */
    private void igualdad_ingreso_vs_basededatos(){
        try {
            checarusuario checar = new checarusuario();
            checar.execute(usu.getText().toString());
        }catch (Exception e){
            Toast.makeText(c, "¡Error! Intenta de nuevo", Toast.LENGTH_SHORT).show();
        }
    }
    /**
     * Closes the activity with a message when the GPS provider is off; it does not request a
     * location itself.
     */
    private void miubicación(){
        locationmanager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        if (!locationmanager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            Toast.makeText(c, "Para usar la aplicación debe estar activado el GPS y/o permitir el acceso a tu ubicación revisa tu configuración", Toast.LENGTH_LONG).show();
            finish();
        }
    }
    @Override
    public void onClick(View v) {
        // fab1 submits the login; inicio_cerrar replaces this screen with RegistroActivity.
        switch (v.getId()){
            case R.id.fab1:
                igualdad_ingreso_vs_basededatos();
                break;
            case R.id.inicio_cerrar:
                Intent i = new Intent(c,RegistroActivity.class);
                startActivity(i);
                finish();
                break;
        }
    }
    /**
     * Fetches one account by user name over HTTP and returns a three-element array of user,
     * password and id. Estado 1 fills it with the real values and estado 2 or 3 with "no". A
     * non-200 response or a URL, I/O or JSON failure fills it with "ii".
     */
    private class checarusuario extends AsyncTask<String,Void,String[]>{
        @Override
        protected String[] doInBackground(String... params) {
            String cadena = servidor + "asho/usuarios/usuarios_obtener_uno_inicio.php?usuario=";
            String obtener[] = new String[3];
            URL url = null;
            try {
                // The user name is URL-encoded, so "ana maria" is sent as ana+maria and characters
                // such as & cannot split the query.
                url = new URL(cadena + URLEncoder.encode(params[0], "UTF-8"));
                // Installs process-wide default credentials from the resources; HttpURLConnection
                // uses them when the server answers with an authentication challenge.
                Authenticator.setDefault(new Authenticator() {
                    @Override
                    protected PasswordAuthentication getPasswordAuthentication() {
                        return new PasswordAuthentication(usuario, contraseña.toCharArray());
                    }
                });
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                connection.setRequestProperty("User-Agent", "Mozilla/5.0 (Linux; Android 1.5; es-ES) Ejemplo HTTP");
                // getResponseCode sends the request; only HTTP 200 leads to reading the body.
                int respuesta = connection.getResponseCode();
                StringBuilder result = new StringBuilder();
                if (respuesta == HttpURLConnection.HTTP_OK) {
                    InputStream in = new BufferedInputStream(connection.getInputStream());
                    BufferedReader reader = new BufferedReader(
                            new InputStreamReader(in));
                    String line;
                    // Lines are appended without their line breaks, and the whole body is then
                    // parsed as one JSON object.
                    while ((line = reader.readLine()) != null) {
                        result.append(line);
                    }
                    JSONObject respuestaJSON = new JSONObject(result.toString());
                    String resultJSON = respuestaJSON.getString("estado");
                    // The account fields come from the nested usuarios object; a missing key
                    // raises JSONException, and the result becomes "ii".
                    if ("1".equals(resultJSON)) {
                        obtener[0] = respuestaJSON.getJSONObject("usuarios").getString("usuario");
                        obtener[1] = respuestaJSON.getJSONObject("usuarios").getString("contrasena");
                        obtener[2] = respuestaJSON.getJSONObject("usuarios").getString("idusuario");
                    } else if ("2".equals(resultJSON)) {
                        obtener[0] = "no";//no hay datos
                        obtener[1] = "no";
                        obtener[2] = "no";
                    }else if ("3".equals(resultJSON)) {
                        obtener[0] = "no";//no hay datos
                        obtener[1] = "no";
                        obtener[2] = "no";
                    }
                    in.close();
                    reader.close();
                } else {
                    obtener[0] = "ii";
                    obtener[1] = "ii";
                    obtener[2] = "ii";
                }
                connection.disconnect();
            } catch (MalformedURLException e) {
                e.printStackTrace();
                obtener[0] = "ii";
                obtener[1] = "ii";
                obtener[2] = "ii";
            } catch (IOException e) {
                e.printStackTrace();
                obtener[0] = "ii";
                obtener[1] = "ii";
                obtener[2] = "ii";
            } catch (JSONException e) {
                e.printStackTrace();
                obtener[0] = "ii";
                obtener[1] = "ii";
                obtener[2] = "ii";
            }

            return obtener;
        }

        @Override
        protected void onPreExecute() {
            // Shows the shared "Cargando..." dialog and makes it non-cancelable, so the user
            // cannot dismiss it while the request runs.
            progres.show();
            progres.setCancelable(false);
            super.onPreExecute();
        }
        @Override
        protected void onPostExecute(String[] s) {
            // Runs on the UI thread; the dialog is closed first, so it is gone for every outcome
            // below.
            progres.cancel();
            if (s[0].contentEquals("ii") || s[1].contentEquals("ii") || s[2].contentEquals("ii")) {
                // doInBackground writes "ii" to all three slots at once, so a failed request
                // reaches this branch and shows accesoInternet.
                if (s[2].contentEquals("ii")) {
                    Toast.makeText(c, accesoInternet, Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(c, "Algo salió mal vuelve a intentarlo", Toast.LENGTH_SHORT).show();
                }
            } else {
                obtenerUsuarioBaseDatos = s[0];
                obtenerContraseñaBaseDatos = s[1];
                obtenerIdBaseDatos = s[2];
                // Both typed fields must equal the server values exactly; they are compared as
                // text with no trimming.
                if (obtenerUsuarioBaseDatos.contentEquals(usu.getText().toString()) && obtenerContraseñaBaseDatos.contentEquals(pass.getText().toString())) {
                    if (record.isChecked()) {
                        guardarenmemoria();
                    } else {
                        // Without remember-me only idusuario.txt is rewritten. usuario.txt and
                        // contraseña.txt are left untouched, so leerenmemoria's auto-login depends
                        // on whatever they held before.
                        try {
                            OutputStreamWriter id = new OutputStreamWriter(openFileOutput("idusuario.txt", Context.MODE_PRIVATE));
                            id.write(obtenerIdBaseDatos);
                            id.close();
                        } catch (java.io.FileNotFoundException e) {
                            e.printStackTrace();
                        } catch (java.io.IOException e) {
                            e.printStackTrace();
                        }
                        locationmanager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
                        if (!locationmanager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                            Toast.makeText(c, "Para usar la aplicación debe estar activado el GPS y/o permitir el acceso a tu ubicación revisa tu configuración", Toast.LENGTH_LONG).show();
                            finish();
                        } else {
                            Intent i = new Intent(c, MenuActivity.class);
                            i.putExtra("idUsuarioEstatus", obtenerIdBaseDatos);
                            i.putExtra("usuariousuario", obtenerUsuarioBaseDatos);
                            startActivity(i);
                            finish();
                        }
                    }
                }
                // A matching name with a different password clears only the password field.
                if (obtenerUsuarioBaseDatos.contentEquals(usu.getText().toString()) && !obtenerContraseñaBaseDatos.contentEquals(pass.getText().toString())) {
                    Toast.makeText(c, "Contraseña incorrecta",Toast.LENGTH_SHORT).show();
                    pass.setText("");
                }
                // "no" comes from estado 2 or 3, and both form fields are cleared. These three
                // checks are separate ifs, not else-ifs, so each is tested on every result.
                if (obtenerUsuarioBaseDatos.contentEquals("no")) {
                    Toast.makeText(c, "El usuario no existe",Toast.LENGTH_SHORT).show();
                    usu.setText("");
                    pass.setText("");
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
}
