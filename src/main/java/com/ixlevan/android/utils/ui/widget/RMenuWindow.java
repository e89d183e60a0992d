/*
 * Builds full-screen menus that are shown as dialogs. An abstract base measures the display, holds
 * the current dialog, and handles showing and hiding; two nested menus each build their own dialog
 * in getDialog. DropdownMenu's show methods first dismiss any open dialog and recalculate the
 * display size, then showDialog asks getDialog for a fresh dialog, which inflates a layout and
 * adds one row per list entry. Each row gets a top, middle, bottom or single-row background, with
 * separators between rows. Tapping a row hides the menu and then passes that row's index to the
 * registered listener; tapping a background view, tapping outside, or pressing the menu key
 * dismisses the dialog.
 */
package com.ixlevan.android.utils.ui.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckedTextView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TextView;

import com.ringcentralapp.android.R;

import java.util.ArrayList;

/**
 * Subclasses supply getDialog. The dialog field is set by showDialog and cleared only by hideMenu,
 * so it stays set after the dialog has been closed by a touch or a key press.
 */
public abstract class RMenuWindow implements View.OnClickListener {

	private interface RMenuWindowCloseCallback {
		void buttonPressed();
	}

	protected Dialog dialog;
	protected int layout;
	/**
	 * Stays null with the context-only constructor; the layout constructor creates an empty list
	 * with room for six items.
	 */
	protected ArrayList<RMenuItem> items = null;

    /**
     * Pixel size of the default display. The dropdown and popup menus use these values as their
     * window size.
     */
    protected int windowWidth;
    protected int windowHeight;

	private Context mContext;

	/**
	 * Closes the menu through hideMenu whenever buttonPressed fires.
	 */
	private final RMenuWindowCloseCallback mCallback = new RMenuWindowCloseCallback() {
		@Override
		public void buttonPressed() {
			hideMenu();
		}
	};

	private RMenuWindow(Context context) {
		items = null;
		mContext = context;
		calculateDisaplyDimensions(mContext);
	}

	private RMenuWindow(Context context, int layoutId) {
		items = new ArrayList<RMenuItem>(6);
		this.layout = layoutId;
		mContext = context;
		calculateDisaplyDimensions(mContext);
	}

	/**
	 * Runs in both constructors and again at the start of each DropdownMenu show, so the new
	 * window size matches the current rotation.
	 */
	protected void calculateDisaplyDimensions(Context context){
		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
    	Display display = wm.getDefaultDisplay();
        windowHeight = display.getHeight();
    	windowWidth = display.getWidth();
	}
	
	public void close() {
		hideMenu();
	}
	
	// / <summary>
    // / Remove window from screen
    // / </summary>
    public void hideMenu() {
		// The dialog is dismissed only if it is still on screen, but the reference is dropped
		// either way. A dialog already closed by a touch or a key is released too, and further
		// calls do nothing until the next show.
		if (dialog != null) {
			if (dialog.isShowing()) {
				dialog.dismiss();
			}
			dialog = null;
		}
	}

