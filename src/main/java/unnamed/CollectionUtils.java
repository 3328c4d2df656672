package unnamed;

import java.util.ArrayList;
import java.util.Collection;

public abstract class CollectionUtils extends CollectionUtilsBase {
    public static void addAllTo(ArrayList arrayList, Iterable iterable) {
        arrayList.addAll((Collection) iterable);
    }
}
