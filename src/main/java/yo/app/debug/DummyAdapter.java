package yo.app.debug;

import android.content.Context;
import android.widget.ArrayAdapter;

/**
 * Lists the items of a debug menu by their labels; a click reads the item's id back.
 */
public class DummyAdapter extends ArrayAdapter<DummyAdapter.Item> {

	public DummyAdapter(Context context, int resource, int textViewResourceId, Item[] items) {
		super(context, resource, textViewResourceId, items);
	}

	public static class Item {
		public String label;
		public String id;

		public Item(String label, String id) {
			this.label = label;
			this.id = id;
		}

		/**
		 * The adapter shows this text in the row.
		 */
		@Override
		public String toString() {
			return label;
		}
	}
}
