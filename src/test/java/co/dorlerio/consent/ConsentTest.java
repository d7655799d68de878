/*
 * Drives the consent flow under Robolectric: the launcher is started, the dialog activity is built
 * from the intent the launcher started, its buttons are clicked, and the main looper's virtual
 * clock is advanced in set steps to time delays and durations. Settings are written into the app's
 * meta-data, and events are read back from the EnhanceEvent log tag. The overlay is found among
 * the windows added through the activity's WindowManager. A second start within a test sees what
 * the first stored.
 */
package co.dorlerio.consent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import air.com.differencegames.hojourneyintowildernessfree.AppEntry;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;
import co.dorlerio.core.DataConsent;
import co.dorlerio.core.EnhanceHelper;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowWindowManagerImpl;

@RunWith(RobolectricTestRunner.class)
public class ConsentTest {

    @Test
    public void firstStartOpensTheDialogWithTheTextsOfTheSettings() {
        ActivityController<AppEntry> app = start();
        // The dialog counts as displaying once the launcher asks, before its activity is even
        // built.
        assertTrue(EnhanceConsentDialog.isDisplaying());
        Activity dialog = openDialog(app).get();
        assertEquals("Your privacy", text(dialog, "consentTitleText"));
        assertEquals("We care about your data", text(dialog, "consentSubtitleText"));
        assertTrue(text(dialog, "consentContentText").startsWith("We and our partners"));
        assertEquals("Do you agree?", text(dialog, "consentQuestionText"));
        assertEquals("Accept", text(dialog, "acceptBtn"));
        assertEquals("Decline", text(dialog, "declineBtn"));
    }

    @Test
    public void acceptStoresOptedInClosesTheDialogAndRunsTheCallback() {
        ActivityController<AppEntry> app = start();
        choose(app, "acceptBtn");
        assertEquals(DataConsent.Status.OPTED_IN, EnhanceConsentDialog.getEnhanceConsentStatus());
        // The stub tracker logs name=value, so this is the consent_opt_in event with value
        // enhance-unified.
        assertTrue(events().contains("consent_opt_in=enhance-unified"));
        assertFalse(EnhanceConsentDialog.isDisplaying());
        // The launcher is the callback: it offers the overlay button.
        idle(100);
        assertNotNull(overlayButton(app.get()));
    }

    @Test
    public void declineStoresOptedOutAcrossARestart() {
        choose(start(), "declineBtn");
        assertTrue(events().contains("consent_opt_out=enhance-unified"));

        ActivityController<AppEntry> restarted = start();
        assertEquals(DataConsent.Status.OPTED_OUT, EnhanceConsentDialog.getEnhanceConsentStatus());
        // No started activity: with OPTED_OUT stored, the restarted launcher skips the dialog.
        assertNull(shadowOf(restarted.get()).getNextStartedActivity());
    }

    @Test
    public void statusIsUnknownUntilAChoiceAndTheOpenDialogLogsItAfterOneSecond() {
        ActivityController<AppEntry> app = start();
        assertEquals(DataConsent.Status.UNKNOWN, EnhanceConsentDialog.getEnhanceConsentStatus());
        openDialog(app);
        idle(900);
        // At 900 ms nothing is logged and at 1000 ms the event is there, carrying the still
        // unknown status.
        assertFalse(events().contains("consent_dialog_displayed=unknown"));
        idle(100);
        assertTrue(events().contains("consent_dialog_displayed=unknown"));
    }

    @Test
    public void overlayShowsAtItsCornerForItsSecondsAndATapReopensTheDialog() {
        choose(start(), "acceptBtn");
        // Lets the overlay brought up by accepting, about five seconds long here, run out before
        // the second start.
        idle(5100);
        ActivityController<AppEntry> app = start();
        assertNull(shadowOf(app.get()).getNextStartedActivity());
        idle(50);
        // Absent at 50 ms, present at 100 ms: the button is added after a delay, not during
        // onCreate.
        assertNull(overlayButton(app.get()));
        idle(50);
        Button button = overlayButton(app.get());
        assertEquals("Privacy", button.getText().toString());
        assertEquals(Gravity.BOTTOM | Gravity.RIGHT, params(button).gravity);
        // At a bottom corner y stays 0; the top-left test below expects the content view's top
        // instead.
        assertEquals(0, params(button).y);
        // The overlay window must carry the same system UI visibility flags as the activity's
        // decor view.
        assertEquals(app.get().getWindow().getDecorView().getSystemUiVisibility(),
                ((View) button.getParent()).getSystemUiVisibility());
        idle(4900);
        assertNotNull(overlayButton(app.get()));
        // Present at 5000 ms after start, gone at 5100 ms.
        idle(100);
        assertNull(overlayButton(app.get()));

        app = start();
        idle(100);
        overlayButton(app.get()).performClick();
        assertNull(overlayButton(app.get()));
        assertTrue(EnhanceConsentDialog.isDisplaying());
        assertEquals(EnhanceConsentDialogActivity.class.getName(),
                shadowOf(app.get()).getNextStartedActivity().getComponent().getClassName());

        // Shown again 1 s after the tap: the first overlay's timer must not dismiss it.
        idle(1000);
        EnhanceConsentDialog.checkAndShowConsentChangeOverlayButton();
        // The reshow happens at 1100 ms; at 5600 ms the first overlay's timer, due about 5100 ms,
        // has passed, and by 6300 ms the second one's own five seconds end.
        idle(4500);
        assertNotNull(overlayButton(app.get()));
        idle(700);
        assertNull(overlayButton(app.get()));
    }

