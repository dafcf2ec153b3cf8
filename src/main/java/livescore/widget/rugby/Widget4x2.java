/*
 * Sets up the 4x2 widget with a fixed layout and seven matches, whatever the screen size.
 */
package livescore.widget.rugby;

public class Widget4x2 extends WidgetTemplate
{	
	@Override
	public Class<?> getWidgetClass()
	{
		return Widget4x2.class;
	}
	
	@Override
    public int getLayoutID()
    {
    	return R.layout.widget4x2;
    }	

	@Override
    public int getMatchesOnScreen()
    {
    	return 7;
    }
}
