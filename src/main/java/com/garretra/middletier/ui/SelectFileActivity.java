/*
 * Lets the user browse directories under a root and pick one file, optionally limited to one
 * extension, and returns the file's absolute path to the caller. loadFiles rebuilds fileList for a
 * directory and installs a fresh adapter on listView. The list click, up button and select button
 * all share currentPath, selectedFile and fileList. listView must be assigned before the first
 * loadFiles call. Select stays disabled until a non-directory row is clicked, so selectedFile is a
 * file whenever the select button fires.
 */
package com.garretra.middletier.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.garretra.middletier.R;

import app.util.MediaFileUtils;

import java.io.File;
import java.util.ArrayList;

public class SelectFileActivity extends Activity {

    /**
     * Intent extra keys read in onCreate; extraSelectedFile is the key under which the chosen path
     * is returned.
     */
    public static String extraExtension = "extension";
    public static String extraSelectedFile = "selectedFile";
    public static String extraTitle = "title";
    public static String extraSelectText = "select";
    public static String extraCancelText = "cancel";
    public static String extraRootDirectory = "root directory";

    /**
     * Directory currently listed; the up button hides once it equals rootPath.
     */
    private String currentPath;
    private String rootPath = Environment.getExternalStorageDirectory()
            .getAbsolutePath();
    private String extensionFilter = null;

    /**
     * Last clicked row; it may be a directory, but select is enabled only after a file click.
     */
    private File selectedFile;
    /**
     * Rows backing the adapter, indexed by list position.
     */
    private ArrayList<File> fileList;
    private ListView listView;

    /**
     * Keeps directories whose names contain no dot and non-directory files whose extension, as
     * MediaFileUtils.getExtension returns it, equals extensionFilter ignoring case. A null filter
     * keeps every file. Entries stay in the order left by sortByName, with directories and files
     * mixed. For example, the directory "backup.old" is dropped.
     */
    private void loadFiles(String directoryPath) {

        File parentDir = new File(directoryPath);
        File[] allFiles = parentDir.listFiles();

        // Unreadable directories yield null; show them as empty.
        if (allFiles == null) {
            allFiles = new File[0];
        }

        MediaFileUtils.sortByName(allFiles);

        // A new list per call replaces the previous directory's rows.
        fileList = new ArrayList<File>();

        for (int i = 0; i < allFiles.length; i++) {

            if (allFiles[i].isDirectory()
                    && allFiles[i].getName().indexOf(".") < 0) {
                fileList.add(allFiles[i]);
            } else if (!allFiles[i].isDirectory()
                    && (extensionFilter == null || MediaFileUtils.getExtension(
                    allFiles[i].getAbsolutePath()).equalsIgnoreCase(
                    extensionFilter))) {
                fileList.add(allFiles[i]);
            }
        }

        // A new adapter is needed so the ListView reads the replaced fileList.
        FileAdapter fileAdapter = new FileAdapter();
        listView.setAdapter(fileAdapter);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_select_file);

        // The launching intent must carry an extras bundle; every extra except the root may be
        // null.
        extensionFilter = getIntent().getExtras().getString(extraExtension);
        String title = getIntent().getExtras().getString(extraTitle);
        String selectText = getIntent().getExtras().getString(extraSelectText);
        String cancelText = getIntent().getExtras().getString(extraCancelText);
        rootPath = getIntent().getExtras().getString(extraRootDirectory);

        // A missing root directory falls back to external storage.
        if (rootPath == null) {
            rootPath = Environment.getExternalStorageDirectory()
                    .getAbsolutePath();
        }

        final TextView pathView = (TextView) findViewById(R.id.path_text);
        TextView titleView = (TextView) findViewById(R.id.title_text);
        final ImageButton upButton = (ImageButton) findViewById(R.id.up_button);
        final Button selectButton = (Button) findViewById(R.id.select_button);
        Button cancelButton = (Button) findViewById(R.id.cancel_button);

        titleView.setText(title);
        selectButton.setText(selectText);
        cancelButton.setText(cancelText);

        upButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Moves to the parent directory and reloads it. Select is disabled because the
                // previously clicked file is no longer shown.
                File currentDir = new File(currentPath);

                String parentPath = currentDir.getParent();

                if (parentPath != null) {
                    currentPath = parentPath;

                    loadFiles(currentPath);
                    pathView.setText(currentPath);

                    if (currentPath.equals(rootPath)) {
                        upButton.setVisibility(View.GONE);
                    }
                }

                selectButton.setEnabled(false);
            }
        });

        // Browsing starts at the root, so there is nothing to go up to.
        upButton.setVisibility(View.GONE);

        currentPath = rootPath;
        pathView.setText(currentPath);

        listView = (ListView) findViewById(R.id.file_list);

        loadFiles(currentPath);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {

                // The position indexes fileList directly because getItem returns only the
                // position.
                selectedFile = fileList.get(position);

                // A directory click navigates into it. A file click shows its path and enables
                // select.
                if (selectedFile.isDirectory()) {

                    currentPath = selectedFile.getAbsolutePath();
                    pathView.setText(currentPath);
                    loadFiles(currentPath);
                    upButton.setVisibility(View.VISIBLE);

                    selectButton.setEnabled(false);
                } else {
                    pathView.setText(selectedFile.getAbsolutePath());
                    selectButton.setEnabled(true);
                }
            }
        });

        selectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Returns RESULT_OK with the absolute path under extraSelectedFile.
                Intent result = new Intent();

                result.putExtra(extraSelectedFile,
                        selectedFile.getAbsolutePath());
                setResult(Activity.RESULT_OK, result);
                finish();
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent result = new Intent();
                setResult(Activity.RESULT_CANCELED, result);
                finish();
            }
        });

        // Nothing is selectable until a file row is clicked.
        selectButton.setEnabled(false);
    }

    public class FileAdapter extends BaseAdapter {

        private LayoutInflater inflater;

        public FileAdapter() {
            inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            return fileList.size();
        }

        @Override
        public Object getItem(int position) {
            // Returns the position, not the File; callers read fileList themselves.
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {

            // A new row is inflated on every call. Only file rows get file_icon; directory rows
            // keep the layout's default icon.
            View result = inflater.inflate(R.layout.list_item, null);

            TextView nameTextView = (TextView) result
                    .findViewById(R.id.label);
            nameTextView.setText(fileList.get(position).getName());

            if (fileList.get(position).isFile()) {
                ImageView iconImageView = (ImageView) result.findViewById(R.id.icon);
                iconImageView.setImageResource(R.drawable.file_icon);
            }

            return result;
        }

    }

}
