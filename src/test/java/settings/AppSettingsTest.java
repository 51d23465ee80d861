package settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.DocumentsContract;

import com.android.externalstorage.ExternalStorageProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class AppSettingsTest {

    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        AppSettings.load(app);
    }

    @Test
    public void settingsPersistAndLoadBack() {
        AppSettings.setAddFileName(true);
        AppSettings.setAddLogo(true);
        AppSettings.setAddQRCode(true);
        AppSettings.setAutoTextMargin(false);
        AppSettings.setDateTimeFormat(1003);
        AppSettings.setDirectory("/sdcard/DCIM/Camera");
        AppSettings.setDirectoryUri("content://tree");
        AppSettings.setDirectoryUriPath("/sdcard/DCIM");
        AppSettings.setExtraText("Site A");
        AppSettings.setFontFile("Serif.ttf");
        AppSettings.setFontFileCustom(true);
        AppSettings.setIncludeExtraText(true);
        AppSettings.setIncludeLocation(true);
        AppSettings.setKeepOriginal(true);
        AppSettings.setLocationOptions("1|7");
        AppSettings.setLogoFilePath("/sdcard/logo.png");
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

        AppSettings.load(app);

        assertTrue(AppSettings.isAddFileName() && AppSettings.isAddLogo() && AppSettings.isAddQRCode());
        assertFalse(AppSettings.isAutoTextMargin());
        assertEquals(1003, AppSettings.getDateTimeFormat());
        assertEquals("/sdcard/DCIM/Camera", AppSettings.getDirectory());
        assertEquals("content://tree", AppSettings.getDirectoryUri());
        assertEquals("/sdcard/DCIM", AppSettings.getDirectoryUriPath());
        assertEquals("Site A", AppSettings.getExtraText());
        assertEquals("Serif.ttf", AppSettings.getFontFile());
        assertTrue(AppSettings.isFontFileCustom() && AppSettings.isIncludeExtraText() && AppSettings.isIncludeLocation());
        assertTrue(AppSettings.isKeepOriginal() && AppSettings.isNoTimestamp() && AppSettings.isEnabled());
        assertTrue(AppSettings.hasLocationOption(1) && AppSettings.hasLocationOption(7) && !AppSettings.hasLocationOption(0));
        assertEquals("/sdcard/logo.png", AppSettings.getLogoFilePath());
        assertTrue(AppSettings.isPhotoFolderSet());
        assertEquals(4, AppSettings.getStampPosition());
        assertEquals(0xff0000ff, AppSettings.getTextBorderColor());
        assertEquals(3, AppSettings.getTextBorderWidth());
        assertEquals(0xff00ff00, AppSettings.getTextColor());
        assertEquals(40, AppSettings.getTextMargin());
        assertEquals(60, AppSettings.getTextSize());
        assertEquals(2, AppSettings.getTextSizeType());
        assertTrue(AppSettings.isUseDirectoryUri() && AppSettings.isUsetextBorder() && AppSettings.isVersionTrial());

        AppSettings.resetToDefaults();
        AppSettings.load(app);
        assertTrue(AppSettings.isAutoTextMargin() && AppSettings.isUsetextBorder());
        assertFalse(AppSettings.isAddFileName() || AppSettings.isAddLogo() || AppSettings.isAddQRCode() || AppSettings.isNoTimestamp());
        assertFalse(AppSettings.isIncludeExtraText() || AppSettings.isIncludeLocation() || AppSettings.isFontFileCustom());
        assertEquals("", AppSettings.getExtraText() + AppSettings.getFontFile());
        assertTrue(AppSettings.hasLocationOption(0) && !AppSettings.hasLocationOption(1));
        assertEquals(0, AppSettings.getStampPosition());
        assertEquals(0xfff0a015, AppSettings.getTextColor());
        assertEquals(0xff322000, AppSettings.getTextBorderColor());
        assertEquals(1, AppSettings.getTextBorderWidth());
        assertEquals(25, AppSettings.getTextMargin());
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
        assertTrue(AppSettings.hasLocationOption(8));
        assertFalse(AppSettings.hasLocationOption(2) || AppSettings.hasLocationOption(5));

        // 3 was city and country, 4 city, state and country
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("locationOptions", "0|3").commit();
        AppSettings.load(app);
        assertTrue(AppSettings.hasLocationOption(0) && AppSettings.hasLocationOption(2) && AppSettings.hasLocationOption(5));
        assertFalse(AppSettings.hasLocationOption(3) || AppSettings.hasLocationOption(6));
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("locationOptions", "4").commit();
        AppSettings.load(app);
        assertTrue(AppSettings.hasLocationOption(2) && AppSettings.hasLocationOption(5) && AppSettings.hasLocationOption(6));
        assertFalse(AppSettings.hasLocationOption(4));
    }

    @Test
    public void documentFileForDirectoryWalksTheGrantedTree() {
        File dcim = new File(Environment.getExternalStorageDirectory(), "DCIM");
        new File(dcim, "Camera/Burst").mkdirs();
        AppSettings.setDirectoryUri("");
        assertNull(AppSettings.getDocumentFileForDirectory(app));

        AppSettings.setDirectoryUri(DocumentsContract.buildTreeDocumentUri(ExternalStorageProvider.AUTHORITY, "primary:DCIM").toString());
        AppSettings.setDirectoryUriPath(dcim.getAbsolutePath());
        AppSettings.setDirectory(new File(dcim, "Camera/Burst").getAbsolutePath());
        assertEquals("Burst", AppSettings.getDocumentFileForDirectory(app).getName());
        assertTrue(AppSettings.getDocumentFileForDirectory(app).canWrite());
        AppSettings.setDirectory(dcim.getAbsolutePath());
        assertEquals("DCIM", AppSettings.getDocumentFileForDirectory(app).getName());
        AppSettings.setDirectory(new File(dcim, "Missing").getAbsolutePath());
        assertNull(AppSettings.getDocumentFileForDirectory(app));
        AppSettings.setDirectory(new File(Environment.getExternalStorageDirectory(), "Pictures").getAbsolutePath());
        assertNull(AppSettings.getDocumentFileForDirectory(app));
    }
}
