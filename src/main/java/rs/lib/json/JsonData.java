/*
 * Wraps a JSONObject and ties changes to it to a deferred validation step that subclasses fill in
 * by overriding doValidate. The validate runnable is handed to a DeferredAction; each time it runs
 * it calls doValidate and then dispatches onChange with a null argument. apply, cancel and
 * invalidate forward to that action only on the thread held by the system context's main thread
 * controller, and throw a RuntimeException on any other thread. dispose releases the action and
 * must be the last call on an instance.
 */
package rs.lib.json;

import org.json.JSONObject;

import rs.lib.RsSystemContext;
import rs.lib.event.Signal;
import rs.lib.thread.DeferredAction;

public class JsonData {

  /* ---------------------------------------------------------------------------------------- */
  /* Private values                                                                           */
  /* ---------------------------------------------------------------------------------------- */

  private Runnable validate = new Runnable() {
    @Override
    public void run() {
      // The subclass hook runs before listeners are told, so listeners see whatever state
      // doValidate leaves behind.
      JsonData.this.doValidate();
      JsonData.this.onChange.dispatch(null);
    }
  };

  /* ---------------------------------------------------------------------------------------- */
  /* Public values                                                                            */
  /* ---------------------------------------------------------------------------------------- */

  public Signal onChange = new Signal();

  /** The wrapped JSON */
  protected JSONObject myJson = new JSONObject();
  /**
   * Field initializers run in order, so validate is already set here; moving this field above it
   * would pass null.
   */
  private DeferredAction myValidateAction = new DeferredAction(validate, "XmlData.validate()");

  /* ---------------------------------------------------------------------------------------- */
  /* Public methods                                                                           */
  /* ---------------------------------------------------------------------------------------- */

  public void dispose() {
    myValidateAction.dispose();
    // The field stays null afterwards, so apply, cancel and invalidate on a disposed instance
    // fail.
    myValidateAction = null;
  }

  public void setJson(JSONObject json) {
    // Keeps the caller's reference, not a copy; a null here makes toString return null.
    myJson = json;
  }

  /** Return the wrapped JSON. */
  public JSONObject getJson() {
    return myJson;
  }

  /**
   * Empty by default; overridden to recompute derived state before onChange fires.
   */
  protected void doValidate() {
  }

  /* ---------------------------------------------------------------------------------------- */
  /* Deferred publish and editing methods                                                     */
  /* ---------------------------------------------------------------------------------------- */

  public void apply() {
    if (Thread.currentThread() == RsSystemContext.geti().mainThreadController.getThread()) {
      myValidateAction.apply();
    } else {
      throw new RuntimeException("Not main thread");
    }
  }

  public void cancel() {
    if (Thread.currentThread() == RsSystemContext.geti().mainThreadController.getThread()) {
      myValidateAction.cancel();
    } else {
      throw new RuntimeException("Not main thread");
    }
  }

  /** Make the apply() method validate again */
  public void invalidate() {
    if (Thread.currentThread() == RsSystemContext.geti().mainThreadController.getThread()) {
      myValidateAction.invalidate();
    } else {
      throw new RuntimeException("Not main thread");
    }
  }

  /* ---------------------------------------------------------------------------------------- */
  /* Helper methods                                                                           */
  /* ---------------------------------------------------------------------------------------- */

  @Override
  public String toString() {
    return myJson == null ? null : JsonUtil.format(myJson);
  }
}
