/*
 * Tells whether a study is obsolete: its loaded storestate must hold Obsolete=yes exactly.
 */
package mellevex.util;

import mellevex.exception.IMException;

public class ObsolescenceInfo
{
    public static boolean isStudyObsolete(String study) throws IMException
    {
        StoreState state = new StoreState(study);
        state.load();
        return "yes".equals(state.getAttribute("Obsolete"));
    }
}
