/*
 * Static helpers for the fax-out feature. They record local files as attachment rows through the
 * content resolver, derive base names, extensions and type codes from file names, and format byte
 * sizes for display. They also turn FaxOutDAO cursors into DocumentItem, OutBoxItem and
 * ExpandableEditTextContact lists. Renaming changes both the file on disk and its row, and moves
 * the file back when the row update fails. Failed-fax notifications share static state: each post
 * takes a new negative id and records it, so clearFailedFaxNotification can cancel them all and
 * reset the counter.
 */
package com.ixlevan.android.faxout;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import com.lorsatec.android.logging.EngLog;
import com.lorsatec.android.logging.MktLog;
import com.ixlevan.android.IxleVanApp;
import com.ixlevan.android.encryption.CurrentUserSettings;
import com.ixlevan.android.messages.MessageValidator;
import com.ixlevan.android.messages.MessagesNotification;
import com.ixlevan.android.provider.UriHelper;
import com.ixlevan.android.utils.ui.widget.ExpandableEditTextContact;
import com.ringcentralapp.android.R;

import java.io.File;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FaxOutUtils
{
	/**
	 * Cached system service, set on each failure post or lazily when notifications are cleared.
	 */
	private static NotificationManager notifyCationManager;
	/**
	 * Ids of every failed-fax notification posted since the last clear; clearFailedFaxNotification
	 * cancels each one.
	 */
	private static ArrayList<Integer> notificationList = new ArrayList<Integer>();
	/**
	 * Last id handed out. It is pre-decremented before each post, so ids run -2, -3, and so on,
	 * and it is reset to -1 on clear.
	 */
	private static int notificationNumber = -1;
	
	/**
	 * Binary units: the thresholds for bytes, KB and MB in getDocumentSize.
	 */
	private static long KB_SIZE = 1024;
	private static long M_SIZE = 1024*1024;
	
	/**
	 * Inserts one attachment row describing file, but only when the file exists and is readable.
	 * It returns true only if the insert did not throw. ATT_ID, FILE_PATH and FILE_URI all hold
	 * the path, so the attId later read back from this row is the file path.
	 */
	public static boolean saveDocumentInfoToDb( Context context
			                                  , File file
			                                  , int fromSource
			                                  )
	{
		boolean isSuccess = false;
		if( file.exists() && file.canRead() )
		{
			ContentValues cv = new ContentValues();
			cv.put( "mailboxId", CurrentUserSettings.getSettings( context ).getCurrentMailboxId() );
			cv.put( "ATT_ID", file.getPath() );
			// The lowercased extension becomes its position in TYPE_EXTENSION; an unknown
			// extension gets 0.
			cv.put( "FILE_KIND", getExtensionNameNum( getExtensionName( file.getName() ) ) );
			cv.put( "FILE_NAME", getName( file.getName() ) );
			cv.put( "FILE_PATH", file.getPath() );
			cv.put( "FILE_SIZE", file.length() );
			cv.put( "FILE_URI", file.getPath() );
			cv.put( "FULL_NAME", file.getName() );
			// Stores 1 for a directory and 0 for a plain file.
			cv.put( "IS_LEFT", file.isDirectory() ? 1 : 0 );
			cv.put( "FILE_LAST_MODIFIED", file.lastModified() );
			cv.put( "PARENT_ATT_ID", file.getParent() );
			cv.put( "SOURCES", fromSource);
			// 1 marks a document of the list (FaxOutDAO's document queries); a fax's own copies use 2.
			cv.put( "ATT_MAIN_PATH", 1 );
			cv.put( "CREATED",  System.currentTimeMillis() );
			Uri uri = UriHelper.getUri( "attachment" );
			try
			{
				// Any Throwable from the provider is logged and turned into a false result rather
				// than propagated.
				context.getContentResolver().insert( uri, cv );
				isSuccess = true;
			}
			catch (Throwable t)
			{
				MktLog.e("[RC]FaxOutUtils", "saveDocumentInfoToDb error: "+t.toString() );
			}
		}
		return isSuccess;
	}
	
	/**
	 * Cuts at the last dot: "report.final.pdf" gives "report.final", ".hidden" gives "", and a
	 * name without a dot comes back unchanged.
	 */
	public static String getName( String filename )
	{
		int pointIndex = filename.lastIndexOf( "." );
		if( pointIndex >= 0 )
		{
			return filename.substring( 0, pointIndex );
		}
		return filename;
	}
	
	/**
	 * Text after the last dot, lowercased: "A.PDF" gives "pdf", while "a." and a name without a
	 * dot both give "".
	 */
	public static String getExtensionName( String filename )
	{
		int pointIndex = filename.lastIndexOf( "." );
		if( pointIndex < 0 )
		{
			return "";
		}
		String extensionName = filename.substring( pointIndex + 1 );
		return extensionName.toLowerCase();
	}
	
	/**
	 * Returns the position of the first TYPE_EXTENSION whose fileName() matches ignoring case. The
	 * result is 0 both for no match and for a match on the first entry.
	 */
	public static int getExtensionNameNum( String extensionName )
	{
		int extensionNum = 0;
		FaxOutDocumentType.TYPE_EXTENSION extensions[] = FaxOutDocumentType.TYPE_EXTENSION.values();
		for( int i = 0; i < extensions.length; i++ )
		{
			if( extensionName.equalsIgnoreCase( extensions[i].fileName() ) )
			{
				extensionNum = i;
				break;
			}
		}
		return extensionNum;
	}
	
	/**
	 * True only for the extension "pdf" in any case, since getExtensionName already lowercases it.
	 */
	public static boolean isFilePdfDocument( String filename )
	{
		String fileExtension = getExtensionName( filename );
		if(fileExtension.toLowerCase().equals( "pdf" ))
		{
			return true;
		}
		return false;
	}
	
	/**
	 * Case-insensitive membership test against TYPE_EXTENSION; a null or empty extension returns
	 * false without scanning.
	 */
	public static boolean isFileTypeSupported( String fileExtension )
	{
		boolean isSupported = false;
		if( !TextUtils.isEmpty(fileExtension) )
		{
			FaxOutDocumentType.TYPE_EXTENSION extensions[] = FaxOutDocumentType.TYPE_EXTENSION.values();
			for( int i = 0; i < extensions.length; i++ )
			{
				if( fileExtension.equalsIgnoreCase( extensions[i].fileName() ) )
				{
					isSupported = true;
					break;
				}
			}
		}
		
		return isSupported;
	}
	
	/**
	 * Unlike the two lookups above, this match is case-sensitive, so the extension must be in the
	 * exact case of fileName(). With no match it returns "" rather than null.
	 */
	public static String getContentType( String fileExtension )
	{
		FaxOutDocumentType.TYPE_EXTENSION extensions[] = FaxOutDocumentType.TYPE_EXTENSION.values();
		for( int i = 0; i < extensions.length; i++ )
		{
			if( fileExtension.equals( extensions[i].fileName() ) )
			{
				return extensions[i].contentType();
			}
		}
		return "";
	}
	
	/**
	 * Inserts the number before the last dot: ("a.pdf", 2) gives "a(2).pdf". Without a dot the
	 * number is appended bare: ("notes", 2) gives "notes2".
	 */
	public static String reName( String filename, int duplicatedNumber )
	{
		String newFileName = "";
		int pointIndex = filename.lastIndexOf( "." );
		if( pointIndex < 0 )
		{
			newFileName = filename + String.valueOf( duplicatedNumber );
		}
		else
		{
			String fileName = filename.substring( 0, pointIndex );
			String extensionName = filename.substring( pointIndex );
			newFileName = fileName + "(" + duplicatedNumber + ")" + extensionName;
		}
		return newFileName;
	}
	
	/**
	 * Reads the row at the cursor's current position without moving it, using fixed indexes: 1
	 * attId, 3 type, 4 size, 5 path, 10 created, 11 full name, 12 source. The caller's projection
	 * must have that order. A null cursor is logged and yields null.
	 */
	public static DocumentItem getDocumentItem( Cursor cursor )
	{
		DocumentItem documentItem = null;
		if( cursor == null )
		{
			EngLog.e("[RC]FaxOutUtils", "get document item cursor is null" );
		}
		else
		{
			documentItem = new DocumentItem();
			documentItem.attId = cursor.getString( 1 );
			documentItem.encryptedDocumentPath = cursor.getString( 5 );
			documentItem.documentFullName = cursor.getString( 11 );
			documentItem.documentSize = cursor.getLong( 4 );
			documentItem.documentType = cursor.getInt( 3 );
			documentItem.createTime = cursor.getLong( 10 );
			documentItem.source = cursor.getInt( 12 );
		}
		return documentItem;
	}
	
	/**
	 * Picks the unit by size, formats with one decimal, and drops a trailing ".0". For example,
	 * 1536 becomes 1.5 and "1.5" plus the KB string, and 2048 becomes "2.0" then "2". At 1048575
	 * bytes, 1023.999 rounds to "1024.0", so the text reads 1024 KB, not 1 MB.
	 */
	public static String getDocumentSize( Context context, long size )
	{
		String sizeExpression = "";
		DecimalFormat df = new DecimalFormat( "#.0" );
		if( size < KB_SIZE )
		{
			sizeExpression = modifyDocumentSize( df.format( (double)size ) );
			// The "#.0" pattern formats 0 as ".0", and trimming that leaves "", so zero bytes need
			// this explicit "0".
			if(TextUtils.isEmpty( sizeExpression ) )
			{
				sizeExpression = "0" + context.getString( R.string.file_size_bytes );
			}
			else
			{
				sizeExpression += context.getString( R.string.file_size_bytes );
			}
		}
		else if( size < M_SIZE )
		{
			double sizeKb = (double)size / KB_SIZE;
			sizeExpression = df.format( sizeKb );
			sizeExpression = modifyDocumentSize( sizeExpression ) + context.getString( R.string.file_size_kb );
		}
		else
		{
			double sizeMb = (double)size / M_SIZE;
			sizeExpression = df.format( sizeMb );
			sizeExpression = modifyDocumentSize( sizeExpression ) + context.getString( R.string.file_size_mb );
		}
		return sizeExpression;
	}
	
	/**
	 * Drops the fraction only when the text after the first '.' is exactly "0": "2.0" gives "2",
	 * ".0" gives "", and "1.5" is unchanged.
	 */
	private static String modifyDocumentSize( String sizeExpression )
	{
		int pointLocation = sizeExpression.indexOf( "." );
		String pointRightExpression = sizeExpression.substring( pointLocation + 1 );
		if( pointRightExpression.equals( "0" ) )
		{
			sizeExpression = sizeExpression.substring( 0, pointLocation );
		}
		return sizeExpression;
	}
	
	/**
	 * Walks the whole document cursor with the same column indexes as getDocumentItem, except that
	 * source is not read. It returns null rather than an empty list when the cursor is null or has
	 * no rows, and it closes the cursor on both branches.
	 */
	public static ArrayList<DocumentItem> getDocumentArrayList( Context context )
	{
		Cursor cursor = FaxOutDAO.getDocumentCursor( context );
		DocumentItem documentItem = null;
		ArrayList<DocumentItem> documentArrayList = null;
		if( cursor != null && cursor.moveToFirst() )
		{
			documentArrayList = new ArrayList<DocumentItem>();
			while(!cursor.isAfterLast())
			{
				documentItem = new DocumentItem();
				documentItem.attId = cursor.getString( 1 );
				documentItem.encryptedDocumentPath = cursor.getString( 5 );
				documentItem.documentFullName = cursor.getString( 11 );
				documentItem.documentSize = cursor.getLong( 4 );
				documentItem.documentType = cursor.getInt( 3 );
				documentItem.createTime = cursor.getLong( 10 );
				documentArrayList.add( documentItem );
				cursor.moveToNext();
			}
			if( cursor != null && !cursor.isClosed() )
			{
				cursor.close();
				cursor = null;
			}
		}
		else
		{
			if( cursor != null && !cursor.isClosed() )
			{
				cursor.close();
				cursor = null;
			}
		}
		return documentArrayList;
	}
	
	/**
	 * Returns 0 on success, or when the name is unchanged, and otherwise an ERROR_CODE value. The
	 * checks run in this order: empty name, null item, backslash, forbidden characters, same base
	 * name, missing source file, existing target. newName is a base name only, and the old
	 * extension is kept, so renaming "scan.pdf" to "invoice" targets parent + "/invoice.pdf".
	 */
	public static int reNameRCDocument( Context context, String newName, DocumentItem documentItem )
	{
		int errorCode = 0;
		if( TextUtils.isEmpty( newName ) )
		{
			errorCode = FaxOutDAO.ERROR_CODE.RENAME_FAILED_EMPTY.getCode();
		}
		else if (documentItem == null)
		{
			errorCode = FaxOutDAO.ERROR_CODE.RENAME_FAILED_UNKNOWN.getCode();
		}
		else if (newName.contains("\\"))
		{
			errorCode = FaxOutDAO.ERROR_CODE.RENAME_FAILED_INVALID.getCode();
		}
		else
		{
			// Requires one or more characters, none of which is / : * ? " < > | or %. The
			// backslash is not in this class, which is why it is rejected separately above.
			String regEx = "[^/:*?\"<>|%]{1,}";
			Pattern p = Pattern.compile( regEx );
			Matcher m = p.matcher( newName );
			if( !m.matches() )
			{
				errorCode = FaxOutDAO.ERROR_CODE.RENAME_FAILED_INVALID.getCode();
			}
			else
			{
				String existedRCDocumentPath = documentItem.encryptedDocumentPath;
				String existedRCDocumentName = documentItem.documentFullName;
				String attId = documentItem.attId;
				String extensionName = getExtensionName( existedRCDocumentName );
				// The comparison is case-sensitive, so "Scan" against a stored "scan.pdf" goes on
				// to rename the file.
				if (newName.equals( getName( existedRCDocumentName ) ))
				{
				    errorCode = 0;
				}
				else
				{
					File existedRCFile = new File( existedRCDocumentPath );
					if (existedRCFile == null || !existedRCFile.exists())
					{
						errorCode = FaxOutDAO.ERROR_CODE.RENAME_FAILED_UNKNOWN.getCode();
					}
					else
					{
						String parentPath = existedRCFile.getParent();
						String toRenamePath = parentPath + "/" + newName + "." + extensionName;
						File toReNameFile = new File( toRenamePath );
						// An existing target is reported as its own error code and never
						// overwritten.
						if( toReNameFile.exists() )
						{
							errorCode = FaxOutDAO.ERROR_CODE.RENAME_FAILED_EXIST.getCode();
						}
						else
						{
							try
							{
								boolean isSucess = existedRCFile.renameTo( toReNameFile );
								if( isSucess )
								{
									// The row is updated only after the disk rename succeeds. A
									// negative result moves the file back, so the row and the disk
									// keep the old name.
									if( FaxOutDAO.updateRCDocument( context, attId, toReNameFile ) >= 0 )
									{
										errorCode = 0;
									}
									else
									{
										toReNameFile.renameTo( existedRCFile );
										errorCode = FaxOutDAO.ERROR_CODE.RENAME_FAILED_UNKNOWN.getCode();
									}
								}
								else
								{
									errorCode = FaxOutDAO.ERROR_CODE.RENAME_FAILED_UNKNOWN.getCode();
								}
							}
							catch( Exception e )
							{
								MktLog.e( "[RC]FaxOutUtils", " rename rc document error: "+e.toString() );
								errorCode = FaxOutDAO.ERROR_CODE.RENAME_FAILED_UNKNOWN.getCode();
							}
						}
					}
				}
			}
		}
		return errorCode;
	}
	
	/**
	 * Builds the documents of one draft. This cursor has its own layout: 1 attId, 2 type, 3 name,
	 * 4 path, 5 source. It returns null when there are no rows. An exception partway through is
	 * logged, and the partly filled list is still returned.
	 */
	public static ArrayList<DocumentItem> getDocumentListFromDraft( Context context, String draftId )
	{
		Cursor documentCursor = null;
		ArrayList<DocumentItem> documentList = null;
		try
		{
			documentCursor = FaxOutDAO.getDocumentCursorFromDraft( context, draftId );
			DocumentItem documentItem = null;
			if( documentCursor != null && documentCursor.moveToFirst() )
			{
				documentList = new ArrayList<DocumentItem>();
				while(!documentCursor.isAfterLast())
				{
					documentItem = new DocumentItem();
					documentItem.attId = documentCursor.getString( 1 );
					documentItem.documentFullName = documentCursor.getString( 3 );
					documentItem.documentType = documentCursor.getInt( 2 );
					documentItem.encryptedDocumentPath = documentCursor.getString( 4 );
					documentItem.source = documentCursor.getInt( 5 );
					documentList.add( documentItem );
					documentCursor.moveToNext();
				}
			}
			// Closes the cursor on the normal path; the finally block covers the exception path.
			if( documentCursor != null && !documentCursor.isClosed() )
			{
				documentCursor.close();
				documentCursor = null;
			}
		}
		catch( Exception ex )
		{
			MktLog.e("[RC]FaxOutUtils", "getDocumentListFromDraft() error: ", ex);
		}
		finally
		{
			if( documentCursor != null && !documentCursor.isClosed() )
			{
				documentCursor.close();
				documentCursor = null;
			}
		}
		return documentList;
	}
	
	/**
	 * Builds recipient chips for a draft. The indexes match the order of
	 * OutBoxProjection.TO_PHONE_SUMMARY_PROJECTION (2 contact id, 3 lookup key, 4 name, 5 number,
	 * 6 phone data id). Unlike getDraftArrayList, each number's validity is recomputed with
	 * MessageValidator rather than read from the stored flag. It returns null when there are no
	 * rows or on error.
	 */
	public static ArrayList<ExpandableEditTextContact> getContactListFromDraft( Context context, String draftId )
	{
		Cursor phoneCursor = null;
		ArrayList<ExpandableEditTextContact> contactList = null;
		try
		{
			phoneCursor = FaxOutDAO.getFaxOutToPhoneCursor( context, draftId );
			ExpandableEditTextContact expandableEditTextContact = null;
			if( phoneCursor != null && phoneCursor.moveToFirst() )
			{
				contactList = new ArrayList<ExpandableEditTextContact>();
				while(!phoneCursor.isAfterLast())
				{
					String displayName = phoneCursor.getString( 4 );
					String phoneNumber = phoneCursor.getString( 5 );
					long phone_id = phoneCursor.getLong( 6 );
					long contact_id = phoneCursor.getLong( 2 );
					String lookup_key = phoneCursor.getString( 3 );
					int state = MessageValidator.validateToNumber( context, phoneNumber, true);
					boolean isValid = MessageValidator.isValid( state );
					expandableEditTextContact = new ExpandableEditTextContact( context, displayName, phoneNumber, isValid );
					expandableEditTextContact.setContactIDs( phone_id, contact_id, lookup_key );
					contactList.add( expandableEditTextContact );
					phoneCursor.moveToNext();
				}
			}
			if( phoneCursor != null && !phoneCursor.isClosed() )
			{
				phoneCursor.close();
				phoneCursor = null;
			}
		}
		catch( Exception ex )
		{
			MktLog.e("[RC]FaxOutUtils", "getContactListFromDraft() error: ", ex );
		}
		finally
		{
			if( phoneCursor != null && !phoneCursor.isClosed() )
			{
				phoneCursor.close();
				phoneCursor = null;
			}
		}
		return contactList;
	}
	
	/**
	 * Builds one OutBoxItem per draft row (1 id, 4 created). Each draft opens and closes its own
	 * recipient cursor. It returns null when there are no drafts.
	 */
	public static ArrayList<OutBoxItem> getDraftArrayList( Context context )
	{
		Cursor cursor = FaxOutDAO.getFaxOutDraftCursor( context );
		ArrayList<OutBoxItem> draftArrayList = null;
		if( cursor != null && cursor.moveToFirst() )
		{
			draftArrayList = new ArrayList<OutBoxItem>();
			while(!cursor.isAfterLast())
			{
				ArrayList<ExpandableEditTextContact> contactList = null;
				OutBoxItem outBoxItem = new OutBoxItem();
				outBoxItem.outBoxId = cursor.getString( 1 );
				outBoxItem.createTime = cursor.getLong( 4 );
				Cursor phoneCursor = FaxOutDAO.getFaxOutToPhoneCursor( context, outBoxItem.outBoxId );
				if( phoneCursor != null && phoneCursor.moveToFirst() )
				{
					contactList = new ArrayList<ExpandableEditTextContact>();
					while(!phoneCursor.isAfterLast())
					{
						String displayName = phoneCursor.getString( 4 );
						String phoneNumber = phoneCursor.getString( 5 );
						// Column 11 is the stored validity flag; only the value 1 counts as valid.
						int isStateValid = phoneCursor.getInt(11);
						if( TextUtils.isEmpty(displayName) )
						{
							displayName = phoneNumber;
						}
						// A recipient is skipped only when both its name and its number are empty;
						// otherwise the number serves as the label.
						if( !TextUtils.isEmpty(displayName) )
						{
							ExpandableEditTextContact expandableEditTextContact = new ExpandableEditTextContact( context, displayName, phoneNumber, isStateValid == 1 );
							contactList.add( expandableEditTextContact );
						}
						phoneCursor.moveToNext();
					}
				}
				if( phoneCursor != null && !phoneCursor.isClosed() )
				{
					phoneCursor.close();
					phoneCursor = null;
				}
				// An item with no usable recipients keeps a null contactList, not an empty one.
				if( contactList != null && contactList.size() > 0 )
				{
					outBoxItem.contactList = contactList;
				}
				draftArrayList.add( outBoxItem );
				cursor.moveToNext();
			}
			if( cursor != null && !cursor.isClosed() )
			{
				cursor.close();
				cursor = null;
			}
		}
		else
		{
			if( cursor != null && !cursor.isClosed() )
			{
				cursor.close();
				cursor = null;
			}
		}
		return draftArrayList;
	}
	
	/**
	 * Counts the rows of the outbox cursor; a null cursor counts as 0.
	 */
	public static int getOutBoxItemCounter( Context context )
	{
		MktLog.w("[RC]FaxOutUtils", "getOutBoxItemCounter()");
		int outBoxCounter = 0;
		Cursor cursor = FaxOutDAO.getOutBoxCursor( context );
		if(cursor != null)
		{
			outBoxCounter = cursor.getCount();
			cursor.close();
			cursor = null;
		}
		return outBoxCounter;
	}
	
	/**
	 * Posts one notification covering all failed faxes and does nothing when the failed cursor is
	 * empty. Exactly one failed fax gets a message that names its recipients; more than one gets a
	 * fixed message. updateOutBoxFailedNotification runs only after a notification was posted, and
	 * any Throwable is logged rather than rethrown.
	 */
	public static void sendFaxFailedNotifacation()
	{
		Context context = IxleVanApp.getContextRC();
		Cursor outBoxFailedCursor = FaxOutDAO.getOutBoxFailedNotificationCursor( context );
		try
		{
			if( outBoxFailedCursor != null && outBoxFailedCursor.moveToFirst() )
			{
				String contentText = "";
				int failedFaxNumber = outBoxFailedCursor.getCount();
				StringBuilder recipentBuilder = new StringBuilder();
				if( failedFaxNumber == 1 )
				{
					String failedOutBoxId = outBoxFailedCursor.getString( 1 );
					Cursor phoneCursor = FaxOutDAO.getFaxOutToPhoneCursor( context, failedOutBoxId );
					if( phoneCursor != null && phoneCursor.moveToFirst() )
					{
						int phoneCount = phoneCursor.getCount();
						while(!phoneCursor.isAfterLast())
						{
							String phoneName = phoneCursor.getString( 4 );
							String phoneNumber = phoneCursor.getString( 5 );
							if( TextUtils.isEmpty( phoneName ) )
							{
								phoneName = phoneNumber;
							}
							recipentBuilder.append( phoneName );
							// A separator is added only when another row follows, and it is " & "
							// before the last name. For example, A, B, C: after A the position 1 <
							// 2 gives ", ", after B the position 2 gives " & ", and the result is
							// "A, B & C". Two names give "A & B".
							if( phoneCursor.moveToNext() )
							{
								if( phoneCursor.getPosition() < phoneCount - 1 )
								{
									recipentBuilder.append( ", " );
								}
								else
								{
									recipentBuilder.append( " & " );
								}
							}
						}
					}
					if( phoneCursor != null && !phoneCursor.isClosed() )
					{
						phoneCursor.close();
						phoneCursor = null;
					}
					contentText = String.format( context.getString(R.string.file_notification_single_error_msg), recipentBuilder);
				}
				else
				{
					contentText = context.getString( R.string.file_notification_multiple_error_msg );
				}
				notifyCationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
				// The same new id is used as the notification id and as the PendingIntent request
				// code. Distinct request codes keep FLAG_UPDATE_CURRENT from replacing the intent
				// of an earlier notification.
				notificationList.add( --notificationNumber );
				Intent notificationIntent = new Intent(context, MessagesNotification.class);
				notificationIntent.putExtra( "FaxOut", true );
				notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
				PendingIntent contentIntent = PendingIntent.getActivity(context, notificationNumber, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
				NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context).setContentTitle( context.getString( com.ixlevan.wtl.R.string.app_name ) ).setContentText( contentText ).setSmallIcon( R.drawable.ic_stat_notify_fax ).setContentIntent( contentIntent ).setAutoCancel(true).setTicker( contentText).setDefaults( Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE );
				notifyCationManager.notify( notificationNumber, mBuilder.getNotification() );
				FaxOutDAO.updateOutBoxFailedNotification( context );
			}
		}
		catch( Throwable ex )
		{
			MktLog.e("[RC]FaxOutUtils",  "sendFaxFailedNotifacation() error:", ex );
		}
		finally
		{
			if( outBoxFailedCursor != null && !outBoxFailedCursor.isClosed() )
			{
				outBoxFailedCursor.close();
				outBoxFailedCursor = null;
			}
		}
	}
	
	/**
	 * Cancels every recorded id, empties the list and resets the counter, so the next post uses -2
	 * again. The context is used only when no manager is cached.
	 */
	public static void clearFailedFaxNotification( Context context )
	{
		if( notifyCationManager == null )
		{
			notifyCationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		}
		int listSize = notificationList.size();
		for( int i = 0; i < listSize; i++ )
		{
			notifyCationManager.cancel( notificationList.get( i ) );
		}
		notificationList.clear();
		notificationNumber = -1;
	}
	
}
