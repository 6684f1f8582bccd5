/*
 * Two static entry points for the native side. sendEmail builds a send intent with recipients,
 * subject, body and shareable URIs for the readable attachment files, then launches it.
 * createFileFromBinaryData writes bytes into an attachments folder under the exchange directory
 * and returns the path, which can then be passed to sendEmail as an attachment.
 */
package com.e1c.mobile;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.text.Html;
import android.webkit.MimeTypeMap;

import androidx.annotation.Keep;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;

public class MailToolsImpl
{
	@Keep
	static public void sendEmail(String[] recipients, String[] cc, String[] bcc, String subject, String bodyText,
		String bodyHtml, String[] attachments, String dialogTitle)
	{
		Intent emailIntent;
		// attachments must be non-null. Any non-empty array selects ACTION_SEND_MULTIPLE, even
		// when no file turns out readable, so the stream list may be empty.
		if (attachments.length > 0)
		{
			ArrayList<Uri> uris = new ArrayList<Uri>();
			emailIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
			for (String s: attachments)
			{
				if (s == null)
					continue;
				File attachment = new File(s);
				if (attachment.exists() && attachment.canRead())
				{
					Uri uri = ExFileProvider.toShareableUri(App.sActivity, attachment.getAbsolutePath());
					uris.add(uri);
				}
			}
			emailIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
		}
		else
			emailIntent = new Intent(Intent.ACTION_SEND);

		// setFlags replaces all flags; the grant gives the receiving mail app read access to the
		// shared URIs.
		emailIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

		// On API 23 and later, the mailto selector limits the candidates to mail apps while the
		// SEND action still carries the attachments; older versions filter by MIME type instead.
		if (Build.VERSION.SDK_INT >= 23)
			emailIntent.setSelector(new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:")));
		else
			emailIntent.setType("message/rfc822");

		emailIntent.putExtra(Intent.EXTRA_EMAIL, recipients);
		emailIntent.putExtra(Intent.EXTRA_CC, cc);
		emailIntent.putExtra(Intent.EXTRA_BCC, bcc);
		emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
		CharSequence text = bodyText;
		// An empty plain body is filled from the HTML converted to text, when there is HTML; this
		// requires bodyText to be non-null.
		if (bodyText.isEmpty() && bodyHtml != null)
		{
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
				text = Html.fromHtml(bodyHtml, Html.FROM_HTML_MODE_LEGACY);
			else
				text = Html.fromHtml(bodyHtml);
		}
		// An empty text, including HTML that converts to nothing, adds no EXTRA_TEXT.
		if (text.length() > 0)
			emailIntent.putExtra(Intent.EXTRA_TEXT, text);
		if (bodyHtml != null && bodyHtml.length() > 0)
			emailIntent.putExtra(Intent.EXTRA_HTML_TEXT, bodyHtml);

		Intent ei = emailIntent;
		// On Android 13 and later the intent is wrapped in a chooser titled dialogTitle; otherwise
		// it is launched directly and dialogTitle is not used.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
			ei = Intent.createChooser(emailIntent, dialogTitle);
		App.startActivityIntent(ei, true, 0);
	}

	@Keep
	static public String createFileFromBinaryData(byte []binaryData, String fileName, String contentType)
	{
		try
		{
			String directoryPath = Utils.getExchangeDirectory() + "/attachments/";

			File directory = new File(directoryPath);
			directory.mkdirs();

			if (fileName == null || fileName.isEmpty())
			{
				String ext = MimeTypeMap.getSingleton().getExtensionFromMimeType(contentType);
				// Without a name, the file is named after the current time in milliseconds, plus
				// an extension mapped from the MIME type, for example "<millis>.pdf" for
				// "application/pdf".
				fileName = "" + new Date().getTime();
				if (ext != null && !ext.isEmpty())
					fileName = fileName + "." + ext;
			}

			String path = directoryPath + fileName;
			File file = new File(path);

			// Comparing canonical paths with a trailing separator rejects names that resolve
			// outside the folder, such as "../x".
			if (!file.getCanonicalPath().startsWith(directory.getCanonicalPath() + File.separator))
				return null;

			// An existing file of the same name is overwritten, because FileOutputStream truncates
			// it.
			if (file.exists() || file.createNewFile())
			{
				try (FileOutputStream os = new FileOutputStream(file))
				{
					os.write(binaryData);
				}
				return file.getAbsolutePath();
			}
		}
		catch (FileNotFoundException e)
		{
			e.printStackTrace();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}

		// Reached after an I/O failure or when the name resolves outside the folder.
		return null;
	}
}
