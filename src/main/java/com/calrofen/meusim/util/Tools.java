/*
 * Groups helpers used across screens: network checks, a day-of-week label, keyboard hiding,
 * distance, Gson setup, a countdown string and a seven-day request limit. The static helpers work
 * on their arguments alone. The instance methods use the Context passed to the constructor and its
 * "MyPreferences" file. The request-limit methods share the "date" key and the CURRENTDATE
 * constant, and insertDayToRequest relies on verifyDayToRequest reading what updateDayToRequest
 * just committed.
 */
package com.calrofen.meusim.util;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.calrofen.meusim.util.hal.HalDeserializer;
import com.calrofen.meusim.util.hal.HalExclusionStrategy;
import com.calrofen.meusim.util.hal.HalResource;
import com.calrofen.meusim.util.hal.HalSerializer;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;

public class Tools {

    private Context ctx;
    private SharedPreferences preferences;

    /**
     * Formatted once when the class initializes, so it keeps that day for as long as the process
     * lives.
     */
    private static final String CURRENTDATE = new SimpleDateFormat("dd/MM/yyyy").format(new Date());

    public Tools(Context ctx) {
        this.ctx = ctx;
        this.preferences = ctx.getSharedPreferences("MyPreferences", Context.MODE_PRIVATE);
    }

    /**
     * Tries Wi-Fi, then mobile, then the active network, and returns true on the first that
     * reports connected.
     */
    public static boolean hasConnection(final Context context) {
        final ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        final NetworkInfo wifiNetwork = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        if (wifiNetwork != null && wifiNetwork.isConnected()) {
            return true;
        }

        final NetworkInfo mobileNetwork = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        if (mobileNetwork != null && mobileNetwork.isConnected()) {
            return true;
        }

        final NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
        if (activeNetwork != null && activeNetwork.isConnected()) {
            return true;
        }

        return false;
    }

    public boolean verificaConexao() {
        boolean conectado;
        ConnectivityManager conectivtyManager = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Only the active network is consulted, and it must be both available and connected.
        if (conectivtyManager.getActiveNetworkInfo() != null && conectivtyManager.getActiveNetworkInfo().isAvailable() && conectivtyManager.getActiveNetworkInfo().isConnected()) {
            conectado = true;
        } else {
            conectado = false;
        }
        return conectado;
    }

