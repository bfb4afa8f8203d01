/*
 * Holds process-wide static switches for debugging, benchmarking, tracing and screen overrides,
 * plus logging helpers that write to logcat under one tag. p() logs debug text, and severe() logs
 * errors. When LOG_TO_STRING is set, both also append to the in-memory string log. severe() either
 * throws, when throwOnSevere is set, or dispatches a "severe" event on a lazily created shared
 * Signal so listeners can react. Two extra string logs record timestamped lines for textures and
 * the live button no matter what the flags say.
 */
package rs.lib;

import android.util.Log;

import java.util.Date;
import java.util.Map;

import rs.lib.event.Event;
import rs.lib.event.Signal;
import rs.lib.time.TimeUtil;
import rs.lib.util.RsUtil;

public class D {

   private static final String TAG = "YoPrint";
   /**
    * When beta is true, crash() throws instead of only logging.
    */
   public static boolean     
      debug,  
      expert,
      beta;
   
   /**
    * When set, severe() throws before the onSevere signal is dispatched, so listeners are not
    * told.
    */
   public static boolean throwOnSevere = false;
   public static boolean throwOnSevereStackTrace = false;
   
   /**
    * -1 means no override; any other value replaces the measured screen width, height or dpi in
    * DeviceProfile.init.
    */
   public static int SCREEN_WIDTH = -1, SCREEN_HEIGHT = -1, DPI = -1;
   public static boolean SCREEN_SHOOTING = false, SCREEN_SHOOTING_CLEAN_SCREEN = false;
   public static boolean VIDEO_CAPTURE = false;

   public static float slowFactor = 1;
   public static float dragHoursPerInch = 2.5f;
   
   public static final int OFFSTAGE_GAP = 0;
  
   public static long threadRunningCount = 0;
   public static long threadTotalCount = 0;


   public static boolean BENCH_STARTUP = false;
   public static final boolean BENCH_STARTUP_FINE = false;
   public static boolean LOG_TO_STRING = false;
   /**
    * Receives lines only while LOG_TO_STRING is true; lines written by p() carry a timestamp,
    * lines written by severe() do not.
    */
   public static String log = "";
   public static String burdockTextureLog = "";
   public static String liveButtonLog = "";
   public static boolean BENCH_ALL_TASKS_TIME = false;
   public static boolean BENCH_XML_PARSING = false;
   public static boolean BENCH_JSON_PARSING = false;
   public static boolean TRACE_DOWNLOAD_URLS = false;
   public static boolean TRACE_TEXTURE_MANAGEMENT = false;
   public static boolean TRACE_WEATHER_AUTO_UPDATE = false;
   public static boolean TRACE_WIDGET = false;
   public static boolean KEEP_BITMAPS_IN_MEMORY = false;

   public static boolean NO_WEATHER_AUTO_UPDATE = false;
   
   public static boolean AVOID_GL_CONTEXT_LOSS_WHEN_POSSIBLE = true;
   public static boolean HACK_BLOCK_GL_SURFACE_PAUSE_AND_RESUME_TO_AVOID_CONEXT_LOSS = true;
   
   public static void p(String text) {
      // Logcat truncates long lines, so print in 4000-character chunks
      if (text.length() > 4000) {
         Log.d(TAG, text.substring(0, 4000));
         if (LOG_TO_STRING) {
            Date date = new Date();
            // The millisecond part is getTime() % 1000 without zero padding, so a time 7 ms past
            // the second prints as ".7". For a 9000-character text, this branch runs twice and the
            // final call prints the last 1000 characters.
            log += TimeUtil.formatIsoTime(date) + "." + date.getTime() % 1000 + " " + text.substring(0, 4000) + "\n";
         }
         // Recursion splits a long text into 4000-character pieces; each piece is added to the
         // string log as its own line.
         p(text.substring(4000));
      }
      else {
         Log.d(TAG, text);
         if (LOG_TO_STRING) {
            Date date = new Date();
            log += TimeUtil.formatIsoTime(date) + "." + date.getTime() % 1000 + " " + text + "\n";
         }
      }
   }

   public static void severe(String message) {
      Log.e(TAG, " [SEVERE] " + message);
      if (LOG_TO_STRING) {
         // The message is appended before the throw check, so it reaches the string log even when
         // severe() then throws.
         log += message + "\n";
      }
      if (throwOnSevere) {
         throw new RuntimeException(message);
      }
      // Listeners receive an Event of type "severe" whose target is the message string.
      Signal onSevere = getOnSevereSignal();
      Event e = new Event("severe");
      e.setTarget(message);
      onSevere.dispatch(e);
   }

   public static void severe(Exception e) {
      D.severe(RsUtil.formatStackTrace(e));
   }

   public static void severe(String message, Exception e) {
      D.severe(message + "\n" + RsUtil.formatStackTrace(e));
   }

   public static void severeStackTrace() {
      D.severeStackTrace(null);
   }

   /**
    * With throwOnSevereStackTrace set, it throws before logging anything. Otherwise a non-null
    * message and the current stack trace are logged as two separate severe() calls, so listeners
    * get two events.
    */
   public static void severeStackTrace(String message) {
      if (D.throwOnSevereStackTrace) {
         throw new RuntimeException(message);
      }

      if (message != null) {
         severe(message);
      }
      D.severe(RsUtil.formatStackTrace(new Exception()));
   }

   /**
    * In non-beta builds this still throws when throwOnSevere is set, because severe() checks that
    * flag.
    */
   public static void crash(String message) {
      if (D.beta) {
         throw new RuntimeException(message);
      }
      else {
         D.severe(message);
      }
   }
   
   
   private static Signal ourOnSevere;

   /**
    * The signal is created on first use and the same instance is returned afterwards.
    */
   public static Signal getOnSevereSignal() {
      if (ourOnSevere == null)
         ourOnSevere = new Signal();

      return ourOnSevere;
   }
   
   /**
    * Produces one "key: value" line per entry, in the map's iteration order.
    */
   public static String formatObject(Map<String, String> object) {
      StringBuilder sb = new StringBuilder();
      for (Map.Entry<String, String> entry: object.entrySet()) {
         sb.append(entry.getKey()).append(": ").append(entry.getValue()).append("\n");
      }

      return sb.toString();
   }

   /**
    * Reports Runtime.totalMemory, the heap the runtime currently holds, in whole megabytes. For
    * example, 52 428 800 bytes gives 5000, then 50.0, then 50 after the cast to int.
    */
   public static int getConsumedRamMb() {
      return (int)(Math.floor(Runtime.getRuntime().totalMemory()*100/(1024*1024))/100d);
   }

   public static void logBurdocksTexture(String message) {
      Date date = new Date();
      burdockTextureLog += TimeUtil.formatIsoTime(date) + "." + date.getTime() % 1000 + " " + message + "\n";

   }

   public static void logLiveButton(String message) {
      Date date = new Date();
      liveButtonLog += TimeUtil.formatIsoTime(date) + "." + date.getTime() % 1000 + " " + message + "\n";
   }
}