	// / <summary>
    // / Shows the window on the screen; the menu key dismisses it.
    // / </summary>
    protected final void showDialog(Context context,
			DialogInterface.OnDismissListener odl) {
		// getDialog returns a new Dialog on every call, so the listeners below attach to that
		// instance only, after it is shown.
		dialog = getDialog();
		dialog.show();
		dialog.setOnDismissListener(odl);
		dialog.setCanceledOnTouchOutside(true);
		dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode,
					KeyEvent event) {
				if (keyCode == KeyEvent.KEYCODE_MENU
						&& event.getAction() == KeyEvent.ACTION_DOWN) {
					dialog.dismiss();
				}
				// Returning false leaves every key unconsumed, so the dialog's default handling,
				// such as back cancelling it, still runs.
				return false;
			}
		});
	}

	public boolean isShowing() {
		// Both checks are needed: dialog can be non-null after a touch-outside dismissal, because
		// only hideMenu clears it.
		return dialog != null && dialog.isShowing();
	}

	// / <summary>
    // / Gets window instance.
    // / </summary>
    // / <returns></returns>
    protected abstract Dialog getDialog();

	// / <summary>
    // / Base class for menu item, holds drawable ID and click Event handler.
    // / On click it invokes the given handler, then the close callback if one is set.
    // / </summary>
    static class RMenuItem implements View.OnClickListener {
		private String mTag = null;
		private int drawableId;
		private View.OnClickListener onClickListener;
		private RMenuWindowCloseCallback mCloseCallbak;

		private RMenuItem(int drawable) {
			drawableId = drawable;
		}

		RMenuItem(int drawable, View.OnClickListener ocl, String tag) {
			drawableId = drawable;
			setOnClickListener(ocl);
			setTag(tag);
		}

		public void setOnClickListener(View.OnClickListener l) {
			onClickListener = l;
		}
		
		@Override
		public void onClick(View v) {
			// Copies this item's tag onto the clicked view before the handler runs, so the handler
			// can read it with getTag.
			if (v != null && mTag != null) {
				v.setTag(mTag);
			}
			if (onClickListener != null) {
				onClickListener.onClick(v);
			}
			if (mCloseCallbak != null) {
				mCloseCallbak.buttonPressed();
			}
		}

		public void setTag(String tag) {
			mTag = tag;
		}
	}

	/**
	 * Does nothing; clicks are handled by the listeners attached to each row.
	 */
	public void onClick(View v) {
	}
	
	
	// ////////////////////////////////////////////////////////////////////////////////////
	// //////////////// Drop Down ///////////////////////////////////////
	// ////////////////////////////////////////////////////////////////////////////////////
	public static class DropdownMenu extends RMenuWindow {

		protected OnDropdownClickListener mOnDropdownClickListener;

		protected LinearLayout mTopMenuLayout;

		protected Context mContext;

		/**
		 * Both values are set by show before showDialog calls getDialog, which reads them for the
		 * window height and the background's top padding.
		 */
		protected int dialogHeight;
		protected int paddingTop;

		protected Window mWindow;
		private View mBottomBar;
		/**
		 * Must be set through setDropdownList before showing, because constructButton calls size()
		 * on it.
		 */
		protected ArrayList<TopMenuItem> mTopMenuList;

		/**
		 * Receives the menu and the integer index of the tapped entry.
		 */
		public interface OnDropdownClickListener {
			void onDropdownClick(DropdownMenu menu, int index);
		}

		public void setOnDropdownClickListener(Window window, OnDropdownClickListener onDropdownClickListener) {
			this.mWindow = window;
			this.mOnDropdownClickListener = onDropdownClickListener;
		}

		public static class TopMenuItem {
			String name;
			int index;

			public TopMenuItem(String name, int index) {
				this.name = name;
				this.index = index;
			}
		}

		// Constructor
		public DropdownMenu(Context context) {
			super(context, R.layout.top_dropdown_menu);

			mContext = context;
		}

		public void setDropdownList(ArrayList<TopMenuItem> topMenuList) {
			this.mTopMenuList = topMenuList;
		}

		public void orientationChanged() {
			// Rebuilds only while visible, reusing the remembered bottom bar so the top padding is
			// measured again for the new orientation.
			if (dialog != null && dialog.isShowing()) {
				if( mBottomBar != null ) {
					show(mBottomBar);
				}else{
					show();
				}
			}
		}

		public void show() {
			// Closes any open dialog, then uses the full display height with no top padding.
			hideMenu();
			calculateDisaplyDimensions(mContext);
			dialogHeight = windowHeight;
			paddingTop = 0;
			showDialog(mContext, null);
		}

		public void show(View bottomBar) {
			if (bottomBar == null) {
				throw new java.lang.IllegalArgumentException(
						"Impossible show dialog with null context");
			}
			calculateDisaplyDimensions(mContext);
			mBottomBar = bottomBar;
			hideMenu();
			
			// The bar must already be measured, otherwise this is 0. For example, a bar measured
			// at 120 px pushes the menu content 120 px down from the top of the window.
			paddingTop = bottomBar.getMeasuredHeight();
			dialogHeight = windowHeight;
			showDialog(mContext, null);
		}


		private void constructButton(ArrayList<TopMenuItem> mTopMenuList) {
			// Backgrounds follow position. With three entries the rows are top with separator,
			// middle with separator, then bottom, which gives two separators. A single entry gets
			// the row background and no separator.
			final int dropdownListSize = mTopMenuList.size();
			final int dropdownListLastIndex = dropdownListSize - 1;

			for (int i = 0; i < dropdownListSize; ++i) {
				TopMenuItem item = mTopMenuList.get(i);

				View topMenuButtonLayout = View.inflate(mContext, R.layout.top_menu_button, null);

				TextView btn = (TextView) topMenuButtonLayout.findViewById(R.id.top_menu_button);
				btn.setText(item.name);
				// The index is stored as a boxed Integer; the click handler casts it back, so the
				// tag must stay an Integer.
				btn.setTag(item.index);
				
				btn.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The menu is hidden before the listener runs, so inside the callback
						// isShowing() returns false.
						hideMenu();
						if (mOnDropdownClickListener != null) {
							int t = (Integer) v.getTag();
							mOnDropdownClickListener.onDropdownClick( RMenuWindow.DropdownMenu.this, t );
						}
					}
				});

				int addSpecificResourceId = R.drawable.top_menu_btn_middle;
				boolean addSeparatorView = true;

				if (dropdownListSize == 1) {
					addSpecificResourceId = R.drawable.top_menu_btn_row;
					addSeparatorView = false;
				} else if (i == 0) {
					addSpecificResourceId = R.drawable.top_menu_btn_top;
				} else if (i == dropdownListLastIndex) {
					addSpecificResourceId = R.drawable.top_menu_btn_bottom;
					addSeparatorView = false;
				}

				btn.setBackgroundResource(addSpecificResourceId);
				mTopMenuLayout.addView(topMenuButtonLayout);

				if (addSeparatorView) {
					View separatorView = View.inflate(mContext, R.layout.view_top_menu_separator, null);
					mTopMenuLayout.addView(separatorView);
				}
			}
			mTopMenuLayout.invalidate();
		}
		

		// / <summary>
		// / Gets window instance.
		// / </summary>
		// / <returns></returns>
		protected Dialog getDialog() {
			if (mContext == null) {
				throw new java.lang.IllegalArgumentException(
						"Impossible show dialog with null context");
			}
			// The content view must be set before findViewById, and mTopMenuLayout must be found
			// before constructButton adds rows to it.
			final Dialog result = new Dialog(mContext,
					R.style.CustomDialogTheme);
			result.setContentView(layout);
			result.getWindow().setGravity(Gravity.BOTTOM);

			mTopMenuLayout = (LinearLayout) result
					.findViewById(R.id.text_chat_menu_linear);

			// Dialog size
			WindowManager.LayoutParams lp = result.getWindow()
					.getAttributes();
			// These attributes are edited before showDialog calls show(), so the sizes apply when
			// the window is added.
			lp.height = dialogHeight;
			lp.width = windowWidth;

			// Tapping either background view dismisses the dialog directly; the dialog field keeps
			// its reference until hideMenu runs.
			View v = result.findViewById(R.id.dropdown_bright);
			v.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					result.dismiss();
				}
			});
			result.getWindow().getAttributes().windowAnimations = 1;
			View vv = result.findViewById(R.id.dropdownBckgrnd);
			vv.setPadding(0, paddingTop, 0, 0);
			vv.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					result.dismiss();
				}
			});
			constructButton(mTopMenuList);
			result.setCanceledOnTouchOutside(true);

			return result;
		}

	}
	
	
	
	// ////////////////////////////////////////////////////////////////////////////////////
	// //////////////// PopUp menu ///////////////////////////////////////
	// ////////////////////////////////////////////////////////////////////////////////////
	public static class PopUpMenu extends RMenuWindow {
		
		protected OnPopUpMenuClickListener mOnPopUpMenuClickListener;

		protected TableLayout popUpMenuLayout;

		protected Context mContext;

		protected int dialogHeight;

		/**
		 * Compared with each entry's index, and the matching row is shown checked. It defaults to
		 * 0, so the entry with index 0 is checked unless another value is set.
		 */
		protected int mSelectedItem;

		protected ArrayList<PopUpMenuItem> mPopUpMenuList;

		public interface OnPopUpMenuClickListener {
			void onPopUpMenuClick(PopUpMenu menu, int index);
		}

		public static class PopUpMenuItem {
			String name;
			int index;

			public PopUpMenuItem(String name, int index) {
				this.name = name;
				this.index = index;
			}
		}

		// Constructor
		public PopUpMenu(Context context) {
			super(context, R.layout.call_log_dropdown_filter);

			mContext = context;
		}

		private void constructButton(ArrayList<PopUpMenuItem> popUpMenuList) {
			final int dropdownListSize = popUpMenuList.size();
			final int dropdownListLastIndex = dropdownListSize - 1;

			for (int i = 0; i < dropdownListSize; ++i) {
				PopUpMenuItem item = popUpMenuList.get(i);

				View topMenuButtonLayout = View.inflate(mContext,
						R.layout.pop_up_menu_button, null);
				// Ids count up from Integer.MIN_VALUE, giving each row a distinct id within this
				// layout.
				topMenuButtonLayout.setId(Integer.MIN_VALUE + i);

				CheckedTextView btn = (CheckedTextView) topMenuButtonLayout
						.findViewById(R.id.top_menu_button);
				btn.setText(item.name);
				// Unlike the dropdown, the tag and the click listener sit on the row's root view,
				// so a tap anywhere on the row reports the index.
				topMenuButtonLayout.setTag(item.index);
				btn.setChecked(mSelectedItem == item.index);

				topMenuButtonLayout.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						hideMenu();
						if (mOnPopUpMenuClickListener != null) {
							int t = (Integer) v.getTag();
							mOnPopUpMenuClickListener.onPopUpMenuClick(
									RMenuWindow.PopUpMenu.this, t);
						}
					}
				});

				int addSpecificResourceId = R.drawable.top_menu_btn_middle;
				boolean addSeparatorView = true;

				if (dropdownListSize == 1) {
					addSpecificResourceId = R.drawable.top_menu_btn_row;
					addSeparatorView = false;
				} else if (i == 0) {
					addSpecificResourceId = R.drawable.top_menu_btn_top;
				} else if (i == dropdownListLastIndex) {
					addSpecificResourceId = R.drawable.top_menu_btn_bottom;
					addSeparatorView = false;
				}

				btn.setBackgroundResource(addSpecificResourceId);
				popUpMenuLayout.addView(topMenuButtonLayout);

				if (addSeparatorView) {
					View separatorView = View.inflate(mContext,
							R.layout.view_top_menu_separator, null);
					popUpMenuLayout.addView(separatorView);
				}
			}
			popUpMenuLayout.invalidate();
		}

		// / <summary>
		// / Gets window instance.
		// / </summary>
		// / <returns></returns>
		protected Dialog getDialog() {
			if (mContext == null) {
				throw new java.lang.IllegalArgumentException(
						"Impossible show dialog with null context");
			}
			final Dialog result = new Dialog(mContext,
					R.style.CustomDialogTheme);
			result.setContentView(layout);

			popUpMenuLayout = (TableLayout) result
					.findViewById(R.id.text_chat_menu_linear);

			// Dialog size
			WindowManager.LayoutParams lp = result.getWindow()
					.getAttributes();
			lp.height = dialogHeight;
			// Anchors the window to the top, whereas the dropdown anchors to the bottom.
			lp.gravity = Gravity.TOP;
			lp.width = windowWidth;

			result.getWindow().getAttributes().windowAnimations = 1;
			View v = result.findViewById(R.id.dropdownBckgrnd);
			v.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					result.dismiss();
				}
			});

			constructButton(mPopUpMenuList);
			result.setCanceledOnTouchOutside(true);
			return result;
		}

	}

}
