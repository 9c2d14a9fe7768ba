/*
 * Builds a year-of-birth keypad in code: a prompt, a display of the typed digits, a hidden error
 * line, four rows of keys and a row with the two choice buttons. Every button sends its tag to
 * onClick. For a digit or delete key, onClick edits the digit buffer; for a choice key, it checks
 * the age with isAdult and calls the ParentsActivity given through setActivity. setActivity has to
 * be called before a valid choice is pressed, since onClick calls the activity directly.
 */
package com.nornelin.math.three.android.custom;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nornelin.math.three.android.activities.ParentsActivity;

import java.util.Calendar;

/**
 * The parents' gate: a grown-up types their year of birth on this keypad, then picks
 * "Học thử" (guest trial, ParentsActivity.goMain) or "Đăng nhập" (ParentsActivity.goLogin).
 * Either choice goes on only when the year gives an age of at least MIN_AGE.
 */
public class KeyboardView extends LinearLayout implements View.OnClickListener {
    private static final int MIN_AGE = 18;
    private static final int MAX_AGE = 100;
    /**
     * YEAR_DIGITS is also the cap on typed digits, and isAdult accepts only a buffer of exactly
     * this length.
     */
    private static final int YEAR_DIGITS = 4;

    /**
     * Tags of the keys that are not digits; the digit keys are tagged "0" to "9".
     */
    private static final String KEY_DELETE = "delete";
    private static final String KEY_TRIAL = "trial";
    private static final String KEY_LOGIN = "login";

    /**
     * Set by setActivity. It is used only after a choice key is pressed with a valid year.
     */
    private ParentsActivity activity;
    private TextView display;
    private TextView message;
    /**
     * Holds the digits typed so far, at most YEAR_DIGITS of them. The display is rewritten from it
     * after every key.
     */
    private final StringBuilder input = new StringBuilder();

    public KeyboardView(Context context) {
        super(context);
        init(context);
    }

    public KeyboardView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public void setActivity(ParentsActivity activity) {
        this.activity = activity;
    }

    private void init(Context context) {
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER_HORIZONTAL);

        TextView prompt = new TextView(context);
        prompt.setText("Vui lòng nhập năm sinh của bạn");
        prompt.setGravity(Gravity.CENTER);
        prompt.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        prompt.setTextColor(Color.DKGRAY);
        addView(prompt, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        display = new TextView(context);
        display.setGravity(Gravity.CENTER);
        display.setTextSize(TypedValue.COMPLEX_UNIT_SP, 28);
        display.setTextColor(Color.BLACK);
        display.setHint("____");
        int pad = dp(8);
        display.setPadding(pad, pad, pad, pad);
        addView(display, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        message = new TextView(context);
        message.setGravity(Gravity.CENTER);
        message.setTextColor(Color.RED);
        message.setVisibility(GONE);
        addView(message, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        // The null in the last row becomes an empty weighted view, so 0 stays in the middle column
        // under 8.
        String[][] rows = {
                {"1", "2", "3"},
                {"4", "5", "6"},
                {"7", "8", "9"},
                {KEY_DELETE, "0", null}
        };
        for (String[] row : rows) {
            LinearLayout line = new LinearLayout(context);
            line.setOrientation(HORIZONTAL);
            for (String key : row) {
                if (key == null) {
                    View space = new View(context);
                    line.addView(space, keyParams());
                    continue;
                }
                // The delete key is labelled "Xóa" but tagged KEY_DELETE; onClick reads the tag,
                // not the label.
                line.addView(makeKey(context, key, KEY_DELETE.equals(key) ? "Xóa" : key,
                        Color.rgb(236, 239, 241), Color.BLACK), keyParams());
            }
            addView(line, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        }

        LinearLayout choices = new LinearLayout(context);
        choices.setOrientation(HORIZONTAL);
        choices.addView(makeKey(context, KEY_TRIAL, "Học thử", Color.rgb(76, 175, 80), Color.WHITE),
                keyParams());
        choices.addView(makeKey(context, KEY_LOGIN, "Đăng nhập", Color.rgb(33, 150, 243), Color.WHITE),
                keyParams());
        addView(choices, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    private LayoutParams keyParams() {
        // Width 0 with weight 1 splits each row evenly among its keys, including the blank one, at
        // a height of 56 dp.
        LayoutParams params = new LayoutParams(0, dp(56), 1f);
        int margin = dp(4);
        params.setMargins(margin, margin, margin, margin);
        return params;
    }

    private Button makeKey(Context context, String tag, String text, int background, int textColor) {
        Button key = new Button(context);
        // onClick tells the keys apart only by this tag.
        key.setTag(tag);
        key.setText(text);
        key.setAllCaps(false);
        key.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
        key.setTextColor(textColor);
        key.setBackgroundColor(background);
        key.setOnClickListener(this);
        return key;
    }

    @Override
    public void onClick(View v) {
        String key = (String) v.getTag();
        // Any key press clears the last error message.
        message.setVisibility(GONE);
        if (KEY_DELETE.equals(key)) {
            if (input.length() > 0) input.deleteCharAt(input.length() - 1);
        } else if (KEY_TRIAL.equals(key) || KEY_LOGIN.equals(key)) {
            if (!isAdult()) {
                // A rejected year also empties the buffer, so the grown-up types the year again
                // from the start.
                input.setLength(0);
                message.setText("Năm sinh không hợp lệ, vui lòng nhập lại");
                message.setVisibility(VISIBLE);
            } else if (KEY_TRIAL.equals(key)) {
                activity.goMain();
            } else {
                activity.goLogin();
            }
        } else if (input.length() < YEAR_DIGITS) {
            // Reached for digit keys only. A fifth digit is dropped by the length test above.
            input.append(key);
        }
        // This runs for every key, including a rejected choice that has just emptied the buffer.
        display.setText(input.toString());
    }

    /**
     * True when the four typed digits are a year of birth giving an age from MIN_AGE to MAX_AGE.
     */
    private boolean isAdult() {
        if (input.length() != YEAR_DIGITS) return false;
        // parseInt only ever sees four digits, because only digit tags reach the buffer. Age
        // counts calendar years alone. Example: with current year Y, typing Y − 30 gives 30 and
        // passes; Y − 10 gives 10 and fails, as does Y − 120.
        int age = Calendar.getInstance().get(Calendar.YEAR) - Integer.parseInt(input.toString());
        return age >= MIN_AGE && age <= MAX_AGE;
    }

    private int dp(int value) {
        // Converts dp to pixels with the screen density, truncating the fraction.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value,
                getResources().getDisplayMetrics());
    }
}
