/*
 * Static helpers for reading and writing org.json trees. Lookups go through getChild, which walks
 * a '/'-separated path one object at a time and can create empty objects for missing segments;
 * getJson, getArray, getValues and requestEmptyNode build on it. Typed getters fall back to a
 * default when the object is null or the value can't be read, and every setAttribute overload does
 * nothing for a null object. The remaining methods load JSON text from files, streams or assets,
 * write and format it, and copy or convert values.
 */
package rs.lib.json;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import rs.lib.D;
import rs.lib.RsSystemContext;
import rs.lib.util.PathUtil;
import rs.lib.util.RsUtil;

public class JsonUtil {

  public static JSONArray getArray(JSONObject parent, String path) {
    return getArray(parent, path, false);
  }

  public static JSONArray getArray(JSONObject parent, String path, boolean createIfMissing) {
    Object child = getChild(parent, path, createIfMissing);
    if (child == null) {
      return null;
    } else if (child instanceof JSONArray) {
      return (JSONArray) child;
    } else {
      // With createIfMissing a missing key comes back from getChild as a new empty JSONObject, so
      // the caller gets [{}] rather than an empty array, and that array replaces the object in the
      // tree.
      JSONArray childrenArray = new JSONArray();
      childrenArray.put(child);
      try {
        // A non-array value is wrapped in a one-element array and written back under the same key,
        // so later reads see an array. For a path with '/', the put targets the object that holds
        // the last segment.
        int slash = path.lastIndexOf('/');
        // For "a/b" slash is 1, the owner is the object under "a" and the key is "b"; with no
        // slash, slash + 1 is 0 and the whole path is the key.
        JSONObject owner = slash == -1 ? parent : getJson(parent, path.substring(0, slash));
        owner.put(path.substring(slash + 1), childrenArray);
      } catch (JSONException e) {
        D.severe(e);
      }
      return childrenArray;
    }
  }

  public static JSONObject getJson(JSONObject parent, String path) {
    return getJson(parent, path, false);
  }

  /**
   * A child of another type is logged with the whole parent printed and yields null, the same
   * result as a missing key.
   */
  public static JSONObject getJson(JSONObject parent, String path, boolean createIfMissing) {
    Object child = getChild(parent, path, createIfMissing);
    if (child == null) {
      return null;
    } else if (!(child instanceof JSONObject)) {
      D.severe("child is not a JSONObject, path=" + path + ", parent...\n" + JsonUtil.format(parent));
      return null;
    }

    return (JSONObject) child;
  }

  /** Returns null if there is no such child.
   * Path could contains '/'. In this case search will be performed inside structure defined in path.
   * A null path returns the root itself. */
  public static Object getChild(JSONObject root, String path) {
    return getChild(root, path, false);
  }

  /** Returns null if there is no such child.
   * Path could contains '/'. In this case search will be performed inside structure defined in path.
   * A null path returns the root itself. */
  public static Object getChild(JSONObject root, String path, boolean createIfMissing) {
    Object node = null;
    if (root == null) {
      return null;
    } else if (path == null) {
      return root;
    }

    try {
      if (path.indexOf("/") != -1) {
        // String.split drops trailing empty strings, so "a/b/" is walked as "a" then "b".
        String[] pathSegments = path.split("/");
        JSONObject currentRoot = root;


        for (int i = 0; i < pathSegments.length; i++) {
          String segment = pathSegments[i];
          // Reset for each segment so a missing segment ends the walk with null instead of the
          // previous segment's value.
          node = null;
          // Checked first because get throws a JSONException for an absent key.
          if (currentRoot.has(segment)) {
            node = currentRoot.get(segment);
          }

          // Created objects go into the tree at once, so looking up "a/b/c" on {} with
          // createIfMissing leaves {"a":{"b":{"c":{}}}} and returns the innermost object.
          if (node == null && createIfMissing) {
            node = new JSONObject();
            currentRoot.put(segment, node);
          }

          if (node == null) {
            break;
          }

          // The last segment's value is returned whatever its type; only the segments before it
          // must be objects.
          if (i == (pathSegments.length - 1)) {
            //last segment
            break;
          } else if (node instanceof JSONObject) {
            currentRoot = (JSONObject) node;
          } else {
            D.severe("node is not JSONObject, path=" + segment);
            node = null;
            break;
          }
        }
      } else {
        // A path without '/' is one lookup with no type check on the result.
        if (root.has(path)) {
          node = root.get(path);
        }

        if (node == null && createIfMissing) {
          node = new JSONObject();
          root.put(path, node);
        }
      }
    } catch (JSONException e) {
      // Any JSONException is logged and reported the same way as a missing child.
      D.severe(RsUtil.formatStackTrace(e));
      node = null;
    }

    return node;
  }


