/*
 * Stacks several banner views in one layout and shows at most one of them at a time, chosen by
 * priority. init inflates the layout and registers the offline, DND and VoIP banners; each banner
 * reports visibility changes through a VisibilityChangeListener, which makes the container pick
 * again. handleBanner sets a hide flag that suspends this picking until it is cleared.
 */
package com.ixlevan.android.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.ixlevan.android.utils.ui.widget.RCMDNDView;
import com.ixlevan.android.utils.ui.widget.RCMOfflineView;
import com.ixlevan.android.utils.ui.widget.RCMVoipView;
import com.ringcentralapp.android.R;

public class RCMBanner extends LinearLayout{
  /**
   * SparseArray keeps keys in ascending order, so a lower priority number is checked first and
   * wins.
   */
  private SparseArray<IBanner> mBannerList = new SparseArray<IBanner>();
  private boolean mIsHide = false;
  
  public RCMBanner(Context context) {
      super(context);
      init(context);
  }

  public RCMBanner(Context context, AttributeSet attrs) {
      super(context, attrs);
      init(context);
  }

  public RCMBanner(Context context, AttributeSet attrs, int defStyle) {
      super(context, attrs, defStyle);
      init(context);
  }
  
  public void init(Context context){
    // Inflating with this as root attaches the layout's children to this container.
    View view = LayoutInflater.from(context).inflate(R.layout.main_screen_banner, this);
    addBanner((RCMOfflineView)view.findViewById(R.id.offline_view));
    addBanner((RCMDNDView)view.findViewById(R.id.dnd_view));
    addBanner((RCMVoipView)view.findViewById(R.id.voip_view));
  }
  
  public void addBanner(IBanner bv){
      // A missing view in the layout gives null here and is skipped.
      if(bv == null)
          return;
      bv.setVisibilityChangeListener(new VisibilityChangeListener() {
            @Override
            public void onVisibilityChange(int visibility) {
                onBannerVisibilityChange();
            }
        });
      // A banner with a priority already in use replaces the earlier one, which is then no longer
      // considered.
      mBannerList.put(bv.getPriority(), bv);
  }

  public void handleBanner(boolean hide){
      // Hiding only sets the flag and does not hide current banners; unhiding re-runs selection
      // immediately.
      mIsHide = hide;
      if(!mIsHide){
          onBannerVisibilityChange();
      }
  }
  
  private void onBannerVisibilityChange(){
      if(!mIsHide){
          int show = -1;
          IBanner bv = null;
          // Banners before the first visible one are set GONE, the first visible one stays, and
          // the second loop hides all after it; e.g. priorities 1 GONE, 2 VISIBLE, 3 VISIBLE leave
          // only 2 shown.
          for(int i=0; i<mBannerList.size(); i++){
              bv = mBannerList.valueAt(i);
              if(bv.getBannerVisibility() == VISIBLE){
                  show = i;
                  bv.setBannerVisibility(VISIBLE);
                  break;
              }else{
                  bv.setBannerVisibility(GONE);
              }
          }
          if(show >= 0){
              for(int i=show+1; i<mBannerList.size(); i++){
                  bv = mBannerList.valueAt(i);
                  bv.setBannerVisibility(GONE);
              }
          }
      }
  }
  
  /**
   * Reports a visible banner even while the hide flag is set, since it does not check mIsHide.
   */
  public boolean isBannerShow(){
      if(mBannerList!=null && mBannerList.size()>0){
          for(int i=0; i<mBannerList.size(); i++){
              if(mBannerList.valueAt(i).getBannerVisibility() == VISIBLE){
                  return true;
              }
          }
      }
      return false;
  }

/**
   * The interface for parts of the RCMBanner.
   *
   */
  public static interface IBanner {
      
      /**
       * Set the visibility change listener.
       *
       * @param vcl the visibility change listener
       */
      public void setVisibilityChangeListener(VisibilityChangeListener vcl);
      
      /**
       * Get the priority.
       *
       * @return the priority
       */
      public int getPriority();
      
      /**
       * Set the visibility of the banner part.
       *
       * @param visibility the visibility to set
       */
      public void setBannerVisibility(int visibility);
      
      /**
       * Get the visibility of the banner part.
       *
       * @return the visibility
       */
      public int getBannerVisibility();
  }
  
  /**
   * The listener for changing visibility.
   *
   */
  public static interface VisibilityChangeListener {
      
      /**
       * On visibility changing event.
       *
       * @param visibility the visibility to change to
       */
      public void onVisibilityChange(int visibility);
  }
}
