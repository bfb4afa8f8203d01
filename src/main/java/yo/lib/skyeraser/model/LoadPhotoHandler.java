/*
 * Main-thread receiver for the outcome of PhotoManager.loadPhotoData. A failure shows a toast and,
 * for an AppCompatActivity context, returns to the start screen. A success stores the PhotoData in
 * the data holder before telling the consumer.
 */
package yo.lib.skyeraser.model;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.widget.Toast;

import yo.lib.skyeraser.core.PhotoData;
import yo.lib.skyeraser.ui.helper.FragmentTransactionHelper;

public class LoadPhotoHandler extends Handler {

  private final SkyEraserDataHolder mySkyEraserDataHolder;
  private PhotoDataConsumer myConsumer;
  private Context myContext;

  public LoadPhotoHandler(
          Context context,
          SkyEraserDataHolder seDataHolder,
          PhotoDataConsumer consumer) {
    myContext = context;
    mySkyEraserDataHolder = seDataHolder;
    myConsumer = consumer;
  }

  @Override
  public void handleMessage(Message msg) {
    // Only LOAD_FAILED and LOAD_SUCCESSFUL are handled; other codes, such as the bitmap ones, are
    // ignored.
    switch (msg.what) {
      case PhotoManager.LOAD_FAILED:
        Toast.makeText(myContext, "Can't open photo!", Toast.LENGTH_SHORT).show();
        if (myContext instanceof AppCompatActivity) {
          AppCompatActivity activity = (AppCompatActivity) myContext;
          FragmentTransactionHelper.toStart(activity.getSupportFragmentManager());
        }
        break;
      case PhotoManager.LOAD_SUCCESSFUL:
        PhotoData photoData = (PhotoData) msg.obj;
        // The holder is filled first so the consumer can already read the new data from it.
        mySkyEraserDataHolder.fillPhotoData(photoData);
        myConsumer.onPhotoDataLoaded(photoData);
        break;
    }
  }
}
