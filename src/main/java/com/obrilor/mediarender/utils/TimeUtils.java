/*
 * Formats a millisecond count as zero-padded "HH:MM:SS", truncating leftover milliseconds.
 * Example: 3725999 ms gives 3725 seconds, so 1 hour, 2 minutes, 5 seconds, "01:02:05"; hours above
 * 99 simply print more digits.
 */
package com.obrilor.mediarender.utils;

public class TimeUtils {
	public static String formatDuration(int millis) {  
		  
        int totalSeconds = millis/ 1000;  
        int hours = totalSeconds / 3600;  
        int minutes = (totalSeconds % 3600) / 60;  
        int seconds = totalSeconds % 60;  
        String durationValue = "";  
        if (hours < 10) {  
            durationValue += ("0" + hours);  
        } else {  
            durationValue += ("" + hours);  
        }  
        durationValue += ":";  
        if (minutes < 10) {  
            durationValue += ("0" + minutes);  
        } else {  
            durationValue += ("" + minutes);  
        }  
        durationValue += ":";  
        if (seconds < 10) {  
            durationValue += ("0" + seconds);  
        } else {  
            durationValue += ("" + seconds);  
        }  
        return durationValue;  
    }  
}
