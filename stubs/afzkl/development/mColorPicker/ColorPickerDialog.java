/*
 * Stand-in for the mColorPicker library's ColorPickerDialog, which no package registry here
 * serves. Written for this app from its calls: an AlertDialog with a preview and one slider for
 * each of red, green, blue and (when shown) alpha; getColor returns the colour they set.
 */
package afzkl.development.mColorPicker;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;

public class ColorPickerDialog extends AlertDialog implements SeekBar.OnSeekBarChangeListener {

    private final View mPreview;
    private final SeekBar mAlpha;
    private final SeekBar mRed;
    private final SeekBar mGreen;
    private final SeekBar mBlue;

    public ColorPickerDialog(Context context, int initialColor) {
        super(context);
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        int padding = (int) (16 * context.getResources().getDisplayMetrics().density);
        layout.setPadding(padding, padding, padding, padding);

        mPreview = new View(context);
        layout.addView(mPreview, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 3 * padding));
        mAlpha = addSlider(layout, Color.alpha(initialColor));
        mRed = addSlider(layout, Color.red(initialColor));
        mGreen = addSlider(layout, Color.green(initialColor));
        mBlue = addSlider(layout, Color.blue(initialColor));
        setAlphaSliderVisible(false);
        setView(layout);
    }

    private SeekBar addSlider(LinearLayout layout, int value) {
        SeekBar slider = new SeekBar(getContext());
        slider.setMax(255);
        slider.setProgress(value);
        slider.setOnSeekBarChangeListener(this);
        layout.addView(slider);
        return slider;
    }

    /**
     * Without the alpha slider the chosen colour is opaque.
     */
    public void setAlphaSliderVisible(boolean visible) {
        mAlpha.setVisibility(visible ? View.VISIBLE : View.GONE);
        onProgressChanged(null, 0, false);
    }

    public int getColor() {
        int alpha = mAlpha.getVisibility() == View.VISIBLE ? mAlpha.getProgress() : 255;
        return Color.argb(alpha, mRed.getProgress(), mGreen.getProgress(), mBlue.getProgress());
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (mBlue != null) {
            mPreview.setBackgroundColor(getColor());
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }
}
