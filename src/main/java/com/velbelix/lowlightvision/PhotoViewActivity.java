/*
 * Full-screen pager over the GalleryStore items, starting at the "pos" extra; currentPosition
 * follows the selected page and drives the counter, share and delete. Image pages use a zoomable
 * PhotoView, and video pages show a thumbnail with a play icon that passes the file to an external
 * player through a FileProvider uri. Tapping a page toggles the top and bottom bars and switches
 * the background between white and black. Delete removes the file, its MediaStore row and the
 * store entry, then rebuilds the pages. The position survives recreation through the "pos" key in
 * instance state.
 */
package com.velbelix.lowlightvision;

import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.bumptech.glide.Glide;

import java.io.File;
import java.util.Locale;

import uk.co.senab.photoview.PhotoView;
import uk.co.senab.photoview.PhotoViewAttacher;

import com.velbelix.lowlightvision.util.GalleryStore;

public class PhotoViewActivity extends AppCompatActivity {
    private ViewPager pager;
    private PhotoPagerAdapter pagerAdapter;

    private TextView counterText;

    /**
     * Index into GalleryStore, kept equal to the selected page by onPageSelected.
     */
    private int currentPosition;

    private View topBar;
    private View bottomBar;

    private void showDeleteDialog() {
        String fileType = "photo";

        // The dialog text says "photo" or "video" according to GalleryStore.isImage on the item's
        // path.
        if (!GalleryStore.isImage(GalleryStore.getInstance().getPath(currentPosition))) {
            fileType = "video";
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Delete " + fileType);
        builder.setMessage("Are you sure you want to delete this " + fileType + "?");
        builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                deleteCurrentPhoto();
            }
        });
        builder.setNegativeButton(android.R.string.no, null);
        builder.show();
    }

    private void deleteCurrentPhoto() {
        GalleryStore store = GalleryStore.getInstance();
        String path = store.getPath(currentPosition);
        File file = new File(path);
        // The MediaStore row and the store entry are removed only if the file delete succeeds; on
        // failure the list stays the same and the pager is still refreshed.
        if (file.delete()) {
            deleteFromMediaStore(file);

            store.removeAt(currentPosition);
        }
        // With no items left there is nothing to page through, so the screen closes.
        if (store.getCount() == 0) {
            finish();
            return;
        }
        // Clamps after removing the last item: deleting index 4 of 5 leaves 4 items, so the
        // position becomes 3.
        if (currentPosition >= store.getCount()) {
            currentPosition = store.getCount() - 1;
        }
        // Setting the adapter again, together with POSITION_NONE in getItemPosition, rebuilds the
        // pages so the deleted item disappears; setCurrentItem then lands on the clamped index.
        pager.setAdapter(pagerAdapter);
        pagerAdapter.notifyDataSetChanged();
        pager.setCurrentItem(currentPosition);
        updateCounter();
    }

    private void hideControls() {
        topBar.setVisibility(View.GONE);
        bottomBar.setVisibility(View.GONE);
        pager.setBackgroundColor(Color.BLACK);
    }

    private void sharePhoto() {
        // The bars are hidden before the chooser opens, and onResume shows them again.
        hideControls();

        String path = GalleryStore.getInstance().getPath(currentPosition);
        File sharedFile = new File(path);

        // The authority string must match the one registered for the app's FileProvider, or
        // getUriForFile throws.
        Uri contentUri = FileProvider.getUriForFile(this, "com.velbelix.lowlightvision.provider", sharedFile);

        if (GalleryStore.isImage(sharedFile.getAbsolutePath())) {
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("image/*");
            shareIntent.putExtra(Intent.EXTRA_STREAM, contentUri);
            startActivity(Intent.createChooser(shareIntent, "Share Image"));
        } else {
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("video/*");
            shareIntent.putExtra(Intent.EXTRA_STREAM, contentUri);
            startActivity(Intent.createChooser(shareIntent, "Share Video"));

        }
    }

    private void showControls() {
        topBar.setVisibility(View.VISIBLE);
        bottomBar.setVisibility(View.VISIBLE);
        pager.setBackgroundColor(Color.WHITE);
    }

    private void toggleControls() {
        if (topBar.getVisibility() == View.VISIBLE) {
            hideControls();
        } else {
            showControls();
        }
    }

    private void updateCounter() {
        // Shows a 1-based position, for example "3/10" for index 2 of 10 items.
        counterText.setText(String.format(Locale.US, "%d/%d", currentPosition + 1, GalleryStore.getInstance().getCount()));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_photo_view);

        // A saved position takes priority over the launching intent, whose "pos" extra defaults to
        // 0.
        if (savedInstanceState != null) {
            currentPosition = savedInstanceState.getInt("pos");

        } else if (getIntent() != null) {
            currentPosition = getIntent().getIntExtra("pos", 0);
        }
        counterText = findViewById(R.id.txtTitle);
        topBar = findViewById(R.id.layBar);
        bottomBar = findViewById(R.id.bottomBar);

        findViewById(R.id.btnBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });


        pager = findViewById(R.id.viewPager);
        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                currentPosition = position;
                updateCounter();
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }
        });
        pagerAdapter = new PhotoPagerAdapter();
        pager.setAdapter(pagerAdapter);
        // The counter is set here directly, so it is right even if setCurrentItem reports no page
        // change, as can happen for the first page.
        updateCounter();
        pager.setCurrentItem(currentPosition);


        findViewById(R.id.btnShare).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sharePhoto();
            }
        });
        findViewById(R.id.btnDelete).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDeleteDialog();
            }
        });
    }

    @Override
    public void onRestoreInstanceState(final Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Writes back the same saved "pos" read in onCreate and refreshes the counter.
        currentPosition = savedInstanceState.getInt("pos");
        updateCounter();

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Every resume shows the bars again, including after the hide done by sharePhoto.
        showControls();
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(NVApplication.showAdAction));
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("pos", currentPosition);
    }

    private void deleteFromMediaStore(File file) {
        try {
            ContentResolver resolver = this.getContentResolver();

            // The Images or Video table is queried, by file path; failures are logged and do not
            // stop the store update.
            resolver.delete(GalleryStore.isImage(file.getAbsolutePath()) ? MediaStore.Images.Media.EXTERNAL_CONTENT_URI : MediaStore.Video.Media.EXTERNAL_CONTENT_URI, MediaStore.Images.Media.DATA + "=?", new String[]{file.getAbsolutePath()});
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Each call reads the count and uris from the GalleryStore singleton, so pages always follow
     * the store's current contents.
     */
    class PhotoPagerAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            return GalleryStore.getInstance().getCount();
        }

        @Override
        public View instantiateItem(ViewGroup container, int position) {
            String uri = GalleryStore.getInstance().getUri(position);
            // Same suffix rule as the gallery grid: anything not ending in jpg or png is built as
            // a video page.
            if (!uri.endsWith("jpg") && !uri.endsWith("png")) {
                //its a video
                FrameLayout layout = new FrameLayout(container.getContext());
                ImageView imageView = new ImageView(container.getContext());
                ImageView iconView = new ImageView(container.getContext());
                iconView.setImageResource(R.drawable.ic_play);

                layout.addView(imageView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                Glide.with(PhotoViewActivity.this).load(uri).into(imageView);

                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                params.gravity = Gravity.CENTER;
                iconView.setLayoutParams(params);

                layout.addView(iconView);
                // The tag carries the file path, so the click listener reads it from the clicked
                // view instead of from the position.
                iconView.setTag(GalleryStore.getInstance().getPath(position));
                iconView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        try {
                            File videoFile = new File((String) v.getTag());

                            Uri contentUri = FileProvider.getUriForFile(PhotoViewActivity.this, "com.velbelix.lowlightvision.provider", videoFile);

                            Intent videoIntent = new Intent(Intent.ACTION_VIEW, contentUri);
                            videoIntent.setDataAndType(contentUri, "video/*");
                            // The grant flag lets the receiving player read the content uri; any
                            // failure to resolve or launch is only logged.
                            videoIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                            startActivity(videoIntent);
                        }
                        catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                });


                // A tap anywhere outside the play icon toggles the bars.
                layout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        toggleControls();
                    }
                });

                container.addView(layout, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                return layout;

            }
            PhotoView photoView = new PhotoView(container.getContext());
            Glide.with(PhotoViewActivity.this).load(uri).into(photoView);
            photoView.setOnViewTapListener(new PhotoViewAttacher.OnViewTapListener() {
                @Override
                public void onViewTap(View view, float x, float y) {
                    toggleControls();
                }
            });
            container.addView(photoView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            return photoView;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Works because each page object is the view itself, which isViewFromObject also
            // relies on.
            container.removeView((View) object);
        }

        // POSITION_NONE makes every page get recreated when the data set changes
        @Override
        public int getItemPosition(Object object) {
            return POSITION_NONE;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }
    }

}
