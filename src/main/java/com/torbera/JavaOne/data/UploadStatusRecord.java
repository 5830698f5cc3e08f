package com.torbera.JavaOne.data;

import com.torbera.JavaOne.common.ErrorMessage;
import com.torbera.JavaOne.common.PyxIntent;
import com.torbera.JavaOne.constant.Enums;
import com.torbera.JavaOne.util.mpTime;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;

import org.apache.http.message.BasicNameValuePair;

/**
 * Read-only view of a MessageEnvelope's upload state, taken when the record is built. Later
 * attempts or status changes on the envelope are not reflected here.
 */
public class UploadStatusRecord {
    
    private Enums.EUploadCacheState status;
    private final int attemptCount;
    private final long lastAttemptTimeInTicks;
    private final String lastAttemptTime;
    private final String errorMessage;
    private final String screenTitle;
    private final byte[] screenIcon;
    private final String messageID;
    private final String cacheKey;
    private final String url;
    private final PyxIntent uploadIntent;
    private final String activityTag;
    private final HashMap<String, String> uploadValues;
    private final boolean isLocalData;
    private final boolean isAdd;
    
    
    public UploadStatusRecord(MessageEnvelope envelope) {
        this.status = envelope.getUploadCacheState();
        this.attemptCount = envelope.getAttemptCount();
        this.lastAttemptTimeInTicks = envelope.getLastAttemptTime();
        // Ticks are converted to GMT milliseconds, then formatted in the default format for
        // display. An envelope never attempted still has a time of 0 ticks, and that is formatted
        // too.
        long lastAttemptTimeInMillisGMT = mpTime.convertTicksToMillisecondsGMT(lastAttemptTimeInTicks);
        Calendar cal = new GregorianCalendar();
        cal.setTimeInMillis(lastAttemptTimeInMillisGMT);
        this.lastAttemptTime = mpTime.getDefaultFormat().format(cal.getTime());
        // Needs an envelope that holds both a request and a response.
        ErrorMessage error = envelope.getDataServerResponse().getError();
        if (error == null) {
            this.errorMessage = null;
        } else {
            // String.valueOf turns a null message into the text "null", so a record with an error
            // never has a null message.
            this.errorMessage = String.valueOf(error.getErrorMessage());
        }
        this.screenTitle = envelope.getDataServerRequest().getTitle();
        this.screenIcon = envelope.getDataServerRequest().getIcon();
        this.messageID = envelope.getDataServerRequest().getMessageID();
        this.cacheKey = envelope.getCacheKey();
        this.url = envelope.getDataServerRequest().getFullURL();
        this.uploadIntent = envelope.getUploadIntent();
        this.activityTag = envelope.getActivityTag();
        // Post parameters with the same name collapse into one entry, and the last value wins. The
        // map can hold fewer entries than the list.
        this.uploadValues = new HashMap<String, String>(envelope.getDataServerRequest().getPostParmeters().size());
        for (BasicNameValuePair item : envelope.getDataServerRequest().getPostParmeters()) {
            uploadValues.put(item.getName(), item.getValue());
        }
        this.isLocalData = envelope.isLocalData();
        this.isAdd = envelope.isAdd();
    }
    

    public Enums.EUploadCacheState getStatus() {
        return status;
    }

    public int getAttemptCount() {
        return attemptCount;
    }

    public long getLastAttemptTimeInTicks() {
        return lastAttemptTimeInTicks;
    }

    public String getLastAttemptTime() {
        return lastAttemptTime;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public String getScreenTitle() {
        return screenTitle;
    }

    public byte[] getScreenIcon() {
        return screenIcon;
    }

    public String getMessageID() {
        return messageID;
    }

    public String getCacheKey() {
        return cacheKey;
    }
    
    public String getUrl() {
        return url;
    }


    public PyxIntent getUploadIntent() {
        return uploadIntent;
    }


    public String getActivityTag() {
        return activityTag;
    }
    
    /**
     * Returns <code>true</code> if there is a PyxIntent associated with the current record.
     * @return <code>true</code> if the UploadStatusRecord contains an Intent.
     */
    public boolean canEditUpload() {
        return uploadIntent != null;
    }

    /**
     * Returns <code>true</code> if the upload for this UploadStatusRecord can be attempted again,
     * which is the case only when the record has been marked as failed.
     * @return <code>true</code> if the UploadStatusRecord upload can be attempted again
     */
    public boolean canRetryUpload() {
        // PENDING and SUCCEEDED uploads can't be retried.
        return status == Enums.EUploadCacheState.FAILED;
    }


    public HashMap<String, String> getUploadValues() {
        return uploadValues;
    }
    
    /**
     * Returns <code>true</code> if local data, and <code>false</code> if server upload.
     * @return <code>true</code> if the UploadStatusRecord represents local data,
     * <code>false</code> for server uploads.
     */
    public boolean isLocalData() {
    	return isLocalData;
    }
    
    
    /**
     * Returns <code>true</code> if the UploadStatusRecord represents an add transaction. 
     * @return <code>true</code> if the upload represents an add
     */
    public boolean isAdd() {
    	return isAdd;
    }

    
}
