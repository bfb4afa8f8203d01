/*
 * Checks that the host has scheduled exactly one periodic job for WeatherUpdateJobService, then
 * runs that job by hand against StandInWeather's server and reads the outcome in the status-bar
 * notification. With the home's weather just loaded, onStartJob returns false, meaning no work
 * started. After the temperatures are raised to 20 and the cache is emptied, it returns true, the
 * notification moves to "+20", and the job finishes without asking to be rescheduled.
 */
package yo.host;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowJobService;

import java.util.List;

import yo.app.R;
import yo.lib.model.weather.WeatherManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static yo.host.StandInWeather.text;
import static yo.host.StandInWeather.weatherNotification;

/**
 * The background weather refresh that the host schedules: it loads the home's current weather when it is due, and
 * what it loads shows (in the notification).
 */
@RunWith(RobolectricTestRunner.class)
public class WeatherUpdateJobServiceTest {

    @BeforeClass
    public static void startServer() throws Exception {
        StandInWeather.start();
    }

    @Test
    public void theScheduledJobRefreshesTheHomeWeatherWhenItIsDue() throws Exception {
        JobScheduler scheduler = (JobScheduler) RuntimeEnvironment.getApplication().getSystemService(Context.JOB_SCHEDULER_SERVICE);
        List<JobInfo> jobs = scheduler.getAllPendingJobs();
        assertEquals(1, jobs.size());
        assertEquals(WeatherUpdateJobService.class.getName(), jobs.get(0).getService().getClassName());
        assertTrue(jobs.get(0).isPeriodic());

        StandInWeather.makeHome();
        // "+10" is today's base temperature of 10, so the first load has landed and the weather is
        // fresh.
        StandInWeather.waitFor(() -> "+10".equals(text(weatherNotification(), R.id.temperature)));
        WeatherUpdateJobService job = Robolectric.setupService(WeatherUpdateJobService.class);
        // fresh weather: nothing to do
        assertFalse(job.onStartJob(null));

        // the server has a new record, and the cached weather is gone
        StandInWeather.setTemperatures(20);
        // Emptying the cache makes the weather due again; otherwise the fresh +10 would leave the
        // job with nothing to do.
        WeatherManager.geti().getCache().setJson(new JSONObject());
        assertTrue(job.onStartJob(null));
        StandInWeather.waitFor(() -> "+20".equals(text(weatherNotification(), R.id.temperature)));
        ShadowJobService shadow = shadowOf(job);
        // The job ends asynchronously, so the test waits for it to finish before reading the
        // reschedule flag.
        StandInWeather.waitFor(() -> shadow.getIsJobFinished());
        assertFalse(shadow.getIsRescheduleNeeded());
    }
}