  public static JSONObject getObjectWithAttributeValue(JSONArray array, String attribute, String value) {
    if (array == null || value == null) {
      return null;
    }

    // Elements are checked in index order and the first match wins; a JSONException stops the
    // search and gives null.
    int l = array.length();
    for (int i = 0; i < l; i++) {
      try {
        JSONObject json = (JSONObject) array.get(i);
        if (json.has(attribute) && value.equals(json.getString(attribute))) {
          return json;
        }
      } catch (JSONException e) {
        D.severe(e);
        break;
      }
    }

    return null;
  }


  public static Boolean haveContent(JSONObject json) {
    return json.keys().hasNext()?true:false;
  }


  public static String getAttribute(JSONObject json, String attribute) {
    return getAttribute(json, attribute, null);
  }


  /**
   * The default parameter doubles as the result: it is overwritten only when getString succeeds,
   * so a missing key or a null object returns the default.
   */
  public static String getAttribute(JSONObject json, String attribute, String defaultValue) {
    try {
      if (json != null) {
        defaultValue = json.getString(attribute);
      }
    } catch (JSONException e) {
    }

    return defaultValue;
  }


  public static float getFloat(JSONObject json, String attribute) {
    // NaN marks absence; test for it with Float.isNaN, since NaN never equals itself.
    return getFloat(json, attribute, Float.NaN);
  }


  public static float getFloat(JSONObject json, String attribute, float defaultValue) {
    try {
      if (json != null) {
        if (json.has(attribute)) {
          // A value that can't be read as a string leaves the given default.
          defaultValue = RsUtil.parseFloat(json.getString(attribute));
        }
      }
    } catch (JSONException e) {
    }

    return defaultValue;
  }


  public static double getDouble(JSONObject json, String attribute) {
    // Defaults to Float.NaN widened to double; with no has() check a missing key throws inside
    // getString and falls to the catch.
    double defaultValue = Float.NaN;

    try {
      if (json != null) {
        defaultValue = RsUtil.parseFloat(json.getString(attribute));
      }
    } catch (JSONException e) {
    }

    return defaultValue;
  }


  public final static int getInt(JSONObject json, String attribute) {
    // -1 is the absence marker, so a stored -1 can't be told apart from a missing key.
    return getInt(json, attribute, -1);
  }

  public final static int getInt(JSONObject json, String attribute, int defaultValue) {
    String value = getAttribute(json, attribute);
    if (value != null) {
      try {
        // Integer.parseInt rejects text such as "1.5" or "3000000000"; such values are logged and
        // the default kept.
        defaultValue = Integer.parseInt(value);
      } catch (NumberFormatException e) {
        D.severeStackTrace("JsonUtil.getInt(), error parsing integer: " + e.getMessage() + ", attribute=" + attribute + ", value=" + value);
      }
    }

    return defaultValue;
  }


  public static long getLong(JSONObject json, String attribute, long defaultValue) {
    String value = getAttribute(json, attribute);
    if (value != null)
      try {
        // Accepts values beyond int range, such as "3000000000", which getInt would reject.
        defaultValue = Long.parseLong(value);
      } catch (NumberFormatException e) {
        D.severeStackTrace("JsonUtil.getInt(), error parsing integer: " + e.getMessage() + ", attribute=" + attribute + ", value=" + value);
      }

    return defaultValue;
  }


