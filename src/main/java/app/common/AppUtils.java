/*
 * Static helpers used across screens: they turn unix-second timestamps into relative spans or
 * calendar dates, map currency codes to symbols, check strings and emails, parse numbers and query
 * strings, and run a few Android UI actions such as the offline dialog and hiding the keyboard.
 * formatRelativeTime relies on daysBetween, formatDate and formatTimeSpan, and several helpers use
 * isBlank so that placeholder strings count as empty. The public static fields hold invoice and
 * cart state for the whole process, so any class can read or overwrite them between screens;
 * CurrencyAdapter, for example, sets currencyChanged.
 */
package app.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.elrira.R;

import pay.model.AccountInfo;
import pay.model.StringPair;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Pattern;

public class AppUtils {
    public static String dueDate;
    public static String invoiceCustomerId;

    /**
     * The invoice fields start as "" rather than null, so string calls on them before any invoice
     * is stored do not throw.
     */
    public static String invoiceCurrency = "";
    public static String invoiceUrl = "";
    public static String invoiceAmountDue = "";
    public static String invoiceDueDate = "";
    public static String invoiceCreated = "";
    public static String invoiceCollectionMethod = "";

    public static boolean fromCart;
    /**
     * CurrencyAdapter sets this to true when the user picks a row in the currency list.
     */
    public static boolean currencyChanged;
    public static boolean showDueDate;
    public static boolean hideDueDate;

    /**
     * Cart contents are shared through this single static list, so every reader sees the same
     * items.
     */
    public static ArrayList<AccountInfo> cartItems = new ArrayList<>();
    public static String invoiceCustomerEmail = "";

    /**
     * unixTime is in seconds. When under one whole day separates the start from now, daysBetween
     * returns "" and the span text from formatTimeSpan is used. From one to seven days the span
     * text is also used. Beyond seven days the text is a short "dd MMM, yy" date.
     */
    public static String formatRelativeTime(long unixTime, Context context) {
        String formattedDate = "";
        Calendar calendar = Calendar.getInstance();
        long milliseconds = unixTime * 1000L;
        calendar.setTimeInMillis(milliseconds);

        Calendar cal = Calendar.getInstance();
        boolean sameDay = cal.get(Calendar.DAY_OF_MONTH) ==
                calendar.get(Calendar.DAY_OF_MONTH);

        // In this branch the span starts at the exact timestamp, so a moment 90 minutes ago yields
        // the one-hour text.
        if (sameDay) {

            Calendar cal1 = Calendar.getInstance();
            Calendar cal2 = Calendar.getInstance();
            cal2.setTimeInMillis(milliseconds);

            Date dates = new Date(cal1.getTimeInMillis());
            Date startDate = new Date(cal2.getTimeInMillis());

            String daysBetween = daysBetween(startDate, dates);

            if (!AppUtils.isBlank(daysBetween)) {
                if (Integer.parseInt(daysBetween) > 7) {
                    formattedDate = "" + formatDate(unixTime, "dd MMM, yy");
                } else {
                    formattedDate = "" + formatTimeSpan(startDate, dates, context);
                }
            } else {
                formattedDate = "" + formatTimeSpan(startDate, dates, context);
            }

        } else {

            // In this branch the start is moved back to midnight of the timestamp's day. For 23:00
            // yesterday seen at 09:00 today, the span is 33 hours, so the result reads as one day
            // rather than ten hours.
            Calendar cal1 = Calendar.getInstance();
            cal1.setTimeInMillis(milliseconds);
            cal1.set(Calendar.HOUR_OF_DAY, 0);
            cal1.set(Calendar.MINUTE, 0);
            cal1.set(Calendar.SECOND, 0);
            cal1.set(Calendar.MILLISECOND, 0);

            Calendar cal2 = Calendar.getInstance();

            Date dates = new Date(cal2.getTimeInMillis());
            Date startDate = new Date(cal1.getTimeInMillis());

            String daysBetween = daysBetween(startDate, dates);

            if (!AppUtils.isBlank(daysBetween)) {
                if (Integer.parseInt(daysBetween) > 7) {
                    formattedDate = "" + formatDate(unixTime, "dd MMM, yy");
                } else {
                    formattedDate = "" + formatTimeSpan(startDate, dates, context);
                }
            } else {
                formattedDate = "" + formatTimeSpan(startDate, dates, context);
            }

        }

        return formattedDate;
    }

