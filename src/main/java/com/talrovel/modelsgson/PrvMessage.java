/*
 * Holds one private message as Gson maps it from the API's field names, with its sender, its
 * recipient and the read, spam, fraud and administrative flags, and turns its date into display
 * text.
 */
package com.talrovel.modelsgson;

import com.google.gson.annotations.SerializedName;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * One private message. Screens hand it to each other as JSON (GsonHelper), so the date stays a
 * Date that GsonHelper writes and reads.
 */
public class PrvMessage {

    public static class Properties {

        @SerializedName("IsRead")
        public boolean isRead;

        @SerializedName("IsSpam")
        public boolean isSpam;

        @SerializedName("IsFraud")
        public boolean isFraud;

        @SerializedName("IsAdministrativeMessage")
        public boolean isAdministriveMessage;
    }

    @SerializedName("Id")
    public Integer id;

    @SerializedName("Title")
    public String title;

    @SerializedName("Intro")
    public String intro;

    @SerializedName("Body")
    public String body;

    @SerializedName("Date")
    public Date date;

    @SerializedName("From")
    public PrvMessageFrom from;

    @SerializedName("SentTo")
    public PrvMessageFrom sentTo;

    @SerializedName("Properties")
    public Properties properties;

    /**
     * E.g. "24.12.2024 18:05"; no date gives "".
     */
    public String getDateFormatted() {
        if (date == null) {
            return "";
        }
        // A new formatter is made on each call, so no SimpleDateFormat, which is not thread safe,
        // is shared. Day and month are zero padded, hours run from 00 to 23, and the device's
        // default time zone applies.
        return new SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.getDefault()).format(date);
    }
}