  public static boolean getBoolean(JSONObject json, String attribute) {
    return getBoolean(json, attribute, false);
  }


  public static boolean getBoolean(JSONObject json, String attribute, boolean defaultValue) {
    try {
      if (json != null) {
        // A missing key throws inside getBoolean and leaves the default.
        defaultValue = json.getBoolean(attribute);
      }
    } catch (JSONException e) {
    }

    return defaultValue;
  }


  public static void setAttribute(JSONObject json, String attribute, String value) {
    if (json != null) {
      try {
        // Put failures are swallowed, so the caller gets no signal when a value was not stored.
        json.put(attribute, value);
      } catch (JSONException e) {
      }
    }
  }


  public static void setAttribute(JSONObject json, String attribute, int value) {
    if (json != null) {
      try {
        json.put(attribute, value);
      } catch (JSONException e) {
      }
    }
  }


  public static void setAttribute(JSONObject json, String attribute, long value) {
    if (json != null) {
      try {
        json.put(attribute, value);
      } catch (JSONException e) {
      }
    }
  }


  public static void setAttribute(JSONObject json, String attribute, double value) {
    if (json != null) {
      // put rejects NaN with a JSONException that the catch swallows; removing first means a NaN
      // leaves the key absent instead of keeping an older value.
      if (Double.isNaN(value)) {
        json.remove(attribute);
      }

      try {
        json.put(attribute, value);
      } catch (JSONException e) {
      }
    }
  }

  public static void setAttribute(JSONObject json, String attribute, boolean value) {
    if (json != null) {
      try {
        json.put(attribute, value);
      } catch (JSONException e) {
      }
    }
  }

  public static void setAttribute(JSONObject json, String attribute, JSONObject value) {
    if (json != null) {
      try {
        json.put(attribute, value);
      } catch (JSONException e) {
      }
    }
  }


  public static void save(File file, JSONObject json) throws IOException {
    // FileOutputStream truncates the file, so saving a null json leaves it empty, and load(File)
    // then returns null for it.
    FileOutputStream fos = new FileOutputStream(file);
    try {
      save(fos, json);
    } finally {
      // Closed in finally so a failure while writing still releases the file.
      fos.close();
    }

  }


  public static void save(OutputStream os, JSONObject json) {
    if (json != null) {
      // Uses the platform default charset and is flushed but not closed, so the caller keeps
      // ownership of os.
      PrintWriter pw = new PrintWriter(os);
      pw.write(json.toString());
      pw.flush();
    }
  }


  public static JSONObject load(File file) {
    try {
      // Any failure, whether a missing file or invalid JSON, is rethrown as is through
      // sneakyThrow, so checked exceptions escape although no throws clause is declared.
      FileReader fileReader = new FileReader(file);

      // Reads until end of file, so the result does not depend on how much one read() returns.
      StringBuilder fileContent = new StringBuilder();

      char[] cbuf = new char[8096];

      int l;
      while ((l = fileReader.read(cbuf)) != -1) {
        fileContent.append(cbuf, 0, l);
      }

      String test = fileContent.toString();
      fileReader.close();

      // Empty text is turned into null before parsing; whitespace-only text still reaches the
      // parser.
      if ("".equals(test)) return null;

      JSONObject json = new JSONObject(test);

      return json;
    } catch (Throwable ex) {
      throw sneakyThrow(ex);
    }
  }


  public static JSONObject load(InputStream is) throws IOException, JSONException {
    // Uses the platform default charset and leaves is open for the caller to close.
    InputStreamReader streamReader = new InputStreamReader(is);
    StringBuilder fileContent = new StringBuilder();

    char[] buf = new char[8096];
    int l;
    while ((l = streamReader.read(buf)) != -1) {
      fileContent.append(buf, 0, l);
    }

    String test = fileContent.toString();

    if ("".equals(test))
      return null;



    JSONObject json = new JSONObject(test);

    return json;
  }


