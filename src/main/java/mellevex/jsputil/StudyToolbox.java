/*
 * Tells whether a study's stored state marks it as an order; a study whose state can't be loaded
 * counts as not one.
 */
package mellevex.jsputil;

import mellevex.exception.IMException;
import mellevex.util.StoreState;

public class StudyToolbox
{
    public static boolean isOrder(String study)
    {
        StoreState state = new StoreState(study);
        try
        {
            state.load();
        }
        catch (IMException imE)
        {
            return false;
        }
        return "yes".equals(state.getAttribute("Order"));
    }
}
