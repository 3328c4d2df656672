package unnamed;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/** Collection helpers. */
public abstract class ListUtils extends UtilsBase {

	/** Copies the source's elements into a list; empty and single-element sources get the shared forms. */
	public static List toList(IterableSource iterableSource) {
		Iterator it = iterableSource.iterator();
		if (!it.hasNext()) {
			return EmptyList.INSTANCE;
		}
		Object first = it.next();
		if (!it.hasNext()) {
			return singletonList(first);
		}
		ArrayList list = new ArrayList<>();
		list.add(first);
		while (it.hasNext()) {
			list.add(it.next());
		}
		return list;
	}
}
