/*
 * Drives a cart send flow as a fixed sequence of steps chosen by send type. start selects one of
 * four static step arrays, puts a password step in front when in store mode, stores the source and
 * target actions and returns the first step. Each later nextStep call advances stepIndex until the
 * sequence runs out and END is returned. The string keys are built once in the constructor from
 * the controller type.
 */
package com.talrerel.osmose.android.cart.process;

import com.google.common.collect.ObjectArrays;
import com.talrerel.osmose.android.presentation.partchooser.ActivityType;
import com.talrerel.osmose.core.persistence.SendType;
import com.talrerel.osmose.core.model.objects.runtime.SenderFormResult;
import com.talrerel.osmose.core.function.Action;

public final class CartProcessManager {
    public boolean formSubmitted;
    public String resultUrl;
    public Action sourceData;
    public Action targetData;
    public SenderFormResult formResult;
    public SendType sendType;
    public String quoteReference;
    public int stepIndex;

    /**
     * Null until start is first called, so nextStep must only be called after start.
     */
    private Step[] currentSteps;

    public final String stepKey;
    public final String cartEmptyingKey;
    public final String formResultKey;
    public final String emailKey;
    public final String quoteIdentifiedKey;

    public enum Step {
        CLIENT_EMAIL_POPUP,
        CONNECTOR,
        CONNECTOR_RESULT_URL,
        END,
        PASSWORD_POPUP,
        PHONE_AND_STORE_POPUP,
        SEND_MAIL_TO_CLIENT,
        SEND_MAIL_TO_STORE,
        SEND_TO_WEBVIEW
    }

    private static final Step[] CONNECTOR_STEPS = {Step.CONNECTOR, Step.CONNECTOR_RESULT_URL};
    private static final Step[] STORE_FORM_STEPS = {Step.PHONE_AND_STORE_POPUP, Step.SEND_MAIL_TO_STORE};
    private static final Step[] CLIENT_EMAIL_STEPS = {Step.CLIENT_EMAIL_POPUP, Step.SEND_MAIL_TO_CLIENT};
    private static final Step[] WEBVIEW_STEPS = {Step.SEND_TO_WEBVIEW};

    public CartProcessManager(ActivityType.ControllerType activityType) {
        // Each key is the controller type's string form followed by a fixed suffix, so managers
        // built for controller types with different string forms get different keys.
        stepKey = activityType + "CartProcessManagerStep";
        cartEmptyingKey = activityType + "CartProcessManagerCartEmptying";
        emailKey = activityType + "CartProcessManagerEmail";
        formResultKey = activityType + "CartProcessManagerFormResult";
        quoteIdentifiedKey = activityType + "CartProcessManagerQuoteIdentified";
    }

    /**
     * Picks the step sequence for the type, resets stepIndex to 0 and returns the first step; any
     * type not listed throws IllegalArgumentException. In store mode the password is asked first.
     */
    public final Step start(final SendType type, final Action sourceData, final Action targetData, final boolean storeMode) {
        switch (type) {
            case CONNECTOR:
                currentSteps = CONNECTOR_STEPS;
                break;
            case MAIL:
                currentSteps = CLIENT_EMAIL_STEPS;
                break;
            case STORE_FORM:
                currentSteps = STORE_FORM_STEPS;
                break;
            case WEBVIEW_FORM:
                currentSteps = WEBVIEW_STEPS;
                break;
            default:
                throw new IllegalArgumentException("Unsuported sender version : " + type.name());
        }
        if (storeMode) {
            // Guava's concat returns a new array with the password step in front and leaves the
            // shared static arrays unchanged; for MAIL this gives PASSWORD_POPUP,
            // CLIENT_EMAIL_POPUP, SEND_MAIL_TO_CLIENT.
            currentSteps = ObjectArrays.concat(Step.PASSWORD_POPUP, currentSteps);
        }
        // formSubmitted, resultUrl, formResult and quoteReference are not reset here, so they keep
        // their values from an earlier run.
        stepIndex = 0;
        sendType = type;
        this.sourceData = sourceData;
        this.targetData = targetData;
        return currentSteps[stepIndex];
    }

    /**
     * For the three-step MAIL sequence above, indexes 1 and 2 give the two mail steps. Index 3 is
     * past the end, so END is returned and stepIndex goes back to 0. A further call would then
     * return the second step again, not the first.
     */
    public final Step nextStep() {
        stepIndex++;
        if (currentSteps.length > stepIndex) {
            return currentSteps[stepIndex];
        } else {
            stepIndex = 0;
            return Step.END;
        }
    }
}
