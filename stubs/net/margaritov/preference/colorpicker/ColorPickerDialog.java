/*
 * Stand-in for the colour picker dialog of the "android-colorpicker" library
 * (net.margaritov.preference.colorpicker, not served on the registries reached here):
 * a dialog with a preview and red, green, blue (and, when asked, alpha) sliders that
 * hands the chosen colour to its listener on OK.
 */
package net.margaritov.preference.colorpicker;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

public class ColorPickerDialog extends Dialog implements SeekBar.OnSeekBarChangeListener {

    public interface OnColorChangedListener {
        void onColorChanged(int color);
    }

    private OnColorChangedListener listener;
    private final View preview;
    private final SeekBar[] bars = new SeekBar[4];
    private final LinearLayout alphaRow;

    public ColorPickerDialog(Context context, int initialColor) {
        super(context);
        setTitle("Color");

        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        int pad = (int) (16 * context.getResources().getDisplayMetrics().density);
        root.setPadding(pad, pad, pad, pad);

        preview = new View(context);
        root.addView(preview, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, pad * 3));

        String[] names = { "A", "R", "G", "B" };
        int[] values = { Color.alpha(initialColor), Color.red(initialColor), Color.green(initialColor),
                Color.blue(initialColor) };
        LinearLayout firstRow = null;
        // Sliders for A, R, G and B stand where the library shows a hue bar and a saturation and
        // value square.
        for (int i = 0; i < 4; i++) {
            LinearLayout row = new LinearLayout(context);
            TextView label = new TextView(context);
            label.setText(names[i]);
            label.setMinWidth(pad * 2);
            row.addView(label);
            bars[i] = new SeekBar(context);
            bars[i].setMax(255);
            bars[i].setProgress(values[i]);
            bars[i].setOnSeekBarChangeListener(this);
            row.addView(bars[i], new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            root.addView(row);
            if (i == 0) {
                firstRow = row;
            }
        }
        alphaRow = firstRow;
        alphaRow.setVisibility(View.GONE);

        // An OK button confirms the colour here, whereas in the library the colour is confirmed by
        // tapping the new-colour panel shown beside the old one.
        Button ok = new Button(context);
        ok.setText(android.R.string.ok);
        ok.setId(android.R.id.button1);
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onColorChanged(getColor());
                }
                dismiss();
            }
        });
        root.addView(ok);

        setContentView(root);
        showColor();
    }

    public void setOnColorChangedListener(OnColorChangedListener listener) {
        this.listener = listener;
    }

    public void setAlphaSliderVisible(boolean visible) {
        alphaRow.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    private int getColor() {
        return Color.argb(bars[0].getProgress(), bars[1].getProgress(), bars[2].getProgress(),
                bars[3].getProgress());
    }

    private void showColor() {
        preview.setBackgroundColor(getColor());
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        showColor();
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }
}
