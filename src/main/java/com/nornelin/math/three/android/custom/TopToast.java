/*
 * Shows a custom toast across the full width of the screen, just below the action bar, with a
 * coloured background. The constructors choose the duration (LENGTH_LONG unless given) and may
 * store a url. show inflates a fresh layout on each call, sets the message, and reads the action
 * bar height from the activity's theme to use as the vertical offset. The toast is built on
 * Globals.instance; the activity is used only for its theme.
 */
package com.nornelin.math.three.android.custom;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.nornelin.math.three.android.Globals;
import com.nornelin.math.three.android.R;

public class TopToast {

    private TextView m_tv = null;
    private Button m_b = null;
    private Toast m_Toast = null;
    private Activity m_Activity = null;
    private int time = Toast.LENGTH_LONG;
    /**
     * A colour resource id, not an ARGB value; show resolves it through getColor, so setBackColor
     * must also get an R.color id.
     */
    private int color = R.color.red;
    private String url = null;

    public TopToast(Activity activity) {
        m_Activity = activity;
        m_Toast = new Toast(Globals.instance);
        time = Toast.LENGTH_LONG;
    }

    /**
     * time goes straight to setDuration, so it should be Toast.LENGTH_SHORT or Toast.LENGTH_LONG.
     */
    public TopToast(Activity activity, int time) {
        m_Activity = activity;
        m_Toast = new Toast(Globals.instance);
        this.time = time;
    }

    public TopToast(Activity activity, String url) {
        m_Activity = activity;
        this.url = url;
        m_Toast = new Toast(Globals.instance);
        time = Toast.LENGTH_LONG;
    }

    public void show(String message) {
        LayoutInflater inflater = (LayoutInflater) Globals.instance
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        FrameLayout layout = (FrameLayout) inflater.inflate(
                R.layout.custom_toast_layout, null);
        layout.setBackgroundColor(Globals.instance.getResources().getColor(color));
        m_tv = (TextView) layout.findViewById(R.id.toast_mes_text);
        m_b = (Button) layout.findViewById(R.id.toast_button);
        m_tv.setText(message);

        // Gets the theme's action bar height so the toast's y offset puts it just under the bar;
        // getDimension returns 0 if the attribute is not set.
        TypedArray ta = m_Activity.getTheme().obtainStyledAttributes(
                new int[]{android.R.attr.actionBarSize});
        int actionBarSize = (int) ta.getDimension(0, 0);
        ta.recycle();
        m_Toast.setGravity(Gravity.TOP | Gravity.START | Gravity.FILL_HORIZONTAL, 0, actionBarSize);
        m_Toast.setDuration(time);
        m_Toast.setView(layout);
        m_Toast.show();
    }

    public void setBackColor(int color) {
        this.color = color;
    }

    /**
     * The null checks let hide run before show has built the views.
     */
    public void hide() {
        if (m_Toast != null) {
            m_Toast.cancel();
        }
        if (m_tv != null) {
            m_tv.setVisibility(View.GONE);
        }
    }
}
