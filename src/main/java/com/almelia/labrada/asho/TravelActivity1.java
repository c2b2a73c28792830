package com.almelia.labrada.asho;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

public class TravelActivity1 extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //el mapa del conductor (MapaFragment) y la tarifa (TarifaFragment)
        setContentView(R.layout.activity_travel1);
    }
}
