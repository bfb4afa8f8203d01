/*
 * Shows the landscapes found in a gallery folder on external storage as a grid, and returns the
 * tapped one to the caller as a yowindow-scheme Uri in the activity result. loadItems builds the
 * items by reading a .ywlj JSON either from a subfolder or from inside a .yla zip archive, and
 * deletes archives whose JSON has a bad format. A long press opens a multi-choice action mode, and
 * selection state lives in the adapter while it is open. Delete hands the selection to
 * DeleteLandscapesLoader and reloads the grid when it finishes. Share sends the selected paths
 * through ShareUtil, with a progress dialog shown until that request's result comes back.
 */
package yo.lib.system.gallery;

import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.Toast;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONException;

import rs.lib.D;
import rs.lib.locale.RsLocale;

import yo.lib.R;
import yo.lib.YoLibrary;
import yo.lib.stage.landscape.LandscapeInfo;
import yo.lib.utils.IoUtils;
import yo.lib.utils.ShareUtil;

public class LandscapeGallery extends AppCompatActivity  implements LoaderManager.LoaderCallbacks<Object>, AbsListView.MultiChoiceModeListener, AdapterView.OnItemClickListener {
	
	/**
	 * Besides naming archives, this suffix tells archive items from folder items: an item is an
	 * archive when its dir url contains it.
	 */
	public static final String FILE_EXTENSION = ".yla"; 
	
	public static final String YOWINDOW_SCHEMA = "yowindow";
	
	public static final String THUMBNAIL_DIR = ".thumbnails";; 
	
	private static final int LOADER_DELETE = 1;
	
	/**
	 * Matched in onActivityResult to dismiss the progress dialog once sharing returns.
	 */
	private static final int RC_SHARE_FILES = 10;
	
	/**
	 * Used both as the grid column width and as the thumbnail side in pixels.
	 */
	public static final int IMAGE_WIDTH = 400;

	private GridView myGridview;
	private LandscapeGalleryAdapter myAdapter;
	private String myLandscapeGalleryUrl;
	/**
	 * True from onCreateActionMode to onDestroyActionMode; it decides whether a tap toggles
	 * selection or picks the landscape.
	 */
	private boolean myIsSelecting;
	/**
	 * Null whenever no dialog is showing, which hideProgress relies on.
	 */
	private ProgressDialog myProgressDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setTitle((CharSequence)RsLocale.get("Landscapes"));
		getSupportActionBar().setElevation(0.0F);
		
		setContentView(R.layout.image_gallery);

		// The adapter also receives this folder path and puts its thumbnail folder under it.
		myLandscapeGalleryUrl = Environment.getExternalStorageDirectory().toString() + "/" + YoLibrary.landscapeGalleryExternalStoragePath;

		myGridview = (GridView) findViewById(R.id.image_gridview);
		myGridview.setColumnWidth(IMAGE_WIDTH);
		
		// Items are read synchronously on the main thread, before the adapter exists.
		LandscapeInfo[] items = loadItems();

		myGridview.setEmptyView(findViewById(R.id.emptyResults));

		myAdapter = new LandscapeGalleryAdapter(this, items, IMAGE_WIDTH, myLandscapeGalleryUrl);
		myGridview.setAdapter(myAdapter);
		
		myGridview.setOnItemClickListener(this);
		
