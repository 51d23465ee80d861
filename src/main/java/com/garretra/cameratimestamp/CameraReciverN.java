/*
 * Stamps the date and time onto a photo whose file path arrives in the broadcast's path extra,
 * with no SDK gate and no MediaStore lookup. After the permission, JPEG and EXIF checks, onReceive
 * picks direct file writing or a stored document-tree permission, depending on whether the folder
 * lies under primary external storage. It then calls PhotoStamper.addTimestamp. The static
 * AppSettings, PhotoStamper.customDateFormats and lastProcessed preferences are the same ones the
 * content-URI receiver uses, so a file stamped by either is skipped if it arrives again within
 * five seconds.
 */
package com.garretra.cameratimestamp;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Environment;
import android.widget.Toast;

import android.media.ExifInterface;
import android.support.v4.content.ContextCompat;
import android.support.v4.provider.DocumentFile;

import com.garretra.cameraautotimestamp.R;

import app.stamp.PhotoStamper;
import app.stamp.PictureCounter;
import app.stamp.StampDatabase;
import app.stamp.StampText;

import app.util.DialogUtils;
import app.util.FileLog;
import app.util.FontCache;
import app.util.MediaFileUtils;
import app.util.Prefs;

import resources.ResourceStrings;

import java.io.File;

import settings.AppSettings;

public class CameraReciverN extends BroadcastReceiver
{

