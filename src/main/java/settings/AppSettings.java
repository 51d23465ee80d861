/*
 * Holds the app's stamp settings as static fields that mirror the default SharedPreferences, so
 * any class can read them without a Context. init or load must run first: it stores the context
 * that every setter uses to reach the preferences, and it fills the fields through
 * loadPreferences. Each persisting setter commits its key and then updates the field; getters only
 * read the fields. useCameraSettings swaps in one camera's values in memory only, and reload
 * restores the saved values. Location choices are kept as a pipe-separated string that
 * hasLocationOption and updateLocationOption read and rewrite, and getDocumentFileForDirectory
 * turns the directory into a DocumentFile under the chosen tree URI.
 */
package settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.net.Uri;
import android.preference.PreferenceManager;

import android.support.v4.provider.DocumentFile;

import java.io.File;
import java.util.StringTokenizer;

public class AppSettings {
    static private boolean addFileName;
    static private boolean addLogo;
    static private boolean addQRCode;
    /**
     * Initial values only apply before loading; loadPreferences replaces every persisted field
     * with the stored value or its own default.
     */
    static private boolean autoTextMargin = true;
    static private boolean noTimestamp;
    static private String directory = "";
    static private String directoryUri = "";
    static private String directoryUriPath = "";
    /**
     * Set by init or load and used by getPreferences, so any setter called before either of them
     * has no context to reach the preferences.
     */
    static private Context context;
    static private boolean enabled;
    static private String extraText = "";
    static private String fontFile = "";
    static private boolean fontFileCustom;
    static private boolean includeExtraText;
    static private boolean includeLocation;
    /**
     * Makes repeated init calls no-ops; load ignores this flag and always reads again.
     */
    static private boolean initialized;
    /**
     * Pipe-separated option numbers such as "2|5", in the order they were added; an empty string
     * means no option is chosen.
     */
    static private String locationOptions = "";
    static private String logoFilePath = "";
    static private boolean photoFolderSet;
    /**
     * Never stored in preferences: only useCameraSettings changes it, and reload puts it back to
     * 95.
     */
    static private int photoQuality = 95;
    static private boolean showNotification;
    static private int stampPosition;
    static private int textBorderColor = 0xff322000;
    static private int textBorderWidth = 1;
    static private int textColor = 0xfff0a015;
    static private int textMargin = 25;
    static private int textSize = 25;
    /**
     * Starts at -1, but loadPreferences uses 1 when no value is stored.
     */
    static private int textSizeType = -1;
    static private boolean useDirectoryUri;
    /**
     * Kept in memory only; no preference key is written or read for it.
     */
    static private Typeface typeface;
    static private boolean usetextBorder;
    static private boolean versionTrial;
    static private boolean keepOriginal;
    static private int dateTimeFormat;

    static public boolean isKeepOriginal() {
        return keepOriginal;
    }

    /**
     * Splits the list on a literal pipe, which must be escaped because split takes a regex, and
     * compares each parsed number; for "2|5" position 5 gives true and 3 gives false.
     */
    static public boolean hasLocationOption(int position) {
        // Needed because "".split gives one empty element, and parseInt("") would throw
        // NumberFormatException.
        if (locationOptions.equals("")) {
            return false;
        }
        String[] arr = locationOptions.split("\\|");
        for(int i = 0; i < arr.length; i++) {
            if (Integer.parseInt(arr[i]) == position) {
                return true;
            }
        }
        return false;
    }

    static public boolean isNoTimestamp() {
        return noTimestamp;
    }

    static public boolean isEnabled() {
        return enabled;
    }

    static public boolean isPhotoFolderSet() {
        return photoFolderSet;
    }

    static public boolean isShowNotification() {
        return showNotification;
    }

    static public boolean isUseDirectoryUri() {
        return useDirectoryUri;
    }

    static public boolean isUsetextBorder() {
        return usetextBorder;
    }

    static public boolean isVersionTrial() {
        return versionTrial;
    }

