package unnamed;

public final class GroupList extends BaseList {
    public final MatchResult matchResult;

    public GroupList(MatchResult matchResult) {
        this.matchResult = matchResult;
    }

    @Override
    public final boolean contains(Object obj) {
        if (!(obj instanceof String)) {
            return false;
        }
        return super.contains((String) obj);
    }

    @Override
    public final Object get(int i) {
        String group = this.matchResult.matcher.group(i);
        return group == null ? "" : group;
    }

    @Override
    public final int indexOf(Object obj) {
        if (!(obj instanceof String)) {
            return -1;
        }
        return super.indexOf((String) obj);
    }

    @Override
    public final int lastIndexOf(Object obj) {
        if (!(obj instanceof String)) {
            return -1;
        }
        return super.lastIndexOf((String) obj);
    }

    @Override
    public final int size() {
        return this.matchResult.matcher.groupCount() + 1;
    }
}
