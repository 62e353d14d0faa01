/*
 * Starts AppActivity under Robolectric and checks, through the engine-call log that
 * StartApp.engineCalls reads, that battery, mobile signal, location and link data reach the game
 * only while the activity lives. It also checks that SchemeActivity hands a link's query on to
 * AppActivity. Each test drives system events through shadows and then idles the main looper, so
 * posted work has run before anything is asserted.
 */
package com.norvitor.bgppl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.CellSignalStrengthGsmBuilder;
import org.robolectric.shadows.SignalStrengthBuilder;

@RunWith(RobolectricTestRunner.class)
public class AppActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * setup runs create, start, postCreate, resume and visible, so the activity is resumed when a
     * test begins.
     */
    private ActivityController<AppActivity> start(Intent intent) {
        return Robolectric.buildActivity(AppActivity.class, intent).setup();
    }

    private List<String> sendBattery() {
        // Level 45 of scale 50 is 45*100/50 = 90 percent, the value the game is expected to
        // receive.
        app.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", 45).putExtra("scale", 50));
        // Receivers run on the main looper, which Robolectric holds until it is idled.
        shadowOf(Looper.getMainLooper()).idle();
        return StartApp.engineCalls();
    }

    @Test
    public void batteryFeedStopsWhilePausedAndRestartsOnResume() {
        ActivityController<AppActivity> game = start(new Intent());
        assertTrue(sendBattery().contains("setBatteryLevel 90"));

        game.pause();
        int beforePause = StartApp.engineCalls().size();
        // While the activity is paused its receiver must be gone, so a broadcast leaves the log
        // size unchanged.
        assertEquals(beforePause, sendBattery().size());

        game.resume();
        // The log must hold battery calls only, and exactly one more than before the pause,
        // because the paused broadcast added none.
        assertEquals(Collections.nCopies(beforePause + 1, "setBatteryLevel 90"), sendBattery());
    }

    @Test
    public void signalStrengthReachesTheGame() {
        start(new Intent());
        SignalStrength signal = SignalStrengthBuilder.newBuilder().setCellSignalStrengths(
                Collections.singletonList(CellSignalStrengthGsmBuilder.newBuilder().setRssi(-73).build())).build();

        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setSignalStrength(signal);
        shadowOf(Looper.getMainLooper()).idle();

        // The expected level is whatever SignalStrength reports for GSM, so no numeric mapping of
        // the -73 RSSI is fixed here.
        assertEquals(Collections.singletonList("setMobileLevel " + signal.getGsmSignalStrength()), StartApp.engineCalls());
    }

    @Test
    public void locationFixReachesTheGameAsJsonUntilDestroy() throws Exception {
        ActivityController<AppActivity> game = start(new Intent());
        Location fix = new Location(LocationManager.NETWORK_PROVIDER);
        fix.setLatitude(31.23);
        fix.setLongitude(121.47);
        fix.setAccuracy(30);
        LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);

        shadowOf(locationManager).simulateLocation(fix);
        shadowOf(Looper.getMainLooper()).idle();

        List<String> calls = StartApp.engineCalls();
        assertEquals(1, calls.size());
        // The payload after the prefix is a JSON object; an ErrCode of 0 marks a successful fix.
        JSONObject json = new JSONObject(calls.get(0).substring("setAMapLocation ".length()));
        assertEquals(31.23, json.getDouble("latitude"), 1e-9);
        assertEquals(121.47, json.getDouble("longitude"), 1e-9);
        assertEquals(0, json.getInt("ErrCode"));

        // After destroy the location listener must be gone, so a second fix leaves the log at one
        // call.
        game.pause().stop().destroy();
        shadowOf(locationManager).simulateLocation(fix);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, StartApp.engineCalls().size());
    }

    @Test
    public void schemeExtrasReachTheGameOnCreateAndOnNewIntent() {
        ActivityController<AppActivity> game = start(new Intent().putExtra("SchemeURL", "room=7")
                .putExtra("SchemeRoomInfo", "{\"room\":7}"));
        // Both extras are handed over in onCreate, the URL first.
        assertEquals(Arrays.asList("saveSchemeURL room=7", "saveSchemeRoomInfo {\"room\":7}"),
                StartApp.engineCalls());

        game.newIntent(new Intent().putExtra("SchemeURL", "room=8"));
        // Index 2: the new intent adds a third call, and its missing SchemeRoomInfo extra adds
        // none.
        assertEquals("saveSchemeURL room=8", StartApp.engineCalls().get(2));

        game.newIntent(new Intent());
        // An intent without scheme extras adds nothing to the log.
        assertEquals(3, StartApp.engineCalls().size());
    }

    @Test
    public void linkStartsTheGameWithItsQuery() {
        // Only create runs, so SchemeActivity must start AppActivity from there, passing on the
        // query part of the link rather than the whole URI.
        Robolectric.buildActivity(SchemeActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("bgppl://open?room=7"))).create();

        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(AppActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("room=7", started.getStringExtra("SchemeURL"));
    }
}
