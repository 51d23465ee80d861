/*
 * Gets persistent read and write access to a document tree that must contain the directory passed
 * in the intent, then saves that tree in AppSettings and, if an image path was passed, stamps that
 * image. onCreate reads the extras and opens an explanation dialog whose button starts the system
 * tree picker. onActivityResult takes the grant, checks that the tree exists and is readable and
 * writable, and compares its resolved path with the selected directory: on a match it saves the
 * settings, stamps and finishes, otherwise it offers to try again or cancel.
 */
package com.garretra.cameratimestamp;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.Typeface;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import resources.ResourceStrings;

import com.garretra.cameraautotimestamp.R;

import settings.AppSettings;

import app.stamp.PhotoStamper;
import app.stamp.StampText;
import app.stamp.StoragePathResolver;
import app.ui.dialogs.MessageDialogs;

import app.util.DialogUtils;
import app.util.FontCache;
import android.support.v4.provider.DocumentFile;

import java.io.File;

public class WritePermissionsActivity extends AppCompatActivity {

    /**
     * Matched in onActivityResult to find the picker's reply.
     */
    private static int REQUEST_CODE_OPEN_DOCUMENT_TREE = 1003;
    /**
     * Intent extra keys; the directory is required, the image path may be absent.
     */
    public static String EXTRA_SELECTED_DIRECTORY = "SELECTED_DIRECTORY";
    public static String EXTRA_IMAGE_PATH = "IMAGE_PATH";
    private String imagePath;
    private String directoryPath;
    private File selectedDir;

    /**
     * Loads the configured typeface, stamps imagePath honoring the keep-original setting, then
     * reports the outcome. Codes 4 and 8 mean stamped; any other code shows a failure toast.
     */
    private void stampImage() {
        if(AppSettings.isFontFileCustom()){
            Typeface typeface = FontCache.loadFileFont(new File(CameraAutoTimestampAppDetailActivity.getFontsDirectoryPath(), AppSettings.getFontFile()), Typeface.DEFAULT);
            AppSettings.setTypeface(typeface);
        } else{
            Typeface typeface = FontCache.loadAssetFont(getAssets(), AppSettings.getFontFile(), Typeface.DEFAULT);
            AppSettings.setTypeface(typeface);
        }

        StampText stampText = PhotoStamper.addTimestamp(imagePath, false, false, WritePermissionsActivity.this, AppSettings.getTypeface(), AppSettings.isKeepOriginal());

        int resultCode = stampText.getSequence();
        // 4: stamped, 8: stamped without city name
        if (resultCode == 4 || resultCode == 8) {
            // update the gallery (in order for the pictures to be added to the picture gallery app)
            try {
                String[] temp = new String[1];
                temp[0] = stampText.getTitle();
                // Scan errors are ignored because the stamp itself already succeeded.
                MediaScannerConnection.scanFile(getApplicationContext(), temp, null, null);
            } catch (Exception e1) {
                // do nothing
            }
            if (resultCode == 8) {
                DialogUtils.showColoredToast(WritePermissionsActivity.this, ResourceStrings.getString(R.string.city_name_unavailable), Color.RED, Toast.LENGTH_LONG);
            } else {
                // The message depends on whether the original was kept or stamped over.
                Toast.makeText(WritePermissionsActivity.this, ResourceStrings.getString(AppSettings.isKeepOriginal()?R.string.timestamped_copy_created:R.string.timestamp_added), Toast.LENGTH_SHORT).show();
            }
        } else {
            Toast.makeText(WritePermissionsActivity.this, ResourceStrings.getString(R.string.fail_add_timestamp), Toast.LENGTH_SHORT).show();
        }
    }

    private void showDirectoryDialog() {
        final View dialogView = View.inflate(this, R.layout.photo_directory_selection2, null);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);


        builder.setTitle(ResourceStrings.getString(R.string.app_name_auto_timestamp));
        builder.setCancelable(true);
        builder.setView(dialogView);

        final AlertDialog dialog = builder.create();

        dialog.show();
        DialogUtils.tintDialogTitle(dialog, getResources().getColor(R.color.emerald_color));


