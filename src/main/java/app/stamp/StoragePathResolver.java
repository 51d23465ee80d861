package app.stamp;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.storage.StorageManager;
import android.provider.DocumentsContract;

import java.io.File;
import java.lang.reflect.Array;
import java.lang.reflect.Method;

@SuppressLint("NewApi")
public final class StoragePathResolver {

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	private static String getDocumentSubPath(Uri treeUri) {
		final String[] split = DocumentsContract.getTreeDocumentId(treeUri).split(":");

		return ((split.length >= 2) && (split[1] != null)) ? split[1]
				: File.separator;
	}

	/**
	 * 
	 * @param treeUri
	 *            the tree Uri
	 * @return the full path to the tree we're navigating
	 */
	public static String getPathFromTreeUri(Uri treeUri, Context context) {
		String result = null;

		if (treeUri != null) {

			final String volumePath = findVolumePath(
					getVolumeId(treeUri),
					context);

			if (volumePath == null)
				return File.separator;

			// e.g. / or /storage/emulated/0
			String volumePathAdjusted = volumePath.endsWith(File.separator)
					? volumePath.substring(0, volumePath.length() - 1)
					: volumePath;

			// the part after the volume ID, e.g. DCIM/Camera
			String documentPath = getDocumentSubPath(treeUri);

			String documentPathAdjusted = documentPath.endsWith(File.separator)
					? documentPath.substring(0, documentPath.length() - 1)
					: documentPath;

			if (documentPathAdjusted.length() > 0) {
				if (documentPathAdjusted.startsWith(File.separator)) {
					result = volumePathAdjusted + documentPathAdjusted;
				} else {
					result = volumePathAdjusted + File.separator
							+ documentPathAdjusted;
				}
			} else {
				result = volumePathAdjusted;
			}
		}

		return result;
	}

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	private static String getVolumeId(Uri treeUri) {
		final String[] split = DocumentsContract.getTreeDocumentId(treeUri).split(":");

		return split.length > 0 ? split[0] : null;
	}

	/**
	 * Finds the path of the storage volume with the given ID by looking
	 * through the volumes of the StorageManager via reflection.
	 * 
	 * @param volumeId
	 *            A volume ID from a tree Uri.
	 * @return the volume path, or null if it was not found
	 */
	private static String findVolumePath(String volumeId, Context context) {

		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
			return null;
		}

		try {
			final StorageManager storageManager = 
					(StorageManager) context.getSystemService(Context.STORAGE_SERVICE);
			final Class<?> storageVolumeClazz = Class.forName("android.os.storage.StorageVolume");
			final Method getVolumeList = storageManager.getClass().getMethod("getVolumeList");
			final Method getUuid = storageVolumeClazz.getMethod("getUuid");
			final Method getPath = storageVolumeClazz.getMethod("getPath");
			final Method isPrimary = storageVolumeClazz.getMethod("isPrimary");
			final Object result = getVolumeList.invoke(storageManager);

			final int length = Array.getLength(result);

			for (int i = 0; i < length; i++) {
				final Object storageVolumeElement = Array.get(result, i);
				final String uuid = (String) getUuid.invoke(storageVolumeElement);
				final Boolean primary = (Boolean) isPrimary.invoke(storageVolumeElement);

				// primary volume?
				if (primary && "primary".equals(volumeId)) 
					return (String) getPath.invoke(storageVolumeElement);

				// other volumes?
				if (uuid != null) {
					if (uuid.equals(volumeId))
						return (String) getPath.invoke(storageVolumeElement);
				}
			}

		    // not found.
        } 
        catch (Exception ex) { }

        return null;
	}
}
