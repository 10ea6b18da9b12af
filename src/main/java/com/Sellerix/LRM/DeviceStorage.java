package com.Sellerix.LRM;

import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.io.File;

public class DeviceStorage
{
  private static final String LRM_LOG_TAG = "LRM::DeviceStorage";
  
  private LRMActivity m_activity;
  
  public DeviceStorage() {
    try {
      m_activity = LRMActivity.getActivity();
    } catch (Exception e)
    {
      Log.w(LRM_LOG_TAG, "DeviceStorage -> exception: " + e);
    }
  }
  
  public void fetchStorageLocations()
  {
    // Storage types: 1 = internal, 2 = external (non-emulated), 3 = emulated
    addStorageLocation(1, m_activity.getFilesDir().getPath());
    // getExternalFilesDirs can include entries for every mounted volume; each is reported as type
    // 2 or 3 depending on emulation.
    File[] externalFilesDirs = m_activity.getExternalFilesDirs(null);
    for (File filesDir : externalFilesDirs)
    {
      // A volume that is not mounted, such as a removed SD card, has a null entry.
      if (filesDir == null)
        continue;
      if (!Environment.isExternalStorageEmulated(filesDir))
      {
        addStorageLocation(2, filesDir.getPath());
      }
      else
      {
        addStorageLocation(3, filesDir.getPath());
      }
    }
  }
  
  public static native void addStorageLocation(int type, String path);
  
  public boolean isWritingToExternalStoragePermitted()
  {
    // From Android Q onward MediaStore inserts need no storage permission, so the check is skipped
    // there.
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q || ContextCompat.checkSelfPermission(m_activity, WRITE_EXTERNAL_STORAGE) == PERMISSION_GRANTED;
  }
  
  public boolean askForWritingToExternalStoragePermission()
  {
    // Request code 3 identifies this request when the permission result returns; the true return
    // only means the request was issued, not granted.
    ActivityCompat.requestPermissions(m_activity, new String[] { WRITE_EXTERNAL_STORAGE }, 3);
    return true;
  }
  
  public static native void onWritingToExternalStoragePermissionImpl(boolean allowed);
  
  public boolean saveImageAs(String fileName)
  {
    ContentResolver resolver = m_activity.getContentResolver();
    Uri imageCollection = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ? MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY) : MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
    
    ContentValues newImageDetails = new ContentValues();
    newImageDetails.put(MediaStore.Images.Media.DISPLAY_NAME, fileName);
    // IS_PENDING = 1 hides the new image from other apps until its bytes are fully written; the
    // column exists from Android Q onward.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
      newImageDetails.put(MediaStore.Images.Media.IS_PENDING, 1);
    
    Uri imageContentUri = resolver.insert(imageCollection, newImageDetails);
    // Insert gives null when the media store takes no new image, e.g. storage unavailable.
    if (imageContentUri == null)
      return false;
    boolean written = false;
    try (ParcelFileDescriptor pfd = resolver.openFileDescriptor(imageContentUri, "w", null))
    {
      // Write data into the pending image.
      written = writeImageToImpl(pfd.detachFd());
    }
    catch (Exception e)
    {
      Log.e(LRM_LOG_TAG, e.getMessage());
    }
    finally
    {
      // Now that we're finished, release the "pending" status, and allow other apps to view the image.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
      {
        newImageDetails.clear();
        newImageDetails.put(MediaStore.Images.Media.IS_PENDING, 0);
        resolver.update(imageContentUri, newImageDetails, null, null);
      }
    }
    return written;
  }
  
  public static native boolean writeImageToImpl(int fd);
}
