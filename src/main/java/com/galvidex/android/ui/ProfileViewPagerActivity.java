/*
 * Hosts three tabs in a ViewPager: the profile form, favorite vacancies and responses. A tab strip
 * and an action bar title both follow the selected page. As a SelectImageActivity it receives
 * picked images in onImageSelected, which downsamples the image and rotates it by its EXIF
 * orientation, rewriting the file when rotated. It keeps both the path and a 94 dp bitmap, pushes
 * the bitmap to the profile fragment found by its pager tag and returns to the first tab.
 * ProfileFragment reads both later, for display and for upload.
 */
package com.galvidex.android.ui;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.evvalin.alerts.MessageBox;
import com.evvalin.utils.DIPConvertor;
import com.galvidex.android.App;
import com.galvidex.android.R;
import com.galvidex.android.SelectImageActivity;
import com.galvidex.android.model.VacancyManagerEx;
import com.galvidex.android.views.ActionBar;
import com.galvidex.android.views.PagerSlidingTabStrip;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class ProfileViewPagerActivity extends SelectImageActivity {
    
    private ActionBar actionBar;
    ViewPager pager;
    ProfilePagerAdapter profilePagerAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_view_pager);
        initControls();
    }

    private void initControls() {
        actionBar = (ActionBar) findViewById(R.id.action_bar);
        pager = (ViewPager) findViewById(R.id.viewPager);
        profilePagerAdapter = new ProfilePagerAdapter(getSupportFragmentManager());
        pager.setAdapter(profilePagerAdapter);
        final PagerSlidingTabStrip titleIndicator = (PagerSlidingTabStrip) findViewById(R.id.titles);
        titleIndicator.setViewPager(pager);
        titleIndicator.setTextColor(App.getInstance().getResources().getColor(R.color.viewpager_text_color));
        titleIndicator.setIndicatorColorResource(R.color.indicator_blue);
        titleIndicator.setDividerColorResource(R.color.view_pager_divider);
        titleIndicator.setSelectedTab(0);
        // Sets the action bar title for pages 0 to 2 and keeps the strip's highlighted tab in step
        // with the pager.
        titleIndicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                switch (position) {
                    case 0:
                        actionBar.setTitle(R.string.profile);
                        break;
                    case 1:
                        actionBar.setTitle(R.string.favorite);
                        break;
                    case 2:
                        actionBar.setTitle(R.string.responses);
                        break;
                }
                titleIndicator.setSelectedTab(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        // Hides the search and control buttons and shows a back arrow that finishes the activity.
        actionBar.getSearchButton().setVisibility(View.GONE);
        actionBar.getControlButton().setVisibility(View.GONE);
        actionBar.setTitle(R.string.profile);
        actionBar.getArrow().setVisibility(View.VISIBLE);
        actionBar.getArrow().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    /**
     * Supplies the three page fragments and their titles, indexed by position.
     */
    private class ProfilePagerAdapter extends FragmentPagerAdapter {
        /**
         * Indexed by position in getPageTitle, so it must hold at least numberOfPages entries.
         */
        private String[] titles = new String[3];


        public ProfilePagerAdapter(FragmentManager fm) {
            super(fm);
            titles[0] = getString(R.string.viewpager_profile_title);
            titles[1] = getString(R.string.viewpager_favorite_title);
            titles[2] = getString(R.string.viewpager_response_title);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return titles[position];
        }

        @Override
        public Fragment getItem(int position) {
            // Position 2 and any other position beyond 1 get the list built with USER_RESPONSE.
            if (position == 0) {
                return ProfileFragment.newInstance();
            } else if (position == 1) {
                return VacancyListFragment.newInstance(VacancyManagerEx.USER_FAVORITE);
            }
            return VacancyListFragment.newInstance(VacancyManagerEx.USER_RESPONSE);
        }

        @Override
        public int getCount() {
            return numberOfPages;
        }
    }

    /**
     * Page count reported to the pager. It must stay in step with the titles array and the
     * branches in getItem.
     */
    private static int numberOfPages = 3;

    @Override
    protected void onImageSelected(File image) {
        // The path is stored before decoding, so even if decoding fails it stays set and
        // ProfileFragment.save will still attach that file.
        imagePath = image.getAbsolutePath();

        // Stays 0 when the EXIF data cannot be read, and then no rotation happens.
        int orientation = 0;
        try {
            ExifInterface exif = new ExifInterface(imagePath);
            orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
        } catch (IOException e) {
            e.printStackTrace();
        }

        try {
            InputStream inputStream = new FileInputStream(new File(imagePath));
            BitmapFactory.Options options = new BitmapFactory.Options();
            // The first pass reads only the image bounds into options; no pixels are decoded.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeStream(inputStream, null, options);
            inputStream.close();

            // Target of 120 dp. With a 240 px target, a 3000x2000 image gives round(2000/240)=8,
            // then max(round(3000/240)=13, 8)=13. Because the width ratio is always taken last,
            // scale ends as round(width/target), with a minimum of 1. The decoder may round
            // inSampleSize down to a power of two.
            final int REQUIRED_WIDTH = DIPConvertor.dptopx(120);
            final int REQUIRED_HEIGHT = DIPConvertor.dptopx(120);
            int scale = 1;
            int width_tmp = options.outWidth, height_tmp = options.outHeight;
            if (height_tmp > REQUIRED_HEIGHT || width_tmp > REQUIRED_WIDTH) {
                if (width_tmp > height_tmp) {
                    scale = Math.round((float) height_tmp / (float) REQUIRED_HEIGHT);
                }
                scale = Math.max(Math.round((float) width_tmp / (float) REQUIRED_WIDTH), scale);
            }

            inputStream = new FileInputStream(new File(imagePath));
            options = new BitmapFactory.Options();
            options.inSampleSize = scale;
            Bitmap customIconBitmap = BitmapFactory.decodeStream(inputStream, null, options);
            inputStream.close();
            // A file the decoder cannot read yields null, and this is turned into an IOException
            // so the catch below reports it.
            if (customIconBitmap == null)
                throw new FileNotFoundException("File not found or has incorrect extension!");

            // Only 90, 180 and 270 degree rotations are applied. Any other orientation is reset to
            // 0, which skips both the rotation and the file rewrite.
            Matrix matrix = new Matrix();
            if (orientation == ExifInterface.ORIENTATION_ROTATE_90) {
                matrix.postRotate(90);
            } else if (orientation == ExifInterface.ORIENTATION_ROTATE_180) {
                matrix.postRotate(180);
            } else if (orientation == ExifInterface.ORIENTATION_ROTATE_270) {
                matrix.postRotate(270);
            } else {
                orientation = 0;
            }

            if (orientation > 0) {
                customIconBitmap = Bitmap.createBitmap(customIconBitmap, 0, 0,
                        customIconBitmap.getWidth(), customIconBitmap.getHeight(), matrix,
                        true);

                // Overwrites the picked file with the rotated, downsampled bitmap, so the file
                // later uploaded from getUserImagePath() is upright. The format follows the
                // extension: JPEG for jpg or jpeg, PNG for any other; PNG ignores the quality of 90.
                FileOutputStream out = new FileOutputStream(imagePath);
                if (imagePath.toLowerCase().endsWith("jpg") || imagePath.toLowerCase().endsWith("jpeg")) {
                    customIconBitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
                } else {
                    customIconBitmap.compress(Bitmap.CompressFormat.PNG, 90, out);
                }
                out.close();
            }

            // Scales to a fixed 94x94 dp square regardless of aspect ratio, so a non-square image
            // is stretched.
            userPhotoBitmap = Bitmap.createScaledBitmap(customIconBitmap, DIPConvertor.dptopx(94), DIPConvertor.dptopx(94), false);

            ((ProfileFragment) getSupportFragmentManager().findFragmentByTag(getFragmentTag(0))).update(userPhotoBitmap);
            // Switches back to the profile tab so the new photo is visible.
            pager.setCurrentItem(0, true);
        } catch (IOException e) {
            // A missing or undecodable file, or a failed read or rewrite, shows the exception's
            // message.
            MessageBox.show(R.string.error, e.getMessage());
        }
    }

    /**
     * Builds the tag FragmentPagerAdapter gives its fragments, from the pager's view id and the
     * page position.
     */
    private String getFragmentTag(int pos) {
        return "android:switcher:" + R.id.viewPager + ":" + pos;
    }

    /**
     * Null until a pick has been decoded; ProfileFragment shows it again when its view is rebuilt.
     */
    private Bitmap userPhotoBitmap;
    String imagePath;
    
    /**
     * Package-private getter that ProfileFragment calls in onCreateView.
     */
    Bitmap getUserImageBitmap() {
        return userPhotoBitmap;
    }

    /**
     * Package-private getter that ProfileFragment.save calls to attach the picked file.
     */
    String getUserImagePath() {
        return imagePath;
    }
}
