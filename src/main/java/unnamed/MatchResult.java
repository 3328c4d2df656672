package unnamed;

import java.util.List;
import java.util.regex.Matcher;

public final class MatchResult {
    public GroupList groups;
    public final Matcher matcher;
    public final String input;

    public MatchResult(Matcher matcher, String input) {
        this.matcher = matcher;
        this.input = input;
    }

    public final List getGroups() {
        GroupList groupList = this.groups;
        if (groupList == null) {
            groupList = new GroupList(this);
            this.groups = groupList;
        }
        return groupList;
    }
}