    @Test
    public void aBadCornerFallsBackToTopLeftAndANegativeDurationToTenSeconds() {
        settings().putString("enhance.dataconsent.overlay.display_corner", "XX");
        settings().putInt("enhance.dataconsent.overlay.display_duration", -1);
        // With auto-show off the launcher skips the dialog and shows the overlay on this very
        // first start.
        settings().putBoolean("enhance.dataconsent.should_auto_show", false);
        ActivityController<AppEntry> app = start();
        idle(100);
        Button button = overlayButton(app.get());
        assertEquals(Gravity.TOP | Gravity.LEFT, params(button).gravity);
        int[] content = new int[2];
        app.get().findViewById(android.R.id.content).getLocationOnScreen(content);
        // At a top corner y equals the content view's top on screen.
        assertEquals(content[1], params(button).y);
        idle(9900);
        assertNotNull(overlayButton(app.get()));
        // Still there at 10000 ms after start, gone at 10100 ms: -1 yields ten seconds.
        idle(100);
        assertNull(overlayButton(app.get()));
    }

    @Test
    public void disabledSettingsShowNothing() {
        settings().putBoolean("enhance.dataconsent.overlay.enabled", false);
        ActivityController<AppEntry> app = start();
        choose(app, "acceptBtn");
        idle(100);
        // Accepting still completes, but with the overlay disabled no button appears.
        assertNull(overlayButton(app.get()));

        settings().putBoolean("enhance.dataconsent.enabled", false);
        // initialize runs again after the change so the disabled flag is read anew.
        EnhanceConsentDialog.initialize();
        final List<String> completed = new ArrayList<>();
        EnhanceHelper.dataConsentDialogsOptIn(null, new EnhanceHelper.OnDataConsentOptInComplete() {
            public void onDialogComplete() {
                completed.add("done");
            }
        });
        // The callback ran synchronously, without idling, and no dialog activity was started.
        assertEquals(1, completed.size());
        assertNull(shadowOf(app.get()).getNextStartedActivity());
    }

    private static ActivityController<AppEntry> start() {
        // setup takes the launcher through create, start and resume, so onCreate has already
        // chosen dialog or overlay.
        return Robolectric.buildActivity(AppEntry.class).setup();
    }

    /** Opens the dialog that the launcher asked for, over the paused launcher. */
    private static ActivityController<EnhanceConsentDialogActivity> openDialog(ActivityController<AppEntry> app) {
        // Each call takes the next recorded start, so a second call sees only later starts.
        Intent intent = shadowOf(app.get()).getNextStartedActivity();
        // Pausing the launcher first follows Android's order and lets Enhance's foreground
        // tracking move to the dialog.
        app.pause();
        return Robolectric.buildActivity(EnhanceConsentDialogActivity.class, intent).setup();
    }

    /** Taps a button of the dialog, then closes it as Android does after finish(). */
    private static void choose(ActivityController<AppEntry> app, String buttonName) {
        ActivityController<EnhanceConsentDialogActivity> dialog = openDialog(app);
        view(dialog.get(), buttonName).performClick();
        // The click must finish the dialog; the steps after replay Android's close order for both
        // activities.
        assertTrue(dialog.get().isFinishing());
        dialog.pause();
        app.resume();
        dialog.stop().destroy();
    }

    private static View view(Activity activity, String name) {
        return activity.findViewById(activity.getResources().getIdentifier(name, "id", activity.getPackageName()));
    }

    private static String text(Activity activity, String name) {
        return ((TextView) view(activity, name)).getText().toString();
    }

    private static Button overlayButton(Activity activity) {
        ShadowWindowManagerImpl windows = Shadow.extract(activity.getWindowManager());
        for (View window : windows.getViews()) {
            // Only windows added through this activity's WindowManager are searched; null means no
            // overlay is up.
            Button button = window.findViewById(activity.getResources().getIdentifier("consentOverlayBtn", "id", activity.getPackageName()));
            if (button != null) {
                return button;
            }
        }
        return null;
    }

    private static WindowManager.LayoutParams params(View button) {
        return (WindowManager.LayoutParams) button.getRootView().getLayoutParams();
    }

    private static Bundle settings() {
        // Writes go to the package info that Robolectric serves, which Enhance reads through
        // getApplicationInfo; tests set them before start().
        return shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .getInternalMutablePackageInfo(RuntimeEnvironment.getApplication().getPackageName()).applicationInfo.metaData;
    }

    private static List<String> events() {
        List<String> events = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("EnhanceEvent")) {
            events.add(item.msg);
        }
        return events;
    }

    private static void idle(long millis) {
        // Advances the main looper's virtual clock, running tasks posted to fall due in that span.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }
}
