/*
 * Shows a sign-up form and, once all five fields hold text, posts them as one JSON object to the
 * server's user-insert script on a background task, then reports the outcome. The server address
 * and HTTP credentials come from string resources read in onCreate, before any click can start a
 * request. The task hands back a short code, "si", "no" or "ii", and onPostExecute turns it into a
 * toast. Only "si" leaves the form, returning to InicioActivity the same way the back key does.
 */
package com.almelia.labrada.asho;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.BufferedWriter;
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

public class RegistroActivity extends AppCompatActivity implements View.OnClickListener {
    private Context c = this;
    private EditText usu, con, nom, ape, num;
    private Button registrar;
    /**
     * Filled in onCreate and read by the background task, including inside the Authenticator
     * callback.
     */
    String servidor, usuario, contraseña;
    private ProgressDialog progres;
    private String accesoInternet = "Asho app no tiene acceso a internet";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        servidor = getResources().getString(R.string.servicio_internet);
        usuario = getResources().getString(R.string.usuario_internet);
        contraseña = getResources().getString(R.string.contraseña_internet);
        setContentView(R.layout.activity_registro);
        usu = findViewById(R.id.registro_usuario);
        con = findViewById(R.id.registro_contrasena);
        nom = findViewById(R.id.registro_nombre);
        ape = findViewById(R.id.registro_apellido);
        num = findViewById(R.id.registro_numero);
        registrar = findViewById(R.id.registro_registrarme);
        registrar.setOnClickListener(this);
        // One dialog is built here and reused by every request: the task shows it before sending
        // and cancels it when the answer arrives.
        progres = new ProgressDialog(c);
        progres.setMessage("Cargando...");
    }

    @Override
    public void onClick(View v) {
        // contentEquals("") rejects only truly empty fields; a field holding just spaces counts as
        // filled and is sent.
        if (usu.getText().toString().contentEquals("") || con.getText().toString().contentEquals("")
                || nom.getText().toString().contentEquals("") || ape.getText().toString().contentEquals("")
                || num.getText().toString().contentEquals("")) {
            Toast.makeText(c, "Complete todos los campos", Toast.LENGTH_SHORT).show();
        } else {
            insertarUsuario iu = new insertarUsuario();
            // The argument order fixes the JSON keys: params[0] is usuario, 1 contrasena, 2
            // nombre, 3 apellido and 4 numero.
            iu.execute(usu.getText().toString(), con.getText().toString(), nom.getText().toString(),
                    ape.getText().toString(), num.getText().toString());
        }
    }

    @Override
    public void onBackPressed() {
        // Back reopens InicioActivity and finishes this screen instead of returning to whatever
        // screen was below it.
        regresarInicio();
    }

    private void regresarInicio() {
        Intent i = new Intent(c, InicioActivity.class);
        startActivity(i);
        finish();
    }

    private class insertarUsuario extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... params) {
            String cadena = servidor + "asho/usuarios/usuarios_insertar.php";
            String msj = "";
            try {
                URL url = new URL(cadena);
                // setDefault replaces the authenticator for the whole process, so any later
                // connection a server challenges gets these same credentials.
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
                JSONparam.put("usuario", params[0]);
                JSONparam.put("contrasena", params[1]);
                JSONparam.put("nombre", params[2]);
                JSONparam.put("apellido", params[3]);
                JSONparam.put("numero", params[4]);

                // The body is the JSON text encoded as UTF-8, so accented characters are sent as
                // UTF-8 bytes.
                OutputStream os = connection.getOutputStream();
                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
                writer.write(JSONparam.toString());
                writer.flush();
                writer.close();

                // getResponseCode completes the request; only status 200 leads to reading a body,
                // and any other status is reported as "ii".
                int respuesta = connection.getResponseCode();
                StringBuilder result = new StringBuilder();
                if (respuesta == HttpURLConnection.HTTP_OK) {
                    BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                    String line;
                    while ((line = reader.readLine()) != null) {
                        result.append(line);
                    }
                    // The reply lines are joined without breaks and parsed; {"estado":"1"} gives
                    // "si", {"estado":"0"} gives "no", and a reply without estado throws
                    // JSONException and ends as "ii".
                    JSONObject respuestaJSON = new JSONObject(result.toString());
                    String resultJSON = respuestaJSON.getString("estado");
                    if ("1".equals(resultJSON)) {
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
                // A bad URL, a network failure and an unparseable reply all end as "ii", which the
                // screen shows as no internet access.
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
            progres.show();
            // A non-cancellable dialog keeps the user from dismissing it while the request is
            // still running.
            progres.setCancelable(false);
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(String s) {
            progres.cancel();
            if (s.contentEquals("si")) {
                Toast.makeText(c, "Tu usuario ha sido creado", Toast.LENGTH_SHORT).show();
                regresarInicio();
            } else if (s.contentEquals("ii")) {
                Toast.makeText(c, accesoInternet, Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(c, "No se pudo crear el usuario", Toast.LENGTH_SHORT).show();
            }
        }
    }
}