    /**
     * The gap is split by successive division and remainder into days, hours and minutes, and only
     * the largest non-zero unit is shown. For example, 1 day 5 hours gives the one-day text, and
     * 90 minutes gives the one-hour text. The plural string is used when the count is above 1. A
     * gap under one minute, or a start after the end (which makes every unit negative), gives the
     * just_now text.
     */
    public static String formatTimeSpan(Date startDate, Date endDate, Context context) {

        long different = endDate.getTime() - startDate.getTime();

        long secondsInMilli = 1000;
        long minutesInMilli = secondsInMilli * 60;
        long hoursInMilli = minutesInMilli * 60;
        long daysInMilli = hoursInMilli * 24;

        long elapsedDays = different / daysInMilli;
        different = different % daysInMilli;

        long elapsedHours = different / hoursInMilli;
        different = different % hoursInMilli;

        long elapsedMinutes = different / minutesInMilli;
        different = different % minutesInMilli;

        long elapsedSeconds = different / secondsInMilli;

        String timeSpan = "";

        if (elapsedDays >= 1) {
            if (elapsedDays > 1) {
                timeSpan = elapsedDays + " " + context.getString(R.string.days);
            } else {
                timeSpan = elapsedDays + " " + context.getString(R.string.day);
            }
        } else if (elapsedHours >= 1) {
            if (elapsedHours > 1) {
                timeSpan = elapsedHours + " " + context.getString(R.string.hours);
            } else {
                timeSpan = elapsedHours + " " + context.getString(R.string.hour);
            }

        } else if (elapsedMinutes >= 1) {
            if (elapsedMinutes > 1) {
                timeSpan = elapsedMinutes + " " + context.getString(R.string.minutes);
            } else {
                timeSpan = elapsedMinutes + " " + context.getString(R.string.minute);
            }
        } else {
            timeSpan = "" + context.getString(R.string.just_now);
        }

        return timeSpan;
    }

    /**
     * unixTime is in seconds and is rendered in the device's default zone. Every "." is stripped
     * from the output, so month abbreviations that end in a dot lose it. Any exception, such as a
     * bad pattern, returns "".
     */
    public static String formatDate(long unixTime, String format) {
        try {
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat(format);
            simpleDateFormat.setTimeZone(TimeZone.getDefault());
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(unixTime * 1000L);
            String formattedMonth = simpleDateFormat.format(calendar.getTime());
            return formattedMonth.replace(".", "");
        } catch (Exception ex) {
            ex.printStackTrace();
            return "";
        }
    }

    /**
     * The match is exact and case-sensitive, so callers upper-case the code first. Only "MYR" maps
     * to "RM", and every other code, including unknown ones, maps to "$".
     */
    public static String getCurrencySymbol(String currencyCode) {
        if (currencyCode.equals("MYR")) {
            return "RM";
        } else {
            return "$";
        }
    }

    /**
     * Counts whole days by integer division of the millisecond gap, so 36 hours gives "1". The
     * result is "" when the gap is under one full day or negative, which formatRelativeTime reads
     * as blank.
     */
    public static String daysBetween(Date startDate, Date endDate) {
        String result = "";
        long diff = endDate.getTime() - startDate.getTime();
        long day = diff / (24 * 60 * 60 * 1000);
        if (day >= 1) {
            if (day > 1) {
                result = day + "";
            } else {
                result = day + "";
            }
        }
        return result;
    }

    /**
     * The separator is a regular expression, so characters such as "." or "|" must be escaped by
     * the caller.
     */
    public static String[] splitString(String word, String separator) {
        return word.split(separator);
    }

    /**
     * Lower-cases only a trailing A/P in the second-to-last position and an M in the last
     * position, so "10:30 PM" becomes "10:30 pm". Other characters are left as they are, and an
     * empty string comes back empty.
     */
    public static StringBuilder normalizeAmPm(String amPm) {
        StringBuilder str = new StringBuilder(amPm);
        for (int i = 0; i < amPm.length(); i++) {
            if (amPm.length() - 2 == i) {
                char ch = amPm.charAt(i);
                if (String.valueOf(ch).equals("P")) {
                    str.setCharAt(i, 'p');
                } else if (String.valueOf(ch).equals("A")) {
                    str.setCharAt(i, 'a');
                }
            }

            if (amPm.length() - 1 == i) {
                char ch = amPm.charAt(i);
                if (String.valueOf(ch).equals("M")) {
                    str.setCharAt(i, 'm');
                }
            }
        }
        return str;
    }

