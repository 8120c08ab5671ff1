/*
 * Shows every item held in GalleryStore as a grid of square thumbnails, loaded with Glide, and
 * opens PhotoViewActivity at the tapped position. Entries whose uri ends in neither jpg nor png
 * get a video icon and a duration read through one MediaMetadataRetriever shared by all cells. The
 * grid has 3 columns, or 5 when the display is rotated 90 or 270 degrees. Cell size comes from
 * screenWidth, so measureScreenWidth must run before any holder is created. On return from the
 * viewer, onActivityReenter scrolls to the reported position, and the exit shared-element callback
 * maps "photo" to that cell once.
 */
package com.velbelix.lowlightvision;

import android.content.Context;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.SharedElementCallback;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.velbelix.lowlightvision.util.GalleryStore;
import com.velbelix.lowlightvision.util.GridSpacingDecoration;

import java.util.List;
import java.util.Locale;
import java.util.Map;

public class GalleryActivity extends AppCompatActivity {
    /**
     * Bundle key used by onSaveInstanceState to store the first visible position and by onCreate
     * to read it back.
     */
    private static String lastPosKey = "lastPos";

	private GalleryAdapter adapter;
	/**
	 * -1 means no position is known yet, and onResume then picks one near the end of the list.
	 */
	private int savedPosition = -1;
	/**
	 * Set by onActivityReenter and consumed by the shared-element callback, which resets it to -1
	 * after one use.
	 */
	private int reenterPosition = -1;
	private GridLayoutManager layoutManager;
    private int spanCount = 3;
    private int screenWidth;
	/**
	 * A single retriever serves every cell binding, with setDataSource called again on each bind,
	 * and it is released in onDestroy.
	 */
	private MediaMetadataRetriever retriever = new MediaMetadataRetriever();

    /**
     * Stores the display width in pixels, which ItemViewHolder divides by spanCount to size each
     * cell, so this must run before the adapter is attached.
     */
    public void measureScreenWidth() {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        WindowManager wm = getWindowManager();
        wm.getDefaultDisplay().getMetrics(displayMetrics);
        screenWidth = displayMetrics.widthPixels;
    }

	@Override
	public void onActivityReenter(int resultCode, Intent data) {
		super.onActivityReenter(resultCode, data);
		// Falls back to the last saved position when the returning result carries no "newPosition"
		// extra.
		reenterPosition = data.getIntExtra("newPosition", savedPosition);
		// Scrolling first lets the returning cell be laid out, since findViewByPosition in the
		// exit callback only finds laid-out positions.
		layoutManager.scrollToPosition(reenterPosition);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.activity_gallery);
        measureScreenWidth();

		findViewById(R.id.btnClose).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		if (savedInstanceState != null) {
			savedPosition = savedInstanceState.getInt(lastPosKey, -1);
		}


		spanCount = 3;
		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		int orientation = wm.getDefaultDisplay().getRotation();
		// For example, at 90 degrees on a 1920-pixel-wide display there are 5 columns, each 384
		// pixels wide.
		if (orientation == Surface.ROTATION_90 || orientation == Surface.ROTATION_270) {
			// Landscape mode
			spanCount = 5;
		}

        RecyclerView recyclerView = findViewById(R.id.recView);
		recyclerView.setHasFixedSize(true);
		layoutManager = new GridLayoutManager(this, spanCount);
        recyclerView.setLayoutManager(layoutManager);
		adapter = new GalleryAdapter();
        recyclerView.setAdapter(adapter);
		int spacing = 10;

        recyclerView.addItemDecoration(new GridSpacingDecoration(spanCount, spacing, false));

		// On a fresh start savedPosition is still -1 here, and onResume chooses the real starting
		// position.
		layoutManager.scrollToPosition(savedPosition);


		// map the shared "photo" element back to the grid cell of the returning position
		setExitSharedElementCallback(new SharedElementCallback() {
				@Override
				public void onMapSharedElements(List<String> names, Map<String, View> sharedElements) {
					// The "photo" element is remapped only while a return position is pending;
					// otherwise the map is left as the framework built it.
					if (reenterPosition>-1) {
						sharedElements.put("photo", layoutManager.findViewByPosition(reenterPosition));
						reenterPosition = -1;
					}
				}
			});
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Rebinds every cell on each resume, because the store may have changed while another
		// screen was in front, for example after a delete in the viewer.
		adapter.notifyDataSetChanged();
		if (savedPosition == -1) {
			// For example, 30 stored items give position 27, which scrolls toward the last row.
			savedPosition = GalleryStore.getInstance().getCount() - 3;
			layoutManager.scrollToPosition(savedPosition);
		}

		LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(NVApplication.showAdAction));
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		try {
			retriever.release();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
		// The first visible position is also kept in the field, so onActivityReenter can use it as
		// its fallback.
		this.savedPosition = layoutManager.findFirstVisibleItemPosition();
		outState.putInt(GalleryActivity.lastPosKey, savedPosition);
    }



	/**
	 * Reads the count and uris from the GalleryStore singleton on every call and keeps no copy of
	 * its own.
	 */
	public class GalleryAdapter extends RecyclerView.Adapter {



		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			LayoutInflater inflater = LayoutInflater.from(parent.getContext());
			View view = inflater.inflate(R.layout.item_gallery, parent, false);
			return new GalleryAdapter.ItemViewHolder(view);
		}

		@Override
		public void onBindViewHolder(RecyclerView.ViewHolder holderObj, final int position) {
			final GalleryAdapter.ItemViewHolder holder = (GalleryAdapter.ItemViewHolder) holderObj;

			String uri = GalleryStore.getInstance().getUri(position);
			Glide.with(GalleryActivity.this).load(uri).into(holder.thumbnail);
			// The type is chosen by uri suffix alone: "clip.mp4" is treated as a video, while
			// "shot.jpg" and "shot.png" are images.
			if (!uri.endsWith("jpg") && !uri.endsWith("png")) {
				//load video length and icon
				holder.iconVideo.setVisibility(View.VISIBLE);
				holder.txtLength.setVisibility(View.VISIBLE);
				try {
					// Placeholder shown if opening or parsing below throws.
					holder.txtLength.setText("00:00");
					Uri videoUri = Uri.parse(uri);
					retriever.setDataSource(NVApplication.getAppContext(),videoUri);

					String time = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);


					// format the duration
					long timeInSeconds = Long.parseLong(time) / 1000;
					long hours = timeInSeconds / 3600;
					long minutes;
					long leftSeconds;
					String hoursStr;
					String minutesStr;
					String secondsStr;


					minutes = ((timeInSeconds - hours * 3600) / 60);
					leftSeconds = (timeInSeconds - (hours * 3600 + minutes * 60));
					if (minutes < 10) {
						minutesStr = String.format(Locale.US, "0%d", minutes);
					} else {
						minutesStr = String.valueOf(minutes);
					}
					if (leftSeconds < 10) {
						secondsStr = String.format(Locale.US, "0%d", leftSeconds);
					} else {
						secondsStr = String.valueOf(leftSeconds);
					}
					if (hours == 0) {
						holder.txtLength.setText(minutesStr + ":" + secondsStr);
					} else {
						hoursStr = String.valueOf(hours);
						holder.txtLength.setText("0" + hoursStr + ":" + minutesStr + ":" + secondsStr);
					}

				} catch (Exception ex) {
					ex.printStackTrace();
				}
			} else {
				// A recycled holder may last have shown a video, so the icon and length are hidden
				// explicitly.
				holder.iconVideo.setVisibility(View.GONE);
				holder.txtLength.setVisibility(View.GONE);
			}

			holder.thumbnail.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					Intent photoView = new Intent(GalleryActivity.this, PhotoViewActivity.class);
					// The position is read when the click happens, not taken from the bind, so it
					// matches the item if positions shifted afterwards.
					photoView.putExtra("pos", holder.getAdapterPosition());
					startActivity(photoView);
				}
			});
		}

		@Override
		public int getItemCount() {
			return GalleryStore.getInstance().getCount();
		}

		private class ItemViewHolder extends RecyclerView.ViewHolder {

			ImageView thumbnail;
			ImageView iconVideo;
			TextView txtLength;

			ItemViewHolder(View itemView) {
				super(itemView);
				thumbnail = itemView.findViewById(R.id.img);
				iconVideo = itemView.findViewById(R.id.iconVideo);
				txtLength = itemView.findViewById(R.id.txtLength);

				// Square cells: width and height are both screenWidth/spanCount, for example
				// 1080/3 = 360 pixels in portrait.
				thumbnail.getLayoutParams().width = screenWidth/spanCount;
				thumbnail.getLayoutParams().height = thumbnail.getLayoutParams().width;
			}
		}
	}
}
