package com.nornelin.math.three.android.custom;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.nornelin.math.three.android.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class TopToastTest {
    @Test
    public void showsItsMessageInTheToastLayout() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        new TopToast(activity).show("Sai mật khẩu");
        Toast toast = ShadowToast.getLatestToast();
        View view = toast.getView();
        assertEquals("Sai mật khẩu", ((TextView) view.findViewById(R.id.toast_mes_text)).getText().toString());
    }
}