    /**
     * Calls the persisting setters one by one, so each value gets its own commit; the directory,
     * enabled flag, date format and trial flags are not touched. The typeface is reset in memory
     * only.
     */
    static public void resetToDefaults() {
        setAutoTextMargin(true);
        setAutoTextSize(true);
        setExtraText("");
        setFontFile("");
        setFontFileCustom(false);
        setIncludeExtraText(false);
        setIncludeLocation(false);
        setAddQRCode(false);
        setLocationOptions("0");
        setStampPosition(0);
        setUsetextBorder(true);
        setTextBorderColor(0xff322000);
        setTextBorderWidth(1);
        setTextColor(0xfff0a015);
        setTextMargin(25);
        setAddLogo(false);
        setAddFileName(false);
        setNoTimestamp(false);
        setTypeface(Typeface.DEFAULT);
    }

    /**
     * Like the other persisting setters, this commits synchronously before updating the field, so
     * the stored value and the field agree once it returns.
     */
    static public void setAddFileName(boolean addFileName) {
        SharedPreferences.Editor edit = getPreferences().edit();
        edit.putBoolean("addFileName", addFileName);
        edit.commit();
        AppSettings.addFileName = addFileName;
    }

    static public void setAddLogo(boolean addLogo) {
        SharedPreferences.Editor edit = getPreferences().edit();
        edit.putBoolean("addLogo", addLogo);
        edit.commit();
        AppSettings.addLogo = addLogo;
    }

    static public void setAddQRCode(boolean addQRCode) {
        SharedPreferences.Editor edit = getPreferences().edit();
        edit.putBoolean("addQRCode", addQRCode);
        edit.commit();
        AppSettings.addQRCode = addQRCode;
    }

    static public void setAutoTextMargin(boolean autoTextMargin) {
        SharedPreferences.Editor edit = getPreferences().edit();
        edit.putBoolean("autoTextMargin", autoTextMargin);
        edit.commit();
        AppSettings.autoTextMargin = autoTextMargin;
    }

    /**
     * Writes only the preference; no field holds this value, so nothing in memory changes.
     */
    static public void setAutoTextSize(boolean autoTextSize) {
        SharedPreferences.Editor edit = getPreferences().edit();
        edit.putBoolean("autoTextSize", autoTextSize);
        edit.commit();
    }

    static public void setDateTimeFormat(int dateTimeFormat) {
        SharedPreferences.Editor edit = getPreferences().edit();
        edit.putInt("dateTimeFormat", dateTimeFormat);
        edit.commit();
        AppSettings.dateTimeFormat = dateTimeFormat;
    }

    /**
     * Writes only the preference; there is no matching field or getter.
     */
    static public void setDateTimeFormatBasic(int dateTimeFormatBasic) {
        SharedPreferences.Editor edit = getPreferences().edit();
        edit.putInt("dateTimeFormatBasic", dateTimeFormatBasic);
        edit.commit();
    }

    /**
     * Skips the write when the value is unchanged; a null argument throws NullPointerException
     * from equals.
     */
    static public void setDirectory(String directory) {
        if (directory.equals(AppSettings.directory)) {
            return;
        }
        SharedPreferences.Editor edit = getPreferences().edit();
        edit.putString("directory", directory);
        edit.commit();
        AppSettings.directory = directory;
    }

    /**
     * Same early return as setDirectory, so an unchanged URI costs no preference write.
     */
    static public void setDirectoryUri(String directoryUri) {
        if (directoryUri.equals(AppSettings.directoryUri)) {
            return;
        }
        SharedPreferences.Editor edit = getPreferences().edit();
        edit.putString("directoryUri", directoryUri);
        edit.commit();
        AppSettings.directoryUri = directoryUri;
    }

    static public void setDirectoryUriPath(String directoryUriPath) {
        if (directoryUriPath.equals(AppSettings.directoryUriPath)) {
            return;
        }
        SharedPreferences.Editor edit = getPreferences().edit();
        edit.putString("directoryUriPath", directoryUriPath);
        edit.commit();
        AppSettings.directoryUriPath = directoryUriPath;
    }

