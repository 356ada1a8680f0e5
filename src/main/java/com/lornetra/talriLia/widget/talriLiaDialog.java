/*
 * AlertDialog subclass that is meant to be shown from a DialogModel holding button labels,
 * colours, message, title, subtitle, icon and a listener. The no-argument show() is overridden to
 * throw, so callers must use show(DialogModel). That method stores the model and then builds a
 * LinearLayout and a header through createHeader. createHeader sizes a square icon and a text
 * margin in dp, converted to pixels by pixFromDp.
 */
package com.lornetra.talriLia.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.util.TypedValue;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class talriLiaDialog extends AlertDialog {

    public interface talriLiaDialogListener {
        public void onButtonPressed(int buttonIndex);
    }

    /**
     * Inner (non-static) class, so instances need an enclosing talriLiaDialog. Button labels and
     * colours are parallel arrays of equal length.
     */
    public class DialogModel {

        private String[] buttonLabels;
        private int[] buttonColors; //buttonColors[i] is the color of buttonLabels[i]
        private String message;
        private String title;
        private String subtitle;
        private int iconResource;
        private talriLiaDialogListener talriLiaDialogListener;

        /**
         * The arrays are stored by reference, so changes a caller makes to them later are visible
         * through the getters.
         */
        public DialogModel(String[] buttonLabels, int[] buttonColors, String message, String title, String subtitle, int iconResource, talriLiaDialogListener talriLiaDialogListener) {
            this.buttonLabels = buttonLabels;
            this.buttonColors = buttonColors;
            this.message = message;
            this.title = title;
            this.subtitle = subtitle;
            this.iconResource = iconResource;
            this.talriLiaDialogListener = talriLiaDialogListener;
        }

        public String[] getButtonLabels() {
            return buttonLabels;
        }

        public int[] getButtonColors() {
            return buttonColors;
        }

        public String getMessage() {
            return message;
        }

        public String getTitle() {
            return title;
        }

        public String getSubtitle() {
            return subtitle;
        }

        public int getIconResource() {
            return iconResource;
        }

        /**
         * Returns the listener passed to the constructor, under a getter name that differs from
         * the field name.
         */
        public talriLiaDialogListener getiTriageDialogListener() {
            return talriLiaDialogListener;
        }
    }

    private DialogModel mDialogModel;

    /**
     * Protected, so only subclasses or code in the same package can create instances.
     */
    protected talriLiaDialog(Context context) {
        super(context);
    }

    /**
     * The model is stored before anything is built, so getDialogModel returns it from this call
     * on.
     */
    public void show(DialogModel dialogModel) {
        this.mDialogModel = dialogModel;

        //add header
        LinearLayout linearLayout = new LinearLayout(getContext());
        RelativeLayout header = createHeader();


    }

    private RelativeLayout createHeader() {

        // Example: at display density 2.0, the icon is 70 px square and the spacing is 10 px.
        int iconDimens = pixFromDp(35);
        int iconSpacing = pixFromDp(5);

        RelativeLayout header = new RelativeLayout(getContext());

        //add the icon
        ImageView icon = new ImageView(getContext());
        RelativeLayout.LayoutParams iconlp = new RelativeLayout.LayoutParams(iconDimens, iconDimens);
        header.addView(icon, iconlp);

        RelativeLayout.LayoutParams textlp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        // The left margin of iconSpacing separates the text from the icon.
        textlp.setMargins(iconSpacing, 0, 0, 0);

        TextView txt = new TextView(getContext());
        return header;
    }

    public DialogModel getDialogModel() {
        return mDialogModel;
    }

    @Override
    public void show() {
        // Any call to the no-argument show() fails at runtime, which forces callers to use
        // show(DialogModel).
        throw new RuntimeException("Incorrect usage. Use show(DialogModel dialogModel) instead");
    }

    private int pixFromDp(int dp) {
        // Converts dp to px using the display density, and the cast drops the fraction: for
        // example, 35 dp at density 1.5 gives 52.5, which becomes 52.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getContext().getResources().getDisplayMetrics());
    }
}
