package kd.bos.entity;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the platform: the bills of a convert, by the number of their main entity.
 */
public class ExtendedDataEntitySet {

    private final Map<String, List<ExtendedDataEntity>> bills = new LinkedHashMap<>();

    public void add(String entityKey, ExtendedDataEntity bill) {
        bills.computeIfAbsent(entityKey, k -> new ArrayList<>()).add(bill);
    }

    /** The bills of the entity; never null. */
    public ExtendedDataEntity[] FindByEntityKey(String entityKey) {
        return bills.getOrDefault(entityKey, List.of()).toArray(new ExtendedDataEntity[0]);
    }
}
