/*
 * Lets the user walk the folder tree from the folder in the START_PATH extra and hands back the
 * folder being shown. open() sets currentFolder and refills both the folders list and the list
 * view, so position 0 is ".." and position n is folders[n - 1]. The click listener relies on that
 * offset. Select returns currentFolder's absolute path as RESULT_PATH with RESULT_OK, while going
 * back sets no result, so the caller sees RESULT_CANCELED.
 */
package com.gartenia.attachmentdownload;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Folder chooser started by AttachmentDownloadActivity: opens at START_PATH, lists ".." and the
 * sub-folders, and Select returns the folder shown as RESULT_PATH.
 */
public class FileDialog extends Activity {
	private File currentFolder;
	private final List<File> folders = new ArrayList<File>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.file_dialog);
		open(new File(getIntent().getStringExtra("START_PATH")));

		((ListView)findViewById(R.id.list)).setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// At the filesystem root getParentFile() is null, so ".." there leaves the view as
				// it is.
				File next = position == 0 ? currentFolder.getParentFile() : folders.get(position - 1);
				if (next != null) {
					open(next);
				}
			}
		});
		findViewById(R.id.select).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setResult(RESULT_OK, new Intent().putExtra("RESULT_PATH", currentFolder.getAbsolutePath()));
				finish();
			}
		});
	}

	private void open(File folder) {
		currentFolder = folder;
		folders.clear();
		// listFiles() gives null for a folder it cannot list, and the list then holds only "..".
		File[] children = folder.listFiles();
		if (children != null) {
			// Sorting File objects orders them by path name, so sub-folders appear in name order.
			Arrays.sort(children);
			for (File child : children) {
				if (child.isDirectory()) {
					folders.add(child);
				}
			}
		}
		List<String> names = new ArrayList<String>();
		names.add("..");
		for (File child : folders) {
			names.add(child.getName());
		}
		((TextView)findViewById(R.id.path)).setText(folder.getAbsolutePath());
		((ListView)findViewById(R.id.list)).setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, names));
	}
}
