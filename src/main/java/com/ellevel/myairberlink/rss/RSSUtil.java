/*
 * Static helpers that turn RSS date text into a Date and a Date into short German display text.
 */
package com.ellevel.myairberlink.rss;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class RSSUtil {
    
    private RSSUtil() {
        
    }
    
    public static Date convertToDate(final String dateText) {
        Date da;
        try {
            // The English locale keeps day and month names parseable whatever the device language
            // is.
            da = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.ENGLISH)
                    .parse(dateText);
        } catch (ParseException e) {
            // Text that cannot be parsed falls back to the current time, so this method never
            // returns null.
            da = new Date();
        }
        return da;
    }
    
    public static String convertToString(Date date) {        
        return SimpleDateFormat.getDateInstance(SimpleDateFormat.SHORT, Locale.GERMAN).format(date);         
    }
    
}
