package com.tapsdk.tapad.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorManager;

import com.tapsdk.tapad.StandInTestBase;
import com.tapsdk.tapad.internal.animation.ShakeAngleAnimation;
import com.tapsdk.tapad.internal.animation.ShakeController;
import com.tapsdk.tapad.internal.animation.ShakeListener;
import com.tapsdk.tapad.internal.animation.sensor.ShakeDegreeAnimation;
import com.tapsdk.tapad.internal.animation.sensor.ShakeSpeedAnimation;
import com.tapsdk.tapad.internal.click.ClickHandler;
import com.tapsdk.tapad.model.entities.InteractionInfo;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.SensorEventBuilder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class InteractionRulesTest extends StandInTestBase {
    /**
     * Each onShake adds "shake" followed by the type, and each onShakeStop adds "stop"; JUnit
     * makes a new test instance per method, so the list starts empty in every test.
     */
    private final List<String> shakes = new ArrayList<>();

    @Test
    public void aDeeplinkOpensAndIsReportedElseTheLandingPageOpensAndAnAppAdIsLeftToTheDownload() throws Exception {
        List<String> deeplinkMonitor = Arrays.asList(serverUrl + "/monitor/deeplink");
        ClickHandler.handleInteraction(activity, new InteractionInfo(new JSONObject("{\"interactionType\":2,\"deeplinkUrl\":\"game://open\",\"landingUrl\":\"http://x/l\"}")), deeplinkMonitor);
        // getNextStartedActivity removes the intent it returns, so each later assertion sees only
        // the starts made after it.
        assertEquals("game://open", shadowOf(activity).getNextStartedActivity().getDataString());
        // Proves that the deeplink monitor URL was fetched, not just that the deeplink opened.
        awaitRequest("/monitor/deeplink");

        // Without a deeplinkUrl, the landing URL is opened instead.
        ClickHandler.handleInteraction(activity, new InteractionInfo(new JSONObject("{\"interactionType\":2,\"landingUrl\":\"http://x/l\"}")), deeplinkMonitor);
        assertEquals("http://x/l", shadowOf(activity).getNextStartedActivity().getDataString());

        // With interactionType 1, no activity starts even though a landing URL is given.
        ClickHandler.handleInteraction(activity, new InteractionInfo(new JSONObject("{\"interactionType\":1,\"landingUrl\":\"http://x/l\"}")), deeplinkMonitor);
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    private ShakeController controller(Activity host) {
        return ShakeController.create(host, new ShakeListener() {
            @Override
            public void onShake(int type) {
                shakes.add("shake " + type);
            }

            @Override
            public void onShakeStop() {
                shakes.add("stop");
            }
        });
    }

    private void sense(float x, float y, float z) {
        SensorManager manager = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
        SensorEvent event = SensorEventBuilder.newBuilder().setSensor(manager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER))
                .setValues(new float[]{x, y, z}).build();
        shadowOf(manager).sendSensorEventToListeners(event);
    }

    @Test
    public void aShakeCountsWhenEveryAnimationMatchesAndNotWithoutAnAccelerometer() {
        // Made before any accelerometer exists, this controller reports a stop at once and never a
        // shake.
        controller(activity);
        assertEquals("no accelerometer", Arrays.asList("stop"), shakes);
        shakes.clear();
        // The added sensor stays for the rest of the test, so every controller made after this
        // finds an accelerometer.
        shadowOf((SensorManager) activity.getSystemService(Context.SENSOR_SERVICE)).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));

        ShakeController angle = controller(activity);
        ShakeAngleAnimation tilt = new ShakeAngleAnimation();
        tilt.setAngle(30);
        angle.addAnimation(tilt);
        // Tilt from vertical is atan(2 / 9.6), about 12 degrees, which is below the 30 set above.
        // The next reading, atan(6 / 7.7), is about 38 degrees, which is above it, and is reported
        // as type 2.
        sense(2, 0, 9.6f);
        assertEquals("12 degrees is no shake", 0, shakes.size());
        sense(6, 0, 7.7f);
        assertEquals(Arrays.asList("shake 2"), shakes);
        // The later assertions expect only the next controller's events, which depends on this
        // release.
        angle.release();

        shakes.clear();
        ShakeController speed = controller(activity);
        ShakeSpeedAnimation fast = new ShakeSpeedAnimation();
        fast.configure(true, false, false, 15, 0, 0);
        ShakeDegreeAnimation turned = new ShakeDegreeAnimation();
        turned.configure(false, false, true, 0, 0, 20);
        speed.addAnimation(fast);
        speed.addAnimation(turned);
        // This reading satisfies only the speed animation, and nothing is reported, so a
        // controller counts a shake only when every added animation matches. Adding 5 on z in the
        // next reading lets the angle animation match too, and the result is type 3.
        sense(20, 0, 0);
        assertEquals("fast but level is no shake", 0, shakes.size());
        sense(20, 0, 5);
        assertEquals(Arrays.asList("shake 3"), shakes);
    }
}
