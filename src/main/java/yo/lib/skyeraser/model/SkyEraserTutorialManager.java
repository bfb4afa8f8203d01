/*
 * Process-wide record of which tutorials, keyed by a context tag, are running or finished, kept
 * only in memory in a lazily created singleton.
 */
package yo.lib.skyeraser.model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class SkyEraserTutorialManager {

  /**
   * When true, isTutorialFinished always answers false, so finished tutorials look unseen.
   */
  public boolean DEBUG = false;

  public static enum TutorialStatus {
      DEFAULT, RUNNING, FINISHED
  }

  private static SkyEraserTutorialManager ourInstance;

  public static synchronized SkyEraserTutorialManager geti() {
    if (ourInstance == null) {
      ourInstance = new SkyEraserTutorialManager();
    }
    return  ourInstance;
  }

  private HashMap<String, TutorialStatus> myStatus = new HashMap<String, TutorialStatus>();

  private SkyEraserTutorialManager() {
  }

  public boolean isTutorialRunning(String contextTag) {
    // A tag with no entry counts as neither running nor finished.
    return myStatus.containsKey(contextTag) && myStatus.get(contextTag) == TutorialStatus.RUNNING;
  }

  public void setTutorialFinished(String contextTag) {
    myStatus.put(contextTag, TutorialStatus.FINISHED);
  }

  public boolean isTutorialFinished(String contextTag) {
    return !DEBUG && myStatus.containsKey(contextTag) && myStatus.get(contextTag) == TutorialStatus.FINISHED;
  }

  public void startTutorial(String contextTag) {
    myStatus.put(contextTag, TutorialStatus.RUNNING);
  }

  /**
   * Lists every tag whose status is FINISHED, ignoring DEBUG, in the map's unspecified order.
   */
  public List<String> getFinishedTutorials() {
    List<String> result = new ArrayList<String>();
    for (String key : myStatus.keySet()) {
      if (myStatus.containsKey(key) && myStatus.get(key) == TutorialStatus.FINISHED) {
        result.add(key);
      }

    }
    return result;
  }
}
