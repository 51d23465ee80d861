/*
 * Robolectric tests for the static AppSettings store: every setting survives a reload from
 * preferences, resetToDefaults is persisted too, location options are added, removed and read from
 * older combined values, and getDocumentFileForDirectory resolves folders inside a granted
 * document tree. state() snapshots all settings by reflection, so round-trip checks compare every
 * getter without naming each one. setUp loads the settings from the test application's preferences
 * before each test.
 */
package settings;

import static org.junit.Assert.*;
import static settings.AppSettings.*;

import android.app.*;
import android.os.*;
import android.preference.PreferenceManager;
import android.provider.*;

import com.android.externalstorage.ExternalStorageProvider;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;

import java.io.*;
import java.lang.reflect.*;
import java.util.*;

@RunWith(RobolectricTestRunner.class)
public class AppSettingsTest {

    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        load(app);
    }

    // every getter's value
    private static String state() throws Exception {
        // A TreeMap sorts by getter name, so the string is stable although getMethods returns
        // methods in no set order.
        TreeMap<String, Object> state = new TreeMap<String, Object>();
        for (Method getter : AppSettings.class.getMethods()) {
            // The static check keeps out inherited instance getters such as Object's getClass,
            // which getMethods also returns; invoke with a null target works only because each
            // kept method is static.
            if (getter.getParameterCount() == 0 && getter.getName().matches("(get|is).*") && Modifier.isStatic(getter.getModifiers())) {
                state.put(getter.getName(), getter.invoke(null));
            }
        }
        return state.toString();
    }

    @Test
    public void settingsPersistLoadBackAndReset() throws Exception {
        // Each setting is given a non-default value so the reload below can show it was written.
        setAddFileName(true);
        setAddLogo(true);
        setAddQRCode(true);
        setAutoTextMargin(false);
        setDateTimeFormat(1003);
        setDirectory("/sd/DCIM/Camera");
        setDirectoryUri("content://tree");
        setDirectoryUriPath("/sd/DCIM");
        setExtraText("Site");
        setFontFile("Serif.ttf");
        setFontFileCustom(true);
        setIncludeExtraText(true);
        setIncludeLocation(true);
        setKeepOriginal(true);
        setLocationOptions("1|7");
        setLogoFilePath("/sd/logo.png");
        setNoTimestamp(true);
        setEnabled(true);
        setPhotoFolderSet(true);
        setStampPosition(4);
        setTextBorderColor(0xff0000ff);
        setTextBorderWidth(3);
        setTextColor(0xff00ff00);
        setTextMargin(40);
        setTextSize(60);
        setTextSizeType(2);
        setUseDirectoryUri(true);
        setUsetextBorder(true);
        setVersionTrial(true);
        String set = state();
        // Reloading from preferences must reproduce exactly the snapshot taken after the setters.
        load(app);
        assertEquals(set, state());
        // The stored "1|7" reads back as options 1 and 7, which options() joins to "17".
        assertTrue(options().equals("17") && isVersionTrial() && getTextSize() == 60);

        // The defaults are persisted as well: a reload after the reset gives the same snapshot.
        resetToDefaults();
        String reset = state();
        load(app);
        assertEquals(reset, state());
        assertTrue(isAutoTextMargin() && isUsetextBorder() && options().equals("0"));
        assertFalse(isAddLogo() || isIncludeLocation());
        // Defaults: stamp position 0, text colour fff0a015, border colour ff322000, border width
        // 1, margin 25.
        assertEquals("0 fff0a015 ff322000 1 25", getStampPosition() + " " + Integer.toHexString(getTextColor())
                + " " + Integer.toHexString(getTextBorderColor()) + " " + getTextBorderWidth() + " " + getTextMargin());
    }

    /**
     * Joins the numbers 0 to 10 for which hasLocationOption holds, so options 1 and 7 give "17"
     * and option 0 alone gives "0".
     */
    private static String options() {
        String options = "";
        for (int option = 0; option <= 10; option++) {
            options += hasLocationOption(option) ? option : "";
        }
        return options;
    }

    @Test
    public void locationOptionsAddRemoveAndCombinedOptionsSplitOnLoad() {
        setLocationOptions("");
        // Trace: add 2, add 8, add 8 again without a duplicate, remove 2, remove 5 which was never
        // set; only 8 is left after the reload.
        updateLocationOption(2, true);
        updateLocationOption(8, true);
        updateLocationOption(8, true);
        updateLocationOption(2, false);
        updateLocationOption(5, false);
        load(app);
        assertEquals("8", options());

        // 3 was city and country, 4 city, state and country
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("locationOptions", "0|3").commit();
        load(app);
        // "0|3" loads as options 0, 2 and 5, so a stored 3 is split into 2 and 5; the 4 below
        // becomes 2, 5 and 6.
        assertEquals("025", options());
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("locationOptions", "4").commit();
        load(app);
        assertEquals("256", options());
    }

    /**
     * Points the photo directory at the given folder and returns the name and writability of its
     * DocumentFile, or null when none is found.
     */
    private String documentName(File directory) {
        setDirectory(directory.getAbsolutePath());
        android.support.v4.provider.DocumentFile document = getDocumentFileForDirectory(app);
        return document == null ? null : document.getName() + " " + document.canWrite();
    }

    @Test
    public void documentFileForDirectoryWalksTheGrantedTree() {
        File dcim = new File(Environment.getExternalStorageDirectory(), "DCIM");
        new File(dcim, "Camera/Burst").mkdirs();
        setDirectoryUri("");
        // With no granted URI no document is returned.
        assertNull(documentName(dcim));
        setDirectoryUri(DocumentsContract.buildTreeDocumentUri(ExternalStorageProvider.AUTHORITY, "primary:DCIM").toString());
        setDirectoryUriPath(dcim.getAbsolutePath());
        // Camera/Burst lies two levels below the granted DCIM root and is still found and
        // writable; DCIM itself resolves to the tree root.
        assertEquals("Burst true", documentName(new File(dcim, "Camera/Burst")));
        assertEquals("DCIM true", documentName(dcim));
        // A folder not on disk and a sibling outside the granted tree both give null.
        assertNull(documentName(new File(dcim, "Missing")));
        assertNull(documentName(new File(dcim.getParentFile(), "Pictures")));
    }
}
