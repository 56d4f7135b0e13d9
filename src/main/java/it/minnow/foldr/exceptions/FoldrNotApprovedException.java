/*
 * An exception whose extra JSON supplies an approval code, and whose shared-mode reason names the
 * device-approval feature.
 */
package it.minnow.foldr.exceptions;

import android.content.Context;

import it.minnow.foldr.R;
import it.minnow.foldr.managers.LocaliseManager;
import it.minnow.foldr.models.LocaliseOptions;
import it.minnow.foldr.utils.JSONUtils;

public class FoldrNotApprovedException extends FoldrBaseException
{
    public FoldrNotApprovedException(int reasonResourceId)
    {
        super(reasonResourceId);
    }

    public String getApprovalCode()
    {
        // Reads "id_string" from the JSON attached through setExtra; extra stays null unless
        // setExtra was called.
        return JSONUtils.getString(getExtra(), "id_string");
    }

    @Override
    public String getReason(Context context)
    {
        String reason;

        // For the shared-mode message, the "feature" key is filled with the localised
        // device-approval label, and the administrator option is added even though the constructor
        // sets no options. Other ids use the base lookup.
        if (getReasonResourceId() == R.string.MESSAGE_FEATURE_NOT_SUPPORTED_SHARED_MODE)
        {
            reason = LocaliseManager.LocaliseUsingKeyValue(context, R.string.MESSAGE_FEATURE_NOT_SUPPORTED_SHARED_MODE, "feature", context.getString(R.string.DEVICE_APPROVAL), LocaliseOptions.Options(LocaliseOptions.AppendPleaseContactYourSystemAdministrator));
        }
        else
        {
            reason = super.getReason(context);
        }

        return reason;
    }
}
