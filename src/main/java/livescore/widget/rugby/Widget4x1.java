/*
 * Sets up the 4x1 widget with a fixed layout and two matches, whatever the screen size.
 */
package livescore.widget.rugby;

public class Widget4x1 extends WidgetTemplate
{	
	@Override
	public Class<?> getWidgetClass()
	{
		return Widget4x1.class;
	}
	
	@Override
    public int getLayoutID()
    {
    	return R.layout.widget4x1;
    }	
	
	@Override
    public int getMatchesOnScreen()
    {
    	return 2;
    }
}
