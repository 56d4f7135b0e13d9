/*
 * Common base for the app's checked exceptions. Each one carries a string resource id for a
 * user-facing reason and optional localisation options for that text. The status code, server
 * error code and extra JSON are set after construction. getReason resolves the id against a
 * Context, and subclasses override it to fill placeholders. toString sums up these values for
 * logs.
 */
package it.minnow.foldr.exceptions;

import android.content.Context;

import it.minnow.foldr.managers.LocaliseManager;
import it.minnow.foldr.models.LocaliseOptions;

import java.util.Locale;

import org.json.JSONObject;

public abstract class FoldrBaseException extends Exception
{
    private JSONObject      extra;
    private int             reasonResourceId;
    private int             statusCode;
    private String          applianceCode;
    private LocaliseOptions localiseOptions = null;

    FoldrBaseException()
    {
        // -1 means there is no reason, so getReason then returns null.
        this.reasonResourceId = -1;
    }

    FoldrBaseException(int reasonResourceId)
    {
        this.reasonResourceId = reasonResourceId;
    }

    FoldrBaseException(int reasonResourceId, LocaliseOptions localiseOptions)
    {
        this.reasonResourceId = reasonResourceId;
        this.localiseOptions  = localiseOptions;
    }

    public String getReason(Context context)
    {
        String reason = null;

        // With a reason id, the raw string is fetched and passed through LocaliseManager only if
        // options were given.
        if (reasonResourceId != -1)
        {
            reason = context.getString(reasonResourceId);
            if (localiseOptions != null)
            {
                reason = LocaliseManager.ApplyOptions(context, reason, localiseOptions);
            }
        }

        return reason;
    }

    public int getReasonResourceId()
    {
        return reasonResourceId;
    }

    public void setReasonResourceId(int reasonResourceId)
    {
        this.reasonResourceId = reasonResourceId;
    }

    public int getStatusCode()
    {
        return statusCode;
    }

    public void setStatusCode(int statusCode)
    {
        this.statusCode = statusCode;
    }

    private String getApplianceCode()
    {
        return this.applianceCode;
    }

    public void setApplianceCode(String applianceCode)
    {
        this.applianceCode = applianceCode;
    }

    public JSONObject getExtra()
    {
        return this.extra;
    }

    public void setExtra(JSONObject extra)
    {
        this.extra = extra;
    }

    @Override
    public String toString()
    {
        // When never set, the status code prints 0 and the error code and extra print null.
        return String.format(Locale.getDefault(), "    %s (status: %d, error-code: %s, extra: %s)", this.getClass().getName(), this.getStatusCode(), this.getApplianceCode(), getExtra());
    }
}
