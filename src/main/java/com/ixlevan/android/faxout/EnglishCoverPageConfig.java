/*
 * English cover-page set of 14 rows in which each id equals its index. Row 0 is "none" with a -1
 * image, so getDrawable returns null for it and the activity hides the note. The default page is
 * index 7.
 */
package com.ixlevan.android.faxout;

import com.ringcentralapp.android.R;

public class EnglishCoverPageConfig extends CoverPageConfig{
	
	public EnglishCoverPageConfig() {
		super();
		// Every instance points at the same static array.
		mConfig = sConfig;
	}

	private static int[][] sConfig = {{0,R.string.cover_page_none,-1},
		{1,R.string.cover_page_ancient,R.drawable.cover_page_ancient},
		{2,R.string.cover_page_birthday,R.drawable.cover_page_birthday},
		{3,R.string.cover_page_blank,R.drawable.cover_page_blank},
		{4,R.string.cover_page_clasmod,R.drawable.cover_page_clasmod},
		{5,R.string.cover_page_classic,R.drawable.cover_page_classic},
		{6,R.string.cover_page_confidential,R.drawable.cover_page_confidential},
		{7,R.string.cover_page_contempo,R.drawable.cover_page_contempo},
		{8,R.string.cover_page_elegant,R.drawable.cover_page_elegant},
		{9,R.string.cover_page_express,R.drawable.cover_page_express},
		{10,R.string.cover_page_formal,R.drawable.cover_page_formal},
		{11,R.string.cover_page_jazzy,R.drawable.cover_page_jazzy},
		{12,R.string.cover_page_modern,R.drawable.cover_page_modern},
		{13,R.string.cover_page_urgent,R.drawable.cover_page_urgent}};

	@Override
	public int getDefaultPage() {		
		// Index 7 is the contempo row.
		return 7;
	}
}