		// A long press starts the action mode through the MultiChoiceModeListener callbacks below.
		myGridview.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE_MODAL);
		myGridview.setMultiChoiceModeListener(this);
	}

	/**
	 * Items keep the order returned by listFiles, and any entry whose JSON fails to load is left
	 * out.
	 */
	private LandscapeInfo[] loadItems() {
		List<LandscapeInfo> landscapeInfoList = new LinkedList<LandscapeInfo>();
		List<File> malformedFiles = new LinkedList<File>();

		File landscapeDir = new File(myLandscapeGalleryUrl);
		File[]files = landscapeDir.listFiles();

		// A missing or unreadable folder yields an empty array, since the list is still empty
		// here.
		if(files == null)
			return new LandscapeInfo[landscapeInfoList.size()];
		
		for(File imageFile : files) {
			InputStream is = null;
			try {
				// The previous stream is closed before each new .ywlj is opened, so at most one is
				// open at a time; an IO or JSON error is logged and the next .ywlj is tried.
				if(imageFile.isDirectory()) {
					File[] internalFiles = imageFile.listFiles();
					if(internalFiles == null)
						continue;
					// the first landscape JSON that loads successfully wins
					for(File internalFile : internalFiles)
						if(internalFile.getName().endsWith(".ywlj")) {
							try {
								IoUtils.closeSilently(is);
								is = new FileInputStream(internalFile);
								// The item's dir url is the folder, not the JSON file, so
								// onItemClick has to search for the JSON again.
								LandscapeInfo info = LandscapeInfo.loadJson(internalFile.getParent(), is);
								landscapeInfoList.add(info);
								break;
							} catch (IOException e) {
								D.severe(e);
							} catch (JSONException e) {
								D.severe(e);
							}
						}
				}
				else {
					// Entries are scanned in order until the first .ywlj; loadJson then reads from
					// the zip stream positioned at that entry, and the archive path becomes the
					// item's dir url.
					if(imageFile.getName().endsWith(FILE_EXTENSION)) {
						ZipEntry ze = null;
						try {
							is = new ZipInputStream(new FileInputStream(imageFile));
							while ((ze = ((ZipInputStream)is).getNextEntry()) != null) {
								if(ze.getName().endsWith(".ywlj")) {
									try {
										LandscapeInfo info = LandscapeInfo.loadJson(imageFile.getAbsolutePath(), is);
										landscapeInfoList.add(info);
									} catch(LandscapeInfo.LandscapeFormatException e) {
										Toast.makeText(this, "File " + imageFile + " has bad format, it will be deleted because of this.", Toast.LENGTH_LONG).show();
										malformedFiles.add(imageFile);
									} catch(IOException e) {
										D.severe(e);
									} catch(JSONException e) {
										D.severe(e);
									}
									// The scan stops at the first .ywlj whatever the outcome of
									// loading it.
									break;
								}
								((ZipInputStream)is).closeEntry();
							}
						} catch(IOException e) {
							e.printStackTrace();
						} finally {
							// ze is still set when the scan stopped on an entry, through the break
							// or an exception, so that entry is closed before the outer finally
							// closes the stream.
							if(ze != null) {
								try {
									((ZipInputStream)is).closeEntry();
								} catch (IOException e) {
									e.printStackTrace();
								}
							}
						}
					}
				}
			} finally {
				// Closes the last stream opened for this file, or does nothing when none was
				// opened.
				IoUtils.closeSilently(is);
			}
		}
		
		// Deletion runs after the scan, once every stream is closed; a failed delete is only
		// logged, and the file is already absent from the result.
		for(File malformedFile : malformedFiles) {
			if(!malformedFile.delete()) {
				Log.wtf(this.getClass().getCanonicalName(), "Can't delete file: " + malformedFile);
			}
			else
				Log.d(this.getClass().getCanonicalName(), "Deleted malformed file: " + malformedFile);
		}
		
		return landscapeInfoList.toArray(new LandscapeInfo[landscapeInfoList.size()]);
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// While the action mode is open, a tap toggles the cell's selection instead of returning a
		// result.
		if(myIsSelecting) {
			myAdapter.setSelectedPosition(position, !myAdapter.isSelected(position));
		} else {
			Intent intent = new Intent();

			LandscapeInfo info = (LandscapeInfo) myAdapter.getItem(position);
			String dirUrl = info.getDirUrl();
			
			String landscapeUrl;
			// An archive is reopened through its .yla path. A folder item points to the .ywlj file
			// inside the folder it was loaded from.
			if(dirUrl.lastIndexOf(FILE_EXTENSION) != -1) {
				landscapeUrl = dirUrl;
			}
			else {
				landscapeUrl = findLandscapeJson(dirUrl);
			}

			// For example, a folder item at <gallery>/foo becomes the Uri
			// yowindow:<gallery>/foo/<name>.ywlj.
			intent.setData(new Uri.Builder().scheme(YOWINDOW_SCHEMA).path(landscapeUrl)
				.build());

			setResult(RESULT_OK, intent);
			finish();
		}
	}

	/**
	 * Returns the first .ywlj in listing order, and falls back to landscape.ywlj inside the folder
	 * when the folder can't be listed or holds none.
	 */
	private String findLandscapeJson(String dirUrl) {
		File[] files = new File(dirUrl).listFiles();
		if(files != null)
			for(File file : files)
				if(file.getName().endsWith(".ywlj"))
					return file.getAbsolutePath();
		return dirUrl + File.separator + "landscape.ywlj";
	}

	@Override
	public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked) {
		// The notify redraws the cells so the selection tint follows the check state.
		myAdapter.setSelectedPosition(position, checked);
		myAdapter.notifyDataSetChanged();
	}

	@Override
	public boolean onCreateActionMode(ActionMode mode, Menu menu) {
		myIsSelecting = true;
		MenuInflater inflater = mode.getMenuInflater();
		inflater.inflate(R.menu.gallery_action_menu, menu);
		return true;
	}

	@Override
	public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
		// Returns false because the menu inflated on creation never changes.
		return false;
	}

	@Override
	public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
		// Both actions read the adapter's selection before mode.finish, whose onDestroyActionMode
		// clears it.
		if(item.getItemId() == R.id.action_delete) {					
			deleteSelectedItems();
			mode.finish();
		} else if(item.getItemId() == R.id.action_share) {
			shareSelectedItems();
			mode.finish();
		}
		return true;
	}

	private void shareSelectedItems() {
		showProgress();
		List<LandscapeInfo> items = myAdapter.getSelectedItems();
		ArrayList<File> files = new ArrayList<File>();
		for(LandscapeInfo info : items) {
			// Archive items share their .yla file, while folder items share the folder path.
			files.add(new File(info.getDirUrl()));
		}
		
		ShareUtil.sendFiles(this, files, RsLocale.get("Зацени как красиво"), RsLocale.get("Поделиться красотой"), RC_SHARE_FILES);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch(requestCode) {
		case RC_SHARE_FILES:
			hideProgress();
			break;
		default:
			break;
		}
		
		super.onActivityResult(requestCode, resultCode, data);
	}

	private void deleteSelectedItems() {
		showProgress();
		// restartLoader, unlike initLoader, builds a fresh loader through onCreateLoader, so each
		// delete uses the current selection.
		getSupportLoaderManager().restartLoader(LOADER_DELETE, null, this);
	}

	private void showProgress() {
		// A new dialog is built on each call and replaces the stored reference.
		myProgressDialog = new ProgressDialog(this);
		myProgressDialog.setCancelable(false);
		myProgressDialog.setMessage("Подождите ...");
		myProgressDialog.show();
	}

	private void reloadItems() {
		// Rereading the folder drops the deleted items and again deletes any archive found to be
		// malformed.
		LandscapeInfo[] items = loadItems();
		myAdapter.setItems(items); 
	}

	@Override
	public void onDestroyActionMode(ActionMode mode) {
		myAdapter.clearSelection();
		myIsSelecting = false;
		myAdapter.notifyDataSetChanged();
	}

	@Override
	public Loader<Object> onCreateLoader(int id, Bundle args) {
		DeleteLandscapesLoader loader = new DeleteLandscapesLoader(this);
		// The loader gets the list of selected items as it stands when it is created.
		loader.setLandscapeInfoList(myAdapter.getSelectedItems());
		return loader;
	}

	@Override
	public void onLoadFinished(Loader<Object> loader, Object result) {
		// The grid is read again once the loader has deleted the files.
		reloadItems();
		hideProgress();
		// The loader is destroyed after its one delivery so its finished result is not delivered
		// again.
		getSupportLoaderManager().destroyLoader(loader.getId());
	}

	private void hideProgress() {
		if(myProgressDialog != null) {
			myProgressDialog.dismiss();
			myProgressDialog = null;
		}
	}

	@Override
	public void onLoaderReset(Loader<Object> loader) {
	}
}