    /**
     * Interfaces come in system order, so the result may be an IPv4 or an IPv6 address.
     */
    public String getLocalIpAddress() {
        try {
            for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements(); ) {
                NetworkInterface intf = en.nextElement();
                for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements(); ) {
                    InetAddress inetAddress = enumIpAddr.nextElement();
                    // Returns the first non-loopback address found; "" when there is none or
                    // interfaces cannot be listed.
                    if (!inetAddress.isLoopbackAddress()) {
                        String result = inetAddress.getHostAddress();
                        Log.i("ip", "***** IP=" + result);
                        return result;
                    }
                }
            }
        } catch (SocketException ex) {
            Log.e("ip", ex.toString());
        }
        return "";
    }

    public boolean hasActiveInternetConnection() {

        // The HTTP probe is skipped, and false returned, when no local network is up; true only
        // for a 200 reply from Google's home page.
        if (verificaConexao()) {
            try {
                // Does real network I/O, so it cannot run on the main thread; connect and read
                // time out after 1500 ms.
                HttpURLConnection urlc = (HttpURLConnection) (new URL("http://www.google.com").openConnection());
                urlc.setRequestProperty("User-Agent", "Test");
                urlc.setRequestProperty("Connection", "close");
                urlc.setConnectTimeout(1500);
                urlc.setReadTimeout(1500);
                try {
                    urlc.connect();
                    return (urlc.getResponseCode() == 200);
                } finally {
                    urlc.disconnect();
                }
            } catch (IOException e) {
                Log.e("teste", "Error checking internet connection", e);
            }
        } else {
            Log.d("teste", "No network available!");
        }
        return false;
    }

    public String setDaysSelected(boolean[] daysSelected) {
        String daysSelect = "";
        String all = "Todos os dias";

        if (allTrue(daysSelected))
            return all;

        if (daysSelected[0])
            daysSelect += "dom";

        if (daysSelected[1]) {
            if (!daysSelect.isEmpty())
                daysSelect += ", ";
            daysSelect += "seg";
        }

        if (daysSelected[2]) {
            if (!daysSelect.isEmpty())
                daysSelect += ", ";
            daysSelect += "ter";
        }

        if (daysSelected[3]) {
            if (!daysSelect.isEmpty())
                daysSelect += ", ";
            daysSelect += "qua";
        }

        if (daysSelected[4]) {
            if (!daysSelect.isEmpty())
                daysSelect += ", ";
            daysSelect += "qui";
        }

        if (daysSelected[5]) {
            if (!daysSelect.isEmpty())
                daysSelect += ", ";
            daysSelect += "sex";
        }

        if (daysSelected[6]) {
            if (!daysSelect.isEmpty())
                daysSelect += ", ";
            daysSelect += "sáb";
        }

        return daysSelect;
    }

    /**
     * An empty array counts as all true.
     */
    public static boolean allTrue(boolean[] daysSelected) {
        for (boolean day : daysSelected)
            if (!day)
                return false;

        return true;
    }

    /**
     * An empty array returns false.
     */
    public static boolean oneChecked(boolean[] daysSelected) {
        for (boolean day : daysSelected)
            if (day)
                return true;

        return false;
    }

    public static void dismissKeyboard(Activity activity) {
        InputMethodManager imm = (InputMethodManager) activity.getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        View focus = activity.getCurrentFocus();
        // Without a focused view there is no window token, so nothing is hidden.
        if (imm.isActive() && focus != null) {
            imm.hideSoftInputFromWindow(focus.getWindowToken(), 0);
        }
    }

    /**
     * Walks the whole view tree; each non-EditText gets a listener that hides the keyboard and
     * returns false so the touch still reaches the view, replacing any touch listener set earlier.
     */
    public static void setupUI(View view, final Activity activity) {
        if (!(view instanceof EditText)) {
            view.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    dismissKeyboard(activity);
                    return false;
                }
            });
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View innerView = ((ViewGroup) view).getChildAt(i);
                setupUI(innerView, activity);
            }
        }
    }

    public static Double distFrom(float my_lat, float my_lng, float dest_lat, float dest_lng) {
        Location mylocation = new Location("");
        Location dest_location = new Location("");
        dest_location.setLatitude(dest_lat);
        dest_location.setLongitude(dest_lng);
        mylocation.setLatitude(my_lat);
        mylocation.setLongitude(my_lng);
        // distanceTo gives metres as a float, widened to Double; the float inputs limit coordinate
        // precision.
        return (double) mylocation.distanceTo(dest_location);
    }

    /**
     * Cria o Gson que converte o json do servidor para um objeto do tipo passado como parametro
     */
    public static Gson createGson(Class mClass) {

        // HalResource values are written through HalSerializer and read through HalDeserializer
        // built with mClass, and the exclusion strategy is applied to both directions.
        GsonBuilder gsonBuilder = new GsonBuilder();
        gsonBuilder.registerTypeAdapter(HalResource.class, new HalSerializer());
        gsonBuilder.registerTypeAdapter(HalResource.class, new HalDeserializer(mClass));
        gsonBuilder.setExclusionStrategies(new HalExclusionStrategy());
        return gsonBuilder.create();
    }

    public static String diffTime(String time) {

        Calendar currentTime = Calendar.getInstance();
        // The time must be "HH:mm:ss" with three numeric parts, otherwise parsing throws.
        String[] sHour = time.split(":");

        Calendar selectTime = Calendar.getInstance();
        selectTime.set(currentTime.get(Calendar.YEAR), currentTime.get(Calendar.MONTH), currentTime.get(Calendar.DAY_OF_MONTH), Integer.valueOf(sHour[0]), Integer.valueOf(sHour[1]), Integer.valueOf(sHour[2]));

        // Example: now 14:00:00 and time "14:30:05" give 1805000 ms, that is 0 h, 30 min, 5 s.
        long mills = selectTime.getTime().getTime() - currentTime.getTime().getTime();

        String differenceSeconds = String.valueOf((mills / 1000) % 60);
        String differenceMinutes = String.valueOf((mills / (60 * 1000)) % 60);

        // Hours wrap at 24, and each part below 10 gets a leading zero.
        String differenceHours = String.valueOf((mills / (60 * 60 * 1000)) % 24);

        if (Integer.valueOf(differenceSeconds) < 10 && Integer.valueOf(differenceSeconds) >= 0)
            differenceSeconds = "0" + differenceSeconds;
        if (Integer.valueOf(differenceMinutes) < 10 && Integer.valueOf(differenceMinutes) >= 0)
            differenceMinutes = "0" + differenceMinutes;
        if (Integer.valueOf(differenceHours) < 10 && Integer.valueOf(differenceHours) >= 0)
            differenceHours = "0" + differenceHours;

        // A time earlier than now returns "erro".
        if (mills < 0)
            return "erro";
        // With zero hours the hour part is dropped: the example above returns 30'05" while 1 hour
        // more returns 01:30'05".
        if (Integer.valueOf(differenceHours) > 0)
            return (differenceHours + ":" + differenceMinutes + "'" + differenceSeconds + "\"");
        else
            return (differenceMinutes + "'" + differenceSeconds + "\"");
    }

    /**
     * With no stored date a request is allowed.
     */
    public boolean verifyDayToRequest() {

        String date = preferences.getString("date", null);

        boolean can = true;
        if (date != null) {

            SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");

            Calendar calDate = Calendar.getInstance();
            Calendar currentDate = Calendar.getInstance();

            try {
                // Both dates parse to midnight, so the comparison below is by day only.
                calDate.setTime(sdf.parse(date));
                currentDate.setTime(sdf.parse(CURRENTDATE));
            } catch (ParseException e) {
                e.printStackTrace();
            }

            // allowed again once seven days have passed since the stored date
            calDate.set(Calendar.DATE, calDate.get(Calendar.DATE) + 7);

            // Example: a date stored on day 10 becomes day 17, so requests are refused through day
            // 16 and allowed from day 17.
            if (calDate.before(currentDate) || calDate.equals(currentDate)) {
                can = true;
            } else {
                can = false;
            }
        }
        return can;
    }

    /**
     * With a stored date it is overwritten first, making the check below false; without one the
     * check is true and the date is written, so either way "date" ends as CURRENTDATE.
     */
    public void insertDayToRequest() {
        String date = preferences.getString("date", null);

        if (date != null) {
            updateDayToRequest();
        }

        if (verifyDayToRequest()) {
            SharedPreferences.Editor editor = preferences.edit();

            editor.putString("date", CURRENTDATE);

            editor.commit();
        }
    }

    public void updateDayToRequest() {
        SharedPreferences.Editor editor = preferences.edit();

        editor.putString("date", CURRENTDATE);
        editor.commit();
    }

    public static Drawable getDrawable(Context context, int id) {
        // From Lollipop on the theme-aware overload resolves theme attributes in the drawable.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            return context.getResources().getDrawable(id, context.getTheme());
        else
            return context.getResources().getDrawable(id);
    }
}