    static public void setExtraText(String extraText) {
        SharedPreferences.Editor edit = getPreferences().edit();
        edit.putString("extraText", extraText);
        edit.commit();
        AppSettings.extraText = extraText;
    }

    static public void setFontFile(String fontFile) {
        SharedPreferences.Editor edit = getPreferences().edit();
        edit.putString("fontFile", fontFile);
        edit.commit();
        AppSettings.fontFile = fontFile;
    }

    static public void setFontFileCustom(boolean fontFileCustom) {
        SharedPreferences.Editor edit = getPreferences().edit();
        edit.putBoolean("fontFileCustom", fontFileCustom);
        edit.commit();
        AppSettings.fontFileCustom = fontFileCustom;
    }

    static public void setIncludeExtraText(boolean includeExtraText) {
        SharedPreferences.Editor edit = getPreferences().edit();
        edit.putBoolean("includeExtraText", includeExtraText);
        edit.commit();
        AppSettings.includeExtraText = includeExtraText;
    }

    static public void setIncludeLocation(boolean includeLocation) {
        SharedPreferences.Editor edit = getPreferences().edit();
        edit.putBoolean("includeLocation", includeLocation);
        edit.commit();
        AppSettings.includeLocation = includeLocation;
    }

    static public void setKeepOriginal(boolean keepOriginal) {
        SharedPreferences.Editor edit = getPreferences().edit();
        edit.putBoolean("keepOriginal", keepOriginal);
        edit.commit();
        AppSettings.keepOriginal = keepOriginal;
    }

    static public int getDateTimeFormat() {
        return dateTimeFormat;
    }

    /**
     * Adds or removes one option number and saves the list. When adding, a number already present
     * is not repeated, but the list is still committed. When removing, the list is rebuilt without
     * that number in its old order, e.g. "2|5|6" without 5 becomes "2|6"; if the number is absent
     * nothing is written.
     */
    static public void updateLocationOption(int position, boolean checked) {
        if (checked) {
            if (locationOptions.equals("")) {
                // Assigns the field directly here; setLocationOptions below then writes it to
                // preferences.
                locationOptions = "" + position;
            } else {
                if (!hasLocationOption(position)) {
                    locationOptions = locationOptions + "|" + position;
                }
            }
            setLocationOptions(locationOptions);
        } else {
            if (hasLocationOption(position)) {
                // Built up piece by piece so that no leading or trailing pipe appears, whatever
                // position is removed.
                String newLocationOptions = "";
                String[] arr = locationOptions.split("\\|");
                for(int i = 0; i < arr.length; i++) {
                    if (Integer.parseInt(arr[i]) != position) {
                        if (newLocationOptions.equals("")) {
                            newLocationOptions = arr[i];
                        } else {
                            newLocationOptions = newLocationOptions + "|" + arr[i];
                        }
                    }
                }
                setLocationOptions(newLocationOptions);
            }
        }
    }

    static public String getDirectory() {
        return directory;
    }

    static public void setLocationOptions(String locationOptions) {
        SharedPreferences.Editor edit = getPreferences().edit();
        edit.putString("locationOptions", locationOptions);
        edit.commit();
        AppSettings.locationOptions = locationOptions;
    }

