package app.util;

import android.content.res.AssetManager;
import android.graphics.Typeface;

import java.io.File;
import java.util.HashMap;

/**
 * FontCache loads the stamp fonts (from the assets' fonts folder or from a
 * font file) once and keeps them.
 */
public class FontCache {

	private static HashMap<String, Typeface> fonts = new HashMap<String, Typeface>();

	/**
	 * Returns the font of the given name from the assets' fonts folder, or
	 * defaultTypeface when the name is empty or the font cannot be loaded.
	 */
	public static Typeface loadAssetFont(AssetManager assets, String fontName, Typeface defaultTypeface) {
		if (fontName == null || fontName.length() == 0) {
			return defaultTypeface;
		}
		String key = "asset:" + fontName;
		Typeface typeface = fonts.get(key);
		if (typeface == null) {
			try {
				typeface = Typeface.createFromAsset(assets, "fonts/" + fontName);
			} catch (RuntimeException e) {
				return defaultTypeface;
			}
			fonts.put(key, typeface);
		}
		return typeface;
	}

	/**
	 * Returns the font of the given font file, or defaultTypeface when the
	 * file does not exist or cannot be loaded.
	 */
	public static Typeface loadFileFont(File fontFile, Typeface defaultTypeface) {
		if (fontFile == null || !fontFile.isFile()) {
			return defaultTypeface;
		}
		String key = "file:" + fontFile.getAbsolutePath();
		Typeface typeface = fonts.get(key);
		if (typeface == null) {
			try {
				typeface = Typeface.createFromFile(fontFile);
			} catch (RuntimeException e) {
				return defaultTypeface;
			}
			fonts.put(key, typeface);
		}
		return typeface;
	}
}
