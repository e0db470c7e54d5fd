package com.drasaren.Media.aghani.zaman;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/*
 * The launcher: lists the album screens named in R.array.activity_000_classes, each by its
 * activity's label, and opens the one tapped.
 */
public class Activity000 extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final String[] classes = getResources().getStringArray(R.array.activity_000_classes);
        String[] labels = new String[classes.length];
        for (int i = 0; i < classes.length; i++) {
            try {
                labels[i] = getPackageManager().getActivityInfo(new ComponentName(this, classes[i]), 0)
                        .loadLabel(getPackageManager()).toString();
            } catch (PackageManager.NameNotFoundException e) {
                labels[i] = classes[i];
            }
        }
        ListView list = new ListView(this);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, labels));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                startActivity(new Intent().setClassName(Activity000.this, classes[position]));
            }
        });
        setContentView(list);
    }
}
