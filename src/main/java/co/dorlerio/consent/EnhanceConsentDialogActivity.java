/*
 * Consent screen launched by EnhanceConsentDialog.showDialog. onCreate binds the accept and
 * decline buttons and fills the text views from Enhance metadata, looking up every view by
 * resource name. A button press logs a session event, stores the choice through
 * EnhanceConsentDialog.setDataConsentStatus and finishes. onDestroy then calls
 * EnhanceConsentDialog.onDialogClosed, which runs the caller's callback.
 */
package co.dorlerio.consent;

import android.app.Activity;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import co.dorlerio.core.DataConsent;

import com.fgl.enhance.Enhance;
import com.fgl.enhance.tracking.EnhanceEvent;

import fgl.android.support.annotation.Nullable;

import java.util.HashMap;

public class EnhanceConsentDialogActivity extends Activity {
    private Button acceptBtn;
    private Button declineBtn;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final Resources res = this.getResources();
        final String packageName = this.getPackageName();

        int layoutId = res.getIdentifier("enhance_consent_dialog_activity", "layout", packageName);
        setContentView(layoutId);

        // Accept maps to OPTED_IN and decline maps to OPTED_OUT.
        int resId = res.getIdentifier("acceptBtn", "id", packageName);
        acceptBtn = findViewById(resId);
        acceptBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onDataConsentUserDecision(DataConsent.Status.OPTED_IN);
            }
        });

        resId = res.getIdentifier("declineBtn", "id", packageName);
        declineBtn = findViewById(resId);
        declineBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onDataConsentUserDecision(DataConsent.Status.OPTED_OUT);
            }
        });

        // Maps each text view id name to the metadata key that holds its text; an id with no
        // matching view is skipped.
        final HashMap<String, String> txtMap = new HashMap<>();
        txtMap.put("acceptBtn", "enhance.dataconsent.accept_button_text");
        txtMap.put("declineBtn", "enhance.dataconsent.decline_button_text");
        txtMap.put("consentTitleText", "enhance.dataconsent.title_text");
        txtMap.put("consentSubtitleText", "enhance.dataconsent.sub_title_text");
        txtMap.put("consentContentText", "enhance.dataconsent.consent_text");
        txtMap.put("consentQuestionText", "enhance.dataconsent.question_text");

        for (String txtViewId : txtMap.keySet()) {
            String metaDataName = txtMap.get(txtViewId);
            resId = res.getIdentifier(txtViewId, "id", packageName);
            TextView txtView = findViewById(resId);
            String txtViewContent = Enhance.getStringMetadata(metaDataName);
            if (txtView != null) {
                txtView.setText(txtViewContent);
            }
        }

        // Runs before any button can be pressed, so the logged status is the one stored before the
        // user chooses.
        logCurrentEnhanceConsentStatus();
    }

    private void onDataConsentUserDecision(DataConsent.Status status) {
        // The user has made a decision through the dialog.
        // Data Consent status is stored in shared preferences and the Enhance SDK is also informed.

        // Log event for the user's decision
        String eventName = "consent_unknown";
        // Any status other than OPTED_IN or OPTED_OUT logs consent_unknown.
        if (status == DataConsent.Status.OPTED_IN) {
            eventName = "consent_opt_in";
        } else if (status == DataConsent.Status.OPTED_OUT) {
            eventName = "consent_opt_out";
        }

        EnhanceEvent.getInstance().logSessionEvent(eventName, EnhanceConsentDialog.ENHANCE_CONSENT_ID);

        // Stored before finish, so the new status is already saved when onDestroy fires the
        // completion callback.
        EnhanceConsentDialog.setDataConsentStatus(status);
        finish();
    }

    @Override
    protected void onDestroy() {
        // Runs on every destruction, including leaving without pressing a button, so the
        // displaying flag is reset and the callback still fires.
        EnhanceConsentDialog.onDialogClosed();
        super.onDestroy();
    }

    //Log the stored consent status when the consent dialog is shown
    private void logCurrentEnhanceConsentStatus() {
        DataConsent.Status currentConsentStatus = EnhanceConsentDialog.getEnhanceConsentStatus();
        //build session event value according to current consent status
        String logStatusValue = "";
        if (currentConsentStatus == DataConsent.Status.OPTED_IN) {
            logStatusValue = "opted_in";
        } else if (currentConsentStatus == DataConsent.Status.OPTED_OUT) {
            logStatusValue = "opted_out";
        } else if (currentConsentStatus == DataConsent.Status.UNKNOWN) {
            logStatusValue = "unknown";
        }

        // Final copy for the delayed runnable; a status outside the three known ones logs an empty
        // value.
        final String finalLogStatusValue = logStatusValue;

        //dialog started
        //delay for 1000ms
        Handler handler = new Handler(Looper.getMainLooper());
        // The posted runnable is not tied to the activity, so the event is sent after one second
        // whether or not the dialog is still open.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                EnhanceEvent.getInstance().logSessionEvent("consent_dialog_displayed", finalLogStatusValue);
            }
        }, 1000);
    }
}
