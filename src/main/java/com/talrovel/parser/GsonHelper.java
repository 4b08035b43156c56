/*
 * Configures a Gson whose Date handling reads and writes UTC timestamps by fixed character
 * positions, and checks deserialized objects by reflection for null fields marked Required.
 * getGson is the entry point for conversion, and allRequiredNotNulls runs on the result
 * afterwards. The three allRequiredNotNulls overloads call one another to walk nested objects,
 * collections and arrays. No state is shared; each getGson call builds a new Gson.
 */
package com.talrovel.parser;

import android.annotation.SuppressLint;
import android.util.Log;

import com.talrovel.requestsgson.annotations.Required;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.google.gson.annotations.SerializedName;

import java.lang.reflect.Field;
import java.lang.reflect.Type;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.TimeZone;

public class GsonHelper {

    private static final String TAG = "GsonHelper";


    private static class DateDeserializer implements JsonDeserializer<Date> {

        private static final TimeZone UTC = TimeZone.getTimeZone("UTC");

        @Override
        public Date deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
            return parseStringDate(json.getAsJsonPrimitive().getAsString());
        }

        //format jsona
        //2017-01-17T08:30:58.000Z
        private static Date parseStringDate(String formattedString) {
            // Fields are cut at fixed offsets, so the input must have at least 19 characters with
            // separators at offsets 4, 7, 10, 13 and 16. A shorter string throws
            // StringIndexOutOfBoundsException and a non-digit throws NumberFormatException.
            // Anything after the seconds, such as milliseconds or a zone suffix, is ignored, and
            // the time is always taken as UTC.
            int year = Integer.parseInt(formattedString.substring(0, 4));
            // Calendar months are zero-based, so for 2017-01-17T08:30:58.000Z the month becomes 0
            // (January), with day 17 and hour, minutes and seconds 8, 30 and 58.
            int month = Integer.parseInt(formattedString.substring(5, 7)) - 1;
            int day = Integer.parseInt(formattedString.substring(8, 10));
            int hour = Integer.parseInt(formattedString.substring(11, 13));
            int minutes = Integer.parseInt(formattedString.substring(14, 16));
            int seconds = Integer.parseInt(formattedString.substring(17, 19));

            Calendar calendar = Calendar.getInstance(UTC);

            calendar.set(year, month, day, hour, minutes, seconds);

            return calendar.getTime();

        }

    }

    private static class DateSerializer implements JsonSerializer<Date> {

        private static final TimeZone UTC = TimeZone.getTimeZone("UTC");

        @Override
        public JsonElement serialize(Date date, Type type, JsonSerializationContext jsonSerializationContext) {
            return new JsonPrimitive(parseDate(date));
        }

        //2017-01-17T08:30:58
        @SuppressLint("DefaultLocale")
        private static String parseDate(Date date) {
            if(date == null){
                return null;
            }

            // Fields are read in UTC so the output matches what the deserializer assumes; the text
            // has no milliseconds and no zone suffix.
            Calendar calendar = Calendar.getInstance(UTC);

            calendar.setTime(date);

            // MONTH is zero-based, hence the +1. A Date at January 17, 2017 08:30:58 UTC yields
            // 2017-01-17T08:30:58, which parseStringDate reads back to the same second.
            return String.format("%04d", calendar.get(Calendar.YEAR)) + "-" +
                    String.format("%02d", calendar.get(Calendar.MONTH)+1) + "-" +
                    String.format("%02d", calendar.get(Calendar.DAY_OF_MONTH)) + "T" +
                    String.format("%02d", calendar.get(Calendar.HOUR_OF_DAY)) + ":" +
                    String.format("%02d", calendar.get(Calendar.MINUTE)) + ":" +
                    String.format("%02d", calendar.get(Calendar.SECOND));
        }

    }

    public static Gson getGson() {

        GsonBuilder gsonBuilder = new GsonBuilder();

        // registerTypeAdapter binds to Date exactly, not to its subclasses. The deserializer and
        // serializer are registered separately, and Gson uses each one for its own direction.
        gsonBuilder.registerTypeAdapter(
                Date.class,
                new DateDeserializer()
        );

        gsonBuilder.registerTypeAdapter(
                Date.class,
                new DateSerializer()
        );

        return gsonBuilder.create();
    }


    public static boolean allRequiredNotNulls(Object o) throws IllegalAccessException {
        // getFields returns only public fields, inherited ones included, so non-public fields are
        // never checked. Of those, only fields carrying SerializedName are examined.
        Field[] fields = o.getClass().getFields();
        for (Field field : fields) {
            field.setAccessible(true);
            if (field.isAnnotationPresent(SerializedName.class)) {
                boolean required = field.isAnnotationPresent(Required.class);
                Object value = field.get(o);
                // Stops at the first required field that is null and logs its name; fields after
                // it are not checked.
                if (required && value == null) {
                    Log.w(TAG, "Empty required: " + field.getName() + " value: " + value);
                    return false;
                }

                // Null optional values and enums have nothing to descend into; every other value
                // is checked recursively according to its kind.
                if(value == null || value.getClass().isEnum()){
                    continue;
                }

                if(value instanceof Collection){
                    if(!allRequiredNotNulls((Collection)value)){
                        Log.w(TAG, "Empty required value: " + field.getName());
                        return false;
                    }
                }
                else if(value instanceof Object[]) {
                    if(!allRequiredNotNulls((Object[]) value)){
                        Log.w(TAG, "Empty required value: " + field.getName());
                        return false;
                    }
                }
                else if(!value.getClass().isPrimitive() && !value.getClass().isArray()){
                    if(!allRequiredNotNulls(value)){
                        Log.w(TAG, "Empty required value: " + field.getName());
                        return false;
                    }
                }
            }
        }
        return true;
    }

    /**
     * Checks each element as an object and skips null elements; an empty collection returns true.
     */
    private static boolean allRequiredNotNulls(Collection collection) throws IllegalAccessException {
        for(Object o : collection){
            if(o == null)
                continue;
            if(!allRequiredNotNulls(o))
                return false;
        }
        return true;
    }

    /**
     * Walks object arrays the same way the Collection overload walks collections.
     */
    private static boolean allRequiredNotNulls(Object[] array) throws IllegalAccessException {
        for(Object o : array){
            if(o == null)
                continue;
            if(!allRequiredNotNulls(o))
                return false;
        }
        return true;
    }
}
