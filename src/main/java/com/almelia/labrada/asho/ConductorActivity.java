/*
 * Runs the driver side of a ride flow on one screen by chaining background HTTP tasks, where each
 * task's onPostExecute starts the next one. The chain goes: an optional ad, a local profile-photo
 * check, the trip count, the validity date, the report count, any trip already in progress, the
 * nearest zone, the nearest open trip, the passenger's phone, and finally claiming and registering
 * the trip before handing navigation to the Google Maps app. Steps pass data through instance
 * fields rather than parameters, so each task reads what an earlier one left, such as idusuario,
 * tomados, idzona, tarifa, viajeFinal and the fields ending in V. Small files in private app
 * storage carry the user id, zone fare, photo, saved trip coordinates and trip markers between
 * runs and services. The single button tomar gets a new label and a new click listener at nearly
 * every step, so its latest listener decides what the next tap does.
 */
package com.almelia.labrada.asho;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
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
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.design.widget.BottomNavigationView;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Base64;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.SphericalUtil;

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
import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activity whose state lives in package-private fields, written both by UI callbacks and by the
 * AsyncTask subclasses below. onResume puts the screen into its starting state and starts location
 * updates and two services; onStop removes the updates and stops those services.
 */
public class ConductorActivity extends AppCompatActivity {
    /**
     * Keeps the activity itself as the Context, so anonymous listeners and inner tasks can build
     * dialogs, toasts and intents without writing ConductorActivity.this.
     */
    Context c=this;
    LocationManager locationmanager;
    /**
     * Views for the passenger phone, the distance to the pickup point, the total route distance
     * and the fare or status text. Each failure branch below clears the first three and writes its
     * message into tarifaF.
     */
    TextView cel,distanciaI,distanciaF,tarifaF;
    /**
     * servidor is the base URL that every endpoint path is appended to, and usuario/contraseña
     * feed the HTTP authenticator; all three come from string resources in onCreate. monedaDia and
     * tarifaDia come from zona.txt and stay null if that file cannot be read, so the starting fare
     * line then shows the text "null".
     */
    String servidor,idusuario,usuario,contraseña,monedaDia,tarifaDia;
    /**
     * One progress dialog is shared by every task. onPreExecute shows it and onPostExecute cancels
     * it, and when a task starts the next one from onPostExecute, the cancel comes before the next
     * show.
     */
    ProgressDialog p;
    /**
     * Driver position in degrees, updated by the location listener. The pair 0.0,0.0 means no fix
     * yet, and the start button refuses to begin while both values are exactly zero.
     */
    double lat=0.0,lan=0.0;
    /**
     * The single action button. Its text and listener are replaced at nearly every step, so to
     * know what a tap does, read the latest setOnClickListener call on the current path.
     */
    Button tomar;
    /**
     * Data of the trip being offered: celV is the passenger phone from buscarCelular; idzona is
     * the nearest zone id set by escogerZona; the rest are the passenger id, pickup and
     * destination coordinates as strings, and the currency, all parsed from the comma-joined reply
     * of buscarViajesId.
     */
    String celV,idzona,idusuarioV,inilatV,inilanV,destilatV,destilanV,monedaV;
    /**
     * viajeFinal is the id of the nearest trip chosen by escogerViaje. buscarViajesId puts it in
     * its query string, and borrarViaje sends it in its JSON body.
     */
    String idusuarioVV,inilatVV,inilanVV,finlatVV,finlanVV,monVV,zonVV,viajeFinal;
    /**
     * Fare for the whole route, computed by procesarViaje as total kilometres times the zone rate.
     * insertarViajes sends it without the truncation used on screen.
     */
    double tarifaTotal;
    /**
     * Currency and per-kilometre rate of the nearest zone, kept as strings. escogerZona sets them,
     * and procesarViaje and insertarViajes read them.
     */
    String moneda,tarifa;
    /**
     * mifoto holds the profile photo decoded from foto.txt. bitmap holds the ad image, which
     * publicidad.doInBackground writes on the worker thread and its onPostExecute reads; AsyncTask
     * makes such field writes visible to onPostExecute.
     */
    Bitmap mifoto,bitmap;
    /**
     * Request code for the image chooser, matched in onActivityResult.
     */
    private static final int PICKER=1;
    /**
     * Toast text shown whenever a task returns the "ii" marker for a failed request.
     */
    String accesoInternet="Asho app no tiene acceso a internet";
    Uri imageUri;
    /**
     * Oldest vehicle model year the edit dialog accepts: 2006 is refused, while 2007 and later
     * pass.
     */
    int año=2007;
    /**
     * Vehicle fields captured from the edit dialog. actualizarInfo sends all of them, and
     * buscarPlacas also uses placS as its plate query.
     */
    String autS,tipS,modS,colS,placS;
    /**
     * tomados is the driver's taken-trip count as the server's string; obtenerTomados sets it, and
     * entrarConductor and insertarTomados parse it. encodeimage is the Base64 PNG of the picked
     * photo, written to foto.txt and uploaded.
     */
    String tomados,foto,encodeimage;



    /**
     * Bottom bar handler. The dashboard item shows the stored photo or offers to pick one, and the
     * notifications item fetches the vehicle data for editing. Returning true marks the tapped
     * item as handled; any other item returns false.
     */
    private BottomNavigationView.OnNavigationItemSelectedListener mOnNavigationItemSelectedListener
            = new BottomNavigationView.OnNavigationItemSelectedListener() {

        @Override
        public boolean onNavigationItemSelected(@NonNull MenuItem item) {
            switch (item.getItemId()) {
                case R.id.navigation_dashboard:

                    // Reads foto.txt. If the file is missing, it falls through to the optional
                    // change-photo prompt instead of the mandatory one.
                    leerenmemoriaFoto();
                    return true;
                case R.id.navigation_notifications:
                    // Works outside the main chain because its onPreExecute loads idusuario from
                    // idusuario.txt before the query string is built.
                    buscarConductorDatos bc=new buscarConductorDatos();
                    bc.execute();
                    return true;
            }
            // Item ids other than the two handled above are not consumed.
            return false;
        }

    };

    /**
     * Only binds views and reads server settings. Location, the zone fare text and the button's
     * first action are set up in onResume, which runs after this on every start.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_conductor);

        // Built once with the activity context and reused by every task, instead of creating a
        // dialog per request.
        p=new ProgressDialog(c);
        cel=findViewById(R.id.conductor_celular);
        distanciaI=findViewById(R.id.conductor_distancia);
        distanciaF=findViewById(R.id.conductor_distancia_total);
        tarifaF=findViewById(R.id.conductor_tarifa);
        tomar=findViewById(R.id.conductor_tomar);
        // Endpoint URLs are built as servidor + "asho/...", so this resource value is the prefix
        // of every request in this class.
        servidor=getResources().getString(R.string.servicio_internet);
        usuario=getResources().getString(R.string.usuario_internet);
        contraseña=getResources().getString(R.string.contraseña_internet);


        // Bottom navigation that opens the photo and vehicle-data side flows.
        BottomNavigationView navigation = findViewById(R.id.navigation1);
        navigation.setOnNavigationItemSelectedListener(mOnNavigationItemSelectedListener);


    }

    /**
     * Reads only the first line of zona.txt and splits it on commas: index 1 is the currency and
     * index 2 is the per-kilometre rate; index 0 is not used here. For example, "3,MXN,8.5" gives
     * monedaDia "MXN" and tarifaDia "8.5". An empty file makes readLine return null, so split
     * throws a NullPointerException; a line with fewer than three parts throws an index error.
     * Neither is caught here, so onResume wraps the call in its own catch.
     */
    private void leerenmemoriaZona(){
        try{
            String l;
            BufferedReader leerZona=new BufferedReader(new InputStreamReader(openFileInput("zona.txt")));

            l=leerZona.readLine();
            // Values must not contain commas, since every comma starts a new part.
            String[] partes=l.split(",");
            tarifaDia=partes[2];
            monedaDia=partes[1];
            leerZona.close();

        }catch (FileNotFoundException e){
            e.printStackTrace();
        }catch (IOException ex){
            ex.printStackTrace();
        }
    }

/**
 * Gate in front of the eligibility checks. If foto.txt opens and reads without error,
 * obtenerTomados starts the chain; the file's text is read but not inspected. If the file cannot
 * be opened, the mandatory photo dialog appears instead, and the chain does not start from here.
 */
private void leerenmemoriaFotoNecesario(){
    try{
        String linea;
        StringBuffer sb = new StringBuffer();


        // Opening the file is the real test, because a missing file throws FileNotFoundException.
        BufferedReader leerFoto=new BufferedReader(new InputStreamReader(openFileInput("foto.txt")));

        while ((linea = leerFoto.readLine()) != null) {
            sb.append(linea);
        }
        leerFoto.close();
        // Starts obtenerTomados, which leads to entrarConductor, then buscarReporte, then enCurso,
        // each launched from the previous task's onPostExecute.
        obtenerTomados ot=new obtenerTomados();
        ot.execute();

    }catch (FileNotFoundException e){

        // A missing photo file sends the driver to the dialog that demands a photo.
        escogerFotoNecesaria();
        e.printStackTrace();
    }catch (IOException ex){

        escogerFotoNecesaria();
        ex.printStackTrace();
    }
}

