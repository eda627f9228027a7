package com.leon.lfilepickerlibrary;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

/**
 * Stand-in for LFilePicker's picker screen: lists the files, or the folders, of the storage root
 * and returns the one picked, as "paths" (a list) for a file or "path" for a folder. Files are
 * kept to the extension filter and to the size limit (at most the size, or at least it when
 * isGreater). Back cancels.
 */
public class PickerActivity extends Activity {
    static final String EXTRA_TITLE = "title";
    static final String EXTRA_CHOOSE_FILE = "chooseFile";
    static final String EXTRA_FILTER = "fileFilter";
    static final String EXTRA_FILE_SIZE = "fileSize";
    static final String EXTRA_IS_GREATER = "isGreater";

    private final ArrayList<File> entries = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        boolean chooseFile = intent.getBooleanExtra(EXTRA_CHOOSE_FILE, true);
        setTitle(intent.getStringExtra(EXTRA_TITLE));

        File[] files = Environment.getExternalStorageDirectory().listFiles();
        ArrayList<String> names = new ArrayList<>();
        for (File file : files == null ? new File[0] : files) {
            if (chooseFile ? file.isFile() && accepts(file, intent) : file.isDirectory()) {
                entries.add(file);
                names.add(file.getName());
            }
        }

        ListView list = new ListView(this);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, names));
        list.setOnItemClickListener((parent, view, position, id) -> {
            String path = entries.get(position).getAbsolutePath();
            Intent result = new Intent();
            if (chooseFile) {
                result.putStringArrayListExtra("paths", new ArrayList<>(Arrays.asList(path)));
            } else {
                result.putExtra("path", path);
            }
            setResult(RESULT_OK, result);
            finish();
        });
        setContentView(list);
    }

    private static boolean accepts(File file, Intent intent) {
        long limit = intent.getLongExtra(EXTRA_FILE_SIZE, 0);
        boolean isGreater = intent.getBooleanExtra(EXTRA_IS_GREATER, false);
        if (limit > 0 && (isGreater ? file.length() < limit : file.length() > limit)) {
            return false;
        }
        String[] extensions = intent.getStringArrayExtra(EXTRA_FILTER);
        if (extensions == null || extensions.length == 0) {
            return true;
        }
        String name = file.getName().toLowerCase(Locale.ROOT);
        for (String extension : extensions) {
            if (name.endsWith("." + extension.toLowerCase(Locale.ROOT))) {
                return true;
            }
        }
        return false;
    }
}
