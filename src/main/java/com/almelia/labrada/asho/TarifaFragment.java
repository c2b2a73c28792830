/*
 * Shows the trip's origin, destination and final fare. onCreateView fills the origin and
 * destination from private files, reads the user id, and starts buscarTarifa. buscarTarifa fetches
 * the trip in progress by GET and writes the fare and currency. If the lookup fails, it shows a
 * toast, opens MenuActivity and finishes the host activity.
 */
package com.almelia.labrada.asho;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.Authenticator;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.PasswordAuthentication;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class TarifaFragment extends Fragment implements  View.OnClickListener{
    /**
     * tar shows the fare, or the origin address and fi the destination address.
     */
    TextView tar,or,fi;
    String servidor,usuario,contraseña,idusuario;
    /**
     * Set to the host activity in onCreateView; the file reads, toasts and intents depend on it
     * being set first.
     */
    Context c;


    public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
        View view= inflater.inflate(R.layout.fragment_tarifa, container, false);
        servidor=getResources().getString(R.string.servicio_internet);
        usuario=getResources().getString(R.string.usuario_internet);
        contraseña=getResources().getString(R.string.contraseña_internet);
        c=getActivity();
        tar=view.findViewById(R.id.tarifa_total);
        or=view.findViewById(R.id.tarifa_origen);
        fi=view.findViewById(R.id.tarifa_destino);
        // Any exception from reading the addresses or the user id or starting the lookup is swallowed, so the
        // view is still returned with the fare left unset.
        try{
            // Both address reads need c and the TextViews assigned above, so these lines must stay
            // after them.
            leerenmemoriaDireccionInicio();
            leerenmemoriaDireccionFinal();
            BufferedReader leerIdusuario=new BufferedReader(new InputStreamReader(c.openFileInput("idusuario.txt")));
            // An empty file yields a null id, which string concatenation turns into the text
            // "null" in the query.
            idusuario=leerIdusuario.readLine();
            leerIdusuario.close();
            buscarTarifa bt=new buscarTarifa();
            bt.execute();
        }catch (Exception e){

        }
        return view;
    }
    /**
     * Shows the first line of direccionInicio.txt; a missing file is only logged and leaves the
     * view text unchanged.
     */
    private void leerenmemoriaDireccionInicio(){
        try {
            BufferedReader leerDireccion=new BufferedReader(new InputStreamReader(c.openFileInput("direccionInicio.txt")));
            or.setText(leerDireccion.readLine());
            leerDireccion.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
    /**
     * Same as the origin read, but for direccionFinal.txt and the destination view.
     */
    private void leerenmemoriaDireccionFinal(){
        try {
            BufferedReader leerDireccion=new BufferedReader(new InputStreamReader(c.openFileInput("direccionFinal.txt")));
            fi.setText(leerDireccion.readLine());
            leerDireccion.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onClick(View view) {

    }

    /**
     * GETs the trip in progress for idusuario and returns "lat,lan,tarifa,moneda" for estado "1",
     * "no" for any other estado, and "ii" on HTTP, network or JSON failure.
     */
    private class buscarTarifa extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... params) {
            String obtener;
            // idusuario is appended without URL encoding.
            String cadena = servidor +"asho/viajescurso/obtener_viajecurso_por_id_usuario.php?idusuario="+idusuario;
            try {
                URL url = new URL(cadena);
                Authenticator.setDefault(new Authenticator() {
                    protected PasswordAuthentication getPasswordAuthentication() {
                        return new PasswordAuthentication(usuario, contraseña.toCharArray());
                    }
                });
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                connection.setRequestProperty("User-Agent", "Mozilla/5.0 (Linux; Android 1.5; es-ES) Ejemplo HTTP");
                InputStream in;
                // With no method set this is a GET; getResponseCode sends it and reads the status.
                int respuesta = connection.getResponseCode();
                StringBuilder result = new StringBuilder();
                if (respuesta == HttpURLConnection.HTTP_OK) {
                    in = new BufferedInputStream(connection.getInputStream());
                    BufferedReader reader = new BufferedReader(new InputStreamReader(in));
                    String linea;
                    while ((linea = reader.readLine()) != null) {
                        result.append(linea);//Paso toda la entrada al StringBuilder
                    }
                    JSONObject respuestaJSON = new JSONObject(result.toString());//Creo un JSONObject a partir del retorno JSON
                    if(respuestaJSON.getString("estado").equals("1")){
                        // Example: lat "1.5", lan "2.5", tarifa "30", moneda "USD" gives
                        // "1.5,2.5,30,USD". A comma inside any field would shift the indices read
                        // in onPostExecute.
                        obtener=respuestaJSON.getJSONObject("viaje").getString("lat") + "," + respuestaJSON.getJSONObject("viaje").getString("lan") + "," + respuestaJSON.getJSONObject("viaje").getString("tarifa") + "," + respuestaJSON.getJSONObject("viaje").getString("moneda");
                    }else{
                        obtener="no";
                    }
                    in.close();
                    reader.close();
                }else{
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
            // Both "no" and "ii" show a toast and leave for MenuActivity; only the message
            // differs.
            if(!s.contentEquals("no")){
                if (s.contentEquals("ii")) {
                    Toast.makeText(c, "Revisa tu conexión a internet", Toast.LENGTH_SHORT).show();
                    Intent i = new Intent(c, MenuActivity.class);
                    startActivity(i);
                    getActivity().finish();

                } else {
                    String[] a=s.split(",");
                    // Indices 2 and 3 are the fare and currency, e.g. "Tarifa final 30 USD"; the
                    // coordinates at 0 and 1 are not shown.
                    tar.setText("Tarifa final " + a[2] + " " + a[3]);
                }
            }else{
                Toast.makeText(c, "Algo salió mal intente nuevamente", Toast.LENGTH_SHORT).show();
                Intent i = new Intent(c, MenuActivity.class);
                startActivity(i);
                getActivity().finish();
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
