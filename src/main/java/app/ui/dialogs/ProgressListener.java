/*
 * Callback that receives a SeekBar and an integer value through onProgressChanged2.
 */
package app.ui.dialogs;

import android.widget.SeekBar;

public interface ProgressListener {
    void onProgressChanged2(SeekBar seekBar, int i);
}
