package kd.bd.mpdm.common.route;

import java.util.Comparator;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Orders the operation rows (processentry) of a process route by their sequence (parent), then by
 * operation number. Numbers compare by value ("20" before "100"); text that is not a number, or is
 * empty, compares as text, after the numbers.
 */
public class ProcessRouteComparatorImpl implements Comparator<DynamicObject> {

    @Override
    public int compare(DynamicObject a, DynamicObject b) {
        int bySequence = compareNumbers(a.getString("parent"), b.getString("parent"));
        return bySequence != 0 ? bySequence : compareNumbers(a.getString("operationno"), b.getString("operationno"));
    }

    private static int compareNumbers(String a, String b) {
        String x = a == null ? "" : a.trim();
        String y = b == null ? "" : b.trim();
        boolean xNumber = x.matches("\\d{1,18}");
        boolean yNumber = y.matches("\\d{1,18}");
        if (xNumber && yNumber) {
            return Long.compare(Long.parseLong(x), Long.parseLong(y));
        }
        if (xNumber != yNumber) {
            return xNumber ? -1 : 1;
        }
        return x.compareTo(y);
    }
}
