// Replacement for the StorageChooser library (not served by Maven Central), written from the app's
// one caller: show() opens a folder chooser over the activity at external storage; the user opens
// sub-folders or ".." and selects the folder shown, whose absolute path goes to the listener.
// The builder's other options change nothing here.
package com.codekidlabs.storagechooser;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.FragmentManager;
import android.os.Environment;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class StorageChooser {

    public interface OnSelectListener {
        void onSelect(String path);
    }

    private final Activity activity;
    private OnSelectListener onSelectListener;

    private StorageChooser(Activity activity) {
        this.activity = activity;
    }

    public void show() {
        open(Environment.getExternalStorageDirectory());
    }

    public void setOnSelectListener(OnSelectListener listener) {
        onSelectListener = listener;
    }

    private void open(File folder) {
        File[] children = folder.listFiles(File::isDirectory);
        List<File> folders = new ArrayList<>();
        if (children != null) {
            Arrays.sort(children);
            folders.addAll(Arrays.asList(children));
        }
        String[] names = new String[folders.size() + 1];
        names[0] = "..";
        for (int i = 0; i < folders.size(); i++) {
            names[i + 1] = folders.get(i).getName();
        }
        new AlertDialog.Builder(activity)
                .setTitle(folder.getAbsolutePath())
                .setItems(names, (dialog, which) -> {
                    File next = which == 0 ? folder.getParentFile() : folders.get(which - 1);
                    open(next == null ? folder : next);
                })
                .setPositiveButton("Select", (dialog, which) -> {
                    if (onSelectListener != null) {
                        onSelectListener.onSelect(folder.getAbsolutePath());
                    }
                })
                .setNegativeButton("Cancel", null)
                .show();
    }

    public static class Builder {
        private Activity activity;

        public Builder withActivity(Activity activity) {
            this.activity = activity;
            return this;
        }

        public Builder withFragmentManager(FragmentManager fragmentManager) {
            return this;
        }

        public Builder withMemoryBar(boolean memoryBar) {
            return this;
        }

        public Builder allowCustomPath(boolean allowCustomPath) {
            return this;
        }

        public Builder shouldResumeSession(boolean resumeSession) {
            return this;
        }

        public Builder setType(String type) {
            return this;
        }

        public StorageChooser build() {
            return new StorageChooser(activity);
        }
    }
}
