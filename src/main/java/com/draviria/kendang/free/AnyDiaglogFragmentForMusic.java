package com.draviria.kendang.free;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Environment;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Song picker shown by the music buttons. It lists the files in the app's music folder and hands
 * the chosen file's absolute path to the activity's onMusicFileName.
 */
public class AnyDiaglogFragmentForMusic extends DialogFragment {

    /** The folder each drum screen creates: the app's external Music directory plus app_name. */
    static File musicFolder(Context context) {
        return new File(context.getExternalFilesDir(Environment.DIRECTORY_MUSIC) + "/" + context.getString(R.string.app_name));
    }

    /** The files in the music folder, sorted by name; empty when the folder is missing. */
    static List<File> songs(Context context) {
        List<File> songs = new ArrayList<>();
        File[] files = musicFolder(context).listFiles();
        if (files != null) {
            Arrays.sort(files);
            for (File file : files) {
                if (file.isFile()) {
                    songs.add(file);
                }
            }
        }
        return songs;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final List<File> songs = songs(requireContext());
        String[] names = new String[songs.size()];
        for (int i = 0; i < names.length; i++) {
            names[i] = songs.get(i).getName();
        }
        return new AlertDialog.Builder(requireContext())
                .setTitle("Musik")
                .setItems(names, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ((AnyDialogListenerMusic) requireActivity()).onMusicFileName(songs.get(which).getAbsolutePath());
                    }
                })
                .create();
    }
}
