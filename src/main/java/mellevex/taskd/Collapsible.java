/*
 * Lets a task script name a duplicate identity, which Taskd adds to its log.
 */
package mellevex.taskd;

import java.util.Properties;

public interface Collapsible
{
    TaskDuplicate getDuplicateID(Properties params);
}