    /**
     * Returns null when no tree URI is set. With no base path the tree root is returned; otherwise
     * the directory must equal the base path or lie under it, and the relative part is walked one
     * folder at a time with findFile.
     */
    static public DocumentFile getDocumentFileForDirectory(Context context) {
        if (getDirectoryUri().isEmpty()) {
            return null;
        }
        DocumentFile tree = DocumentFile.fromTreeUri(context, Uri.parse(getDirectoryUri()));
        if (getDirectoryUriPath().equals("")) {
            return tree;
        }
        File f2 = new File(getDirectory());
        File f3 = new File(getDirectoryUriPath());
        // The added "/" keeps a sibling such as /a/bc from counting as inside /a/b.
        if (!f2.getAbsolutePath().startsWith(f3.getAbsolutePath() + "/") && !f2.equals(f3)) {
            return null;
        }
        if (f2.equals(f3)) {
            return tree;
        }
        String s = "";
        try {
            // Example: base /x/DCIM and directory /x/DCIM/Stamp/day give "/Stamp/day", then
            // "Stamp/day" after the slash is dropped; replace removes every occurrence of the base
            // string, not only the leading one.
            s = f2.getAbsolutePath().replace(f3.getAbsolutePath(), "");
            if (s.startsWith("/")) {
                s = s.substring(1);
            }
            StringTokenizer st = new StringTokenizer(s, "/");
            while (st.hasMoreTokens()) {
                // Looks up one folder per path segment, e.g. "Stamp" and then "day"; a missing
                // folder makes the whole lookup return null.
                tree = tree.findFile(st.nextToken());
                if (tree == null) {
                    return null;
                }
            }
            return tree;
        } catch (RuntimeException e) {
            throw new RuntimeException("Error: f2 = " + f2.getAbsolutePath() + "\n" + "f3 = " + f3.getAbsolutePath() + "\n" + "s = " + s);
        }
    }

    static public void setLogoFilePath(String logoFilePath) {
        SharedPreferences.Editor edit = getPreferences().edit();
        edit.putString("logoFilePath", logoFilePath);
        edit.commit();
        AppSettings.logoFilePath = logoFilePath;
    }

    static public String getDirectoryUri() {
        return directoryUri;
    }

    static public void setNoTimestamp(boolean noTimestamp) {
        SharedPreferences.Editor edit = getPreferences().edit();
        edit.putBoolean("noTimestamp", noTimestamp);
        edit.commit();
        AppSettings.noTimestamp = noTimestamp;
    }

    static public String getDirectoryUriPath() {
        return directoryUriPath;
    }

    static public void setEnabled(boolean enabled) {
        SharedPreferences.Editor edit = getPreferences().edit();
        edit.putBoolean("on", enabled);
        edit.commit();
        AppSettings.enabled = enabled;
    }

    static public String getExtraText() {
        return extraText;
    }

    static public void setPhotoFolderSet(boolean photoFolderSet) {
        SharedPreferences.Editor edit = getPreferences().edit();
        edit.putBoolean("photoFolderSet", photoFolderSet);
        edit.commit();
        AppSettings.photoFolderSet = photoFolderSet;
    }

    static public String getFontFile() {
        return fontFile;
    }

    static public void setStampPosition(int stampPosition) {
        SharedPreferences.Editor edit = getPreferences().edit();
        edit.putInt("stampPosition", stampPosition);
        edit.commit();
        AppSettings.stampPosition = stampPosition;
    }

    static public String getLogoFilePath() {
        return logoFilePath;
    }

    static public void setTextBorderColor(int textBorderColor) {
        SharedPreferences.Editor edit = getPreferences().edit();
        edit.putInt("textBorderColor", textBorderColor);
        edit.commit();
        AppSettings.textBorderColor = textBorderColor;
    }

