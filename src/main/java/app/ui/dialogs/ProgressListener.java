/*
 * Callback that receives a SeekBar and an integer value through onProgressChanged.
 */
package app.ui.dialogs;

import android.widget.SeekBar;

public interface ProgressListener {
    void onProgressChanged(SeekBar seekBar, int progress);
}
