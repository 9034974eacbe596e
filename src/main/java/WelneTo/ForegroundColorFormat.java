/*
 * Format with code "FG" and type 4 that carries only a foreground color, has no background, and
 * takes its label from the color's name.
 */
package WelneTo;

class ForegroundColorFormat extends FormatBase
{
    private ColorRef color;
    
    public ForegroundColorFormat(ColorRef color)
    {
        this.color = color;
    }
    
    @Override
    public String getCode() { return "FG"; }
    
    /**
     * Needs a non-null color; the constructor stores whatever it is given.
     */
    @Override
    public String getLabel() { return color.getName(); }

    @Override
    public int getType() { return 4; }
    
    @Override
    public ColorRef getForeground() { return color; }
    
    @Override
    public ColorRef getBackground() { return null; }
}