  public static JSONObject loadFromAssets(String path) throws IOException, JSONException {
    InputStream is = RsSystemContext.geti().getAssetManager().open(path);
    // Reads until end of stream and closes it, so the asset text does not depend on how much one
    // read() returns.
    return new JSONObject(RsUtil.loadText(is));
  }


  public static String format(JSONObject json) {
    // Compact single-line text, the same form that save writes.
    return json == null ? null : json.toString();
  }


  public static String formatForHuman(JSONObject json) {
    String formated = null;

    if (json != null)
      try {
        // Indents four spaces per level; a JSONException is printed and null returned.
        formated = json.toString(4);
      } catch (JSONException e) {
        e.printStackTrace();
      }

    return formated;
  }


  public static JSONArray toArray(Object obj) {
    JSONArray array;

    if (obj instanceof JSONArray) {
      // An existing array is returned itself, so changes to the result reach the source.
      array = (JSONArray) obj;
    } else {
      array = new JSONArray();
      array.put(obj);
    }

    return array;
  }


  public static JSONObject requestEmptyNode(JSONObject root, String path) {
    // Any existing node is removed first, so the result is always a fresh empty object, and
    // objects along the path are created as needed by the second getChild.
    boolean exist = JsonUtil.getChild(root, path, false) != null;
    if(exist)
      JsonUtil.deleteNode(root, path);

    return (JSONObject) JsonUtil.getChild(root, path, true);
  }


  public static void deleteNode(JSONObject root, String path) {
    JSONObject parent = (JSONObject) JsonUtil.getChild(root, PathUtil.getParentPath(path));
    parent.remove(PathUtil.getLastSegment(path));
  }


  public static JSONObject deepClone(JSONObject json) throws JSONException {
    // Builds a new object holding the entries for every key that getNames returns; null gives
    // null.
    return json == null ? null : new JSONObject(json, getNames(json));
  }


  private static String[] getNames(JSONObject o) {
    String[] arr = new String[0];
    if(o != null) {
      // The array is sized from length() before the keys are iterated, so the object must not
      // change during the loop.
      int l = o.length();
      // An empty object yields an empty array.
      if(l != 0) {
        Iterator k = o.keys();
        arr = new String[l];
        int i = 0;
        while(k.hasNext())
          arr[i++] = (String)k.next();
      }
    }

    return arr;
  }


  public static Object get(JSONArray array, int index) {
    Object object = null;
    try {
      // An index out of range raises a JSONException, which is printed and turned into null.
      object = array.get(index);
    } catch (JSONException e) {
      e.printStackTrace();
    }

    return object;
  }


  /** Returns a JSONArray that contains set of values of original object */
  public static JSONArray getValues(JSONObject object, String path, boolean createIfMissing) {
    JSONObject o = JsonUtil.getJson(object, path, createIfMissing);
    JSONArray result;
    if (o == null) {
      result = null;
    } else {
      // names() gives null for an object with no keys, so that case yields an empty array, while a
      // missing or non-object path yields null; values follow the order of names().
      JSONArray names = o.names();
      if (names == null) {
        result = new JSONArray();
      } else {
        try {
          result = o.toJSONArray(names);
        } catch (JSONException e) {
          e.printStackTrace();
          result = new JSONArray();
        }
      }
    }

    return result;
  }


  public static JSONObject parse(String src) {
    JSONObject json = null;
    if(src != null) {
      try {
        // Invalid text gives null, the same as a null src, so callers can't tell bad input from
        // none.
        json = new JSONObject(src);
      } catch (JSONException e){
        //do nothing
      }

    }

    return json;
  }

  /** Rethrows the given throwable unchanged, even if it is a checked exception. */
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    // The cast to T is unchecked and erased at runtime, so nothing is wrapped; the
    // RuntimeException return type only lets callers write throw sneakyThrow(ex) to end the
    // branch.
    throw (T) thrown;
  }
}
