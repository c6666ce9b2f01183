package com.ralrizo.truvet.truvetdmsnew;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import androidx.core.content.FileProvider;

import farmserver.FarmServer;
import farmserver.Store;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Base of the app's tests: the server stand-in runs for the whole test run, and tests begin as a
 * person does, at the launcher. Only test code puts a paid account straight into the server's store.
 */
public abstract class AppTest {
    public static final String PASSWORD = "secret12";
    public static FarmServer server;
    private static int nextPhone = 0;

    public static synchronized FarmServer server() throws Exception {
        if (server == null) {
            server = new FarmServer(FarmServer.loadSettings()).start();
        }
        return server;
    }

    public AppTest() {
        try {
            server();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** A new 10-digit phone number for each account a test makes. */
    public static synchronized String newPhone() {
        return String.format("98%08d", ++nextPhone);
    }

    /** A paid account (behind the gate, for tests only) owning one farm, in the server's store. */
    public static Store.Account paidAccount(String role) {
        String cipher = EncryptPwd.encrypt("dairyfarmkey0016", "farmrecordsiv016", PASSWORD);
        synchronized (server.store) {
            Store.Account a = server.store.addAccount(newPhone(), cipher, "Ravi Kumar", "ravi@example.com");
            a.registered = "Paid";
            a.wallet = 500;
            a.daysRemain = 30;
            Store.Farm f = server.store.addFarm("Green Acres", "Village Road", a.id);
            server.store.setRole(a.id, f.id, role);
            return a;
        }
    }

    /** The date so many days before today (negative: ahead), as dd-MM-yyyy. */
    public static String ago(int days) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DATE, -days);
        return new SimpleDateFormat("dd-MM-yyyy").format(c.getTime());
    }

    /** Test data: an animal put straight into the account's farm in the server's store; the caller sets the rest. */
    public static Store.Animal animal(Store.Account owner, String tag, String type) {
        synchronized (server.store) {
            Store.Animal a = new Store.Animal();
            a.id = server.store.newId();
            a.farmId = farmOf(owner).id;
            a.tag = tag;
            a.type = type;
            server.store.animals.put(a.id, a);
            return a;
        }
    }

    public static Store.Farm farmOf(Store.Account a) {
        synchronized (server.store) {
            return server.store.farms.get(server.store.rolesOf(a.id).get(0).farmId);
        }
    }

    /**
     * FileProvider keeps each authority's roots in a static cache; Robolectric gives every test a
     * new data directory in the same class loader, so the cache is cleared before each test.
     */
    @Before
    public void forgetFileProviderRoots() throws Exception {
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }

    /** Runs the main looper until the condition holds: web calls answer on a worker thread. */
    public static void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        fail("condition not met in time");
    }

    /**
     * Waits until an activity of the class is started and starts it. Robolectric keeps one queue of
     * started activities for the whole app, so others started meanwhile (a logout's login screen)
     * are passed over.
     */
    public static <T extends Activity> T next(Activity from, Class<T> cls) {
        Intent[] found = new Intent[1];
        await(() -> {
            for (Intent i = shadowOf(from).getNextStartedActivity(); i != null; i = shadowOf(from).getNextStartedActivity()) {
                if (i.getComponent() != null && cls.getName().equals(i.getComponent().getClassName())) {
                    found[0] = i;
                    return true;
                }
            }
            return false;
        });
        return Robolectric.buildActivity(cls, found[0]).setup().get();
    }

    /**
     * Leaves the screen as Back does; the replies to its requests are handled after. A screen that
     * asks as it opens is built only up to start, as each later step would let a quick reply run first.
     */
    public static void leave(ActivityController<?> screen) {
        screen.pause().stop().destroy();
        await(() -> ShowProgress.getInstance().mDialog == null);
    }

    /** Asks for the screen's records and leaves it while the request waits on the server's store. */
    public static void leaveWhileLoading(ActivityController<?> screen, int retrieve) {
        synchronized (server.store) {
            screen.get().findViewById(retrieve).performClick();
            screen.pause().stop().destroy();
        }
        await(() -> ShowProgress.getInstance().mDialog == null);
    }

    public static void type(Activity activity, int id, String text) {
        EditText field = activity.findViewById(id);
        assertNotNull(field);
        field.setText(text);
    }

    /** Starts the launcher, logs in with the phone and password and returns the Home screen. */
    public static HomeActivity login(Store.Account account) {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        type(login, R.id.login_phone, account.phone);
        type(login, R.id.login_password, PASSWORD);
        login.findViewById(R.id.login_button).performClick();
        return next(login, HomeActivity.class);
    }
}
