/*
 * Sets up the 4x4 widget, choosing its layout and number of matches from the screen height.
 */
package livescore.widget.rugby;

import livescore.widget.rugby.helper.WidgetHelper;

public class Widget extends WidgetTemplate
{
	@Override
	public Class<?> getWidgetClass()
	{
		return Widget.class;
	}
	
	@Override
    public int getLayoutID()
    {
		// Up to LDPI gives the _320 layout and 13 matches; up to MDPI, _480 and 18; taller
		// screens, the default and 20.
		if(WidgetHelper.getMetricsHeightPixels() <= LDPI)
			return R.layout.widget4x4_320;
		else if(WidgetHelper.getMetricsHeightPixels() <= MDPI)
			return R.layout.widget4x4_480;
		else
			return R.layout.widget4x4;
    }	
	
	@Override
    public int getMatchesOnScreen()
    {
		if(WidgetHelper.getMetricsHeightPixels() <= LDPI)
			return 13;
		else if(WidgetHelper.getMetricsHeightPixels() <= MDPI)
			return 18;
		else
	    	return 20;
    }
}
