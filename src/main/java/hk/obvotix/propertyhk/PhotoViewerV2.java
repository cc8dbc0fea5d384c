/*
 * Shows a swipeable pager of photos whose URLs, optional captions, title and starting index come
 * from the launching intent's extras. The inner adapter builds each page: it inflates a page
 * layout, adds a PhotoView loaded through the one shared ImageDownloader, and stacks the caption
 * and loading views above it. A page-change listener keeps the top bar reading "current / total".
 * An empty photo array replaces the pager with a no-photo layout.
 */
package hk.obvotix.propertyhk;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import hk.obvotix.photoview.PhotoView;

public class PhotoViewerV2 extends ABActivity {
	private int currentPosition;
	private String[] photo;
	private String[] caption;
	private TextView textTopBarTitle;
	private ViewPager mViewPager;
	/**
	 * One downloader serves every page the adapter creates.
	 */
	private final ImageDownloader imageDownloader = new ImageDownloader();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.photoviewerv2);
		imageDownloader.setMode(ImageDownloader.Mode.CORRECT);
		String title = "";
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			photo = extras.getStringArray("photo");
			caption = extras.getStringArray("caption");
			title = extras.getString("title");
			currentPosition = extras.getInt("thisposition");
		}
		textTopBarTitle = (TextView) findViewById(R.id.textTopBarTitle);
		textTopBarTitle.setText(title);
		mViewPager = (ViewPager) findViewById(R.id.pager);
		// Gap in pixels shown between pages while swiping.
		mViewPager.setPageMargin(10);
		mViewPager.setAdapter(new SamplePagerAdapter());
		// The start page is set before the listener is attached, so onPageSelected does not report
		// it and the counter is set directly below.
		mViewPager.setCurrentItem(currentPosition);
		mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrollStateChanged(int state) {
			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}

			@Override
			public void onPageSelected(int position) {
				setTitle();
			}
		});
		// With no photos setTitle is never called, so the top bar keeps the title extra instead of
		// a counter.
		if (photo.length == 0) {
			mViewPager.setVisibility(View.GONE);
			findViewById(R.id.layoutNoPhoto).setVisibility(View.VISIBLE);
		} else {
			setTitle();
		}
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	class SamplePagerAdapter extends PagerAdapter {
		@Override
		public int getCount() {
			return photo.length;
		}

		@Override
		public View instantiateItem(ViewGroup container, int position) {
			ViewGroup layout = (ViewGroup) LayoutInflater.from(container.getContext()).inflate(R.layout.photovieweritem, null);
			PhotoView photoView = new PhotoView(container.getContext());
			View layoutLoading = layout.findViewById(R.id.layoutLoading);
			// The page's loading overlay is stored in the PhotoView's tag before the download is
			// started on that view.
			photoView.setTag(layoutLoading);
			imageDownloader.download(photo[position], photoView);
			// Added last, the PhotoView would draw over the inflated caption and loading views,
			// hence the bringToFront calls below.
			layout.addView(photoView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
			TextView textCaption = (TextView) layout.findViewById(R.id.textCaption);
			// Captions are optional and may be fewer than photos; a page without one hides the
			// caption view.
			if (caption == null || position >= caption.length) {
				textCaption.setText("");
				textCaption.setVisibility(View.GONE);
			} else {
				textCaption.setText(caption[position]);
				textCaption.setVisibility(View.VISIBLE);
				textCaption.bringToFront();
			}
			layoutLoading.bringToFront();

			container.addView(layout, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
			// The page layout itself is the key object, which is why isViewFromObject compares by
			// identity and destroyItem removes it directly.
			return layout;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}

		@Override
		public boolean isViewFromObject(View view, Object o) {
			return view == o;
		}
	}

	public void setTitle() {
		// Positions are zero-based, so the first of five photos reads "1 / 5".
		String title = (mViewPager.getCurrentItem() + 1) + " / " + photo.length;
		textTopBarTitle.setText(title);
	}
}
