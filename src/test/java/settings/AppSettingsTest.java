package settings;

import static org.junit.Assert.*;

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
        AppSettings.load(app);
    }

    // every getter's value
    private static String state() throws Exception {
        TreeMap<String, Object> state = new TreeMap<String, Object>();
        for (Method getter : AppSettings.class.getMethods()) {
            if (getter.getParameterCount() == 0 && getter.getName().matches("(get|is).*") && Modifier.isStatic(getter.getModifiers())) {
                state.put(getter.getName(), getter.invoke(null));
            }
        }
        return state.toString();
    }

    @Test
    public void settingsPersistLoadBackAndReset() throws Exception {
        AppSettings.setAddFileName(true);
        AppSettings.setAddLogo(true);
        AppSettings.setAddQRCode(true);
        AppSettings.setAutoTextMargin(false);
        AppSettings.setDateTimeFormat(1003);
        AppSettings.setDirectory("/sd/DCIM/Camera");
        AppSettings.setDirectoryUri("content://tree");
        AppSettings.setDirectoryUriPath("/sd/DCIM");
        AppSettings.setExtraText("Site");
        AppSettings.setFontFile("Serif.ttf");
        AppSettings.setFontFileCustom(true);
        AppSettings.setIncludeExtraText(true);
        AppSettings.setIncludeLocation(true);
        AppSettings.setKeepOriginal(true);
        AppSettings.setLocationOptions("1|7");
        AppSettings.setLogoFilePath("/sd/logo.png");
        AppSettings.setNoTimestamp(true);
        AppSettings.setEnabled(true);
        AppSettings.setPhotoFolderSet(true);
        AppSettings.setStampPosition(4);
        AppSettings.setTextBorderColor(0xff0000ff);
        AppSettings.setTextBorderWidth(3);
        AppSettings.setTextColor(0xff00ff00);
        AppSettings.setTextMargin(40);
        AppSettings.setTextSize(60);
        AppSettings.setTextSizeType(2);
        AppSettings.setUseDirectoryUri(true);
        AppSettings.setUsetextBorder(true);
        AppSettings.setVersionTrial(true);
        String set = state();
        AppSettings.load(app);
        assertEquals(set, state());
        assertTrue(options().equals("17") && AppSettings.isVersionTrial() && AppSettings.getTextSize() == 60);

        AppSettings.resetToDefaults();
        String reset = state();
        AppSettings.load(app);
        assertEquals(reset, state());
        assertTrue(AppSettings.isAutoTextMargin() && AppSettings.isUsetextBorder() && options().equals("0"));
        assertFalse(AppSettings.isAddLogo() || AppSettings.isIncludeLocation());
        assertEquals("0 fff0a015 ff322000 1 25", AppSettings.getStampPosition() + " " + Integer.toHexString(AppSettings.getTextColor())
                + " " + Integer.toHexString(AppSettings.getTextBorderColor()) + " " + AppSettings.getTextBorderWidth() + " " + AppSettings.getTextMargin());
    }

    private static String options() {
        String options = "";
        for (int option = 0; option <= 10; option++) {
            options += AppSettings.hasLocationOption(option) ? option : "";
        }
        return options;
    }

    @Test
    public void locationOptionsAddRemoveAndCombinedOptionsSplitOnLoad() {
        AppSettings.setLocationOptions("");
        AppSettings.updateLocationOption(2, true);
        AppSettings.updateLocationOption(8, true);
        AppSettings.updateLocationOption(8, true);
        AppSettings.updateLocationOption(2, false);
        AppSettings.updateLocationOption(5, false);
        AppSettings.load(app);
        assertEquals("8", options());

        // 3 was city and country, 4 city, state and country
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("locationOptions", "0|3").commit();
        AppSettings.load(app);
        assertEquals("025", options());
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("locationOptions", "4").commit();
        AppSettings.load(app);
        assertEquals("256", options());
    }

    private String documentName(File directory) {
        AppSettings.setDirectory(directory.getAbsolutePath());
        android.support.v4.provider.DocumentFile document = AppSettings.getDocumentFileForDirectory(app);
        return document == null ? null : document.getName() + " " + document.canWrite();
    }

    @Test
    public void documentFileForDirectoryWalksTheGrantedTree() {
        File dcim = new File(Environment.getExternalStorageDirectory(), "DCIM");
        new File(dcim, "Camera/Burst").mkdirs();
        AppSettings.setDirectoryUri("");
        assertNull(documentName(dcim));
        AppSettings.setDirectoryUri(DocumentsContract.buildTreeDocumentUri(ExternalStorageProvider.AUTHORITY, "primary:DCIM").toString());
        AppSettings.setDirectoryUriPath(dcim.getAbsolutePath());
        assertEquals("Burst true", documentName(new File(dcim, "Camera/Burst")));
        assertEquals("DCIM true", documentName(dcim));
        assertNull(documentName(new File(dcim, "Missing")));
        assertNull(documentName(new File(dcim.getParentFile(), "Pictures")));
    }
}
