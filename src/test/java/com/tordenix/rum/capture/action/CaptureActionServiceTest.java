/*
 * Checks that each UI hook of the action service produces a click action event. The hooks are view
 * click, list item click, menu item, radio group change and dialog button. Each event is named
 * from what the code names it by: button text, item text, menu title, the id's entry name, and the
 * dialog button label. Every event carries the activity's simple class name as its view name. A
 * click on a button that is not pressed must not be reported.
 */
package com.tordenix.rum.capture.action;

import static com.tordenix.rum.android.sdk.RumTestSupport.awaitEvent;
import static com.tordenix.rum.android.sdk.RumTestSupport.uploads;
import static com.tordenix.rum.android.sdk.e.UiTestSupport.get;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.tordenix.rum.android.sdk.e.UiTestSupport;
import com.tordenix.rum.stubs.StandInCollector;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class CaptureActionServiceTest {

    /**
     * A dedicated Activity subclass gives events a known view name, "ShopActivity".
     */
    public static class ShopActivity extends Activity {
    }

    @Test
    public void eachHookGivesAnActionNamedAsTheCodeNamesIt() throws Exception {
        StandInCollector collector = UiTestSupport.start();
        Activity activity = Robolectric.buildActivity(ShopActivity.class).setup().get();

        Button buy = new Button(activity);
        buy.setText("Buy");
        buy.setOnClickListener(v -> CaptureActionService.onViewClick(v));
        // The pressed state lets this click count. The second button skips it, and its click must
        // not appear in any upload.
        buy.setPressed(true);
        buy.performClick();
        Button ignored = new Button(activity);
        ignored.setText("NotPressed");
        ignored.setOnClickListener(v -> CaptureActionService.onViewClick(v));
        ignored.performClick();

        TextView row = new TextView(activity);
        row.setText("Row 2");
        CaptureActionService.onItemClick(new ListView(activity), row, 2);

        CaptureActionService.onMenuItemClick(new RoboMenuItem(activity).setTitle("Settings"));

        RadioGroup sizes = new RadioGroup(activity);
        // The radio group has no text, so its action name is expected to be the id's entry name,
        // "toggle".
        sizes.setId(android.R.id.toggle);
        CaptureActionService.onRadioGroupChecked(sizes, 1);

        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setPositiveButton("OK", (d, which) -> CaptureActionService.onDialogClick(d, which)).show();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling runs anything the clicks posted to the main looper before the events are awaited.
        shadowOf(Looper.getMainLooper()).idle();

        for (String name : new String[]{"Buy", "Row 2", "Settings", "toggle", "OK"}) {
            Map<String, Object> action = awaitEvent(collector, e -> name.equals(e.get("name")));
            assertEquals("action", action.get("event_type"));
            assertEquals("click", action.get("type"));
            // is_custom false marks these as hook-generated actions, not ones reported by app
            // code.
            assertEquals(false, action.get("is_custom"));
            assertEquals("ShopActivity", get(action, "view", "name"));
        }
        // All uploads are searched as text, so the ignored click must not appear in any event
        // field.
        assertFalse(uploads(collector).toString().contains("NotPressed"));
    }
}
