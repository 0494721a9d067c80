/*
 * Displays the activity_main layout and nothing more: no views are looked up, no state is kept and
 * no events are handled here.
 */
package com.velveza.callbreakmultiplayer.ui.activities;

import android.os.Bundle;
import androidx.appcompat.app.AppCompatActivity;

import com.velveza.callbreakmultiplayer.R;

public class MainActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
    }
}
