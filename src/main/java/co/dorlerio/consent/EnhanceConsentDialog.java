/*
 * Shows a data consent screen and a temporary corner button for changing consent, both driven by
 * Enhance metadata that initialize reads once. initialize must run before the other members,
 * because it fills the config fields and creates the main-thread handler that the overlay timer
 * uses. showDialog records a callback and launches EnhanceConsentDialogActivity. That activity
 * stores the user's choice through setDataConsentStatus and calls onDialogClosed when it is
 * destroyed, which clears the displaying flag and runs the callback. The overlay button, its
 * container and its popup window are kept in static fields so that both the click handler and the
 * dismiss timer can remove them.
 */
package co.dorlerio.consent;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import co.dorlerio.core.DataConsent;
import co.dorlerio.core.EnhanceHelper;

import com.fgl.enhance.Enhance;

public class EnhanceConsentDialog {
    private static final String TAG = "EnhanceConsentDialog";
    /**
     * Passed by the dialog activity as the value of each consent decision session event.
     */
    public static final String ENHANCE_CONSENT_ID = "enhance-unified";

    /**
     * True from showDialog until the dialog activity is destroyed; isDisplaying reads it.
     */
    private static boolean displaying = false;
    private static boolean dialogEnabled = false;
    private static boolean dialogAutoShow = false;
    private static boolean overlayBtnEnabled = false;
    private static String overlayBtnText = "[txt]";
    private static Handler overlayBtnHandler;
    /**
     * Holds milliseconds after initialize, although the metadata supplies seconds.
     */
    private static int overlayBtnDisplayDuration;
    private static String overlayBtnDisplayCorner;

    /**
     * Single slot: a later showDialog call replaces the callback of an earlier dialog that has not
     * closed yet.
     */
    private static EnhanceHelper.OnDataConsentOptInComplete enhanceConsentCompleteCallback;

    /**
     * Current overlay views and popup; showConsentChangeOverlayButton sets them and
     * removeConsentChangeOverlayButton clears them.
     */
    private static LinearLayout overlayBtnContainer;
    private static Button overlayBtn;
    private static PopupWindow bannerWindow;

    public static void initialize() {
        dialogEnabled = Enhance.getBooleanMetadata("enhance.dataconsent.enabled");
        dialogAutoShow = Enhance.getBooleanMetadata("enhance.dataconsent.should_auto_show");

        overlayBtnEnabled = Enhance.getBooleanMetadata("enhance.dataconsent.overlay.enabled");
        overlayBtnText = Enhance.getStringMetadata("enhance.dataconsent.overlay.button_text");
        overlayBtnDisplayCorner = Enhance.getStringMetadata("enhance.dataconsent.overlay.display_corner");
        overlayBtnDisplayDuration = Enhance.getIntMetadata("enhance.dataconsent.overlay.display_duration");

        //validate overlay btn configurations
        if (!overlayBtnDisplayCorner.equals("TL") && !overlayBtnDisplayCorner.equals("TR") && !overlayBtnDisplayCorner.equals("BL") && !overlayBtnDisplayCorner.equals("BR")) {
            //wrong config value, assign to the default one
            overlayBtnDisplayCorner = "TL";
        }

        // Negative durations fall back to 10 seconds; zero is kept, so the auto-dismiss is posted
        // with no delay.
        if (overlayBtnDisplayDuration < 0) {
            //wrong value
            overlayBtnDisplayDuration = 10;
        }
        // Example: a configured 5 becomes 5000 ms, and a configured -3 becomes 10000 ms.
        overlayBtnDisplayDuration *= 1000; //seconds to milliseconds

        // Created once here; removeConsentChangeOverlayButton clears all pending callbacks on this
        // handler, which is how a click cancels the auto-dismiss timer.
        overlayBtnHandler = new Handler(Looper.getMainLooper());
    }

    public static void showDialog(EnhanceHelper.OnDataConsentOptInComplete onDataConsentOptInComplete) {
        // The flag is raised before the launch, so isDisplaying already reports true while the
        // activity is still starting.
        displaying = true;
        enhanceConsentCompleteCallback = onDataConsentOptInComplete;
        Activity activity = Enhance.getForegroundActivity();
        Context context = Enhance.getApplicationContext();
        if (activity != null) {
            Intent i = new Intent(activity, EnhanceConsentDialogActivity.class);
            activity.startActivity(i);
        } else {
            // With no foreground activity the dialog is started from the application context,
            // which needs FLAG_ACTIVITY_NEW_TASK because that context has no task of its own.
            Intent i = new Intent(context, EnhanceConsentDialogActivity.class);
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(i);
        }
    }

    public static boolean isEnabled() {
        return dialogEnabled;
    }

    public static boolean isAutoShow() {
        return dialogAutoShow;
    }

    /**
     * Returns UNKNOWN when nothing has been stored yet; otherwise turns the text written by
     * setDataConsentStatus back into a status with valueOf.
     */
    public static DataConsent.Status getEnhanceConsentStatus() {
        String consentStatusText = Enhance.getEnhancePreferences().getString("enhance-consent-status", null);
        return consentStatusText == null ? DataConsent.Status.UNKNOWN : DataConsent.Status.valueOf(consentStatusText);

    }

    public static boolean isDisplaying() {
        return displaying;
    }

    public static boolean validateRequiredVariables() {
        //TODO: Add validation here
        return true;
    }

