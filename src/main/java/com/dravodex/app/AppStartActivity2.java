/*
 * Shows a three-page image slider with a row of indicator dots at launch, then hands off to a main
 * screen. The first launch, as reported by the application's isFirst flag, starts on page 0 and
 * clears the flag; later launches start on the last page. pagerPosition is the shared state: the
 * page-change listener keeps it current, and both the touch listener and a delayed Runnable call
 * goMain only once it points at the last page. hasIntoMain makes goMain's hand-off happen once,
 * and goMain picks MainActivity or ShopMainActivity from the stored user type and shop number.
 */
package com.dravodex.app;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import cn.jpush.android.api.JPushInterface;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.util.ArrayList;

public class AppStartActivity2 extends BaseActivity {
	protected static final String TAG = "AppStartActivity";
	private ViewPager pager;
	//显示图片的容器
	private ArrayList<ImageView> pointViews = new ArrayList<ImageView>();
	//保存当前position
	private int pagerPosition = 0;
	private boolean hasIntoMain = false; //是否已经进入main，防止同时进入
	private LinearLayout layout_loading;
	//下面的图片轮换点背景
    private LinearLayout layout_imagepage_point;
	private DisplayImageOptions options;
	/**
	 * Its size sets the page count, the dot count and the last-page index that both exit checks
	 * compare pagerPosition against.
	 */
	ArrayList<String> imageUrls = new ArrayList<String>();
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_app_start);
		
		layout_loading = (LinearLayout) findViewById(R.id.layout_loading);
		
		imageUrls.add("http://fs.images.example:6201/app/appstart1.jpg");
		imageUrls.add("http://fs.images.example:6201/app/appstart2.jpg");
		imageUrls.add("http://fs.images.example:6201/app/appstart3.jpg");
			
		pager = (ViewPager) findViewById(R.id.pager);
		
		pager.setAdapter(new ImagePagerAdapter(imageUrls));
		// Clearing the flag right after reading it means only the first start of this screen
		// begins on page 0.
		if (IHDApplication.getInstance().isFirst()) {
			pagerPosition = 0;
			IHDApplication.getInstance().setFirst(false);
		} else {
			// With three URLs this gives 2, the last page, so a single touch is enough to leave.
			pagerPosition = imageUrls.size() - 1;
		}
		
		// This runs before the page-change listener is attached, so it never reads
		// pointViews, which is still empty here.
		pager.setCurrentItem(pagerPosition);
		
		pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			
			@Override
			public void onPageSelected(int position) {

				// position indexes pointViews, which gets one dot per URL, so the two lists
				// must stay the same length.
				final ImageView selectedPoint = pointViews.get(position);
				
				// pagerPosition must be updated here, because the touch listener and the delayed
				// Runnable read it to decide whether the user has reached the end.
				if (position != pagerPosition) {
					pointViews.get(pagerPosition).setImageResource(R.drawable.album_tip_unselected);
					pagerPosition = position;
				}
				//再设置为选中状态
				selectedPoint.setImageResource(R.drawable.album_tip_selected);
			}
			
			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
				
			}
			
			@Override
			public void onPageScrollStateChanged(int arg0) {
				
			}
		});
		
		
		layout_imagepage_point = (LinearLayout) findViewById(R.id.layout_imagepage_point);
		
		// The dot at the starting page is marked selected here, because the earlier setCurrentItem
		// ran with no listener to mark it.
		for (int i = 0; i < imageUrls.size(); i++) {
			ImageView imageView = new ImageView(this);
			if (i == pagerPosition) {
				imageView.setImageResource(R.drawable.album_tip_selected);
				pagerPosition = i;
			} else {
				imageView.setImageResource(R.drawable.album_tip_unselected);
			}
			
			layout_imagepage_point.addView(imageView);
			pointViews.add(imageView);
		}
		
		// Any touch while on the last page leaves, including a swipe that starts there. Returning
		// false still lets the pager handle the gesture. On page 1 of 3, touches do nothing until
		// onPageSelected moves pagerPosition to 2.
		pager.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if(!hasIntoMain && pagerPosition==imageUrls.size()-1){
					goMain();
				}
				return false;
			}
		});
		
		// Each page image is cached in memory and on disk, decoded as RGB_565 (two bytes per
		// pixel) and faded in over 300 ms. The old image is cleared before loading starts.
		options = new DisplayImageOptions.Builder() 
		  .resetViewBeforeLoading(true) 
		  .cacheOnDisk(true)
		  .cacheInMemory(true)
		  .imageScaleType(ImageScaleType.EXACTLY)
		  .bitmapConfig(Bitmap.Config.RGB_565) 
		  .displayer(new FadeInBitmapDisplayer(300))
		  .build();
		
		// After 4000 ms this leaves only if no touch has left already, back has not closed the
		// splash, and the pager is on the last page. On a first launch it does nothing unless the
		// user has swiped to the end by then.
		new Handler().postDelayed(new Runnable(){
			   @Override
			   public void run(){
					if(!hasIntoMain && !isFinishing() && pagerPosition==imageUrls.size()-1){
						goMain();
					}
			   }
		}, 4000);
	}
	
	/**
	 * Builds one page per URL from image_pager_start, with a spinner shown while the image loads
	 * and hidden on either success or failure.
	 */
	private class ImagePagerAdapter extends PagerAdapter {

		private ArrayList<String> images;
		private LayoutInflater inflater;
		
		ImagePagerAdapter(ArrayList<String> images) {
			this.images = images;
			inflater = getLayoutInflater();
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}
		
		@Override
		public int getCount() {
			return images.size();
		}

		@Override
		public Object instantiateItem(ViewGroup view, int position) {
			View imageLayout = inflater.inflate(R.layout.image_pager_start, view, false);
			assert imageLayout != null;
			ImageView imageView = (ImageView) imageLayout.findViewById(R.id.image);
			final ProgressBar spinner = (ProgressBar) imageLayout.findViewById(R.id.loading);
			
			// The listener hides the spinner on both outcomes, so a failed load leaves an empty
			// page rather than a spinning one.
			imageLoader.displayImage(images.get(position), imageView, options, new SimpleImageLoadingListener() {
				@Override
				public void onLoadingStarted(String imageUri, View view) {
					spinner.setVisibility(View.VISIBLE);
				}
				@Override
				public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
					spinner.setVisibility(View.GONE);
				}
				@Override
				public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
					spinner.setVisibility(View.GONE);
				}
			});
			// The inflated layout is itself the key object returned to the pager, which is why
			// isViewFromObject can compare with equals and destroyItem can cast it back to a View.
			view.addView(imageLayout, 0);
			return imageLayout;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view.equals(object);
		}

		/**
		 * The pager keeps no state of its own; onCreate chooses the starting page again each time.
		 */
		@Override
		public void restoreState(Parcelable state, ClassLoader loader) {
		}

		@Override
		public Parcelable saveState() {
			return null;
		}
	}
	
	/**
	 * hasIntoMain is set first so that any later touch or timer call is skipped. The cast needs
	 * the background of loadingImageView to be an AnimationDrawable.
	 */
	public void goMain() {
		hasIntoMain = true;
		layout_loading.setVisibility(View.VISIBLE);
		ImageView imageView = (ImageView)findViewById(R.id.loadingImageView);
		AnimationDrawable animationDrawable = (AnimationDrawable) imageView.getBackground();
		animationDrawable.start();
		String userType = IHDApplication.getInstance().getUserType();
		String adminShopnum = IHDApplication.getInstance().getAdminShopnum();
		// The shop screen opens only when the user type equals "1" and an admin shop number is
		// stored; any other case, including a null type, opens MainActivity.
		if(userType==null  || !userType.equals("1") || adminShopnum==null)
			startActivity(new Intent(this, MainActivity.class));
		else
			startActivity(new Intent(this, ShopMainActivity.class));
		// Finishing removes the splash, so back from the next screen does not return here.
		finish();
	}

	/**
	 * JPushInterface is told about each pause and resume of this screen.
	 */
	@Override  
    protected void onPause() {  
	    super.onPause();     
	    JPushInterface.onPause(this);   
	  }  
	  
	  @Override  
	  protected void onResume() {  
	    super.onResume();    
	    JPushInterface.onResume(this);    
	  }
	
	@Override
    protected void onDestroy() {  
		 super.onDestroy();
	}
}
