/*
 * Lets the user browse directories and choose one, returning its path under "selectedDirectory".
 * Each listing shows non-hidden, dot-free subdirectories first, then the directory's JPEGs from
 * MediaFileUtils. JPEG rows cannot be clicked and show thumbnails loaded off the UI thread. Intent
 * extras tune the behaviour: allowExternalSdCard lets the up button climb above rootPath,
 * writableOnly blocks unwritable choices, showNoPhotoWarning asks for confirmation when a
 * directory has no JPEG, and showWarning shows a one-time notice. currentPath is shared by the up,
 * list, create-folder and select handlers and is the returned value.
 */
package com.garretra.middletier.ui;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.garretra.middletier.R;

import resources.ResourceStrings;

import app.ui.dialogs.InputDialog;
import app.ui.dialogs.MessageDialogs;
import app.ui.dialogs.ShowOnceDialog;
import app.ui.dialogs.TrailingSymbolFilter;

import app.util.BitmapUtils;
import app.util.MediaFileUtils;

import java.io.File;
import java.util.ArrayList;

public class SelectFolderActivity extends AppCompatActivity {

    /**
     * A missing or empty extra keeps the external storage default as the root.
     */
    public static String EXTRA_ROOT_DIRECTORY = "ROOT_DIRECTORY";
    private String currentPath;
    private String rootPath = Environment.getExternalStorageDirectory()
            .getAbsolutePath();
    private ArrayList<File> fileList;
    private ListView listView;

    /**
     * Minimum thumbnail width in pixels; narrower thumbnails are scaled up to a square of this
     * size. onCreate sets it from 48dp, and because the field is static every instance shares it.
     */
    private static int thumbnailSize = 96;

    /**
     * When true, the up button can climb above rootPath and the one-time warning is skipped.
     */
    private boolean allowExternalSdCard = false;

    private boolean showWarning = false;

    private boolean showNoPhotoWarning = false;
    private String noPhotoWarningMessage = "";

    private String notWritableMessage = "";

    /**
     * When true, selecting a directory that cannot be written shows notWritableMessage instead of
     * returning.
     */
    private boolean writableOnly = false;

    private boolean showCreateDirectoryButton = true;

    // Lists visible subdirectories first, followed by the directory's JPEG files.
    private void loadFiles(String directoryPath) {

        File parentDir = new File(directoryPath);
        File[] allFiles = parentDir.listFiles();

        if (allFiles != null && allFiles.length > 0) {
            MediaFileUtils.sortByName(allFiles);
        }

        fileList = new ArrayList<File>();

        // A null listing, such as for an unreadable directory, adds no directory rows, but the
        // JPEG scan below still runs.
        if (allFiles != null && allFiles.length > 0) {

            for (int i = 0; i < allFiles.length; i++) {

                // Names such as ".cache" or "a.b" are excluded along with hidden directories.
                if (allFiles[i].isDirectory()
                        && allFiles[i].getName().indexOf(".") < 0
                        && !allFiles[i].isHidden()) {
                    fileList.add(allFiles[i]);
                }
            }
        }

        // JPEGs are appended after all directories, in the newest-first order MediaFileUtils
        // returns.
        File[] jpgFiles = MediaFileUtils.listJpegsNewestFirst(parentDir);
        if (jpgFiles != null && jpgFiles.length > 0) {
            for (int i = 0; i < jpgFiles.length; i++) {
                fileList.add(jpgFiles[i]);
            }
        }

        // A fresh adapter makes the ListView read the rebuilt fileList.
        FolderAdapter fileAdapter = new FolderAdapter();
        listView.setAdapter(fileAdapter);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_folder);

        getSupportActionBar().hide();

