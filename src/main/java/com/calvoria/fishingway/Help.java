/*
 * Help screen: it shows the help layout, sets the shared title bar text to the help string, and
 * closes when the title bar's back area is tapped.
 */
package com.calvoria.fishingway;

import android.os.Bundle;
import android.support.constraint.ConstraintLayout;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;

public class Help extends AppCompatActivity {
    private ConstraintLayout clBack_title;
    private TextView tvTitle_title;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help);
        tvTitle_title = findViewById(R.id.tvTitle_title);
        tvTitle_title.setText(R.string.help);
        clBack_title = findViewById(R.id.clBack_title);
        clBack_title.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // finish() returns to whichever screen started this one.
                finish();
            }
        });
    }
}
