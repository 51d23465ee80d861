package app.util;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;
import androidx.appcompat.app.AlertDialog;

import com.garretra.cameraautotimestamp.R;

/**
 * DialogUtils builds and shows the app's alert dialogs and coloured toasts. A title colour of
 * Integer.MIN_VALUE keeps the theme's colour; a null label leaves that button out.
 */
public class DialogUtils {

	public static AlertDialog showDialogWithButtons(Context context, String title, String message, String yesText, String noText, View view, int titleColor, DialogInterface.OnClickListener yesListener, DialogInterface.OnClickListener noListener) {
		return showDialogWithTheme(context, title, message, yesText, noText, view, titleColor, yesListener, noListener, R.style.AppCompatLightEmeraldDialog);
	}

	public static AlertDialog showDialogWithTheme(Context context, String title, String message, String yesText, String noText, View view, int titleColor, DialogInterface.OnClickListener yesListener, DialogInterface.OnClickListener noListener, Integer themeResId) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context, themeResId == null ? R.style.AppCompatLightEmeraldDialog : themeResId);
		builder.setTitle(title);
		builder.setMessage(message);
		if (view != null) {
			builder.setView(view);
		}
		if (yesText != null) {
			builder.setPositiveButton(yesText, yesListener);
		}
		if (noText != null) {
			builder.setNegativeButton(noText, noListener);
		}
		AlertDialog dialog = builder.create();
		dialog.show();
		if (titleColor != Integer.MIN_VALUE) {
			tintDialogTitle(dialog, titleColor);
		}
		return dialog;
	}

	/** Colours the title of a shown dialog. */
	public static void tintDialogTitle(Dialog dialog, int color) {
		int titleId = dialog.getContext().getResources().getIdentifier("alertTitle", "id", "android");
		View title = dialog.findViewById(titleId);
		if (title instanceof TextView) {
			((TextView) title).setTextColor(color);
		}
	}

	/** Colours the title and the buttons of a shown dialog. */
	public static void tintDialog(android.app.AlertDialog dialog, int color) {
		tintDialogTitle(dialog, color);
		int[] buttons = { DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_NEUTRAL };
		for (int which : buttons) {
			Button button = dialog.getButton(which);
			if (button != null) {
				button.setTextColor(color);
			}
		}
	}

	/** Dismisses the dialog if it is showing; a window already gone is ignored. */
	public static void dismissSafely(Dialog dialog) {
		try {
			if (dialog != null && dialog.isShowing()) {
				dialog.dismiss();
			}
		} catch (IllegalArgumentException e) {
			// the window was already detached
		}
	}

	public static void showColoredToast(Context context, String text, int color, int duration) {
		SpannableString colored = new SpannableString(text);
		colored.setSpan(new ForegroundColorSpan(color), 0, colored.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		Toast.makeText(context, colored, duration).show();
	}
}
