/* Stand-in for the host platform: the type of a data entity (a bill, an entry row, a query row). */
package kd.bos.dataentity.metadata;

import kd.bos.dataentity.entity.LocaleString;

public interface IDataEntityType {
    String getName();

    LocaleString getDisplayName();
}
