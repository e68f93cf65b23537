package de.dalvitor.securitynews.util;

import android.content.Context;
import android.text.format.DateUtils;

import de.dalvitor.securitynews.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * Utility class to convert the date format of news DTOs to the format used in the app.
 * Provide public constants for formats and other helpful default settings.
 */
public class DateFormatter {
	public static final String FORMAT_DATE_DTO = "yyyy-MM-dd hh:mm:ss";					// Format to convert string date attribute in news DTO
	public static final String FORMAT_DATE_APP = "dd.MM.yyyy";								// Format to display date to user in news summary
	public static final long BAROMETER_INACTIVE = 60;										// Default value for inactive barometer
	
	/**
	 * SimpleDateFormat keeps parse state, so one DateFormatter instance must not be used from
	 * several threads at once.
	 */
	private SimpleDateFormat dtoFormatter = new SimpleDateFormat(FORMAT_DATE_DTO);
	private SimpleDateFormat appFormatter = new SimpleDateFormat(FORMAT_DATE_APP);

	/**
	 * Convert date format of news DTO (yyyy-MM-dd hh:mm:ss) to app format (dd.MM.yyyy)
	 * @param dtodate Date attribute from news DTO
	 * @return date in app format, or dtodate unchanged when it does not match the DTO format
	 */
	public String parseDTOtoAppFormat(String dtodate) {
		Date date = null;

		try {
			date = dtoFormatter.parse(dtodate);
		} catch (ParseException e) {
			e.printStackTrace();
		}

		return date != null ? appFormatter.format(date) : dtodate;
	}


	/**
	 * Calculate difference between current timestamp and past/previous timestamp
	 * from Barometer to Barometer calling.
	 * @param ts	Current timestamp
	 * @param prevTs	Past/Previous timestamp
	 * @return
	 *  1. Field - Days, Integer value;
	 *  2. Field - Hours, Integer value;
	 *  3. Field - Minutes, Integer value;
	 *  4. Field - Seconds, Integer value;
	 */
	public static int[] getDateDifference(long ts, long prevTs) {

		Date today = new Date(ts);
		Date prev = new Date(prevTs);

		// Milliseconds are truncated to whole seconds. Example: 93784 s gives days 1, hours 2,
		// minutes 3, seconds 4.
		long diffInSeconds = (today.getTime() - prev.getTime()) / 1000;
		int[] retData = {0, 0, 0, 0};

		retData[3] = (int) (diffInSeconds >= 60 ? diffInSeconds % 60 : diffInSeconds);
		diffInSeconds = (diffInSeconds /= 60);
		retData[2] = (int) (diffInSeconds >= 60 ? diffInSeconds % 60 : diffInSeconds);
		diffInSeconds = (diffInSeconds /= 60);
		retData[1] = (int) (diffInSeconds >= 24 ? diffInSeconds % 24 : diffInSeconds);
		diffInSeconds = (diffInSeconds /= 24);
		retData[0] = (int) diffInSeconds;

		return retData;
	}

    /**
     * Calculate difference between current timestamp and past/previous timestamp
     * from Barometer to Barometer calling with custom time interval.
     * @param ts	Current timestamp
     * @param prevTs	Past/Previous timestamp
     * @param customOffsetInMillisec    inactive time interval in milliseconds
     * @return
     *  1. Field - Days, Integer value;
     *  2. Field - Hours, Integer value;
     *  3. Field - Minutes, Integer value;
     *  4. Field - Seconds, Integer value;
     */
    public static int[] getDateDifference(long ts, long prevTs, long customOffsetInMillisec) {

        Date today = new Date(ts);
        Date prev = new Date(prevTs);

        // The offset is subtracted before the split, so a difference shorter than the offset comes
        // out negative.
        long diffInSeconds = (today.getTime() - prev.getTime() - customOffsetInMillisec) / 1000;
        int[] retData = {0, 0, 0, 0};

        retData[3] = (int) (diffInSeconds >= 60 ? diffInSeconds % 60 : diffInSeconds);
        diffInSeconds = (diffInSeconds /= 60);
        retData[2] = (int) (diffInSeconds >= 60 ? diffInSeconds % 60 : diffInSeconds);
        diffInSeconds = (diffInSeconds /= 60);
        retData[1] = (int) (diffInSeconds >= 24 ? diffInSeconds % 24 : diffInSeconds);
        diffInSeconds = (diffInSeconds /= 24);
        retData[0] = (int) diffInSeconds;

        return retData;
    }
	
	/**
	 * Style all given date difference in a simple string with format:
	 * Zuletzt aktualisiert: 9 Tage, 6 Stunden, 23 Minuten
	 *
	 * @param data
	 * @param context
	 * @return
	 */
	public static String getFormatedDateDifference(int[] data, Context context, String rowDescription) {

		// Seconds are never shown and zero fields are left out. Example: {1, 0, 3, 4} gives the
		// description line, then "1 <day>, 3 <minutes>".
		String ausgabe =  rowDescription + "\n";
		
		// A comma follows the days only when hours or minutes will be appended.
		if(data[0] != 0)
			ausgabe += Integer.toString(data[0])+ " "+ context.getString((data[0] == 1)? R.string.barometer_last_update_day_singular : R.string.barometer_last_update_day) + (data[1] == 0 && data[2] == 0? "" : ", ");
		
		if(data[1] != 0)
			ausgabe += Integer.toString(data[1])+ " "+ context.getString((data[1] == 1)? R.string.barometer_last_update_hour_singular : R.string.barometer_last_update_hour) + (data[2] != 0? ", " : "");
		
		if(data[2] != 0)
			ausgabe +=  Integer.toString(data[2])+ " "+ context.getString((data[2] == 1)? R.string.barometer_last_update_minute_singular : R.string.barometer_last_update_minute);
		
		return ausgabe;
	}

    /**
	 * Check difference between current timestamp and past/previous timestamp of the barometer calling.
	 * @param timeStamp timestamp of previous call
	 * @return boolean: true if previous call has an older timestamp than 60 days, otherwise false
	 */
	public static boolean isBarometerInactive(long timeStamp) {
		 // 60 days = 5184000000L milliseconds
		long maxDifferenz = DateUtils.DAY_IN_MILLIS * BAROMETER_INACTIVE;
		
		Date aktuellesDatum = Calendar.getInstance().getTime();
		long differenz = aktuellesDatum.getTime() - timeStamp;

		// Exactly 60 days still counts as active.
		return (differenz > maxDifferenz)? true : false;
	}
}
