package com.talrovel.fragments.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;

import com.talrovel.AppRun;
import com.talrovel.R;
import com.talrovel.activities.MediaActivity;
import com.talrovel.download.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;

@RunWith(RobolectricTestRunner.class)
public class MediaPreviewTest {

    @Before
    public void freshProcess() {
        Files.freshProcess();
    }

    @Test
    public void aPictureTappedInMyFilesOpensInTheGalleryPage() {
        AppRun.account("mediapic", "secret123");
        Bitmap red = Bitmap.createBitmap(4, 3, Bitmap.Config.ARGB_8888);
        red.eraseColor(Color.RED);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        red.compress(Bitmap.CompressFormat.PNG, 100, png);
        Files.upload("mediapic", "secret123", "0", "photo.png", png.toByteArray());
        Activity files = Files.myFiles(AppRun.logIn("mediapic", "secret123"));

        Files.tap(files, "photo");
        Activity media = AppRun.follow(files);
        assertEquals(MediaActivity.class, media.getClass());
        ViewPager pager = media.findViewById(R.id.view_pager_media);
        Fragment page = ((FragmentActivity) media).getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof GalleryFragment).findFirst().orElse(null);
        assertNotNull(page);
        ImageView image = page.getView().findViewById(R.id.pageradapter_gallery_image);
        AppRun.waitUntil(() -> image.getDrawable() instanceof BitmapDrawable);
        Bitmap shown = ((BitmapDrawable) image.getDrawable()).getBitmap();
        assertEquals(4, shown.getWidth());
        assertEquals(Color.RED, shown.getPixel(1, 1));
    }
}
