package unnamed;

import java.util.ArrayList;
import java.util.Collection;

public abstract class CollectionUtils extends UtilsBase3 {
    public static void addAllTo(ArrayList arrayList, Iterable iterable) {
        arrayList.addAll((Collection) iterable);
    }
}