    /**
     * Depends on the context saved by init or load.
     */
    static private SharedPreferences getPreferences() {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    static public void setTextBorderWidth(int textBorderWidth) {
        SharedPreferences.Editor edit = getPreferences().edit();
        edit.putInt("textBorderWidth", textBorderWidth);
        edit.commit();
        AppSettings.textBorderWidth = textBorderWidth;
    }

    static public int getStampPosition() {
        return stampPosition;
    }

    static public void setTextColor(int textColor) {
        SharedPreferences.Editor edit = getPreferences().edit();
        edit.putInt("textColor", textColor);
        edit.commit();
        AppSettings.textColor = textColor;
    }

    static public int getTextBorderColor() {
        return textBorderColor;
    }

    static public void setTextMargin(int textMargin) {
        SharedPreferences.Editor edit = getPreferences().edit();
        edit.putInt("textMargin", textMargin);
        edit.commit();
        AppSettings.textMargin = textMargin;
    }

    static public int getTextBorderWidth() {
        return textBorderWidth;
    }

    static public void setTextSize(int textSize) {
        SharedPreferences.Editor edit = getPreferences().edit();
        edit.putInt("textSize", textSize);
        edit.commit();
        AppSettings.textSize = textSize;
    }

    static public int getTextColor() {
        return textColor;
    }

    static public void setTextSizeType(int textSizeType) {
        SharedPreferences.Editor edit = getPreferences().edit();
        edit.putInt("textSizeType", textSizeType);
        edit.commit();
        AppSettings.textSizeType = textSizeType;
    }

    static public int getTextMargin() {
        return textMargin;
    }

    static public int getPhotoQuality() {
        return photoQuality;
    }

    static public void setTypeface(Typeface typeface) {
        AppSettings.typeface = typeface;
    }

    static public int getTextSize() {
        return textSize;
    }

    static public void setUseDirectoryUri(boolean useDirectoryUri) {
        if (AppSettings.useDirectoryUri == useDirectoryUri) {
            return;
        }
        SharedPreferences.Editor edit = getPreferences().edit();
        edit.putBoolean("useDirectoryUri", useDirectoryUri);
        edit.commit();
        AppSettings.useDirectoryUri = useDirectoryUri;
    }

    static public int getTextSizeType() {
        return textSizeType;
    }

    static public void setUsetextBorder(boolean usetextBorder) {
        SharedPreferences.Editor edit = getPreferences().edit();
        edit.putBoolean("usetextBorder", usetextBorder);
        edit.commit();
        AppSettings.usetextBorder = usetextBorder;
    }

    static public Typeface getTypeface() {
        return typeface;
    }

    static public void setVersionTrial(boolean versionTrial) {
        SharedPreferences.Editor edit = getPreferences().edit();
        edit.putBoolean("versionTrial", versionTrial);
        edit.commit();
        AppSettings.versionTrial = versionTrial;
    }

    /**
     * Only the first call stores the context and reads the preferences; later calls return at
     * once, even with a different context.
     */
    static public void init(Context context) {
        if (initialized) {
            return;
        }
        AppSettings.context = context;
        loadPreferences(getPreferences());
        initialized = true;
    }

    // reads the settings again (init reads them once)
    static public void load(Context context) {
        // Unlike init, this replaces the saved context and reads the preferences on every call.
        AppSettings.context = context;
        loadPreferences(getPreferences());
        initialized = true;
    }

    /**
     * Reads each stored key into its field, using the same defaults as the field initializers
     * except where noted, and then migrates old location options.
     */
    static private void loadPreferences(SharedPreferences preferences) {
        directory = preferences.getString("directory", "");
        directoryUri = preferences.getString("directoryUri", "");
        directoryUriPath = preferences.getString("directoryUriPath", "");
        textSize = preferences.getInt("textSize", 25);
        textMargin = preferences.getInt("textMargin", 25);
        textColor = preferences.getInt("textColor", 0xfff0a015);
        includeLocation = preferences.getBoolean("includeLocation", false);
        addQRCode = preferences.getBoolean("addQRCode", false);
        enabled = preferences.getBoolean("on", false);
        preferences.getBoolean("autoTextSize", true); //autoTextSize
        autoTextMargin = preferences.getBoolean("autoTextMargin", true);
        useDirectoryUri = preferences.getBoolean("useDirectoryUri", false);
        addLogo = preferences.getBoolean("addLogo", false);
        logoFilePath = preferences.getString("logoFilePath", "");
        dateTimeFormat = preferences.getInt("dateTimeFormat", 0);
        photoFolderSet = preferences.getBoolean("photoFolderSet", false);
        textBorderWidth = preferences.getInt("textBorderWidth", 1);
        textBorderColor = preferences.getInt("textBorderColor", 0xff322000);
        // The default here is false, while resetToDefaults sets true.
        usetextBorder = preferences.getBoolean("usetextBorder", false);
        stampPosition = preferences.getInt("stampPosition", 0);
        includeExtraText = preferences.getBoolean("includeExtraText", false);
        extraText = preferences.getString("extraText", "");
        fontFile = preferences.getString("fontFile", "");
        fontFileCustom = preferences.getBoolean("fontFileCustom", false);
        textSizeType = preferences.getInt("textSizeType", 1);

        preferences.getInt("locationOption", 0);
        locationOptions = preferences.getString("locationOptions", "");

        // replace the combined options 3 and 4 by their single options
        if (hasLocationOption(3)) {
            // Each step commits, so the migration is saved: "3" becomes "" after the removal, then
            // "2", then "2|5".
            updateLocationOption(3, false);
            updateLocationOption(2, true);
            updateLocationOption(5, true);
        }
        if (hasLocationOption(4)) {
            // For "4" the steps give "", "2", "2|6" and finally "2|6|5"; numbers already in the
            // list are not added twice.
            updateLocationOption(4, false);
            updateLocationOption(2, true);
            updateLocationOption(6, true);
            updateLocationOption(5, true);
        }
        preferences.getBoolean("trialMode", false);

        preferences.getInt("dateTimeFormatBasic", 0);

        versionTrial = preferences.getBoolean("versionTrial", false);
        addFileName = preferences.getBoolean("addFileName", false);
        showNotification = preferences.getBoolean("showNotification", false);
        noTimestamp = preferences.getBoolean("noTimestamp", false);
        keepOriginal = preferences.getBoolean("keepOriginal", false);
    }

    static public boolean isAddFileName() {
        return addFileName;
    }

    static public boolean isAddLogo() {
        return addLogo;
    }

    static public boolean isAddQRCode() {
        return addQRCode;
    }

    static public boolean isAutoTextMargin() {
        return autoTextMargin;
    }

    static public boolean isFontFileCustom() {
        return fontFileCustom;
    }

    static public boolean isIncludeExtraText() {
        return includeExtraText;
    }

    static public boolean isIncludeLocation() {
        return includeLocation;
    }

    // the camera list's batch: one camera's own settings for its stamps, held in memory only; reload() brings back the saved ones
    static public void useCameraSettings(StampSettings cameraApp) {
        directory = cameraApp.getCopyDirectory();
        useDirectoryUri = cameraApp.isUseDirectoryUri();
        directoryUri = cameraApp.getDirectoryUri();
        textSize = cameraApp.getTextSize();
        textSizeType = cameraApp.getTextSizeType();
        textColor = cameraApp.getTextColor();
        textMargin = cameraApp.getTextMargin();
        autoTextMargin = cameraApp.isAutoTextMargin();
        includeLocation = cameraApp.isIncludeLocation();
        // the camera's option 3 (city and country) is the single options 2 and 5
        locationOptions = (cameraApp.getLocationOption() == 3) ? "2|5" : "" + cameraApp.getLocationOption();
        stampPosition = cameraApp.getStampPosition();
        usetextBorder = cameraApp.isUseTextBorder();
        textBorderColor = cameraApp.getTextBorderColor();
        textBorderWidth = cameraApp.getTextBorderWidth();
        includeExtraText = cameraApp.isIncludeExtraText();
        extraText = cameraApp.getExtraText();
        addLogo = cameraApp.isAddLogo();
        logoFilePath = cameraApp.getLogoFilePath();
        dateTimeFormat = cameraApp.getDateTimeFormat();
        // The only place where photoQuality changes from its default.
        photoQuality = cameraApp.getPhotoQuality();
        // These three flags are forced off for camera stamps; the values saved in preferences are
        // not changed.
        addFileName = false;
        addQRCode = false;
        noTimestamp = false;
    }

    /**
     * Uses the context saved earlier, so init or load must have run; photoQuality is reset here
     * because loadPreferences does not read it.
     */
    static public void reload() {
        loadPreferences(getPreferences());
        photoQuality = 95;
    }
}