    /**
     * Write access is required on every version; read access only from Jelly Bean on.
     */
    private boolean hasStoragePermission(Context context)
    {
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
            return false;
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN || ContextCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Null means there is no DateTime tag or the file is unreadable; exceptions never reach the
     * caller.
     */
    public static String readExifDateTime(String imagePath)
    {
        String dateTime = null;
        try
        {
            ExifInterface exif = new ExifInterface(imagePath);
            dateTime = exif.getAttribute(ExifInterface.TAG_DATETIME);
            return dateTime;
        }
        catch (Exception e)
        {
            return dateTime;
        }
    }

    /**
     * A directory counts as inside when its absolute path contains the primary storage path
     * anywhere.
     */
    private boolean isOutsideExternalStorage(File file)
    {
        File esd = Environment.getExternalStorageDirectory();
        return !file.getAbsolutePath().contains(esd.getAbsolutePath());
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {

        AppSettings.init(context);

        if (AppSettings.isEnabled())
        {
            // A missing permission opens the storage permission activity in a new task, since a
            // receiver's context is not an activity, and this photo is skipped.
            if (!hasStoragePermission(context))
            {
                Intent permissionsIntent = new Intent(context, CameraAutoTimestampPermissionsActivity2.class);
                permissionsIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                context.startActivity(permissionsIntent);
                return;
            }

            // Custom formats, marked by a value of 1000 or above, are loaded once into the static
            // field.
            if (PhotoStamper.customDateFormats == null && AppSettings.getDateTimeFormat() >= 1000)
            {
                StampDatabase db = new StampDatabase(context);
                PhotoStamper.customDateFormats = db.getAllDateFormats();
            }

            // The sender must put the absolute file path in the path extra; without it only an
            // error toast is shown.
            String path = intent.getStringExtra("path");

            if (path == null)
            {
                Toast.makeText(context, ResourceStrings.getString(R.string.error) + ": " + ResourceStrings.getString(R.string.no_image_path), Toast.LENGTH_LONG).show();
                return;
            }
            File imgFile = new File(path);
            String ext = MediaFileUtils.getExtension(imgFile.getName()).toLowerCase();
            // Non-JPEG files are dropped without a message.
            if (!(ext.equalsIgnoreCase("jpg") || ext.equalsIgnoreCase("jpeg")))
            {
                return;
            }

            String dateTime = readExifDateTime(path);
            if (dateTime == null)
            {
                Toast.makeText(context, ResourceStrings.getString(R.string.error) + ": " + ResourceStrings.getString(R.string.photo_without_timestamp), Toast.LENGTH_SHORT).show();
                return;
            }

            File directory = imgFile.getParentFile();
            // No Android version test guards this branch. Any folder outside primary storage needs
            // a writable stored tree URI that prefixes the image path, or WritePermissionsActivity
            // is opened.
            if (isOutsideExternalStorage(directory))
            {
                boolean hasPermission = false;

                String directoryUriPath = AppSettings.getDirectoryUriPath();
                if (!directoryUriPath.isEmpty() && !AppSettings.getDirectoryUri().isEmpty())
                {
                    // Stored first because getDocumentFileForDirectory receives only the context.
                    AppSettings.setDirectory(imgFile.getParentFile().getAbsolutePath());
                    DocumentFile df = AppSettings.getDocumentFileForDirectory(context);
                    hasPermission = df != null && df.exists() && df.canWrite() && path.startsWith(directoryUriPath);
                }
                if (!hasPermission)
                {
                    //we need permissions from the directory to this file
                    String folder = imgFile.getParentFile().getAbsolutePath();
                    Intent grantIntent = new Intent(context, WritePermissionsActivity.class);
                    grantIntent.putExtra(WritePermissionsActivity.EXTRA_SELECTED_DIRECTORY, folder);
                    grantIntent.putExtra(WritePermissionsActivity.EXTRA_IMAGE_PATH, path);
                    grantIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(grantIntent);
                    return;
                }

                AppSettings.setDirectory(imgFile.getParentFile().getAbsolutePath());
                AppSettings.setUseDirectoryUri(true);
            }
            else
            {
                AppSettings.setDirectory(directory.getAbsolutePath());
                AppSettings.setUseDirectoryUri(false);
            }

            String lastProcessed = Prefs.getPref(context, "lastProcessed", "") ;
            long lastProcessedTime = Long.parseLong(Prefs.getPref(context, "lastProcessedTime", "0"));

            // A repeat of the same path less than 5000 ms after its last successful stamp is
            // ignored. For example, a file stamped at 20 000 ms and received again at 24 500 ms is
            // skipped.
            if (lastProcessed.equals(path) && System.currentTimeMillis() - lastProcessedTime < 5000)
            {
                return;
            }

            // The typeface is reloaded each time, from the fonts directory or from the assets,
            // with Typeface.DEFAULT as the fallback.
            if (AppSettings.isFontFileCustom())
            {
                File fontFile = new File(CameraAutoTimestampAppDetailActivity.getFontsDirectoryPath(),
                        AppSettings.getFontFile());
                AppSettings.setTypeface(FontCache.loadFileFont(fontFile, Typeface.DEFAULT));
            }
            else
            {
                AppSettings.setTypeface(FontCache.loadAssetFont(context.getAssets(),
                        AppSettings.getFontFile(), Typeface.DEFAULT));
            }
            StampText result = PhotoStamper.addTimestamp(path, false,
                    false, context, AppSettings.getTypeface(), AppSettings.isKeepOriginal());
            int sequence = result.getSequence();
            // Values 4 and 8 count as success, and 8 adds a red city-unavailable warning. Anything
            // else is logged and reported as a failure.
            if (sequence == 4 || sequence == 8)
            {
                // Media scan errors are swallowed so the stamp is still recorded.
                try
                {
                    Context appContext = context.getApplicationContext();
                    MediaFileUtils.scanMediaFile(appContext, result.getTitle());
                }
                catch (Exception e)
                {
                }
                if (sequence == 8)
                {
                    DialogUtils.showColoredToast(context,ResourceStrings.getString(R.string.city_name_unavailable),
                            Color.RED,Toast.LENGTH_LONG);
                }
                else
                {
                    Toast.makeText(context, ResourceStrings.getString(AppSettings.isKeepOriginal()?
							R.string.timestamped_copy_created:
                            R.string.timestamp_added), Toast.LENGTH_SHORT).show();
                }
                // Written only on success, so a failed stamp is not deduplicated and can be
                // retried.
                Prefs.setPref(context, "lastProcessed", path);
                Prefs.setPref(context, "lastProcessedTime", System.currentTimeMillis() + "");

                PictureCounter.incrementPicturesCount(context);

                // Trial mode charges one coin per stamp while coins remain. Reaching zero resets
                // the settings, ends rewards and shows a dialog.
                if (AppSettings.isVersionTrial())
                {
                    if (CameraAutoTimestampAppDetailActivity.getCoinBalance(context) > 0)
                    {
                        int coinBalance = CameraAutoTimestampAppDetailActivity.deductCoins(context, 1);
                        if (coinBalance <= 0)
                        {
                            //coins exhausted
                            AppSettings.resetToDefaults();
                            CameraAutoTimestampAppDetailActivity.onRewardsEnded();

                            Intent dialogIntent = new Intent(context, DialogActivity.class);
                            dialogIntent.putExtra(DialogActivity.EXTRA_TITLE, ResourceStrings.getString(R.string.app_name_auto_timestamp));
                            dialogIntent.putExtra(DialogActivity.EXTRA_MESSAGE, ResourceStrings.getString(R.string.rewards_ends_message));
                            dialogIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            context.startActivity(dialogIntent);
                            return;
                        }
                    }
                }
            }
            else
            {
                // Logs the result's top and middle lines under this class's simple name.
                FileLog.write("Failed to add timestamp: " + result.getTopLine() + "\n" + result.getMiddleLine(),
                        getClass().getSimpleName(), false);
                Toast.makeText(context, ResourceStrings.getString(R.string.fail_add_timestamp), Toast.LENGTH_SHORT).show();
            }
        }
    }

}
