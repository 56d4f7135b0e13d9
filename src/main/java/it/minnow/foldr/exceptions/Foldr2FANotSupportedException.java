/*
 * Reports an unsupported feature, and always adds the contact-your-system-administrator option to
 * its reason text.
 */
package it.minnow.foldr.exceptions;

import android.content.Context;

import it.minnow.foldr.R;
import it.minnow.foldr.managers.LocaliseManager;
import it.minnow.foldr.models.LocaliseOptions;

public class Foldr2FANotSupportedException extends FoldrBaseException
{
    public Foldr2FANotSupportedException(int reasonResourceId)
    {
        super(reasonResourceId, LocaliseOptions.Options(LocaliseOptions.AppendPleaseContactYourSystemAdministrator));
    }

    @Override
    public String getReason(Context context)
    {
        String reason;

        // For the shared-mode message, the template's "feature" key is filled with the localised
        // two-factor authentication name and the administrator option is applied again. Any other
        // id falls back to the base lookup.
        if (getReasonResourceId() == R.string.MESSAGE_FEATURE_NOT_SUPPORTED_SHARED_MODE)
        {
            reason = LocaliseManager.LocaliseUsingKeyValue(context, R.string.MESSAGE_FEATURE_NOT_SUPPORTED_SHARED_MODE, "feature", context.getString(R.string.TWO_FACTOR_AUTHENTICATION), LocaliseOptions.Options(LocaliseOptions.AppendPleaseContactYourSystemAdministrator));
        }
        else
        {
            reason = super.getReason(context);
        }

        return reason;
    }
}