    static void setDataConsentStatus(DataConsent.Status status) {
        // Persists the status text under the key that getEnhanceConsentStatus reads, then reports
        // the status to the Enhance SDK.
        Enhance.getEnhancePreferences().edit().putString("enhance-consent-status", status.toString()).commit();

        //Enhance SDK also needs to know the consent status
        Enhance.setDataConsentStatusFromEnhanceDialog(status);
    }

    //Called by EnhanceConsentDialogActivity when the dialog is closed.
    static void onDialogClosed() {
        // Cleared before the callback runs, so a callback that checks isDisplaying sees false.
        displaying = false;
        if (enhanceConsentCompleteCallback != null)
            enhanceConsentCompleteCallback.onDialogComplete();
    }

    //
    //Enhance consent change overlay button functions
    //
    public static void checkAndShowConsentChangeOverlayButton() {
        //role check
        if (EnhanceConsentDialog.isEnabled() && overlayBtnEnabled && Enhance.getGdprApplies()) {
            //enable the overlay btn
            final Activity activity = Enhance.getForegroundActivity();
            if (activity == null) {
                EnhanceConsentDialog.logDebug("[DataConsent] Can't show DataConsent overlay button, because activity is null.");
                return;
            }
            // The activity is captured now, and the button is shown 100 ms later on the main
            // thread.
            Handler handler = new Handler(Looper.getMainLooper());
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    EnhanceConsentDialog.showConsentChangeOverlayButton(activity);
                }
            }, 100);
        }
    }

    /**
     * Inflates the overlay layout, wraps it in a wrap-content popup, places the popup in the
     * configured corner and schedules its own removal after the configured duration.
     */
    private static void showConsentChangeOverlayButton(final Activity activity) {
        //construct overlay btn
        Resources res = activity.getResources();
        final String packageName = activity.getPackageName();

        // Resources are looked up by name at run time, so the host app's resources must contain
        // this layout and the consentOverlayBtn id.
        int layoutId = res.getIdentifier("enhance_consent_overlay_btn_view", "layout", packageName);
        overlayBtnContainer = (LinearLayout) activity.getLayoutInflater().inflate(layoutId, null);

        //init overlayBtn
        int resId = res.getIdentifier("consentOverlayBtn", "id", packageName);
        overlayBtn = overlayBtnContainer.findViewById(resId);
        if (overlayBtn != null) {
            overlayBtn.setText(overlayBtnText);
            // A click removes the overlay first, then reopens the consent flow through
            // EnhanceHelper.dataConsentDialogsOptIn with null arguments.
            overlayBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    EnhanceConsentDialog.removeConsentChangeOverlayButton();
                    EnhanceHelper.dataConsentDialogsOptIn(null, null);
                }
            });
        } else {
            EnhanceConsentDialog.logDebug("Overlay button is null!");
        }

        bannerWindow = new PopupWindow(overlayBtnContainer, LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);

        //set Popup mode from activity before show
        final int mode = activity.getWindow().getDecorView().getSystemUiVisibility();
        // Copies the activity decor view's system UI visibility flags onto the popup content
        // before it is shown.
        bannerWindow.getContentView().setSystemUiVisibility(mode);

        //calculate the show position
        int gravity = Gravity.TOP | Gravity.LEFT;
        // Top-left is the starting value, so any corner other than TR, BL or BR ends up top-left.
        boolean shouldShowFromTop = true;
        if (overlayBtnDisplayCorner.equals("TR")) {
            gravity = Gravity.TOP | Gravity.RIGHT;
        } else if (overlayBtnDisplayCorner.equals("BL")) {
            shouldShowFromTop = false;
            gravity = Gravity.BOTTOM | Gravity.LEFT;
        } else if (overlayBtnDisplayCorner.equals("BR")) {
            shouldShowFromTop = false;
            gravity = Gravity.BOTTOM | Gravity.RIGHT;
        }

        //calculate the y offset when the button is shown at the top
        View view = activity.getWindow().getDecorView().findViewById(android.R.id.content);
        // For top corners the popup is pushed down by the content view's on-screen top; for
        // example, content starting at y = 72 px gives a y offset of 72. Bottom corners use 0.
        int yPosition = 0;
        if (shouldShowFromTop) {
            int location[] = new int[2];
            view.getLocationOnScreen(location);
            yPosition = location[1];
        }

        // Shown relative to the content view; the dismiss timer posted next lives on
        // overlayBtnHandler, so removeConsentChangeOverlayButton also cancels it.
        bannerWindow.showAtLocation(view, gravity, 0, yPosition);

        //add timer for dismiss itself
        overlayBtnHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                EnhanceConsentDialog.removeConsentChangeOverlayButton();
            }
        }, overlayBtnDisplayDuration);
    }

    /**
     * Cancels pending work on the shared handler, then detaches the button and dismisses the
     * popup. The window is dismissed and the fields are cleared only when both the container and
     * the button are set, so a second call does nothing.
     */
    private static void removeConsentChangeOverlayButton() {
        try {
            overlayBtnHandler.removeCallbacksAndMessages(null);
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (overlayBtnContainer != null) {
            if (overlayBtn != null) {
                try {
                    // Failures while detaching the button, such as a null parent, are swallowed so
                    // that the popup is still dismissed.
                    ViewGroup parentContainer = (ViewGroup) overlayBtnContainer.getParent();
                    parentContainer.removeView(overlayBtn);
                } catch (Exception e) {
                }

                overlayBtnContainer = null;
                overlayBtn = null;

                bannerWindow.dismiss();
                bannerWindow = null;
            }
        }
    }

    private static final void logDebug(String message) {
        Log.d(TAG, message);
    }
}
