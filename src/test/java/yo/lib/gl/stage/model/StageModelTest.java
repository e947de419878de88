/*
 * Checks YoStageModel built over a MomentModel at London. Each test sets weather through the
 * moment's weatherController and moves the time with showAt, which sets and applies it. The tests
 * then read the model's light and air values, the day's notable dates, season and garlands, and
 * the deltas the model emits. setUp registers a listener that collects every delta. Some tests
 * clear that list before a step so that only the step's own deltas are checked.
 */
package yo.lib.gl.stage.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import base.lib.astro.SunMoonState;
import kit.core.geo.EarthPosition;
import rs.lib.astro.SunMoonStateComputer;
import rs.lib.time.TimeUtil;
import yo.lib.gl.stage.model.light.MoonLightInterpolator;
import yo.lib.model.moment.MomentDay;
import yo.lib.model.moment.MomentModel;
import yo.lib.model.weather.model.MomentWeather;

/**
 * The stage model over a moment at a place: sun and moon, light, air, notable dates, deltas.
 */
@RunWith(RobolectricTestRunner.class)
public class StageModelTest {
    private static final EarthPosition LONDON = new EarthPosition(51.5074, -0.1278);
    private final MomentModel moment = new MomentModel();
    private final List<YoStageModelDelta> deltas = new ArrayList<>();
    private YoStageModel model;

    @Before
    public void setUp() {
        moment.setEarthPosition(LONDON, 0);
        model = new YoStageModel(moment);
        // Every delta the model emits is appended here.
        model.onChange.add(deltas::add);
    }

    @After
    public void tearDown() {
        model.dispose();
    }

    private static MomentWeather weather(String json) throws Exception {
        MomentWeather w = new MomentWeather();
        w.readJson(new JSONObject(json));
        return w;
    }

    private void showAt(String time) {
        moment.setTime(TimeUtil.parseTime(time));
        moment.apply();
    }

    private static double sunElevation(EarthPosition p, String time) {
        // Uses a fresh computer rather than the moment, so the result depends only on place and
        // time.
        SunMoonStateComputer computer = new SunMoonStateComputer();
        computer.setTime(TimeUtil.parseTime(time));
        return computer.compute(p).sunPosition.elevation;
    }

    @Test
    public void sunElevationFollowsTheStandardFormula() {
        // London at the June solstice: 90 - 51.5 + 23.44 at noon, -(90 - 51.5 - 23.44) at midnight.
        double noon = sunElevation(LONDON, "2024-06-21T12:02:00Z");
        // The few minutes past the hour place each time near the place's solar noon or midnight,
        // where the simple formula holds.
        double midnight = sunElevation(LONDON, "2024-06-21T00:02:00Z");
        // New York at local noon of the December solstice: 90 - 40.7 - 23.44.
        double newYork = sunElevation(new EarthPosition(40.7128, -74.006), "2024-12-21T16:54:00Z");
        System.out.printf("sun elevation: London noon %.2f, midnight %.2f; New York noon %.2f%n", noon, midnight, newYork);
        // 90 - 51.5 + 23.44 = 61.94, within one degree of 61.9; -(90 - 51.5 - 23.44) = -15.06; 90
        // - 40.7 - 23.44 = 25.86.
        assertEquals(61.9, noon, 1);
        assertEquals(-15.1, midnight, 1);
        assertEquals(25.9, newYork, 1);
    }

    @Test
    public void lightIsDarkForHumanAtNightOnly() throws Exception {
        moment.weatherController.setWeather(weather("{sky:{clouds:{value:'partlyCloudy'}}}"));
        showAt("2024-06-21T12:00:00Z");
        assertFalse(model.light.isDarkForHuman());
        int day = model.light.getAmbientLightColor();
        // Cleared so that the first delta after the move to night is the one checked.
        deltas.clear();
        showAt("2024-06-21T23:00:00Z");
        assertTrue(model.light.isDarkForHuman());
        assertTrue(deltas.get(0).light);
        float[] ct = new float[8];
        model.findColorTransform(ct, 0, LightModel.MATERIAL_GROUND);
        // At night the ground's colour transform has its first entry below 0.5 while its fourth
        // stays at 1.
        assertTrue(ct[0] < 0.5f && ct[3] == 1);
        System.out.printf("ambient light: noon %06x, night %06x%n", day, model.light.getAmbientLightColor());
    }

