package pl.renranor.arcadia.drafter.utility;

import java.util.List;
import java.util.Set;

/** Static utility class for dealing with collections. */
public class CollectionUtil {

    /**
     * The only element of a one-element set; null for a null, empty or larger set.
     */
    public static <T> T getSingleSetElement(Set<T> set) {
        if (set == null || set.size() != 1)
            return null;

        return set.iterator().next();
    }

    /**
     * The last element of a list; null for a null or empty list.
     */
    public static <T> T getLast(List<T> list) {
        if (list == null || list.isEmpty())
            return null;

        return list.get(list.size() - 1);
    }

    private CollectionUtil() {
    }
}
