/*
 * Decides whether the unified consent dialog is shown and, if not, returns control through the
 * callback interface that the launcher implements.
 */
package co.dorlerio.core;

import co.dorlerio.consent.EnhanceConsentDialog;

import java.util.Arrays;

public class EnhanceHelper {
    public interface OnDataConsentOptInComplete {
        void onDialogComplete();
    }

    /**
     * Shows the consent dialogs named by consentIds (null means all of them). When none is shown,
     * onComplete runs at once.
     */
    public static void dataConsentDialogsOptIn(String[] consentIds, OnDataConsentOptInComplete onComplete) {
        // Ids are matched by equals; an empty array asks nothing, and a null callback is simply
        // skipped.
        boolean asked = consentIds == null || Arrays.asList(consentIds).contains(EnhanceConsentDialog.ENHANCE_CONSENT_ID);
        if (asked && EnhanceConsentDialog.isEnabled()) {
            EnhanceConsentDialog.showDialog(onComplete);
        } else if (onComplete != null) {
            onComplete.onDialogComplete();
        }
    }
}
