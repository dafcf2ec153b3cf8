/*
 * Holds only the shared "MSG" key constant and no behavior.
 */
package livescore.widget.rugby.dataimport;

public class URLReaderService 
{
	public static final String MSG = "MSG";
}
