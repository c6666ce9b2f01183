package com.ralrizo.truvet.truvetdmsnew;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.util.Patterns;

import androidx.appcompat.app.AlertDialog;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * Checks and helpers shared by the screens: phone, e-mail and date validation, the wallet gate,
 * the days remaining, ages, free text for the CSV exports and the notice popup.
 */
public class Utility {

    /** A 10-digit mobile number without the country code. */
    public static boolean IsValidMobileNumber(String phone) {
        return phone != null && phone.matches("[0-9]{10}");
    }

    /**
     * A free-text CSV value, in double quotes (inner ones doubled) when it holds a comma, a quote
     * or a line break.
     */
    public static String csvText(String value) {
        return value.matches("(?s).*[,\"\r\n].*") ? "\"" + value.replace("\"", "\"\"") + "\"" : value;
    }

    public static boolean validate(String email) {
        return email != null && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    /** True when the wallet holds a balance above zero; features are locked otherwise. */
    public static boolean isBalanceinWallet(String walletbalance) {
        if (TextUtils.isEmpty(walletbalance)) {
            return false;
        }
        try {
            return Double.parseDouble(walletbalance.trim()) > 0;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /** The days remaining as a number, 0 when it is missing or not a number. */
    public static int daysremain(String days) {
        if (TextUtils.isEmpty(days)) {
            return 0;
        }
        try {
            return (int) Double.parseDouble(days.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** A real calendar date written as d-M-yyyy or dd-MM-yyyy. */
    public static boolean isValidDate(String date) {
        if (TextUtils.isEmpty(date)) {
            return false;
        }
        SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy");
        sdf.setLenient(false);
        try {
            sdf.parse(date.trim());
            return true;
        } catch (ParseException e) {
            return false;
        }
    }

    /** The time between two dates as years, months and days. */
    public static String getDateDifferenceInDDMMYYYY(Date from, Date to) {
        Calendar start = Calendar.getInstance();
        start.setTime(from);
        Calendar end = Calendar.getInstance();
        end.setTime(to);
        int years = end.get(Calendar.YEAR) - start.get(Calendar.YEAR);
        int months = end.get(Calendar.MONTH) - start.get(Calendar.MONTH);
        int days = end.get(Calendar.DAY_OF_MONTH) - start.get(Calendar.DAY_OF_MONTH);
        if (days < 0) {
            months--;
            Calendar previous = (Calendar) end.clone();
            previous.add(Calendar.MONTH, -1);
            days += previous.getActualMaximum(Calendar.DAY_OF_MONTH);
        }
        if (months < 0) {
            years--;
            months += 12;
        }
        return years + " Years " + months + " Months " + days + " Days";
    }

    public static void showPopupDialog(Context context, Activity activity, String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.MyDialogTheme);
        builder.setMessage(message);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });
        builder.show();
    }
}
