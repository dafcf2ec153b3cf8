/*
 * Sets up the 4x3 widget, choosing its layout and number of matches from the screen height.
 */
package livescore.widget.rugby;

import livescore.widget.rugby.helper.WidgetHelper;

public class Widget4x3 extends WidgetTemplate
{	
	@Override
	public Class<?> getWidgetClass()
	{
		return Widget4x3.class;
	}
	
	@Override
    public int getLayoutID()
    {
		// Up to LDPI gives the _320 layout and 10 matches; up to MDPI, _480 and 12; taller
		// screens, the default and 14.
		if(WidgetHelper.getMetricsHeightPixels() <= LDPI)
			return R.layout.widget4x3_320;
		else if(WidgetHelper.getMetricsHeightPixels() <= MDPI)
			return R.layout.widget4x3_480;
		else
			return R.layout.widget4x3;
    }	
	
	@Override
    public int getMatchesOnScreen()
    {
		if(WidgetHelper.getMetricsHeightPixels() <= LDPI)
			return 10;
		else if(WidgetHelper.getMetricsHeightPixels() <= MDPI)
			return 12;
		else
			return 14;
    }
}
