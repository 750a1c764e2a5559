package kd.bos.dataentity.metadata;

import kd.bos.dataentity.entity.LocaleString;

/**
 * Stand-in for the platform: a property of an entity type.
 */
public interface IDataEntityProperty {

    String getName();

    LocaleString getDisplayName();
}
