package com.garretra.cameratimestamp.model;

import android.os.Environment;

/**
 * The one flags class of the camera list screens: the free/paid flag and the folders they use.
 */
public class AppConstants {
	// free version: one camera, premium settings only while trying; TrialActivity sets it, ProActivity clears it
	public static boolean FREE_VERSION = true;
	public static boolean SHOW_WHATS_NEW = true;

	public static String APP_DIR = Environment.getExternalStorageDirectory().getAbsolutePath() + "/CameraTimestamp";
	public static String PHOTO_COPIES_DIR = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getAbsolutePath() + "/CameraTimestamp";
	public static String LOGO_DIR = APP_DIR + "/logos";
	public static String TEMP_DIR = APP_DIR + "/temp";
	public static String WORK_DIRECTORY = APP_DIR + "/work";
	public static String NOTES_FILE = APP_DIR + "/notes.dat";
	public static String OLD_NOTES_FILE = APP_DIR + "/notes.txt";
}