    @Test
    public void clearNightSkyTakesMoonlightOverWeakerSunlight() throws Exception {
        // Full moon of January 2024, high over London at midnight.
        String time = "2024-01-26T00:00:00Z";
        moment.weatherController.setWeather(weather("{sky:{clouds:{value:'clear'}}}"));
        showAt(time);
        SunMoonState state = moment.astro.sunMoonState;
        // The moon is above 40 degrees and the sun is below -18 degrees, past astronomical
        // twilight.
        assertTrue(state.moonPosition.elevation > 40 && state.sunPosition.elevation < -18);
        int moonlight = new MoonLightInterpolator().get((float) state.moonPosition.elevation);
        // Under a clear sky the ambient light is exactly the moonlight colour for the moon's
        // elevation.
        assertEquals(moonlight, model.light.getAmbientLightColor());

        moment.weatherController.setWeather(weather("{sky:{clouds:{value:'partlyCloudy'}}}"));
        // Setting the weather alone, with no new apply, changes the ambient light.
        assertTrue(model.light.getAmbientLightColor() != moonlight);
    }

    @Test
    public void mistCoverGrowsWithDistanceAndLowerVisibility() throws Exception {
        showAt("2024-06-21T12:00:00Z");
        moment.weatherController.setWeather(weather("{sky:{clouds:{value:'overcast'}},visibility:{value:1000}}"));
        AirModel air = model.air;
        // Alpha is 1 - e^(-K d) with K = ln2 / visibility: a half at the visibility distance.
        assertEquals(0.5f, air.distanceAirAlpha(1000), 0.01f);
        assertTrue(air.distanceAirAlpha(2000) > air.distanceAirAlpha(1000));
        float thick = air.distanceAirAlpha(500);
        moment.weatherController.setWeather(weather("{sky:{clouds:{value:'overcast'}},visibility:{value:4000}}"));
        // Longer visibility means a smaller K, so the same distance gets a lower alpha.
        assertTrue(air.distanceAirAlpha(500) < thick);
        // Far visibility leaves clean air: a half at 7000 m.
        moment.weatherController.setWeather(weather("{sky:{clouds:{value:'clear'}},visibility:{value:40000}}"));
        // The half point lands at 7000 m, not at the reported 40000.
        assertEquals(0.5f, air.distanceAirAlpha(7000), 0.01f);
    }

    @Test
    public void weatherChangeSetsLightAndAirDelta() throws Exception {
        showAt("2024-06-21T12:00:00Z");
        deltas.clear();
        moment.weatherController.setWeather(weather("{sky:{clouds:{value:'overcast'},precipitation:{mode:'rain'}},visibility:{value:3000}}"));
        // One weather change gives exactly one delta, carrying both the light and the air flags
        // but not the day flag.
        assertEquals(1, deltas.size());
        assertTrue(deltas.get(0).light && deltas.get(0).air && !deltas.get(0).day);
    }

    @Test
    public void overcastSheetStaysBrighterUnderSnowThanRain() throws Exception {
        showAt("2024-06-21T12:00:00Z");
        moment.weatherController.setWeather(weather("{sky:{clouds:{value:'overcast'},precipitation:{mode:'rain'}}}"));
        assertEquals(0xcccccc, model.light.getOvercastSheetLightColor());
        moment.weatherController.setWeather(weather("{sky:{clouds:{value:'overcast'},precipitation:{mode:'snow'}}}"));
        // Clouds stay overcast in both cases, so only the precipitation mode changes the sheet
        // colour.
        assertEquals(0xffffff, model.light.getOvercastSheetLightColor());
    }

    @Test
    public void notableDatesFollowTheLocalDate() {
        List<Object> garlands = new ArrayList<>();
        model.newYearMonitor.onGarlandsVisibleChange.add(garlands::add);
        MomentDay day = model.getDay();

        // 23:30 GMT on February 13 is already February 14 an hour east.
        moment.setEarthPosition(LONDON, 1);
        showAt("2024-02-13T23:30:00Z");
        assertTrue(day.isNotableDate(MomentDay.HEART_DAY));
        assertFalse(model.newYearMonitor.toShowGarlands());
        assertTrue(deltas.get(deltas.size() - 1).day);
        assertEquals("winter", day.getSeasonId());

        showAt("2024-12-31T12:00:00Z");
        assertFalse(day.isNotableDate(MomentDay.HEART_DAY));
        assertTrue(model.newYearMonitor.toShowGarlands());
        showAt("2025-01-11T12:00:00Z");
        assertFalse(model.newYearMonitor.toShowGarlands());
        // One change to visible at the year's end and one back to hidden in January: two events.
        assertEquals(2, garlands.size());

        deltas.clear();
        // The debug season overrides the date. Applying a new time then emits a day delta and
        // reports summer in January.
        day.setDebugSeasonId("summer");
        showAt("2025-01-11T13:00:00Z");
        assertTrue(deltas.get(0).day);
        assertEquals("summer", day.getSeasonId());
    }
}
