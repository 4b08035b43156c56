/*
 * Maps icon type names to drawable resources through a static map filled once in the static
 * initializer. getIconId returns the generic file drawable for a null or unknown name.
 * mergeThumbWithPlayIcon builds a new bitmap of the thumbnail's size and draws the video play icon
 * centred on top of it.
 */
package com.talrovel.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.talrovel.R;

import java.util.HashMap;

public class IconsAdapter {

  public static final String ICON_TYPE_UNDEFINED = "Undefined";
  public static final String ICON_TYPE_VIDEO = "Video";
  public static final String ICON_TYPE_IMAGE = "Image";
  public static final String ICON_TYPE_MUSIC = "Music";
  public static final String ICON_TYPE_DOCUMENT = "Document";
  public static final String ICON_TYPE_ARCHIVE = "Archive";
  public static final String ICON_TYPE_APPLICATION = "Application";
  public static final String ICON_TYPE_FOLDER = "Folder";
  public static final String ICON_TYPE_FILE = "File";
  public static final String ICON_TYPE_LOCKED = "Locked";
  public static final String ICON_TYPE_BACK = "Back";

  /**
   * A null or unmapped type falls back to the Undefined entry, which uses the same drawable as
   * File.
   */
  public static int getIconId(String iconType) {
    if (iconType == null || mAllIcons.get(iconType) == null) {
      return IconsAdapter.mAllIcons.get(ICON_TYPE_UNDEFINED);
    }
    return IconsAdapter.mAllIcons.get(iconType);
  }

  /**
   * The thumbnail fills the whole canvas and the play icon is drawn around its centre. For a
   * 200x100 thumbnail and a 40x40 icon, the centre is (100,50) and the icon bounds are
   * (80,30,120,70). On any exception the trace is printed and result is returned as it stands:
   * null if the bitmap was never created, otherwise possibly only partly drawn.
   */
  public static Bitmap mergeThumbWithPlayIcon(Bitmap thumbBmp, Context context) {

    Bitmap result = null;

    try {
      result = Bitmap.createBitmap(thumbBmp.getWidth(), thumbBmp.getHeight(), Bitmap.Config.ARGB_8888);
      Canvas canvas = new Canvas(result);
      Bitmap playBtnBMP = BitmapFactory.decodeResource(context.getResources(), R.drawable.icon_download_videoplay_small);

      Drawable bgDrawable = new BitmapDrawable(context.getResources(), thumbBmp);
      Drawable playBtnDrawable = new BitmapDrawable(context.getResources(), playBtnBMP);

      int dst_w = thumbBmp.getWidth() / 2;
      int dst_h = thumbBmp.getHeight() / 2;

      bgDrawable.setBounds(0, 0, thumbBmp.getWidth(), thumbBmp.getHeight());
      // Integer halving means an odd-sized icon gets bounds one pixel smaller than the bitmap. A
      // 41-pixel-wide icon spans 40 pixels and is drawn slightly scaled.
      playBtnDrawable.setBounds(dst_w - playBtnBMP.getWidth() / 2, dst_h - playBtnBMP.getHeight() / 2, dst_w + playBtnBMP.getWidth() / 2, dst_h + playBtnBMP.getHeight() / 2);

      bgDrawable.draw(canvas);
      playBtnDrawable.draw(canvas);

    } catch (Exception ex) {
      ex.printStackTrace();
    }

    return result;

  }

  /**
   * getIconId depends on this map always containing the Undefined key as its fallback.
   */
  private static HashMap<String, Integer> mAllIcons;


  static {

    mAllIcons = new HashMap<>();
    mAllIcons.put(ICON_TYPE_UNDEFINED, R.drawable.files_list_file);
    mAllIcons.put(ICON_TYPE_VIDEO, R.drawable.files_list_video);
    mAllIcons.put(ICON_TYPE_IMAGE, R.drawable.files_list_image);
    mAllIcons.put(ICON_TYPE_MUSIC, R.drawable.files_list_music);

    mAllIcons.put(ICON_TYPE_DOCUMENT, R.drawable.files_list_text);
    mAllIcons.put(ICON_TYPE_ARCHIVE, R.drawable.files_list_archive);
    mAllIcons.put(ICON_TYPE_APPLICATION, R.drawable.files_list_app);
    mAllIcons.put(ICON_TYPE_FOLDER, R.drawable.files_list_dir);
    mAllIcons.put(ICON_TYPE_FILE, R.drawable.files_list_file);

    mAllIcons.put(ICON_TYPE_LOCKED, R.drawable.files_list_dir_locked);
    mAllIcons.put(ICON_TYPE_BACK, R.drawable.files_list_up);
  }


}
