package unnamed;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public final class ClassRegistry implements Strategy {

    static {
        // A class's position in this list is its id, so reordering changes every id after it.
        Iterable<Class<?>> orderedClasses = Arrays.asList(
                NamedPair.class,       // 0
                Transformer.class,          // 1
                ProxyTransformer.class,        // 2
                Arity3.class,          // 3
                Arity4.class,       // 4
                Arity5.class,           // 5
                Arity6.class,       // 6
                Arity7.class,           // 7
                Arity8.class,       // 8
                Arity9.class,  // 9
                Arity10.class,          // 10
                Arity11.class,        // 11
                Arity12.class,       // 12
                Arity13.class,           // 13
                Arity14.class,       // 14
                Arity15.class,           // 15
                Arity16.class,       // 16
                Arity17.class,       // 17
                Arity18.class,           // 18
                Arity19.class,       // 19
                Arity20.class,    // 20
                Arity21.class,       // 21
                Arity22.class
        );

        ArrayList indexedClasses = new ArrayList<>(IterableUtils.size(orderedClasses));
        int index = 0;
        for (Class<?> type : orderedClasses) {
            // Guards the int counter against wrapping negative.
            if (index < 0) {
                throw new ArithmeticException("Index overflow has happened.");
            }
            Integer boxedIndex = index;
            indexedClasses.add(new Pair(type, boxedIndex));
            index++;
        }
        int size = indexedClasses.size();
        // Empty, single and larger inputs take separate paths. Only two or more entries use a
        // LinkedHashMap, which keeps list order.
        if (size != 0) {
            if (size != 1) {
                Map classToId = new LinkedHashMap<>(CommonUtils.initialCapacity(indexedClasses.size()));
                for (int i = 0; i < indexedClasses.size(); i++) {
                    Pair pair = (Pair) indexedClasses.get(i);
                    classToId.put(pair.first, pair.second);
                }
            } else {
                Pair pair = (Pair) indexedClasses.get(0);
                Collections.singletonMap(pair.first, pair.second);
            }
        }
    }

    @Override
    public final boolean equals(Object other) {
        // Equality and hashCode both go through boxedClass, so equal instances hash alike.
        return other instanceof ClassRegistry && CommonUtils.boxedClass(this).equals(CommonUtils.boxedClass((ClassRegistry) other));
    }

    @Override
    public final int hashCode() {
        return CommonUtils.boxedClass(this).hashCode();
    }

    @Override
    public final String toString() {
        // Class.toString adds the "class " prefix before the name.
        return ReferencedType.class + " (Kotlin reflection is not available)";
    }
}