    /**
     * Mandatory version of the photo prompt. The dialog cannot be dismissed by back or outside
     * taps; Yes opens the chooser and No finishes the activity, so the driver cannot go past this
     * point without choosing a photo.
     */
    private void escogerFotoNecesaria(){
        AlertDialog.Builder alerta=new AlertDialog.Builder(c);
        // Not cancelable, so one of the two buttons must be tapped.
        alerta.setCancelable(false);
        alerta.setMessage("Para poder iniciar debes de actualizar tu foto de perfil, ¿deseas continuar?");
        alerta.setPositiveButton("Si", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                obtenerFoto();
                dialog.dismiss();
            }
        });
        alerta.setNegativeButton("No", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                finish();
                dialog.dismiss();
            }
        });
        alerta.show();

    }

    /**
     * Reads every line of foto.txt and joins them with no separator before decoding. A missing or
     * unreadable file opens the optional change-photo prompt instead.
     */
    private void leerenmemoriaFoto(){
        try{
            String linea;
            StringBuffer sb = new StringBuffer();


            BufferedReader leerFoto=new BufferedReader(new InputStreamReader(openFileInput("foto.txt")));

            // readLine drops the line breaks that Base64.DEFAULT inserted, so the encoded text is
            // rebuilt as one run of characters.
            while ((linea = leerFoto.readLine()) != null) {
                sb.append(linea);
            }
            leerFoto.close();
            // Decodes and displays the joined text.
            ponerFoto(sb.toString());

        }catch (FileNotFoundException e){

            // The same prompt is shown whether the file is missing or reading it fails.
            escogerFoto();
            e.printStackTrace();
        }catch (IOException ex){

            escogerFoto();
            ex.printStackTrace();
        }
    }

    /**
     * Decodes the stored Base64 text to bytes, then to a bitmap, and shows it in a title-less
     * dialog. Tapping the image opens the change-photo prompt and closes this dialog.
     * Base64.decode throws IllegalArgumentException for text that is not valid Base64, and
     * decodeByteArray returns null for bytes that are not an image, which leaves the ImageView
     * empty.
     */
    private void ponerFoto(String sb) {
        final Dialog dialogo=new Dialog(c);
        byte[] decodedString = Base64.decode(sb, Base64.DEFAULT);
        // The decoded photo is also kept in mifoto.
        mifoto = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);


        dialogo.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Layout holding the single ImageView that displays the photo.
        dialogo.setContentView(R.layout.imagendialogo);
        ImageView imagenDialogo=dialogo.findViewById(R.id.imagen_dialogo);
        imagenDialogo.setImageBitmap(mifoto);
        // A tap on the image itself is the only way to reach the change prompt from this dialog.
        imagenDialogo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                escogerFoto();
                dialogo.dismiss();
            }
        });

        dialogo.show();
    }

    /**
     * Optional photo prompt and cancelable. Yes opens the chooser; No only closes the prompt.
     */
    private void escogerFoto(){
        AlertDialog.Builder alerta=new AlertDialog.Builder(c);
        alerta.setMessage("¿Deseas cambiar tu foto de perfil?");
        alerta.setPositiveButton("Si", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                obtenerFoto();
                dialog.dismiss();
            }
        });
        alerta.setNegativeButton("No", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        alerta.show();

    }
    /**
     * Before launching the chooser, relabels the main button to "Actualizar foto" and points it
     * back at this method, so a driver who backs out of the chooser can reopen it. The result
     * comes back through onActivityResult under PICKER.
     */
    private void obtenerFoto(){
        // From here on the button no longer starts the main chain until onResume resets it.
        tomar.setText("Actualizar foto");
        tomar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                obtenerFoto();
            }
        });
        try {
            // ACTION_PICK with an image MIME type, wrapped in a system chooser titled "Selecciona
            // una imagen".
            Intent intent = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.INTERNAL_CONTENT_URI);
            intent.setType("image/*");
            startActivityForResult(Intent.createChooser(intent, "Selecciona una imagen"), PICKER);
        }catch (Exception ex){
            Toast.makeText(c, "Algo salió mal intenta de nuevo", Toast.LENGTH_SHORT).show();
        }
    }
    /**
     * Retry path after a failed pick. It rebinds the button and opens the chooser like
     * obtenerFoto, but against external media. If the chooser cannot start, it shows a toast and
     * falls back to obtenerFoto.
     */
    private void obtenerFotoError(){
        tomar.setText("Actualizar foto");
        tomar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                obtenerFoto();
            }
        });
        try {
            Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            intent.setType("image/*");
            startActivityForResult(Intent.createChooser(intent, "Selecciona una imagen"), PICKER);
        }catch (Exception ex){
            Toast.makeText(c, "Algo salió mal intenta de nuevo", Toast.LENGTH_SHORT).show();
            // Falls back to the internal-media picker.
            obtenerFoto();

        }
    }
    /**
     * Handles only the PICKER request with RESULT_OK; a cancelled pick does nothing and leaves the
     * button on "Actualizar foto". The steps are: content URI to file path through the MediaStore
     * DATA column, decode the file, re-encode as PNG, Base64-encode, overwrite foto.txt, then
     * upload with insertarFoto. Any exception in these steps ends in a toast and obtenerFotoError.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case PICKER:
                if (resultCode == RESULT_OK) {
                    try {
                        foto="foto";
                        // The picked item's content URI.
                        Uri selectedImageUri = data.getData();
                        // Turns the content URI into a file path, because decodeFile below needs a
                        // path.
                        String dataFU=getRealPathFromURI(selectedImageUri);
                        // decodeFile returns null for a path it cannot decode, and the compress
                        // call below then throws into the outer catch.
                        Bitmap photobmp = BitmapFactory.decodeFile(dataFU);
                        ByteArrayOutputStream baos=new ByteArrayOutputStream();
                        // PNG is lossless, so the quality value 100 has no effect, and the encoded
                        // photo keeps full resolution.
                        photobmp.compress(Bitmap.CompressFormat.PNG,100, baos);
                        byte[] b=baos.toByteArray();
                        // Base64.DEFAULT wraps its output with newline characters, which is why
                        // leerenmemoriaFoto reads and joins all the lines.
                        encodeimage= Base64.encodeToString(b,Base64.DEFAULT);

                        try{
                            // The local copy is written before the upload, so on the next run the
                            // photo gate in leerenmemoriaFotoNecesario passes even if the upload
                            // below fails; a write error is only logged.
                            OutputStreamWriter escritor=new OutputStreamWriter(openFileOutput("foto.txt", Context.MODE_PRIVATE));
                            escritor.write(encodeimage);
                            escritor.flush();
                            escritor.close();
                        }catch (FileNotFoundException e){
                            e.printStackTrace();
                        }catch (IOException ex){
                            ex.printStackTrace();
                        }

                        // Passes the Base64 text as params[0], which insertarFoto places in its
                        // JSON body.
                        insertarFoto insertarFotoTarea=new insertarFoto();
                        insertarFotoTarea.execute(encodeimage);

                    }catch (Exception ex){
                        Toast.makeText(c, "Algo salió mal intenta nuevamente", Toast.LENGTH_SHORT).show();
                        obtenerFotoError();
                    }

                }
                break;
            default:
                break;
        }

    }
    /**
     * Looks up the DATA column for the URI and returns its value from the first row. The cursor is
     * closed in finally whether or not the lookup succeeds. A null cursor or a missing column
     * throws, and onActivityResult's catch handles it.
     */
    public String getRealPathFromURI(Uri contentUri) {
        Cursor cursor = null;
        try {
            String[] proj = { MediaStore.Images.Media.DATA };
            // Projection with only the DATA column, so the cursor carries just the file path.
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
     * Edit form prefilled with brand, type, model, color and plates from buscarConductorDatos; its
     * button asks whether the plates are changing. On Yes, the new plates must not be registered
     * yet, so buscarPlacas runs before actualizarInfo. On No, the typed plates must match the
     * original placc, and actualizarInfo runs directly with those plates. Both answers require all
     * five fields to be non-empty and a model year of at least año.
     */
    private void registrarDialog(final String autt, final String tipp, final String modd, final String coll, final String placc){
        final Dialog dialogo=new Dialog(c);
        dialogo.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialogo.setContentView(R.layout.registrar_conductor);
        final EditText aut=dialogo.findViewById(R.id.registrar_auto);
        aut.setText(autt);
        final EditText tip=dialogo.findViewById(R.id.registrar_tipo);
        tip.setText(tipp);
        final EditText mod=dialogo.findViewById(R.id.registrar_modelo);
        mod.setText(modd);
        final EditText col=dialogo.findViewById(R.id.registrar_color);
        col.setText(coll);
        final EditText plac=dialogo.findViewById(R.id.registrar_placas);
        plac.setText(placc);
        // The form's one button is relabelled for editing an existing record.
        Button boton=dialogo.findViewById(R.id.registrar_boton);
        boton.setText("Actualizar");
        boton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The confirmation dialog opens on top of the still-open form, so an answer that
                // fails validation leaves the form open for correction.
                AlertDialog.Builder al=new AlertDialog.Builder(c);
                al.setTitle("¡Atención!");
                al.setMessage("¿Estás cambiando el número de placas?");
                al.setPositiveButton("Si", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // contentEquals("") treats only a completely empty field as missing; a
                        // field holding spaces counts as filled.
                        if(aut.getText().toString().contentEquals("")||tip.getText().toString().contentEquals("")||
                                mod.getText().toString().contentEquals("")||col.getText().toString().contentEquals("")||
                                plac.getText().toString().contentEquals("")){
                            Toast.makeText(c, "Complete todos los campos", Toast.LENGTH_SHORT).show();
                        }else {
                            autS=aut.getText().toString();
                            tipS=tip.getText().toString();
                            modS=mod.getText().toString();
                            colS=col.getText().toString();
                            placS=plac.getText().toString();
                            // The model is parsed as an integer year: "2015" passes against 2007,
                            // while "2005" is refused with a toast.
                            if (Integer.parseInt(modS)>=año){
                                buscarPlacas bp=new buscarPlacas();
                                bp.execute();
                                // The form closes only when a request actually starts.
                                dialogo.dismiss();
                            }else{
                                Toast.makeText(c, "El modelo del auto no puede ser inferior a " + String.valueOf(año), Toast.LENGTH_LONG).show();
                            }
                        }
                        // The confirmation dialog closes whatever the outcome; the form behind it
                        // stays open if validation failed.
                        dialog.dismiss();
                    }
                });

                al.setNegativeButton("No", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Same emptiness check as the Yes branch, because both answers submit the
                        // same form.
                        if(aut.getText().toString().contentEquals("")||tip.getText().toString().contentEquals("")||
                                mod.getText().toString().contentEquals("")||col.getText().toString().contentEquals("")||
                                plac.getText().toString().contentEquals("")){
                            Toast.makeText(c, "Complete todos los campos", Toast.LENGTH_SHORT).show();
                        }else {
                            autS=aut.getText().toString();
                            tipS=tip.getText().toString();
                            modS=mod.getText().toString();
                            colS=col.getText().toString();
                            // On this branch the plates sent come from the original value, not
                            // from the field.
                            placS=placc;
                            if (Integer.parseInt(modS)>=año){
                                // Any edit to the plates field is refused here, since the driver
                                // answered that the plates are not changing.
                                if (placc.contentEquals(plac.getText().toString())){
                                    actualizarInfo bp=new actualizarInfo();
                                    bp.execute();
                                    dialogo.dismiss();
                                }else{
                                    Toast.makeText(c, "El número de placas no debe cambiar", Toast.LENGTH_LONG).show();
                                }
                            }else{
                                Toast.makeText(c, "El modelo del auto no puede ser inferior a " + String.valueOf(año), Toast.LENGTH_LONG).show();
                            }
                        }
                        dialog.dismiss();
                    }
                });
                al.show();
            }
        });
        dialogo.show();
    }

    /**
     * Shown when buscarPlacas finds the new plates already registered. Its only button fetches the
     * support number.
     */
    private void placasDialog(){
        AlertDialog.Builder al=new AlertDialog.Builder(c);
        al.setTitle("Hay un problema");
        al.setMessage("Las placas que estás intentando registrar ya están registradas");
        // Fetches the support number in the background and closes this dialog at once.
        al.setPositiveButton("Ponerme en contacto con el soporte técnico", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                buscarSoportePlacas bs=new buscarSoportePlacas();
                bs.execute();
                dialog.dismiss();
            }
        });
        al.show();
    }
    /**
     * Shows the support number as the button label. The dialog stays cancelable, and the button
     * only closes it.
     */
    private void dialogSoportePlacas(final String as){
        AlertDialog.Builder al=new AlertDialog.Builder(c);
        al.setMessage("Ponte en contacto con el soporte técnico al siguiente número");
        al.setPositiveButton(as, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        al.show();
    }

    /**
     * Loads the first line of idusuario.txt into idusuario. Most tasks call this in onPreExecute
     * on the UI thread, so the id is fresh before doInBackground builds its URL or body. If the
     * file is missing, the previous value is kept, which is null at first.
     */
    private void leerenmemoria(){
        try{
            BufferedReader leerIdusuario=new BufferedReader(new InputStreamReader(openFileInput("idusuario.txt")));

            // Only the first line is used; anything after it is ignored.
            idusuario=leerIdusuario.readLine();

            leerIdusuario.close();

        }catch (FileNotFoundException e){
            e.printStackTrace();
        }catch (IOException ex){
            ex.printStackTrace();
        }
    }

    /**
     * Shown when the validity date has passed but the trip count is still under 101. The parameter
     * shadows the button field and is only the count shown in the message. Acknowledging runs
     * buscarReporte, so the driver continues into the normal chain.
     */
    private void dialogViajesExtra(String tomar){
        AlertDialog.Builder al=new AlertDialog.Builder(c);
        al.setTitle("¡Atención!");
        al.setMessage("Asho app otorga 90 días de uso gratuito a todos los conductores o bien 100 viajes; " +
                "Tu vigencia ya venció, pero has realizado menos de 100 viajes, actualmente cuentas con " + tomar + " viajes en total, al llegar al límite " +
                "tendrás que ponerte en contacto con el soporte para ampliar tu servicio");
        al.setPositiveButton("Entendido", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Resumes the chain at the report check, the same step a valid date leads to.
                buscarReporte br=new buscarReporte();
                br.execute();
                dialog.dismiss();
            }
        });
        al.show();



    }

    /**
     * Blocking dialog for too many reports. It is not cancelable, and its one button, labelled
     * with the support number, goes back to MenuActivity and finishes this screen.
     */
    private void dialogReporte(final String as){
        AlertDialog.Builder al=new AlertDialog.Builder(c);
        al.setTitle("Tu perfil se encuentra bloqueado");
        // The back key cannot dismiss it, so the driver leaves only through the button.
        al.setCancelable(false);
        al.setMessage("Últimamente has tenido mas de 5 reportes de usuarios, ya sea por no haber cumplido con los requisitos o bien por falta de veracidad en tu información, " +
                "ponte en contacto al siguiente número para darle seguimiento a tu caso");
        al.setPositiveButton(as, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Opens the menu before finishing, so the driver lands there instead of on a
                // closed task.
                Intent i=new Intent(c,MenuActivity.class);
                startActivity(i);
                dialog.dismiss();
                finish();
            }
        });
        al.show();
    }

    /**
     * Resumes a trip the server still has in progress for this driver. It first empties
     * borrarViaje.txt, then reads the pickup and destination pairs saved by insertarViajes. If
     * either file cannot be read, iniCoor becomes "error" and dialogError offers to delete the
     * trip. Otherwise the driver picks a status, and Google Maps opens with a route that skips the
     * pickup when the passenger is already aboard.
     */
    private void continuarRecorrido(){
        try {
            // Empties the trip marker, overwriting any "borrado" written by borrarViaje.
            OutputStreamWriter dU=new OutputStreamWriter(openFileOutput("borrarViaje.txt", Context.MODE_PRIVATE));

            dU.write("");

            dU.close();

        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        String iniCoor,finiCoor=null;
        try {

            // Both readers are opened before either is read, so a missing destination file also
            // lands in the "error" branch even when the pickup file exists.
            BufferedReader leerInicio=new BufferedReader(new InputStreamReader(openFileInput("destinoInicioConductor.txt")));
            BufferedReader leerFinal=new BufferedReader(new InputStreamReader(openFileInput("destinoFinalConductor.txt")));

            // Each file holds one "lat,lan" line, as written by insertarViajes.
            iniCoor=leerInicio.readLine();
            finiCoor=leerFinal.readLine();



            leerInicio.close();
            leerFinal.close();


        }catch (FileNotFoundException e){

            // The sentinel "error" routes to dialogError below.
            iniCoor="error";
            e.printStackTrace();
        }catch (IOException ex){
            iniCoor="error";
            ex.printStackTrace();
        }
        if (iniCoor.contentEquals("error")){
            dialogError();
        }else{
            AlertDialog.Builder al = new AlertDialog.Builder(c);
        al.setTitle("Indica tu estatus actual");
        // Item 0 means the passenger is already picked up, and item 1 means the driver is heading
        // to the pickup. The listener checks the index, not the text.
        CharSequence[] ch = {"Ya he recogido a mi cliente", "Voy a recoger a mi cliente"};
        // Final copies so the anonymous listener can capture them.
        final String finalFiniCoor = finiCoor;
        final String finalIniCoor = iniCoor;
        al.setItems(ch, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which == 0) {
                    // Builds a directions URL of the form origin/destination/@centre,zoom. With
                    // lat 19.4 and lan -99.1, origin and centre are "19.4,-99.1", and 14z sets the
                    // zoom level.
                    String miubicacion = String.valueOf(lat) + "," + String.valueOf(lan);
                    String pedidoMaps = "https://www.google.com/maps/dir/" + miubicacion + "/" + finalFiniCoor +
                            "/@" + miubicacion + ",14z&key=YOUR_API_KEY";
                    Uri marcador = Uri.parse(pedidoMaps);
                    Intent i = new Intent(Intent.ACTION_VIEW, marcador);
                    // Restricting the intent to the Maps package makes resolveActivity return null
                    // when that app is not installed, which leads to the fallback below.
                    i.setPackage("com.google.android.apps.maps");
                    if (i.resolveActivity(getPackageManager()) != null) {
                        // The end-of-trip service starts only when Maps can be opened.
                        startService(new Intent(c, ServicioViajeFinalConductor.class));
                        startActivity(i);
                    } else {
                        Toast.makeText(getApplicationContext(), "Algo salió mal intenta de nuevo", Toast.LENGTH_SHORT).show();
                        Intent intentMenu = new Intent(c, MenuActivity.class);
                        startActivity(intentMenu);
                        finish();
                    }
                } else if (which == 1) {
                    // Three-stop route: current position, then the saved pickup pair, then the
                    // destination pair.
                    String miubicacion = String.valueOf(lat) + "," + String.valueOf(lan);
                    String pedidoMaps = "https://www.google.com/maps/dir/" + miubicacion + "/" + finalIniCoor + "/" + finalFiniCoor +
                            "/@" + miubicacion + ",14z&key=YOUR_API_KEY";
                    Uri marcador = Uri.parse(pedidoMaps);
                    Intent i = new Intent(Intent.ACTION_VIEW, marcador);
                    i.setPackage("com.google.android.apps.maps");
                    if (i.resolveActivity(getPackageManager()) != null) {
                        startService(new Intent(c, ServicioViajeFinalConductor.class));
                        startActivity(i);
                    } else {
                        Toast.makeText(getApplicationContext(), "Algo salió mal intenta de nuevo", Toast.LENGTH_SHORT).show();
                        Intent intentMenu = new Intent(c, MenuActivity.class);
                        startActivity(intentMenu);
                        finish();
                    }
                }
            }
        });
        al.show();
    }
    }

    /**
     * Not cancelable: the only way out is Accept, which deletes this driver's in-progress trip on
     * the server through borrarViajeCurso.
     */
    private void dialogError(){
        AlertDialog.Builder al=new AlertDialog.Builder(c);
        al.setCancelable(false);
        al.setTitle("Algo salió muy mal");
        al.setMessage("Ya no se encontraron los registros de tu viaje actual, tendrás que empezar uno nuevo");
        al.setPositiveButton("Aceptar", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The dialog is not dismissed here; borrarViajeCurso's progress dialog and results
                // take over the screen.
                borrarViajeCurso bc=new borrarViajeCurso();
                bc.execute();
            }
        });
        al.show();
    }

    // Elige la zona más cercana si está a menos de 20 km
    private void escogerZona(ArrayList<Double> latt, ArrayList<Double> lann, ArrayList idz, ArrayList tar, ArrayList mon){
        // Takes five parallel lists built by checarZona, one entry per zone. It measures the
        // distance in metres from the driver to each zone centre and sorts a copy to find the
        // smallest. If that distance is under 20000 m, a second pass recomputes the distances to
        // find which index produced it. The zone's id, currency and rate then go into the fields
        // and buscarViajes starts; otherwise a dialog reports that the area is not served.
        String zonaFinal="";
        String tarifaFinal="";
        String monFinal="";
        LatLng inicio=new LatLng(lat,lan);
        // Sorting happens in place and loses the index order, which is why the second array and
        // the second pass exist.
        double[] distancia=new double[latt.size()];
        double[] distanciacomienzo=new double[latt.size()];
        for (int i=0;i<latt.size();i++){
            LatLng zona=new LatLng(latt.get(i),lann.get(i));
            // SphericalUtil returns the great-circle distance in metres, for example about 12500
            // for a zone centre 12.5 km away.
            distancia[i]= SphericalUtil.computeDistanceBetween(inicio,zona);
        }
        // After sorting, index 0 is the smallest distance.
        Arrays.sort(distancia);
        // The threshold is in metres: 19999 m selects a zone, while 20000 m and beyond show the
        // unavailable dialog.
        if (distancia[0]<20000){
            for (int i=0;i<latt.size();i++){
                LatLng zona=new LatLng(latt.get(i),lann.get(i));
                distanciacomienzo[i]= SphericalUtil.computeDistanceBetween(inicio,zona);
                // The recomputation uses the same inputs, so the closest zone reproduces the
                // minimum exactly and its string form matches. If two zones are equally close, the
                // later index wins because the loop keeps overwriting.
                if (String.valueOf(distanciacomienzo[i]).contentEquals(String.valueOf(distancia[0]))){
                    zonaFinal=idz.get(i).toString();
                    tarifaFinal=tar.get(i).toString();
                    monFinal=mon.get(i).toString();
                }
            }
            // buscarViajes and procesarViaje later read these fields, not the local lists.
            idzona=zonaFinal;
            moneda=monFinal;
            tarifa=tarifaFinal;
            // Lists the open trips in the chosen zone.
            buscarViajes vb=new buscarViajes();
            vb.execute();
        }else{
            // The dialog has no buttons and is cancelable, so the driver stays on this screen with
            // the button as it was.
            AlertDialog.Builder ab=new AlertDialog.Builder(c);
            ab.setTitle("Lo lamentamos");
            ab.setMessage("Asho app no está disponible aún para tu ciudad u origen");
            ab.show();
        }
    }

    // Elige el viaje más cercano si está a menos de 20 km
    private void escogerViaje(ArrayList<Double> latt, ArrayList<Double> lann, ArrayList idviaje){
        // Same nearest-point selection as escogerZona, applied to the pickup points of the zone's
        // open trips from buscarViajes. Under 20000 m, the matching trip id goes into viajeFinal
        // and buscarViajesId fetches its details; otherwise a non-cancelable dialog sends the
        // driver back to MenuActivity. Ties again go to the later index.
        LatLng inicio=new LatLng(lat,lan);
        double[] distancia=new double[latt.size()];
        double[] distanciacomienzo=new double[latt.size()];
        for (int i=0;i<latt.size();i++){
            LatLng zona=new LatLng(latt.get(i),lann.get(i));
            distancia[i]= SphericalUtil.computeDistanceBetween(inicio,zona);
        }
        Arrays.sort(distancia);
        // Same 20000 m limit as for zones, now measured to the passenger's pickup point.
        if (distancia[0]<20000){
            for (int i=0;i<latt.size();i++){
                LatLng zona=new LatLng(latt.get(i),lann.get(i));
                distanciacomienzo[i]= SphericalUtil.computeDistanceBetween(inicio,zona);
                // String comparison of the recomputed distance against the minimum identifies the
                // closest trip.
                if (String.valueOf(distanciacomienzo[i]).contentEquals(String.valueOf(distancia[0]))){
                    viajeFinal=idviaje.get(i).toString();
                }
            }
            // Fetches the chosen trip's details, which lead on to the phone lookup and the offer
            // screen.
            buscarViajesId vb=new buscarViajesId();
            vb.execute();
        }else{
            AlertDialog.Builder ab=new AlertDialog.Builder(c);
            ab.setTitle("Lo lamentamos");
            // Not cancelable, so Accept is the only way back to the menu.
            ab.setCancelable(false);
            ab.setMessage("Asho app no está disponible aún para tu ciudad u origen");
            ab.setPositiveButton("Aceptar", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Intent i=new Intent(c,MenuActivity.class);
                    startActivity(i);
                    finish();
                }
            });
            ab.show();
        }
    }

    /**
     * Fills the screen with the offered trip and arms the button to claim it. Distances run from
     * the driver to the pickup and from the pickup to the destination, and kilometres are shown
     * truncated, not rounded. The fare is total kilometres times the zone rate: 2345.6 m plus
     * 7654.4 m is 10 km, which at rate "8" gives 80.0, shown as "80.00". Called from borrarViaje
     * once the trip has been deleted on the server.
     */
    private void procesarViaje(){
        // Passenger phone from buscarCelular.
        cel.setText(celV);
        LatLng inicio=new LatLng(lat,lan);
        LatLng finI=new LatLng(Double.parseDouble(inilatV),Double.parseDouble(inilanV));
        LatLng finD=new LatLng(Double.parseDouble(destilatV),Double.parseDouble(destilanV));
        // Metres from the driver's current fix to the pickup point.
        double distanciaII= SphericalUtil.computeDistanceBetween(inicio,finI);
        // Metres from the pickup to the destination; the driver's own leg is not part of this
        // figure.
        double distanciaDD= SphericalUtil.computeDistanceBetween(finI,finD);
        // Appending "000" guarantees at least four characters before substring(0,4): 2345.6 m
        // becomes "2.3456" and shows as "2.34", while 2000 m gives "2.0000" and shows as "2.00".
        distanciaI.setText("Su destino esta a "+(String.valueOf(distanciaII/1000)+"000").substring(0,4)+" Km");
        // The total includes the driver's approach to the pickup as well as the passenger's ride.
        distanciaF.setText("El recorrido total será de "+(String.valueOf((distanciaII+distanciaDD)/1000)+"000").substring(0,4)+" Km");
        // tarifa is the zone rate string from escogerZona; parseDouble throws if it is not
        // numeric.
        tarifaTotal=((distanciaII + distanciaDD) / 1000)*Double.parseDouble(tarifa);
        // Keeps five characters: "80.0000" shows as "80.00", and "8.5000" as "8.500".
        tarifaF.setText("Tarifa final a cobrar \n "+(String.valueOf(tarifaTotal)+"000").substring(0,5)+" "+moneda);
        tomar.setText("Tomar viaje");
        // Claiming the trip requires GPS or network location to be enabled; insertarTomados then
        // raises the trip count first.
        tomar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                locationmanager = (LocationManager) getSystemService(LOCATION_SERVICE);
                // Checks both providers, so network location alone is enough here, unlike the
                // GPS-only check in onResume.
                if (!locationmanager.isProviderEnabled(LocationManager.GPS_PROVIDER)&&
                        !locationmanager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)){
                    Toast.makeText(c,"Activa tu ubicación para continuar con el viaje",Toast.LENGTH_LONG).show();
                }else{
                    insertarTomados iv=new insertarTomados();
                    iv.execute();
                }

            }
        });
    }

    /**
     * Shown after buscarCancelados finds that the passenger cancelled. It is not cancelable, and
     * its button restarts the flow from the ad step.
     */
    private void dialogEstaCancelado(){
        AlertDialog.Builder alerta=new AlertDialog.Builder(c);
        alerta.setTitle("Lo sentimos");
        alerta.setCancelable(false);
        alerta.setMessage("Este viaje ha sido cancelado por el usuario antes de ser tomado por algún conductor, aún asi te contará como un viaje exitoso para tu calificación");
        alerta.setPositiveButton("Buscar otro viaje", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // Restarts the main chain from the top, including the photo gate and eligibility
                // checks.
                publicidad pb=new publicidad();
                pb.execute();
            }
        });
        alerta.show();
    }
        /**
         * Warns that navigation happens in Google Maps. Accepting empties borrarViaje.txt and
         * opens the three-stop route.
         */
        private void dialogMapa(){
        AlertDialog.Builder alerta=new AlertDialog.Builder(c);
        alerta.setCancelable(false);
        alerta.setTitle("Asho driver");
        alerta.setMessage("Su recorrido será guiado mediante Google Maps por lo que esta aplicación debe estar instalada en su celular");
        alerta.setPositiveButton("Aceptar, Iniciar viaje", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                try {
                    // Clears the marker written by borrarViaje now that the trip is registered as
                    // in progress.
                    OutputStreamWriter dU=new OutputStreamWriter(openFileOutput("borrarViaje.txt", Context.MODE_PRIVATE));

                    dU.write("");

                    dU.close();

                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
                // Opens Maps, or shows the fallback screen if the app is not installed.
                iniciarRecorrido();
                dialog.dismiss();
            }
        });
        alerta.show();
    }

    /**
     * Opens the full route from the driver's current position via the pickup to the destination.
     * Without the Maps app, it keeps the passenger phone on screen, blanks the distances, and
     * turns the button into "Recargar", which restarts from the ad step.
     */
    private void iniciarRecorrido(){
        String miubicacion=String.valueOf(lat)+","+String.valueOf(lan);
        String encuentro=inilatV+","+inilanV;
        String destino=destilatV+","+destilanV;
        // Same URL pattern as in continuarRecorrido, centred on the driver at zoom 14.
        String pedidoMaps="https://www.google.com/maps/dir/"+miubicacion+"/"+encuentro+"/"+destino+"/@"+miubicacion+",14z&key=YOUR_API_KEY";
        Uri marcador= Uri.parse(pedidoMaps);
        Intent i=new Intent(Intent.ACTION_VIEW,marcador);
        i.setPackage("com.google.android.apps.maps");
        // resolveActivity is null when no installed Maps app can handle the intent.
        if (i.resolveActivity(getPackageManager())!=null){
            startActivity(i);
        }else{
            // The phone stays visible so the driver can still reach the passenger.
            cel.setText(celV);
            distanciaI.setText("");
            distanciaF.setText("");
            tarifaF.setText("Intenta comunicarte con el usuario si persisten los problemas");
            tomar.setText("Recargar");
            tomar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    publicidad pb=new publicidad();
                    pb.execute();
                }
            });
            Toast.makeText(getApplicationContext(),"Algo salió mal intenta de nuevo",Toast.LENGTH_SHORT).show();

        }
    }

    /**
     * Blocking dialog when validity has expired and the trip count has reached the limit. Its
     * button, labelled with the support number, returns to MenuActivity.
     */
    private void dialogSoporte(final String as){
        AlertDialog.Builder al=new AlertDialog.Builder(c);
        al.setTitle("Tu perfil no se encuentra vigente");
        al.setCancelable(false);
        al.setMessage("Ponte en contacto con el soporte técnico al siguiente número");
        al.setPositiveButton(as, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent i=new Intent(c,MenuActivity.class);
                startActivity(i);
                finish();
                dialog.dismiss();
            }
        });
        al.show();
    }

    /**
     * super finishes the activity, and MenuActivity is then opened explicitly, so back leads to
     * the menu.
     */
    public void onBackPressed() {
        super.onBackPressed();
        Intent i =new Intent(c, MenuActivity.class);
        startActivity(i);
        finish();
    }

    /**
     * Only position changes matter; the status and provider callbacks are empty.
     */
    LocationListener locationlistener= new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            obtenerubicacion(location);
        }

        @Override
        public void onStatusChanged(String s, int i, Bundle bundle) {

        }

        @Override
        public void onProviderEnabled(String s) {

        }

        @Override
        public void onProviderDisabled(String s) {

        }
    };

    /**
     * A null location, such as an empty last-known fix, leaves the previous coordinates in place
     * (0.0,0.0 at first).
     */
    private void obtenerubicacion(Location location){
        if(location != null) {
            lat = location.getLatitude();
            lan = location.getLongitude();
        }
    }

    /**
     * Starts GPS updates when the GPS provider is on and, from Android 6 onward, fine or coarse
     * location permission is already granted. No permission request is made here, so without a
     * grant nothing changes. It seeds lat/lan from the last known GPS fix, then asks for updates
     * with zero minimum time and distance. Called from onResume and again from the onPreExecute of
     * entrarConductor and obtenerTomados.
     */
    private void miubicación1(){

        locationmanager=(LocationManager)getSystemService(LOCATION_SERVICE);
        // With GPS off only a toast is shown here; onResume is what finishes the activity in that
        // case.
        if (!locationmanager.isProviderEnabled(LocationManager.GPS_PROVIDER)){
            Toast.makeText(c,"Para usar la aplicación debe estar activado el GPS y/o permitir el acceso a tu ubicación revisa tu configuración",Toast.LENGTH_LONG).show();
        }else {
            // Runtime permission checks apply only from Android 6 onward.
            if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.M){
                if (ActivityCompat.checkSelfPermission(c, Manifest.permission.ACCESS_FINE_LOCATION)== PackageManager.PERMISSION_GRANTED||
                        ActivityCompat.checkSelfPermission(c,Manifest.permission.ACCESS_COARSE_LOCATION)==PackageManager.PERMISSION_GRANTED){

                    // getLastKnownLocation may return null; obtenerubicacion ignores that.
                    Location location= locationmanager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                    obtenerubicacion(location);
                    // Zero time and zero distance ask for every fix the provider produces.
                    locationmanager.requestLocationUpdates(LocationManager.GPS_PROVIDER,0,0,locationlistener);
                }
            }else{
                // Before Android 6 permissions are granted at install, so no runtime check is
                // made.
                Location location= locationmanager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                obtenerubicacion(location);
                locationmanager.requestLocationUpdates(LocationManager.GPS_PROVIDER,0,0,locationlistener);
            }

        }
    }



    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Removes location updates, then starts ServicioProtegerViaje and stops the two services that
     * onResume started. From Android 6 onward, if neither location permission is granted, it
     * returns early and also skips the three service calls.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // locationmanager is null only if neither onResume nor any other method ever fetched the
        // service.
        if (locationmanager!=null){
            if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.M){
                if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)!= PackageManager.PERMISSION_GRANTED &&
                        ActivityCompat.checkSelfPermission(this,Manifest.permission.ACCESS_COARSE_LOCATION)!=PackageManager.PERMISSION_GRANTED){
                    // This early return also skips the service start and stops below.
                    return;
                }
                locationmanager.removeUpdates(locationlistener);
            }else{
                locationmanager.removeUpdates(locationlistener);
            }
        }
        // Mirrors onResume's startService calls, with the trip-protection service started in their
        // place.
        startService(new Intent(c,ServicioProtegerViaje.class));
        stopService(new Intent(c,ServicioUbicacion.class));
        stopService(new Intent(c, ServicioDisponiblesConductor.class));

    }

    /**
     * Starts location, loads the zone fare from zona.txt, and finishes the activity if GPS is off.
     * Otherwise it resets the screen to its starting state, with the button labelled "Comenzar",
     * and starts ServicioUbicacion and ServicioDisponiblesConductor, which onStop stops again.
     * Because it runs on every return to the screen, any step shown before leaving is replaced by
     * this starting state.
     */
    @Override
    protected void onResume() {
        miubicación1();
        // The catch absorbs a NullPointerException or index error from an empty or short zona.txt,
        // leaving the fare fields as they were.
        try{
        leerenmemoriaZona();
    }catch (Exception e){

    }
        // The GPS provider alone decides here; network location is not enough to stay on the
        // screen.
        locationmanager = (LocationManager) getSystemService(LOCATION_SERVICE);
        if (!locationmanager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            Toast.makeText(c, "Para usar la aplicación debe estar activado el GPS y/o permitir el acceso a tu ubicación revisa tu configuración", Toast.LENGTH_LONG).show();
            finish();
        } else {
            // Clears any trip details left over from before the pause.
            cel.setText("");
            distanciaI.setText("");
            distanciaF.setText("");
            // Shows the rate and currency from zona.txt, for example "8.5 MXN/Km".
            tarifaF.setText("Tarifa actual\n"+tarifaDia+" "+monedaDia+"/Km");
            tomar.setText("Comenzar");
            tomar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Both coordinates exactly zero is taken as no fix yet.
                    if (lat==0.0&&lan==0.0){
                        Toast.makeText(c,"Tu posición no ha sido identificada",Toast.LENGTH_SHORT).show();
                    }else{
                        // The whole main chain starts from the ad step.
                        publicidad pb=new publicidad();
                        pb.execute();
                    }

                }
            });
            // Started only when GPS is on; onStop stops both.
            startService(new Intent(c, ServicioUbicacion.class));
            startService(new Intent(c, ServicioDisponiblesConductor.class));

        }
        super.onResume();
    }

    /**
     * First step of the main chain. In the background it asks for the ad named in the query string
     * and returns "no" when there is no ad, "ii" on any network, HTTP or JSON failure, and
     * otherwise "seconds,imagePath" after downloading the image into bitmap. onPostExecute shows
     * the ad when there is one, then continues to the photo gate.
     */
    private class publicidad extends AsyncTask<String,Void,String>{

        @Override
        protected String doInBackground(String... params) {
            // Fixed ad name in the query; the image URL prefix is built next to it.
            String cadena = servidor + "asho/publicidad/obtener_publicidad_por_nombre.php?nombre=asho_app_conductor";
            String imagen=servidor+"asho/publicidad/";
            String obtener;
            try {
                URL url = new URL(cadena);
                // Authenticator.setDefault is process-wide, so each task re-registers the same
                // credentials before its request, and any server asking for HTTP authentication
                // gets usuario and contraseña.
                Authenticator.setDefault(new Authenticator() {
                    protected PasswordAuthentication getPasswordAuthentication() {
                        return new PasswordAuthentication(usuario, contraseña.toCharArray());
                    }
                });
                // A plain GET, because output is not enabled on this connection.
                HttpURLConnection connection = (HttpURLConnection)url.openConnection();
                connection.setRequestProperty("User-Agent", "Mozilla/5.0 (Linux; Android 1.5; es-ES) Ejemplo HTTP");
                // getResponseCode sends the request. Only 200 counts as success; any other code
                // maps to "ii".
                int respuesta=connection.getResponseCode();
                StringBuilder result=new StringBuilder();
                // The whole body is read into one string before parsing, so the reply must be a
                // single JSON object.
                if(respuesta== HttpURLConnection.HTTP_OK){
                    InputStream in=new BufferedInputStream(connection.getInputStream());
                    BufferedReader reader=new BufferedReader(new InputStreamReader(in));
                    String line;
                    while ((line=reader.readLine())!=null) result.append(line);
                    JSONObject respuestaJSON=new JSONObject(result.toString());
                    String resultJSON=respuestaJSON.getString("estado");
                    // estado "1" means an ad record came back; anything else means no ad.
                    if ("1".equals(resultJSON)){
                        // A rutaimagen of "no" marks a record without an image.
                        if (respuestaJSON.getJSONObject("publicidad").getString("rutaimagen").contentEquals("no")){
                            obtener="no";
                        }else{
                            // Joins the seconds and the path so a single String result carries
                            // both to onPostExecute.
                            obtener=respuestaJSON.getJSONObject("publicidad").getString("segundos")+
                                    ","+
                                    respuestaJSON.getJSONObject("publicidad").getString("rutaimagen");
                            // Index 0 is the display time in seconds, and index 1 is the image
                            // path under servidor + "asho/publicidad/".
                            String[] partes=obtener.split(",");
                            // A second connection for the image, relying on the default
                            // authenticator set above.
                            HttpURLConnection conimagen=(HttpURLConnection) (new URL(imagen+partes[1])).openConnection();
                            // decodeStream returns null for data that is not an image, which
                            // leaves the ad ImageView empty.
                            bitmap=BitmapFactory.decodeStream(conimagen.getInputStream());
                            conimagen.disconnect();
                        }
                    }else{
                        obtener="no";
                    }
                    in.close();
                    reader.close();

                }else{
                    // Non-200 replies are treated like a lost connection.
                    obtener="ii";
                }

                connection.disconnect();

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
            // Loads idusuario so the later tasks in the chain have it.
            leerenmemoria();
            p.setMessage("Bienvenido a Asho driver");
            p.show();
            // Set after show, but before the driver can normally interact with the dialog.
            p.setCancelable(false);
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(final String s) {
            // Closes the welcome dialog before any follow-up dialog or task opens.
            p.cancel();
            // "no" skips straight to the photo gate.
            if (s.contentEquals("no")){
                leerenmemoriaFotoNecesario();
            }else if (s.contentEquals("ii")){
                Toast.makeText(c,accesoInternet,Toast.LENGTH_SHORT).show();
                // On failure the button becomes a retry that reruns this task, or finishes the
                // activity if no location provider is enabled.
                tomar.setText("Recargar página");
                tomar.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        locationmanager = (LocationManager) getSystemService(LOCATION_SERVICE);
                        if (!locationmanager.isProviderEnabled(LocationManager.GPS_PROVIDER)&&
                                !locationmanager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)){
                            Toast.makeText(c,"Activa tu ubicación para continuar con el viaje",Toast.LENGTH_LONG).show();
                            finish();
                        }else{
                            publicidad pb=new publicidad();
                            pb.execute();
                        }
                    }
                });
            }else{
                // s has the form "seconds,path"; for example "5,a.png" gives a five-second
                // countdown.
                final String[] partesRespuesta=s.split(",");
                // A display time of "1" shows the ad with an Accept button that works at once, the
                // same as the "0" branch below.
                if (partesRespuesta[0].contentEquals("1")){

                    final Dialog dialogo=new Dialog(c);
                    // Not cancelable, so the driver leaves only through the button, which
                    // continues to the photo gate.
                    dialogo.setCancelable(false);
                    dialogo.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    dialogo.setContentView(R.layout.publicidad_dialog);

                    TextView textoBoton=dialogo.findViewById(R.id.xml_publicidad_boton);
                    ImageView image=dialogo.findViewById(R.id.xml_publicidad);
                    image.setImageBitmap(bitmap);

                    textoBoton.setText("Aceptar");
                    textoBoton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            leerenmemoriaFotoNecesario();
                            dialogo.dismiss();
                        }
                    });
                    dialogo.show();
                }else if (partesRespuesta[0].contentEquals("0")){
                    final Dialog dialogo=new Dialog(c);
                    dialogo.setCancelable(false);
                    dialogo.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    dialogo.setContentView(R.layout.publicidad_dialog);

                    TextView textoBoton=dialogo.findViewById(R.id.xml_publicidad_boton);
                    ImageView image=dialogo.findViewById(R.id.xml_publicidad);
                    image.setImageBitmap(bitmap);

                    textoBoton.setText("Aceptar");
                    textoBoton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            leerenmemoriaFotoNecesario();
                            dialogo.dismiss();
                        }
                    });
                    dialogo.show();
                }else{
                    // Same split as partesRespuesta. Index 0 is the countdown length in seconds
                    // and must be an integer string, such as "5", or parseInt throws.
                    String[] partesTiempo=s.split(",");
                    final Dialog dialogo=new Dialog(c);
                    dialogo.setCancelable(false);
                    dialogo.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    dialogo.setContentView(R.layout.publicidad_dialog);

                    final TextView textoBoton=dialogo.findViewById(R.id.xml_publicidad_boton);
                    ImageView image=dialogo.findViewById(R.id.xml_publicidad);
                    // bitmap may be null if the image could not be decoded; the countdown still
                    // runs.
                    image.setImageBitmap(bitmap);

                    textoBoton.setText("Aceptar");
                    // El botón solo cierra el anuncio al terminar la cuenta regresiva
                    new CountDownTimer(Integer.parseInt(partesTiempo[0])*1000,1000) {
                        // Called about once a second. Integer division truncates, so 4998 ms
                        // remaining shows as 4.
                        @Override
                        public void onTick(long millisUntilFinished) {
                            textoBoton.setText("Salta la publicidad en "+String.valueOf(millisUntilFinished/1000)+" segundos");
                        }

                        @Override
                        public void onFinish() {
                            textoBoton.setText("¡Listo!");
                            // Only now can the driver close the ad and move on to the photo gate.
                            textoBoton.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    leerenmemoriaFotoNecesario();
                                    dialogo.dismiss();
                                }
                            });
                        }
                    }.start();
                    dialogo.show();
                }
            }

        }

        @Override
        protected void onProgressUpdate(Void... values) {
            super.onProgressUpdate(values);
        }

        /**
         * Cancellation shows a toast.
         */
        @Override
        protected void onCancelled() {
            super.onCancelled();
            Toast.makeText(c, "Solicitud cancelada", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Fetches the support phone number for support entry 1 and shows the blocking not-valid dialog
     * with it. entrarConductor uses this when validity has expired and the trip count is 101 or
     * more.
     */
    private class buscarSoporte extends AsyncTask<String,Void,String>{

        @Override
        protected String doInBackground(String... params) {
            // Support entry 1 is requested the same way by buscarSoporte1 and buscarSoportePlacas.
            String cadena = servidor + "asho/soporte/obtener_buzon_por_id.php?idsoporte=1";
            String obtener;
            try {
                URL url = new URL(cadena);
                Authenticator.setDefault(new Authenticator() {
                    protected PasswordAuthentication getPasswordAuthentication() {
                        return new PasswordAuthentication(usuario, contraseña.toCharArray());
                    }
                });
                HttpURLConnection connection = (HttpURLConnection)url.openConnection();
                connection.setRequestProperty("User-Agent", "Mozilla/5.0 (Linux; Android 1.5; es-ES) Ejemplo HTTP");
                int respuesta=connection.getResponseCode();
                StringBuilder result=new StringBuilder();
                if(respuesta== HttpURLConnection.HTTP_OK){
                    InputStream in=new BufferedInputStream(connection.getInputStream());
                    BufferedReader reader=new BufferedReader(new InputStreamReader(in));
                    String line;
                    while ((line=reader.readLine())!=null) result.append(line);
                    JSONObject respuestaJSON=new JSONObject(result.toString());
                    // The number string itself becomes the result, so any value other than "no" or
                    // "ii" is treated as a number.
                    if ("1".equals(respuestaJSON.getString("estado"))){
                        obtener=respuestaJSON.getJSONObject("soporte").getString("numero");
                    }else {
                        obtener="no";
                    }
                    in.close();
                    reader.close();

                }else{
                    obtener="ii";
                }

                connection.disconnect();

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

        @Override
        protected void onPostExecute(String s) {
            p.cancel();
            // "ii" is checked inside the not-"no" branch, so a number is anything that is neither
            // marker.
            if (!s.contentEquals("no")){
                if (s.contentEquals("ii")){
                    Toast.makeText(c,accesoInternet,Toast.LENGTH_SHORT).show();
                }else{
                    // Blocks the driver with the support number; that dialog leads back to the
                    // menu.
                    dialogSoporte(s);
                }

            }else if(s.contentEquals("no")){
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
     * Registers the claimed trip as in progress by POSTing a JSON body with the passenger id,
     * driver id, the driver's current position, the fare and the currency. The result is "si" for
     * estado 1, "no" for 2, "ii" for transport or parse errors, and an empty string for any other
     * estado, which onPostExecute handles like "no". On success it saves the pickup and
     * destination pairs, shows the Maps notice and starts the trip services; any failure returns
     * to MenuActivity.
     */
    private class insertarViajes extends AsyncTask<String,Void,String>{

        @Override
        protected String doInBackground(String... params) {
            // POST endpoint that receives the new in-progress trip.
            String cadena = servidor + "asho/viajescurso/insertar_viaje.php";
            String msj;

            try {
                // Starts empty so an unexpected estado falls through to the generic error branch.
                msj="";
                URL url = new URL(cadena);
                Authenticator.setDefault(new Authenticator() {
                    protected PasswordAuthentication getPasswordAuthentication() {
                        return new PasswordAuthentication(usuario, contraseña.toCharArray());
                    }
                });
                HttpURLConnection connection = (HttpURLConnection)url.openConnection();

                // Enabling output makes HttpURLConnection send the request as a POST.
                connection.setDoInput(true);
                connection.setDoOutput(true);
                connection.setUseCaches(false);
                // The body is JSON, matching the JSONObject written below.
                connection.setRequestProperty("Content-Type","application/json");
                connection.setRequestProperty("Accept","application/json");
                // Connects explicitly; the body is written afterwards through getOutputStream.
                connection.connect();

                JSONObject JSONparam=new JSONObject();
                JSONparam.put("idusuario",idusuarioV);
                // idconductor is this driver's id from idusuario.txt, while idusuario here is the
                // passenger.
                JSONparam.put("idconductor",idusuario);
                JSONparam.put("lat",String.valueOf(lat));
                JSONparam.put("lan",String.valueOf(lan));
                // The full double, such as "80.0", not the truncated display text.
                JSONparam.put("tarifa",String.valueOf(tarifaTotal));
                JSONparam.put("moneda",moneda);

                OutputStream os=connection.getOutputStream();
                // The body is encoded as UTF-8 explicitly.
                BufferedWriter writer=new BufferedWriter(new OutputStreamWriter(os,"UTF-8"));
                writer.write(JSONparam.toString());
                writer.flush();
                writer.close();
                // Reading the response code completes the request after the body is closed.
                int respuesta=connection.getResponseCode();
                StringBuilder result=new StringBuilder();
                if(respuesta== HttpURLConnection.HTTP_OK){
                    BufferedReader reader=new BufferedReader(new InputStreamReader(connection.getInputStream()));
                    String line;
                    while ((line=reader.readLine())!=null) result.append(line);
                    JSONObject respuestaJSON=new JSONObject(result.toString());
                    String resultJSON=respuestaJSON.getString("estado");
                    // estado 1 is success and 2 is failure; other values leave msj empty.
                    if ("1".equals(resultJSON)){
                        msj="si";
                    }else if ("2".equals(resultJSON)){
                        msj="no";
                    }
                    reader.close();
                }else{
                    msj="ii";
                }

                connection.disconnect();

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
            locationmanager = (LocationManager) getSystemService(LOCATION_SERVICE);
            // With neither GPS nor network location enabled, a toast is shown and finish() is
            // called.
            if (!locationmanager.isProviderEnabled(LocationManager.GPS_PROVIDER)&&
                    !locationmanager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)){
                Toast.makeText(c,"Activa tu ubicación para continuar con el viaje",Toast.LENGTH_LONG).show();
                finish();
            }
            p.setMessage("Su solicitud está siendo procesada");
            p.show();
            p.setCancelable(false);
        }

        @Override
        protected void onPostExecute(String s) {
            p.cancel();
            // Only a confirmed registration saves the coordinates and starts the trip services.
            if (s.contentEquals("si")){
                try {
                    // continuarRecorrido reads these two files after a restart. Each holds one
                    // "lat,lan" line, and MODE_PRIVATE replaces any earlier content.
                    OutputStreamWriter dU=new OutputStreamWriter(openFileOutput("destinoInicioConductor.txt", Context.MODE_PRIVATE));
                    OutputStreamWriter dF=new OutputStreamWriter(openFileOutput("destinoFinalConductor.txt", Context.MODE_PRIVATE));

                    // Pickup pair, for example "19.43,-99.13".
                    dU.write(inilatV+","+inilanV);
                    dF.write(destilatV+","+destilanV);

                    dU.close();
                    dF.close();

                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
                // show does not block, so the dialog appears and the two services below start
                // within this same call.
                dialogMapa();
                // Starts the services that keep the trip updated and handle its end;
                // borrarViajeCurso stops them.
                startService(new Intent(c,ServicioActualizarCursoViaje.class));
                startService(new Intent(c,ServicioViajeFinalConductor.class));
            }else if (s.contentEquals("ii")){
                Toast.makeText(c,accesoInternet,Toast.LENGTH_SHORT).show();
                Intent i=new Intent(c,MenuActivity.class);
                startActivity(i);
                finish();
            }else{
                Toast.makeText(c,"Ha ocurrido un error, vuelve a intentarlo",Toast.LENGTH_SHORT).show();
                Intent i=new Intent(c,MenuActivity.class);
                startActivity(i);
                finish();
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
     * Deletes the passenger's cancellation record by POSTing idusuarioV. On success the driver
     * sees the cancellation dialog; otherwise the button retries this same deletion.
     */
    private class borrarCancelado extends AsyncTask<String,Void,String>{

        @Override
        protected String doInBackground(String... params) {
            // POST endpoint for cancellation records, keyed by passenger id.
            String cadena = servidor + "asho/viajescancelados/borrar_viaje.php";
            String msj;

            try {
                msj="";
                URL url = new URL(cadena);
                Authenticator.setDefault(new Authenticator() {
                    protected PasswordAuthentication getPasswordAuthentication() {
                        return new PasswordAuthentication(usuario, contraseña.toCharArray());
                    }
                });
                HttpURLConnection connection = (HttpURLConnection)url.openConnection();

                connection.setDoInput(true);
                connection.setDoOutput(true);
                connection.setUseCaches(false);
                connection.setRequestProperty("Content-Type","application/json");
                connection.setRequestProperty("Accept","application/json");
                connection.connect();

                JSONObject JSONparam=new JSONObject();
                // Only the passenger id is sent.
                JSONparam.put("idusuario",idusuarioV);


                OutputStream os=connection.getOutputStream();
                BufferedWriter writer=new BufferedWriter(new OutputStreamWriter(os,"UTF-8"));
                writer.write(JSONparam.toString());
                writer.flush();
                writer.close();
                int respuesta=connection.getResponseCode();
                StringBuilder result=new StringBuilder();
                if(respuesta== HttpURLConnection.HTTP_OK){
                    BufferedReader reader=new BufferedReader(new InputStreamReader(connection.getInputStream()));
                    String line;
                    while ((line=reader.readLine())!=null) result.append(line);
                    JSONObject respuestaJSON=new JSONObject(result.toString());
                    String resultJSON=respuestaJSON.getString("estado");
                    // estado 1 is success and 2 is failure; any other value leaves msj empty,
                    // which onPostExecute handles like a failure.
                    if ("1".equals(resultJSON)){
                        msj="si";
                    }else if ("2".equals(resultJSON)){
                        msj="no";
                    }
                    reader.close();
                }else{
                    msj="ii";
                }

                connection.disconnect();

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

            p.setMessage("Su solicitud está siendo procesada");
            p.show();
            p.setCancelable(false);
        }

        @Override
        protected void onPostExecute(String s) {
            p.cancel();
            if (s.contentEquals("si")){
                // The record is gone, so the driver is told the trip was cancelled.
                dialogEstaCancelado();
            }else{
                if (s.contentEquals("ii")){
                    Toast.makeText(c,accesoInternet,Toast.LENGTH_SHORT).show();
                }else{
                    Toast.makeText(c,"Ha ocurrido un error, vuelve a intentarlo",Toast.LENGTH_SHORT).show();
                }
                // The retry button repeats only the deletion, not the whole claim.
                tomar.setText("Volver a intentar");
                tomar.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        borrarCancelado bc=new borrarCancelado();
                        bc.execute();
                    }
                });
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
     * Checks whether the passenger of the claimed trip has a cancellation record. estado 1,
     * meaning a record exists, gives "si": borrarViaje.txt is emptied and borrarCancelado removes
     * the record. "no" goes on to insertarViajes to register the trip. "ii" starts
     * ServicioProtegerViaje and offers a fresh search.
     */
    private class buscarCancelados extends AsyncTask<String,Void,String>{

        @Override
        protected String doInBackground(String... params) {
            String cadena = servidor + "asho/viajescancelados/obtener_viaje_por_id.php?idusuario="+idusuarioV;
            String obtener;
            try {
                URL url = new URL(cadena);
                Authenticator.setDefault(new Authenticator() {
                    protected PasswordAuthentication getPasswordAuthentication() {
                        return new PasswordAuthentication(usuario, contraseña.toCharArray());
                    }
                });
                HttpURLConnection connection = (HttpURLConnection)url.openConnection();
                connection.setRequestProperty("User-Agent", "Mozilla/5.0 (Linux; Android 1.5; es-ES) Ejemplo HTTP");
                int respuesta=connection.getResponseCode();
                StringBuilder result=new StringBuilder();
                if(respuesta== HttpURLConnection.HTTP_OK){
                    InputStream in=new BufferedInputStream(connection.getInputStream());
                    BufferedReader reader=new BufferedReader(new InputStreamReader(in));
                    String line;
                    while ((line=reader.readLine())!=null) result.append(line);
                    JSONObject respuestaJSON=new JSONObject(result.toString());
                    // Here estado 1 is the bad news: the passenger cancelled.
                    if ("1".equals(respuestaJSON.getString("estado"))){
                        obtener="si";
                    }else{
                        obtener="no";
                    }
                    in.close();
                    reader.close();

                }else{
                    obtener="ii";
                }

                connection.disconnect();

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
            leerenmemoria();
            p.setMessage("Espere un momento");
            p.show();
            p.setCancelable(false);
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(String s) {
            p.cancel();
            if (s.contentEquals("si")){
                // Empties the marker file, because the trip will not go ahead.
                try {
                    OutputStreamWriter dU=new OutputStreamWriter(openFileOutput("borrarViaje.txt", Context.MODE_PRIVATE));

                    dU.write("");

                    dU.close();

                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
                // Removes the cancellation record, then shows the cancellation dialog.
                borrarCancelado bc=new borrarCancelado();
                bc.execute();
            }else if (s.contentEquals("no")){
                // No cancellation found, so the trip is registered as in progress.
                insertarViajes iv=new insertarViajes();
                iv.execute();
            }else if (s.contentEquals("ii")){
                // Started before the retry UI, matching insertarTomados' failure path.
                startService(new Intent(c,ServicioProtegerViaje.class));
                Toast.makeText(c,accesoInternet,Toast.LENGTH_SHORT).show();
                cel.setText("");
                distanciaI.setText("");
                distanciaF.setText("");
                tarifaF.setText("Asho app no tiene acceso a internet");
                tomar.setText("Buscar nuevamente");
                tomar.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        publicidad pb=new publicidad();
                        pb.execute();
                    }
                });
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
     * First step after the driver taps "Tomar viaje": POSTs the driver's trip count plus one, so
     * tomados "41" is sent as "42". Success goes to buscarCancelados; any failure starts
     * ServicioProtegerViaje and resets the screen with a search button.
     */
    private class insertarTomados extends AsyncTask<String,Void,String>{

        @Override
        protected String doInBackground(String... params) {
            // POST endpoint that stores the new taken-trip count.
            String cadena = servidor + "asho/conductores/conductores_actualizar_tomados.php";
            String msj;

            try {
                msj="";
                URL url = new URL(cadena);
                Authenticator.setDefault(new Authenticator() {
                    protected PasswordAuthentication getPasswordAuthentication() {
                        return new PasswordAuthentication(usuario, contraseña.toCharArray());
                    }
                });
                HttpURLConnection connection = (HttpURLConnection)url.openConnection();

                connection.setDoInput(true);
                connection.setDoOutput(true);
                connection.setUseCaches(false);
                connection.setRequestProperty("Content-Type","application/json");
                connection.setRequestProperty("Accept","application/json");
                connection.connect();

                JSONObject JSONparam=new JSONObject();
                // The driver's own id, not the passenger's.
                JSONparam.put("idusuario",idusuario);
                // tomados is the value obtenerTomados fetched at the start of the chain; it is not
                // re-read here, so the new count builds on that earlier reply.
                JSONparam.put("tomados",String.valueOf(Integer.parseInt(tomados)+1));

                OutputStream os=connection.getOutputStream();
                BufferedWriter writer=new BufferedWriter(new OutputStreamWriter(os,"UTF-8"));
                writer.write(JSONparam.toString());
                writer.flush();
                writer.close();
                int respuesta=connection.getResponseCode();
                StringBuilder result=new StringBuilder();
                if(respuesta== HttpURLConnection.HTTP_OK){
                    BufferedReader reader=new BufferedReader(new InputStreamReader(connection.getInputStream()));
                    String line;
                    while ((line=reader.readLine())!=null) result.append(line);
                    JSONObject respuestaJSON=new JSONObject(result.toString());
                    String resultJSON=respuestaJSON.getString("estado");
                    if ("1".equals(resultJSON)){
                        msj="si";
                    }else if ("2".equals(resultJSON)){
                        msj="no";
                    }
                    reader.close();
                }else{
                    msj="ii";
                }

                connection.disconnect();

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
            p.setMessage("Su solicitud está siendo procesada");
            p.show();
            p.setCancelable(false);
        }

        @Override
        protected void onPostExecute(String s) {
            p.cancel();
            // The count went up, so the chain checks whether the passenger cancelled in the
            // meantime.
            if (s.contentEquals("si")){
                buscarCancelados iv=new buscarCancelados();
                iv.execute();
            }else{
                // Started for both failure kinds before the UI reset.
                startService(new Intent(c,ServicioProtegerViaje.class));
                // A network failure and a server refusal differ only in their messages; both
                // buttons restart from the ad step.
                if (s.contentEquals("ii")){
                    Toast.makeText(c,accesoInternet,Toast.LENGTH_SHORT).show();
                    cel.setText("");
                    distanciaI.setText("");
                    distanciaF.setText("");
                    tarifaF.setText("Asho app no tiene acceso a internet");
                    tomar.setText("Buscar nuevamente");
                    tomar.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            publicidad pb=new publicidad();
                            pb.execute();
                        }
                    });
                }else{
                    Toast.makeText(c,"Ha ocurrido un error, vuelve a intentarlo",Toast.LENGTH_SHORT).show();
                    cel.setText("");
                    distanciaI.setText("");
                    distanciaF.setText("");
                    tarifaF.setText("Algo salió mal");
                    tomar.setText("Buscar nuevamente");
                    tomar.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            publicidad pb=new publicidad();
                            pb.execute();
                        }
                    });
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
     * POSTs the chosen trip id to the trip-deletion endpoint. On "si" it shows the trip with
     * procesarViaje and writes "borrado" into borrarViaje.txt; other paths in this class write an
     * empty string to that file. Failures reset the screen with a button that restarts from the ad
     * step.
     */
    private class borrarViaje extends AsyncTask<String,Void,String>{

        @Override
        protected String doInBackground(String... params) {
            // Endpoint under the open-trips path; the body carries the trip id.
            String cadena = servidor + "asho/viajes/borrar_viaje_idzona.php";
            String msj;

            try {
                msj="";
                URL url = new URL(cadena);
                Authenticator.setDefault(new Authenticator() {
                    protected PasswordAuthentication getPasswordAuthentication() {
                        return new PasswordAuthentication(usuario, contraseña.toCharArray());
                    }
                });
                HttpURLConnection connection = (HttpURLConnection)url.openConnection();

                connection.setDoInput(true);
                connection.setDoOutput(true);
                connection.setUseCaches(false);
                connection.setRequestProperty("Content-Type","application/json");
                connection.setRequestProperty("Accept","application/json");
                connection.connect();

                JSONObject JSONparam=new JSONObject();
                // viajeFinal comes from escogerViaje.
                JSONparam.put("idviaje",viajeFinal);

                OutputStream os=connection.getOutputStream();
                BufferedWriter writer=new BufferedWriter(new OutputStreamWriter(os,"UTF-8"));
                writer.write(JSONparam.toString());
                writer.flush();
                writer.close();
                int respuesta=connection.getResponseCode();
                StringBuilder result=new StringBuilder();
                if(respuesta== HttpURLConnection.HTTP_OK){
                    BufferedReader reader=new BufferedReader(new InputStreamReader(connection.getInputStream()));
                    String line;
                    while ((line=reader.readLine())!=null) result.append(line);
                    JSONObject respuestaJSON=new JSONObject(result.toString());
                    String resultJSON=respuestaJSON.getString("estado");
                    if ("1".equals(resultJSON)){
                        msj="si";

                    }else if ("2".equals(resultJSON)){
                        msj="no";
                    }
                    reader.close();
                }else{
                    msj="ii";
                }

                connection.disconnect();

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
            // Reloads idusuario, although the request body uses only viajeFinal.
            leerenmemoria();
            p.setMessage("Procesando recorrido");
            p.show();
            p.setCancelable(false);
        }

        @Override
        protected void onPostExecute(String s) {
            p.cancel();
            if (s.contentEquals("si")){
                Toast.makeText(c,"Viaje procesado",Toast.LENGTH_LONG).show();
                // The screen is filled before the marker file is written; a write error is only
                // logged.
                procesarViaje();
                try {
                    OutputStreamWriter dU=new OutputStreamWriter(openFileOutput("borrarViaje.txt", Context.MODE_PRIVATE));

                    // This marker stays until dialogMapa, continuarRecorrido or buscarCancelados
                    // overwrite the file with an empty string.
                    dU.write("borrado");

                    dU.close();

                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }else if (s.contentEquals("ii")){
                Toast.makeText(c,accesoInternet,Toast.LENGTH_SHORT).show();
                cel.setText("");
                distanciaI.setText("");
                distanciaF.setText("");
                tarifaF.setText("Algo salió mal");
                tomar.setText("Buscar nuevamente");
                tomar.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        publicidad pb=new publicidad();
                        pb.execute();
                    }
                });
            }else{
                Toast.makeText(c,"Algo salió mal intente nuevamente",Toast.LENGTH_LONG).show();
                cel.setText("");
                distanciaI.setText("");
                distanciaF.setText("");
                tarifaF.setText("Algo salió mal");
                tomar.setText("Buscar nuevamente");
                tomar.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        publicidad pb=new publicidad();
                        pb.execute();
                    }
                });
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
     * Fetches the passenger's phone number for idusuarioV. A number goes into celV and borrarViaje
     * runs next; "no" and "ii" reset the screen with a search button.
     */
    private class buscarCelular extends AsyncTask<String,Void,String>{

        @Override
        protected String doInBackground(String... params) {
            // Looks up the passenger from the trip record, not the driver.
            String cadena = servidor + "asho/usuarios/usuarios_obtener_celular.php?idusuario="+idusuarioV;
            String obtener;
            try {
                URL url = new URL(cadena);
                Authenticator.setDefault(new Authenticator() {
                    protected PasswordAuthentication getPasswordAuthentication() {
                        return new PasswordAuthentication(usuario, contraseña.toCharArray());
                    }
                });
                HttpURLConnection connection = (HttpURLConnection)url.openConnection();
                connection.setRequestProperty("User-Agent", "Mozilla/5.0 (Linux; Android 1.5; es-ES) Ejemplo HTTP");
                int respuesta=connection.getResponseCode();
                StringBuilder result=new StringBuilder();
                if(respuesta== HttpURLConnection.HTTP_OK){
                    InputStream in=new BufferedInputStream(connection.getInputStream());
                    BufferedReader reader=new BufferedReader(new InputStreamReader(in));
                    String line;
                    while ((line=reader.readLine())!=null) result.append(line);
                    JSONObject respuestaJSON=new JSONObject(result.toString());
                    if ("1".equals(respuestaJSON.getString("estado"))){
                        // The number string is the whole result.
                        obtener=respuestaJSON.getJSONObject("usuarios").getString("numero");
                    }else {
                        obtener="no";
                    }
                    in.close();
                    reader.close();

                }else{
                    obtener="ii";
                }

                connection.disconnect();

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
            p.setMessage("Obteniendo datos");
            p.show();
            p.setCancelable(false);
        }

        @Override
        protected void onPostExecute(String s) {
            p.cancel();
            // "ii" is tested inside the not-"no" branch, so any other text counts as the phone
            // number.
            if (!s.contentEquals("no")){
                if (s.contentEquals("ii")){
                    Toast.makeText(c,accesoInternet,Toast.LENGTH_SHORT).show();
                    cel.setText("");
                    distanciaI.setText("");
                    distanciaF.setText("");
                    tarifaF.setText("Asho app no tiene acceso a internet");
                    tomar.setText("Buscar nuevamente");
                    tomar.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            publicidad pb=new publicidad();
                            pb.execute();
                        }
                    });
                }else{
                    // Stored before borrarViaje, so procesarViaje can show it.
                    celV=s;
                    // Next the trip is deleted from the open list, then the offer is shown.
                    borrarViaje bv=new borrarViaje();
                    bv.execute();
                }

            }else if(s.contentEquals("no")){
                Toast.makeText(c,"Algo salió mal intente nuevamente",Toast.LENGTH_SHORT).show();
                cel.setText("");
                distanciaI.setText("");
                distanciaF.setText("");
                tarifaF.setText("Algo salió mal ");
                tomar.setText("Buscar nuevamente");
                tomar.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        publicidad pb=new publicidad();
                        pb.execute();
                    }
                });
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
     * Fetches the chosen trip by viajeFinal and returns its fields joined by commas, in this
     * order: passenger id, pickup lat, pickup lan, destination lat, destination lan, zone id,
     * currency. onPostExecute splits them into the V fields, starts buscarCelular and saves the
     * whole string to protegerViaje.txt. A field that contained a comma would shift every later
     * index.
     */
    private class buscarViajesId extends AsyncTask<String,Void,String>{

        @Override
        protected String doInBackground(String... params) {
            // viajeFinal is appended to the URL as-is.
            String cadena = servidor + "asho/viajes/obtener_viaje_idviaje.php?idviaje="+viajeFinal;
            String obtener;
            try {
                URL url = new URL(cadena);
                Authenticator.setDefault(new Authenticator() {
                    protected PasswordAuthentication getPasswordAuthentication() {
                        return new PasswordAuthentication(usuario, contraseña.toCharArray());
                    }
                });
                HttpURLConnection connection = (HttpURLConnection)url.openConnection();
                connection.setRequestProperty("User-Agent", "Mozilla/5.0 (Linux; Android 1.5; es-ES) Ejemplo HTTP");
                int respuesta=connection.getResponseCode();
                StringBuilder result=new StringBuilder();
                if(respuesta== HttpURLConnection.HTTP_OK){
                    InputStream in=new BufferedInputStream(connection.getInputStream());
                    BufferedReader reader=new BufferedReader(new InputStreamReader(in));
                    String line;
                    while ((line=reader.readLine())!=null) result.append(line);
                    JSONObject respuestaJSON=new JSONObject(result.toString());
                    if ("1".equals(respuestaJSON.getString("estado"))){
                        // Builds seven comma-separated values in a fixed order that onPostExecute
                        // reads by position.
                        obtener=(
                                respuestaJSON.getJSONObject("viaje").getString("idusuario")+","+
                                        respuestaJSON.getJSONObject("viaje").getString("iniciolat")+","+
                                        respuestaJSON.getJSONObject("viaje").getString("iniciolan")+","+
                                        respuestaJSON.getJSONObject("viaje").getString("destinolat")+","+
                                        respuestaJSON.getJSONObject("viaje").getString("destinolan")+","+
                                        respuestaJSON.getJSONObject("viaje").getString("idzona")+","+
                                        respuestaJSON.getJSONObject("viaje").getString("moneda"))
                                ;
                    }else {
                        obtener="no";
                    }
                    in.close();
                    reader.close();

                }else{
                    obtener="ii";
                }

                connection.disconnect();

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
            p.setMessage("Obteniendo destino nuevo");
            p.show();
            p.setCancelable(false);
        }

        @Override
        protected void onPostExecute(String s) {
            p.cancel();
            if (!s.contentEquals("no")){
                if (s.contentEquals("ii")){
                    Toast.makeText(c,accesoInternet,Toast.LENGTH_SHORT).show();
                    cel.setText("");
                    distanciaI.setText("");
                    distanciaF.setText("");
                    tarifaF.setText("Asho app no tiene conexión a internet");
                    tomar.setText("Buscar nuevamente");
                    tomar.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            publicidad pb=new publicidad();
                            pb.execute();
                        }
                    });
                }else{
                    // Comma split, with indexes matching the order built in doInBackground.
                    String[] partes=s.split(",");
                    // For "15,19.43,-99.13,19.40,-99.16,3,MXN", idusuarioV is "15", the pickup is
                    // 19.43,-99.13, the destination is 19.40,-99.16 and monedaV is "MXN"; index 5,
                    // the zone id, is not stored here.
                    idusuarioV=partes[0];
                    inilatV=partes[1];
                    inilanV=partes[2];
                    destilatV=partes[3];
                    destilanV=partes[4];
                    monedaV=partes[6];
                    // execute returns right after onPreExecute, so the file write below runs while
                    // the phone lookup is in flight.
                    buscarCelular v=new buscarCelular();
                    v.execute();
                    try {
                        // Saves the raw comma-joined trip record, replacing any earlier content.
                        OutputStreamWriter dU=new OutputStreamWriter(openFileOutput("protegerViaje.txt", Context.MODE_PRIVATE));

                        dU.write(s);
                        dU.flush();
                        dU.close();

                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    } catch (IOException ex) {
                        ex.printStackTrace();
                    }
                }

            }else if(s.contentEquals("no")){
                Toast.makeText(c,"Algo salió mal intente nuevamente",Toast.LENGTH_SHORT).show();
                cel.setText("");
                distanciaI.setText("");
                distanciaF.setText("");
                tarifaF.setText("Algo salió mal");
                tomar.setText("Buscar nuevamente");
                tomar.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        publicidad pb=new publicidad();
                        pb.execute();
                    }
                });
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
     * Lists the open trips in zone idzona. The result is three parallel strings of ids, pickup
     * latitudes and pickup longitudes; all three are "no" when estado is not 1 and "ii" on
     * failure. onPostExecute parses them into lists for escogerViaje. Otherwise it shows a
     * no-trips or no-connection message with a button that restarts from the ad step, after first
     * finishing the activity if GPS has been turned off.
     */
    private class buscarViajes extends AsyncTask<String,Void,String[]>{

        @Override
        protected String[] doInBackground(String... params) {
            // idzona is the field set by escogerZona.
            String cadena = servidor + "asho/viajes/obtener_viajes_idzona.php?idzona="+idzona;
            // Index 0 holds trip ids, index 1 latitudes and index 2 longitudes.
            String[] latlon=new String[3];
            try {
                URL url = new URL(cadena);
                Authenticator.setDefault(new Authenticator() {
                    protected PasswordAuthentication getPasswordAuthentication() {
                        return new PasswordAuthentication(usuario, contraseña.toCharArray());
                    }
                });
                HttpURLConnection connection = (HttpURLConnection)url.openConnection();
                connection.setRequestProperty("User-Agent", "Mozilla/5.0 (Linux; Android 1.5; es-ES) Ejemplo HTTP");
                int respuesta=connection.getResponseCode();
                StringBuilder result=new StringBuilder();
                if(respuesta== HttpURLConnection.HTTP_OK){
                    InputStream in=new BufferedInputStream(connection.getInputStream());
                    BufferedReader reader=new BufferedReader(new InputStreamReader(in));
                    String line;
                    while ((line=reader.readLine())!=null) result.append(line);
                    JSONObject respuestaJSON=new JSONObject(result.toString());
                    if ("1".equals(respuestaJSON.getString("estado"))){
                        latlon[2]="";
                        latlon[1]="";
                        latlon[0]="";
                        // Cada campo se acumula separado por ",,"
                        JSONArray gpsposJSON=respuestaJSON.getJSONArray("viajes");
                        // Each record appends to all three strings in the same order, so position
                        // i in every string belongs to the same trip.
                        for(int i=0;i<gpsposJSON.length();i++){
                            latlon[0]=latlon[0]+gpsposJSON.getJSONObject(i).getString("idviaje")+",,";
                            latlon[1]=latlon[1]+gpsposJSON.getJSONObject(i).getString("iniciolat")+",,";
                            latlon[2]=latlon[2]+gpsposJSON.getJSONObject(i).getString("iniciolan")+",,";
                        }
                    }else {
                        // Every entry gets the same marker, so checking index 0 is enough.
                        latlon[2]="no";
                        latlon[1]="no";
                        latlon[0]="no";
                    }
                    in.close();
                    reader.close();

                }else{
                    // Non-200 replies use the connection-failure marker in all three entries.
                    latlon[2]="ii";
                    latlon[1]="ii";
                    latlon[0]="ii";
                }

                connection.disconnect();

            } catch (MalformedURLException e) {
                e.printStackTrace();
                latlon[2]="ii";
                latlon[1]="ii";
                latlon[0]="ii";
            } catch (IOException e) {
                e.printStackTrace();
                latlon[2]="ii";
                latlon[1]="ii";
                latlon[0]="ii";
            } catch (JSONException e) {
                e.printStackTrace();
                latlon[2]="ii";
                latlon[1]="ii";
                latlon[0]="ii";
            }

            return latlon;
        }

        @Override
        protected void onPreExecute() {
            leerenmemoria();
            p.setMessage("Espera un momento");
            p.show();
            p.setCancelable(false);
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(String[] s) {
            p.cancel();
            // Only index 0 is checked, because each marker is written to all three entries
            // together.
            if (s[0].contentEquals("no")){
                // Re-checks GPS first, because the driver may have turned it off while the request
                // ran.
                locationmanager = (LocationManager) getSystemService(LOCATION_SERVICE);
                if (!locationmanager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                    Toast.makeText(c, "Para usar la aplicación debe estar activado el GPS y/o permitir el acceso a tu ubicación revisa tu configuración", Toast.LENGTH_LONG).show();
                    finish();
                }else{
                    cel.setText("");
                    distanciaI.setText("");
                    distanciaF.setText("");
                    tarifaF.setText("No hay viajes disponibles en este momento");
                    tomar.setText("Buscar nuevamente");
                    tomar.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            publicidad pb=new publicidad();
                            pb.execute();
                        }
                    });
                }


            }else if(s[0].contentEquals("ii")){
                // The network-failure branch applies the same GPS check before offering a reload.
                locationmanager = (LocationManager) getSystemService(LOCATION_SERVICE);
                if (!locationmanager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                    Toast.makeText(c, "Para usar la aplicación debe estar activado el GPS y/o permitir el acceso a tu ubicación revisa tu configuración", Toast.LENGTH_LONG).show();
                    finish();
                }else {
                    Toast.makeText(c, accesoInternet, Toast.LENGTH_SHORT).show();
                    cel.setText("");
                    distanciaI.setText("");
                    distanciaF.setText("");
                    tarifaF.setText("Asho app no tiene conexión a internet");
                    tomar.setText("Recargar página");
                    tomar.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            publicidad pb=new publicidad();
                            pb.execute();
                        }
                    });
                }
            }else{
                // String.split drops trailing empty strings, so "7,,9,," yields ["7","9"] with no
                // extra element.
                String[] idviaje=s[0].split(",,");
                String[] inilat=s[1].split(",,");
                String[] inilan=s[2].split(",,");
                ArrayList idviaj=new ArrayList();
                ArrayList<Double> lati=new ArrayList<>();
                ArrayList<Double> lani=new ArrayList<>();

                // idviaje's length drives the loop; the other two arrays have the same length
                // because each record added to all three.
                for (int i=0;i<idviaje.length;i++){
                    idviaj.add(i,idviaje[i]);
                    lati.add(i,Double.parseDouble(inilat[i]));
                    lani.add(i,Double.parseDouble(inilan[i]));

                }
                // The choice of trip and the 20 km check happen there.
                escogerViaje(lati,lani,idviaj);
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
     * Fetches every zone and returns five parallel strings of ids, centre latitudes, centre
     * longitudes, rates and currencies, each entry followed by ",,". onPostExecute turns them into
     * lists and calls escogerZona. "no" and "ii" only show a toast, leaving the button as it was.
     */
    private class checarZona extends AsyncTask<String,Void,String[]>{

        @Override
        protected String[] doInBackground(String... params) {
            // No query parameters: every zone comes back and the nearest one is picked on the
            // device.
            String cadena = servidor + "asho/zonas/zonas_obtener.php";
            // In the "no" and "ii" branches only indices 0 to 3 are set and index 4 stays null;
            // onPostExecute reads index 4 only on success.
            String[] latlon=new String[5];
            try {
                URL url = new URL(cadena);
                Authenticator.setDefault(new Authenticator() {
                    protected PasswordAuthentication getPasswordAuthentication() {
                        return new PasswordAuthentication(usuario, contraseña.toCharArray());
                    }
                });
                HttpURLConnection connection = (HttpURLConnection)url.openConnection();
                connection.setRequestProperty("User-Agent", "Mozilla/5.0 (Linux; Android 1.5; es-ES) Ejemplo HTTP");
                int respuesta=connection.getResponseCode();
                StringBuilder result=new StringBuilder();
                if(respuesta== HttpURLConnection.HTTP_OK){
                    InputStream in=new BufferedInputStream(connection.getInputStream());
                    BufferedReader reader=new BufferedReader(new InputStreamReader(in));
                    String line;
                    while ((line=reader.readLine())!=null) result.append(line);
                    JSONObject respuestaJSON=new JSONObject(result.toString());
                    if ("1".equals(respuestaJSON.getString("estado"))){
                        latlon[4]="";
                        latlon[3]="";
                        latlon[2]="";
                        latlon[1]="";
                        latlon[0]="";
                        // Each zone adds one entry to all five strings, keeping them aligned by
                        // position.
                        JSONArray gpsposJSON=respuestaJSON.getJSONArray("zonas");
                        for(int i=0;i<gpsposJSON.length();i++){
                            latlon[0]=latlon[0]+gpsposJSON.getJSONObject(i).getString("idzona")+",,";
                            latlon[1]=latlon[1]+gpsposJSON.getJSONObject(i).getString("lat")+",,";
                            latlon[2]=latlon[2]+gpsposJSON.getJSONObject(i).getString("lan")+",,";
                            latlon[3]=latlon[3]+gpsposJSON.getJSONObject(i).getString("tarifa")+",,";
                            latlon[4]=latlon[4]+gpsposJSON.getJSONObject(i).getString("moneda")+",,";
                        }
                    }else {

                        latlon[3]="no";
                        latlon[2]="no";
                        latlon[1]="no";
                        latlon[0]="no";
                    }
                    in.close();
                    reader.close();

                }else{

                    latlon[3]="ii";
                    latlon[2]="ii";
                    latlon[1]="ii";
                    latlon[0]="ii";
                }

                connection.disconnect();

            } catch (MalformedURLException e) {
                e.printStackTrace();
                latlon[3]="ii";
                latlon[2]="ii";
                latlon[1]="ii";
                latlon[0]="ii";
            } catch (IOException e) {
                e.printStackTrace();
                latlon[3]="ii";
                latlon[2]="ii";
                latlon[1]="ii";
                latlon[0]="ii";
            } catch (JSONException e) {
                e.printStackTrace();
                latlon[3]="ii";
                latlon[2]="ii";
                latlon[1]="ii";
                latlon[0]="ii";
            }

            return latlon;
        }

        @Override
        protected void onPreExecute() {
            leerenmemoria();
            p.setMessage("Espera un momento");
            p.show();
            p.setCancelable(false);
            super.onPreExecute();
        }

        /**
         * A failure only shows a toast; the button keeps the action it had, such as "Comenzar".
         */
        @Override
        protected void onPostExecute(String[] s) {
            p.cancel();
            if (s[0].contentEquals("no")){
                Toast.makeText(c,"Algo salió mal vuelve a intentarlo",Toast.LENGTH_SHORT).show();

            }else if(s[0].contentEquals("ii")){

                Toast.makeText(c,accesoInternet,Toast.LENGTH_SHORT).show();

            }else{
                // Same ",," split as in buscarViajes, dropping the trailing empty part.
                String[] idzon=s[0].split(",,");
                String[] latt=s[1].split(",,");
                String[] lann=s[2].split(",,");
                String[] tarif=s[3].split(",,");
                String[] monedas=s[4].split(",,");
                // The locals named idzona and tarifa shadow the fields; escogerZona is what writes
                // the fields.
                ArrayList idzona=new ArrayList();
                ArrayList<Double> lati=new ArrayList<>();
                ArrayList<Double> lani=new ArrayList<>();
                ArrayList tarifa=new ArrayList();
                ArrayList moned=new ArrayList();

                // Example: ids "1,,2,," with latitudes "19.4,,20.6,," give two zones at index 0
                // and 1, with all five lists aligned by position.
                for (int i=0;i<idzon.length;i++){
                    idzona.add(i,idzon[i]);
                    lati.add(i,Double.parseDouble(latt[i]));
                    lani.add(i,Double.parseDouble(lann[i]));
                    tarifa.add(i,tarif[i]);
                    moned.add(i,monedas[i]);
                }
                // Picks the nearest zone and, if it is within range, starts the trip search.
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
     * Deletes this driver's in-progress trip by POSTing idconductor. On "si" it stops the three
     * trip services and offers a fresh search. On failure the button retries the deletion, or
     * finishes the activity if no location provider is enabled.
     */
    private class borrarViajeCurso extends AsyncTask<String,Void,String>{

        @Override
        protected String doInBackground(String... params) {
            // Endpoint for removing an in-progress trip on the driver's request.
            String cadena = servidor + "asho/viajescurso/borrar_viaje_desde_conductor.php";
            String msj;

            try {
                msj="";
                URL url = new URL(cadena);
                Authenticator.setDefault(new Authenticator() {
                    protected PasswordAuthentication getPasswordAuthentication() {
                        return new PasswordAuthentication(usuario, contraseña.toCharArray());
                    }
                });
                HttpURLConnection connection = (HttpURLConnection)url.openConnection();

                connection.setDoInput(true);
                connection.setDoOutput(true);
                connection.setUseCaches(false);
                connection.setRequestProperty("Content-Type","application/json");
                connection.setRequestProperty("Accept","application/json");
                connection.connect();

                JSONObject JSONparam=new JSONObject();
                // The trip is found by driver id, so no trip id is needed.
                JSONparam.put("idconductor",idusuario);


                OutputStream os=connection.getOutputStream();
                BufferedWriter writer=new BufferedWriter(new OutputStreamWriter(os,"UTF-8"));
                writer.write(JSONparam.toString());
                writer.flush();
                writer.close();
                int respuesta=connection.getResponseCode();
                StringBuilder result=new StringBuilder();
                if(respuesta== HttpURLConnection.HTTP_OK){
                    BufferedReader reader=new BufferedReader(new InputStreamReader(connection.getInputStream()));
                    String line;
                    while ((line=reader.readLine())!=null) result.append(line);
                    JSONObject respuestaJSON=new JSONObject(result.toString());
                    String resultJSON=respuestaJSON.getString("estado");
                    if ("1".equals(resultJSON)){
                        msj="si";
                    }else if ("2".equals(resultJSON)){
                        msj="no";
                    }
                    reader.close();
                }else{
                    msj="ii";
                }

                connection.disconnect();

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
            p.setMessage("Borrando viaje actual");
            p.show();
            p.setCancelable(false);
        }

        @Override
        protected void onPostExecute(String s) {
            p.cancel();
            if (s.contentEquals("si")){
                // Stops the services started when a trip is registered or resumed, plus the
                // protection service started elsewhere.
                stopService(new Intent(c, ServicioActualizarCursoViaje.class));
                stopService(new Intent(c, ServicioProtegerViaje.class));
                stopService(new Intent(c, ServicioViajeFinalConductor.class));
                cel.setText("");
                distanciaI.setText("");
                distanciaF.setText("");
                tarifaF.setText("Ya puedes tomar un nuevo viaje");
                tomar.setText("Buscar nuevamente");
                tomar.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        publicidad pb=new publicidad();
                        pb.execute();
                    }
                });
            }else if (s.contentEquals("ii")){
                cel.setText("");
                distanciaI.setText("");
                distanciaF.setText("");
                tarifaF.setText("Asho app no tiene acceso a internet");
                // On failure the button retries only the deletion, because the server may still
                // hold the trip.
                tomar.setText("Volver a intentar");
                tomar.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Both providers off ends the screen instead of retrying.
                        locationmanager = (LocationManager) getSystemService(LOCATION_SERVICE);
                        if (!locationmanager.isProviderEnabled(LocationManager.GPS_PROVIDER)&&
                                !locationmanager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)){
                            Toast.makeText(c,"Activa tu ubicación para continuar con el viaje",Toast.LENGTH_LONG).show();
                            finish();
                        }else{
                            borrarViajeCurso pb=new borrarViajeCurso();
                            pb.execute();
                        }
                    }
                });
            }else{
                cel.setText("");
                distanciaI.setText("");
                distanciaF.setText("");
                tarifaF.setText("Algo salió mal");
                tomar.setText("Volver a intentar");
                tomar.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        locationmanager = (LocationManager) getSystemService(LOCATION_SERVICE);
                        if (!locationmanager.isProviderEnabled(LocationManager.GPS_PROVIDER)&&
                                !locationmanager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)){
                            Toast.makeText(c,"Activa tu ubicación para continuar con el viaje",Toast.LENGTH_LONG).show();
                            finish();
                        }else{
                            borrarViajeCurso pb=new borrarViajeCurso();
                            pb.execute();
                        }
                    }
                });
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
     * Asks the server for a trip in progress for this driver. estado 1 yields "curso", and the
     * button becomes "Continuar recorrido", which resumes through continuarRecorrido. Any other
     * estado yields "no", and the chain moves to checarZona to look for a new trip. "ii" shows a
     * retry that restarts from the ad step.
     */
    private class enCurso extends AsyncTask<String,Void,String>{

        @Override
        protected String doInBackground(String... params) {
            // Looks up by driver id, matching what insertarViajes sent as idconductor.
            String cadena = servidor + "asho/viajescurso/obtener_viajecurso_por_id_conductor.php?idconductor="+idusuario;
            String obtener;
            try {
                URL url = new URL(cadena);
                Authenticator.setDefault(new Authenticator() {
                    protected PasswordAuthentication getPasswordAuthentication() {
                        return new PasswordAuthentication(usuario, contraseña.toCharArray());
                    }
                });
                HttpURLConnection connection = (HttpURLConnection)url.openConnection();
                connection.setRequestProperty("User-Agent", "Mozilla/5.0 (Linux; Android 1.5; es-ES) Ejemplo HTTP");
                int respuesta=connection.getResponseCode();
                StringBuilder result=new StringBuilder();
                if(respuesta== HttpURLConnection.HTTP_OK){
                    InputStream in=new BufferedInputStream(connection.getInputStream());
                    BufferedReader reader=new BufferedReader(new InputStreamReader(in));
                    String line;
                    while ((line=reader.readLine())!=null) result.append(line);
                    JSONObject respuestaJSON=new JSONObject(result.toString());
                    // Only the existence of a record matters; its contents are not read.
                    if ("1".equals(respuestaJSON.getString("estado"))){
                        obtener="curso";
                    }else {
                        obtener="no";
                    }
                    in.close();
                    reader.close();

                }else{
                    obtener="ii";
                }

                connection.disconnect();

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
            if (!s.contentEquals("no")){
                if (s.contentEquals("ii")){
                    Toast.makeText(c,accesoInternet,Toast.LENGTH_SHORT).show();
                    cel.setText("");
                    distanciaI.setText("");
                    distanciaF.setText("");
                    tarifaF.setText("Asho app no tiene acceso a internet");
                    tomar.setText("Buscar nuevamente");
                    tomar.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            locationmanager = (LocationManager) getSystemService(LOCATION_SERVICE);
                            if (!locationmanager.isProviderEnabled(LocationManager.GPS_PROVIDER)&&
                                    !locationmanager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)){
                                Toast.makeText(c,"Para usar la aplicación debe estar activado el GPS y/o permitir el acceso a tu ubicación revisa tu configuración",Toast.LENGTH_LONG).show();
                                finish();
                            }else{
                                publicidad pb=new publicidad();
                                pb.execute();
                            }
                        }
                    });
                }else{
                    // The phone text is left as it was; only the distance and fare lines change.
                    distanciaI.setText("");
                    distanciaF.setText("");
                    tarifaF.setText("Actualmente estas en curso");
                    tomar.setText("Continuar recorrido");
                    tomar.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Resuming needs GPS or network location; with neither, the activity
                            // finishes.
                            locationmanager = (LocationManager) getSystemService(LOCATION_SERVICE);
                            if (!locationmanager.isProviderEnabled(LocationManager.GPS_PROVIDER)&&
                                    !locationmanager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)){
                                Toast.makeText(c,"Activa tu ubicación para continuar con el viaje",Toast.LENGTH_LONG).show();
                                finish();
                            }else{
                                continuarRecorrido();
                            }
                        }
                    });
                }
            }else{
                // No trip in progress, so the chain looks for a zone and a new trip.
                checarZona cz=new checarZona();
                cz.execute();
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
     * Same support-number request as buscarSoporte, but the number goes to dialogReporte, the
     * blocking dialog for too many reports.
     */
    private class buscarSoporte1 extends AsyncTask<String,Void,String>{

        @Override
        protected String doInBackground(String... params) {
            String cadena = servidor + "asho/soporte/obtener_buzon_por_id.php?idsoporte=1";
            String obtener;
            try {
                URL url = new URL(cadena);
                Authenticator.setDefault(new Authenticator() {
                    protected PasswordAuthentication getPasswordAuthentication() {
                        return new PasswordAuthentication(usuario, contraseña.toCharArray());
                    }
                });
                HttpURLConnection connection = (HttpURLConnection)url.openConnection();
                connection.setRequestProperty("User-Agent", "Mozilla/5.0 (Linux; Android 1.5; es-ES) Ejemplo HTTP");
                int respuesta=connection.getResponseCode();
                StringBuilder result=new StringBuilder();
                if(respuesta== HttpURLConnection.HTTP_OK){
                    InputStream in=new BufferedInputStream(connection.getInputStream());
                    BufferedReader reader=new BufferedReader(new InputStreamReader(in));
                    String line;
                    while ((line=reader.readLine())!=null) result.append(line);
                    JSONObject respuestaJSON=new JSONObject(result.toString());
                    if ("1".equals(respuestaJSON.getString("estado"))){
                        obtener=respuestaJSON.getJSONObject("soporte").getString("numero");
                    }else {
                        obtener="no";
                    }
                    in.close();
                    reader.close();

                }else{
                    obtener="ii";
                }

                connection.disconnect();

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

        @Override
        protected void onPostExecute(String s) {
            p.cancel();
            if (!s.contentEquals("no")){
                if (s.contentEquals("ii")){
                    Toast.makeText(c,accesoInternet,Toast.LENGTH_SHORT).show();
                }else{
                    // A number was returned, so the driver is blocked with it.
                    dialogReporte(s);
                }

            }else if(s.contentEquals("no")){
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
     * Fetches the driver's report count. Under 6 the chain continues with enCurso; 6 or more
     * fetches the support number and blocks the driver through buscarSoporte1. "no" and "ii" show
     * a toast and finish the activity.
     */
    private class buscarReporte extends AsyncTask<String,Void,String>{

        @Override
        protected String doInBackground(String... params) {
            // Looks up the driver by idusuario, which leerenmemoria refreshes in onPreExecute.
            String cadena = servidor + "asho/conductores/conductores_obtener_uno_reportes.php?idusuario="+idusuario;
            String obtener;
            try {
                URL url = new URL(cadena);
                Authenticator.setDefault(new Authenticator() {
                    protected PasswordAuthentication getPasswordAuthentication() {
                        return new PasswordAuthentication(usuario, contraseña.toCharArray());
                    }
                });
                HttpURLConnection connection = (HttpURLConnection)url.openConnection();
                connection.setRequestProperty("User-Agent", "Mozilla/5.0 (Linux; Android 1.5; es-ES) Ejemplo HTTP");
                int respuesta=connection.getResponseCode();
                StringBuilder result=new StringBuilder();
                if(respuesta== HttpURLConnection.HTTP_OK){
                    InputStream in=new BufferedInputStream(connection.getInputStream());
                    BufferedReader reader=new BufferedReader(new InputStreamReader(in));
                    String line;
                    while ((line=reader.readLine())!=null) result.append(line);
                    JSONObject respuestaJSON=new JSONObject(result.toString());
                    if ("1".equals(respuestaJSON.getString("estado"))){
                        // The count comes back as a string and is parsed on the UI thread.
                        obtener=respuestaJSON.getJSONObject("conductor").getString("reportes");
                    }else {
                        obtener="no";
                    }
                    in.close();
                    reader.close();

                }else{
                    obtener="ii";
                }

                connection.disconnect();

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
            if (!s.contentEquals("no")){
                if (s.contentEquals("ii")){
                    Toast.makeText(c,accesoInternet,Toast.LENGTH_SHORT).show();
                    finish();
                }else{
                    // The count must be an integer string: "5" continues and "6" blocks.
                    if (Integer.parseInt(s)<6){
                        enCurso cv=new enCurso();
                        cv.execute();
                    }
                    else{

                        // Too many reports: the chain stops at the support dialog.
                        buscarSoporte1 bs=new buscarSoporte1();
                        bs.execute();
                    }
                }
            }else{
                // Any failure to read the count closes the screen instead of letting the driver
                // continue.
                Toast.makeText(c,"Algo salió mal intente nuevamente",Toast.LENGTH_SHORT).show();
                finish();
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
     * Fetches the driver's validity date and compares it with today's date. A date after today
     * continues to buscarReporte. Otherwise the trip count decides: under 101 shows
     * dialogViajesExtra, which still continues to buscarReporte, and 101 or more fetches the
     * support number through buscarSoporte. "no" and "ii" show a toast and finish.
     */
    private class entrarConductor extends AsyncTask<String,Void,String>{

        @Override
        protected String doInBackground(String... params) {
            // Endpoint for the driver's validity date.
            String cadena = servidor + "asho/conductores/conductores_obtener_uno_vigencia.php?idusuario="+idusuario;
            String obtener;
            try {
                URL url = new URL(cadena);
                Authenticator.setDefault(new Authenticator() {
                    protected PasswordAuthentication getPasswordAuthentication() {
                        return new PasswordAuthentication(usuario, contraseña.toCharArray());
                    }
                });
                HttpURLConnection connection = (HttpURLConnection)url.openConnection();
                connection.setRequestProperty("User-Agent", "Mozilla/5.0 (Linux; Android 1.5; es-ES) Ejemplo HTTP");
                int respuesta=connection.getResponseCode();
                StringBuilder result=new StringBuilder();
                if(respuesta== HttpURLConnection.HTTP_OK){
                    InputStream in=new BufferedInputStream(connection.getInputStream());
                    BufferedReader reader=new BufferedReader(new InputStreamReader(in));
                    String line;
                    while ((line=reader.readLine())!=null) result.append(line);
                    JSONObject respuestaJSON=new JSONObject(result.toString());
                    if ("1".equals(respuestaJSON.getString("estado"))){
                        obtener=respuestaJSON.getJSONObject("conductor").getString("vigencia");
                    }else {
                        obtener="no";
                    }
                    in.close();
                    reader.close();

                }else{
                    obtener="ii";
                }

                connection.disconnect();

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
            // Restarts location updates while the checks run.
            miubicación1();
            p.setMessage("Estamos verificando tus datos");
            p.show();
            p.setCancelable(false);
        }

        @Override
        protected void onPostExecute(String s) {
            p.cancel();
            if (!s.contentEquals("no")){
                if (s.contentEquals("ii")){
                    Toast.makeText(c,accesoInternet,Toast.LENGTH_SHORT).show();
                    finish();
                }else{
                    final Calendar vigencia = Calendar.getInstance();
                    // Formatting today with a date-only pattern and parsing it back drops the time
                    // of day, so the comparison is by calendar date.
                    SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
                    String fechaHoy = df.format(vigencia.getTime());
                    Date vigenciaComparar = Date.valueOf(fechaHoy);
                    // Date.valueOf needs the yyyy-mm-dd form and throws IllegalArgumentException
                    // for anything else.
                    Date conductorComparar = Date.valueOf(s);
                    // after is strict, so a validity date equal to today counts as expired.
                    if (conductorComparar.after(vigenciaComparar)) {
                        buscarReporte br=new buscarReporte();
                        br.execute();
                    }else{
                        // Example: tomados "100" shows the extra-trips dialog, while "101" goes to
                        // support.
                        if(Integer.parseInt(tomados)<101){
                            dialogViajesExtra(tomados);
                        }
                        else{
                            // The limit has been reached and validity has expired, so the driver
                            // is blocked with the support number.
                            buscarSoporte bs=new buscarSoporte();
                            bs.execute();
                        }

                    }
                }
            }else{
                Toast.makeText(c,"Algo salió mal intente nuevamente",Toast.LENGTH_SHORT).show();
                finish();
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
     * First check of the chain, started by the photo gate. It fetches the driver's taken-trip
     * count, stores it in tomados and starts entrarConductor. "no" and "ii" show a toast and
     * finish the activity.
     */
    private class obtenerTomados extends AsyncTask<String,Void,String>{

        @Override
        protected String doInBackground(String... params) {
            // Same driver lookup pattern, here returning the tomados value.
            String cadena = servidor + "asho/conductores/conductores_obtener_uno_tomados.php?idusuario="+idusuario;
            String obtener;
            try {
                URL url = new URL(cadena);
                Authenticator.setDefault(new Authenticator() {
                    protected PasswordAuthentication getPasswordAuthentication() {
                        return new PasswordAuthentication(usuario, contraseña.toCharArray());
                    }
                });
                HttpURLConnection connection = (HttpURLConnection)url.openConnection();
                connection.setRequestProperty("User-Agent", "Mozilla/5.0 (Linux; Android 1.5; es-ES) Ejemplo HTTP");
                int respuesta=connection.getResponseCode();
                StringBuilder result=new StringBuilder();
                if(respuesta== HttpURLConnection.HTTP_OK){
                    InputStream in=new BufferedInputStream(connection.getInputStream());
                    BufferedReader reader=new BufferedReader(new InputStreamReader(in));
                    String line;
                    while ((line=reader.readLine())!=null) result.append(line);
                    JSONObject respuestaJSON=new JSONObject(result.toString());
                    if ("1".equals(respuestaJSON.getString("estado"))){
                        obtener=respuestaJSON.getJSONObject("conductor").getString("tomados");
                    }else {
                        obtener="no";
                    }
                    in.close();
                    reader.close();

                }else{
                    obtener="ii";
                }

                connection.disconnect();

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
            miubicación1();
            p.setMessage("Estamos verificando tus datos");
            p.show();
            p.setCancelable(false);
        }

        @Override
        protected void onPostExecute(String s) {
            p.cancel();
            if (!s.contentEquals("no")){
                if (s.contentEquals("ii")){
                    Toast.makeText(c,accesoInternet,Toast.LENGTH_SHORT).show();
                    finish();
                }else{
                    // Stored as the server's string; entrarConductor and insertarTomados parse it.
                    tomados=s;
                    entrarConductor ec=new entrarConductor();
                    ec.execute();
                }
            }else{
                Toast.makeText(c,"Algo salió mal intente nuevamente",Toast.LENGTH_SHORT).show();
                finish();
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
     * Support-number lookup for the duplicate-plates case. The number appears in a cancelable
     * dialog, and the edit flow ends there.
     */
    private class buscarSoportePlacas extends AsyncTask<String,Void,String>{

        @Override
        protected String doInBackground(String... params) {
            String cadena = servidor + "asho/soporte/obtener_buzon_por_id.php?idsoporte=1";
            String obtener;
            try {
                URL url = new URL(cadena);
                Authenticator.setDefault(new Authenticator() {
                    protected PasswordAuthentication getPasswordAuthentication() {
                        return new PasswordAuthentication(usuario, contraseña.toCharArray());
                    }
                });
                HttpURLConnection connection = (HttpURLConnection)url.openConnection();
                connection.setRequestProperty("User-Agent", "Mozilla/5.0 (Linux; Android 1.5; es-ES) Ejemplo HTTP");
                int respuesta=connection.getResponseCode();
                StringBuilder result=new StringBuilder();
                if(respuesta== HttpURLConnection.HTTP_OK){
                    InputStream in=new BufferedInputStream(connection.getInputStream());
                    BufferedReader reader=new BufferedReader(new InputStreamReader(in));
                    String line;
                    while ((line=reader.readLine())!=null) result.append(line);
                    JSONObject respuestaJSON=new JSONObject(result.toString());
                    if ("1".equals(respuestaJSON.getString("estado"))){
                        obtener=respuestaJSON.getJSONObject("soporte").getString("numero");
                    }else {
                        obtener="no";
                    }
                    in.close();
                    reader.close();

                }else{
                    obtener="ii";
                }

                connection.disconnect();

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

        @Override
        protected void onPostExecute(String s) {
            p.cancel();
            if (!s.contentEquals("no")){
                if (s.contentEquals("ii")){
                    Toast.makeText(c,accesoInternet,Toast.LENGTH_SHORT).show();
                }else{
                    // Cancelable dialog, unlike the blocking support dialogs.
                    dialogSoportePlacas(s);
                }

            }else if(s.contentEquals("no")){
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
     * POSTs the edited vehicle data for idusuario and reports the outcome with a toast only; the
     * form has already closed by then.
     */
    private class actualizarInfo extends AsyncTask<String,Void,String>{

        @Override
        protected String doInBackground(String... params) {
            // POST endpoint for updating the driver's vehicle data.
            String cadena = servidor + "asho/conductores/conductores_actualizar_informacion.php";
            String msj;

            try {
                msj="";
                URL url = new URL(cadena);
                Authenticator.setDefault(new Authenticator() {
                    protected PasswordAuthentication getPasswordAuthentication() {
                        return new PasswordAuthentication(usuario, contraseña.toCharArray());
                    }
                });
                HttpURLConnection connection = (HttpURLConnection)url.openConnection();

                connection.setDoInput(true);
                connection.setDoOutput(true);
                connection.setUseCaches(false);
                connection.setRequestProperty("Content-Type","application/json");
                connection.setRequestProperty("Accept","application/json");
                connection.connect();

                JSONObject JSONparam=new JSONObject();
                JSONparam.put("idusuario",idusuario);
                // Brand, type and model are joined by single spaces, so "X", "Y" and "2015" become
                // "X Y 2015". buscarConductorDatos later splits this on spaces, so a value
                // containing a space shifts the parts read back.
                JSONparam.put("auto",autS+" "+tipS+" "+modS);
                JSONparam.put("color",colS);
                // On the No branch this is the original plate value.
                JSONparam.put("placas",placS);

                OutputStream os=connection.getOutputStream();
                BufferedWriter writer=new BufferedWriter(new OutputStreamWriter(os,"UTF-8"));
                writer.write(JSONparam.toString());
                writer.flush();
                writer.close();
                int respuesta=connection.getResponseCode();
                StringBuilder result=new StringBuilder();
                if(respuesta== HttpURLConnection.HTTP_OK){
                    BufferedReader reader=new BufferedReader(new InputStreamReader(connection.getInputStream()));
                    String line;
                    while ((line=reader.readLine())!=null) result.append(line);
                    JSONObject respuestaJSON=new JSONObject(result.toString());
                    String resultJSON=respuestaJSON.getString("estado");
                    if ("1".equals(resultJSON)){
                        msj="si";
                    }else if ("2".equals(resultJSON)){
                        msj="no";
                    }
                    reader.close();
                }else{
                    msj="ii";
                }

                connection.disconnect();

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

        @Override
        protected void onPostExecute(String s) {
            p.cancel();
            // Outcome shown as a toast only; nothing else on screen changes.
            if (s.contentEquals("si")){
                Toast.makeText(c,"Se han actualizado tus datos",Toast.LENGTH_LONG).show();
            }else if (s.contentEquals("ii")){
                Toast.makeText(c,accesoInternet,Toast.LENGTH_SHORT).show();
            }else{
                Toast.makeText(c,"No se han actualizado tus datos",Toast.LENGTH_LONG).show();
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
     * Checks whether placS is already registered. "si" means the plates are free and
     * actualizarInfo runs; "no" opens placasDialog; "ii" shows the connection toast.
     */
    private class buscarPlacas extends AsyncTask<String,Void,String>{

        @Override
        protected String doInBackground(String... params) {
            // The plate value is appended after encoding in doInBackground.
            String cadena = servidor + "asho/conductores/conductores_obtener_uno_placas.php?placas=";
            String obtener;
            try {
                // The plates are URL-encoded, so "ABC 123" becomes "ABC+123".
                URL url = new URL(cadena+URLEncoder.encode(placS, "UTF-8"));
                Authenticator.setDefault(new Authenticator() {
                    protected PasswordAuthentication getPasswordAuthentication() {
                        return new PasswordAuthentication(usuario, contraseña.toCharArray());
                    }
                });
                HttpURLConnection connection = (HttpURLConnection)url.openConnection();
                connection.setRequestProperty("User-Agent", "Mozilla/5.0 (Linux; Android 1.5; es-ES) Ejemplo HTTP");
                int respuesta=connection.getResponseCode();
                StringBuilder result=new StringBuilder();
                if(respuesta== HttpURLConnection.HTTP_OK){
                    InputStream in=new BufferedInputStream(connection.getInputStream());
                    BufferedReader reader=new BufferedReader(new InputStreamReader(in));
                    String line;
                    while ((line=reader.readLine())!=null) result.append(line);
                    JSONObject respuestaJSON=new JSONObject(result.toString());
                    // estado 1 indica que las placas ya están registradas
                    if ("1".equals(respuestaJSON.getString("estado"))){
                        obtener="no";
                    }else {
                        obtener="si";
                    }
                    in.close();
                    reader.close();

                }else{
                    obtener="ii";
                }

                connection.disconnect();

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
            if (s.contentEquals("si")){
                actualizarInfo ic=new actualizarInfo();
               ic.execute();
            }
            else if (s.contentEquals("no")){

                // The plates are taken, so the update is not sent.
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
     * Fetches the driver's record and returns eight fields joined by commas: auto, color, plates,
     * taken trips, successful trips, photo, user id and reports. onPostExecute uses only the first
     * three, splitting auto on spaces into brand, type and model for registrarDialog.
     */
    private class buscarConductorDatos extends AsyncTask<String,Void,String>{

        @Override
        protected String doInBackground(String... params) {
            // Driver lookup by idusuario, loaded in onPreExecute.
            String cadena = servidor + "asho/conductores/conductores_obtener_uno_viaje.php?idusuario="+idusuario;
            String obtener;
            try {
                URL url = new URL(cadena);
                Authenticator.setDefault(new Authenticator() {
                    protected PasswordAuthentication getPasswordAuthentication() {
                        return new PasswordAuthentication(usuario, contraseña.toCharArray());
                    }
                });
                HttpURLConnection connection = (HttpURLConnection)url.openConnection();
                connection.setRequestProperty("User-Agent", "Mozilla/5.0 (Linux; Android 1.5; es-ES) Ejemplo HTTP");
                int respuesta=connection.getResponseCode();
                StringBuilder result=new StringBuilder();
                if(respuesta== HttpURLConnection.HTTP_OK){
                    InputStream in=new BufferedInputStream(connection.getInputStream());
                    BufferedReader reader=new BufferedReader(new InputStreamReader(in));
                    String line;
                    while ((line=reader.readLine())!=null) result.append(line);
                    JSONObject respuestaJSON=new JSONObject(result.toString());
                    if ("1".equals(respuestaJSON.getString("estado"))){
                        // Field order matters: onPostExecute reads indexes 0 to 2 by position.
                        obtener=(
                                respuestaJSON.getJSONObject("conductor").getString("auto")+","+
                                        respuestaJSON.getJSONObject("conductor").getString("color")+","+
                                        respuestaJSON.getJSONObject("conductor").getString("placas")+","+
                                        respuestaJSON.getJSONObject("conductor").getString("tomados")+","+
                                        respuestaJSON.getJSONObject("conductor").getString("exitosos")+","+
                                        respuestaJSON.getJSONObject("conductor").getString("foto")+","+
                                        respuestaJSON.getJSONObject("conductor").getString("idusuario")+","+
                                        respuestaJSON.getJSONObject("conductor").getString("reportes"))
                        ;
                    }else {
                        obtener="no";
                    }
                    in.close();
                    reader.close();

                }else{
                    obtener="ii";
                }

                connection.disconnect();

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
            p.setMessage("Estamos buscando tus datos");
            p.show();
            p.setCancelable(false);
        }

        @Override
        protected void onPostExecute(String s) {
            p.cancel();
            if (!s.contentEquals("no")){
                if (s.contentEquals("ii")){
                    Toast.makeText(c,accesoInternet,Toast.LENGTH_SHORT).show();
                }else{
                    // A comma inside the auto or color value would shift the plates index.
                    String[] partes=s.split(",");
                    // With auto "X Y 2015", color "Rojo" and plates "ABC123", the form opens
                    // prefilled with X, Y, 2015, Rojo and ABC123; auto needs at least three
                    // space-separated parts.
                    String[] partesAuto=partes[0].split(" ");
                    registrarDialog(partesAuto[0],partesAuto[1],partesAuto[2],partes[1],partes[2]);
                }
            }else{
                Toast.makeText(c,"Algo salió mal intente nuevamente",Toast.LENGTH_SHORT).show();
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
     * Uploads the Base64 photo passed as params[0] together with the driver id. On "si" or "ii" it
     * returns to MenuActivity and finishes; on any other result it reopens the image chooser.
     */
    private class insertarFoto extends AsyncTask<String,Void,String>{

        @Override
        protected String doInBackground(String... params) {
            // POST endpoint that stores the driver's photo.
            String cadena = servidor + "asho/conductores/conductores_actualizar_foto.php";
            String msj;

            try {
                msj="";
                URL url = new URL(cadena);
                Authenticator.setDefault(new Authenticator() {
                    protected PasswordAuthentication getPasswordAuthentication() {
                        return new PasswordAuthentication(usuario, contraseña.toCharArray());
                    }
                });
                HttpURLConnection connection = (HttpURLConnection)url.openConnection();

                connection.setDoInput(true);
                connection.setDoOutput(true);
                connection.setUseCaches(false);
                connection.setRequestProperty("Content-Type","application/json");
                connection.setRequestProperty("Accept","application/json");
                connection.connect();

                JSONObject JSONparam=new JSONObject();
                JSONparam.put("idusuario",idusuario);
                // The full Base64 text, including the line breaks of Base64.DEFAULT, goes into the
                // JSON string.
                JSONparam.put("foto",params[0]);

                OutputStream os=connection.getOutputStream();
                BufferedWriter writer=new BufferedWriter(new OutputStreamWriter(os,"UTF-8"));
                writer.write(JSONparam.toString());
                writer.flush();
                writer.close();
                int respuesta=connection.getResponseCode();
                StringBuilder result=new StringBuilder();
                if(respuesta== HttpURLConnection.HTTP_OK){
                    BufferedReader reader=new BufferedReader(new InputStreamReader(connection.getInputStream()));
                    String line;
                    while ((line=reader.readLine())!=null) result.append(line);
                    JSONObject respuestaJSON=new JSONObject(result.toString());
                    String resultJSON=respuestaJSON.getString("estado");
                    if ("1".equals(resultJSON)){
                        msj="si";
                    }else if ("2".equals(resultJSON)){
                        msj="no";
                    }
                    reader.close();
                }else{
                    msj="ii";
                }

                connection.disconnect();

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
            // Tells the driver the screen closes when the upload ends, matching the navigation in
            // onPostExecute.
            p.setMessage("Al terminar se cerrara la app automáticamente");
            p.show();
            p.setCancelable(false);
        }

        @Override
        protected void onPostExecute(String s) {
            p.cancel();
            // Success leaves this screen; foto.txt already holds the new photo.
            if (s.contentEquals("si")){
                Toast.makeText(c,"Tu foto ha sido actualizada",Toast.LENGTH_SHORT).show();
                Intent i=new Intent(c,MenuActivity.class);
                startActivity(i);
                finish();
            }else if (s.contentEquals("ii")){
                Toast.makeText(c,accesoInternet,Toast.LENGTH_SHORT).show();
                Intent i=new Intent(c,MenuActivity.class);
                startActivity(i);
                finish();
            }else{
                Toast.makeText(c,"Ha ocurrido un error, vuelve a intentarlo",Toast.LENGTH_SHORT).show();
                obtenerFoto();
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
