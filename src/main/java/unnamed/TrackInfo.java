package unnamed;

public final class TrackInfo {
	public final int session;
	public final int uid;
	public final String usage;
	public final int flags;

	public TrackInfo(int session, int uid, String usage, int flags) {
		this.session = session;
		this.uid = uid;
		this.usage = usage;
		this.flags = flags;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (!(obj instanceof TrackInfo)) {
			return false;
		}
		TrackInfo trackInfo = (TrackInfo) obj;
		if (session != trackInfo.session || uid != trackInfo.uid || !CommonUtils.safeEquals(usage, trackInfo.usage) || flags != trackInfo.flags) return false;
		return true;
	}

	@Override
	public int hashCode() {
		return Integer.hashCode(flags) + ((usage.hashCode() + ((Integer.hashCode(uid) + (Integer.hashCode(session) * 31)) * 31)) * 31);
	}

	@Override
	public String toString() {
		return "Track(session=" + session + ", uid=" + uid + ", usage=" + usage + ", flags=" + flags + ")";
	}
}
