/*
 * Checks under Robolectric that CustomDialog, shown on a bare Activity with an SSID given through
 * setData, passes that SSID and the password typed into its field to onConfirm when the positive
 * button is clicked, and then dismisses itself.
 */
package com.fenviMex.dvr.ui.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.widget.EditText;

import com.fenviMex.dvr.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CustomDialogTest {

    @Test
    public void confirmReportsTheSsidAndPasswordAndCloses() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The listener fills two slots, SSID at 0 and password at 1; onCancel writes a marker into
        // slot 0, so a cancel would fail the first assert.
        final String[] reported = new String[2];
        CustomDialog dialog = new CustomDialog(activity, null, true, new CustomDialog.OnDialogConfirmListener() {
            @Override
            public void onConfirm(String ssid, String password) {
                reported[0] = ssid;
                reported[1] = password;
            }

            @Override
            public void onCancel() {
                reported[0] = "cancelled";
            }
        });
        dialog.setData("CAR_DVR_01", true);
        dialog.show();
        ((EditText) dialog.findViewById(R.id.dialog_password)).setText("1234567890");
        // performClick runs the click listener on this thread at once, so the asserts below need
        // no looper idling.
        dialog.findViewById(R.id.dialog_positive).performClick();

        assertEquals("CAR_DVR_01", reported[0]);
        assertEquals("1234567890", reported[1]);
        assertFalse(dialog.isShowing());
    }
}
