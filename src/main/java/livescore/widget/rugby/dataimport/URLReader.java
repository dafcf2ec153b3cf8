/*
 * Downloads a URL's body as text through a 4096-character buffer, logging any IOException through
 * DebugHelper instead of throwing it.
 */
package livescore.widget.rugby.dataimport;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;

import livescore.widget.rugby.helper.DebugHelper;

public class URLReader
{
	/**
	 * The whole body of the page at the URL, read as UTF-8. A page that cannot be read gives what
	 * was read of it, at least an empty string.
	 */
	public static String ReadURL(String url)
	{
		StringBuilder body = new StringBuilder();
		try
		{
			Reader reader = new InputStreamReader(new URL(url).openStream(), "UTF-8");
			char[] buffer = new char[4096];
			// read gives -1 only at end of stream; each chunk appends just the count it filled, so
			// a short last read adds no stale characters.
			for (int read = reader.read(buffer); read > -1; read = reader.read(buffer))
			{
				body.append(buffer, 0, read);
			}
			reader.close();
		}
		catch (IOException e)
		{
			DebugHelper.AddException(e, "URLReader " + url);
		}
		return body.toString();
	}
}
