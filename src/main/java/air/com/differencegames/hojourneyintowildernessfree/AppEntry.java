/*
 * Sends every launch to the overlay button by one of two routes: through the consent dialog, with
 * this activity as the callback run after the choice, or by calling that callback directly.
 */
package air.com.differencegames.hojourneyintowildernessfree;

import android.app.Activity;
import android.os.Bundle;

import co.dorlerio.consent.EnhanceConsentDialog;
import co.dorlerio.core.DataConsent;
import co.dorlerio.core.EnhanceHelper;

import com.fgl.enhance.Enhance;

/**
 * Launcher activity: starts Enhance and the consent dialog, then offers the consent-change
 * overlay button.
 */
public class AppEntry extends Activity implements EnhanceHelper.OnDataConsentOptInComplete {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Enhance.initialize(this);
        EnhanceConsentDialog.initialize();
        // A null id list asks every consent dialog; a stored choice or auto-show off skips asking
        // altogether.
        if (EnhanceConsentDialog.isAutoShow() && EnhanceConsentDialog.getEnhanceConsentStatus() == DataConsent.Status.UNKNOWN) {
            EnhanceHelper.dataConsentDialogsOptIn(null, this);
        } else {
            onDialogComplete();
        }
    }

    @Override
    public void onDialogComplete() {
        EnhanceConsentDialog.checkAndShowConsentChangeOverlayButton();
    }
}