    /**
     * Returns false and shows an "Internet not available" dialog when there is no active network.
     * Because a dialog is built, the context must be able to show one, such as an Activity. Any
     * exception returns false without a dialog.
     */
    public static boolean checkInternet(final Context context) {
        try {
            ConnectivityManager connectivityManager = (ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();

            if (networkInfo == null) {
                // display dialog that there are no available internet
                // connectivity
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setMessage("Internet not available").setPositiveButton(
                        "Ok",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                            }
                        }).show();
                return false;
            } else
                return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * unixTime is in seconds. The default locale and zone are used, and unlike formatDate the dots
     * are not stripped.
     */
    public static String formatLongDate(long unixTime) {
        Date date = new Date(unixTime * 1000);

        SimpleDateFormat format = new SimpleDateFormat("EEEE, dd MMM, yyyy");
        return format.format(date);
    }

    /**
     * Only the first character is upper-cased. Null and the placeholder strings that isBlank
     * accepts, such as "n/a", are returned unchanged.
     */
    public static String capitalize(String value) {
        String capitalizedWord = value;
        try {
            if (!AppUtils.isBlank(value)) {
                capitalizedWord = value.substring(0, 1).toUpperCase() + value.substring(1);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return capitalizedWord;
    }

    /**
     * The context is cast to Activity, so any other context, or a screen with no focused view,
     * throws inside the try and is only logged.
     */
    public static void hideKeyboard(Context context) {
        try {
            InputMethodManager imm = (InputMethodManager) context.getSystemService(Activity.INPUT_METHOD_SERVICE);
            if (imm.isAcceptingText()) {
                //Hide only if the soft keyboard is displayed
                imm.hideSoftInputFromWindow(((Activity) context).getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Puts the cursor after the last character of the field's text.
     */
    public static void moveCursorToEnd(EditText editText) {
        editText.setSelection(editText.getText().length());
    }

    /**
     * Treats null, "" and the literal placeholders "null", "n/a", "N/A", "[ ]", "[]" and "{}" as
     * blank. Whitespace such as " " is not blank. The return value is a boxed Boolean.
     */
    public static Boolean isBlank(String input) {
        if (input == null || input.equals("null") || input.equals("n/a") || input.equals("N/A") || input.equals("") || input.equals("[ ]") || input.equals("[]") || input.equals("{}")) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Requires a dot-separated local part of letters, digits, "_" or "-", and a domain ending in a
     * label of at least two letters. A "+" in the local part fails, and a null email throws.
     */
    public static boolean isValidEmail(String email) {
        String regexPattern = "^[_A-Za-z0-9-]+(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9-]+(\\.[A-Za-z0-9-]+)*(\\.[A-Za-z]{2,})$";
        return Pattern.compile(regexPattern)
                .matcher(email)
                .matches();
    }

    /**
     * Tries Float.parseFloat first, then the default-locale NumberFormat. The second parse handles
     * inputs such as "1,234" in an English locale, which gives 1234, and NumberFormat also accepts
     * a leading number followed by other text.
     */
    public static float parseNumber(String value) {
        float number = -1;
        NumberFormat nf = NumberFormat.getInstance();
        try {
            number = Float.parseFloat(value);
        } catch (Exception ex) {
            // Fall back to the locale's number format
            try {
                number = nf.parse(value).floatValue();

            } catch (ParseException e) {
                e.printStackTrace();
            }
        }

        // -1 here means both parses failed, so parsing again rethrows NumberFormatException to the
        // caller. An input of "-1" also reaches this line, but it parses again to -1 and is
        // returned.
        if (number == -1) {
            number = Float.parseFloat(value);
        }

        return number;
    }

    /**
     * Matching ignores case through toUpperCase, so "jpy" is accepted. A null currency throws.
     */
    public static boolean isZeroDecimalCurrency(String currency) {
        boolean isZeroDecimal = false;

        switch (currency.toUpperCase()) {
            case "BIF":
                isZeroDecimal = true;
                break;
            case "CLP":
                isZeroDecimal = true;
                break;
            case "DJF":
                isZeroDecimal = true;
                break;
            case "GNF":
                isZeroDecimal = true;
                break;
            case "JPY":
                isZeroDecimal = true;
                break;
            case "KMF":
                isZeroDecimal = true;
                break;
            case "KRW":
                isZeroDecimal = true;
                break;
            case "MGA":
                isZeroDecimal = true;
                break;
            case "PYG":
                isZeroDecimal = true;
                break;
            case "VND":
                isZeroDecimal = true;
                break;
            case "VUV":
                isZeroDecimal = true;
                break;
            case "XAF":
                isZeroDecimal = true;
                break;
            case "XOF":
                isZeroDecimal = true;
                break;
            case "XPF":
                isZeroDecimal = true;
                break;
            default:
                isZeroDecimal = false;
                break;
        }

        return isZeroDecimal;
    }

    /**
     * Splits on "&" and URL-decodes each key and value as UTF-8. Pairs without "=" are skipped,
     * and everything after the first "=" is the value, so "k=x=y" gives k → "x=y". A repeated key
     * keeps its last value while LinkedHashMap keeps first-insertion order. On an encoding
     * failure, "error" and "error_description" entries are added.
     */
    public static Map<String, String> parseQuery(String value) {
        Map<String, String> obj = new LinkedHashMap<String, String>();
        try {
            String pairs[] = value.split("&");
            for (String pair : pairs) {
                int idx = pair.indexOf("=");
                if (idx >= 0) {
                    String key = URLDecoder.decode(pair.substring(0, idx), "UTF-8");
                    obj.put(key, URLDecoder.decode(pair.substring(idx + 1), "UTF-8"));
                }
            }
        } catch (UnsupportedEncodingException e) {
            obj.put("error", "UnsupportedEncodingException");
            obj.put("error_description", e.getMessage());
        }
        return obj;
    }

    /**
     * Builds a new list on each call. Each key is the display symbol and each value the upper-case
     * code, and CurrencyAdapter shows them joined, as in "$USD".
     */
    public static ArrayList<StringPair> getCurrencies() {
        ArrayList<StringPair> list = new ArrayList<>();
        list.add(new StringPair("$", "USD"));
        list.add(new StringPair("$", "AUD"));
        list.add(new StringPair("$", "CAD"));
        list.add(new StringPair("$", "NZD"));
        list.add(new StringPair("$", "SGD"));
        list.add(new StringPair("RM", "MYR"));
        return list;
    }
}
