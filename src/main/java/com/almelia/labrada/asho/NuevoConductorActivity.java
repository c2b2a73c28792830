/*
 * Registers the signed-in user as a driver. A form collects the car's make, type, model year,
 * color and plates, plus an optional profile photo, and submitting it starts a chain of background
 * requests to the server named in the resources. A plate lookup runs first. Only when the plates
 * are free does a second request insert the driver with a validity date 90 days ahead; the screen
 * then opens MenuActivity and finishes. When the plates are taken, the user can fetch a support
 * phone number and call it, or write a message to the support mailbox. Each request reads the user
 * id from private storage just before it starts, shares one progress dialog, and reports back
 * through short status strings such as "si", "no" and "ii".
 */
package com.almelia.labrada.asho;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Base64;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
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
import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as the click listener for both the photo view and the submit button, so onClick tells
 * them apart by view id.
 */
public class NuevoConductorActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * The activity itself, used as the Context for dialogs, toasts and intents, including from the
     * inner task classes.
     */
    Context c =this;
    String accesoInternet="Asho app no tiene acceso a internet";
    /**
     * servidor is the base URL that prefixes every endpoint path below, and usuario and contraseña
     * feed the default Authenticator that each request installs. All three are loaded in onCreate,
     * before any click can start a task.
     */
    String servidor;
    String usuario;
    String contraseña;

    EditText aut;
    EditText tip;
    EditText mod;
    EditText col;
    EditText plac;
    FloatingActionButton boton;

    /**
     * A copy of the form taken by presionarBoton after validation. The tasks read these strings,
     * not the EditTexts.
     */
    String autS;
    String tipS;
    String modS;
    String colS;
    String placS;
    /**
     * Filled from idusuario.txt by leerenmemoria before each request. It stays null if that file
     * has never been written.
     */
    String idusuario;
    /**
     * One progress dialog shared by all four tasks. Each onPreExecute sets its message and shows
     * it, and each onPostExecute cancels it.
     */
    ProgressDialog p;
    /**
     * The lowest model year that presionarBoton accepts.
     */
    int año=2007;

    ImageView imagen;
    /**
     * Request code passed to the image picker and matched again in onActivityResult.
     */
    private static final int PICKER = 1;
    String foto;
    Uri imageUri;
    Bitmap bitmap;
    /**
     * Base64 text of the chosen photo as PNG. It stays null until a pick succeeds; while it is
     * null, insertarConductor sends "no" as the photo.
     */
    String encodeimage=null;
    Bitmap mifoto;

    /**
     * Loads the server settings and credentials, wires the photo view and the accept button to
     * this activity's onClick, and clears every input field.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_nuevo_conductor);

        servidor=getResources().getString(R.string.servicio_internet);
        usuario=getResources().getString(R.string.usuario_internet);
        contraseña=getResources().getString(R.string.contraseña_internet);
        p=new ProgressDialog(c);
        imagen=findViewById(R.id.mifoto5);
        imagen.setOnClickListener(this);
        aut=findViewById(R.id.registrar_auto5);
        aut.setText("");
        tip=findViewById(R.id.registrar_tipo5);
        tip.setText("");
        mod=findViewById(R.id.registrar_modelo5);
        mod.setText("");
        col=findViewById(R.id.registrar_color5);
        col.setText("");
        plac=findViewById(R.id.registrar_placas5);
        plac.setText("");
        boton=findViewById(R.id.aceptar11);
        boton.setOnClickListener(this);

    }

    /**
     * Reads only the first line of idusuario.txt from app-private storage into idusuario. A
     * missing file or a read error is printed and leaves idusuario as it was. Each task calls this
     * from onPreExecute on the UI thread, so the value is set before doInBackground builds its
     * request.
     */
    private void leerenmemoria(){
        try {
            //usuario
            BufferedReader leerIdusuario=new BufferedReader(new InputStreamReader(openFileInput("idusuario.txt")));
            idusuario=leerIdusuario.readLine();
            leerIdusuario.close();

        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    /**
     * Shown when buscarPlacas finds the plates already registered. The positive button starts
     * buscarSoporte to fetch a phone number, and the negative one opens the message composer.
     */
    private void placasDialog(){
        AlertDialog.Builder al = new AlertDialog.Builder(c);
        al.setTitle("Hay un problema");
        al.setMessage("Las placas que estás intentando registrar ya están registradas, selecciona una de las siguientes opciones");
        al.setPositiveButton("Llamar al Soporte técnico", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                buscarSoporte bs= new buscarSoporte();
                bs.execute();
                dialog.dismiss();
            }
        });
        al.setNegativeButton("Escribir un mensaje", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialogRedactar();
                dialog.dismiss();
            }
        });
        al.show();
    }

    /**
     * as is the phone number returned by buscarSoporte. It serves both as the button label and as
     * the number dialed when that button is pressed.
     */
    private void dialogSoporte(final String as){
        android.support.v7.app.AlertDialog.Builder al= new android.support.v7.app.AlertDialog.Builder(c);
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
     * Places the call directly, and only when CALL_PHONE is already granted. Otherwise the method
     * returns without asking for the permission or telling the user.
     */
    private void hacerLlamada(String a){
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE)
                == PackageManager.PERMISSION_GRANTED){
            Intent intent= new Intent(Intent.ACTION_CALL);
            // The server sends the bare number, the one shown on the button, so the "tel:" scheme
            // is added here for ACTION_CALL to dial.
            intent.setData(Uri.parse("tel:"+a));
            startActivity(intent);
        }
    }

    /**
     * Validates the form and starts the registration chain. Any empty field stops here with a
     * toast; otherwise the values are copied into the string fields that buscarPlacas and
     * insertarConductor read.
     */
    private void presionarBoton(){
        if (aut.getText().toString().contentEquals("")
                || tip.getText().toString().contentEquals("")
                ||mod.getText().toString().contentEquals("")
                ||col.getText().toString().contentEquals("")
                ||plac.getText().toString().contentEquals("")){
            Toast.makeText(c,"Complete todos los campos", Toast.LENGTH_SHORT).show();
        }
        else{
            autS=aut.getText().toString();
            tipS=tip.getText().toString();
            modS=mod.getText().toString();
            colS=col.getText().toString();
            placS=plac.getText().toString();
            // The model year may not be lower than año: with año 2007, "2006" is rejected
            // and "2007" goes on to the plate check.
            if (Integer.parseInt(modS)>=año){
                // The plate check must finish first, because its onPostExecute decides whether
                // insertarConductor runs.
                buscarPlacas bp= new buscarPlacas();
                bp.execute();
            }else{
                Toast.makeText(c,"El modelo del auto no puede ser inferior a "+String.valueOf(año), Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Builds a fresh untitled dialog from the ir layout each time and reuses its text field and
     * button for a support message. The typed text is passed to insertarMensaje as params[0]. When
     * sending fails, insertarMensaje calls this method again, so the user gets a new, empty
     * dialog.
     */
    private void dialogRedactar(){
        final Dialog a= new Dialog(c);
        a.requestWindowFeature(Window.FEATURE_NO_TITLE);
        a.setContentView(R.layout.ir);
        final EditText ed= a.findViewById(R.id.r_texto);
        ed.setHint("Reporte, queja, sugerencia\nDescríbenos cual es tu problema");
        Button ac= a.findViewById(R.id.r_buscar);
        ac.setText("Enviar");
        ac.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog closes right away. The outcome is shown later by insertarMensaje's
                // onPostExecute.
                insertarMensaje im= new insertarMensaje();
                im.execute(ed.getText().toString());
                a.dismiss();
            }
        });
        a.show();
    }

    /**
     * Asks before opening the picker. "No" only closes the dialog and leaves any earlier photo in
     * place.
     */
    private void escogerFoto(){
        android.support.v7.app.AlertDialog.Builder a= new android.support.v7.app.AlertDialog.Builder(c);
        a.setMessage("¿Deseas agregar tu foto de perfil?");
        a.setPositiveButton("Si", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                obtenerFoto();
                dialog.dismiss();
            }
        });
        a.setNegativeButton("No", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        a.show();
    }
    /**
     * Opens a chooser over images at the internal content URI. The result comes back in
     * onActivityResult under PICKER.
     */
    private void obtenerFoto() {
        try{
            Intent intent = new Intent(Intent.ACTION_PICK,
                    MediaStore.Images.Media.INTERNAL_CONTENT_URI);
            intent.setType("image/*");
            startActivityForResult(Intent.createChooser(intent,
                    "Selecciona una imagen"), PICKER);
        }
        catch (Exception e){Toast.makeText(c,"Algo salió mal intenta de nuevo",Toast.LENGTH_SHORT).show();}

    }
    /**
     * Second attempt, used after a failed pick; it targets the external content URI instead. If
     * launching this picker also throws, it falls back to obtenerFoto.
     */
    private void obtenerFotoError() {
        try{
            Intent intent = new Intent(Intent.ACTION_PICK,
                    android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            intent.setType("image/*");
            startActivityForResult(Intent.createChooser(intent,
                    "Selecciona una imagen"), PICKER);
        }
        catch (Exception e){
            Toast.makeText(c,"Algo salió mal intenta de nuevo",Toast.LENGTH_SHORT).show();
            obtenerFoto();
        }

    }

    /**
     * Handles only PICKER. When the picker is cancelled and resultCode is not RESULT_OK, nothing
     * changes.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch(requestCode) {

            case PICKER:

                if(resultCode == Activity.RESULT_OK){
                    try{
                        foto="foto";
                        Uri selectedImageUri = data.getData();

                        // Resolves the content URI to a file path and decodes that file. If the
                        // file can't be decoded, decodeFile returns null, the compress call below
                        // throws, and the outer catch takes over.
                        String dataFU=getRealPathFromURI(selectedImageUri);
                        Bitmap photobmp= BitmapFactory.decodeFile(dataFU);
                        ByteArrayOutputStream baos = new ByteArrayOutputStream();
                        // PNG is lossless, so the quality value 100 has no effect and the full
                        // image is kept. Base64.DEFAULT also wraps lines, so the encoded string
                        // contains newlines.
                        photobmp.compress(Bitmap.CompressFormat.PNG, 100, baos);
                        encodeimage=Base64.encodeToString(baos.toByteArray(), Base64.DEFAULT);

                        // The preview is center-cropped to a square and then given a 120-pixel
                        // corner radius. Only the displayed bitmap is cropped; encodeimage keeps
                        // the whole photo for upload.
                        Bitmap roundedCornersImage= ImageHelper.getRoundedCornerBitmap(ImageHelper.cropBitmapToSquare(photobmp),120);
                        imagen.setImageBitmap(roundedCornersImage);

                        try {
                            // Also saves the Base64 text to foto.txt in private storage, replacing
                            // any earlier copy. A write failure is only printed and does not undo
                            // the preview or encodeimage.
                            OutputStreamWriter usr = new OutputStreamWriter(
                                    openFileOutput("foto.txt", Context.MODE_PRIVATE));
                            usr.write(encodeimage);
                            usr.flush();
                            usr.close();
                        } catch (FileNotFoundException e) {
                            e.printStackTrace();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                    catch (Exception e){
                        Toast.makeText(c,"Algo salió mal intenta nuevamente",Toast.LENGTH_SHORT).show();
                        obtenerFotoError();
                    }

                }
                break;

        }
    }

    /**
     * Queries the MediaStore DATA column, the file path, for the picked image and returns it from
     * the first row. The cursor is closed in finally, even on the return path. If the query
     * returns null, the call on the cursor throws, and onActivityResult's catch handles it.
     */
    public String getRealPathFromURI(Uri contentUri) {
        Cursor cursor = null;
        try {
            String[] proj = { MediaStore.Images.Media.DATA };
            cursor = getContentResolver().query(contentUri,  proj, null, null, null);
            int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            cursor.moveToFirst();
            return cursor.getString(column_index);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Inserts the driver record, with params[0] as the validity date computed in buscarPlacas. It
     * returns "si" when estado is "1" and "no" when it is "2". It returns "ii" on a non-200 reply
     * or any I/O or JSON error, and an empty string for any other estado, which onPostExecute
     * reports as not sent.
     */
    private class insertarConductor extends AsyncTask< String, Void, String>{

        @Override
        protected String doInBackground(String... params) {
            String cadena=servidor+"asho/conductores/conductores_insertar.php";
            String msj="";
            try {
                URL url= new URL(cadena);
                // Authenticator.setDefault replaces the process-wide default, so each task
                // installs the same credentials again before it connects.
                Authenticator.setDefault(new Authenticator() {
                    protected PasswordAuthentication getPasswordAuthentication() {
                        return new PasswordAuthentication(usuario, contraseña.toCharArray());
                    }
                });

                // Because setDoOutput is true, HttpURLConnection sends this request as a POST once
                // the body is written.
                HttpURLConnection conn=(HttpURLConnection) url.openConnection();
                conn.setDoInput(true);
                conn.setDoOutput(true);
                conn.setUseCaches(false);

                conn.setRequestProperty("Content-Type", "application/json");
                conn.setRequestProperty("Accept", "application/json");
                conn.connect();

                JSONObject JSONparam= new JSONObject();
                JSONparam.put("idusuario",idusuario);
                // The car description joins make, type and model with single spaces: autS "A",
                // tipS "B" and modS "2015" give "A B 2015".
                JSONparam.put("auto",autS+" "+tipS+" "+modS);
                JSONparam.put("color",colS);
                JSONparam.put("placas",placS);
                // A new driver starts with fixed values: tomados and exitosos are "1", while
                // reportes and estatus are "0".
                JSONparam.put("tomados","1");
                JSONparam.put("exitosos","1");
                JSONparam.put("reportes","0");
                JSONparam.put("estatus","0");
                JSONparam.put("vigencia",params[0]);

                if (encodeimage!=null){
                    JSONparam.put("foto",encodeimage);
                }
                else{
                    JSONparam.put("foto","no");
                }

                // The JSON body is written as UTF-8. getResponseCode below then waits for the
                // server's reply.
                OutputStream os= conn.getOutputStream();
                BufferedWriter writer= new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
                writer.write(JSONparam.toString());
                writer.flush();
                writer.close();

                // Only HTTP 200 bodies are parsed. The lines are joined without separators and
                // must form a JSON object with a string field "estado"; if that field is missing,
                // the code ends in the JSONException catch.
                int respuesta= conn.getResponseCode();
                StringBuilder result= new StringBuilder();
                if (respuesta==HttpURLConnection.HTTP_OK){

                    String linea;

                    BufferedReader reader=new BufferedReader(new InputStreamReader(conn.getInputStream()));
                    while ((linea=reader.readLine())!=null){result.append(linea);}

                    JSONObject respuestaJSON= new JSONObject(result.toString());
                    String resultJSON=respuestaJSON.getString("estado");

                    if (resultJSON.equals("1")){
                        msj="si";
                    }
                    else if (resultJSON.equals("2")){
                        msj="no";
                    }
                    reader.close();
                }
                else {
                    msj="ii";
                }
                conn.disconnect();
            } catch (MalformedURLException e) {
                e.printStackTrace();
                msj="ii";
            } catch (IOException e) {
                e.printStackTrace();
                msj="ii";
            } catch (JSONException e) {
                e.printStackTrace();
                msj="ii";
            }
            return msj;
        }

        /**
         * Reads idusuario here, on the UI thread, before doInBackground puts it in the body. The
         * dialog is made non-cancelable, so it stays up until onPostExecute.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            leerenmemoria();
            p.setMessage("Procesando solicitud");
            p.show();
            p.setCancelable(false);
        }

        /**
         * Only "si" leaves the screen: it opens MenuActivity and finishes this activity.
         */
        @Override
        protected void onPostExecute(String s) {
            p.cancel();
            if(s.contentEquals("si")){
                Toast.makeText(c,"Felicidades ya puedes empezar a conducir",Toast.LENGTH_LONG).show();
                Intent ii = new Intent(c,MenuActivity.class);
                startActivity(ii);
                finish();
            }
            else if (s.contentEquals("ii")){
                Toast.makeText(c,accesoInternet,Toast.LENGTH_SHORT).show();
            }
            else{
                Toast.makeText(c,"No se envió tu solicitud",Toast.LENGTH_LONG).show();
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
     * Checks whether placS is already registered. An estado of "1" from the server means the
     * plates exist and becomes "no"; any other estado becomes "si", meaning free. Non-200 replies
     * and errors become "ii".
     */
    private class buscarPlacas extends AsyncTask< String, Void, String>{
        @Override
        protected String doInBackground(String... params) {
            String obtener="";

            try {
                // The plates are URL-encoded as UTF-8, so "ABC 123" goes out as "ABC+123".
                String cadena=servidor+"asho/conductores/conductores_obtener_uno_placas.php?placas="+URLEncoder.encode(placS, "UTF-8");
                URL url= new URL(cadena);
                Authenticator.setDefault(new Authenticator() {
                    protected PasswordAuthentication getPasswordAuthentication() {
                        return new PasswordAuthentication(usuario, contraseña.toCharArray());
                    }
                });

                HttpURLConnection httpURLConnection=(HttpURLConnection) url.openConnection();
                // A plain GET with a custom User-Agent header; no body is sent.
                httpURLConnection.setRequestProperty("User-Agent", "Mozilla/5.0 (Linux; Android 1.5; es-ES) Ejemplo HTTP");

                int respuesta= httpURLConnection.getResponseCode();
                StringBuilder result= new StringBuilder();
                if (respuesta==HttpURLConnection.HTTP_OK){

                    InputStream in = new BufferedInputStream(httpURLConnection.getInputStream());
                    BufferedReader reader= new BufferedReader(new InputStreamReader(in));
                    String linea;

                    while ((linea=reader.readLine())!=null){result.append(linea);}

                    JSONObject respuestaJSON= new JSONObject(result.toString());
                    String resultJSON=respuestaJSON.getString("estado");

                    if (resultJSON.equals("1")){
                        obtener="no";
                    }
                    else{
                        obtener="si";

                    }
                    in.close();
                    reader.close();
                }
                else{
                    obtener="ii";
                }
                httpURLConnection.disconnect();
            } catch (MalformedURLException e) {
                e.printStackTrace();
                obtener="ii";
            } catch (IOException e) {
                e.printStackTrace();
                obtener="ii";
            } catch (JSONException e) {
                e.printStackTrace();
                obtener="ii";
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
            // For free plates, the validity date is the current date plus 90 days, formatted as
            // yyyy-MM-dd in the default locale and time zone. Adding to DAY_OF_YEAR rolls into the
            // next year when needed: day 300 of a 365-day year plus 90 lands on day 25 of the next
            // year. The insert task then runs with that date.
            if (s.contentEquals("si")){
                Calendar vigencia=Calendar.getInstance();
                vigencia.add(vigencia.DAY_OF_YEAR,90);

                SimpleDateFormat df= new SimpleDateFormat("yyyy-MM-dd");
                String a= df.format(vigencia.getTime());
                insertarConductor ic= new insertarConductor();
                ic.execute(a);

            }
            else if (s.contentEquals("no")){

                // "no" means the plates are taken, so the user is offered support instead of a
                // retry.
                placasDialog();
            }
            else if (s.contentEquals("ii")){
                Toast.makeText(c,accesoInternet,Toast.LENGTH_SHORT).show();
            }
            else{
                Toast.makeText(c,"Algo salió mal intenta nuevamente",Toast.LENGTH_SHORT).show();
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
     * Fetches the support contact for the fixed support id in the query string. When estado is
     * "1", the result is the "numero" string inside the "soporte" object; otherwise it is "no".
     * Non-200 replies and errors give "ii", including a missing "soporte" or "numero", which
     * throws JSONException.
     */
    private class buscarSoporte extends AsyncTask< String, Void, String>{
        @Override
        protected String doInBackground(String... params) {
            String cadena=servidor+ "asho/soporte/obtener_buzon_por_id.php?idsoporte="+1;
            String obtener="";
            try {
                URL url= new URL(cadena);
                Authenticator.setDefault(new Authenticator() {
                    protected PasswordAuthentication getPasswordAuthentication() {
                        return new PasswordAuthentication(usuario, contraseña.toCharArray());
                    }
                });

                HttpURLConnection httpURLConnection=(HttpURLConnection) url.openConnection();
                httpURLConnection.setRequestProperty("User-Agent", "Mozilla/5.0 (Linux; Android 1.5; es-ES) Ejemplo HTTP");

                int respuesta= httpURLConnection.getResponseCode();
                StringBuilder result= new StringBuilder();

                if (respuesta==HttpURLConnection.HTTP_OK){

                    InputStream in = new BufferedInputStream(httpURLConnection.getInputStream());
                    BufferedReader reader= new BufferedReader(new InputStreamReader(in));

                    String linea;
                    while ((linea=reader.readLine())!=null){
                        result.append(linea);
                    }
                    JSONObject respuestaJSON= new JSONObject(result.toString());

                    String resultJSON=respuestaJSON.getString("estado");
                    if (resultJSON.equals("1")){
                        JSONObject respuestaSoporte=respuestaJSON.getJSONObject("soporte");
                        obtener=respuestaSoporte.getString("numero");
                    }
                    else{
                        obtener="no";
                    }
                    in.close();
                    reader.close();
                }
                else {
                    obtener="ii";
                }
                httpURLConnection.disconnect();
            } catch (MalformedURLException e) {
                e.printStackTrace();
                obtener="ii";
            } catch (IOException e) {
                e.printStackTrace();
                obtener="ii";
            } catch (JSONException e) {
                e.printStackTrace();
                obtener="ii";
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

        /**
         * Any result other than "no" and "ii" is treated as the phone number and shown through
         * dialogSoporte.
         */
        @Override
        protected void onPostExecute(String s) {
            p.cancel();
            if (!s.contentEquals("no")){
                if (s.contentEquals("ii")){
                    Toast.makeText(c,accesoInternet,Toast.LENGTH_SHORT).show();
                }
                else{
                    dialogSoporte(s);
                }
            }
            else if (s.contentEquals("no")){
                Toast.makeText(c,"Algo salió mal intenta nuevamente",Toast.LENGTH_SHORT).show();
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
     * Posts a message to the support mailbox with the user's id and params[0] as the text, always
     * sending "respuesta" as "no". Its status values are mapped the same way as in
     * insertarConductor.
     */
    private class insertarMensaje extends AsyncTask< String, Void, String>{

        @Override
        protected String doInBackground(String... params) {
            String cadena=servidor+"asho/buzon/insertar_buzon.php";
            String msj="";
            try {
                URL url= new URL(cadena);
                Authenticator.setDefault(new Authenticator() {
                    protected PasswordAuthentication getPasswordAuthentication() {
                        return new PasswordAuthentication(usuario, contraseña.toCharArray());
                    }
                });

                HttpURLConnection conn=(HttpURLConnection) url.openConnection();
                conn.setDoInput(true);
                conn.setDoOutput(true);
                conn.setUseCaches(false);

                conn.setRequestProperty("Content-Type", "application/json");
                conn.setRequestProperty("Accept", "application/json");
                conn.connect();

                JSONObject JSONparam= new JSONObject();
                JSONparam.put("idusuario",idusuario);
                JSONparam.put("mensaje",params[0]);
                JSONparam.put("respuesta","no");


                OutputStream os= conn.getOutputStream();
                BufferedWriter writer= new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
                writer.write(JSONparam.toString());
                writer.flush();
                writer.close();

                int respuesta= conn.getResponseCode();
                StringBuilder result= new StringBuilder();
                if (respuesta==HttpURLConnection.HTTP_OK){

                    String linea;

                    BufferedReader reader=new BufferedReader(new InputStreamReader(conn.getInputStream()));
                    while ((linea=reader.readLine())!=null){result.append(linea);}

                    JSONObject respuestaJSON= new JSONObject(result.toString());
                    String resultJSON=respuestaJSON.getString("estado");

                    if (resultJSON.equals("1")){
                        msj="si";
                    }
                    else if (resultJSON.equals("2")){
                        msj="no";
                    }
                    reader.close();
                }
                else {
                    msj="ii";
                }
                conn.disconnect();
            } catch (MalformedURLException e) {
                e.printStackTrace();
                msj="ii";
            } catch (IOException e) {
                e.printStackTrace();
                msj="ii";
            } catch (JSONException e) {
                e.printStackTrace();
                msj="ii";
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

        /**
         * Only "si" ends the flow. "ii", "no" or an empty result reopen dialogRedactar with a
         * blank field so the user can try again.
         */
        @Override
        protected void onPostExecute(String s) {
            p.cancel();
            if(s.contentEquals("si")){
                Toast.makeText(c,"Tu solicitud ha sido enviada",Toast.LENGTH_LONG).show();
            }
            else if (s.contentEquals("ii")){
                Toast.makeText(c,accesoInternet,Toast.LENGTH_SHORT).show();
                dialogRedactar();
            }
            else{
                Toast.makeText(c,"No se envió tu solicitud",Toast.LENGTH_LONG).show();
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
     * Static bitmap helpers used for the profile preview. Neither one touches activity state.
     */
    public static class ImageHelper {
        /**
         * Returns a new ARGB_8888 bitmap the same size as the input. It first draws an opaque
         * rounded rectangle, then draws the source with SRC_IN, which keeps source pixels only
         * inside that rectangle and leaves the corners transparent. pixels is the corner radius on
         * both axes, and only the alpha of the fill color affects the result.
         */
        public static Bitmap getRoundedCornerBitmap(Bitmap bitmap, int pixels) {
            Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap
                    .getHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(output);

            final int color = 0xff424242;
            final Paint paint = new Paint();
            final Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
            final RectF rectF = new RectF(rect);

            paint.setAntiAlias(true);
            canvas.drawARGB(0, 0, 0, 0);
            paint.setColor(color);
            canvas.drawRoundRect(rectF, pixels, pixels, paint);

            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
            canvas.drawBitmap(bitmap, rect, rect, paint);

            return output;
        }
        /**
         * Center-crops to a square whose side is the shorter dimension. For a 400x300 source the
         * side is 300, cropW is 50, and cropH is clamped from -25 to 0. For 300x400 the side is
         * 300, with cropW 0 and cropH 50.
         */
        public static Bitmap cropBitmapToSquare(Bitmap source) {
            int w = source.getWidth();
            int h = source.getHeight();
            int newWidth = (h > w) ? w : h;
            // When h > w, h - (h - w) equals w, so both branches yield a square.
            int newHeight = (h > w) ? h - (h - w) : h;
            int cropW = (w - h) / 2;
            cropW = (cropW < 0) ? 0: cropW;
            int cropH = (h - w) / 2;
            cropH = (cropH < 0) ? 0: cropH;
            Bitmap cropImg = Bitmap.createBitmap(source, cropW, cropH, newWidth, newHeight);

            return cropImg;
        }
    }

    /**
     * Routes clicks by view id: the photo view asks about a profile photo, and the accept button
     * submits the form. Any other id does nothing.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.mifoto5:
                escogerFoto();
                break;
            case R.id.aceptar11:
                presionarBoton();
                break;
        }

    }

    /**
     * Back always opens MenuActivity and finishes this screen, rather than only popping it off the
     * stack.
     */
    @Override
    public void onBackPressed() {
        Intent ii = new Intent(c, MenuActivity.class);
        startActivity(ii);
        finish();
    }
}
