package unnamed;

import java.util.List;
import java.util.RandomAccess;

public final class SubListView extends BaseList implements RandomAccess {
    public final BaseList list;
    public final int offset;
    public final int length;

    public SubListView(BaseList baseList, int i, int i2) {
        this.list = baseList;
        this.offset = i;
        CommonUtils.checkFromToIndex(i, i2, baseList.size());
        this.length = i2 - i;
    }

    @Override
    public final int size() {
        return this.length;
    }

    @Override
    public final Object get(int i) {
        int i2 = this.length;
        if (i >= 0 && i < i2) {
            return this.list.get(this.offset + i);
        }
        TrackParser.throwIndexOutOfBounds("index: ", i, ", size: ", i2);
        return null;
    }

    @Override
    public final List subList(int i, int i2) {
        CommonUtils.checkFromToIndex(i, i2, this.length);
        int i3 = this.offset;
        return new SubListView(this.list, i + i3, i3 + i2);
    }
}
