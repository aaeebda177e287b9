/*
 * Lets the user pick a reading font size with a seek bar inside a shared pop-up, previewing the
 * size as the bar moves. Progress values are staged on one SharedPreferences editor and written
 * only when OK calls apply; cancel and the close icon leave them unapplied. Unless daily is 7, OK
 * then restarts the calling activity with the caller's verse, book, chapter and name extras so it
 * redraws at the new size.
 */
package app.ui.popup;

import download.bible.BaseActivity;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import download.bible.R;
import download.bible.pabjxpity.AppHelper;

public enum FontSizePopup {
    INSTANCE;

    private Dialog dialog = null;

    public void release() {
        if (dialog != null) {
            dialog.dismiss();
            dialog.cancel();
            dialog = null;
        }
    }

    public void showFontSize(Context context, int verse, int book, int chap, int quant, String bookName, int daily) {
        AppHelper appHelper = AppHelper.INSTANCE;
        // Throws ClassCastException unless the context is a BaseActivity.
        Activity activity = (BaseActivity) context;

        SharedPreferences preferences = appHelper.getPrefs(context);
        final SharedPreferences.Editor editor = preferences.edit();

        dialog = new Dialog(context, R.style.popupRationaleStyle);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(true);

        FrameLayout layout = (FrameLayout) LayoutInflater.from(context).inflate(R.layout.blesse_house, null);
        int size = 2000;
        // With a scaledDensity of 2.0 the minimum height is 2000 / 2.0 = 1000 pixels.
        int dimension = (int) (size / context.getResources().getDisplayMetrics().scaledDensity);
        layout.setMinimumHeight(dimension);

        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
            }
        });

        // The default size comes from a string resource and must parse as an int, or
        // NumberFormatException is thrown; a stored fontSize takes precedence over it.
        int size2 = Integer.parseInt(context.getString(R.string.dnestsObededo));
        int fontSize = preferences.getInt("fontSize", size2);

        TextView ok = layout.findViewById(R.id.ok);
        TextView cancel = layout.findViewById(R.id.cancel);
        ImageView close = layout.findViewById(R.id.cwhomCeases);
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (dialog != null)
                    dialog.dismiss();
            }
        });

        dialog.setContentView(layout);
        if (!activity.isFinishing())
            dialog.show();

        SeekBar seekBar = layout.findViewById(R.id.rexcellAssura);
        // The initial progress is set before the listener is attached, so opening the pop-up
        // neither stages a value nor resizes the preview.
        seekBar.setProgress(fontSize);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                editor.putInt("fontSize", progress);

                // preview the chosen size
                TextView fontSizeTest = layout.findViewById(R.id.ecanaaniHunting);
                // setTextSize takes scaled pixels here, so progress 3 previews at 20 + 3 * 4 = 32
                // sp.
                fontSizeTest.setTextSize(20 + progress * 4);
            }
        });

        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Commits the staged progress changes at once; the last value written wins.
                editor.apply();

                if (daily != 7) {
                    // restart the calling screen with the new size
                    Intent intent = new Intent(context, context.getClass());
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.putExtra("Ver", verse);

                    intent.putExtra("Book", book);
                    intent.putExtra("Chap", chap);
                    intent.putExtra("ChapQuant", quant);
                    intent.putExtra("BookName", bookName);
                    intent.putExtra("Daily", daily);
                    context.startActivity(intent);
                    ((Activity) context).overridePendingTransition(R.anim.speec_mouth, R.anim.cities_behold);
                }

                release();
            }
        });
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Drops the dialog without apply, so the staged size is discarded along with this
                // call's editor.
                release();
            }
        });
    }
}
