/*
 * Runnable whose equality and hash follow its tag, letting the task queue replace a pending task
 * with a newer one of the same tag; a null tag falls back to identity.
 */
package yo.lib.skyeraser.model;

public abstract class TaggedTask implements Runnable {

    @Override
    public int hashCode() {
      return tag == null ? super.hashCode() : tag.hashCode();
    }

    @Override
    public boolean equals(Object o) {
      return tag == null ? super.equals(o) : (o instanceof TaggedTask && tag.equals(((TaggedTask) o).tag));
    }

    private final String tag;

    public TaggedTask(String tag) {
      this.tag = tag;
    }

    @Override
    public String toString() {
      return "[" + TaggedTask.class.getSimpleName() + " tag: " + tag + "]";
    }
  }
