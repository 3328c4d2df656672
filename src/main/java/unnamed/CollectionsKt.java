package unnamed;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public abstract class CollectionsKt extends CollectionUtils {

    /** Mask bits: 2 drops the prefix, 4 drops the postfix, 0x20 drops the transformer. */
    public static String joinToString(Iterable iterable, String separator, ProxyTransformer transformer, int mask) {
        int count;
        // With mask 0, ["a", "b"] and separator ", " give "[a, b]". Mask 6 gives "a, b".
        String prefix = (mask & 2) != 0 ? "" : "[";
        String postfix = (mask & 4) != 0 ? "" : "]";
        if ((mask & 0x20) != 0) {
            transformer = null;
        }
        StringBuilder answer = new StringBuilder();
        answer.append(prefix);
        count = 0;
        for (Object element : iterable) {
            // The separator goes before every element except the first.
            if (++count > 1) {
                answer.append(separator);
            }
            if (transformer != null) {
                // The transformer must return a CharSequence, or this cast throws.
                answer.append((CharSequence) transformer.transform(element));
                continue;
            }
            // A null element appends "null".
            if (element == null ? true : element instanceof CharSequence) {
                answer.append((CharSequence) element);
                continue;
            }
            // Characters are appended as the char itself.
            if (element instanceof Character) {
                answer.append(((Character) element).charValue());
                continue;
            }
            answer.append(element.toString());
        }
        answer.append(postfix);
        return answer.toString();
    }

    public static ArrayList plus(List list, Iterable elements) {
        // elements must be a Collection, or this cast throws. The capacity is the exact combined
        // size.
        Collection collection = (Collection) elements;
        ArrayList result = new ArrayList(collection.size() + list.size());
        result.addAll(list);
        result.addAll(collection);
        return result;
    }

    public static List toList(Collection collection) {
        int size = collection.size();
        // Empty input gives the shared EmptyList.INSTANCE, and one element gives a singleton
        // list. Otherwise the elements are copied into a new ArrayList.
        return size != 0 ? (size != 1 ? new ArrayList(collection) : CommonUtils.singletonList(collection instanceof List ? ((List) collection).get(0) : collection.iterator().next())) : EmptyList.INSTANCE;
    }

    public static Set toSet(Set set) {
        int size = set.size();
        if (size != 0) {
            if (size != 1) {
                // Two or more elements are copied into a LinkedHashSet, keeping the source
                // iteration order.
                LinkedHashSet result = new LinkedHashSet<>(CommonUtils.initialCapacity(set.size()));
                Iterator iterator = set.iterator();
                while (iterator.hasNext()) {
                    result.add(iterator.next());
                }
                return result;
            }
            // A single element becomes an immutable singleton set.
            return Collections.singleton(set instanceof List ? ((List) set).get(0) : set.iterator().next());
        }
        return EmptySetHolder.INSTANCE;
    }

}
