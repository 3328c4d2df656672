package unnamed;

import java.util.regex.Matcher;

/** Small transformations used while parsing audio dumps; the kind passed to the constructor selects which one. */
public final class TrackParser implements Transformer {
	public final int kind;

	public TrackParser(int kind) {
		this.kind = kind;
	}

	public static void throwIndexOutOfBounds(String prefix, int index, Object separator, int size) {
		throw new IndexOutOfBoundsException(new StringBuilder(prefix).append(index).append(separator).append(size).toString());
	}

	@Override
	public Object transform(Object obj) {
		switch (this.kind) {
			case 1:
				return ((MatchResult) obj).matcher.group();
			case 2:
				return obj == null;
			case 3: {
				String line = (String) obj;
				return line.startsWith("  ") || line.startsWith("\t");
			}
			case 4: {
				String line = (String) obj;
				Matcher matcher = MediaMuter.flagsPattern.pattern.matcher(line);
				MatchResult match;
				if (!matcher.find(0)) {
					match = null;
				} else {
					match = new MatchResult(matcher, line);
				}
				if (match != null) {
					Integer id = Integer.parseInt((String) match.getGroups().get(1));
					String flagsStr = (String) match.getGroups().get(2);
					CommonUtils.checkRadix(16);
					Integer flags = Integer.parseInt(flagsStr, 16);
					return new Pair(id, flags);
				}
				return null;
			}
			default: {
				MatchResult matchResult = (MatchResult) obj;
				String sessionStr = (String) matchResult.getGroups().get(1);
				String uidStr = (String) matchResult.getGroups().get(2);
				String usage = (String) matchResult.getGroups().get(3);
				String flagsStr = (String) matchResult.getGroups().get(4);
				TrackInfo trackInfo = null;
				Integer session = StringUtilsKt.toIntOrNull(sessionStr, 10);
				if (session != null) {
					Integer uid = StringUtilsKt.toIntOrNull(uidStr, 10);
					if (uid != null) {
						Integer flags = StringUtilsKt.toIntOrNull(flagsStr, 16);
						trackInfo = new TrackInfo(session, uid, usage, flags != null ? flags : 0);
					}
				}
				return trackInfo;
			}
		}
	}
}