        Button button = (Button) dialogView.findViewById(R.id.buttonOK);
        button.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The dialog is dismissed before the picker opens; EXTRA_LOCAL_ONLY asks for local
                // storage only.
                DialogUtils.dismissSafely(dialog);
                Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
                intent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
                startActivityForResult(intent, REQUEST_CODE_OPEN_DOCUMENT_TREE);
            }
        });
    }

    @SuppressLint("NewApi")
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        if (requestCode == REQUEST_CODE_OPEN_DOCUMENT_TREE) {
            if (resultCode == Activity.RESULT_OK) {
                if (resultData != null) {
                    Uri uri = resultData.getData();

                    int takeFlags = resultData.getFlags();
                    // Only the read and write grant bits from the result are kept, as
                    // takePersistableUriPermission accepts.
                    takeFlags &= (Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    try {
                        // Throws a SecurityException when no persistable grant was given, which
                        // ends the flow with a toast.
                        getContentResolver().takePersistableUriPermission(uri, takeFlags);
                    } catch (Exception e) {
                        Toast.makeText(this, R.string.permission_not_granted, Toast.LENGTH_LONG).show();
                        return;
                    }

                    DocumentFile documentDir = DocumentFile.fromTreeUri(this, uri);
                    if (!documentDir.exists()) {
                        Toast.makeText(this, R.string.directory_not_exist, Toast.LENGTH_LONG).show();
                        return;
                    } else {
                        if (!(documentDir.canRead() && documentDir.canWrite())) {
                            Toast.makeText(this, R.string.directory_cant_write, Toast.LENGTH_LONG).show();
                            return;
                        }
                    }

                    // Filesystem path of the chosen tree, compared below with the selected
                    // directory.
                    String pathUri = StoragePathResolver.getPathFromTreeUri(uri, this);

                    // Both paths get a trailing slash, so the tree must be the directory or one of
                    // its parents: tree /storage/emulated/0/DCIM matches
                    // /storage/emulated/0/DCIM/Camera, but does not match
                    // /storage/emulated/0/DCIMX.
                    if ((selectedDir.getAbsolutePath() + "/").startsWith(pathUri.endsWith("/") ? pathUri : pathUri + "/")) {
                        // correct
                        AppSettings.setDirectory(selectedDir.getAbsolutePath());
                        AppSettings.setDirectoryUriPath(pathUri);
                        AppSettings.setDirectoryUri(uri.toString());
                        AppSettings.setUseDirectoryUri(true);

                        // Stamping runs only after the settings above are saved and only if the
                        // caller passed an image.
                        if (imagePath != null) stampImage();

                        finish();
                    } else {
                        // not correct
                        MessageDialogs mDialog = new MessageDialogs(this);

                        // Try again reopens the explanation dialog and the picker; cancel finishes
                        // the activity.
                        mDialog.showWithListeners(null, ResourceStrings.getString(R.string.wrong_directory) + " \n" + selectedDir.getAbsolutePath(),
                                ResourceStrings.getString(R.string.try_again), ResourceStrings.getString(android.R.string.cancel), new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {

                                        showDirectoryDialog();

                                    }
                                }, new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {

                                        finish();

                                    }
                                });
                    }
                } else {
                    // error
                }
            } else {
                // error
                Toast.makeText(this, R.string.permission_not_granted, Toast.LENGTH_LONG).show();
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_camera_auto_timestamp_permissions);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        AppSettings.init(this);

        Bundle extras = getIntent().getExtras();
        directoryPath = extras.getString(EXTRA_SELECTED_DIRECTORY);
        // Throws if the launching intent has no extras or no directory extra.
        selectedDir = new File(directoryPath);
        imagePath = extras.getString(EXTRA_IMAGE_PATH);

        // The search runs on a lowercased copy, but the cut is made in the original, so its case
        // is kept; e.g. /storage/emulated/0/DCIM/Camera becomes DCIM/Camera.
        int index = directoryPath.toLowerCase().indexOf("/dcim/");
        if (index >= 0) {
            directoryPath = directoryPath.substring(index + 1);
        }

        // The dialog opens at once; everything after it depends on the picker's reply.
        showDirectoryDialog();

        getSupportActionBar().hide();

        // setStatusBarColor exists only from Lollipop on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(0xff59d9a4);

        }
    }


}
