// Part of the stand-in for the host platform (not the real host).
package kd.bos.dataentity.metadata;

import kd.bos.dataentity.entity.LocaleString;

public interface IMetadata {
    String getName();

    LocaleString getDisplayName();

    default String getAlias() {
        return null;
    }
}
