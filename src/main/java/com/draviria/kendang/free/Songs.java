/*
 * Lists the music folder's file names in the sorted order of AnyDiaglogFragmentForMusic.songs, one
 * row each. The rows have no click handling.
 */
package com.draviria.kendang.free;

import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Lists the songs in the app's music folder, the folder that the song picker reads.
 */
public class Songs extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        List<String> names = new ArrayList<>();
        // A missing folder yields an empty list, so the screen then shows no rows instead of
        // failing.
        for (File song : AnyDiaglogFragmentForMusic.songs(this)) {
            names.add(song.getName());
        }
        ListView list = new ListView(this);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, names));
        setContentView(list);
    }
}
