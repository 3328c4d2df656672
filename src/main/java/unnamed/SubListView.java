package unnamed;

import java.util.List;
import java.util.RandomAccess;

public final class SubListView extends BaseList implements RandomAccess {
    public final BaseList list;
    public final int offset;
    public final int length;

    public SubListView(BaseList list, int fromIndex, int toIndex) {
        this.list = list;
        this.offset = fromIndex;
        CommonUtils.checkFromToIndex(fromIndex, toIndex, list.size());
        this.length = toIndex - fromIndex;
    }

    @Override
    public final int size() {
        return this.length;
    }

    @Override
    public final Object get(int index) {
        if (index >= 0 && index < length) {
            return this.list.get(this.offset + index);
        }
        TrackParser.throwIndexOutOfBounds("index: ", index, ", size: ", length);
        return null;
    }

    @Override
    public final List subList(int fromIndex, int toIndex) {
        CommonUtils.checkFromToIndex(fromIndex, toIndex, this.length);
        return new SubListView(this.list, fromIndex + offset, offset + toIndex);
    }
}
