/*
 * Bridges the Android system clipboard to native code through static methods that read and write
 * the primary clip of App.sActivity. Each value getter calls getClipOfType, which yields the clip
 * only when its description lists the wanted MIME type, and then takes the first usable item.
 * Setters go through setClip, which lists text/plain beside any specific type. Date and numeric
 * values also travel as the last path segment of a content URI, which getDate and getNumeric read
 * back. setClipboardListener keeps at most one change listener, which forwards each change to
 * NativeOnClipboardChange.
 */
package com.e1c.mobile;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.PersistableBundle;
import android.text.Html;
import android.util.Log;

import androidx.annotation.Keep;

public class Clipboard
{
	@Keep
	public static String getDate()
	{
		ClipData clip = getClipOfType("com.e1c.mobile/date");
		if (clip == null)
			return null;
		
		for (int i = 0; i < clip.getItemCount(); i++)
		{
			Uri uri = clip.getItemAt(i).getUri();
			if (uri != null)
				return uri.getLastPathSegment();
		}
		
		return null;
	}
	
	@Keep
	public static String getFiles()
	{
		ClipData clip = getClipOfType(ClipDescription.MIMETYPE_TEXT_URILIST);
		if (clip == null)
			return null;

		Log.d("1C", "clip.getItemCount()" + clip.getItemCount());

		String result = null;
		for (int i = 0; i < clip.getItemCount(); i++)
		{
			ClipData.Item item = clip.getItemAt(i);
			Log.d("1C", "item " + item);

			Uri uri = item.getUri();
			String text;
			if (uri != null)
				text = uri.toString();
			else
			{
				CharSequence cs = item.getText();
				if (cs == null)
					continue;

				text = cs.toString();
			}

			// Entries are joined with semicolons, so URIs a and b give "a;b". Items with neither a
			// URI nor text are skipped, and if every item is skipped the result stays null.
			result = result != null ? result + ";" + text : text;
		}

		if (result != null)
		{
			Log.d("1C", "result=" + result);
			return result;
		}

		return null;
	}
	
	@Keep
	public static String getHtml()
	{
		ClipData clip = getClipOfType(ClipDescription.MIMETYPE_TEXT_HTML);
		if (clip == null)
			return null;

		for (int i = 0; i < clip.getItemCount(); i++)
		{
			String html = clip.getItemAt(i).getHtmlText();
			if (html != null)
				return html;
		}

		return null;
	}

	@Keep
	public static String getNumeric()
	{
		// Uses the same URI-path scheme as getDate; setNumeric writes it.
		ClipData clip = getClipOfType("com.e1c.mobile/numeric");
		if (clip == null)
			return null;
		
		for (int i = 0; i < clip.getItemCount(); i++)
		{
			Uri uri = clip.getItemAt(i).getUri();
			if (uri != null)
				return uri.getLastPathSegment();
		}
		
		return null;
	}
		
	@Keep
	public static String getPlainText()
	{
		ClipData clip = getClipOfType(ClipDescription.MIMETYPE_TEXT_PLAIN);
		if (clip != null)
		{
			for (int i = 0; i < clip.getItemCount(); i++)
			{
				CharSequence text = clip.getItemAt(i).getText();
				if (text != null)
					return text.toString();
			}
		}
		
		// When no plain-text item exists, the HTML flavour is turned into text with its markup
		// dropped. A runtime failure while parsing is swallowed and gives null.
		String html = getHtml();
		if (html != null)
		{
			try
			{
				CharSequence text = Html.fromHtml(html);
				if (text != null)
					return text.toString();
			}
			catch (RuntimeException e)
			{
			}
		}
		return null;
	}

	@Keep
	public static String getRTF()
	{
		ClipData clip = getClipOfType("text/rtf");
		if (clip == null)
			return null;
		
		for (int i = 0; i < clip.getItemCount(); i++)
		{
			CharSequence text = clip.getItemAt(i).getText();
			if (text != null)
				return text.toString();
		}
		
		return null;
	}

	@Keep
	public static boolean hasType(int type)
	{
		Activity activity = App.sActivity;
		if (activity == null)
			return false;
		
		ClipboardManager clipboard = (ClipboardManager)activity.getSystemService(Context.CLIPBOARD_SERVICE);
		if (clipboard == null || !clipboard.hasPrimaryClip())
			return false;
		
		// Codes map to MIME types: 5 is HTML, 4 a URI list, 2 numeric and 1 date. Code 0 also
		// accepts HTML, since getPlainText can convert it. Any other code, 3 included, gives
		// false.
		ClipDescription desc = clipboard.getPrimaryClipDescription();	
		if (type == 5)
			return desc.hasMimeType(ClipDescription.MIMETYPE_TEXT_HTML);
		else if (type == 4)
			return desc.hasMimeType(ClipDescription.MIMETYPE_TEXT_URILIST);
		else if (type == 2)
			return desc.hasMimeType("com.e1c.mobile/numeric");
		else if (type == 1)
			return desc.hasMimeType("com.e1c.mobile/date");
		else if (type != 0)
			return false;
	
		return desc.hasMimeType(ClipDescription.MIMETYPE_TEXT_PLAIN)
			|| desc.hasMimeType(ClipDescription.MIMETYPE_TEXT_HTML);
	}
		
