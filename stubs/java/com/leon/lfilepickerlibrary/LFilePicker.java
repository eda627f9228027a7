package com.leon.lfilepickerlibrary;

import android.app.Activity;
import android.content.Intent;

/**
 * Stand-in for LFilePicker's builder, which no registry serves. start() opens PickerActivity for
 * result on the given activity with the given request code.
 */
public class LFilePicker {
    private Activity activity;
    private int requestCode;
    private final Intent options = new Intent();

    public LFilePicker withActivity(Activity activity) {
        this.activity = activity;
        return this;
    }

    public LFilePicker withRequestCode(int requestCode) {
        this.requestCode = requestCode;
        return this;
    }

    public LFilePicker withTitle(String title) {
        options.putExtra(PickerActivity.EXTRA_TITLE, title);
        return this;
    }

    /** The stand-in picks one entry at a time whatever the mode. */
    public LFilePicker withMutilyMode(boolean multiMode) {
        return this;
    }

    public LFilePicker withIsGreater(boolean isGreater) {
        options.putExtra(PickerActivity.EXTRA_IS_GREATER, isGreater);
        return this;
    }

    public LFilePicker withFileSize(long fileSize) {
        options.putExtra(PickerActivity.EXTRA_FILE_SIZE, fileSize);
        return this;
    }

    /** true chooses a file, false a folder. */
    public LFilePicker withChooseMode(boolean chooseFile) {
        options.putExtra(PickerActivity.EXTRA_CHOOSE_FILE, chooseFile);
        return this;
    }

    public LFilePicker withFileFilter(String[] extensions) {
        options.putExtra(PickerActivity.EXTRA_FILTER, extensions);
        return this;
    }

    public void start() {
        Intent intent = new Intent(options).setClass(activity, PickerActivity.class);
        activity.startActivityForResult(intent, requestCode);
    }
}
