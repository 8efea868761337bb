/*
 * Static date helpers that work on epoch milliseconds in the device's default time zone.
 * formatDatetime and formatLongDatetime build Chinese range labels: each calls getDaysFromToday to
 * choose a relative-day word for offsets −2 to 2 or a numeric date otherwise, and
 * formatLongDatetime also calls getDayOfWeek for the weekday numeral. The other methods are
 * independent calculations.
 */
package com.dravodex.app.utils;

import android.text.format.Time;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class DateUtil {
	public static boolean isDate(String str_input, String rDateFormat) {
		if (str_input != null) {
			// The formatter is built outside the try, so an invalid pattern throws
			// IllegalArgumentException instead of returning false.
			SimpleDateFormat formatter = new SimpleDateFormat(rDateFormat);
			// Strict parsing rejects out-of-range fields such as month 13; parse(String) may still
			// stop early and accept trailing text after a valid date.
			formatter.setLenient(false);
			try {
				formatter.format(formatter.parse(str_input));
			} catch (Exception e) {
				return false;
			}
			return true;
		}
		return false;
	}

	public static String getDateDiffHour(Long startTime, Long endTime) {

		long nd = 1000 * 24 * 60 * 60;// 一天的毫秒数
		long nh = 1000 * 60 * 60;// 一小时的毫秒数

		// 获得两个时间的毫秒时间差异
		Long diff = endTime - startTime;
		// A diff of 90,000,000 ms gives day 1 and a remainder of 3,600,000 ms, so hour is 1 and
		// the result is "1天1小时"; minutes are dropped, and an end before the start gives negative
		// parts.
		long day = diff / nd;// 计算差多少天
		long hour = diff % nd / nh;// 计算差多少小时

		return day + "天" + hour + "小时";
	}

	public static long getMonthsFromBetween(Long startDate, Long endDate) {
		Calendar startCal = Calendar.getInstance();
		startCal.setTimeInMillis(startDate);
		int sYear = startCal.get(Calendar.YEAR);
		int sMonth = startCal.get(Calendar.MONTH);
		int sDay = startCal.get(Calendar.DATE);
		Calendar endCal = Calendar.getInstance();
		endCal.setTimeInMillis(endDate);
		int eYear = endCal.get(Calendar.YEAR);
		int eMonth = endCal.get(Calendar.MONTH);
		int eDay = endCal.get(Calendar.DATE);
		// Only calendar fields are compared, so day 10 of month 0 to day 15 of month 2 gives 2,
		// and since 10 < 15 the partial month counts and 3 is returned; day 20 to day 15 stays at
		// 2.
		long months = (eYear - sYear) * 12 + (eMonth - sMonth) ;
		if (sDay < eDay) {
			months++;
		}
	
		return months;
	}

	public static String formatDatetime(Long startDate, Long endDate) {

		String dateStr = "";
		if (startDate != null) {

			Time nowT = new Time();
			nowT.setToNow();

			Time startT = new Time();
			startT.set(startDate);
			int startType = getDaysFromToday(startDate);
			// Offsets −2 to 2 get a word; any other offset falls back to month-day, with the year
			// prefixed only when it differs from the current year.
			if (startType == 0) {
				dateStr = "今天";
			} else if (startType == 1) {
				dateStr = "明天";
			} else if (startType == 2) {
				dateStr = "后天";
			} else if (startType == -1) {
				dateStr = "昨天";
			} else if (startType == -2) {
				dateStr = "前天";
			} else {
				if (startT.year != nowT.year) {
					dateStr = startT.year + "-" + (startT.month + 1) + "-"
							+ startT.monthDay;
				} else {
					dateStr = (startT.month + 1) +"-"
							+ startT.monthDay;
				}

			}
			// The start time is always appended as zero-padded HH:mm after the day label.
			dateStr = dateStr + " "
					+ String.format("%02d", startT.hour) + ":" + String.format("%02d", startT.minute);
			if (endDate != null) {
				dateStr = dateStr + " ~";
				Time endT = new Time();
				endT.set(endDate);
				int endType = getDaysFromToday(endDate);

				// The end day label is printed only when the end falls on a different day offset
				// from the start, so a single-day range reads "今天 09:00 ~ 17:00".
				if (startType != endType) {
					if (endType == 0) {
						dateStr = dateStr + " 今天";
					} else if (endType == 1) {
						dateStr = dateStr + " 明天";
					} else if (endType == 2) {
						dateStr = dateStr + " 后天";
					} else if (endType == -1) {
						dateStr = dateStr + " 昨天";
					} else if (endType == -2) {
						dateStr = dateStr + " 前天";
					} else {
						if (endT.year != nowT.year) {
							dateStr = dateStr + " " + endT.year + "-"
									+ (endT.month + 1) + "-" + endT.monthDay;
						} else {
							dateStr = dateStr + " " + (endT.month + 1) + "-"
									+ endT.monthDay;
						}
					}

				}
				dateStr = dateStr + " " + String.format("%02d", endT.hour) + ":" + String.format("%02d", endT.minute);
			}
		}
		return dateStr;
	}

	public static String formatLongDatetime(Long startDate, Long endDate) {

		String dateStr = "";
		if (startDate != null) {

			Time nowT = new Time();
			nowT.setToNow();

			Time startT = new Time();
			startT.set(startDate);
			int startType = getDaysFromToday(startDate);
			if (startType == 0) {
				dateStr = "今天";
			} else if (startType == 1) {
				dateStr = "明天";
			} else if (startType == 2) {
				dateStr = "后天";
			} else if (startType == -1) {
				dateStr = "昨天";
			} else if (startType == -2) {
				dateStr = "前天";
			} else {
				if (startT.year != nowT.year) {
					dateStr = startT.year + "-" + (startT.month + 1) + "-"
							+ startT.monthDay;
				} else {
					dateStr = (startT.month + 1) +"-"
							+ startT.monthDay;
				}

			}
			// The weekday follows the start label and comes before the time.
			dateStr = dateStr+" 星期"+getDayOfWeek(startDate);
			dateStr = dateStr + " "
					+ String.format("%02d", startT.hour) + ":" + String.format("%02d", startT.minute);
			if (endDate != null) {
				dateStr = dateStr + " ~";
				Time endT = new Time();
				endT.set(endDate);
				int endType = getDaysFromToday(endDate);

				if (startType != endType) {
					if (endType == 0) {
						dateStr = dateStr + " 今天";
					} else if (endType == 1) {
						dateStr = dateStr + " 明天";
					} else if (endType == 2) {
						dateStr = dateStr + " 后天";
					} else if (endType == -1) {
						dateStr = dateStr + " 昨天";
					} else if (endType == -2) {
						dateStr = dateStr + " 前天";
					} else {
						if (endT.year != nowT.year) {
							dateStr = dateStr + " " + endT.year + "-"
									+ (endT.month + 1) + "-" + endT.monthDay;
						} else {
							dateStr = dateStr + " " + (endT.month + 1) + "-"
									+ endT.monthDay;
						}
					}
					// The end weekday is added only when its day label was printed, keeping
					// same-day ranges short.
					dateStr = dateStr+" 星期"+getDayOfWeek(endDate);
				}
				dateStr = dateStr + " " + String.format("%02d", endT.hour) + ":" + String.format("%02d", endT.minute);
			}
		}
		return dateStr;
	}	
	
	public static String getAge(Date birthDay)  {  
		Calendar cal = Calendar.getInstance();  
		// A birthday later than now returns "0" without further calculation.
		if (cal.getTime().before(birthDay)) {  
			return "0";  
		}  
		int yearNow = cal.get(Calendar.YEAR);  
		int monthNow = cal.get(Calendar.MONTH)+1;  
		int dayOfMonthNow = cal.get(Calendar.DAY_OF_MONTH);  
		cal.setTime(birthDay);  
		int yearBirth = cal.get(Calendar.YEAR);  
		int monthBirth = cal.get(Calendar.MONTH)+1;  
		int dayOfMonthBirth = cal.get(Calendar.DAY_OF_MONTH);  
		int age = yearNow - yearBirth;   

		// One year is taken off when this year's birthday has not yet come: a year difference of
		// 24, today on day 10 and a birthday on day 11 of the same month, gives 23.
		if (monthNow <= monthBirth) {  
			if (monthNow == monthBirth) {  
		        if (dayOfMonthNow < dayOfMonthBirth) age--;  
			}else{  
			    age--;  
			}  
		}  
		return age + "";  
	}  
	
	/** 
	* 计算指定日期与今天相差的天数（过去的日期为负数） 
	*/  
	public static int getDaysFromToday(Long oldDate) {
		// Both calendars keep their milliseconds, but the hours are set so the two values are a
		// whole number of days plus 61 minutes apart, and integer division truncating toward zero
		// lands on the day count. For an event tomorrow at 08:00, tomorrow 01:01 minus today 00:00
		// is 25 h 1 min, which gives 1. The 61-minute margin also absorbs leftover milliseconds
		// and a one-hour daylight-saving shift. In the past branch the order flips so the margin
		// again shortens the negative span.
		Calendar today = Calendar.getInstance();
		Calendar old = Calendar.getInstance();
		old.setTimeInMillis(oldDate);
		if (old.after(today)) {
			today.set(Calendar.HOUR_OF_DAY, 00);
			today.set(Calendar.MINUTE, 00);
			today.set(Calendar.SECOND, 00);
			old.set(Calendar.HOUR_OF_DAY, 01);
			old.set(Calendar.MINUTE, 01);
			old.set(Calendar.SECOND, 00);
		} else {
			today.set(Calendar.HOUR_OF_DAY, 01);
			today.set(Calendar.MINUTE, 01);
			today.set(Calendar.SECOND, 00);
			old.set(Calendar.HOUR_OF_DAY, 00);
			old.set(Calendar.MINUTE, 00);
			old.set(Calendar.SECOND, 00);
		}

		return (int) ((old.getTimeInMillis() - today.getTimeInMillis()) / (1000 * 60 * 60 * 24));
	}  
	
	/** 
	* 获取指定日期是星期几 
	*/  
	public static String getDayOfWeek(long dateInMillis) {  
		String week = "";
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(dateInMillis);
		// Exactly one check matches, so the result is a single Chinese numeral, with 日 for Sunday,
		// meant to follow "星期".
		if (c.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY) {
			week += "日";
		}
		if (c.get(Calendar.DAY_OF_WEEK) == Calendar.MONDAY) {
			week += "一";
		}
		if (c.get(Calendar.DAY_OF_WEEK) == Calendar.TUESDAY){
			week += "二";
		}
		if (c.get(Calendar.DAY_OF_WEEK) == Calendar.WEDNESDAY) {
			week += "三";
		}
		if (c.get(Calendar.DAY_OF_WEEK) == Calendar.THURSDAY) {
			week += "四";
		}
		if (c.get(Calendar.DAY_OF_WEEK) == Calendar.FRIDAY) {
			week += "五";
		}
		if (c.get(Calendar.DAY_OF_WEEK) == Calendar.SATURDAY) {
			week += "六";
		}
		return week;
	}  
  
}