        // setStatusBarColor exists only from API 21, so older devices keep the default status bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            getWindow().setStatusBarColor(0xFF59D9A4);
        }

        if (getIntent().getExtras() != null) {
            String extraRootDirectory = getIntent().getExtras().getString(
                    EXTRA_ROOT_DIRECTORY);

            if (extraRootDirectory != null && !extraRootDirectory.equals("")) {
                rootPath = extraRootDirectory;
            }
        }

        // showWarning defaults to true and showCreateDirectoryButton to true; the other flags
        // default to false.
        allowExternalSdCard = getIntent().getBooleanExtra(
                "allowExternalSdCard", false);
        showWarning = getIntent().getBooleanExtra("showWarning", true);
        showNoPhotoWarning = getIntent().getBooleanExtra("showNoPhotoWarning",
                false);
        noPhotoWarningMessage = getIntent().getStringExtra(
                "showNoPhotoWarningMessage");
        writableOnly = getIntent().getBooleanExtra("writableOnly", false);
        notWritableMessage = getIntent().getStringExtra("notWritableMessage");
        showCreateDirectoryButton = getIntent().getBooleanExtra(
                "showCreateDirectoryButton", true);

        // The create-folder button is always shown, whatever the caller asked.
        showCreateDirectoryButton = true;

        final TextView pathView = (TextView) findViewById(R.id.label);
        final ImageButton upButton = (ImageButton) findViewById(R.id.up_button);
        final ImageButton createFolderButton = (ImageButton) findViewById(R.id.create_folder_button);

        if (!showCreateDirectoryButton) {
            createFolderButton.setVisibility(View.GONE);
        }

        upButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // With allowExternalSdCard the button stays visible at every level. At the
                // filesystem root getParent returns null, so a click there does nothing. Otherwise
                // the button hides on reaching rootPath.
                File currentDir = new File(currentPath);

                String parentPath = currentDir.getParent();

                if (parentPath != null) {
                    currentPath = parentPath;

                    loadFiles(currentPath);
                    pathView.setText(currentPath);

                    if (allowExternalSdCard) {
                        upButton.setVisibility(View.VISIBLE);
                    } else {
                        if (currentPath.equals(rootPath)) {
                            upButton.setVisibility(View.GONE);
                        }
                    }

                }

            }
        });

        createFolderButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Asks for a folder name using TrailingSymbolFilter on the input and creates it
                // inside currentPath; cancel does nothing.
                final InputDialog inputDialog = new InputDialog(
                        SelectFolderActivity.this);

                inputDialog.show(ResourceStrings.getString(R.string.create_folder_title), ResourceStrings.getString(R.string.create_folder_message), ResourceStrings.getString(android.R.string.ok), ResourceStrings.getString(android.R.string.cancel), "", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {

                            String folderName = inputDialog.getText();
                            String trimmedName = folderName.trim();

                            // A blank or whitespace-only name creates nothing.
                            if (trimmedName == null || trimmedName.length() == 0) {
                                return;
                            }

                            // Joins with "/" and collapses a doubled slash. For example,
                            // currentPath "/" and name "Trips" give "//Trips", which becomes
                            // "/Trips".
                            String combinedPath = (currentPath + "/" + trimmedName)
                                    .replace("//", "/");

                            File newFile = new File(combinedPath);

                            // Only a single level is created; the list is reloaded whether or not
                            // mkdir succeeded.
                            newFile.mkdir();

                            loadFiles(currentPath);
                        }
                    }, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            // Do nothing.
                        }
                    }, new TrailingSymbolFilter(), R.style.AppCompatLightEmeraldDialog);
            }
        });

        // At start the up button is hidden unless external access is allowed and the root has a
        // parent.
        currentPath = rootPath;

        if (allowExternalSdCard) {
            if (new File(currentPath).getParent() == null) {
                upButton.setVisibility(View.GONE);
            }
        } else {
            upButton.setVisibility(View.GONE);
        }

        pathView.setText(currentPath);

        listView = (ListView) findViewById(R.id.folder_list);

        loadFiles(currentPath);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {

                // isEnabled disables JPEG rows, so clicks normally come from directory rows;
                // currentPath is set before the directory check.
                currentPath = fileList.get(position).getAbsolutePath();

                File selectedFile = new File(currentPath);

                if (selectedFile.isDirectory()) {
                    pathView.setText(currentPath);
                    loadFiles(currentPath);
                    upButton.setVisibility(View.VISIBLE);
                }

            }
        });

        Button selectButton = (Button) findViewById(R.id.select_button);

        selectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The directory shown, currentPath, is what gets returned; there is no separate
                // selection.
                File selectDirectory = new File(currentPath);

                // Unwritable is checked first. Then, if enabled, a directory with no newest JPEG
                // needs confirmation. Otherwise the result is returned at once.
                if (writableOnly && !selectDirectory.canWrite()) {

                    Toast.makeText(SelectFolderActivity.this,
                            notWritableMessage, Toast.LENGTH_LONG).show();

                } else if (showNoPhotoWarning
                        && MediaFileUtils.getNewestJpeg(selectDirectory) == null) {

                    // Returns only if the user confirms with OK; otherwise the activity stays
                    // open.
                    MessageDialogs messageDialogs = new MessageDialogs(
                            SelectFolderActivity.this);

                    messageDialogs.showOkCancel(null, noPhotoWarningMessage,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog,
                                                    int which) {
                                    Intent result = new Intent();

                                    result.putExtra("selectedDirectory",
                                            currentPath);
                                    setResult(Activity.RESULT_OK, result);
                                    finish();
                                }
                            }, R.style.AppCompatLightEmeraldDialog);
                } else {
                    Intent result = new Intent();

                    result.putExtra("selectedDirectory", currentPath);
                    setResult(Activity.RESULT_OK, result);
                    finish();
                }

            }
        });

        // The one-time warning, keyed "SELECT_DIRECTORY_WARNING", is shown only when browsing is
        // confined to the root.
        if (!allowExternalSdCard && showWarning) {
            ShowOnceDialog selectFolderDialog = new ShowOnceDialog(
                    "SELECT_DIRECTORY_WARNING", this, false);

            selectFolderDialog.setMessage(ResourceStrings.getString(R.string.select_directory_warning_message));
            selectFolderDialog.showDefault(false);
        }

        // Converts 48dp to pixels for this screen before any thumbnail loads.
        thumbnailSize = (int) BitmapUtils.dpToPx(48.0f, this);
    }

    public class FolderAdapter extends BaseAdapter {

        private LayoutInflater inflater;

        public FolderAdapter() {
            inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            return fileList.size();
        }

        @Override
        public boolean isEnabled(int position) {
            return fileList.get(position).isDirectory();
        }

        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // Reuses convertView through its ViewHolder tag, so padding and view lookups happen
            // only once per inflated row.
            ViewHolder holder;
            View result;

            if (convertView == null) {
                holder = new ViewHolder();

                result = inflater.inflate(R.layout.list_item, null);

                holder.nameView = (TextView) result.findViewById(R.id.label);

                holder.thumbnail = (ImageView) result.findViewById(R.id.icon);

                final float scale = getResources().getDisplayMetrics().density;
                // Converts dp to pixels with rounding. At density 2.0, 15*2+0.5 gives 30 and
                // 10*2+0.5 gives 20.
                int paddingPixels = (int) (15 * scale + 0.5f);
                int topPixels = (int) (10 * scale + 0.5f);

                // Before the row is attached, getRootView reaches the row's top-level view, so the
                // whole row gets the padding.
                holder.thumbnail.getRootView().setPadding(
                        paddingPixels, topPixels, paddingPixels,
                        topPixels);
                holder.nameView.setPadding(topPixels, 0, topPixels, 0);

                result.setTag(holder);
            } else {
                result = convertView;
                holder = (ViewHolder) convertView.getTag();
            }

            // Records which position this holder now shows, so a late thumbnail for an earlier
            // position can be discarded.
            holder.position = position;

            final File file = fileList.get(position);
            holder.nameView.setText(file.getName());

            // Directories and non-JPEG files get the placeholder icon; JPEG files get an
            // asynchronous thumbnail load.
            if (!file.isFile()
                    || !MediaFileUtils.isJpegName(file.getAbsolutePath())) {
                holder.thumbnail.setImageResource(R.drawable.placeholder_icon);
            } else {
                final AsyncTask<ViewHolder, Void, Bitmap> thumbnailLoader = new AsyncTask<ViewHolder, Void, Bitmap>() {

                    private ViewHolder holder;

                    @Override
                    protected Bitmap doInBackground(ViewHolder... args) {
                        holder = args[0];
                        Bitmap thumbnail = null;

                        try {
                            thumbnail = MediaFileUtils.getThumbnailForPath(
                                    getContentResolver(),
                                    file.getAbsolutePath());

                            // For example, a 64px-wide thumbnail with thumbnailSize 96 becomes
                            // 96x96. Wider ones keep their size.
                            if (thumbnail.getWidth() < thumbnailSize) {
                                thumbnail = Bitmap.createScaledBitmap(
                                        thumbnail, thumbnailSize,
                                        thumbnailSize, false);
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }

                        return thumbnail;
                    }

                    @Override
                    protected void onPostExecute(Bitmap thumbnail) {
                        super.onPostExecute(thumbnail);
                        // Skips the bitmap if the recycled row now shows a different position.
                        if (thumbnail != null && holder.position == position) {
                            holder.thumbnail.setImageBitmap(thumbnail);
                        }
                    }

                };

                thumbnailLoader.execute(holder);
            }

            return result;
        }

    }

    /**
     * Per-row cache of the views plus the position currently bound, used by the thumbnail loader.
     */
    class ViewHolder {
        TextView nameView;
        ImageView thumbnail;
        int position;
    }

}