	public static void setClip(Context context, String label, String text, String value, String type, String html, boolean sensitive)
	{
		if (context == null)
			return;
		
		ClipboardManager clipboard = (ClipboardManager)context.getSystemService(Context.CLIPBOARD_SERVICE);
		if (clipboard == null)
			return;

		ClipData clip;
		String[] types;
		// text/plain is always listed, so readers of plain text get the item's text, which is
		// value.
		if (type != null)
			types = new String[]{type, ClipDescription.MIMETYPE_TEXT_PLAIN};
		else
			types = new String[]{ClipDescription.MIMETYPE_TEXT_PLAIN};
		
		ClipData.Item temp;
		Uri uri;
		// Only HTML items carry the html markup. The type comparison ignores case.
		if (type != null && ClipDescription.MIMETYPE_TEXT_HTML.compareToIgnoreCase(type) == 0)
		{
			uri = text != null ? Uri.parse("content://" + type + "/" + text) : null;
			temp = new ClipData.Item(value, html, null, uri);
		}
		else
		{
			uri = text != null ? Uri.parse("content://" + type + "/" + text) : null;
			temp = new ClipData.Item(value, null, uri);
		}

		clip = new ClipData(label, types, temp);
		// The sensitive extra is only set from API 33 on. On older devices the clip is set without
		// it.
		if (sensitive && Build.VERSION.SDK_INT >= 33)
		{
			PersistableBundle bundle = new PersistableBundle();
			bundle.putBoolean("android.content.extra.IS_SENSITIVE", true);
			clip.getDescription().setExtras(bundle);
		}
		
		clipboard.setPrimaryClip(clip);
	}
		
	@Keep
	public static void setDate(String value, String date, boolean sensitive)
	{
		// value goes into the URI path that getDate reads back, while date becomes the item text
		// that plain-text readers see.
		setClip(App.sActivity, "date", value, date, "com.e1c.mobile/date", null, sensitive);
	}
	
	@Keep
	public static void setHtmlText(String text, String value, boolean sensitive)
	{
		setClip(App.sActivity, "html", null, value, ClipDescription.MIMETYPE_TEXT_HTML, text, sensitive);
	}

	@Keep
	public static void setNumeric(String value, String numeric, boolean sensitive)
	{
		setClip(App.sActivity, "numeric", value, numeric, "com.e1c.mobile/numeric", null, sensitive);
	}
	
	@Keep
	public static void setPlainText(String value, boolean sensitive)
	{
		setClip(App.sActivity, "text", null, value, null, null, sensitive);
	}

	@Keep
	public static void setRTF(String value, boolean sensitive)
	{
		setClip(App.sActivity, "text", null, value, "text/rtf", null, sensitive);
	}

	/**
	 * Returns null when there is no activity, no clipboard service or no clip, or when the clip
	 * does not list type. Otherwise it returns the whole primary clip.
	 */
	public static ClipData getClipOfType(String type)
	{
		Activity activity = App.sActivity;
		if (activity == null)
			return null;
		
		ClipboardManager clipboard = (ClipboardManager)activity.getSystemService(Context.CLIPBOARD_SERVICE);
		if (clipboard == null || !clipboard.hasPrimaryClip())
			return null;
		
		if (!clipboard.getPrimaryClipDescription().hasMimeType(type))
			return null;
		
		return clipboard.getPrimaryClip();
	}
			
	public static ClipboardManager.OnPrimaryClipChangedListener clipChangeListener;
	
	public static native void NativeOnClipboardChange();

	@Keep
	public static void setClipboardListener(boolean on)
	{
		// Only one listener is kept; enabling twice is a no-op, and disabling removes and clears
		// it so it can be enabled again. Without an activity nothing changes.
		if (App.sActivity == null)
			return;
		ClipboardManager clipboard = (ClipboardManager)App.sActivity.getSystemService(Context.CLIPBOARD_SERVICE);
		if (on)
		{
	    	if (clipChangeListener != null)
	    		return;
	    	
	    	// Runs on every primary clip change and only notifies native code; no clip data is
	    	// passed along.
	    	clipChangeListener = () ->
	    	{
	    		NativeOnClipboardChange();
	        };
	    	
	    	clipboard.addPrimaryClipChangedListener(clipChangeListener);
		}
		else if (clipChangeListener != null)
		{
			clipboard.removePrimaryClipChangedListener(clipChangeListener);
			clipChangeListener = null;
		}
	}
}
