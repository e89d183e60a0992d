/*
 * Display and logging helpers: coloring the value substituted into a format string, and masking
 * letters and digits with "*". Both masking methods return the input unchanged when
 * BUILD.TRACES_TO_LOGCAT_ENABLED is set.
 */
package com.ixlevan.android.utils.ui;

import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.style.CharacterStyle;

import com.lorsatec.android.config.BUILD;

public class TextFormatUtils {

	public static CharSequence StringFormatWithColor(String str, final int color, Object formatText ){

		int startInd = getStartInd(str);
        if(startInd == -1){
            // A string with none of the three recognized placeholders cannot be colored, so the
            // method fails immediately.
            throw  new RuntimeException("input string should contain format characters");
        }
        // The span starts where the placeholder sat and covers the length of formatText as a
        // string. For "Calls: %d" with 12, that gives start 7 and end 9, covering "12". The
        // indices line up only if no text before the placeholder changes length when formatted.
        int endInd = startInd + formatText.toString().length();

		String strToBold = String.format(str, formatText);
		SpannableStringBuilder builder = new SpannableStringBuilder(strToBold);

		CharacterStyle span = new CharacterStyle() {
			@Override
			public void updateDrawState(TextPaint tp) {
				tp.setColor(color);
			}
		};

		builder.setSpan(span, startInd, endInd, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
		return builder;
	}

	private static int getStartInd(String str){
		// Tries "%1$s", then "%d", then "%s", and returns the first index found or -1.
		int startInd = str.indexOf("%1$s");

        if(startInd == -1){
            startInd = str.indexOf("%d");
        }

        if(startInd == -1){
            startInd = str.indexOf("%s");
        }

		return startInd;
	}
       
      /**
     * Replace letters and digits other than the last 4 characters with "*".
     * remark: space and "+" are kept
     */
    public static String maskSensitiveInfoLeave4(long input){
      	return maskSensitiveInfoLeaveLast4(String.valueOf(input));
    }
    
    /**
     * Masks every letter and digit in the number's decimal form; a minus sign stays visible.
     */
    public static String maskSensitiveInfo(long input){
      	return maskSensitiveInfo(String.valueOf(input));
    }
    
    /**
     * NOT just English phone number format, but ALL the number format.
     */
    public static String maskSensitiveInfoLeaveLast4(String input){

        // Null or empty input, and input of four characters or fewer, is returned unchanged.
        if( android.text.TextUtils.isEmpty(input)  || input.length() <= 4 || BUILD.TRACES_TO_LOGCAT_ENABLED ) return input;

        // Counts by position, separators included: "+1 650 5551234" has 14 characters, so letters
        // and digits before index 10 are hidden, giving "+* *** ***1234".
        final int hideLength = input.length() - 4;

        StringBuilder maskBuilder = new StringBuilder();
        for( int i = 0 ; i < input.length() ; i++ ){
            final char ch = input.charAt(i);
            if( Character.isLetterOrDigit( ch ) ){
                if( i < hideLength ) maskBuilder.append("*");
                else maskBuilder.append( ch );
            }else{
                maskBuilder.append(ch);
            }
        }

        return maskBuilder.toString();
    }


    public static String maskSensitiveInfo(String input){

        if( android.text.TextUtils.isEmpty(input)  ||   BUILD.TRACES_TO_LOGCAT_ENABLED ) return input;

        // Because hideLength equals the length, every letter and digit becomes "*" and only other
        // characters survive; for example, "ab-12" gives "**-**".
        final int hideLength = input.length();

        StringBuilder maskBuilder = new StringBuilder();
        for( int i = 0 ; i < input.length() ; i++ ){
            final char ch = input.charAt(i);
            if( Character.isLetterOrDigit( ch ) ){
                if( i < hideLength ) maskBuilder.append("*");
                else maskBuilder.append( ch );
            }else{
                maskBuilder.append(ch);
            }
        }

        return maskBuilder.toString();
    }
}
